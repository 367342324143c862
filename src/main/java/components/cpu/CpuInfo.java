package components.cpu;

/**
 * Cycle counts of a CPU's instructions. prefix is 0 for unprefixed opcodes, otherwise 0xCB, 0xDD,
 * 0xED, 0xFD, 0xDDCB or 0xFDCB. The maximum is the cost of a taken branch or a repeating block
 * instruction.
 */
public interface CpuInfo
{
	/**
	 * Z80 charges this cost before an instruction runs and builds its tables from it.
	 */
	public int getMinCycles(int opcode, int prefix);

	public int getMaxCycles(int opcode, int prefix);
}
