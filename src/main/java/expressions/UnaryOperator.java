/*
 * Maps each prefix operator symbol to a constant; from matches exactly over values() and throws
 * IllegalArgumentException otherwise, and toString returns the symbol.
 */
package expressions;

public enum UnaryOperator {

	NOT("!"),
	READ_BYTE("@"),
	NUMBER_PREFIX("#"),
	PLUS("+"),
	MINUS("-"),
	COMPLEMENT("~"),
	LOW_BYTE("<"),
	HIGH_BYTE(">");
	
	private String symbol;
	private UnaryOperator(String symbol) {
		this.symbol = symbol;
	}
	public static UnaryOperator from(String s) {
		for(UnaryOperator op : values()) {
			if(op.symbol.equals(s)) {
				return op;
			}
		}
		throw new IllegalArgumentException("Unknown unary operator: " + s);
	}
	@Override
	public String toString() {
		return symbol;
	}
}
