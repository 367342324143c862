package disassembler;
import assembler.Z80Instruction;
import java.io.PrintStream;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.TreeSet;

import system.RamRomMap;
import util.deque.ArrayIntDeque;
import util.deque.IntDeque;
import util.map.HashMap;

public class Z80Disassembler {
	private static boolean ALLOW_CALLS_TO_UNKNOWN_RAM = false;
	private static PrintStream ERROR_STREAM;
	protected static Z80Disassembler instance;
	private static BitSet overridingRet;
	private static BitSet badCode;
	private static BitSet functionPointers;
	private static BitSet memoryJump;
	private static HashMap<Table> memoryTables;
	private static HashMap<MemoryJump> memoryJumps;
	private static TreeSet<Table> jumpTables;
	private static IntDeque retAddresses;
	protected static Boolean shouldReturn;

	/**
	 * Simulates one decoded instruction on the abstract state and recurses into branch targets
	 * through analyze. Returns pc. A non-null shouldReturn tells the caller to stop: false when
	 * analysis failed, true when the path ended normally.
	 */
	protected int analyzeInstruction(DisassemblerState disState, final Z80Instruction opcode, int pc, Z80Instruction prevInstruction, State state, int startAddress, int[] pathHeads, IntDeque undoDeque, int calls) {
		final int[] memory = disState.memory;
		RamRomMap ramRomMap = disState.ramRomMap;
		Register[] regs = state.getRegs();
		RegisterPair[] regPairs = state.getRegPairs();
		LinkedList<Value> stack = state.getStack();
		// register pair standing in for HL: HL itself, or IX/IY when prefixed
		int hl = opcode.getPrefix() > 0 ? (opcode.getPrefix() >> 5) & 5 : 2;
		if ((opcode.getOpCode() >> 6) == 0 && ((opcode.getOpCode() & 15) == 1 || (opcode.getOpCode() & 7) == 6)) {
			if ((opcode.getOpCode() & 15) == 1) {
				int dst = opcode.getOpCode() >> 4;
				if (dst < 3) {
					if (dst == 2) {
						dst = hl;
					}
					regPairs[dst].ld(opcode.getArg(), pc - opcode.getSize(), false);
				} else {
					// LD SP,nn gives SP a new absolute value, so the tracked stack and offsets
					// start over.
					stack.clear();
					disState.retAddressStackPos = 0;
					state.spOffset = 0;
				}
			} else if ((opcode.getOpCode() & 7) == 6) {
				int dst = (opcode.getOpCode() >> 3) & 7;
				if (dst == 6) {
					// Two consecutive LD (IX+0),n and LD (IX+1),n form a little-endian word.
					// Example: 34h then 12h gives 0x1234. A nonzero word below 0x8000 that is not
					// yet code is recorded as a function pointer.
					if (opcode.getPrefix() > 0 && prevInstruction.getOpCode() == opcode.getOpCode() && (opcode.getDisplacement() - prevInstruction.getDisplacement() == 1) && (prevInstruction.getDisplacement() == 0)) {
						int arg = ((opcode.getArg() << 8) | prevInstruction.getArg());

						if (arg > 0 && arg < 0x8000 && !isCode(arg)) {
							functionPointers.set(arg);
						}
					}
					WRITE_BYTE(memory, ramRomMap, regPairs[hl].getValue(), opcode.getDisplacement(), new Value(opcode.getArg(), toAddress(state.getPC() - opcode.getSize(), ramRomMap, state)), state);
				} else {
					regs[dst].ld(new Value(opcode.getArg(), toAddress(state.getPC() - opcode.getSize(), ramRomMap, state)));
				}
			}
		} else if ((opcode.getOpCode() >> 6) == 0 && ((opcode.getOpCode() & 7) == 3 || (opcode.getOpCode() & 7) == 4 || (opcode.getOpCode() & 7) == 5)) {
			if ((opcode.getOpCode() & 7) == 3) {
				int dst = opcode.getOpCode() >> 4;
				if (dst < 3) {
					if (dst == 2) {
						dst = hl;
					}
					if ((opcode.getOpCode() & 8) != 0) {
						regPairs[dst].dec();
					} else {
						regPairs[dst].inc();
					}
				} else {
					// Bit 3 set means DEC SP. retAddressStackPos and spOffset always move in
					// opposite directions.
					disState.retAddressStackPos += ((opcode.getOpCode() & 8) != 0) ? 1 : -1;
					state.spOffset += ((opcode.getOpCode() & 8) != 0) ? -1 : 1;
				}
			} else if ((opcode.getOpCode() & 7) == 4) {
				int dst = (opcode.getOpCode() >> 3) & 7;
				if (dst != 6) {
					// The flag is true when the previous instruction is JR NC with offset 1, so
					// this one-byte INC is the byte that jump skips.
					regs[dst].inc(prevInstruction != null && prevInstruction.getOpCode() == 0x30 && prevInstruction.getArg() == 1);
				} else {
					WRITE_BYTE(memory, ramRomMap, regPairs[hl].getValue(), opcode.getDisplacement(), Value.newUnknownValue(0xFF), state);
				}
			} else if ((opcode.getOpCode() & 7) == 5) {
				int dst = (opcode.getOpCode() >> 3) & 7;
				if (dst != 6) {
					regs[dst].dec();
				} else {
					WRITE_BYTE(memory, ramRomMap, regPairs[hl].getValue(), opcode.getDisplacement(), Value.newUnknownValue(0xFF), state);
				}
			}
		} else if ((opcode.getOpCode() >> 6) == 1) {
			LD_r_r(opcode, state, memory, ramRomMap, hl);
		} else if ((opcode.getOpCode() >> 6) == 2) {
			ALUOP_A_r(opcode, state, memory, ramRomMap, hl);
		} else if ((opcode.getOpCode() & 0xFF00) == 0xCB00) {
			CB(opcode, state, memory, ramRomMap, hl);
		} else if ((opcode.getOpCode() & 0xCF) == 0xC1) {
			int src = (opcode.getOpCode() >> 4) & 3;
			if (src == 2) {
				src = hl;
			}
			// Each PUSH leaves three entries: the high byte, then the low byte, then the pair
			// value on top. regs[7] is A, so for AF the high byte sits at the odd index, and the
			// pop order is swapped to match.
			if (!stack.isEmpty()) {
				regPairs[src].value = stack.pop();
				if (src == 3) {
					regs[(src << 1)].setValue(stack.pop());
					regs[(src << 1) | 1].setValue(stack.pop());
				} else {
					regs[(src << 1) | 1].setValue(stack.pop());
					regs[(src << 1)].setValue(stack.pop());
				}
			} else {
				// With nothing tracked, the popped pair becomes unknown.
				regPairs[src].value = null;
				regs[(src << 1) | 1].setValue(Value.newUnknownValue(0xFF));
				regs[(src << 1)].setValue(Value.newUnknownValue(0xFF));
			}
			state.spOffset += 2;
			disState.retAddressStackPos -= 2;
		} else if ((opcode.getOpCode() & 0xCF) == 0xC5) {
			int src = (opcode.getOpCode() >> 4) & 3;
			if (src == 2) {
				src = hl;
			}
			if (src == 3) {
				stack.push(regs[(src << 1) | 1].getValue());
				stack.push(regs[(src << 1)].getValue());
			} else {
				stack.push(regs[(src << 1)].getValue());
				stack.push(regs[(src << 1) | 1].getValue());
			}
			stack.push(regPairs[src].value);
			state.spOffset -= 2;
			disState.retAddressStackPos += 2;
		} else {
			switch (opcode.getOpCode()) {

				case 0x02:
					WRITE_BYTE(memory, ramRomMap, regPairs[0].getValue(), regs[7].getValue(), state);
					break;
				case 0x07:
					regs[7].rlc();
					break;
				case 0x08:
					state.exAF();
					break;
				case 0x09:
					regPairs[hl].add(regPairs[0]);
					break;
				case 0x0A:
					regs[7].setValue(READ_BYTE(memory, ramRomMap, regPairs[0].getValue(), state));
					break;
				case 0x0F:
					regs[7].rrca();
					break;
				case 0x10:
					// Precedence makes this (PC + offset) & 0xFFFF, so targets wrap. Example:
					// 0xFFFE + 4 gives 0x0002. The taken branch is analysed on a copy with DJNZ
					// applied, and this state continues as the fall-through.
					if (!isSeen(state.getPC() + opcode.getArg() & 0xFFFF, ramRomMap, state, pc - opcode.getSize())) {
						State nuState = new State(state);
						nuState.djnz();
						if (isRAMaddress(state.getPC())) {
							setRAMcodeAddress(mapRAMaddress(state.getPC() + opcode.getArg()), pc + opcode.getArg());
						}

						markSeen(state.getPC() + opcode.getArg() & 0xFFFF, ramRomMap, state, pc - opcode.getSize());
						if (!(opcode.getArg() == 0) && !analyze(disState, state.getPC() + opcode.getArg() & 0xFFFF, pc - opcode.getSize(), -1, pathHeads, nuState, calls + 1, undoDeque)) {
							// A failed branch aborts this path, unless analysis started at the
							// first entry point.
							if (!(getEntryPoints().length > 0 && startAddress == getEntryPoints()[0])) {
								shouldReturn = Boolean.valueOf(false);
								return pc;
							}
						}
					}
					break;
				case 0x12:
					WRITE_BYTE(memory, ramRomMap, regPairs[1].getValue(), regs[7].getValue(), state);
					break;
				case 0x17:
					regs[7].rl();
					break;
				case 0x18:
					// A JR whose offset equals minus its size jumps to itself (JR $), so the path
					// ends here.
					if (opcode.getArg() == -opcode.getSize()) {
						addPath(pc - opcode.getSize(), pathHeads[0]);
						markSeen(state.getPC() + opcode.getArg() & 0xFFFF, ramRomMap, state, pc - opcode.getSize());

						shouldReturn = Boolean.valueOf(true);
						state.popPC();
						return pc;
					}
					// A forward jump, an unseen target or a jump outside a loop is followed in
					// place. A backward jump into a seen loop ends the path.
					if (opcode.getArg() >= 0 || !isSeen(state.getPC() + opcode.getArg() & 0xFFFF, ramRomMap, state, pc - opcode.getSize()) || !isLoop(pc - opcode.getSize())) {
						if (isRAMaddress(state.getPC())) {
							setRAMcodeAddress(mapRAMaddress(state.getPC() + opcode.getArg()), pc + opcode.getArg());
						}
						addPath(pc - opcode.getSize(), pathHeads[0]);
						pathHeads[0] = pc - opcode.getSize();
						markSeen(state.getPC() + opcode.getArg() & 0xFFFF, ramRomMap, state, pc - opcode.getSize());
						state.addToPC(opcode.getArg());
						state.setPC(state.getPC() & 0xFFFF);

					} else {
						shouldReturn = Boolean.valueOf(true);
						return pc;
					}
					break;
				case 0x19:
					regPairs[hl].add(regPairs[1]);
					break;
				case 0x1A:
					regs[7].setValue(READ_BYTE(memory, ramRomMap, regPairs[1].getValue(), state));
					break;
				case 0x1F:
					regs[7].rr();
					break;
				case 0x20:
				case 0x28:
					pc = JR_cc(disState, opcode, state, pc, startAddress, pathHeads, calls + 1, undoDeque);
					if (shouldReturn != null) {
						return pc;
					}
					break;
				case 0x22:
					LD_nn_rr(opcode, state, memory, ramRomMap, regPairs[hl]);
					break;
				case 0x27:
					regs[7].setValue(Value.newUnknownValue(regs[7].getSource(), 0x99));
					break;
				case 0x29:
					regPairs[hl].add(regPairs[hl]);
					break;
				case 0x2A:
					READ_WORD(regPairs[hl], memory, ramRomMap, new Value(opcode.getArg(), toAddress(state.getPC() - opcode.getSize(), ramRomMap, state)), state);
					break;
				case 0x2F:
					regs[7].cpl();
					break;
				case 0x30:
					// Without CP n just before it, this is a plain conditional JR.
					if (prevInstruction.getOpCode() != 0xFE) {
						pc = JR_cc(disState, opcode, state, pc, startAddress, pathHeads, calls + 1, undoDeque);
						if (shouldReturn != null) {
							return pc;
						}
						break;
					}
					// a preceding CP n narrows the range of A on each branch
					if (!isSeen(state.getPC() + opcode.getArg() & 0xFFFF, ramRomMap, state, pc - opcode.getSize())) {
						markSeen(state.getPC() + opcode.getArg() & 0xFFFF, ramRomMap, state, pc - opcode.getSize());
						State branch = new State(state);
						// CP n sets carry when A is below n, so when JR NC is taken A is at least
						// n. Example: CP 10h narrows A to 10h..max on the taken branch.
						if (prevInstruction.getArg() > regs[7].getValue().getMin()) {
							branch.getRegs()[7].setValue(regs[7].getValue().newValue(prevInstruction.getArg(), regs[7].getValue().getMax()));
						}
						if (!(opcode.getArg() == 0) && !analyze(disState, state.getPC() + opcode.getArg() & 0xFFFF, pc - opcode.getSize(), -1, pathHeads, branch, calls + 1, undoDeque) && !(getEntryPoints().length > 0 && startAddress == getEntryPoints()[0])) {
							shouldReturn = Boolean.valueOf(false);
							return pc;
						}
					}
					// With n of 0 or less carry is never set, so JR NC always jumps and the
					// fall-through is dead. This does not apply when analysis began at the first
					// entry point.
					if (prevInstruction.getArg() <= 0 && !(getEntryPoints().length > 0 && startAddress == getEntryPoints()[0])) {
						shouldReturn = Boolean.valueOf(true);
						return pc;
					}
					// The fall-through has carry set, so A is at most n-1. Example: CP 10h gives
					// min..0Fh.
					if (prevInstruction.getArg() <= regs[7].getValue().getMax()) {
						regs[7].setValue(regs[7].getValue().newValue(regs[7].getValue().getMin(), prevInstruction.getArg() - 1));
					}
					break;
				case 0x32:
					WRITE_BYTE(memory, ramRomMap, new Value(opcode.getArg(), toAddress(state.getPC() - opcode.getSize(), ramRomMap, state)), regs[7].getValue(), state);
					break;
				case 0x38:
					// JR C after CP n: the taken branch gets A at most n-1, and the fall-through
					// gets A at least n.
					if (prevInstruction.getOpCode() != 0xFE || prevInstruction.getArg() <= 0) {
						pc = JR_cc(disState, opcode, state, pc, startAddress, pathHeads, calls + 1, undoDeque);
						if (shouldReturn != null) {
							return pc;
						}
						break;
					}
					if (!isSeen(state.getPC() + opcode.getArg() & 0xFFFF, ramRomMap, state, pc - opcode.getSize())) {
						markSeen(state.getPC() + opcode.getArg() & 0xFFFF, ramRomMap, state, pc - opcode.getSize());
						State branch = new State(state);
						if (prevInstruction.getArg() <= regs[7].getValue().getMax()) {
							branch.getRegs()[7].setValue(regs[7].getValue().newValue(regs[7].getValue().getMin(), prevInstruction.getArg() - 1));
						}
						if (!(opcode.getArg() == 0) && !analyze(disState, state.getPC() + opcode.getArg() & 0xFFFF, pc - opcode.getSize(), -1, pathHeads, branch, calls + 1, undoDeque) && !(getEntryPoints().length > 0 && startAddress == getEntryPoints()[0])) {
							shouldReturn = Boolean.valueOf(false);
							return pc;
						}
					}
					if (prevInstruction.getArg() > regs[7].getValue().getMin()) {
						regs[7].setValue(regs[7].getValue().newValue(prevInstruction.getArg(), regs[7].getValue().getMax()));
					}
					break;
				case 0x39:
					regPairs[hl].addSP();
					break;
				case 0x3A:
					regs[7].setValue(READ_BYTE(memory, ramRomMap, new Value(opcode.getArg(), toAddress(state.getPC() - opcode.getSize(), ramRomMap, state)), state));
					break;
				case 0xC0:
				case 0xC8:
				case 0xD0:
				case 0xD8:
				case 0xE0:
				case 0xE8:
				case 0xF0:
				case 0xF8:
					// A conditional RET may return to an address the code pushed itself. The top
					// entry is the pair value, and below it sit the two bytes. They count only if
					// both are single known values and the high byte was loaded from the address
					// just after the low byte.
					if (disState.retAddressStackPos > 0 && !stack.isEmpty()) {
						State branch = new State(state);
						branch.getStack().pop();
						Value v2 = branch.getStack().pop();
						Value v1 = branch.getStack().pop();
						if (!v2.isUnique() || !v1.isUnique() || v1.getSource().getMin() - v2.getSource().getMin() != 1) {
							break;
						}
						int retAddress = (v1.getMin() << 8) | v2.getMin();

						if (!isROMaddress(retAddress, state) || isSeen(retAddress, ramRomMap, branch, v2.getSource().getMin())) {
							break;
						}
						if (!badCode.get(retAddress)) {
							boolean hasLabel = hasLabel(retAddress);
							markSeen(retAddress, ramRomMap, branch, v2.getSource().getMin());

							overridingRet.set(v2.getSource().getMin());

							ArrayIntDeque nuUndoDeque = new ArrayIntDeque();
							// The return target is analysed with its own undo deque. On failure
							// its code is rolled back, a label added here is removed, and the
							// address goes into badCode so it is never tried again. On success the
							// undo entries join the caller's.
							if (!analyze(disState, retAddress, v2.getSource().getMin(), -1, new int[]{-1}, branch, calls + 1, nuUndoDeque)) {
								undoCode(nuUndoDeque, ramRomMap);
								if (!hasLabel) {
									removeLabel(retAddress);
								}
								badCode.set(retAddress);
							} else {
								undoDeque.pushAll(nuUndoDeque);
							}
						}
					}

					// The state at each conditional return is kept, whether or not a pushed target
					// was followed.
					disState.conditionalRetStates.add(unmodifiableState(state));
					break;
				case 0xC2:
				case 0xCA:
				case 0xD2:
				case 0xDA:
				case 0xE2:
				case 0xEA:
				case 0xF2:
				case 0xFA:
					if (!isSeen(opcode.getArg(), ramRomMap, state, pc - opcode.getSize())) {
						markSeen(opcode.getArg(), ramRomMap, state, pc - opcode.getSize());

						if (!analyze(disState, opcode.getArg(), pc - opcode.getSize(), -1, new int[]{-1}, new State(state), calls + 1, undoDeque) && !(getEntryPoints().length > 0 && startAddress == getEntryPoints()[0])) {
							shouldReturn = Boolean.valueOf(false);
							return pc;
						}
					}
					break;
				case 0xC3:

					// A JP back to an entry point that is already code ends the path.
					for (int entry : instance.getEntryPoints()) {
						if (opcode.getArg() == entry && isCode(entry)) {
							shouldReturn = Boolean.valueOf(true);
							return pc;
						}
					}

					// A JP into RAM that holds C3 lo hi, itself a JP, is followed to its target.
					// Example: C3 34 12 goes to 0x1234. The operand address is recorded once as a
					// memory table and jump slot.
					if (instance.isRAMaddress(opcode.getArg())) {
						Value v = state.getRAMvalue(opcode.getArg());
						if ((v != null && v.isUnique() && v.getMin() == 0xC3) && (state.getRAMvalue(opcode.getArg() + 1) != null && state.getRAMvalue(opcode.getArg() + 1).isUnique()) && (state.getRAMvalue(opcode.getArg() + 2) != null && (state.getRAMvalue(opcode.getArg() + 2).isUnique()))) {
							int addr = (state.getRAMvalue(opcode.getArg() + 2).getMin() << 8) | (state.getRAMvalue(opcode.getArg() + 1).getMin());
							if (isSeen(addr, ramRomMap, state, pc - opcode.getSize()) && isLoop(pc - opcode.getSize())) {
								shouldReturn = Boolean.valueOf(true);
								return pc;
							}
							addPath(pc - opcode.getSize(), pathHeads[0]);
							pathHeads[0] = pc - opcode.getSize();
							markSeen(addr, ramRomMap, state, pc - opcode.getSize());
							state.setPC(addr);
							if (!memoryTables.containsKey(opcode.getArg() + 1)) {
								memoryTables.put(opcode.getArg() + 1, new Table(0, 0, toAddress(opcode.getArg() + 1, ramRomMap, state), null, state));
								memoryJump.set(opcode.getArg() + 1);
							}
							break;
						}
					} else if (isBiosAddress(opcode.getArg(), state)) {
						shouldReturn = Boolean.valueOf(true);
						return pc;
					}
					if (isSeen(opcode.getArg(), ramRomMap, state, pc - opcode.getSize()) && isLoop(pc - opcode.getSize())) {
						shouldReturn = Boolean.valueOf(true);
						return pc;
					}

					addPath(pc - opcode.getSize(), pathHeads[0]);
					pathHeads[0] = pc - opcode.getSize();
					markSeen(opcode.getArg(), ramRomMap, state, pc - opcode.getSize());
					state.setPC(opcode.getArg());
					pc = -1;
					break;

				case 0xC4:
				case 0xCC:
				case 0xCD:
				case 0xD4:
				case 0xDC:
				case 0xE4:
				case 0xEC:
				case 0xF4:
				case 0xFC:
					if (isBiosAddress(opcode.getArg(), state)) {
						break;
					}
					State old = state;
					// Conditional calls run on a copy, which is merged back with union afterwards.
					// An unconditional CALL works on the live state.
					if (opcode.getOpCode() != 0xCD) {
						state = new State(state);
					}
					int opcodeAddress = state.getPC();
					try {
						boolean handled = false;
						if (instance.isRAMaddress(opcode.getArg())) {
							// A RAM slot already known as a memory jump is handled through its
							// table instead of being analysed again.
							if (memoryJump.get(opcode.getArg() + 1)) {
								Table pt = memoryTables.get(opcode.getArg() + 1);
								if (pt != null) {
									if (pt.start != 0) {
										memoryJumps.put((pt.source.getMin() << 16) | opcode.getArg() + 1,
												new MemoryJump(pt.source.getMin(), pt.start, state));
									}
									handled = true;
								}

							} else {
								Value v = state.getRAMvalue(opcode.getArg());
								if ((v != null && v.isUnique() && v.getMin() == 0xC3) && (state.getRAMvalue(opcode.getArg() + 1) != null && state.getRAMvalue(opcode.getArg() + 1).isUnique()) && (state.getRAMvalue(opcode.getArg() + 2) != null && (state.getRAMvalue(opcode.getArg() + 2).isUnique()))) {
									int addr = (state.getRAMvalue(opcode.getArg() + 2).getMin() << 8) | (state.getRAMvalue(opcode.getArg() + 1).getMin());
									markSeen(addr, ramRomMap, state, pc - opcode.getSize());
									if (!analyze(disState, addr, pc - opcode.getSize(), -1, new int[]{-1}, state, calls + 1, undoDeque) && !(getEntryPoints().length > 0 && startAddress == getEntryPoints()[0])) {
										shouldReturn = Boolean.valueOf(false);
										return pc;
									}
									handled = true;
								}
								if (!memoryTables.containsKey(opcode.getArg() + 1)) {
									memoryTables.put(opcode.getArg() + 1, new Table(0, 0, toAddress(opcode.getArg() + 1, ramRomMap, state), null, state));
									memoryJump.set(opcode.getArg() + 1);
								}
							}
						}
						if (!handled) {
							int spOffset = state.spOffset;
							// The return address is pushed only when the callee is in ROM and
							// begins with POP rr (mask 0xCF equals 0xC1), so that POP receives it.
							// Other calls only move spOffset by two.
							boolean isCall = instance.isROMaddress(opcode.getArg(), state) && (getInstruction(memory, RESOLVE_ADDRESS(opcode.getArg(), ramRomMap, state)).getOpCode() & 0xCF) == 0xC1;
							// spOffset restarts at 1 after INC SP (0x33), otherwise at 0. It is
							// restored on every exit from the call.
							state.spOffset = prevInstruction != null && prevInstruction.getOpCode() == 0x33 ? 1 : 0;
							if (isCall) {
								retAddresses.push(pc);
								state.pushPC();
							} else {
								state.spOffset += 2;
							}

							int stackSize = stack.size();
							markSeen(opcode.getArg(), ramRomMap, state, pc - opcode.getSize());
							if (!analyze(disState, opcode.getArg(), pc - opcode.getSize(), -1, new int[]{-1}, state, calls + 1, undoDeque) && !(getEntryPoints().length > 0 && startAddress == getEntryPoints()[0])) {
								if (isCall) {
									state.popPC();
								}
								state.spOffset = spOffset;
								shouldReturn = Boolean.valueOf(false);
								return pc;
							}
							state.spOffset = spOffset;
							if (isCall) {
								// Drop whatever the callee left on the tracked stack, three
								// entries per pushed pair. This assumes the surplus is a multiple
								// of three.
								while (stack.size() > stackSize) {
									stack.pop();
									stack.pop();
									stack.pop();
								}
								state.setPC(opcodeAddress);
								int pc2 = state.popPC();
								Integer returnAddress = retAddresses.pop();
								// If the callee changed the return address or the popped PC, the
								// caller's path is not continued.
								if (returnAddress.intValue() != pc) {

									shouldReturn = Boolean.valueOf(true);
									return pc;
								}
								if (pc2 != opcodeAddress) {

									shouldReturn = Boolean.valueOf(true);
									return pc;
								}
							}
						}

					} catch (ResolveAddressException e) {
						if (!ALLOW_CALLS_TO_UNKNOWN_RAM) {
							shouldReturn = Boolean.valueOf(false);
							return pc;
						}
					}
					if (state != old) {
						old.union(state);
					}
					// Execution always resumes after the call instruction.
					old.setPC(opcodeAddress);
					break;

				case 0xC6:
					regs[7].add(opcode.getArg());
					break;
				case 0xC7:
				case 0xCF:
				case 0xD7:
				case 0xDF:
				case 0xE7:
				case 0xEF:
				case 0xF7:
				case 0xFF:
					if (opcode.getOpCode() == 0xC7 && !allowRST0H()) {
						shouldReturn = Boolean.valueOf(true);
						return pc;
					}
					// An RST whose vector is its own address, for example RST 08h (0xCF) at
					// 0x0008, would recurse forever, so its code is undone and analysis fails.
					if (pc - opcode.getSize() == opcode.getOpCode() - 0xC7) {
						ERROR_STREAM.println("RST " + Integer.toHexString(opcode.getOpCode() - 0xC7) + "H encountered that loops to itself from " + Integer.toHexString(startAddress) + "!");
						shouldReturn = Boolean.valueOf(false);
						undoCode(pc - opcode.getSize(), ramRomMap);
						return pc;
					}

					if ((opcode.getOpCode() == 0xFF)) {
						// memory[pc] is the byte after this RST 38h, so two 0xFF bytes in a row
						// fail analysis.
						if (memory[pc] == opcode.getOpCode()) {
							ERROR_STREAM.println("Consecutive RST " + Integer.toHexString(opcode.getOpCode() - 0xC7) + "H encountered at " + Integer.toHexString(pc - opcode.getSize()) + "!");
							shouldReturn = Boolean.valueOf(false);
							return pc;
						}
						if (!allowRST38H()) {
							if (startAddress == 0x38) {
								ERROR_STREAM.println("RST 38H encountered in interrupt handler at " + Integer.toHexString(pc - opcode.getSize()) + "!");
								shouldReturn = Boolean.valueOf(false);
								return pc;
							}
							ERROR_STREAM.println("RST " + Integer.toHexString(opcode.getOpCode() - 0xC7) + "H encountered at " + Integer.toHexString(pc - opcode.getSize()) + "!");
							shouldReturn = Boolean.valueOf(false);
							return pc;
						} else if (isSeen(0x38, ramRomMap, state, pc - opcode.getSize())) {
							shouldReturn = Boolean.valueOf(true);
							return pc;
						}
					}
					retAddresses.push(pc);
					int pc2 = state.getPC();
					state.pushPC();
					int stackSize = stack.size();
					markSeen(opcode.getOpCode() - 0xC7, ramRomMap, state, pc - opcode.getSize());
					if (!analyze(disState, opcode.getOpCode() - 0xC7, pc - opcode.getSize(), -1, new int[]{-1}, state, calls + 1, undoDeque)) {
						state.popPC();
						shouldReturn = Boolean.valueOf(false);
						return pc;
					}
					while (stack.size() > stackSize) {
						stack.pop();
						stack.pop();
						stack.pop();
					}
					state.setPC(pc2);
					int poppedPC = state.popPC();
					Integer returnAddress = retAddresses.pop();
					// If the return address was moved 1 to 3 bytes past pc, PC skips those bytes.
					// Example: pc 0x1001 and return address 0x1003 skip two bytes. A larger or
					// negative shift ends the path.
					if (returnAddress.intValue() - pc > 0 && returnAddress.intValue() - pc <= 3) {
						int size = returnAddress.intValue() - pc;
						state.addToPC(size);
						pc2 += size;
					} else if (returnAddress.intValue() != pc) {
						shouldReturn = Boolean.valueOf(true);
						return pc;
					}
					if (poppedPC != pc2) {
						shouldReturn = Boolean.valueOf(true);
						return pc;
					}
					break;
				case 0xC9:
				case 0xED4D:
				case 0xED55:
				case 0xED5D:
				case 0xED65:
				case 0xED6D:
				case 0xED75:
				case 0xED7D:
				case 0xED45:
					// A RET just after LD SP,nn jumps to the word stored at nn.
					if (prevInstruction.getOpCode() == 0x31) {
						if (!isSeen(READ_WORD(memory, prevInstruction.getArg()), ramRomMap, state, pc - opcode.getSize()) || !isLoop(pc - opcode.getSize())) {
							addPath(pc - opcode.getSize(), pathHeads[0]);
							pathHeads[0] = pc - opcode.getSize();
							markSeen(READ_WORD(memory, prevInstruction.getArg()), ramRomMap, state, pc - opcode.getSize());
							state.setPC(READ_WORD(memory, prevInstruction.getArg()));
							break;
						}
					} else if ((prevInstruction.getOpCode() & 0xCF) == 0xC5) {
						int src = (prevInstruction.getOpCode() >> 4) & 3;
						if (src == 2) {
							src = hl;
						}
						if (JP_rr(disState, opcode, state, src, pc, calls + 1, undoDeque)) {
							return pc;
						}
					}

					if (disState.retAddressStackPos > 0 && !stack.isEmpty()) {
						stack.pop();

						Value v2 = stack.pop();
						Value v1 = stack.pop();

						// RET target check: A's range spans at most one value beyond its minimum,
						// both bytes carry a source, and the high byte's source is one above the
						// low byte's source or its additional source. Example: low byte from
						// 0x4010 and high from 0x4011 gives one address.
						if (!(v1.getMax() - v1.getMin() > 1 || v1.getSource() == null || v2.getSource() == null || ((v1.getSource().getMin() - v2.getSource().getMin() != 1) && ((v2.getSource().getAdditional() == null) || (v1.getSource().getMin() - v2.getSource().getAdditional().getMin() != 1)))) && (isROMaddress((v1.getMin() << 8) | v2.getMin(), state))) {
							int retAddress = (v1.getMin() << 8) | v2.getMin();

							if (!isSeen(retAddress, ramRomMap, state, v2.getSource().getMin())) {

								// When the low byte's source itself has a source, its two bytes
								// form a jump table, unless they are already code.
								if (v2.getSource().getSource() != null) {
									if (!isCode(v2.getSource().getMin())) {
										addTable(jumpTables, v2.getSource().getMin(), v2.getSource().getMin() + 2, v2.getSource().getSource(), null, state);
									}
								}

								if (!badCode.get(retAddress)) {
									boolean hasLabel = hasLabel(retAddress);
									markSeen(retAddress, ramRomMap, state, v2.getSource().getMin());
									overridingRet.set(v2.getSource().getMin());

									ArrayIntDeque nuUndoDeque = new ArrayIntDeque();
									if (!analyze(disState, retAddress, v2.getSource().getMin(), -1, new int[]{-1}, state, calls + 1, nuUndoDeque)) {
										undoCode(nuUndoDeque, ramRomMap);
										if (!hasLabel) {
											removeLabel(retAddress);
										}
										badCode.set(retAddress);
									} else {
										undoDeque.pushAll(nuUndoDeque);
									}
								}
							} else {
								shouldReturn = Boolean.valueOf(true);
								return pc;
							}
						} else {
							shouldReturn = Boolean.valueOf(true);
							return pc;
						}
					}
					// Every RET ends the current path, whether or not its target was analysed.
					shouldReturn = Boolean.valueOf(true);
					return pc;
				case 0xCE:
					regs[7].adc(opcode.getArg());
					break;
				case 0xD3:
					markPortSeen(opcode.getArg(), pc - opcode.getSize());
					break;
				case 0xD6:
				case 0xDE:
					regs[7].sub(opcode.getArg());
					break;
				case 0xD9:
					state.exx();
					break;
				case 0xDB:
					regs[7].setValue(Value.newUnknownValue(0xFF));
					markPortSeen(opcode.getArg(), pc - opcode.getSize());
					break;
				case 0xE3:
					EX_SP_HL(disState, state, hl, pc);
					break;
				case 0xE6:
					regs[7].and(opcode.getArg());
					break;
				case 0xE9:
					if (!JP_rr(disState, opcode, state, hl, pc, calls + 1, undoDeque)) {
						shouldReturn = Boolean.valueOf(true);
						return pc;
					}
					break;
				case 0xEB:
					regPairs[1].ex(regPairs[2]);
					break;
				case 0xEE:
					regs[7].xor(opcode.getArg());
					break;
				case 0xF6:
					regs[7].or(opcode.getArg());
					break;
				case 0xF9:
					state.ldSP(regPairs[hl]);
					break;
				case 0xED40:
				case 0xED48:
				case 0xED50:
				case 0xED58:
				case 0xED60:
				case 0xED68:
				case 0xED70:
				case 0xED78:
					markPortSeen(regs[1].getValue());
					break;
				case 0xED41:
				case 0xED49:
				case 0xED51:
				case 0xED59:
				case 0xED61:
				case 0xED69:
				case 0xED71:
				case 0xED79:
					markPortSeen(regs[1].getValue());
					break;
				case 0xED42:
					regPairs[hl].sub(regPairs[0]);
					break;
				case 0xED43:
					LD_nn_rr(opcode, state, memory, ramRomMap, regPairs[0]);
					break;
				case 0xED44:
					regs[7].neg();
					break;
				case 0xED4A:
					regPairs[hl].add(regPairs[0]);
					break;
				case 0xED4B:
					READ_WORD(regPairs[0], memory, ramRomMap, new Value(opcode.getArg(), toAddress(state.getPC() - opcode.getSize(), ramRomMap, state)), state);
					break;
				case 0xED52:
					regPairs[hl].sub(regPairs[1]);
					break;
				case 0xED53:
					LD_nn_rr(opcode, state, memory, ramRomMap, regPairs[1]);
					break;
				case 0xED5A:
					regPairs[hl].add(regPairs[1]);
					break;
				case 0xED5B:
					READ_WORD(regPairs[1], memory, ramRomMap, new Value(opcode.getArg(), toAddress(state.getPC() - opcode.getSize(), ramRomMap, state)), state);
					break;
				case 0xED5F:
					regs[7].ld(Value.newUnknownValue(0xFF));
					break;
				case 0xED62:
					regPairs[hl].sub(regPairs[hl]);
					break;
				case 0xED6A:
					regPairs[hl].add(regPairs[hl]);
					break;
				case 0xED73:
					LD_nn_SP(opcode, state);
					break;
				case 0xEDA0:
					WRITE_BYTE(memory, ramRomMap, regPairs[1].getValue(), READ_BYTE(memory, ramRomMap, regPairs[2].getValue(), state), state);

					regPairs[0].dec();
					regPairs[1].inc();
					regPairs[2].inc();
					break;
				case 0xEDA2:
				case 0xEDAA:
				case 0xEDB2:
				case 0xEDBA:
					WRITE_BYTE(memory, ramRomMap, regPairs[2].getValue(), Value.newUnknownValue(0xFF), state);
					markPortSeen(regs[1].getValue());
					break;
				case 0xEDA3:
					// The byte read is discarded; the call only touches the address.
					READ_BYTE(memory, ramRomMap, regPairs[2].getValue(), state);

					regPairs[2].inc();
					regs[0].dec();
					markPortSeen(regs[1].getValue());
					break;
				case 0xEDA8:
					WRITE_BYTE(memory, ramRomMap, regPairs[1].getValue(), READ_BYTE(memory, ramRomMap, regPairs[2].getValue(), state), state);

					regPairs[0].dec();
					regPairs[1].dec();
					regPairs[2].dec();
					break;
				case 0xEDAB:
					READ_BYTE(memory, ramRomMap, regPairs[2].getValue(), state);

					regPairs[2].dec();
					regs[0].dec();
					markPortSeen(regs[1].getValue());
					break;
				case 0xEDB0:
					if (!LDIR(opcode, state, pc, ramRomMap, memory)) {
						shouldReturn = Boolean.valueOf(true);
						return pc;
					}
					break;
				case 0xEDB3:
					if (!OTIR(opcode, state, pc, ramRomMap, memory)) {
						shouldReturn = Boolean.valueOf(true);
						return pc;
					}
					break;
				case 0xEDB8:
					if (!LDDR(opcode, state, pc, ramRomMap, memory)) {
						shouldReturn = Boolean.valueOf(true);
						return pc;
					}
					break;
				case 0xEDBB:
					if (!OTDR(opcode, state, pc, ramRomMap, memory)) {
						shouldReturn = Boolean.valueOf(true);
						return pc;
					}
					break;
				default:
					break;
			}
		}
		return pc;
	}

}
