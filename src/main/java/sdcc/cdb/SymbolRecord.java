package sdcc.cdb;

/**
 * An S: record: {G|F<file>|L<function>|S}$name$level$block(type chain),address space,on stack,stack[,[registers]].
 */
public class SymbolRecord implements Record {
	private final String scope;
	private final String name;
	private final String level;
	private final TypeChainRecord typeRecord;
	private final boolean onStack;
	private final int stack;
	private final String[] registers;

	/**
	 * @param text the record without its leading "S:"
	 */
	public SymbolRecord(String text) {
		int open = text.indexOf('(');
		// The matching parenthesis is found by depth, so a ')' nested in the type chain doesn't
		// end it early.
		int close = TypeRecord.findClosingParenthesis(text, open);
		String[] parts = text.substring(0, open).split("\\$");
		scope = parts[0];
		name = parts[1];
		level = parts.length > 2 ? parts[2] : "0";
		typeRecord = new TypeChainRecord(text.substring(open + 1, close));
		String rest = text.substring(close + 1);
		int bracket = rest.indexOf('[');
		// Only the part before '[' is split on commas, as the register list has commas of its own.
		String[] fields = (bracket >= 0 ? rest.substring(0, bracket) : rest).split(",");
		// rest starts with a comma: ",B,1,-2" splits into "", "B", "1", "-2", giving on stack at
		// offset -2.
		onStack = fields.length > 2 && fields[2].equals("1");
		stack = fields.length > 3 && !fields[3].isEmpty() ? Integer.parseInt(fields[3]) : 0;
		if(bracket >= 0) {
			String list = rest.substring(bracket + 1, rest.indexOf(']', bracket));
			// An empty list [] gives no registers, where split would give one empty name.
			registers = list.isEmpty() ? new String[0] : list.split(",");
		} else registers = null;
	}

	public String getScope() {
		return scope;
	}

	public String getName() {
		return name;
	}

	public String getLevel() {
		return level;
	}

	public TypeChainRecord getTypeRecord() {
		return typeRecord;
	}

	public boolean isOnStack() {
		return onStack;
	}

	/** @return the offset of the variable from the frame pointer */
	public int getStack() {
		return stack;
	}

	/** @return the registers holding the variable, null when it is in memory, empty when it is optimised away */
	public String[] getRegisters() {
		return registers;
	}
}
