/*
 * Gives the cycle counts of the LR35902's instructions to CpuInfo users. Unprefixed opcodes come
 * from a 256-entry table, CB opcodes from a formula, and any other prefix yields 0. getMaxCycles
 * adds the extra cost of a taken conditional jump, return or call to the minimum.
 */
package components.cpu;

/**
 * Cycles of the LR35902's instructions (4 per machine cycle). The CB table holds the whole cost of
 * an instruction, prefix included. Illegal opcodes cost the 4 cycles of their fetch.
 */
public class LR35902Info implements CpuInfo
{
	private static final LR35902Info INSTANCE = new LR35902Info();

	/**
	 * Indexed by the unprefixed opcode 0x00-0xFF, sixteen opcodes per row.
	 */
	private static final int[] CYCLES = {
		 4, 12,  8,  8,  4,  4,  8,  4, 20,  8,  8,  8,  4,  4,  8,  4,
		 4, 12,  8,  8,  4,  4,  8,  4, 12,  8,  8,  8,  4,  4,  8,  4,
		 8, 12,  8,  8,  4,  4,  8,  4,  8,  8,  8,  8,  4,  4,  8,  4,
		 8, 12,  8,  8, 12, 12, 12,  4,  8,  8,  8,  8,  4,  4,  8,  4,
		 4,  4,  4,  4,  4,  4,  8,  4,  4,  4,  4,  4,  4,  4,  8,  4,
		 4,  4,  4,  4,  4,  4,  8,  4,  4,  4,  4,  4,  4,  4,  8,  4,
		 4,  4,  4,  4,  4,  4,  8,  4,  4,  4,  4,  4,  4,  4,  8,  4,
		 8,  8,  8,  8,  8,  8,  4,  8,  4,  4,  4,  4,  4,  4,  8,  4,
		 4,  4,  4,  4,  4,  4,  8,  4,  4,  4,  4,  4,  4,  4,  8,  4,
		 4,  4,  4,  4,  4,  4,  8,  4,  4,  4,  4,  4,  4,  4,  8,  4,
		 4,  4,  4,  4,  4,  4,  8,  4,  4,  4,  4,  4,  4,  4,  8,  4,
		 4,  4,  4,  4,  4,  4,  8,  4,  4,  4,  4,  4,  4,  4,  8,  4,
		 8, 12, 12, 16, 12, 16,  8, 16,  8, 16, 12,  0, 12, 24,  8, 16,
		 8, 12, 12,  4, 12, 16,  8, 16,  8, 16, 12,  4, 12,  4,  8, 16,
		12, 12,  8,  4,  4, 16,  8, 16, 16,  4, 16,  4,  4,  4,  8, 16,
		12, 12,  8,  4,  4, 16,  8, 16, 12,  8, 16,  4,  4,  4,  8, 16
	};

	protected LR35902Info()
	{
	}

	public static LR35902Info getInstance_2()
	{
		return INSTANCE;
	}

	@Override
	public int getMinCycles(int opcode, int prefix)
	{
		switch (prefix) {
		case 0x00:
			return CYCLES[opcode];
		case 0xcb:
			// Register operands cost 8. An (HL) operand (low bits 6) costs 12 for BIT (0x40-0x7F)
			// and 16 otherwise, so 0x46 gives 12 and 0x86 gives 16.
			return (opcode & 7) != 6 ? 8 : (opcode & 0xc0) == 0x40 ? 12 : 16;
		default:
			return 0;
		}
	}

	@Override
	public int getMaxCycles(int opcode, int prefix)
	{
		int cycles = getMinCycles(opcode, prefix);
		if (prefix == 0x00) {
			// Masking with 0xE7 clears the two condition bits, so 0x20 matches 0x20, 0x28, 0x30
			// and 0x38, and 0xC2 matches 0xC2, 0xCA, 0xD2 and 0xDA.
			if ((opcode & 0xe7) == 0x20 || (opcode & 0xe7) == 0xc2) {
				cycles += 4;			// JR cc, JP cc taken
			} else if ((opcode & 0xe7) == 0xc0) {
				cycles += 12;			// RET cc taken
			} else if ((opcode & 0xe7) == 0xc4) {
				cycles += 12;			// CALL cc taken
			}
		}
		return cycles;
	}
}
