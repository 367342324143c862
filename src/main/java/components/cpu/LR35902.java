/*
 * Emulates an 8-bit CPU on top of the Z80 superclass. It overrides the opcodes whose behavior,
 * flag layout or timing differ, and it backs a 256-byte register page with the memory array
 * through readByte and writeByte. executeInstruction and executeInstructionCB either handle an
 * opcode here or delegate to the superclass, often raising cycleCount by 4 around that call.
 * Private helpers such as PUSH, POP and CALL_CC charge their own cycles, which is why the
 * constructor lowers the table entries of the opcodes that use them. Flags live in regAF in an
 * internal layout (Z 0x40, H 0x10, N 0x02, C 0x01), and getRegAF and setRegAF convert them to the
 * external layout. handleInterrupts wakes HALT and dispatches pending, enabled interrupts, while
 * HALT, STOP and illegal opcodes hold the CPU in place by moving PC back so the same opcode runs
 * again.
 */
package components.cpu;

import java.util.Arrays;

/**
 * LR35902 CPU
 */
public class LR35902 extends Z80
{
	
    /**
     * The order matches the indexes used by getRegisterValue and setRegValue, and PC sits at index
     * 5, the value indexOfPC returns.
     */
    private static final String[] REGISTER_NAMES = {"BC", "DE", "HL", "AF", "SP", "PC"};
    /**
     * Index i names the flag at bit i+4 of the external AF value, so C is 0x10 and Z is 0x80;
     * isFlagSet relies on this order.
     */
    private static final String[] FLAG_NAMES = {"C", "H", "N", "Z"};
    
	/**
	 * Marks a low-page byte whose writes writeByte drops.
	 */
	protected static final int MEMORY_FLAG_READ_ONLY = 0x01;
	/**
	 * Marks a low-page byte whose reads call READ_PORT and whose writes go to WRITE_PORT instead
	 * of the array.
	 */
	protected static final int MEMORY_FLAG_PORT = 0x02;
	/**
	 * Port numbers used with WRITE_PORT to report STOP, the LD B,B breakpoint and illegal opcodes;
	 * PORT_STOP also starts a read-only run in the constructor.
	 */
	public static final int PORT_STOP = 0x78;
	public static final int PORT_BREAKPOINT = 0x79;
    public static final int PORT_ILLEGAL_INSTRUCTION = 0xdd;

	/**
	 * Request bits as tested in handleInterrupts: when several are pending the lowest bit wins,
	 * and bit n jumps to 0x40 + 8*n.
	 */
	public static final int INT_VBLANK = 0x01;
	public static final int INT_LCD_STAT = 0x02;
	public static final int INT_TIMER = 0x04;
	public static final int INT_SERIAL = 0x08;
	public static final int INT_JOYPAD = 0x10;

	/**
	 * Backing bytes for the low page. readByte and writeByte mask addresses to 0xff, so they only
	 * reach indexes 0-255, and handleInterrupts reads the enable byte at 0xff and the request byte
	 * at 0x0f directly.
	 */
	private final int[] memory;
	/**
	 * Per-byte access flags, the same length as memory, filled once in the constructor.
	 */
	private final int[] memoryFlags;
	private final boolean cgb;
	/**
	 * May be null, in which case the OAM-bug checks do nothing.
	 */
	private final OamBugHandler oamBugHandler;
	
	/**
	 * Interrupt master enable; isInterruptsEnabled also holds it off while afterEI is set.
	 */
	private boolean flagIME;
	/**
	 * Set on a first HALT pass that finds no budget left, so the next pass commits to halted.
	 */
	private boolean justHalted;
	/**
	 * Set by stop() and cleared only by reset; while it is set, STOP keeps re-running in place.
	 */
	private boolean stopped;
	/**
	 * When true, beforeMemoryWrite charges 4 cycles at the next store and then clears this flag.
	 */
	private boolean consumeCyclesBeforeWrite;
	/**
	 * True once the current instruction charges its memory accesses step by step;
	 * executeInstruction clears it at the start of each opcode.
	 */
	private boolean accurateTiming;
	/**
	 * Halt-bug marker consumed by the next executeInstruction.
	 */
	private boolean skip;

	/**
	 * Callbacks for a 16-bit register used while it lies in 0xfe00-0xfeff; the argument is
	 * cyclesToExecute minus cycleCount at that moment.
	 */
	public interface OamBugHandler
	{
		void handleOamBugInc(int cycle);
		void handleOamBugIncRead(int cycle);
	}

	public LR35902(boolean cgb, OamBugHandler oamBugHandler, MemoryMap memoryMap, PortMap portMap, int[] memory)
	{
		super(LR35902Info.getInstance_2(), memoryMap, portMap);
		this.oamBugHandler = oamBugHandler;
		this.cgb = cgb;
		this.memory = memory;
		this.memoryFlags = new int[memory.length];
		
		// Each fill replaces earlier flags rather than adding to them. As a result 0x03,
		// 0x08-0x0e, 0x15, 0x1f, 0x27-0x2f and 0x78-0x7f end up read-only and are no longer ports,
		// the rest of 0x00-0x7f stays port-mapped, and 0x80-0xff is plain storage.
		setMemoryFlags(0x00, 0x80, MEMORY_FLAG_PORT);
		setMemoryFlags(0x03, 0x01, MEMORY_FLAG_READ_ONLY);
		setMemoryFlags(0x08, 0x07, MEMORY_FLAG_READ_ONLY);
		setMemoryFlags(0x15, 0x01, MEMORY_FLAG_READ_ONLY);
		setMemoryFlags(0x1f, 0x01, MEMORY_FLAG_READ_ONLY);
		setMemoryFlags(0x27, 0x09, MEMORY_FLAG_READ_ONLY);
		setMemoryFlags(PORT_STOP, 0x08, MEMORY_FLAG_READ_ONLY);
		
		// Memory accesses of these instructions are timed separately
		CYCLES[0x34] -= 4;					// INC (hl)
		CYCLES[0x35] -= 4;					// DEC (hl)
		CYCLES_CB[0x06] -= 4;				// RLC (hl)
		CYCLES_CB[0x0e] -= 4;				// RRC (hl)
		CYCLES_CB[0x16] -= 4;				// RL  (hl)
		CYCLES_CB[0x1e] -= 4;				// RR  (hl)
		CYCLES_CB[0x26] -= 4;				// SLA (hl)
		CYCLES_CB[0x2e] -= 4;				// SRA (hl)
		CYCLES_CB[0x36] -= 4;				// SWAP(hl)
		CYCLES_CB[0x3e] -= 4;				// SRL (hl)

		// RES and SET on (HL) write back too, so 4 of their cost also moves to beforeMemoryWrite.
		CYCLES_CB[0x86] -= 4;				// RES (hl)
		CYCLES_CB[0x8e] -= 4;
		CYCLES_CB[0x96] -= 4;
		CYCLES_CB[0x9e] -= 4;
		CYCLES_CB[0xa6] -= 4;
		CYCLES_CB[0xae] -= 4;
		CYCLES_CB[0xb6] -= 4;
		CYCLES_CB[0xbe] -= 4;
		CYCLES_CB[0xc6] -= 4;				// SET (hl)
		CYCLES_CB[0xce] -= 4;
		CYCLES_CB[0xd6] -= 4;
		CYCLES_CB[0xde] -= 4;
		CYCLES_CB[0xe6] -= 4;
		CYCLES_CB[0xee] -= 4;
		CYCLES_CB[0xf6] -= 4;
		CYCLES_CB[0xfe] -= 4;

		// These opcodes keep only 4 in the table, and the helpers they call charge the rest. With
		// that 4, a taken CALL costs 4+8 for the operand reads+12 in PUSH = 24 and an untaken one
		// 12; JP costs 16 or 12; RET 16; RET cc 20 or 8; RST and PUSH 16; POP 12; ADD SP 16; LD
		// HL,SP+d and LD HL,nn 12; LD A,(nn) 16.
		CYCLES[0x21] = 4;					//LD HL,nn
		CYCLES[0xc4] = 4;					//CALL NZ,nn
		CYCLES[0xcc] = 4;					//CALL Z,nn
		CYCLES[0xcd] = 4;					//CALL nn
		CYCLES[0xd4] = 4;					//CALL NC,nn
		CYCLES[0xdc] = 4;					//CALL C,nn
		CYCLES[0xc2] = 4;					//JP NZ,nn
		CYCLES[0xc3] = 4;					//JP nn
		CYCLES[0xca] = 4;					//JP Z,nn
		CYCLES[0xd2] = 4;					//JP NC,nn
		CYCLES[0xda] = 4;					//JP C,nn
		CYCLES[0xc0] = 4;					//RET NZ
		CYCLES[0xc8] = 4;					//RET Z
		CYCLES[0xc9] = 4;					//RET
		CYCLES[0xd0] = 4;					//RET NC
		CYCLES[0xd8] = 4;					//RET C
		CYCLES[0xd9] = 4;					//RETI
		CYCLES[0xc7] = 4;					//RST 00H
		CYCLES[0xcf] = 4;					//RST 08H
		CYCLES[0xd7] = 4;					//RST 10H
		CYCLES[0xdf] = 4;					//RST 18H
		CYCLES[0xe7] = 4;					//RST 20H
		CYCLES[0xef] = 4;					//RST 28H
		CYCLES[0xf7] = 4;					//RST 30H
		CYCLES[0xff] = 4;					//RST 38H
		CYCLES[0xc1] = 4;					//POP BC
		CYCLES[0xc5] = 4;					//PUSH BC
		CYCLES[0xd1] = 4;					//POP DE
		CYCLES[0xd5] = 4;					//PUSH DE
		CYCLES[0xe1] = 4;					//POP HL
		CYCLES[0xe5] = 4;					//PUSH HL
		CYCLES[0xf1] = 4;					//POP AF
		CYCLES[0xf5] = 4;					//PUSH AF
		CYCLES[0xe8] = 4;					//ADD SP,d
		CYCLES[0xf8] = 4;					//LD HL,SP+d
		CYCLES[0xfa] = 4;					//LD A,(nn)
	}

	private final void setMemoryFlags(int start, int length, int flags)
	{
		// The end index is exclusive, so exactly length bytes from start are set.
		Arrays.fill(memoryFlags, start, start + length, flags);
	}

	@Override
	public void reset()
	{
		super.reset();
		// The request byte starts with only its top three bits set; setInterruptLine keeps those
		// bits set as well.
		memory[0x0f] = 0xe0;
		// writeByte never changes read-only bytes, so after reset they read back as 0xff. The fill
		// at 0x76-0x7f also covers the port bytes 0x76 and 0x77.
		memory[0x03] = 0xff;
		Arrays.fill(memory, 0x08, 0x0f, 0xff);
		memory[0x15] = 0xff;
		memory[0x1f] = 0xff;
		Arrays.fill(memory, 0x27, 0x30, 0xff);
		Arrays.fill(memory, 0x76, 0x80, 0xff);
		flagIME = false;
		halted = false;
		justHalted = false;
		consumeCyclesBeforeWrite = false;
		stopped = false;
		skip = false;
		// Zero in the internal layout clears A and every flag.
		regAF = 0;
		regSP = 0;
	}

	public boolean isAccurateTiming()
	{
		// Lets callers see whether the last instruction or interrupt entry charged its cycles step
		// by step.
		return accurateTiming;
	}

	/**
	 * Reduces the amount of cycle count without executing any instructions.
	 *
	 * @param cycles the number of cycles to subtract
	 */
	public final void reduceCycleCount(int cycles)
	{
		cycleCount -= cycles;
	}

	public final void sync()
	{
		// A positive remaining count is removed from cyclesToExecute and zeroed, so nothing is
		// left to run; a zero or negative count is left as it is.
		if (cycleCount > 0) {
			cyclesToExecute -= cycleCount;
			cycleCount = 0;
		}
	}

	public final void stop()
	{
		// PC moves back 2 so the STOP opcode and its padding byte run again, and with stopped set
		// STOP then spins in place, draining the budget.
		setInterruptsEnabled(false);
		stopped = true;
		sync();
		regPC -= 2;
	}

	/**
	 * Reads a single byte
	 *
	 * @param address The address to read from
	 * @return a single byte
	 */
	public int readByte(int address)
	{
		// Only the low 8 bits select a byte, so through readByte 0xff0f and 0x0f reach the same
		// entry.
		address &= 0xff;
		if ((memoryFlags[address] & MEMORY_FLAG_PORT) != 0) {
			READ_PORT(address);
		}
		return memory[address];
	}

	/**
	 * Writes a single byte
	 *
	 * @param address The address to write to
	 * @param value The value to write
	 */
	public void writeByte(int address, int value)
	{
		address &= 0xff;

		// Port bytes are handed to WRITE_PORT and not stored here. Writes to read-only bytes are
		// dropped.
		if ((memoryFlags[address] & MEMORY_FLAG_PORT) != 0) {
			WRITE_PORT(address & 0xff, value);
		} else if ((memoryFlags[address] & MEMORY_FLAG_READ_ONLY) == 0) {
			memory[address] = value;
		}
	}
	
	/**
	 * Charges the extra 4 cycles of a read-modify-write just before its store.
	 */
	@Override
	protected void beforeMemoryWrite()
	{
		// This is a one-shot charge: it is cleared after use, so only the instruction's first
		// store pays the 4 cycles.
		if (consumeCyclesBeforeWrite) {
			cycleCount -= 4;
			consumeCyclesBeforeWrite = false;
		}
	}

	@Override
	public String[] getRegisterNames()
	{
		return REGISTER_NAMES;
	}

	@Override
	public int indexOfPC()
	{
        return 5;
	}
	
	@Override
	public int getRegisterValue(int reg)
	{
		// Indexes follow REGISTER_NAMES, and AF is returned in the external flag layout. Indexes 6
		// and 7 repeat SP and PC, and any other index gives -1.
		switch (reg) {
		case 0:
			return regBC;
		case 1:
			return regDE;
		case 2:
			return regHL;
		case 3:
			return getRegAF();
		case 4:
			return regSP;
		case 5:
			return regPC;
		case 6:
			return regSP;
		case 7:
			return regPC;
		default:
			return -1;
		}
	}

	@Override
	public void setRegValue(int reg, int value)
	{
		// Values are cut to 16 bits, and AF goes through setRegAF, which drops the low nibble of
		// F; unknown indexes change nothing.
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
			setRegAF(value);
			break;

		case 4:
			regSP = value;
			break;

		case 5:
			regPC = value;
			break;

		case 6:
			regSP = value;
			break;

		case 7:
			regPC = value;
			break;
		}
	}
	
	@Override
	public String[] getFlagNames()
	{
		return FLAG_NAMES;
	}

	@Override
	public boolean isFlagSet(int flag)
	{
		// Tests the external layout: flag 0 (C) checks 0x10 and flag 3 (Z) checks 0x80.
		if ((getRegAF() & (1 << (flag + 4))) != 0) {
			return true;
		} else {
			return false;
		}
	}

    /**
	 * Execute instruction
	 */
    @Override
	protected void executeInstruction(int opcode)
	{
		accurateTiming = false;
		if (skip) { // produce halt bug
			// The byte after HALT has already been fetched as this opcode, so moving PC back one
			// makes that same byte be read again as the following byte.
			regPC--;
			skip = false;
		}

		// afterEI is captured for HALT and cleared before the opcode runs, which is what delays
		// interrupts by one instruction after EI.
		boolean afterEIcmd = afterEI;
		afterEI = false;

		switch (opcode) {
            case 0x02: // LD (BC),A
            case 0x0A: // LD A,(BC)
            case 0x12: // LD (DE), A
            case 0x1A: // LD A,(DE)
            case 0x36: // LD (HL), d8
            case 0x46: // LD B,(HL)
            case 0x4E: // LD C,(HL)
            case 0x56: // LD D,(HL)
            case 0x5E: // LD E,(HL)
            case 0x66: // LD H,(HL)
            case 0x6E: // LD L,(HL)
            case 0x70: // LD (HL), B
            case 0x71: // LD (HL), C
            case 0x72: // LD (HL), D
            case 0x73: // LD (HL), E
            case 0x74: // LD (HL), H
            case 0x75: // LD (HL), L
            case 0x77: // LD (HL), A
            case 0x7E: // LD A,(HL)
            case 0x86: // ADD A,(HL)
            case 0x8E: // ADC A,(HL)
            case 0x96: // SUB (HL)
            case 0x9E: // SBC A,(HL)
            case 0xA6: // AND (HL)
            case 0xAE: // XOR (HL)
            case 0xB6: // OR (HL)
            case 0xBE: // CP (HL)
                // The net cycle change is zero. Raising the count by 4 only during the superclass
                // call shifts where its memory access falls on the cyclesToExecute - cycleCount
                // timeline.
                accurateTiming = true;
                cycleCount += 4;
                super.executeInstruction(opcode);
                cycleCount -= 4;
                break;

				
            case 0x03: // INC BC
            case 0x0B: // DEC BC
				// The register is checked before it changes, and only values in 0xfe00-0xfeff
				// reach the handler.
				handleOamBugInc(regBC);
				super.executeInstruction(opcode);
				break;

			
            case 0x07: // RLCA
                // Bit 7 of A moves to bit 0 and into C, and every other flag is cleared. Example:
                // A=0x85 gives 0x0A00|0x100|1, so A=0x0B with C set.
                regAF = ((regAF & 0x7f00) << 1) | ((regAF & 0x8000) >> 7) | (regAF >> 15);
				break;
            case 0x08: // LD (a16),SP
				accurateTiming = true;
				cycleCount += 4;
                // The operand address is read first, then SP is stored there as a word.
                WRITE_WORD(READ_WORD(), regSP);
				cycleCount -= 4;
				break;
			
            case 0x0F: // RRCA
                // Bit 0 of A moves to bit 7 and into C. Example: A=0x01 gives 0x8000|1, so A=0x80
                // with C set.
                regAF = ((regAF & 0x100) << 7) | ((regAF & 0xfe00) >> 1) | ((regAF >> 8) & 0x1);
				break;
			
            case 0x10: // STOP
				// The repeat pass holds PC on the padding byte and drops any remaining budget. The
				// first pass reads the padding byte and notifies the STOP port.
				if (stopped == true) {
					regPC--;
					if (cycleCount > 0)
						cycleCount = 0;
				} else {
                    READ_BYTE(); // garbage byte
					WRITE_PORT(PORT_STOP, 0);
				}
				break;

            case 0x13: // INC DE
            case 0x1B: // DEC DE
				handleOamBugInc(regDE);
				super.executeInstruction(opcode);
				break;
				
            case 0x17: // RLA
                // The old C enters bit 0 and the old bit 7 becomes C. Example: A=0x80 with C=1
                // gives A=0x01 with C=1.
                regAF = ((regAF & 0x7f00) << 1) | ((regAF & 0x1) << 8) | (regAF >> 15);
				break;

            case 0x1F: // RRA
                // The old C enters bit 7 and the old bit 0 becomes C. Example: A=0x01 with C=0
                // gives A=0x00 with C=1.
                regAF = ((regAF & 0xfe00) >> 1) | ((regAF & 0x1) << 15) | ((regAF >> 8) & 0x1);
				break;
			
			case 0x20: // JR NZ;
				super.executeInstruction(opcode);
                // When the branch is taken (Z clear), one cycle is added back to the count after
                // the superclass handler runs.
                if ((regAF & 0x40) == 0) {
					cycleCount++;
				}
				break;

            case 0x21: // LD HL, nn
				accurateTiming = true;
                // The low byte is read first, and each operand read is followed by 4 cycles.
                regHL = READ_BYTE();
				cycleCount -= 4;
                regHL |= READ_BYTE() << 8;
				cycleCount -= 4;
				break;
				
            case 0x22: // LDI (HL),A
				accurateTiming = true;
				cycleCount += 4;
                WRITE_BYTE(regHL, regAF >> 8);
				// The increment wraps at 16 bits, so 0xffff becomes 0.
				regHL = (regHL + 1) & 0xffff;
				cycleCount -= 4;
				break;

            case 0x23: // INC HL
            case 0x2B: // DEC HL
				handleOamBugInc(regHL);
				super.executeInstruction(opcode);
				break;

            case 0x27: // DAA
				DAA();
				break;
			
			case 0x28: // JR Z;
				super.executeInstruction(opcode);
                if ((regAF & 0x40) != 0) {
					cycleCount++;
				}
				break;
				
            case 0x2A: // LDI A,(HL)
				accurateTiming = true;
				cycleCount += 4;
				// The OAM-bug check sees HL before the post-increment.
				handleOAMbugIncRead(regHL);
                regAF = (READ_BYTE(regHL++) << 8) | (regAF & 0xff);
				cycleCount -= 4;
				break;
				
			case 0x30: // JR NC
				super.executeInstruction(opcode);
                if ((regAF & 0x01) == 0) {
					cycleCount++;
				}
				break;

            case 0x32: // LDD (HL),A
				accurateTiming = true;
				cycleCount += 4;
                WRITE_BYTE(regHL--, regAF >> 8);
				cycleCount -= 4;
				break;

            case 0x33: // INC SP
            case 0x3B: // DEC SP
				handleOamBugInc(regSP);
				super.executeInstruction(opcode);
				break;

            case 0x34: // INC (HL)
            case 0x35: // DEC (HL)
				accurateTiming = true;
				cycleCount += 4;
				// The read-modify-write charges its extra 4 cycles in beforeMemoryWrite, just
				// before the store. The table entry was lowered by 4 to match.
				consumeCyclesBeforeWrite = true;
				super.executeInstruction(opcode);
				cycleCount -= 4;
				break;

			case 0x38: // JR C
				super.executeInstruction(opcode);
                if ((regAF & 0x01) != 0) {
					cycleCount++;
				}
				break;

            case 0x3A: // LDD A, (HL)
				accurateTiming = true;
				cycleCount += 4;
				handleOAMbugIncRead(regHL);
                regAF = (READ_BYTE(regHL--) << 8) | (regAF & 0xff);
				cycleCount -= 4;
				break;

            case 0x3F: // CCF
                // Keeps A, Z and C, inverts C, and clears N and H.
                regAF = (regAF & 0xff41) ^ 1;
				break;

            case 0x40: // LD B, B
                // Changes no register; it only notifies the breakpoint port.
                WRITE_PORT(PORT_BREAKPOINT, 0);
				break;

            case 0x76: // HALT
				// With no enabled interrupt pending, PC stays on HALT. The first pass with an
				// empty budget only sets justHalted, and a later pass commits to halted.
				if ((memory[0xff] & memory[0xf] & 0x1f) == 0) {
					regPC--;
					if (halted) {
						justHalted = false;
					} else if (!justHalted && cycleCount <= 0) {
						justHalted = true;
					} else {
						halted = true;
					}

					if (cycleCount > 0) {
						// Keeps only cycleCount modulo HALT's table cost, so an idle HALT spends
						// the budget in whole HALT steps.
						cycleCount %= CYCLES[opcode];
					}
					break;
				}

				// With an enabled interrupt already pending, HALT right after EI runs again so the
				// interrupt is taken first. With IME off the CPU leaves HALT without servicing it,
				// and if it never committed to halted the halt bug is armed through skip.
				if (afterEIcmd) {
					regPC--;
				} else if (!flagIME) {
					if (justHalted) {
						cycleCount += 4;
					}

					if (!halted) {
						skip = true;
					}

					halted = false;
					justHalted = false;
				}
				break;

			
            case 0xc0: // RET NZ
                // Conditions test the internal bits: 0x40 is Z and 0x01 is C.
                RET_CC((regAF & 0x40) == 0);
				break;
            case 0xc1: // POP BC
                regBC = POP();
				break;
            case 0xc2: // JP NZ,nn
                JP_CC((regAF & 0x40) == 0);
				break;
            case 0xc3: // JP nn
                JP_CC(true);
				break;
            case 0xc4: // CALL NZ,nn
                CALL_CC((regAF & 0x40) == 0);
				break;
            case 0xc5: // PUSH BC
                PUSH(regBC);
				break;
            case 0xc7: // RST 00H
                RST(0x00);
				break;
            case 0xc8: // RET Z
                RET_CC((regAF & 0x40) != 0);
				break;
            case 0xc9: // RET
				RET();
				break;
            case 0xca: // JP Z,nn
                JP_CC((regAF & 0x40) != 0);
				break;
            case 0xcc: // CALL Z,nn
                CALL_CC((regAF & 0x40) != 0);
				break;
            case 0xcd: // CALL nn
				CALL_CC(true);
				break;
            case 0xcf: // RST 08H
                RST(0x08);
				break;

            case 0xd0: // RET NC
                RET_CC((regAF & 0x01) == 0);
				break;
            case 0xd1: // POP DE
                regDE = POP();
				break;
            case 0xd2: // JP NC,nn
                JP_CC((regAF & 0x01) == 0);
				break;
			case 0xd3: // illegal
                // Each illegal opcode funnels into ILLEGAL_INSTRUCTION, which locks the CPU.
                ILLEGAL_INSTRUCTION(opcode);
				break;
            case 0xd4: // CALL NC,nn
                CALL_CC((regAF & 0x01) == 0);
				break;
            case 0xd5: // PUSH DE
                PUSH(regDE);
				break;
            case 0xd7: // RST 10H
                RST(0x10);
				break;
            case 0xd8: // RET C
                RET_CC((regAF & 0x01) != 0);
				break;
            case 0xd9: // RETI
				RET();
				// Interrupts are enabled immediately here, without EI's one-instruction delay.
				setInterruptsEnabled(true);
				break;
            case 0xda: // JP C,nn
                JP_CC((regAF & 0x01) != 0);
				break;
			case 0xdb: // illegal
                ILLEGAL_INSTRUCTION(opcode);
				break;
            case 0xdc: // CALL C,nn
                CALL_CC((regAF & 0x01) != 0);
				break;
			case 0xdd: // illegal
                ILLEGAL_INSTRUCTION(opcode);
				break;
            case 0xdf: // RST 18H
                RST(0x18);
				break;
				
            case 0xe0: // LDH (n),A
				accurateTiming = true;
				cycleCount += 4;
                // The operand is an offset into 0xff00-0xffff.
                WRITE_BYTE(0xff00 | READ_BYTE(), regAF >> 8);
				cycleCount -= 4;
				break;
            case 0xe1: // POP HL
                regHL = POP();
				break;
            case 0xe2: // LD (C),A
				accurateTiming = true;
				cycleCount += 4;
                // The port offset is C, the low byte of BC.
                WRITE_BYTE(0xff00 | (regBC & 255), regAF >> 8);
				cycleCount -= 4;
				break;
			case 0xe3: // illegal
                ILLEGAL_INSTRUCTION(opcode);
				break;
			case 0xe4: // illegal
                ILLEGAL_INSTRUCTION(opcode);
				break;
            case 0xe5: // PUSH HL
                PUSH(regHL);
				break;
            case 0xe7: // RST 20H
                RST(0x20);
				break;
		    case 0xe8: // ADD SP,n
				regSP = ADD_TO_SP();
				// ADD_TO_SP charges 8 and this step 4 more; LD HL,SP+d skips this last 4.
				cycleCount -= 4;
				break;
            case 0xea: // LD (nn),A
				accurateTiming = true;
				cycleCount += 4;
				// Reuses the superclass handler for opcode 0x32, shifted by 4 like the (HL) group.
				super.executeInstruction(0x32);
				cycleCount -= 4;
				break;
			case 0xeb: // illegal
                ILLEGAL_INSTRUCTION(opcode);
				break;
			case 0xec: // illegal
                ILLEGAL_INSTRUCTION(opcode);
				break;
			case 0xed: // illegal
                ILLEGAL_INSTRUCTION(opcode);
				break;
            case 0xef: // RST 28H
                RST(0x28);
				break;

            case 0xf0: // LDH A,(n)
				accurateTiming = true;
				cycleCount += 4;
                regAF = (READ_BYTE(0xff00 | READ_BYTE()) << 8) | (regAF & 0xff);
				cycleCount -= 4;
				break;
            case 0xf1: // POP AF
                // setRegAF converts the popped flags to the internal layout and drops the low
                // nibble of F.
                setRegAF(POP());
				break;
            case 0xf2: // LD A,(C)
				accurateTiming = true;
				cycleCount += 4;
                regAF = (READ_BYTE(0xff00 | (regBC & 255)) << 8) | (regAF & 0xff);
				cycleCount -= 4;
				break;
			case 0xf4: // illegal
                ILLEGAL_INSTRUCTION(opcode);
				break;
            case 0xf5: // PUSH AF
                // Pushes F in the external layout.
                PUSH(getRegAF());
				break;
            case 0xf7: // RST 30H
                RST(0x30);
				break;
            case 0xf8: // LD HL,SP+n
                regHL = ADD_TO_SP();
				break;
            case 0xfa: // LD A,(nn)
				accurateTiming = true;
                // Three reads, each followed by 4 cycles: the two address bytes, then the data
                // byte.
                int rAddress = READ_BYTE();
				cycleCount -= 4;
                rAddress |= READ_BYTE() << 8;
				cycleCount -= 4;
                regAF = (READ_BYTE(rAddress) << 8) | (regAF & 0xff);
				cycleCount -= 4;
				break;
			case 0xfc: // illegal
                ILLEGAL_INSTRUCTION(opcode);
				break;
			case 0xfd: // illegal
                ILLEGAL_INSTRUCTION(opcode);
				break;
			case 0xff: // RST 38H
                RST(0x38);
				break;

			default:   // generic opcode execution
				super.executeInstruction(opcode);
				break;
		}

		// Records where this instruction left PC.
		prevPC = regPC;
	}

    private int getRegAF()
    {
        // Maps internal Z 0x40, H 0x10, C 0x01 and N 0x02 to 0x80, 0x20, 0x10 and 0x40. Example:
        // 0x1241 (A=0x12, Z and C set) gives 0x1290.
        return (regAF & 0xff00) | ((regAF & 0x50) << 1) | ((regAF & 0x01) << 4) | ((regAF & 0x02) << 5);
    }

    private void setRegAF(int val)
    {
        // The inverse of getRegAF, so 0x1290 gives back 0x1241; the low nibble and unmapped bits
        // are lost.
        regAF = (val & 0xff00) | ((val & 0xa0) >> 1) | ((val & 0x10) >> 4) | ((val & 0x40) >> 5);
    }
    
	/**
	 * Execute CB-prefixed instruction
	 */
	@Override
	protected void executeInstructionCB(int opcode)
	{
		switch (opcode) {
            case 0x06: // RLC (HL)
            case 0x0e: // RRC (HL)
            case 0x16: // RL  (HL)
            case 0x1e: // RR  (HL)
            case 0x26: // SLA (HL)
            case 0x2e: // SRA (HL)
            case 0x3e: // SRL (HL)
            
            case 0x86: // RES (HL)
            case 0x8e:
            case 0x96:
            case 0x9e:
            case 0xa6:
            case 0xae:
            case 0xb6:
            case 0xbe:
            case 0xc6: // SET (HL)
            case 0xce:
            case 0xd6:
            case 0xde:
            case 0xe6:
            case 0xee:
            case 0xf6:
            case 0xfe:
				// Read-modify-write opcodes on (HL) charge their extra 4 cycles at the store
				// through beforeMemoryWrite.
				accurateTiming = true;
				cycleCount += 4;
				consumeCyclesBeforeWrite = true;
				super.executeInstructionCB(opcode);
				cycleCount -= 4;
				break;
				
            case 0x30: // SWAP B
                regBC = SWAP_HIBYTE(regBC);
				break;
            case 0x31: // SWAP C
                regBC = SWAP_LOBYTE(regBC);
				break;
            case 0x32: // SWAP D
                regDE = SWAP_HIBYTE(regDE);
				break;
            case 0x33: // SWAP E
                regDE = SWAP_LOBYTE(regDE);
				break;
            case 0x34: // SWAP H
                regHL = SWAP_HIBYTE(regHL);
				break;
            case 0x35: // SWAP L
                regHL = SWAP_LOBYTE(regHL);
				break;
			case 0x36: // SWAP(HL)
				accurateTiming = true;
				cycleCount += 4;
				consumeCyclesBeforeWrite = true;
                // SWAP_LOBYTE works on the read value's low byte and sets Z/clears the other
                // flags. The 4 extra write cycles are charged in beforeMemoryWrite.
                WRITE_BYTE(regHL, SWAP_LOBYTE(READ_BYTE(regHL)));
				cycleCount -= 4;
				break;

            case 0x37: // SWAP A
                // A zero A leaves only Z (0x40), otherwise the nibbles swap with all flags clear.
                // Example: A=0x3C gives 0xC300.
                regAF = ((regAF & 0xff00) == 0) ? 0x40 : ((((regAF & 0xf00) << 4) | ((regAF & 0xf000) >> 4)));
				break;

            case 0x46: // BIT 0,(HL)
            case 0x4E: // BIT 1,(HL)
            case 0x56: // BIT 2,(HL)
            case 0x5E: // BIT 3,(HL)
            case 0x66: // BIT 4,(HL)
            case 0x6E: // BIT 5,(HL)
            case 0x76: // BIT 6,(HL)
            case 0x7E: // BIT 7,(HL)
				// BIT only reads, so there is no store to charge and consumeCyclesBeforeWrite is
				// not set.
				accurateTiming = true;
				cycleCount += 4;
				super.executeInstructionCB(opcode);
				cycleCount -= 4;
				break;

			default:
				super.executeInstructionCB(opcode);
				break;
		}
	}

	private final void ILLEGAL_INSTRUCTION(int opcode)
	{
		// Locks the CPU: PC stays on the opcode, the enable byte is zeroed so handleInterrupts
		// finds nothing pending, IME is cleared and the CPU halts. A positive budget is cut to its
		// remainder mod 4.
		WRITE_PORT(PORT_ILLEGAL_INSTRUCTION, opcode);
		regPC--;
		memory[0xff] = 0;
		if (cycleCount > 0) {
			cycleCount %= 4;
		}
		setInterruptsEnabled(false);
		halted = true;
	}

	private final void PUSH(int value)
	{
		// Costs 12 cycles: 4 idle, then 4 per stored byte, with the high byte written first.
		accurateTiming = true;
		cycleCount -= 4;
		handleOamBugInc(regSP);
        WRITE_BYTE(DEC_SP(), value >> 8);
		cycleCount -= 4;
        WRITE_BYTE(DEC_SP(), value & 0xff);
		cycleCount -= 4;
	}

	private final int POP()
	{
		// The low byte is read first, then the high byte, for 8 cycles in total.
		accurateTiming = true;
		handleOAMbugIncRead(regSP);
        int val = READ_BYTE(INC_SP());
		cycleCount -= 4;
        val |= READ_BYTE(INC_SP()) << 8;
		cycleCount -= 4;
		return val;
	}

	private final void CALL_CC(boolean con)
	{
		accurateTiming = true;
        // The operand is always read so PC moves past it, and the pushed return address is the PC
        // after the operand.
        int tmp = READ_BYTE();
		cycleCount -= 4;
        tmp |= READ_BYTE() << 8;
		cycleCount -= 4;

		if (con) {
            PUSH(regPC);
			regPC = tmp;
		}
	}

	private final void JP_CC(boolean con)
	{
		// A taken jump costs 4 more cycles than an untaken one.
		accurateTiming = true;
        int tmp = READ_BYTE();
		cycleCount -= 4;
        tmp |= READ_BYTE() << 8;
		cycleCount -= 4;

		if (con) {
			cycleCount -= 4;
			regPC = tmp;
		}
	}

	private final void RET()
	{
		// 8 cycles from POP plus 4 more.
		accurateTiming = true;
		regPC = POP();
		cycleCount -= 4;
	}

	private final void RET_CC(boolean con)
	{
		// 4 cycles are spent even when the condition fails, and 12 more when it returns.
		accurateTiming = true;
		cycleCount -= 4;
		if (con) {
			regPC = POP();
			cycleCount -= 4;
		}
	}

	private final void RST(int addr)
	{
		// PUSH charges 12 cycles and the jump target is fixed.
		accurateTiming = true;
        PUSH(regPC);
		regPC = addr;
	}

	private final void DAA()
	{
        // After a subtraction (N set) it subtracts 6 if H is set and 0x60 if C is set, keeping C.
        // After an addition it adds 6 if H is set or the low nibble is above 9, and adds 0x60 with
        // C set if C is set or A was above 0x99. Example: A=0x9A with no flags becomes 0xA0, then
        // wraps to 0x00 with C, and Z is set.
        final int A = regAF >> 8;

        if ((regAF & 0x02) != 0) {
            if ((regAF & 0x10) != 0) {
                regAF = (regAF - 0x0600) & 0xffff;
            }

            if ((regAF & 0x01) != 0) {
                regAF = ((regAF - 0x6000) & 0xffff) | 1;
            }
        } else {
            if (((regAF & 0x10) != 0) || ((A & 0x0f) > 9)) {
                regAF = (regAF + 0x0600) & 0xffff;
            }

            if (((regAF & 0x01) != 0) || (A > 0x99)) {
                regAF = ((regAF + 0x6000) & 0xffff) | 1;
            }
        }

		// set/clear flags
        regAF = (regAF & 0xff03) | (((regAF >> 8) == 0) ? 0x40 : 0);
	}

	private final int ADD_TO_SP()
	{
		accurateTiming = true;
        // The operand is sign-extended through the byte cast, so 0xff means -1.
        byte nn = (byte) READ_BYTE();
		cycleCount -= 8;
		int res = regSP + nn;
        // H and C come from the carries out of bits 3 and 7, read as bits 4 and 8 of sp^nn^res.
        // Example: SP=0x00FF with nn=1 gives res 0x0100 and the XOR 0x1FE, so both C and H are
        // set; Z and N are cleared.
        regAF = (regAF & 0xff00) | (((regSP ^ nn ^ res) & 0x100) != 0 ? 1 : 0) | (((regSP ^ nn ^ res) & 0x10) != 0 ? 0x10 : 0);
		return res & 0xffff;
	}

	private final int SWAP_LOBYTE(int val)
	{
		// A zero low byte sets only Z and is returned unchanged, otherwise its nibbles swap with
		// flags clear. Example: 0x12AB gives 0x12BA.
		if ((val & 0xff) == 0) {
            regAF = (regAF & 0xff00) | 0x40;
		} else {
            regAF = regAF & 0xff00;
			val = (val & 0xff00) | ((val & 0xf) << 4) | ((val & 0xf0) >> 4);
		}

		return val;
	}

	private final int SWAP_HIBYTE(int val)
	{
		// Like SWAP_LOBYTE, but for the high byte. Example: 0xAB12 gives 0xBA12.
		if ((val & 0xff00) == 0) {
            regAF = (regAF & 0xff00) | 0x40;
		} else {
            regAF = regAF & 0xff00;
			val = ((val & 0xf00) << 4) | ((val & 0xf000) >> 4) | (val & 0xff);
		}

		return val;
	}

	@Override
	protected int incPC()
	{
		// Every opcode or operand fetch made through incPC gets the OAM-bug read check on PC.
		handleOAMbugIncRead(regPC);
		return super.incPC();
	}

	
	private void handleOamBugInc(int reg)
	{
		// Only registers inside 0xfe00-0xfeff report, and the argument is the elapsed position in
		// the current budget.
		if (oamBugHandler != null && reg >= 0xfe00 && reg < 0xff00) {
			oamBugHandler.handleOamBugInc(cyclesToExecute - cycleCount);
		}
	}

	private void handleOAMbugIncRead(int reg)
	{
		if (oamBugHandler != null && reg >= 0xfe00 && reg < 0xff00) {
			oamBugHandler.handleOamBugIncRead(cyclesToExecute - cycleCount);
		}
	}

	@Override
	public boolean isInterruptsEnabled()
	{
		// False while an EI is still pending its one-instruction delay.
		if (flagIME && !afterEI) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void setInterruptsEnabled(boolean enabled)
	{
		// An EI issued while IME is already on has no delay to honor, so afterEI is dropped.
		if (flagIME) {
			afterEI = false;
		}
		flagIME = enabled;
	}

	@Override
	public void setInterruptLine(int interrupt, boolean active)
	{
		// Only the low five bits of interrupt are used, and request bits are only ever set here,
		// never cleared; EXECUTE_INTERUPT clears them.
		memory[0x0f] |= 0xe0 | (interrupt & 0x1f);
	}

	@Override
	protected void handleInterrupts()
	{
		// Enabled and requested bits, so a request that is not enabled never wakes HALT.
		int interrupt = memory[0xff] & memory[0x0f] & 0x1f;

		if (interrupt == 0)
			return;

		if (halted) {
			halted = false;
			justHalted = false;
			// Undoes HALT's PC decrement so execution resumes after HALT. Waking costs 4 more
			// cycles when the count is not a multiple of 4, or on cgb, and on non-cgb 4 more when
			// among the low three bits only the 0x04 request is pending.
			regPC++;

			if ((cycleCount % 4) > 0) { 
				cycleCount -= 4;
			} else if (cgb) {
				cycleCount -= 4;
			}
			if (!cgb && (interrupt & 7) == 4) {
				cycleCount -= 4;
			}
		}

		if (isInterruptsEnabled()) {
			setInterruptsEnabled(false);
			accurateTiming = true;
			// A dummy fetch through incPC, undone by PC--, triggers the OAM-bug check.
			incPC();
			cycleCount -= 4;
			regPC--;
			cycleCount -= 4;

			handleOamBugInc(regPC);
			cycleCount -= 4;
			handleOamBugInc(regSP);
            WRITE_BYTE(DEC_SP(), regPC >> 8);
            // The request byte is re-read between the two pushes, so a change made by the
            // high-byte store decides which vector is used; if nothing remains, PC is left at 0.
            interrupt = memory[0xff] & READ_BYTE(0xff0f) & 0x1f;
			cycleCount -= 4;
            WRITE_BYTE(DEC_SP(), regPC & 0xff);

			cycleCount -= 4;
			regPC = 0;
			if ((interrupt & 0x01) != 0) {
				EXECUTE_INTERUPT(0x01);
			} else if ((interrupt & 0x02) != 0) {
				EXECUTE_INTERUPT(0x02);
			} else if ((interrupt & 0x04) != 0) {
				EXECUTE_INTERUPT(0x04);
			} else if ((interrupt & 0x08) != 0) {
				EXECUTE_INTERUPT(0x08);
			} else if ((interrupt & 0x10) != 0) {
				EXECUTE_INTERUPT(0x10);
			}
		}
	}

	private final void EXECUTE_INTERUPT(int interrupt)
	{
		// XOR clears the bit, which is known to be set because it was just selected.
		memory[0x0f] ^= interrupt;
		switch (interrupt) {
		case 0x01:
			regPC = 0x40;
			break;

		case 0x02:
			regPC = 0x48;
			break;

		case 0x04:
			regPC = 0x50;
			break;

		case 0x08:
			regPC = 0x58;
			break;

		case 0x10:
			regPC = 0x60;
			break;

		default:
			break;
		}    
    }
    
    public LR35902.State getLR35902State()
    {
        // A live view: each getter reads the CPU's current fields, and clone() takes a fixed
        // snapshot through StateClone.
        return new LR35902.State()
        {
            @Override
            public LR35902.State clone()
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
            public int getRegPC()
            {
                return regPC;
            }

            @Override
            public int getRegSP()
            {
                return regSP;
            }

            @Override
            public boolean isAfterEI()
            {
                return afterEI;
            }

            @Override
            public boolean isFlagIME()
            {
                return flagIME;
            }

            @Override
            public boolean isSkip()
            {
                return skip;
            }

            @Override
            public int getCycleCount()
            {
                return cycleCount;
            }

            @Override
            public boolean isHalted()
            {
                return halted;
            }

            @Override
            public boolean isJustHalted()
            {
                return justHalted;
            }
        };
    }

    public void setLR35902State(LR35902.State state)
    {
        // Restores raw fields, so regAF is expected in the internal flag layout that
        // getLR35902State hands out; stopped and the timing flags are not restored.
        regAF = state.getRegAF();
        regBC = state.getRegBC();
        regDE = state.getRegDE();
        regHL = state.getRegHL();
        regPC = state.getRegPC();
        regSP = state.getRegSP();
        afterEI = state.isAfterEI();
        flagIME = state.isFlagIME();
        skip = state.isSkip();
        cycleCount = state.getCycleCount();
        halted = state.isHalted();
        justHalted = state.isJustHalted();
    }
    
    /**
     * Covers the registers plus the interrupt, halt and budget fields that setLR35902State
     * restores.
     */
    public interface State
    {
        LR35902.State clone();
        int getRegAF();
        int getRegBC();
        int getRegDE();
        int getRegHL();
        int getRegPC();
        int getRegSP();
        boolean isAfterEI();
        boolean isFlagIME();
        boolean isSkip();
        int getCycleCount();
        boolean isHalted();
        boolean isJustHalted();
    }

	private static class StateClone implements State
    {
        /**
         * Immutable copy taken at construction, so it no longer follows the running CPU.
         */
        private final int regAF;
        private final int regBC;
        private final int regDE;
        private final int regHL;
        private final int regPC;
        private final int regSP;
        private final boolean afterEI;
        private final boolean flagIME;
        private final boolean skip;
        private final int cycleCount;
        private final boolean halted;
        private final boolean justHalted;

        public StateClone(LR35902.State state)
        {
            this.regAF = state.getRegAF();
            this.regBC = state.getRegBC();
            this.regDE = state.getRegDE();
            this.regHL = state.getRegHL();
            this.regPC = state.getRegPC();
            this.regSP = state.getRegSP();
            this.afterEI = state.isAfterEI();
            this.flagIME = state.isFlagIME();
            this.skip = state.isSkip();
            this.cycleCount = state.getCycleCount();
            this.halted = state.isHalted();
            this.justHalted = state.isJustHalted();
        }

        @Override
        public LR35902.State clone()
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
        public int getRegPC()
        {
            return regPC;
        }

        @Override
        public int getRegSP()
        {
            return regSP;
        }

        @Override
        public boolean isAfterEI()
        {
            return afterEI;
        }

        @Override
        public boolean isFlagIME()
        {
            return flagIME;
        }

        @Override
        public boolean isSkip()
        {
            return skip;
        }

        @Override
        public int getCycleCount()
        {
            return cycleCount;
        }

        @Override
        public boolean isHalted()
        {
            return halted;
        }

        @Override
        public boolean isJustHalted()
        {
            return justHalted;
        }
    }
}
