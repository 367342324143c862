package dap.types;

/**
 * The unit of one step, as the client asks for it.
 */
public enum SteppingGranularity {
	/**
	 * The protocol spells these values statement, line and instruction.
	 */
	STATEMENT, LINE, INSTRUCTION
}
