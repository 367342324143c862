package assembler;

import java.util.Arrays;

/**
 * A decoded Z80 instruction: its bytes, prefix, opcode, index displacement and argument, and the
 * kind of control transfer or port access it makes.
 * <p>
 * CB xx and ED xx fold the second byte into the opcode (0xCBxx, 0xEDxx) with prefix 0. DD xx and
 * FD xx keep 0xDD / 0xFD as the prefix and xx as the opcode; DD CB d xx gives prefix 0xDD and
 * opcode 0xCBxx.
 */
public class Z80Instruction {
	// The tables hold templates: lower-case text in which upper-case letters stand for operands.
	// N = byte ($XX), W = word ($XXXX), E = signed byte in decimal (relative jumps), S = signed
	// byte with its sign (ld hl,sp+e), D = index displacement with its sign ((ix+d)).
	// null = undefined opcode.
	static final String[] BASE = new String[256];
	static final String[] CB = new String[256];
	static final String[] ED = new String[256];
	static final String[] IX = new String[256];
	static final String[] IY = new String[256];
	static final String[] IX_CB = new String[256];
	static final String[] IY_CB = new String[256];

	static final String[] R = {"b", "c", "d", "e", "h", "l", "(hl)", "a"};
	static final String[] RP = {"bc", "de", "hl", "sp"};
	static final String[] RP2 = {"bc", "de", "hl", "af"};
	static final String[] CC = {"nz", "z", "nc", "c", "po", "pe", "p", "m"};
	static final String[] ALU = {"add a,", "adc a,", "sub ", "sbc a,", "and ", "xor ", "or ", "cp "};
	static final String[] ROT = {"rlc ", "rrc ", "rl ", "rr ", "sla ", "sra ", "sll ", "srl "};
	private static final String[] MISC = {"rlca", "rrca", "rla", "rra", "daa", "cpl", "scf", "ccf"};
	private static final String[] BLOCK = {"ldi", "cpi", "ini", "outi", "ldd", "cpd", "ind", "outd",
			"ldir", "cpir", "inir", "otir", "lddr", "cpdr", "indr", "otdr"};
	/**
	 * Indexed by y: 0, 1, 4 and 5 give im 0; 2 and 6 give im 1; 3 and 7 give im 2.
	 */
	private static final String[] IM = {"0", "0", "1", "2", "0", "0", "1", "2"};
	/**
	 * y = 6 and 7 (ED 77, ED 7F) are undefined.
	 */
	private static final String[] LD_IR = {"ld i,a", "ld r,a", "ld a,i", "ld a,r", "rrd", "rld", null, null};

	/**
	 * Bits of flags. CONDITIONAL may accompany JUMP, CALL or RET.
	 */
	private static final int JUMP = 1, CALL = 2, RET = 4, CONDITIONAL = 8, RELATIVE = 16, PORT_READ = 32, PORT_WRITE = 64;

	static {
		for(int op = 0; op < 256; op++) {
			// E.g. 0x7E splits into x = 1, y = 7, z = 6, which gives ld a,(hl).
			int x = op >> 6, y = (op >> 3) & 7, z = op & 7;
			// p = y >> 1 picks a register pair, and q = y & 1 picks the variant.
			BASE[op] = base(x, y, z, y >> 1, y & 1);
			CB[op] = (x == 0 ? ROT[y] : x == 1 ? "bit " + y + "," : x == 2 ? "res " + y + "," : "set " + y + ",") + R[z];
			ED[op] = ed(x, y, z, y >> 1, y & 1);
		}
		for(int op = 0; op < 256; op++) {
			int x = op >> 6, y = (op >> 3) & 7, z = op & 7;
			IX[op] = indexed(op);
			// Apart from bit, forms with z != 6 also copy the result to a register: DD CB d 00 is
			// rlc (ix+d),b.
			IX_CB[op] = (x == 0 ? ROT[y] : x == 1 ? "bit " + y + "," : x == 2 ? "res " + y + "," : "set " + y + ",") + "(ixD)"
					+ (x != 1 && z != 6 ? "," + R[z] : "");
			IY[op] = IX[op] == null ? null : IX[op].replace("ix", "iy");
			IY_CB[op] = IX_CB[op].replace("ix", "iy");
		}
	}

	private static String base(int x, int y, int z, int p, int q) {
		switch(x) {
		case 0:
			switch(z) {
			case 0:
				return y == 0 ? "nop" : y == 1 ? "ex af,af'" : y == 2 ? "djnz E" : y == 3 ? "jr E" : "jr " + CC[y - 4] + ",E";
			case 1:
				return q == 0 ? "ld " + RP[p] + ",W" : "add hl," + RP[p];
			case 2:
				return new String[] {"ld (bc),a", "ld a,(bc)", "ld (de),a", "ld a,(de)", "ld (W),hl", "ld hl,(W)", "ld (W),a", "ld a,(W)"}[y];
			case 3:
				return (q == 0 ? "inc " : "dec ") + RP[p];
			case 4:
				return "inc " + R[y];
			case 5:
				return "dec " + R[y];
			case 6:
				return "ld " + R[y] + ",N";
			default:
				return MISC[y];
			}
		case 1:
			// 0x76 would be ld (hl),(hl) and is halt instead.
			return y == 6 && z == 6 ? "halt" : "ld " + R[y] + "," + R[z];
		case 2:
			return ALU[y] + R[z];
		default:
			switch(z) {
			case 0:
				return "ret " + CC[y];
			case 1:
				return q == 0 ? "pop " + RP2[p] : new String[] {"ret", "exx", "jp (hl)", "ld sp,hl"}[p];
			case 2:
				return "jp " + CC[y] + ",W";
			case 3:
				// y = 1 is the CB prefix and has no template here.
				return new String[] {"jp W", null, "out (N),a", "in a,(N)", "ex (sp),hl", "ex de,hl", "di", "ei"}[y];
			case 4:
				return "call " + CC[y] + ",W";
			case 5:
				// DD, ED and FD (q = 1, p = 1-3) are prefixes and get null.
				return q == 0 ? "push " + RP2[p] : p == 0 ? "call W" : null;
			case 6:
				return ALU[y] + "N";
			default:
				// y * 8 is the vector, so y = 7 gives $38. substring(1) drops the space.
				return "rst " + HexStrings.PREFIXED_HEX_STRINGS[y * 8].substring(1);
			}
		}
	}

	private static String ed(int x, int y, int z, int p, int q) {
		if(x == 1) {
			switch(z) {
			case 0:
				return y == 6 ? "in f,(c)" : "in " + R[y] + ",(c)";
			case 1:
				return y == 6 ? "out (c),0" : "out (c)," + R[y];
			case 2:
				return (q == 0 ? "sbc hl," : "adc hl,") + RP[p];
			case 3:
				return q == 0 ? "ld (W)," + RP[p] : "ld " + RP[p] + ",(W)";
			case 4:
				return "neg";
			case 5:
				return y == 1 ? "reti" : "retn";
			case 6:
				return "im " + IM[y];
			default:
				return LD_IR[y];
			}
		}
		// This covers ED A0-A3, A8-AB, B0-B3 and B8-BB. Every other opcode with x = 0, 2 or 3 is
		// undefined.
		if(x == 2 && z <= 3 && y >= 4)
			return BLOCK[(y - 4) * 4 + z];
		return null;
	}

	/**
	 * The DD table: the base instruction with HL replaced by IX, (HL) by (IX+d) and H/L by the
	 * halves IXH/IXL. An instruction that does not use HL is undefined after the prefix.
	 */
	private static String indexed(int op) {
		// Handled first, because the general rule would turn the (hl) into (ixD).
		if(op == 0xE9)
			return "jp (ix)";
		String template = BASE[op];
		// ex de,hl (0xEB) keeps hl under the prefix, so it is left undefined.
		if(template == null || op == 0xEB)
			return null;
		int space = template.indexOf(' ');
		if(space < 0)
			return null;
		String[] operands = template.substring(space + 1).split(",");
		// When (hl) is present, only it changes: ld h,(hl) becomes ld h,(ixD), not ld ixh,(ixD).
		boolean memory = Arrays.asList(operands).contains("(hl)");
		boolean changed = false;
		for(int i = 0; i < operands.length; i++) {
			String replacement = memory ? (operands[i].equals("(hl)") ? "(ixD)" : null)
					: operands[i].equals("hl") ? "ix" : operands[i].equals("h") ? "ixh" : operands[i].equals("l") ? "ixl" : null;
			if(replacement != null) {
				operands[i] = replacement;
				changed = true;
			}
		}
		// No operand changed (e.g. ld b,c), so the prefix has no meaning.
		return changed ? template.substring(0, space + 1) + String.join(",", operands) : null;
	}

	private final int[] bytes;
	private final int prefix;
	private final int opcode;
	private final int displacement;
	private final int arg;
	private final int argSize;
	final String template;
	private final int flags;
	private final int condition;

	/**
	 * Decodes the instruction at address whose prefix and opcode bytes (header bytes in all) are
	 * already known to give template.
	 */
	protected Z80Instruction(int[] memory, int address, int prefix, int opcode, int header, String template) {
		this.prefix = prefix;
		this.opcode = opcode;
		this.template = template;
		// pos starts after the prefix and opcode bytes.
		int pos = address + header, displacement = 0, arg = 0, argSize = 0;
		if(template != null) {
			for(int i = 0; i < template.length(); i++) {
				switch(template.charAt(i)) {
				case 'D':
					// DD CB d xx has the displacement before the opcode.
					displacement = (byte)memory[header == 4 ? address + 2 : pos++];
					break;
				case 'N':
					arg = memory[pos++] & 0xFF;
					argSize = 1;
					break;
				case 'E':
				case 'S':
					arg = (byte)memory[pos++];
					argSize = 1;
					break;
				case 'W':
					// Low byte first, so 34 12 gives 0x1234.
					arg = (memory[pos] & 0xFF) | (memory[pos + 1] & 0xFF) << 8;
					pos += 2;
					argSize = 2;
					break;
				}
			}
		}
		// For DD CB d xx, D does not move pos, so the size stays 4.
		this.bytes = new int[pos - address];
		// Bytes past the end of memory are recorded as 0.
		for(int i = 0; i < bytes.length; i++)
			bytes[i] = address + i < memory.length ? memory[address + i] & 0xFF : 0;
		this.displacement = displacement;
		this.arg = arg;
		this.argSize = argSize;
		int[] kind = kind(template);
		this.flags = kind[0];
		this.condition = kind[1];
	}

	/**
	 * An assembled instruction with the encoding of sample and the given bytes (-1 = unknown).
	 */
	protected Z80Instruction(Z80Instruction sample, int[] bytes, int displacement, int arg) {
		this.prefix = sample.prefix;
		this.opcode = sample.opcode;
		this.template = sample.template;
		this.argSize = sample.argSize;
		this.flags = sample.flags;
		this.condition = sample.condition;
		this.bytes = bytes;
		this.displacement = displacement;
		this.arg = arg;
	}

	Z80Instruction assembled(int[] bytes, int displacement, int arg) {
		return new Z80Instruction(this, bytes, displacement, arg);
	}

	private static int[] kind(String template) {
		if(template == null)
			return new int[] {0, -1};
		int space = template.indexOf(' ');
		String mnemonic = space < 0 ? template : template.substring(0, space);
		String operands = space < 0 ? "" : template.substring(space + 1);
		int comma = operands.indexOf(',');
		// Only the first operand before a comma, or the sole operand of ret, is a condition. ld
		// c,N finds c but gets no flags below.
		int condition = Arrays.asList(CC).indexOf(comma < 0 ? operands : operands.substring(0, comma));
		if(comma < 0 && !mnemonic.equals("ret"))
			condition = -1;
		int flags;
		switch(mnemonic) {
		case "djnz":
			// djnz reports condition 8, since it branches while B is not zero.
			return new int[] {JUMP | RELATIVE | CONDITIONAL, 8};
		case "jr":
			flags = JUMP | RELATIVE;
			break;
		case "jp":
			flags = JUMP;
			break;
		case "call":
		case "rst":
			flags = CALL;
			break;
		case "ret":
		case "reti":
		case "retn":
			flags = RET;
			break;
		case "in":
		case "ini":
		case "inir":
		case "ind":
		case "indr":
			return new int[] {PORT_READ, -1};
		case "out":
		case "outi":
		case "otir":
		case "outd":
		case "otdr":
			return new int[] {PORT_WRITE, -1};
		default:
			return new int[] {0, -1};
		}
		return new int[] {condition >= 0 ? flags | CONDITIONAL : flags, condition};
	}

	/**
	 * Decodes the instruction at address. Undefined opcodes give an invalid instruction of at
	 * least one byte; bytes past the end of memory throw ArrayIndexOutOfBoundsException.
	 */
	public static Z80Instruction parse(int[] memory, int address) {
		int op = memory[address] & 0xFF;
		int op2;
		switch(op) {
		case 0xCB:
			op2 = memory[address + 1] & 0xFF;
			return new Z80Instruction(memory, address, 0, 0xCB00 | op2, 2, CB[op2]);
		case 0xED:
			op2 = memory[address + 1] & 0xFF;
			return new Z80Instruction(memory, address, 0, 0xED00 | op2, 2, ED[op2]);
		case 0xDD:
		case 0xFD:
			op2 = memory[address + 1] & 0xFF;
			if(op2 == 0xCB) {
				// The opcode of DD CB d xx is the fourth byte.
				int op4 = memory[address + 3] & 0xFF;
				return new Z80Instruction(memory, address, op, 0xCB00 | op4, 4, (op == 0xDD ? IX_CB : IY_CB)[op4]);
			}
			String template = (op == 0xDD ? IX : IY)[op2];
			// An unused DD/FD stands alone as a one-byte invalid instruction, with prefix 0 and
			// opcode 0xDD or 0xFD.
			if(template == null)
				return new Z80Instruction(memory, address, 0, op, 1, null);
			return new Z80Instruction(memory, address, op, op2, 2, template);
		default:
			return new Z80Instruction(memory, address, 0, op, 1, BASE[op]);
		}
	}

	/** @return a copy of the bytes; assembled instructions have -1 for unknown bytes */
	public int[] getBytes() {
		return bytes.clone();
	}

	public int getSize() {
		return bytes.length;
	}

	/** @return 0, or 0xDD / 0xFD for IX / IY instructions */
	public int getPrefix() {
		return prefix;
	}

	public int getOpCode() {
		return opcode;
	}

	public boolean hasArg() {
		return argSize > 0;
	}

	/** @return the byte, word, port or signed relative displacement the instruction carries */
	public int getArg() {
		return arg;
	}

	public int getArgSize() {
		return argSize;
	}

	public boolean hasDisplacement() {
		return template != null && template.indexOf('D') >= 0;
	}

	/** @return the signed index displacement d of (IX+d)/(IY+d), 0 if none */
	public int getDisplacement() {
		return displacement;
	}

	private boolean isRST() {
		return template != null && template.startsWith("rst");
	}

	public boolean hasDestination() {
		return isRelative() || argSize == 2 || isRST();
	}

	/**
	 * @param address the address of the instruction
	 * @param slot the 16 KiB CPU window the bank holding address is mapped into
	 * @return the address the instruction refers to, negative if none
	 */
	public int getDestination(int address, int slot) {
		// E.g. ROM offset 0x14105 in slot 1 with jr and arg 16 gives 0x4105 + 2 + 16 = 0x4117.
		if(isRelative())
			return ((slot << 14) | (address & 0x3FFF)) + getSize() + arg;
		// Every word argument counts, including the value of ld hl,W.
		if(argSize == 2)
			return arg;
		// The vector sits in bits 3-5, so rst $38 (0xFF) gives 0x38.
		if(isRST())
			return opcode & 0x38;
		return -1;
	}

	public boolean isValid() {
		return template != null;
	}

	public boolean isJump() {
		return (flags & JUMP) != 0;
	}

	public boolean isCall() {
		return (flags & CALL) != 0;
	}

	public boolean isRet() {
		return (flags & RET) != 0;
	}

	public boolean isBranch() {
		return (flags & (JUMP | CALL | RET)) != 0;
	}

	public boolean isConditional() {
		return (flags & CONDITIONAL) != 0;
	}

	/** @return 0-7 = NZ, Z, NC, C, PO, PE, P, M; 8 = DJNZ; -1 = unconditional */
	public int getCondition() {
		return condition;
	}

	public boolean isRelative() {
		return (flags & RELATIVE) != 0;
	}

	public boolean isPortAccess() {
		return (flags & (PORT_READ | PORT_WRITE)) != 0;
	}

	public boolean isPortRead() {
		return (flags & PORT_READ) != 0;
	}

	public boolean isPortWrite() {
		return (flags & PORT_WRITE) != 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if(template == null) {
			// Invalid opcodes print as data bytes, e.g. db $DD.
			sb.append("db");
			for(int i = 0; i < bytes.length; i++)
				sb.append(i == 0 ? "" : ",").append(HexStrings.PREFIXED_HEX_STRINGS[bytes[i] & 0xFF]);
			return sb.toString();
		}
		for(int i = 0; i < template.length(); i++) {
			char c = template.charAt(i);
			switch(c) {
			case 'N':
				// Characters 1 to 4 skip the leading space, giving "$XX".
				sb.append(HexStrings.PREFIXED_HEX_STRINGS[arg & 0xFF], 1, 4);
				break;
			case 'W':
				// 0x1234 prints as $1234.
				sb.append(HexStrings.PREFIXED_HEX_STRINGS[(arg >> 8) & 0xFF], 1, 4).append(HexStrings.HEX_STRINGS[arg & 0xFF]);
				break;
			case 'E':
				sb.append(arg);
				break;
			case 'S':
				sb.append(arg < 0 ? "" : "+").append(arg);
				break;
			case 'D':
				sb.append(displacement < 0 ? "" : "+").append(displacement);
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is by bytes alone, so the -1 bytes of assembled instructions take part.
		return obj instanceof Z80Instruction && Arrays.equals(bytes, ((Z80Instruction)obj).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
