/*
 * Emulates a Z80 that fetches from a MemoryMap and talks to a PortMap, charging cycles from
 * per-prefix tables built from a CpuInfo. execute() loops: it checks interrupts, fetches an
 * opcode, subtracts its base cost and dispatches on the opcode's bit fields; prefix bytes fetch a
 * second opcode and charge from their own table. Taken branches and repeating block instructions
 * subtract their extra cost while executing. cycleCount counts down, and every memory and port
 * call receives cyclesToExecute - cycleCount as the elapsed cycles. getState gives a live view of
 * the registers, clone() a snapshot of it, and setState copies one back.
 */
package components.cpu;

/**
 * Z80 CPU
 */
public class Z80
{
	/**
	 * The order matches indices 0-11 of getRegisterValue and setRegValue: PC is 7 (indexOfPC) and
	 * the alternate set starts at 8 (isAdditionalRegister). Indices 12 (R) and 13 (I) are readable
	 * but have no name here.
	 */
	private static final String[] REGISTER_NAMES = {"BC", "DE", "HL", "AF", "IX", "IY", "SP", "PC", "BC'", "DE'", "HL'", "AF'"};
	/**
	 * Indexed by the bit number within F, as isFlagSet tests 1 << flag; bit 3 is X and bit 5 is Y.
	 */
	private static final String[] FLAG_NAMES = {"C", "N", "P/V", "X", "H", "Y", "Z", "S"};

	/**
	 * Masks within F, the low byte of regAF. X (0x08) and Y (0x20) have no constant; the code
	 * copies them together with the mask 0x28.
	 */
	private static final int FLAG_C = 0x01;
	private static final int FLAG_N = 0x02;
	private static final int FLAG_PV = 0x04;
	private static final int FLAG_H = 0x10;
	private static final int FLAG_Z = 0x40;
	private static final int FLAG_S = 0x80;

	/** S, Z and the undocumented X/Y flags of a byte */
	private static final int[] SZXY = new int[256];
	/** SZXY plus the parity flag */
	private static final int[] SZXYP = new int[256];

	static {
		// 0xA8 copies bits 7, 5 and 3 of the value into S, Y and X. Parity is even when the
		// set-bit count is even: 0x03 has two bits, so SZXYP[0x03] is 0x04 (PV only).
		for (int i = 0; i < 256; i++) {
			SZXY[i] = (i & 0xa8) | (i == 0 ? FLAG_Z : 0);
			SZXYP[i] = SZXY[i] | ((Integer.bitCount(i) & 1) == 0 ? FLAG_PV : 0);
		}
	}

	/**
	 * Bit masks for setInterruptLine and interruptLines; a caller may pass both at once.
	 */
	private static final int INT_LINE = 1;
	private static final int NMI_LINE = 2;

	// A in bits 8-15, F in bits 0-7
	protected int regAF, regBC, regDE, regHL, regSP, regPC;
	private int regIX, regIY;
	private int regAF_, regBC_, regDE_, regHL_;
	private int regI, regR;
	private boolean iff1, iff2;
	private int interruptMode;
	/**
	 * The lines currently held active; INT is level-triggered, so it keeps being accepted while
	 * held and iff1 allows it.
	 */
	private int interruptLines;
	/**
	 * Set on the rising edge of NMI and cleared only when handleInterrupts accepts it, even if the
	 * line drops first.
	 */
	private boolean nmiPending;

	/** address of the instruction being executed */
	protected int prevPC;
	/** remaining cycles of the current execute() slice; counts down */
	protected int cycleCount;
	/** cycles the current execute() slice started with */
	protected int cyclesToExecute;
	/**
	 * While halted, PC points back at the HALT opcode, so every step re-executes it; leaveHalt
	 * moves PC past it.
	 */
	protected boolean halted;
	/** true during the instruction that follows EI */
	protected boolean afterEI;

	/**
	 * Each table holds 256 minimum costs indexed by the opcode byte that follows its prefix.
	 */
	protected final int[] CYCLES;
	protected final int[] CYCLES_CB;
	protected final int[] CYCLES_ED;
	protected final int[] CYCLES_DD;
	protected final int[] CYCLES_FD;
	protected final int[] CYCLES_DDCB;
	protected final int[] CYCLES_FDCB;

	private MemoryMap memoryMap;
	private final PortMap portMap;

	public Z80(MemoryMap memoryMap, PortMap portMap)
	{
		this(Z80Info.getInstance(), memoryMap, portMap);
	}

	public Z80(CpuInfo info, MemoryMap memoryMap, PortMap portMap)
	{
		// memoryMap is not final so that setMemoryMap can swap the address space later.
		this.memoryMap = memoryMap;
		this.portMap = portMap;
		// per-instance copies: a subclass may adjust its own tables
		CYCLES = createCycleTable(info, 0x00);
		CYCLES_CB = createCycleTable(info, 0xcb);
		CYCLES_ED = createCycleTable(info, 0xed);
		CYCLES_DD = createCycleTable(info, 0xdd);
		CYCLES_FD = createCycleTable(info, 0xfd);
		CYCLES_DDCB = createCycleTable(info, 0xddcb);
		CYCLES_FDCB = createCycleTable(info, 0xfdcb);
	}

	/**
	 * Asks the CpuInfo for the minimum cost of each of the 256 opcodes under one prefix value.
	 */
	private static int[] createCycleTable(CpuInfo info, int prefix)
	{
		int[] cycles = new int[256];
		for (int opcode = 0; opcode < 256; opcode++) {
			cycles[opcode] = info.getMinCycles(opcode, prefix);
		}
		return cycles;
	}

	public void setMemoryMap(MemoryMap memoryMap)
	{
		this.memoryMap = memoryMap;
	}

	/**
	 * Only AF, SP, PC, I, R, the interrupt flip-flops and mode, and the halt and EI states are
	 * reset. BC, DE, HL, IX, IY, the alternate set and interruptLines keep their values, so a line
	 * held active stays active.
	 */
	public void reset()
	{
		regAF = 0xffff;
		regSP = 0xffff;
		regPC = 0;
		prevPC = 0;
		regI = 0;
		regR = 0;
		iff1 = false;
		iff2 = false;
		interruptMode = 0;
		nmiPending = false;
		halted = false;
		afterEI = false;
	}

	/**
	 * Executes instructions until the given number of cycles is used up. execute(0) runs exactly
	 * one step: one instruction, or the acceptance of an interrupt.
	 *
	 * @param cycles the number of cycles to execute
	 * @return the number of cycles executed
	 */
	public int execute(int cycles)
	{
		// Returns cyclesToExecute - cycleCount, which can exceed the request because the last
		// instruction may overrun. For example, execute(10) running instructions that cost 4 and
		// 11 leaves cycleCount at -5 and returns 15.
		cyclesToExecute = cycles;
		cycleCount = cycles;
		do {
			// If handleInterrupts charged cycles, an interrupt was accepted, and that acceptance
			// is the whole step. The continue jumps to the loop test without fetching, so
			// execute(0) stops right after an acceptance.
			int before = cycleCount;
			handleInterrupts();
			if (cycleCount != before) {
				continue;
			}
			// Recorded before the fetch so that getPrevPC points at the opcode, or at the prefix
			// of a prefixed instruction.
			prevPC = regPC;
			// R advances once per opcode fetch; prefixed instructions advance it again when they
			// fetch their second byte.
			incR();
			int opcode = READ_BYTE();
			// Charged before the instruction runs, so the elapsed count passed to each memory or
			// port access already includes this instruction's base cost.
			cycleCount -= CYCLES[opcode];
			executeInstruction(opcode);
		} while (cycleCount > 0);
		return cyclesToExecute - cycleCount;
	}

	protected void handleInterrupts()
	{
		// NMI takes priority over INT. It clears iff1 but not iff2, so RETN can restore the
		// previous state; then it charges 11 cycles, pushes PC and jumps to 0x66.
		if (nmiPending) {
			nmiPending = false;
			leaveHalt();
			iff1 = false;
			cycleCount -= 11;
			PUSH(regPC);
			regPC = 0x66;
		} else if ((interruptLines & INT_LINE) != 0 && iff1 && !afterEI) {
			leaveHalt();
			iff1 = false;
			iff2 = false;
			// Only mode 2 reads a vector; modes 0 and 1 both take the RST 38h path below.
			if (interruptMode == 2) {
				cycleCount -= 19;
				PUSH(regPC);
				// the data bus holds 0xff
				int vector = (regI << 8) | 0xff;
				regPC = READ_BYTE(vector) | (READ_BYTE(vector + 1) << 8);
			} else {
				// IM 0 executes the 0xff on the data bus: RST 38h
				cycleCount -= 13;
				PUSH(regPC);
				regPC = 0x38;
			}
		}
	}

	/**
	 * Accepting an interrupt counts as an R increment. A halted CPU has PC on the HALT opcode, so
	 * PC is advanced first so that the pushed return address follows the HALT.
	 */
	private void leaveHalt()
	{
		incR();
		if (halted) {
			halted = false;
			regPC = (regPC + 1) & 0xffff;
		}
	}

	/**
	 * line is a bit mask. NMI becomes pending only on a transition from inactive to active:
	 * asserting it twice without releasing it in between gives a single NMI.
	 */
	public void setInterruptLine(int line, boolean active)
	{
		// NMI is edge triggered, INT level triggered
		if ((line & NMI_LINE) != 0 && active && (interruptLines & NMI_LINE) == 0) {
			nmiPending = true;
		}
		if (active) {
			interruptLines |= line;
		} else {
			interruptLines &= ~line;
		}
	}

	/**
	 * False during the instruction after EI even though iff1 is already set, matching the
	 * condition handleInterrupts uses for INT.
	 */
	public boolean isInterruptsEnabled()
	{
		return iff1 && !afterEI;
	}

	/**
	 * Sets both flip-flops together, as DI and EI do; only NMI acceptance and RETN/RETI set them
	 * separately.
	 */
	protected void setInterruptsEnabled(boolean enabled)
	{
		iff1 = enabled;
		iff2 = enabled;
	}

	public boolean isHalted()
	{
		return halted;
	}

	public int getPC()
	{
		return regPC;
	}

	public int getPrevPC()
	{
		return prevPC;
	}

	public int getSP()
	{
		return regSP;
	}

	public String[] getRegisterNames()
	{
		return REGISTER_NAMES;
	}

	/**
	 * The index of PC in REGISTER_NAMES and in getRegisterValue.
	 */
	public int indexOfPC()
	{
		return 7;
	}

	public boolean isAdditionalRegister(int index)
	{
		return index >= 8;
	}

	/**
	 * Indices 0-11 follow REGISTER_NAMES, 12 gives R and 13 gives I, and anything else gives -1.
	 */
	public int getRegisterValue(int reg)
	{
		switch (reg) {
		case 0:
			return regBC;
		case 1:
			return regDE;
		case 2:
			return regHL;
		case 3:
			return regAF;
		case 4:
			return regIX;
		case 5:
			return regIY;
		case 6:
			return regSP;
		case 7:
			return regPC;
		case 8:
			return regBC_;
		case 9:
			return regDE_;
		case 10:
			return regHL_;
		case 11:
			return regAF_;
		case 12:
			return regR;
		case 13:
			return regI;
		default:
			return -1;
		}
	}

	public void setRegValue(int reg, int value)
	{
		// Values are cut to 16 bits, and to 8 bits for R and I; an unknown index changes nothing.
		value &= 0xffff;
		switch (reg) {
		case 0:
			regBC = value;
			break;
		case 1:
			regDE = value;
			break;
		case 2:
			regHL = value;
			break;
		case 3:
			regAF = value;
			break;
		case 4:
			regIX = value;
			break;
		case 5:
			regIY = value;
			break;
		case 6:
			regSP = value;
			break;
		case 7:
			regPC = value;
			break;
		case 8:
			regBC_ = value;
			break;
		case 9:
			regDE_ = value;
			break;
		case 10:
			regHL_ = value;
			break;
		case 11:
			regAF_ = value;
			break;
		case 12:
			regR = value & 0xff;
			break;
		case 13:
			regI = value & 0xff;
			break;
		}
	}

	public String[] getFlagNames()
	{
		return FLAG_NAMES;
	}

	public boolean isFlagSet(int flag)
	{
		// flag is a bit number within F, so 6 tests Z (0x40) and 0 tests C.
		return (regAF & (1 << flag)) != 0;
	}

	/* memory and port access */

	/**
	 * Returns the current PC and moves it to the next byte.
	 */
	protected int incPC()
	{
		// Wraps from 0xFFFF to 0, so an instruction fetched across the top of memory reads its
		// next bytes from address 0.
		int pc = regPC;
		regPC = (regPC + 1) & 0xffff;
		return pc;
	}

	protected final int READ_BYTE()
	{
		return READ_BYTE(incPC());
	}

	protected final int READ_BYTE(int address)
	{
		// The memory map sees a 16-bit address and the cycles elapsed so far in this execute()
		// slice.
		return memoryMap.readByte(address & 0xffff, cyclesToExecute - cycleCount);
	}

	/**
	 * Called before each memory write of an instruction.
	 */
	protected void beforeMemoryWrite()
	{
	}

	/**
	 * The hook runs before every byte written, so a word write or a PUSH calls it twice.
	 */
	protected final void WRITE_BYTE(int address, int value)
	{
		beforeMemoryWrite();
		memoryMap.writeByte(address & 0xffff, value & 0xff, cyclesToExecute - cycleCount);
	}

	/**
	 * Operands are little-endian: the low byte comes first.
	 */
	protected final int READ_WORD()
	{
		int value = READ_BYTE();
		return value | (READ_BYTE() << 8);
	}

	/**
	 * READ_BYTE masks address + 1, so a word read at 0xFFFF takes its high byte from 0.
	 */
	private int READ_WORD(int address)
	{
		int value = READ_BYTE(address);
		return value | (READ_BYTE(address + 1) << 8);
	}

	protected final void WRITE_WORD(int address, int value)
	{
		WRITE_BYTE(address, value);
		WRITE_BYTE(address + 1, value >> 8);
	}

	protected final int READ_PORT(int port)
	{
		// The port is cut to 8 bits, so when IN r,(C) and the block instructions pass BC, only C
		// reaches the port map.
		return portMap.readPort(port & 0xff, cyclesToExecute - cycleCount);
	}

	protected final void WRITE_PORT(int port, int value)
	{
		portMap.writePort(port & 0xff, value & 0xff, cyclesToExecute - cycleCount);
	}

	/**
	 * Decrements SP and returns the new value.
	 */
	protected final int DEC_SP()
	{
		regSP = (regSP - 1) & 0xffff;
		return regSP;
	}

	/**
	 * Increments SP and returns the old value.
	 */
	protected final int INC_SP()
	{
		int sp = regSP;
		regSP = (regSP + 1) & 0xffff;
		return sp;
	}

	private void PUSH(int value)
	{
		// High byte first: with SP = 0x0000 the bytes land at 0xFFFF and 0xFFFE, and SP ends at
		// 0xFFFE, pointing at the low byte. POP reads them back in the reverse order.
		WRITE_BYTE(DEC_SP(), value >> 8);
		WRITE_BYTE(DEC_SP(), value);
	}

	private int POP()
	{
		int value = READ_BYTE(INC_SP());
		return value | (READ_BYTE(INC_SP()) << 8);
	}

	private void incR()
	{
		// Only the low seven bits count; bit 7 keeps whatever LD R,A or setRegValue put there, so
		// 0xFF becomes 0x80.
		regR = (regR & 0x80) | ((regR + 1) & 0x7f);
	}

	/* registers by their index in the opcodes */

	/**
	 * B, C, D, E, H, L, (HL), A
	 */
	private int getReg8(int r)
	{
		// Index 6 is the memory byte at HL, so reading or writing it performs a real memory
		// access.
		switch (r) {
		case 0:
			return regBC >> 8;
		case 1:
			return regBC & 0xff;
		case 2:
			return regDE >> 8;
		case 3:
			return regDE & 0xff;
		case 4:
			return regHL >> 8;
		case 5:
			return regHL & 0xff;
		case 6:
			return READ_BYTE(regHL);
		default:
			return regAF >> 8;
		}
	}

	private void setReg8(int r, int value)
	{
		switch (r) {
		case 0:
			// Callers pass values already in 0-255; the high-byte cases do not mask them.
			regBC = (regBC & 0xff) | (value << 8);
			break;
		case 1:
			regBC = (regBC & 0xff00) | value;
			break;
		case 2:
			regDE = (regDE & 0xff) | (value << 8);
			break;
		case 3:
			regDE = (regDE & 0xff00) | value;
			break;
		case 4:
			regHL = (regHL & 0xff) | (value << 8);
			break;
		case 5:
			regHL = (regHL & 0xff00) | value;
			break;
		case 6:
			WRITE_BYTE(regHL, value);
			break;
		default:
			regAF = (regAF & 0xff) | (value << 8);
			break;
		}
	}

	/**
	 * BC, DE, HL, SP
	 */
	private int getReg16(int p)
	{
		switch (p) {
		case 0:
			return regBC;
		case 1:
			return regDE;
		case 2:
			return regHL;
		default:
			return regSP;
		}
	}

	private void setReg16(int p, int value)
	{
		value &= 0xffff;
		switch (p) {
		case 0:
			regBC = value;
			break;
		case 1:
			regDE = value;
			break;
		case 2:
			regHL = value;
			break;
		default:
			regSP = value;
			break;
		}
	}

	/**
	 * NZ, Z, NC, C, PO, PE, P, M
	 */
	private boolean isConditionMet(int condition)
	{
		int flag;
		// Bits 1-2 of the condition choose Z, C, PV or S, and bit 0 says whether the flag must be
		// set. Condition 0 (NZ) needs Z clear; condition 5 (PE) needs PV set.
		switch (condition >> 1) {
		case 0:
			flag = regAF & FLAG_Z;
			break;
		case 1:
			flag = regAF & FLAG_C;
			break;
		case 2:
			flag = regAF & FLAG_PV;
			break;
		default:
			flag = regAF & FLAG_S;
			break;
		}
		return (flag != 0) == ((condition & 1) != 0);
	}

	/* arithmetic */

	/**
	 * ADD, ADC, SUB, SBC, AND, XOR, OR, CP
	 */
	private void ALU(int operation, int value)
	{
		int a = regAF >> 8;
		int result, flags;
		switch (operation) {
		case 0:
		case 1:
			// ADC adds the carry, which is 0 or 1 because C is bit 0 of F.
			result = a + value + (operation == 1 ? regAF & FLAG_C : 0);
			// H is bit 4 of a^value^result and C is bit 8 of the result. Overflow means equal
			// operand signs but a different result sign; that bit 7 moves down by 5 onto PV. For
			// 0x7F + 0x01 = 0x80, both H and PV are set.
			flags = SZXY[result & 0xff] | ((a ^ value ^ result) & FLAG_H) | ((result >> 8) & FLAG_C)
					| ((((a ^ ~value) & (a ^ result)) >> 5) & FLAG_PV);
			break;
		case 2:
		case 3:
		case 7:
			// A borrow makes the result negative, so bit 8 of its two's complement becomes the
			// carry: 0x00 - 0x01 = -1 sets C.
			result = a - value - (operation == 3 ? regAF & FLAG_C : 0);
			flags = SZXY[result & 0xff] | FLAG_N | ((a ^ value ^ result) & FLAG_H) | ((result >> 8) & FLAG_C)
					| ((((a ^ value) & (a ^ result)) >> 5) & FLAG_PV);
			if (operation == 7) {
				// CP keeps A and takes X/Y from the operand
				regAF = (regAF & 0xff00) | (flags & 0xd7) | (value & 0x28);
				return;
			}
			break;
		case 4:
			result = a & value;
			// AND sets H and clears N and C; XOR and OR clear all three.
			flags = SZXYP[result] | FLAG_H;
			break;
		case 5:
			result = a ^ value;
			flags = SZXYP[result];
			break;
		default:
			result = a | value;
			flags = SZXYP[result];
			break;
		}
		regAF = ((result & 0xff) << 8) | flags;
	}

	private int INC(int value)
	{
		int result = (value + 1) & 0xff;
		// 0xFF01 keeps A and C. H is set when the low nibble wraps to 0, and overflow occurs only
		// from 0x7F to 0x80.
		regAF = (regAF & 0xff01) | SZXY[result] | ((result & 0x0f) == 0 ? FLAG_H : 0) | (result == 0x80 ? FLAG_PV : 0);
		return result;
	}

	private int DEC(int value)
	{
		int result = (value - 1) & 0xff;
		// H is set when the low nibble borrows (result 0x?F), and overflow occurs only from 0x80
		// to 0x7F.
		regAF = (regAF & 0xff01) | FLAG_N | SZXY[result] | ((result & 0x0f) == 0x0f ? FLAG_H : 0)
				| (result == 0x7f ? FLAG_PV : 0);
		return result;
	}

	private int ADD16(int a, int b)
	{
		int result = a + b;
		// S, Z and P/V are kept; X/Y and H come from the high byte
		regAF = (regAF & 0xffc4) | ((result >> 8) & 0x28) | (((a ^ b ^ result) >> 8) & FLAG_H) | ((result >> 16) & FLAG_C);
		return result & 0xffff;
	}

	private void ADC_SBC_HL(int value, boolean subtract)
	{
		int hl = regHL;
		int carry = regAF & FLAG_C;
		int result = subtract ? hl - value - carry : hl + value + carry;
		int overflow = subtract ? (hl ^ value) & (hl ^ result) : (hl ^ ~value) & (hl ^ result);
		// S, Y and X come from bits 15, 13 and 11, and Z tests all 16 bits. H is the carry into
		// bit 12, and the overflow sign bit 15 shifts down by 13 onto PV.
		regAF = (regAF & 0xff00) | ((result >> 8) & 0xa8) | ((result & 0xffff) == 0 ? FLAG_Z : 0)
				| (((hl ^ value ^ result) >> 8) & FLAG_H) | ((overflow >> 13) & FLAG_PV)
				| (subtract ? FLAG_N : 0) | ((result >> 16) & FLAG_C);
		regHL = result & 0xffff;
	}

	/**
	 * RLC, RRC, RL, RR, SLA, SRA, SLL, SRL
	 */
	private int ROTATE(int operation, int value)
	{
		// operation is bits 3-5 of the CB opcode and carry is the bit shifted out. The flag byte
		// is rebuilt with parity, which clears H and N.
		int result, carry;
		switch (operation) {
		case 0:
			carry = value >> 7;
			result = (value << 1) | carry;
			break;
		case 1:
			carry = value & 1;
			result = (value >> 1) | (carry << 7);
			break;
		case 2:
			carry = value >> 7;
			result = (value << 1) | (regAF & FLAG_C);
			break;
		case 3:
			carry = value & 1;
			result = (value >> 1) | ((regAF & FLAG_C) << 7);
			break;
		case 4:
			carry = value >> 7;
			result = value << 1;
			break;
		case 5:
			carry = value & 1;
			// SRA keeps bit 7; case 6 (SLL) shifts a 1 into bit 0.
			result = (value >> 1) | (value & 0x80);
			break;
		case 6:
			carry = value >> 7;
			result = (value << 1) | 1;
			break;
		default:
			carry = value & 1;
			result = value >> 1;
			break;
		}
		result &= 0xff;
		regAF = (regAF & 0xff00) | SZXYP[result] | carry;
		return result;
	}

	/**
	 * BIT b: xy is the value the undocumented X/Y flags are taken from.
	 */
	private void BIT(int bit, int value, int xy)
	{
		// C is kept and H set, and X/Y come from xy rather than from the tested value. A clear bit
		// sets Z and PV, and S is set only when bit 7 is tested and set.
		int flags = (regAF & FLAG_C) | FLAG_H | (xy & 0x28);
		if ((value & (1 << bit)) == 0) {
			flags |= FLAG_Z | FLAG_PV;
		} else if (bit == 7) {
			flags |= FLAG_S;
		}
		regAF = (regAF & 0xff00) | flags;
	}

	/**
	 * A low nibble above 9 or H adds 0x06 to the correction; A above 0x99 or C adds 0x60 and sets
	 * C, and N makes the correction a subtraction. After ADD with A = 0x9A and no flags, 0x66 is
	 * added: A becomes 0x00 with Z, H and C set.
	 */
	private void DAA()
	{
		int a = regAF >> 8;
		int flags = regAF & 0xff;
		int correction = 0;
		int carry = flags & FLAG_C;
		if ((flags & FLAG_H) != 0 || (a & 0x0f) > 9) {
			correction = 0x06;
		}
		if (carry != 0 || a > 0x99) {
			correction |= 0x60;
			carry = FLAG_C;
		}
		int halfCarry;
		if ((flags & FLAG_N) != 0) {
			halfCarry = (flags & FLAG_H) != 0 && (a & 0x0f) < 6 ? FLAG_H : 0;
			a = (a - correction) & 0xff;
		} else {
			halfCarry = (a & 0x0f) > 9 ? FLAG_H : 0;
			a = (a + correction) & 0xff;
		}
		regAF = (a << 8) | SZXYP[a] | halfCarry | (flags & FLAG_N) | carry;
	}

	private void JR(boolean condition)
	{
		// The signed displacement is applied to PC after the operand. 0xFE (-2) makes the jump
		// land on the JR opcode itself.
		int offset = (byte) READ_BYTE();
		if (condition) {
			regPC = (regPC + offset) & 0xffff;
		}
	}

	/* instructions */

	/**
	 * Executes an unprefixed opcode; the prefixes dispatch to their own tables from here. The cost
	 * in CYCLES has already been charged, conditional instructions charge their extra cost here.
	 */
	protected void executeInstruction(int opcode)
	{
		// Cleared at the start of every instruction, so the window opened by EI covers exactly one
		// following instruction.
		afterEI = false;
		// y is bits 3-5 and p bits 4-5; opcode >> 6 splits the opcode space into four quarters.
		int y = (opcode >> 3) & 7;
		int p = y >> 1;
		switch (opcode >> 6) {
		case 0:
			executeInstruction00(opcode, y, p);
			break;
		case 1:
			// 0x76 sits where LD (HL),(HL) would be.
			if (opcode == 0x76) { // HALT
				// HALT repeats until an interrupt is accepted
				halted = true;
				// PC moves back onto the HALT opcode, so the next step runs it again until
				// leaveHalt moves PC past it.
				regPC = (regPC - 1) & 0xffff;
			} else { // LD r,r'
				setReg8(y, getReg8(opcode & 7));
			}
			break;
		case 2: // ALU A,r
			ALU(y, getReg8(opcode & 7));
			break;
		default:
			executeInstruction11(opcode, y, p);
			break;
		}
	}

	private void executeInstruction00(int opcode, int y, int p)
	{
		switch (opcode & 7) {
		case 0:
			switch (y) {
			case 0: // NOP
				break;
			case 1: { // EX AF,AF'
				int tmp = regAF;
				regAF = regAF_;
				regAF_ = tmp;
				break;
			}
			case 2: // DJNZ
				// Subtracting 0x100 decrements only B: masking wraps B from 0 to 0xFF and leaves C
				// alone. The jump is taken while B is non-zero, which costs 5 extra cycles.
				regBC = (regBC - 0x100) & 0xffff;
				JR(regBC >= 0x100);
				if (regBC >= 0x100) {
					cycleCount -= 5;
				}
				break;
			case 3: // JR
				JR(true);
				break;
			default: { // JR cc
				// Opcodes 0x20-0x38 have y = 4-7, so y - 4 selects NZ, Z, NC or C.
				boolean condition = isConditionMet(y - 4);
				JR(condition);
				if (condition) {
					cycleCount -= 5;
				}
				break;
			}
			}
			break;
		case 1:
			if ((opcode & 8) == 0) { // LD rr,nn
				setReg16(p, READ_WORD());
			} else { // ADD HL,rr
				regHL = ADD16(regHL, getReg16(p));
			}
			break;
		case 2:
			switch (y) {
			case 0: // LD (BC),A
				WRITE_BYTE(regBC, regAF >> 8);
				break;
			case 1: // LD A,(BC)
				regAF = (READ_BYTE(regBC) << 8) | (regAF & 0xff);
				break;
			case 2: // LD (DE),A
				WRITE_BYTE(regDE, regAF >> 8);
				break;
			case 3: // LD A,(DE)
				regAF = (READ_BYTE(regDE) << 8) | (regAF & 0xff);
				break;
			case 4: // LD (nn),HL
				WRITE_WORD(READ_WORD(), regHL);
				break;
			case 5: // LD HL,(nn)
				regHL = READ_WORD(READ_WORD());
				break;
			case 6: // LD (nn),A
				WRITE_BYTE(READ_WORD(), regAF >> 8);
				break;
			default: // LD A,(nn)
				regAF = (READ_BYTE(READ_WORD()) << 8) | (regAF & 0xff);
				break;
			}
			break;
		case 3:
			// INC rr, DEC rr
			setReg16(p, getReg16(p) + ((opcode & 8) == 0 ? 1 : -1));
			break;
		case 4: // INC r
			setReg8(y, INC(getReg8(y)));
			break;
		case 5: // DEC r
			setReg8(y, DEC(getReg8(y)));
			break;
		case 6: // LD r,n
			setReg8(y, READ_BYTE());
			break;
		default: {
			int a = regAF >> 8;
			int flags = regAF & 0xff;
			switch (y) {
			case 0: // RLCA
				a = ((a << 1) | (a >> 7)) & 0xff;
				// 0xC4 keeps S, Z and PV and clears H and N. 0x29 takes C from bit 0 (the rotated
				// bit 7) and X/Y from the result.
				flags = (flags & 0xc4) | (a & 0x29);
				break;
			case 1: // RRCA
				flags = (flags & 0xc4) | (a & FLAG_C);
				a = ((a >> 1) | (a << 7)) & 0xff;
				flags |= a & 0x28;
				break;
			case 2: { // RLA
				int carry = a >> 7;
				a = ((a << 1) | (flags & FLAG_C)) & 0xff;
				flags = (flags & 0xc4) | (a & 0x28) | carry;
				break;
			}
			case 3: { // RRA
				int carry = a & FLAG_C;
				a = (a >> 1) | ((flags & FLAG_C) << 7);
				flags = (flags & 0xc4) | (a & 0x28) | carry;
				break;
			}
			case 4: // DAA
				DAA();
				return;
			case 5: // CPL
				a ^= 0xff;
				// 0xC5 keeps S, Z, PV and C; H and N are set.
				flags = (flags & 0xc5) | FLAG_H | FLAG_N | (a & 0x28);
				break;
			case 6: // SCF
				flags = (flags & 0xc4) | (a & 0x28) | FLAG_C;
				break;
			default: // CCF
				// The old C is shifted into H, then C is inverted.
				flags = ((flags & 0xc5) | ((flags & FLAG_C) << 4) | (a & 0x28)) ^ FLAG_C;
				break;
			}
			regAF = (a << 8) | flags;
			break;
		}
		}
	}

	private void executeInstruction11(int opcode, int y, int p)
	{
		switch (opcode & 7) {
		case 0: // RET cc
			if (isConditionMet(y)) {
				regPC = POP();
				// The extra cost of a taken RET cc.
				cycleCount -= 6;
			}
			break;
		case 1:
			if ((opcode & 8) == 0) { // POP rr
				int value = POP();
				// Here p = 3 means AF, not SP as in getReg16.
				if (p == 3) {
					regAF = value;
				} else {
					setReg16(p, value);
				}
			} else {
				switch (p) {
				case 0: // RET
					regPC = POP();
					break;
				case 1: { // EXX
					int tmp = regBC;
					regBC = regBC_;
					regBC_ = tmp;
					tmp = regDE;
					regDE = regDE_;
					regDE_ = tmp;
					tmp = regHL;
					regHL = regHL_;
					regHL_ = tmp;
					break;
				}
				case 2: // JP (HL)
					regPC = regHL;
					break;
				default: // LD SP,HL
					regSP = regHL;
					break;
				}
			}
			break;
		case 2: { // JP cc,nn
			// The address is read whether or not the jump is taken, so PC always moves past the
			// operand; no extra cycles are charged.
			int address = READ_WORD();
			if (isConditionMet(y)) {
				regPC = address;
			}
			break;
		}
		case 3:
			switch (y) {
			case 0: // JP nn
				regPC = READ_WORD();
				break;
			case 1: { // CB prefix
				// The CB prefix counts as a second R increment, and the second opcode byte adds
				// its cost from CYCLES_CB.
				incR();
				int op = READ_BYTE();
				cycleCount -= CYCLES_CB[op];
				executeInstructionCB(op);
				break;
			}
			case 2: // OUT (n),A
				// The port number is the immediate byte; WRITE_PORT cuts it to 8 bits.
				WRITE_PORT(READ_BYTE(), regAF >> 8);
				break;
			case 3: // IN A,(n)
				regAF = (READ_PORT(READ_BYTE()) << 8) | (regAF & 0xff);
				break;
			case 4: { // EX (SP),HL
				int value = READ_WORD(regSP);
				WRITE_WORD(regSP, regHL);
				regHL = value;
				break;
			}
			case 5: { // EX DE,HL
				int tmp = regDE;
				regDE = regHL;
				regHL = tmp;
				break;
			}
			case 6: // DI
				setInterruptsEnabled(false);
				break;
			default: // EI
				// Set after executeInstruction cleared it, so it survives until the next
				// instruction starts, and that instruction runs before an INT can be accepted.
				afterEI = true;
				setInterruptsEnabled(true);
				break;
			}
			break;
		case 4: { // CALL cc,nn
			int address = READ_WORD();
			if (isConditionMet(y)) {
				PUSH(regPC);
				regPC = address;
				// The extra cost of a taken CALL cc.
				cycleCount -= 7;
			}
			break;
		}
		case 5:
			if ((opcode & 8) == 0) { // PUSH rr
				PUSH(p == 3 ? regAF : getReg16(p));
			} else {
				switch (p) {
				case 0: { // CALL nn
					int address = READ_WORD();
					PUSH(regPC);
					regPC = address;
					break;
				}
				case 1: // DD prefix
					executeInstructionXY(false);
					break;
				case 2: { // ED prefix
					incR();
					int op = READ_BYTE();
					cycleCount -= CYCLES_ED[op];
					executeInstructionED(op);
					break;
				}
				default: // FD prefix
					executeInstructionXY(true);
					break;
				}
			}
			break;
		case 6: // ALU A,n
			ALU(y, READ_BYTE());
			break;
		default: // RST
			PUSH(regPC);
			// Bits 3-5 of the opcode times 8 give the target, so 0xFF jumps to 0x38.
			regPC = opcode & 0x38;
			break;
		}
	}

	/**
	 * Executes a CB-prefixed opcode.
	 */
	protected void executeInstructionCB(int opcode)
	{
		int r = opcode & 7;
		int bit = (opcode >> 3) & 7;
		int value = getReg8(r);
		switch (opcode >> 6) {
		case 0: // rotate/shift
			setReg8(r, ROTATE(bit, value));
			break;
		case 1: // BIT
			// With an (HL) operand, X/Y come from H; with a register they come from the tested
			// value.
			BIT(bit, value, r == 6 ? regHL >> 8 : value);
			break;
		case 2: // RES
			setReg8(r, value & ~(1 << bit));
			break;
		default: // SET
			setReg8(r, value | (1 << bit));
			break;
		}
	}

	/**
	 * Executes an ED-prefixed opcode.
	 */
	private void executeInstructionED(int opcode)
	{
		// ED 0x40-0x7F are decoded with the same y and p fields as the unprefixed opcodes.
		if (opcode >= 0x40 && opcode < 0x80) {
			int y = (opcode >> 3) & 7;
			int p = y >> 1;
			switch (opcode & 7) {
			case 0: { // IN r,(C); IN F,(C) only sets the flags
				int value = READ_PORT(regBC);
				// C is kept and the other flags come from the input byte. y = 6 (ED 0x70) sets
				// only the flags and discards the byte.
				regAF = (regAF & 0xff01) | SZXYP[value];
				if (y != 6) {
					setReg8(y, value);
				}
				break;
			}
			case 1: // OUT (C),r; OUT (C),0
				// y = 6 (ED 0x71) writes 0 instead of a register.
				WRITE_PORT(regBC, y != 6 ? getReg8(y) : 0);
				break;
			case 2: // SBC HL,rr; ADC HL,rr
				// Bit 3 clear (0x42, 0x52, ...) selects SBC; set (0x4A, 0x5A, ...) selects ADC.
				ADC_SBC_HL(getReg16(p), (opcode & 8) == 0);
				break;
			case 3: // LD (nn),rr; LD rr,(nn)
				if ((opcode & 8) == 0) {
					WRITE_WORD(READ_WORD(), getReg16(p));
				} else {
					setReg16(p, READ_WORD(READ_WORD()));
				}
				break;
			case 4: { // NEG
				int a = regAF >> 8;
				regAF &= 0xff;
				// A is cleared first so that SUB computes 0 - A with full subtraction flags.
				ALU(2, a);
				break;
			}
			case 5: // RETN, RETI
				iff1 = iff2;
				regPC = POP();
				break;
			case 6: // IM 0, IM 0/1, IM 1, IM 2
				// y & 3 maps 0 and 1 to mode 0, 2 to mode 1 and 3 to mode 2. For example, 0x56 (y
				// = 2) selects mode 1 and 0x5E (y = 3) selects mode 2.
				interruptMode = (y & 3) < 2 ? 0 : (y & 3) - 1;
				break;
			default:
				executeInstructionED7(y);
				break;
			}
		} else if (opcode >= 0xa0 && opcode < 0xc0 && (opcode & 4) == 0) {
			// These are 0xA0-0xA3, 0xA8-0xAB, 0xB0-0xB3 and 0xB8-0xBB: bit 3 selects the
			// decrementing form and bit 4 the repeating one.
			executeBlockInstruction(opcode);
		}
		// all other opcodes are NOPs
	}

	private void executeInstructionED7(int y)
	{
		switch (y) {
		case 0: // LD I,A
			regI = regAF >> 8;
			break;
		case 1: // LD R,A
			// All eight bits go to R, including bit 7, which incR never changes.
			regR = regAF >> 8;
			break;
		case 2: // LD A,I
		case 3: { // LD A,R
			int value = y == 2 ? regI : regR;
			// C is kept, PV shows iff2, and H and N are cleared.
			regAF = (value << 8) | (regAF & FLAG_C) | SZXY[value] | (iff2 ? FLAG_PV : 0);
			break;
		}
		case 4: { // RRD
			int value = READ_BYTE(regHL);
			int a = regAF >> 8;
			// RRD writes A's low nibble into the high nibble of (HL) and the old high nibble into
			// the low one; A's low nibble takes the old low nibble of (HL).
			WRITE_BYTE(regHL, ((a << 4) | (value >> 4)) & 0xff);
			a = (a & 0xf0) | (value & 0x0f);
			regAF = (a << 8) | (regAF & FLAG_C) | SZXYP[a];
			break;
		}
		case 5: { // RLD
			int value = READ_BYTE(regHL);
			int a = regAF >> 8;
			WRITE_BYTE(regHL, ((value << 4) | (a & 0x0f)) & 0xff);
			a = (a & 0xf0) | (value >> 4);
			regAF = (a << 8) | (regAF & FLAG_C) | SZXYP[a];
			break;
		}
		default: // NOP
			break;
		}
	}

	/**
	 * LDI, CPI, INI, OUTI, LDD, CPD, IND, OUTD and their repeating forms
	 */
	private void executeBlockInstruction(int opcode)
	{
		// Bit 3 set gives the decrementing forms (LDD, CPD, IND, OUTD).
		int step = (opcode & 8) == 0 ? 1 : -1;
		boolean repeat;
		switch (opcode & 3) {
		case 0: { // LDI
			int value = READ_BYTE(regHL);
			WRITE_BYTE(regDE, value);
			regHL = (regHL + step) & 0xffff;
			regDE = (regDE + step) & 0xffff;
			regBC = (regBC - 1) & 0xffff;
			int n = value + (regAF >> 8);
			// 0xFFC1 keeps A, S, Z and C, and clears H and N. X is bit 3 of value + A and Y is bit
			// 1 shifted up to bit 5; PV stays set while BC is non-zero.
			regAF = (regAF & 0xffc1) | (n & 0x08) | ((n << 4) & 0x20) | (regBC != 0 ? FLAG_PV : 0);
			repeat = regBC != 0;
			break;
		}
		case 1: { // CPI
			int value = READ_BYTE(regHL);
			int a = regAF >> 8;
			int result = (a - value) & 0xff;
			regHL = (regHL + step) & 0xffff;
			regBC = (regBC - 1) & 0xffff;
			int halfCarry = (a ^ value ^ result) & FLAG_H;
			// X/Y come from the result minus H rather than from the result itself.
			int n = result - (halfCarry >> 4);
			regAF = (regAF & 0xff01) | FLAG_N | (SZXY[result] & 0xc0) | halfCarry | (n & 0x08) | ((n << 4) & 0x20)
					| (regBC != 0 ? FLAG_PV : 0);
			// The repeating form stops when BC reaches 0 or A matches the byte.
			repeat = regBC != 0 && result != 0;
			break;
		}
		case 2: { // INI
			int value = READ_PORT(regBC);
			WRITE_BYTE(regHL, value);
			regHL = (regHL + step) & 0xffff;
			// Only B counts down; C keeps addressing the port.
			regBC = (regBC - 0x100) & 0xffff;
			setBlockIOFlags(value, value + ((regBC + step) & 0xff));
			repeat = regBC >= 0x100;
			break;
		}
		default: { // OUTI
			int value = READ_BYTE(regHL);
			// B is decremented before the write and the flags are computed from the decremented B.
			regBC = (regBC - 0x100) & 0xffff;
			WRITE_PORT(regBC, value);
			regHL = (regHL + step) & 0xffff;
			setBlockIOFlags(value, value + (regHL & 0xff));
			repeat = regBC >= 0x100;
			break;
		}
		}
		// A repeating form moves PC back 2 onto the ED prefix, so the next step runs it again and
		// pays 5 extra cycles. Interrupts can be accepted between iterations.
		if (repeat && (opcode & 0x10) != 0) {
			regPC = (regPC - 2) & 0xffff;
			cycleCount -= 5;
		}
	}

	private void setBlockIOFlags(int value, int k)
	{
		// S, Z, X and Y come from B, and N from bit 7 of the byte moved. H and C are set when k
		// exceeds 0xFF, and PV is the parity of (k & 7) ^ B.
		int b = regBC >> 8;
		regAF = (regAF & 0xff00) | SZXY[b] | ((value >> 6) & FLAG_N) | (k > 0xff ? FLAG_H | FLAG_C : 0)
				| (SZXYP[(k & 7) ^ b] & FLAG_PV);
	}

	/* IX and IY */

	private int getIndexRegister(boolean iy)
	{
		return iy ? regIY : regIX;
	}

	private void setIndexRegister(boolean iy, int value)
	{
		if (iy) {
			regIY = value & 0xffff;
		} else {
			regIX = value & 0xffff;
		}
	}

	/**
	 * B, C, D, E, IXh, IXl, -, A
	 */
	private int getReg8XY(boolean iy, int r)
	{
		// Index 6 would fall through to getReg8's (HL) access; callers handle index 6 before
		// reaching this method.
		switch (r) {
		case 4:
			return getIndexRegister(iy) >> 8;
		case 5:
			return getIndexRegister(iy) & 0xff;
		default:
			return getReg8(r);
		}
	}

	private void setReg8XY(boolean iy, int r, int value)
	{
		switch (r) {
		case 4:
			setIndexRegister(iy, (getIndexRegister(iy) & 0xff) | (value << 8));
			break;
		case 5:
			setIndexRegister(iy, (getIndexRegister(iy) & 0xff00) | value);
			break;
		default:
			setReg8(r, value);
			break;
		}
	}

	/**
	 * Reads the displacement d and returns IX+d or IY+d.
	 */
	private int getIndexedAddress(boolean iy)
	{
		// The displacement is signed, so 0x80 gives IX-128.
		int offset = (byte) READ_BYTE();
		return (getIndexRegister(iy) + offset) & 0xffff;
	}

	/**
	 * Executes a DD- or FD-prefixed opcode: the HL, H, L and (HL) of the opcode become IX/IY,
	 * IXh/IYh, IXl/IYl and (IX+d)/(IY+d). Other opcodes run as without the prefix.
	 */
	private void executeInstructionXY(boolean iy)
	{
		// The DD/FD prefix counts as a second R increment; the opcode byte adds its cost from the
		// prefix's table.
		incR();
		int opcode = READ_BYTE();
		cycleCount -= (iy ? CYCLES_FD : CYCLES_DD)[opcode];
		int y = (opcode >> 3) & 7;
		int r = opcode & 7;
		switch (opcode) {
		case 0x09: // ADD IX,rr
		case 0x19:
		case 0x29:
		case 0x39: {
			// 0x29 doubles the index register. The others take p from y, so 0x09, 0x19 and 0x39
			// add BC, DE and SP.
			int value = opcode == 0x29 ? getIndexRegister(iy) : getReg16(y >> 1);
			setIndexRegister(iy, ADD16(getIndexRegister(iy), value));
			break;
		}
		case 0x21: // LD IX,nn
			setIndexRegister(iy, READ_WORD());
			break;
		case 0x22: // LD (nn),IX
			WRITE_WORD(READ_WORD(), getIndexRegister(iy));
			break;
		case 0x23: // INC IX
			setIndexRegister(iy, getIndexRegister(iy) + 1);
			break;
		case 0x2a: // LD IX,(nn)
			setIndexRegister(iy, READ_WORD(READ_WORD()));
			break;
		case 0x2b: // DEC IX
			setIndexRegister(iy, getIndexRegister(iy) - 1);
			break;
		case 0x24: // INC IXh
		case 0x2c: // INC IXl
			setReg8XY(iy, y, INC(getReg8XY(iy, y)));
			break;
		case 0x25: // DEC IXh
		case 0x2d: // DEC IXl
			setReg8XY(iy, y, DEC(getReg8XY(iy, y)));
			break;
		case 0x26: // LD IXh,n
		case 0x2e: // LD IXl,n
			setReg8XY(iy, y, READ_BYTE());
			break;
		case 0x34: { // INC (IX+d)
			int address = getIndexedAddress(iy);
			WRITE_BYTE(address, INC(READ_BYTE(address)));
			break;
		}
		case 0x35: { // DEC (IX+d)
			int address = getIndexedAddress(iy);
			WRITE_BYTE(address, DEC(READ_BYTE(address)));
			break;
		}
		case 0x36: { // LD (IX+d),n
			int address = getIndexedAddress(iy);
			WRITE_BYTE(address, READ_BYTE());
			break;
		}
		case 0xcb:
			executeInstructionXYCB(iy);
			break;
		case 0xe1: // POP IX
			setIndexRegister(iy, POP());
			break;
		case 0xe3: { // EX (SP),IX
			int value = READ_WORD(regSP);
			WRITE_WORD(regSP, getIndexRegister(iy));
			setIndexRegister(iy, value);
			break;
		}
		case 0xe5: // PUSH IX
			PUSH(getIndexRegister(iy));
			break;
		case 0xe9: // JP (IX)
			regPC = getIndexRegister(iy);
			break;
		case 0xf9: // LD SP,IX
			regSP = getIndexRegister(iy);
			break;
		default:
			// Opcodes without an HL form, including HALT, run as unprefixed instructions, with
			// cycles already charged from the prefix table.
			if (opcode < 0x40 || opcode >= 0xc0 || opcode == 0x76) {
				executeInstruction(opcode);
			} else if (opcode < 0x80 && y == 6) { // LD (IX+d),r
				// The source uses getReg8, so H and L here mean the real H and L, not IXh and IXl.
				WRITE_BYTE(getIndexedAddress(iy), getReg8(r));
			} else if (r == 6) { // LD r,(IX+d); ALU A,(IX+d)
				int value = READ_BYTE(getIndexedAddress(iy));
				if (opcode < 0x80) {
					setReg8(y, value);
				} else {
					ALU(y, value);
				}
			} else if (opcode < 0x80) { // LD r,r' with IXh/IXl
				setReg8XY(iy, y, getReg8XY(iy, r));
			} else { // ALU A,r with IXh/IXl
				ALU(y, getReg8XY(iy, r));
			}
			break;
		}
	}

	/**
	 * Executes a DDCB/FDCB opcode on (IX+d)/(IY+d). Except for BIT, the result is also copied to
	 * the register of the opcode's low bits.
	 */
	private void executeInstructionXYCB(boolean iy)
	{
		// The displacement precedes the opcode byte in DDCB/FDCB instructions, so it has to be
		// read first.
		int address = getIndexedAddress(iy);
		int opcode = READ_BYTE();
		cycleCount -= (iy ? CYCLES_FDCB : CYCLES_DDCB)[opcode];
		int bit = (opcode >> 3) & 7;
		int value = READ_BYTE(address);
		int result;
		switch (opcode >> 6) {
		case 0: // rotate/shift
			result = ROTATE(bit, value);
			break;
		case 1: // BIT
			// X/Y come from the high byte of the computed address.
			BIT(bit, value, address >> 8);
			return;
		case 2: // RES
			result = value & ~(1 << bit);
			break;
		default: // SET
			result = value | (1 << bit);
			break;
		}
		WRITE_BYTE(address, result);
		// Low bits other than 6 also store the result in that register (H and L, not IXh and IXl).
		if ((opcode & 7) != 6) {
			setReg8(opcode & 7, result);
		}
	}

	/* state */

	public Z80.State getState()
	{
		// a live view of the CPU; clone() takes a snapshot
		return new Z80.State()
		{
			@Override
			public Z80.State clone()
			{
				// Copies every value now, so later changes to the CPU do not reach the copy.
				return new StateClone(this);
			}

			@Override
			public int getRegAF()
			{
				return regAF;
			}

			@Override
			public int getRegBC()
			{
				return regBC;
			}

			@Override
			public int getRegDE()
			{
				return regDE;
			}

			@Override
			public int getRegHL()
			{
				return regHL;
			}

			@Override
			public int getRegIX()
			{
				return regIX;
			}

			@Override
			public int getRegIY()
			{
				return regIY;
			}

			@Override
			public int getRegSP()
			{
				return regSP;
			}

			@Override
			public int getRegPC()
			{
				return regPC;
			}

			@Override
			public int getRegAF_()
			{
				return regAF_;
			}

			@Override
			public int getRegBC_()
			{
				return regBC_;
			}

			@Override
			public int getRegDE_()
			{
				return regDE_;
			}

			@Override
			public int getRegHL_()
			{
				return regHL_;
			}

			@Override
			public int getRegI()
			{
				return regI;
			}

			@Override
			public int getRegR()
			{
				return regR;
			}

			@Override
			public boolean isIFF1()
			{
				return iff1;
			}

			@Override
			public boolean isIFF2()
			{
				return iff2;
			}

			@Override
			public int getInterruptMode()
			{
				return interruptMode;
			}

			@Override
			public boolean isHalted()
			{
				return halted;
			}

			@Override
			public boolean isAfterEI()
			{
				return afterEI;
			}

			@Override
			public int getCycleCount()
			{
				return cycleCount;
			}

			@Override
			public int getInterruptLines()
			{
				return interruptLines;
			}

			@Override
			public boolean isNMIpending()
			{
				return nmiPending;
			}
		};
	}

	/**
	 * Restores every value in State, including the remaining cycleCount. prevPC, cyclesToExecute
	 * and the memory and port maps are not part of it.
	 */
	public void setState(Z80.State state)
	{
		regAF = state.getRegAF();
		regBC = state.getRegBC();
		regDE = state.getRegDE();
		regHL = state.getRegHL();
		regIX = state.getRegIX();
		regIY = state.getRegIY();
		regSP = state.getRegSP();
		regPC = state.getRegPC();
		regAF_ = state.getRegAF_();
		regBC_ = state.getRegBC_();
		regDE_ = state.getRegDE_();
		regHL_ = state.getRegHL_();
		regI = state.getRegI();
		regR = state.getRegR();
		iff1 = state.isIFF1();
		iff2 = state.isIFF2();
		interruptMode = state.getInterruptMode();
		halted = state.isHalted();
		afterEI = state.isAfterEI();
		cycleCount = state.getCycleCount();
		interruptLines = state.getInterruptLines();
		nmiPending = state.isNMIpending();
	}

	public interface State
	{
		Z80.State clone();
		int getRegAF();
		int getRegBC();
		int getRegDE();
		int getRegHL();
		int getRegIX();
		int getRegIY();
		int getRegSP();
		int getRegPC();
		int getRegAF_();
		int getRegBC_();
		int getRegDE_();
		int getRegHL_();
		int getRegI();
		int getRegR();
		boolean isIFF1();
		boolean isIFF2();
		int getInterruptMode();
		boolean isHalted();
		boolean isAfterEI();
		int getCycleCount();
		int getInterruptLines();
		boolean isNMIpending();
	}

	private static class StateClone implements State
	{
		private final int regAF, regBC, regDE, regHL, regIX, regIY, regSP, regPC;
		private final int regAF_, regBC_, regDE_, regHL_;
		private final int regI, regR;
		private final boolean iff1, iff2;
		private final int interruptMode;
		private final boolean halted, afterEI;
		private final int cycleCount;
		private final int interruptLines;
		private final boolean nmiPending;

		/**
		 * Each value is copied at construction, so the clone is independent of the view it came
		 * from.
		 */
		public StateClone(Z80.State state)
		{
			regAF = state.getRegAF();
			regBC = state.getRegBC();
			regDE = state.getRegDE();
			regHL = state.getRegHL();
			regIX = state.getRegIX();
			regIY = state.getRegIY();
			regSP = state.getRegSP();
			regPC = state.getRegPC();
			regAF_ = state.getRegAF_();
			regBC_ = state.getRegBC_();
			regDE_ = state.getRegDE_();
			regHL_ = state.getRegHL_();
			regI = state.getRegI();
			regR = state.getRegR();
			iff1 = state.isIFF1();
			iff2 = state.isIFF2();
			interruptMode = state.getInterruptMode();
			halted = state.isHalted();
			afterEI = state.isAfterEI();
			cycleCount = state.getCycleCount();
			interruptLines = state.getInterruptLines();
			nmiPending = state.isNMIpending();
		}

		@Override
		public Z80.State clone()
		{
			return new StateClone(this);
		}

		@Override
		public int getRegAF()
		{
			return regAF;
		}

		@Override
		public int getRegBC()
		{
			return regBC;
		}

		@Override
		public int getRegDE()
		{
			return regDE;
		}

		@Override
		public int getRegHL()
		{
			return regHL;
		}

		@Override
		public int getRegIX()
		{
			return regIX;
		}

		@Override
		public int getRegIY()
		{
			return regIY;
		}

		@Override
		public int getRegSP()
		{
			return regSP;
		}

		@Override
		public int getRegPC()
		{
			return regPC;
		}

		@Override
		public int getRegAF_()
		{
			return regAF_;
		}

		@Override
		public int getRegBC_()
		{
			return regBC_;
		}

		@Override
		public int getRegDE_()
		{
			return regDE_;
		}

		@Override
		public int getRegHL_()
		{
			return regHL_;
		}

		@Override
		public int getRegI()
		{
			return regI;
		}

		@Override
		public int getRegR()
		{
			return regR;
		}

		@Override
		public boolean isIFF1()
		{
			return iff1;
		}

		@Override
		public boolean isIFF2()
		{
			return iff2;
		}

		@Override
		public int getInterruptMode()
		{
			return interruptMode;
		}

		@Override
		public boolean isHalted()
		{
			return halted;
		}

		@Override
		public boolean isAfterEI()
		{
			return afterEI;
		}

		@Override
		public int getCycleCount()
		{
			return cycleCount;
		}

		@Override
		public int getInterruptLines()
		{
			return interruptLines;
		}

		@Override
		public boolean isNMIpending()
		{
			return nmiPending;
		}
	}
}
