/*
 * Attributes Master System output writes and memory writes to the instruction that produced the
 * value and the mapped address it was read from. The result is packed as a long, with the mapped
 * PC in the high 32 bits and the source address in the low 32. The output listener, registered
 * through setListenersEnabled, handles writes to five port codes: it picks the register the
 * previous instruction wrote out and asks traceReg where that register's value came from. traceReg
 * answers from regSources, which updateTrace adjusts per traced instruction, or else walks the
 * recorded trace, following register copies, EX, EXX and PUSH/POP pairs. traceMemory does the same
 * for memory writes, and static getters expose the PSG, VDP and FM tables.
 */
package platform;

import assembler.Z80Instruction;

import components.OutputListener;
import components.cartridge.Cartridge;

import disassembler.Z80Disassembler;

import java.util.LinkedList;

import system.DebuggableSystem;
import system.MasterSystem;

public class SMSMemoryTracer extends MemoryTracer {
	
	/**
	 * Records a new source for a written slot and fires an output event only when the packed value
	 * changes, so repeated writes from the same place stay silent.
	 */
	final OutputListener outputListener = new OutputListener() {
		
		@SuppressWarnings("static-access")
		@Override
		public void outputAvailable(int port, int data, int cycle) {
			try {
				if (! isCartridgeEnabled())
					return;
				
				// Only these five port codes are tracked; any other output is ignored.
				if ((port != 0x110004) &&
					(port != 0x110002) &&
					(port != 0x330000) &&
					(port != 0x110011) &&
					(port != 0x220000))
						return;
				
				// A negative previous opcode leaves nothing to attribute the write to.
				int type = getPrevOpcode();
				if (type < 0)
					return;

				// Default when the opcode is not matched below: the previous PC with source
				// address 0, meaning unknown.
				int[] source = new int[]{getPrevMappedPC(), 0};
				switch (type) {
					case 0xED61: // OUT (C),H
						source = traceReg(4);
						break;
					case 0xED69: // OUT (C),L
						source = traceReg(5);
						break;
					// The value is a constant, so -1 marks it instead of an address.
					case 0xED71: // OUT (C),0
						source = new int[]{getPrevMappedPC(), -1};
						break;
					case 0xED79: // OUT (C),A
						source = traceReg(7);
						break;
					case 0xED41: // OUT (C),B
						source = traceReg(0);
						break;
					case 0xED49: // OUT (C),C
						source = traceReg(1);
						break;
					case 0xED51: // OUT (C),D
						source = traceReg(2);
						break;
					case 0xED59: // OUT (C),E
						source = traceReg(3);
						break;
					case 0xEDA3: // OUTI
					case 0xEDB3: // OTIR
					case 0xEDAB: // OUTD
					case 0xEDBB: // OTDR
						// Block outputs read from memory, so the source is the mapped address of
						// register value 2, the index traceReg's entries use for HL.
						source = new int[]{getPrevMappedPC(), toMappedAddress(getRegisterValue(2))};
						break;
					case 0xD3: // OUT (n),A
						source = traceReg(7);
						break;
					default:
						break;
				}
				// Markers -1 and -2 become 1 and 2; without this a negative int would sign-extend
				// when ORed into the long and overwrite the PC bits.
				if (source[1] < 0)
					source[1] = -source[1];

				int mappedPC = source[0];
				if (port == 0x110004) { // VRAM
					// Packing example: PC 0x800123 with source 0x800456 gives 0x0080012300800456.
					// The VRAM address is masked to 14 bits.
					if (vramSources[data & 0x3FFF] != ((long)mappedPC << 32 | source[1])) {
						vramSources[data & 0x3FFF] = ((long)mappedPC << 32 | source[1]);
						fireOutputAvailable(port, data & 0x3FFF);
					}
					// The data type is updated on every write, even when the source is unchanged.
					updateDataTypes(source, getVRAMdataType(data & 0x3FFF));
				} else if (port == 0x110002) { // colors
					int color = getColorIndex(data);
					if (colorSources[color] != ((long)mappedPC << 32 | source[1])) {
						colorSources[color] = ((long)mappedPC << 32 | source[1]);
						fireOutputAvailable(port, color);
					}
					updateDataTypes(source, 1);
				} else if (port == 0x220000) { // PSG
					// Example: data 0x80 gives index 0, bit 0 clear, bit 7 set, so slot 0; 0x00
					// gives slot 1; 0x01 gives slot 2; 0x86 gives slot 9; 0x07 (index 3, bit 0
					// set) gives slot 10.
					int index = (data & 0x7F) >> 1;
					int index2 = ((index == 3) && ((data & 1) != 0) ? index * 3 + 1 : 
									  index * 3 + ((data & 1) != 0 ? 2 : ((data & 0x80) >> 7)^1));
					if (psgSources[index2] != ((long)mappedPC << 32 | source[1])) {
						psgSources[index2] = ((long)mappedPC << 32 | source[1]);
						fireOutputAvailable(port, index2);
					}
					updateDataTypes(source, 16);
				} else if (port == 0x110011) { // VDP registers
					if (vdpSources[data & 0xF] != ((long)mappedPC << 32 | source[1])) {
						vdpSources[data & 0xF] = ((long)mappedPC << 32 | source[1]);
						fireOutputAvailable(port, data & 0xF);
					}
				} else if (port == 0x330000) { // FM
					if (fmSources[data & 0x3F] != ((long)mappedPC << 32 | source[1])) {
						fmSources[data & 0x3F] = ((long)mappedPC << 32 | source[1]);
						fireOutputAvailable(port, data & 0x3F);
					}
				}
			} catch (Exception ex) {
				// Any failure while tracing discards the whole trace instead of leaving it partly
				// updated.
				ex.printStackTrace();
				clearTrace();
			}
		}
	};
	
	/**
	 * Packed sources per PSG slot (from the index formula above), per VDP register (data & 0xF)
	 * and per FM register (data & 0x3F).
	 */
	private final long[] psgSources = new long[11];
	private final long[] vdpSources = new long[11];
	private final long[] fmSources = new long[64];

	protected SMSMemoryTracer(DebuggableSystem system, Cartridge cartridge) {
		super(system, cartridge);
	}

	/**
	 * The data type of a VRAM address: below 0x3800 is type 2, up to 0x3F00 type 3, the rest type
	 * 4; e.g. 0x3900 gives 3.
	 */
	protected int getVRAMdataType(int address) {
		return (address < 0x3800 ? 2 : address < 0x3F00 ? 3 : 4);
	}

	/**
	 * The colour entry written, from the data of a CRAM write
	 */
	protected int getColorIndex(int data) {
		return data & 0x1F;
	}

	@Override
	protected int getIndexOfPC() {
		// Position of the mapped PC within each trace entry, read as traceEntry[7] in traceReg.
		return 7;
	}

	@Override
	protected void updateTrace(int pc, Z80Instruction instruction) {
		// Keeps regSources in step with the instruction just traced, so that traceReg can often
		// answer without walking the trace.
		super.updateTrace(pc, instruction);
		
		int opCode = instruction.getOpCode();
		// EX AF,AF' swaps in another A, so its known source is dropped; EXX drops every register
		// except A.
		if (opCode == 0x08) {
			regSources[7] = null;
			return;
		} else if (opCode == 0xD9) {
			for (int reg = 0; reg < regSources.length; reg++)
				if (reg != 7)
					regSources[reg] = null;
			return;
		}
		
		int prefix = instruction.getPrefix();
		// Register pair index: 2 for HL, and for a prefix (prefix >> 5) & 5, which gives 4 for
		// 0xDD and 5 for 0xFD.
		int pair = (prefix != 0 ? (prefix >> 5) & 5 : 2);
		// Matches LD rr,nn (00rr0001) and LD r,n (00rrr110).
		if ((opCode >> 6) == 0 && ((opCode & 0xF) == 0x1 || (opCode &7) == 0x6)) {
			if ((opCode & 0xF) == 0x1) {
				// Pair 0 is BC, 1 DE, 2 HL; SP (3) and the IX/IY pairs 4 and 5 are not recorded.
				pair = opCode >> 4;
				if (pair < 3) {
					if (pair == 2)
						pair = (prefix != 0 ? (prefix >> 5) & 5 : 2);
					if (pair < 3) {
						// The immediate is little-endian. Example: LD BC,nn at 0x800100 gives B
						// from 0x800102 and C from 0x800101.
						regSources[pair << 1] = new int[]{pc, pc+2};
						regSources[(pair << 1) | 1] = new int[]{pc, pc+1};
					} 
				}
			} else if ((opCode & 7) == 0x6){
				regSources[(opCode >> 3) & 7] = new int[]{pc, pc+1};
			} 
		} else if ((opCode >> 6) == 1) {
			// LD r,r' copies the source's entry. A load from (HL) leaves the origin unknown
			// (null), and a store to (HL), dst 6, changes no register.
			int dst = (opCode >> 3) & 7, src = opCode & 7;
			if (src == 6) {
				if (dst != 6)
					regSources[dst] = null;
			} else {
				if (dst != 6)
					regSources[dst] = regSources[src];
			}
		} else {
			switch (opCode) {
			case 0x2A: // LD HL/IX/IY nn
				// LD HL,(nn) loads L from nn and H from nn+1.
				regSources[pair << 1] = new int[]{pc, toMappedAddress(instruction.getArg()+1)};
				regSources[(pair << 1) | 1] = new int[]{pc, toMappedAddress(instruction.getArg())};
				break;
			case 0x0A: // LD A,(BC)
			case 0x1A: // LD A,(DE)
				regSources[7] = null;
				break;
			case 0x3A: //LD A,(nn)
				regSources[7] = new int[]{pc, toMappedAddress(instruction.getArg())};
				break;
			case 0xDB: //IN A,(nn)
				// -2 marks a value read from an input port.
				regSources[7] = new int[]{pc, -2};
				break;
			case 0xEB: // EX DE,HL
				int[] src = regSources[2];
				regSources[2] = regSources[4];
				regSources[4] = src;
				src = regSources[3];
				regSources[3] = regSources[5];
				regSources[5] = src;
				break;
			case 0xAF:
				// XOR A always leaves A zero, so -1 marks a constant.
				regSources[7] = new int[]{pc, -1};
				break;
			case 0xC1: // POP BC
				// Popped values come from the stack, so their origin is forgotten.
				regSources[0] = null;
				regSources[1] = null;
				break;
			case 0xD1: // POP DE
				regSources[2] = null;
				regSources[3] = null;
				break;
			case 0xE1: // POP HL
				regSources[4] = null;
				regSources[5] = null;
				break;
			case 0xF1: // POP AF
				regSources[7] = null;
				break;
			case 0xED5B: // LD DE,(nn)
				regSources[2] = new int[]{pc, toMappedAddress(instruction.getArg() + 1)};
				regSources[3] = new int[]{pc, toMappedAddress(instruction.getArg())};
				break;
			}
		}
	}

	@SuppressWarnings("null")
	@Override
	protected boolean shouldTrace(Z80Instruction instruction) {
		// Decides which instructions to trace. Anything null, invalid, a jump, call or return, an
		// output or block instruction, or one of the listed arithmetic and store opcodes gives
		// false. Any other positive opcode gives true.
		if (instruction == null)
			return false;
		
		if (! instruction.isValid())
			return false;
		
		if ((instruction.getOpCode() & 0xCF) == 0x09) // ADD HL,rr
			return false;
		
		if ((instruction.getOpCode() & 0xC7) == 0xC6) // ALU op A,n
			return false;
		
		if (instruction.getOpCode() == 0x07) // RLCA
			return false;
		
		if ((instruction.getOpCode() & 0xFF00) == 0xCB00) {
			// Only CB00 to CB3F (rotate/shift on a register) is kept from the CB group.
			if ((instruction.getOpCode() & 0xFFC0) == 0xCB00) // rotate/shift r
				return true;
			return false;
		}
		
		if ((instruction.getOpCode() & 0xFFF7) == 0xF3) return false; // DI/EI
		if (instruction.getOpCode() == 0xE9) return false; // JP (HL/IX/IY)
		if ((instruction.isJump() || instruction.isCall() || instruction.isRet())) return false; // jump, call or ret
		if (instruction.getOpCode() == 0xD3) return false; // OUT (n),A
		if ((instruction.getOpCode() & 0xFFC7) == 0xED41) return false; // OUT (C),r
		if ((instruction.getOpCode() & 0xFFE7) == 0xEDA3) return false; // OUTI, OTIR, OUTD, OTDR
		if ((instruction.getOpCode() == 0x34) || (instruction.getOpCode() == 0x35)) return false; // INC/DEC (HL)
		if ((instruction.getOpCode() & 0xFFC7) == 0x03) return false; // INC/DEC r16
		if ((instruction.getOpCode() & 0xFFC7) == 0x04) return false; // INC r8
		if ((instruction.getOpCode() & 0xFFC7) == 0x05) return false; // DEC r8

		// LD (HL),n and 0x70 to 0x77, the stores from a register to (HL/IX/IY+d).
		if ((instruction.getOpCode() == 0x36) || ((instruction.getOpCode() & 0xFFF8) == 0x70)) return false;
		if ((instruction.getOpCode() & 0xFFCF) == 0x02) return false; // LD (rr),A
		if ((instruction.getOpCode() & 0xFFE7) == 0xEDA0) return false; // LDI, LDIR, LDD, LDDR
		if ((instruction.getOpCode() & 0xFFE7) == 0x27) return false; // DAA / CPL / SCF / CCF
		if ((instruction.getOpCode() & 0xFFF8) == 0xB8) return false; // CP r
		if (instruction.getOpCode() == 0xFE) return false; // CP n
		if (instruction.getOpCode() == 0xB7) return false; // OR A
		// Opcode 0 (NOP) falls through to false.
		if (instruction.getOpCode() > 0) return true;
		return false;
	}

	@Override
	protected void setListenersEnabled(boolean enable) {
		// Assumes the decorated system is a MasterSystem; the same listener instance must be
		// passed to both add and remove.
		if (enable)
			((MasterSystem)getDecoratedSystem()).addOutputListener(outputListener);
		else
			((MasterSystem)getDecoratedSystem()).removeOutputListener(outputListener);
	}

	@SuppressWarnings("unchecked")
	int[] traceReg(int reg) {
		// A cached source is returned at once; every result found below is cached before
		// returning.
		int[] source = regSources[reg];
		if (source != null)
			return source;
		
		// startReg keeps the register first asked for, so the answer is cached under it even after
		// reg follows copies or swaps.
		int startReg = reg, prevOpcode = -1;
		// A POP of the tracked pair pushes its index and parks reg at -1. A later-visited PUSH of
		// the same pair pops it back, so tracking continues in the pushed register.
		LinkedList list = new LinkedList(); // stack-like to simulate PUSH/POP instructions
		boolean exx = false, exAf = false;
		
		for (int[] traceEntry : trace) {
			// A null entry ends the recorded trace.
			if (traceEntry == null)
				break;
			
			int prevPC = traceEntry[getIndexOfPC()];
			Z80Instruction instruction = disassemble(prevPC);
			int opCode = instruction.getOpCode();
			
			// While tracking A, the entries between one EX AF,AF' and the next are skipped because
			// they use the other A. For any other register the EX is just stepped over.
			if (opCode == 0x08 || exAf) {
				if (opCode == 0x08) 
					exAf = (! exAf && reg == 7);
				continue;
			}
			
			// EXX is handled the same way for registers 0 to 6; a parked reg of -1 never enters
			// the skipped state.
			if (opCode == 0xD9 || exx) {
				if (opCode == 0xD9) 
					exx = (! exx && reg >= 0 && reg != 7);
				continue;
			}
				
			int prefix = instruction.getPrefix();
			int pair = (prefix != 0 ? (prefix >> 5) & 5 : 2);

			int disp = instruction.getDisplacement();
			if ((opCode >> 6) == 0 && ((opCode & 0xF) == 0x1 || (opCode &7) == 0x6)) {
				if ((opCode & 0xF) == 0x1) {
					int t = opCode >> 4;
					if (t < 3) {
						if (t == 2) 
							t = (prefix != 0 ? (prefix >> 5) & 5 : 2);
						// Example: reg 4 (H) after LD HL,nn at PC p gives p+2; reg 5 (L) gives
						// p+1.
						if (reg >> 1 == t)
							return regSources[reg] = new int[]{prevPC, prevPC+2-(reg & 1)};
					}
				} else if ((opCode & 7) == 0x6){
					int d = (opCode >> 3) & 7;
					if (d == 6) // LD (HL/IX/IY+d),n
						;
					else if (reg == d)
						return regSources[reg] = new int[]{prevPC, prevPC+1};
				}
			} else if ((opCode >> 6) == 1) {
				int d = (opCode >> 3) & 7;
				if (reg != d) // destination register != reg
					;
				else {
					int s = opCode & 7;
					if (s == 6) // LD r,(HL/IX/IY+d)
						if (d != 6) // target register != (HL)
							return regSources[reg] = new int[]{prevPC, traceEntry[pair] + disp}; // register pair value + displacement
						else
							;
					else if (d != 6) { // both registers != (HL)
						// A copy from another register: track that register from here on, or take
						// its cached source if it has one.
						reg = s;
						if (regSources[reg] != null)
							return regSources[startReg] = regSources[reg];
					}
				}
			} else {
				switch (opCode) {
				case 0x2A: // LD HL/IX/IY nn
					if (reg >> 1 == pair)
						return regSources[reg] = new int[]{prevPC, toMappedAddress(instruction.getArg() + (~reg & 1))};
					break;
				case 0x0A: // LD A,(BC)
					// traceEntry[0] and traceEntry[1] hold the BC and DE values that the load
					// addressed.
					if (reg == 7)
						return regSources[reg] = new int[]{prevPC, traceEntry[0]};
					break;
				case 0x1A: // LD A,(DE)
					if (reg == 7)
						return regSources[reg] = new int[]{prevPC, traceEntry[1]};
					break;
				case 0x3A: //LD A,(nn)
					if (reg == 7)
						return regSources[reg] = new int[]{prevPC, toMappedAddress(instruction.getArg())};
					break;
				case 0xDB: //IN A,(nn)
					if (reg == 7)
						return regSources[reg] = new int[]{prevPC, -2};
					break;
				case 0xAF:
					if (reg == 7)
						return regSources[reg] = new int[]{prevPC, -1};
					break;
					
				case 0xCB19: // RR C
				case 0xCB22: // SLA D
					if (reg == 7) {
						// prevOpcode is the previously visited opcode from this switch branch. SLA
						// D after RRA moves tracking from A to D, and RR C after RLA moves it to
						// C.
						if (opCode == 0xCB22 && prevOpcode == 0x1F) { // SLA D paired with RRA
							reg = 2;
							if (regSources[reg] != null)
								return regSources[startReg] = regSources[reg];
						} else if (opCode == 0xCB19 && prevOpcode == 0x17) { // RR C paired with RLA
							reg = 1;
							if (regSources[reg] != null)
								return regSources[startReg] = regSources[reg];
						}
					}
					break;
					
				case 0xED5B: // LD DE,(nn)
					if (reg >> 1 == 1)
						return regSources[reg] = new int[]{prevPC, toMappedAddress(instruction.getArg() + (~reg & 1))};
					break;
					
				case 0xEB: // EX DE,HL
					// EX DE,HL swaps D(2) with H(4) and E(3) with L(5); a parked reg of -1 matches
					// neither and is left alone.
					if (reg >> 1 == 1) // DE -> HL
						reg += 2;
					else if (reg >> 1 == 2) // HL -> DE
						reg -= 2;
					if (reg >= 0 && regSources[reg] != null)
						return regSources[startReg] = regSources[reg];
					break;
					
				// remove stored stuff from the stack
				case 0xC5: // PUSH BC
					// Only a PUSH of the pair whose index is on top of the stack resumes tracking.
					if (! list.isEmpty() && (int)list.peek() >> 1 == 0) {
						reg = (int)list.pop();
						if (regSources[reg] != null)
							return regSources[startReg] = regSources[reg];
					}
					break;
					
				case 0xD5: // PUSH DE
					if (! list.isEmpty() && (int)list.peek() >> 1 == 1) {
						reg = (int)list.pop();
						if (regSources[reg] != null)
							return regSources[startReg] = regSources[reg];
					}
					break;
					
				case 0xE5: // PUSH HL
					if (! list.isEmpty() && (int)list.peek() >> 1 == 2) {
						reg = (int)list.pop();
						if (regSources[reg] != null)
							return regSources[startReg] = regSources[reg];
					}
					break;
					
				case 0xF5: // PUSH AF
					if (! list.isEmpty() && (int)list.peek() >> 1 == 3) {
						reg = (int)list.pop();
						if (regSources[reg] != null)
							return regSources[startReg] = regSources[reg];
					}
					break;
					
				// add to the stack
				case 0xC1: // POP BC
					if (reg >> 1 == 0) {
						list.push(reg);
						reg = -1;
					}
					break;
				case 0xD1: // POP DE
					if (reg >> 1 == 1) {
						list.push(reg);
						reg = -1;
					}
					break;
				case 0xE1: // POP HL
					if (reg >> 1 == pair) {
						list.push(reg);
						reg = -1;
					}
					break;
				case 0xF1: // POP AF
					if (reg >> 1 == 3) {
						list.push(reg);
						reg = -1;
					}
					break;
				}
				
				prevOpcode = opCode;
			}
		}
		
		// No origin found: the previous PC with address 0 (unknown) is cached and returned.
		return regSources[startReg] = new int[]{getPrevMappedPC(), 0};
	}
	
	@Override
	protected long traceMemory() {
		// Returns the packed source for the memory write done by the previous instruction, or -1
		// for INC/DEC (HL).
		int prevMappedPC = getPrevMappedPC();
		int prevOpcode = getPrevOpcode();
		
		int[] source = new int[]{prevMappedPC, 0};
		switch (prevOpcode) {
			case 0x22: // LD (nn),HL / LD (nn),IX / LD (nn),IY
				// For LD (nn),HL only H's origin is traced.
				source = traceReg(4);
				break;
			case 0x2: // LD (BC),A
			case 0x12: // LD (DE),A
			case 0x32: // LD (nn),A
				source = traceReg(7);
				break;
			case 0x70: // LD (HL/IX/IY+d),B
			case 0x71: // LD (HL/IX/IY+d),C
			case 0x72: // LD (HL/IX/IY+d),D
			case 0x73: // LD (HL/IX/IY+d),E
			case 0x74: // LD (HL/IX/IY+d),H
			case 0x75: // LD (HL/IX/IY+d),L
			case 0x77: // LD (HL/IX/IY+d),A
				source = traceReg(prevOpcode & 7);
				break;
			case 0x34: // INC/DEC (HL)
			case 0x35: 
				return -1;
			case 0x36: // LD (HL/IX/IY+d),n
				// The stored byte is the immediate that follows the opcode.
				source = new int[]{prevMappedPC, prevMappedPC + 1};
				break;
			case 0xEDA0: // LDI
			case 0xEDB0: // LDIR
			case 0xEDA8: // LDD
			case 0xEDB8: // LDDR
				source = new int[]{prevMappedPC, toMappedAddress(getRegisterValue(2))};
				break;
		}
		
		// Zero stays 0, and the -1/-2 markers become 1/2, as in the output listener.
		if (source[1] <= 0) // unknown address
			source[1] = -source[1];
		else if ((source[1] & 0x2000000) != 0) { // SRAM
			long i = ((source[1] & 0x3FFFFF) < sramSources.length ? sramSources[source[1] & 0x3FFFFF] : 0);
			// A low word of 0, 1 or 2 is a marker, not an address. Otherwise the stored source of
			// that cell replaces this one, so a byte copied from RAM is attributed to where that
			// RAM byte came from.
			if ((int)i != 0 && (int)i != 1 && (int)i != 2) {
				source[0] = (int)(i >> 32);
				source[1] = (int)i;
			}
		} else if ((source[1] & 0x400000) != 0) { // RAM
			long i = ramSources[source[1] & 0x3FFFFF];
			if ((int)i != 0 && (int)i != 1 && (int)i != 2) {
				source[0] = (int)(i >> 32);
				source[1] = (int)i;
			}
		}
		return ((long)source[0] << 32) | source[1];
	}
	
	@Override
	protected Z80Instruction disassemble(int address) {
		// The same address tags choose the memory to disassemble, with 0x800000 for cartridge ROM;
		// any other address gives null.
		if ((address & 0x800000) != 0) // ROM
			return Z80Disassembler.disassemble(cartridge.getRom(), address & 0x3FFFFF);
		else if ((address & 0x400000) != 0) // RAM
			return Z80Disassembler.disassemble(getRAM(), address & 0x3FFFFF);
		else if ((address & 0x2000000) != 0) // SRAM
			return Z80Disassembler.disassemble(getSRAM(), address & 0x3FFFFF);
		else
			return null;
	}
	
	@Override
	protected long[] getInstanceSpriteSources(long[] sources) {
		// Sprite sources are looked up among the VRAM sources.
		return getVRAMSources(sources);
	}
	
	public static long getPSGsource(int index) {
		// Returns 0, the same as a never-written slot, when tracing is disabled or the instance is
		// not a Master System tracer.
		if (instance instanceof SMSMemoryTracer && enabled)
			return ((SMSMemoryTracer)instance).psgSources[index];
		else
			return 0;
	}
	
	public static long getVDPsource(int index) {
		if (instance instanceof SMSMemoryTracer && enabled)
			return ((SMSMemoryTracer)instance).vdpSources[index];
		else
			return 0;
	}
	
	public static long getFMsource(int index) {
		if (instance instanceof SMSMemoryTracer && enabled)
			return ((SMSMemoryTracer)instance).fmSources[index];
		else
			return 0;
	}
}
