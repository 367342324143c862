/*
 * Supplies Z80 T-state counts per opcode through one shared instance. A static initializer fills
 * the prefixed tables once at class load: it derives most entries from opcode bit patterns or from
 * the unprefixed table, then patches the exceptions. getMinCycles picks a table by prefix value,
 * and getMaxCycles adds the extra cost paid when a conditional branch is taken or a block
 * instruction repeats.
 */
package components.cpu;

/**
 * T-states of the Z80's instructions. A prefixed table holds the whole cost of the instruction,
 * prefixes included, so the prefix bytes themselves cost 0 in the table before them.
 */
public class Z80Info implements CpuInfo
{
	private static final Z80Info INSTANCE = new Z80Info();

	/**
	 * Unprefixed costs indexed by opcode; conditional branches hold their not-taken cost, e.g.
	 * 0x20 is 7.
	 */
	private static final int[] CYCLES = {
		 4, 10,  7,  6,  4,  4,  7,  4,  4, 11,  7,  6,  4,  4,  7,  4,
		 8, 10,  7,  6,  4,  4,  7,  4, 12, 11,  7,  6,  4,  4,  7,  4,
		 7, 10, 16,  6,  4,  4,  7,  4,  7, 11, 16,  6,  4,  4,  7,  4,
		 7, 10, 13,  6, 11, 11, 10,  4,  7, 11, 13,  6,  4,  4,  7,  4,
		 4,  4,  4,  4,  4,  4,  7,  4,  4,  4,  4,  4,  4,  4,  7,  4,
		 4,  4,  4,  4,  4,  4,  7,  4,  4,  4,  4,  4,  4,  4,  7,  4,
		 4,  4,  4,  4,  4,  4,  7,  4,  4,  4,  4,  4,  4,  4,  7,  4,
		 7,  7,  7,  7,  7,  7,  4,  7,  4,  4,  4,  4,  4,  4,  7,  4,
		 4,  4,  4,  4,  4,  4,  7,  4,  4,  4,  4,  4,  4,  4,  7,  4,
		 4,  4,  4,  4,  4,  4,  7,  4,  4,  4,  4,  4,  4,  4,  7,  4,
		 4,  4,  4,  4,  4,  4,  7,  4,  4,  4,  4,  4,  4,  4,  7,  4,
		 4,  4,  4,  4,  4,  4,  7,  4,  4,  4,  4,  4,  4,  4,  7,  4,
		 5, 10, 10, 10, 10, 11,  7, 11,  5, 10, 10,  0, 10, 17,  7, 11,
		 5, 10, 10, 11, 10, 11,  7, 11,  5,  4, 10, 11, 10,  0,  7, 11,
		 5, 10, 10, 19, 10, 11,  7, 11,  5,  4, 10,  4, 10,  0,  7, 11,
		 5, 10, 10,  4, 10, 11,  7, 11,  5,  6, 10,  4, 10,  0,  7, 11
	};

	private static final int[] CYCLES_CB = new int[256];
	private static final int[] CYCLES_ED = new int[256];
	private static final int[] CYCLES_DD = new int[256];
	private static final int[] CYCLES_DDCB = new int[256];

	static {
		for (int op = 0; op < 256; op++) {
			boolean memory = (op & 7) == 6;
			// Results with (op & 0xc0) == 0x40 are BIT tests, which only read memory and so cost
			// 12, not 15.
			CYCLES_CB[op] = !memory ? 8 : (op & 0xc0) == 0x40 ? 12 : 15;
			CYCLES_DDCB[op] = (op & 0xc0) == 0x40 ? 20 : 23;
			CYCLES_ED[op] = 8;
			// Default is the unprefixed cost plus 4 for the prefix byte, e.g. 0x04 becomes 8.
			CYCLES_DD[op] = CYCLES[op] + 4;
			// the ops reading or writing (IX+d)
			if (op >= 0x40 && op < 0xc0 && op != 0x76 && (memory || (op < 0x80 && (op & 0x38) == 0x30))) {
				CYCLES_DD[op] = 19;
			}
		}
		// Opcodes whose low bits are 4, 6 or 7 keep the default 8 here; some are raised just
		// below.
		for (int op = 0x40; op < 0x80; op++) {
			switch (op & 7) {
			case 0: // IN r,(C)
			case 1: // OUT (C),r
				CYCLES_ED[op] = 12;
				break;
			case 2: // SBC/ADC HL,rr
				CYCLES_ED[op] = 15;
				break;
			case 3: // LD (nn),rr / LD rr,(nn)
				CYCLES_ED[op] = 20;
				break;
			case 5: // RETN/RETI
				CYCLES_ED[op] = 14;
				break;
			}
		}
		CYCLES_ED[0x47] = CYCLES_ED[0x4f] = CYCLES_ED[0x57] = CYCLES_ED[0x5f] = 9;
		CYCLES_ED[0x67] = CYCLES_ED[0x6f] = 18;
		// Picks 0xa0–0xa3, 0xa8–0xab, 0xb0–0xb3 and 0xb8–0xbb, the block ops, at 16 for one pass.
		for (int op = 0xa0; op < 0xc0; op++) {
			if ((op & 4) == 0) {
				CYCLES_ED[op] = 16;
			}
		}

		CYCLES_DD[0x09] = CYCLES_DD[0x19] = CYCLES_DD[0x29] = CYCLES_DD[0x39] = 15;
		CYCLES_DD[0x21] = 14;
		CYCLES_DD[0x22] = CYCLES_DD[0x2a] = 20;
		CYCLES_DD[0x23] = CYCLES_DD[0x2b] = 10;
		CYCLES_DD[0x26] = CYCLES_DD[0x2e] = 11;
		CYCLES_DD[0x34] = CYCLES_DD[0x35] = 23;
		CYCLES_DD[0x36] = 19;
		// DD CB opcodes are looked up in the DDCB table, so the CB byte itself adds nothing.
		CYCLES_DD[0xcb] = 0;
		CYCLES_DD[0xe1] = 14;
		CYCLES_DD[0xe3] = 23;
		CYCLES_DD[0xe5] = 15;
		CYCLES_DD[0xe9] = 8;
		CYCLES_DD[0xf9] = 10;
	}

	protected Z80Info()
	{
	}

	public static Z80Info getInstance()
	{
		return INSTANCE;
	}

	@Override
	public int getMinCycles(int opcode, int prefix)
	{
		// The combined prefixes arrive as two-byte values such as 0xddcb; any unknown prefix
		// yields 0.
		switch (prefix) {
		case 0x00:
			return CYCLES[opcode];
		case 0xcb:
			return CYCLES_CB[opcode];
		case 0xed:
			return CYCLES_ED[opcode];
		case 0xdd:
		case 0xfd:
			return CYCLES_DD[opcode];
		case 0xddcb:
		case 0xfdcb:
			return CYCLES_DDCB[opcode];
		default:
			return 0;
		}
	}

	@Override
	public int getMaxCycles(int opcode, int prefix)
	{
		int cycles = getMinCycles(opcode, prefix);
		// Index prefixes reuse the same branch extras on top of their +4, e.g. DJNZ costs 8 + 5 =
		// 13 unprefixed and 12 + 5 = 17 after DD.
		if (prefix == 0x00 || prefix == 0xdd || prefix == 0xfd) {
			if (opcode == 0x10 || (opcode & 0xe7) == 0x20) {
				cycles += 5;			// DJNZ, JR cc taken
			} else if ((opcode & 0xc7) == 0xc0) {
				cycles += 6;			// RET cc taken
			} else if ((opcode & 0xc7) == 0xc4) {
				cycles += 7;			// CALL cc taken
			}
		} else if (prefix == 0xed && (opcode & 0xf4) == 0xb0) {
			cycles += 5;				// repeating block instruction
		}
		return cycles;
	}
}
