package assembler;

/**
 * A decoded instruction of the Game Boy CPU (LR35902). There are no prefixes; CB xx folds into
 * the opcode 0xCBxx.
 */
public class LR35902Instruction extends Z80Instruction {
	static final String[] GB_BASE = new String[256];
	static final String[] GB_CB = new String[256];

	static {
		for(int op = 0; op < 256; op++) {
			GB_BASE[op] = BASE[op];
			// 0x30-0x37, the Z80's sll row, becomes swap r.
			GB_CB[op] = (op & 0xF8) == 0x30 ? "swap " + R[op & 7] : CB[op];
		}
		// Jumps, calls and returns have only the conditions NZ, Z, NC and C; the IX/IY, ED and
		// port opcodes are gone.
		for(int op : new int[] {0xD3, 0xDB, 0xDD, 0xE3, 0xE4, 0xEB, 0xEC, 0xED, 0xF4, 0xFC, 0xFD})
			GB_BASE[op] = null;
		// These overrides come after the copy, so they replace the Z80 templates at the same
		// opcodes.
		GB_BASE[0x08] = "ld (W),sp";
		GB_BASE[0x10] = "stop";
		GB_BASE[0x22] = "ld (hl+),a";
		GB_BASE[0x2A] = "ld a,(hl+)";
		GB_BASE[0x32] = "ld (hl-),a";
		GB_BASE[0x3A] = "ld a,(hl-)";
		GB_BASE[0xD9] = "reti";
		GB_BASE[0xE0] = "ldh (N),a";
		GB_BASE[0xE2] = "ld (c),a";
		GB_BASE[0xE8] = "add sp,E";
		GB_BASE[0xE9] = "jp hl";
		GB_BASE[0xEA] = "ld (W),a";
		GB_BASE[0xF0] = "ldh a,(N)";
		GB_BASE[0xF2] = "ld a,(c)";
		GB_BASE[0xF8] = "ld hl,spS";
		GB_BASE[0xFA] = "ld a,(W)";
	}

	protected LR35902Instruction(int[] memory, int address, int opcode, int header, String template) {
		super(memory, address, 0, opcode, header, template);
	}

	protected LR35902Instruction(Z80Instruction sample, int[] bytes, int displacement, int arg) {
		super(sample, bytes, displacement, arg);
	}

	@Override
	Z80Instruction assembled(int[] bytes, int displacement, int arg) {
		return new LR35902Instruction(this, bytes, displacement, arg);
	}

	/**
	 * Decodes the instruction at address. STOP takes two bytes (the second is ignored).
	 */
	public static LR35902Instruction parse(int[] memory, int address) {
		int op = memory[address] & 0xFF;
		if(op == 0xCB) {
			int op2 = memory[address + 1] & 0xFF;
			return new LR35902Instruction(memory, address, 0xCB00 | op2, 2, GB_CB[op2]);
		}
		// STOP counts two header bytes, so the byte after it is skipped. A null template gives a
		// one-byte invalid instruction.
		return new LR35902Instruction(memory, address, op, op == 0x10 ? 2 : 1, GB_BASE[op]);
	}
}
