/*
 * Maps each binary operator symbol to a constant, and isBoolean marks the logical and comparison
 * operators, which yield truth values. from does an exact, linear match over values() and throws
 * IllegalArgumentException for an unknown symbol. toString returns the symbol, so
 * from(op.toString()) gives op back. Symbols such as "-", "<" or "#" also exist in UnaryOperator,
 * so the caller picks the enum by context.
 */
package expressions;

public enum BinaryOperator {

	LOGICAL_AND("&&", true),
	LOGICAL_OR("||", true),
	MULTIPLICATION("*", false),
	DIVISION("/", false),
	MODULUS1("#", false),
	MODULUS2("%", false),
	ADDITION("+", false),
	SUBTRACTION("-", false),
	SHIFT_LEFT("<<", false),
	SHIFT_RIGHT(">>", false),
	LESS_THAN("<", true),
	GREATER_THAN(">", true),
	LESS_OR_EQUAL("<=", true),
	GREATER_OR_EQUAL(">=", true),
	EQUALS1("=", true),
	EQUALS2("==", true),
	NOT_EQUALS("!=", true),
	BINARY_AND("&", false),
	BINARY_XOR1("^", false),
	BINARY_XOR2("~", false),
	BINARY_OR("|", false),
	READ_LOCATION("@@", false),
	MAP_BANK("::", false);
	
	private String symbol;
	private boolean isBoolean;
	BinaryOperator(String s, boolean isBoolean) {
		symbol = s;
		this.isBoolean = isBoolean;
	}
	public boolean isBoolean() {
		return isBoolean;
	}
	public static BinaryOperator from(String s) {
		for(BinaryOperator op : values()) {
			if(op.symbol.equals(s)) {
				return op;
			}
		}
		throw new IllegalArgumentException("Unknown binary operator: " + s);
	}
	@Override
	public String toString() {
		return symbol;
	}
}
