package sdcc.cdb;

/**
 * An F: record: a function, {G|F<file>}$name$level$block(type chain),C,0,0,interrupt,interrupt number,register bank.
 */
public class FunctionRecord implements Record {
	private final String name;

	/**
	 * @param text the record without its leading "F:"
	 */
	public FunctionRecord(String text) {
		// The name is the second $-field before the type chain: G$main$0$0({2}DF,SI:S) gives main.
		name = text.substring(0, text.indexOf('(')).split("\\$")[1];
	}

	public String getName() {
		return name;
	}
}
