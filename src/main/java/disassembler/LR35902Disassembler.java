package disassembler;

import assembler.HexStrings;
import assembler.LR35902Instruction;
import assembler.Z80Instruction;
import components.cpu.CpuInfo;
import components.cpu.LR35902Info;

import java.util.List;

import system.RamRomMap;

import util.deque.IntDeque;
import util.map.Map;

/**
 * The disassembler for the Game Boy CPU: its instruction set, the entry point at $100 with the
 * restart and interrupt vectors, the Game Boy address space (I/O registers at $FF00-$FF7F and $FFFF
 * are ports, high RAM from $FF80) and the cartridge header.
 */
public class LR35902Disassembler extends Z80Disassembler {

	/**
	 * $100 comes first as the one required entry point, then the restart vectors $00-$38 and the
	 * interrupt vectors $40-$60.
	 */
	private static final int[] ENTRY_POINTS = new int[] {0x100, 0x00, 0x08, 0x10, 0x18, 0x20, 0x28, 0x30, 0x38, 0x40, 0x48, 0x50, 0x58, 0x60};

	// RETI is handled as the Z80's RET
	private static final Z80Instruction RET = Z80Instruction.parse(new int[] {0xC9}, 0);

	public static Z80Disassembler createInstance() {
		// Cleared before the instance check, so it is reset even when the Game Boy instance is
		// reused.
		msx_2 = false;
		// A disassembler of another kind is cleaned up before the Game Boy one replaces it.
		if (!(instance instanceof LR35902Disassembler)) {
			if (instance != null)
				Z80Disassembler.cleanUp();
			instance = new LR35902Disassembler();
		}
		return instance;
	}

	/**
	 * @return the Game Boy instruction at the address, or null if the address is outside memory
	 *         or the instruction runs past its end
	 */
	public static Z80Instruction disassemble(int[] memory, int address) {
		if (address < 0 || address >= memory.length)
			return null;
		try {
			return LR35902Instruction.parse(memory, address);
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Writes the cartridge header up to $14F as data, from the first address at or after $100
	 * that is not code, and an empty line after it as after every data block.
	 */
	public static void writeGBcartridgeHeader(List<SourceLine> lines, int[] rom) {
		// Walks back from $104 over bytes that are not code, so data before the logo joins the
		// header; code at $103 leaves start at $104.
		int start = 0x104;
		while (start > 0x100 && !isCode(start - 1))
			start--;
		lines.add(new SourceLine("; Cartridge header"));
		if (start < 0x104)
			writeHeaderLine(lines, rom, start, 0x104, null);
		writeHeaderLine(lines, rom, 0x104, 0x114, "Nintendo logo");
		// The logo runs from $104 to $133, written as three lines of 16 bytes.
		writeHeaderLine(lines, rom, 0x114, 0x124, null);
		writeHeaderLine(lines, rom, 0x124, 0x134, null);
		writeHeaderLine(lines, rom, 0x134, 0x144, "Title");
		writeHeaderLine(lines, rom, 0x144, 0x146, "New licensee code");
		writeHeaderLine(lines, rom, 0x146, 0x147, "SGB flag");
		writeHeaderLine(lines, rom, 0x147, 0x148, "Cartridge type");
		writeHeaderLine(lines, rom, 0x148, 0x149, "ROM size");
		writeHeaderLine(lines, rom, 0x149, 0x14A, "RAM size");
		writeHeaderLine(lines, rom, 0x14A, 0x14B, "Destination code");
		writeHeaderLine(lines, rom, 0x14B, 0x14C, "Old licensee code");
		writeHeaderLine(lines, rom, 0x14C, 0x14D, "Version");
		writeHeaderLine(lines, rom, 0x14D, 0x14E, "Header checksum");
		// Each range is half open: end is the first byte not written, e.g. $14E-$150 is two bytes.
		writeHeaderLine(lines, rom, 0x14E, 0x150, "Global checksum");
		lines.add(SourceLine.EMPTY_LINE);
	}

	private static void writeHeaderLine(List<SourceLine> lines, int[] rom, int start, int end, String comment) {
		StringBuilder line = new StringBuilder(dialect.getDataPrefix(1));
		for (int i = start; i < end; i++) {
			if (i > start && dialect.requiresDataCommas())
				line.append(',');
			// Masked to one byte, 0-255, to index the hex table.
			line.append(HexStrings.PREFIXED_HEX_STRINGS[rom[i] & 0xFF]);
		}
		if (comment != null)
			line.append("\t; ").append(comment);
		// The line records its start address and byte count, e.g. 16 for a logo line.
		lines.add(new SourceLine(start, end - start, line.toString()));
	}

	@Override
	protected CpuInfo getCpuInfo() {
		return LR35902Info.getInstance_2();
	}

	@Override
	protected Z80Instruction parseInstruction(int[] memory, int pc) {
		return LR35902Instruction.parse(memory, pc);
	}

	@Override
	protected int[] getEntryPoints() {
		return ENTRY_POINTS;
	}

	@Override
	protected int getMaxEntryPoint() {
		return 0x100;
	}

	/** Only $100 is where every cartridge starts; the vectors may hold anything */
	@Override
	protected boolean isEntryPointOptional(int addr) {
		return addr != 0x100;
	}

	@Override
	protected boolean hasBank2() {
		return false;
	}

	@Override
	protected int getDefaultSlot() {
		// Slot 1 at $4000, matching DEFAULTSLOT 1 in WlaGbDialect.
		return 1;
	}

	@Override
	protected int mapRAMaddress(int address) {
		return address;
	}

	@Override
	protected int mapSRAMaddress(int address, int sramBank) {
		// Each 8 KiB bank gets its own range of keys: bank 2 with address $A123 gives $4123.
		return sramBank * 0x2000 | address & 0x1FFF;
	}

	@Override
	protected int mapPortAddress(int address) {
		// Port numbers are the low byte, e.g. $FF40 gives $40 and $FFFF gives $FF.
		return address & 0xFF;
	}

	/** Work RAM with its echo, and high RAM */
	@Override
	protected boolean isRAMaddress(int address) {
		return address >= 0xC000 && address < 0xFE00 || address >= 0xFF80 && address < 0xFFFF;
	}

	/** The I/O registers and the interrupt enable register */
	@Override
	protected boolean isPortAddress(int address) {
		return address >= 0xFF00 && address < 0xFF80 || address == 0xFFFF;
	}

	/**
	 * The opcodes whose meaning differs from the Z80's; the rest is left to the Z80.
	 */
	@Override
	protected int analyzeInstruction(DisassemblerState disState, final Z80Instruction opcode, int pc, Z80Instruction prevInstruction, State state, int startAddress, int[] pathHeads, IntDeque undoDeque, int calls) {
		final int[] memory = disState.memory;
		final RamRomMap ramRomMap = disState.ramRomMap;
		final Register[] regs = state.getRegs();
		final RegisterPair hl = state.getRegPairs()[2];
		// The instruction's own address, recorded as where an access was made.
		final int from = pc - opcode.getSize();
		switch (opcode.getOpCode()) {
			case 0x08: // ld (nn),sp
				LD_nn_SP(opcode, state);
				// Only the effect on memory is modelled; like the other cases, this returns the
				// address after the instruction.
				return pc;
			case 0x10: // stop
				// Analysis goes on at the next address.
				return pc;
			case 0x22: // ld (hl+),a
			case 0x32: // ld (hl-),a
				// Register 7 is A; HL is used for the write before it is stepped.
				WRITE_BYTE(memory, ramRomMap, hl.getValue(), regs[7].getValue(), state);
				if (opcode.getOpCode() == 0x22)
					hl.inc();
				else
					hl.dec();
				return pc;
			case 0x2A: // ld a,(hl+)
			case 0x3A: // ld a,(hl-)
				// HL is used for the read before it is stepped.
				regs[7].setValue(READ_BYTE(memory, ramRomMap, hl.getValue(), state));
				if (opcode.getOpCode() == 0x2A)
					hl.inc();
				else
					hl.dec();
				return pc;
			case 0xD9: // reti
				// Passed on as the Z80 RET, not as $D9, which the Z80 analysis would take as exx.
				return super.analyzeInstruction(disState, RET, pc, prevInstruction, state, startAddress, pathHeads, undoDeque, calls);
			case 0xE0: // ldh (n),a
				// 0xFF00 | n gives the address, e.g. n = $44 gives $FF44.
				markHighAccess(0xFF00 | opcode.getArg(), from);
				WRITE_BYTE(memory, ramRomMap, new Value(0xFF00 | opcode.getArg()), regs[7].getValue(), state);
				return pc;
			case 0xF0: // ldh a,(n)
				markHighAccess(0xFF00 | opcode.getArg(), from);
				// A read from an I/O register gives an unknown value; only high RAM is read from
				// the memory model.
				regs[7].setValue(isPortAddress(0xFF00 | opcode.getArg()) ? Value.newUnknownValue(0xFF) : READ_BYTE(memory, ramRomMap, new Value(0xFF00 | opcode.getArg()), state));
				return pc;
			case 0xE2: // ld (c),a
			case 0xF2: // ld a,(c)
				// Register 1 is C; the access is marked only when C holds one known value.
				if (regs[1].getValue().isUnique())
					markHighAccess(0xFF00 | regs[1].getValue().getMin(), from);
				if (opcode.getOpCode() == 0xF2)
					regs[7].setValue(Value.newUnknownValue(0xFF));
				return pc;
			case 0xE8: // add sp,e
				// Both fields track the same change of SP, with opposite signs.
				disState.retAddressStackPos -= opcode.getArg();
				state.spOffset += opcode.getArg();
				return pc;
			case 0xF8: // ld hl,sp+e
				hl.addSP();
				return pc;
			case 0xEA: // ld (nn),a
				WRITE_BYTE(memory, ramRomMap, new Value(opcode.getArg(), toAddress(from, ramRomMap, state)), regs[7].getValue(), state);
				return pc;
			case 0xFA: // ld a,(nn)
				regs[7].setValue(READ_BYTE(memory, ramRomMap, new Value(opcode.getArg(), toAddress(from, ramRomMap, state)), state));
				return pc;
			default:
				// $CB30-$CB37 are swap on this CPU, not the Z80's sll; the low three bits pick the
				// register.
				if ((opcode.getOpCode() & 0xFFF8) == 0xCB30) { // swap r
					int reg = opcode.getOpCode() & 7;
					// 6 is (HL): the byte is read, its nibbles swapped and written back.
					if (reg == 6)
						WRITE_BYTE(memory, ramRomMap, hl.getValue(), READ_BYTE(memory, ramRomMap, hl.getValue(), state).swap(), state);
					else
						regs[reg].swap();
					return pc;
				}
				// Every other opcode means the same as on the Z80.
				return super.analyzeInstruction(disState, opcode, pc, prevInstruction, state, startAddress, pathHeads, undoDeque, calls);
		}
	}

	// ldh and ld (c) reach the I/O registers (ports) and high RAM
	private void markHighAccess(int address, int pc) {
		// $FF00-$FF7F and $FFFF are marked as ports, any other address, e.g. high RAM, as RAM.
		if (isPortAddress(address))
			markPortSeen(mapPortAddress(address), pc);
		else
			markRAMseen(address, pc, 1);
	}

	/**
	 * ldh operands into high RAM get the RAM label; I/O registers keep the port label.
	 */
	@Override
	protected String injectByteSymbol(int pc, Z80Instruction instruction, String operandAssembled, int port, RamRomMap ramRomMap, Map<List<Symbols.Symbol>> systemSymbols, Map<String> portLabels) {
		int op = instruction.getOpCode();
		int address = 0xFF00 | port;
		// Only ldh operands, only high-RAM addresses, and only uses that were seen as RAM get the
		// RAM label.
		if ((op == 0xE0 || op == 0xF0) && isRAMaddress(address) && isRAMseen(address, pc)) {
			Symbols.Symbol symbol = Symbols.findRAMSymbol(address, systemSymbols);
			// substring(1) drops the prefix character so the bare hex digits in the operand are
			// replaced.
			return replace(operandAssembled, HexStrings.PREFIXED_HEX_STRINGS[port].substring(1), symbol != null ? symbol.getLabel() : String.format(FORMAT_RAM_LABEL, address));
		}
		return super.injectByteSymbol(pc, instruction, operandAssembled, port, ramRomMap, systemSymbols, portLabels);
	}
}
