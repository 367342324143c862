package disassembler;
import assembler.Z80Instruction;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.TreeSet;

import system.RamRomMap;
import util.deque.ArrayIntDeque;
import util.deque.IntDeque;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

/**
 * All analysis tables are static and shared, and static helpers reach instance methods through
 * instance.
 */
public class Z80Disassembler {
	protected static Z80Disassembler instance;

	private static HashMap<IntHashSet> dataSeen;
	private static HashMap<IntHashSet> ramSeen;
	private static HashMap<IntHashSet> sramSeen;
	private static HashMap<IntHashSet> portSeen;
	private static HashMap<IntHashSet> path;
	private static HashIntMap ramSizes;
	private static HashIntMap sramSizes;

	/**
	 * A set stored under an exact address is never moved to a neighbouring address.
	 */
	private static BitSet dataSeenExact;
	private static BitSet overridingRet;

	/**
	 * Indexed by mapped RAM address, this holds the lowest table index known for that index
	 * variable.
	 */
	private static int[] indexMinValues;

	private static BitSet memoryJump;
	private static BitSet entriesOfTablePointToTablesOfJumpTables;
	private static BitSet entriesOfTablePointToJumpTables;

	/**
	 * Keyed by the RAM address a jump target is loaded from.
	 */
	private static HashMap<Table> memoryTables;
	private static TreeSet<Table> jumpTables;
	private static TreeSet<Table> pointerTables;
	private static IntDeque retAddresses;

	private static boolean abort;

	private boolean JP_rr(DisassemblerState dState, Z80Instruction instruction, State pathState, int regPair, int classPC, int recursion, IntDeque code) {
		int[] ram = dState.memory;
		RamRomMap ramRomMap = dState.ramRomMap;
		int retAddressStackPos = dState.retAddressStackPos;

		RegisterPair[] regPairs = pathState.getRegPairs();

		if (regPairs[regPair].getValue().isUnique()) {
			Address rrSource = regPairs[regPair].getSource() != null ? regPairs[regPair].getSource() : regPairs[regPair].lo.getSource() != null ? regPairs[regPair].lo.getSource() : null;
			// The mark goes where the pair's value was loaded from, with its low byte's source as
			// fallback. Otherwise it goes on the JP itself, since classPC already points past it.
			int markAddr = rrSource != null ? rrSource.getMin() : classPC - instruction.getSize();

			if (isROMaddress(regPairs[regPair].getMinValue(), pathState)) {
				if (!isSeen(regPairs[regPair].getMinValue(), ramRomMap, pathState, markAddr)) {
					if (rrSource != null && rrSource.getSource() != null && !isCode(markAddr)) {
						// A loaded location that is not code is recorded as a one-entry, two-byte
						// jump table.
						addTable(jumpTables, markAddr, markAddr + 2, rrSource.getSource(), null, pathState);
					}

					markSeen(regPairs[regPair].getMinValue(), ramRomMap, pathState, markAddr);
					pathState.setPC(regPairs[regPair].getMinValue());
					// Only a unique ROM target not seen before returns true, with PC moved to it.
					// Every other path returns false.
					return true;
				}
			}

			return false;
		}
		else {
			Address rrSource = regPairs[regPair].getSource();

			if (rrSource != null) {
				if (regPairs[regPair].isRAMsource()) {
					// For a jump through RAM, a Table(0, 0) placeholder is kept under the RAM
					// address. Once a start above zero is known, a copy joins jumpTables.
					Table table = memoryTables.get(rrSource.getMin());

					if (table == null) {
						if (!memoryTables.containsKey(rrSource.getMin()))
							memoryTables.put(rrSource.getMin(), new Table(0, 0, rrSource, null, pathState));
					}
					else if (table.start > 0)
						jumpTables.add(new Table(table, pathState));
					memoryJump.set(rrSource.getMin());
				}
				else {
					if (!rrSource.isUnique() && rrSource.getMin() > 0) {
						int startAddr = rrSource.getMin();
						// The length comes from the pointer's value range, clipped to memory. For
						// example, min 0x1000 and max 0x100F give len 16, which is eight two-byte
						// entries.
						int len = Math.min(ram.length - 1, rrSource.getMax() + 1) - startAddr;
						int incrementBy = rrSource.getMultiplier() == 3 ? rrSource.getMultiplier() : 2;

						// Range ends just before its start: scan the 256 bytes in front of it instead
						if (startAddr > 256 && (len == -1 || len == -2)) {
							len = 256;
							startAddr -= len;
						}

						Address additionSource = rrSource.getSource() != null ? rrSource.getSource().getAdditional() : null;
						if (additionSource != null && additionSource.isRamAddress() && additionSource.isUnique()) {
							// If the byte before the table is code and the first byte is not, the
							// table starts exactly here and the minimum resets to 0. Otherwise the
							// start skips the known minimum; for example, minimum 3 with step 2
							// moves it 6 bytes.
							if (isCode(startAddr - 1) && !isCode(startAddr))
								indexMinValues[mapRAMaddress(additionSource.getMin())] = 0;
							else
								startAddr += indexMinValues[mapRAMaddress(additionSource.getMin())] * incrementBy;
						}

						// Skip a first entry that is code or does not point into ROM
						if (isCode(startAddr) || !isROMaddress(READ_WORD(ram, startAddr), pathState)) {
							startAddr += incrementBy;
							len -= incrementBy;

							// Raise the recorded minimum to the number of entries skipped so far.
							if (additionSource != null && additionSource.isRamAddress() && indexMinValues[mapRAMaddress(additionSource.getMin())] < (startAddr - rrSource.getMin()) / incrementBy)
								indexMinValues[mapRAMaddress(additionSource.getMin())] = (startAddr - rrSource.getMin()) / incrementBy;
						}

						int endAddr = startAddr;
						// Entries are taken while they point into ROM, have no label on either
						// byte and do not land inside another instruction. READ_WORD reads two
						// bytes even when the step is 3.
						for (; endAddr - startAddr < len && !hasLabel(endAddr) && !hasLabel(endAddr + 1) && isROMaddress(READ_WORD(ram, endAddr), pathState) && !isSubInstructionByte(RESOLVE_ADDRESS(READ_WORD(ram, endAddr), ramRomMap, pathState)); endAddr += incrementBy)
							;

						if (endAddr > startAddr) {
							addTable(jumpTables, startAddr, endAddr, regPairs[regPair].getSource(), additionSource, pathState);
						}
					}
					else if (regPairs[regPair].getMinValue() > 0) {
						int startAddr = RESOLVE_ADDRESS(regPairs[regPair].getMinValue(), ramRomMap, pathState);

						Address additionSource = null;
						if (regPairs[regPair].getSource() != null)
							additionSource = regPairs[regPair].getSource().getAdditional();

						// Walk back over preceding JP nn opcodes (0xC3, three bytes each) that are
						// not yet code. Then walk forward over the run, stopping at a jump whose
						// target falls inside an instruction.
						while (startAddr > 3 && ram[startAddr - 3] == 0xC3 && !isCode(startAddr - 3))
							startAddr -= 3;

						int endAddr = startAddr;
						for (; ram[endAddr] == 0xC3 && !isSubInstructionByte(RESOLVE_ADDRESS(READ_WORD(ram, endAddr + 1), ramRomMap, pathState)); endAddr += 3)
							;

						if (endAddr > startAddr) {
							addTable(jumpTables, startAddr, endAddr, toAddress(regPairs[regPair].getValue(), ramRomMap, pathState), additionSource, pathState);
						}
					}
					else if (regPairs[regPair].isROMsource() && !isCode(rrSource.getMin())) {
						// A single pointer read from ROM is followed as code. What that analysis
						// added is undone if it fails and otherwise passed on in code.
						int source = READ_WORD(ram, rrSource.getMin());

						if (instance.isROMaddress(source, pathState) && !isSubInstructionByte(RESOLVE_ADDRESS(source, ramRomMap, pathState))) {
							ArrayIntDeque codeToRemove = new ArrayIntDeque();

							if (!analyze(dState, source, classPC - instruction.getSize(), -1, new int[] { -1 }, pathState, recursion + 1, codeToRemove))
								undoCode(codeToRemove, ramRomMap);
							else
								code.pushAll(codeToRemove);
						}
					}
					else if (rrSource.getSource() != null) {
						// A ranged value three sources deep is taken as a table of pointers. Each
						// ROM entry registers a 256-byte pointer table, and the scan stops at the
						// first entry outside ROM.
						if (rrSource.getSource().getSource() != null && rrSource.getSource().getSource().getSource() != null && !rrSource.getSource().getSource().getSource().isUnique()) {
							Value source = rrSource.getSource().getSource().getSource();

							for (int entryAddress = source.getMin(); entryAddress <= source.getMax(); entryAddress += source.getMultiplier()) {
								int addr = READ_WORD(ram, entryAddress);

								if (instance.isROMaddress(addr, pathState)) {
									int tableAddr = RESOLVE_ADDRESS(addr, ramRomMap, pathState);

									addTable(pointerTables, tableAddr, tableAddr + 256, toAddress(source, ramRomMap, pathState), toAddress(source, ramRomMap, pathState).getAdditional(), pathState);
									entriesOfTablePointToJumpTables.set(tableAddr);
								}
								else
									break;
							}
						}
						else {
							Address addr = rrSource.getSource().getAdditional();
							addr = addr != null ? addr.getSource() : null;
							addr = addr != null ? addr.getAdditional() : null;

							if (addr != null && addr.isRomAddress() && !addr.isUnique())
								entriesOfTablePointToTablesOfJumpTables.set(addr.getMin());
							else if (rrSource.getMultiplier() == 2 && rrSource.getSource().isRamAddress()) {
								Table table = memoryTables.get(rrSource.getSource().getMin());
								if (table == null && !memoryTables.containsKey(rrSource.getSource().getMin())) {
									memoryTables.put(rrSource.getSource().getMin(), new Table(0, 0, rrSource.getSource(), null, pathState));
								}

								memoryJump.set(rrSource.getSource().getMin());
							}
						}
					}
				}
			}
		}

		if (retAddressStackPos != 0 && !pathState.getStack().isEmpty()) { // Address to jump to taken from the stack
			State PAD = new State(pathState);
			// The pops work on the copy PAD. The first pop drops the top entry before the low and
			// high bytes are taken.
			LinkedList pc = PAD.getStack();
			pc.pop();
			Value spPlus1 = (Value) pc.pop();
			Value sPlus2 = (Value) pc.pop();

			// Both popped bytes must hold one known value each and come from adjacent addresses,
			// the high byte one above the low. For example, low 0x34 from 0xC000 and high 0x12
			// from 0xC001 give the target 0x1234.
			if (spPlus1.getSource() != null && sPlus2.getSource() != null && spPlus1.isUnique() && sPlus2.isUnique() && sPlus2.getSource().getMin() - spPlus1.getSource().getMin() == 1) {
				int pcTo = (sPlus2.getMin() << 8) | spPlus1.getMin();

				if (isROMaddress(pcTo, pathState)) {
					if (!isSeen(pcTo, ramRomMap, pathState, spPlus1.getSource().getMin())) {
						boolean hasLabel = hasLabel(pcTo);

						markSeen(pcTo, ramRomMap, pathState, spPlus1.getSource().getMin());
						overridingRet.set(spPlus1.getSource().getMin());

						// Follow the address as the overriding target of the RET.
						ArrayIntDeque codeToRemove = new ArrayIntDeque();

						// If following the target fails, its code is withdrawn, and a label that
						// was absent before markSeen is removed again.
						if (!analyze(dState, pcTo, spPlus1.getSource().getMin(), -1, new int[] { -1 }, PAD, recursion + 1, codeToRemove)) {
							undoCode(codeToRemove, ramRomMap);
							if (!hasLabel)
								removeLabel(pcTo);
						}
						else
							code.pushAll(codeToRemove);

						// False is returned whether or not the stack target could be followed.
						return false;
					}
				}
			}
		}

		return false;
	}

	private static void EX_SP_HL(DisassemblerState dState, State state, int regPair, int sp) {
		int[] ram = dState.memory;
		RamRomMap ramRomMap = dState.ramRomMap;
		int retAddressStackPos = dState.retAddressStackPos;

		RegisterPair[] regPairs = state.getRegPairs();

		// This only acts when the byte at index sp is a RET opcode (0xC9).
		if (ram[sp] == 0xC9) { // RET
			Address rrSource = regPairs[regPair].getSource();

			if (regPairs[regPair].isRAMsource()) {
				Table table = memoryTables.get(rrSource.getMin());

				if (table == null) {
					if (!memoryTables.containsKey(rrSource.getMin()))
						memoryTables.put(rrSource.getMin(), new Table(0, 0, rrSource, null, state));

					memoryJump.set(rrSource.getMin());
				}
				else if (table.start > 0)
					jumpTables.add(table);
			}
			else if (regPairs[regPair].hasMultipleSources() && rrSource.isRomAddress()) {
				int len = Math.min(ram.length - 1, rrSource.getMax() + 1) - rrSource.getMin();

				if (!rrSource.isUnique()) { // Jump table
					int startAddr = rrSource.getMin();

					Address additionSource = rrSource.getSource().getAdditional();
					if (additionSource != null && additionSource.isUnique() && additionSource.isRamAddress()) {
						startAddr += indexMinValues[instance.mapRAMaddress(additionSource.getMin())] * 2;
					}

					if (isCode(startAddr)) {
						startAddr += 2;
						len -= 2;
					}

					int endAddr = startAddr;
					for (; endAddr - startAddr < len && !hasLabel(endAddr) && !hasLabel(endAddr + 1) && instance.isROMaddress(READ_WORD(ram, endAddr), state) && (!instance.isROMaddress(READ_WORD(ram, endAddr), state) || !isSubInstructionByte(RESOLVE_ADDRESS(READ_WORD(ram, endAddr), ramRomMap, state))); endAddr += 2)
						;

					if (endAddr > startAddr) {
						// Raise the index minimum to the number of entries skipped at the start.
						// With no skip it equals the offset already applied, so nothing changes.
						if (len != rrSource.getMax() - rrSource.getMin() && additionSource != null && additionSource.isUnique() && additionSource.isRamAddress() && indexMinValues[instance.mapRAMaddress(additionSource.getMin())] < (startAddr - rrSource.getMin()) / 2)
							indexMinValues[instance.mapRAMaddress(additionSource.getMin())] = (startAddr - rrSource.getMin()) / 2;

						addTable(jumpTables, startAddr, endAddr, regPairs[regPair].getSource(), additionSource, state);
					}
				}
			}
		}

		// Keep the tracked return address in line with the exchanged stack top
		if (retAddressStackPos == 0 && !retAddresses.isEmpty())
			if (retAddresses.pop() == 0) {
				// A zero on top is replaced by the pair's value, resolved when it is a ROM
				// address. Any other value is replaced by 0.
				if (instance.isROMaddress(regPairs[regPair].getMinValue(), state))
					retAddresses.push(RESOLVE_ADDRESS(regPairs[regPair].getMinValue(), ramRomMap, state));
				else
					retAddresses.push(regPairs[regPair].getMinValue());
			}
			else
				retAddresses.push(0);

		// The exchange comes last because the steps above read the pair's value from before the
		// swap.
		state.exStackTopHL(regPair);
	}

	protected static final void LD_nn_SP(Z80Instruction instruction, State state) {
		state.saveSP(instruction.getArg());
	}

	private static final void LD_nn_rr(Z80Instruction instruction, State state, int[] ram, RamRomMap ramRomMap, RegisterPair regPair) {
		// The word goes to nn with the lo byte first, tagged with this instruction's own address,
		// since PC has already moved past it.
		WRITE_WORD(ram, ramRomMap, new Value(instruction.getArg(), toAddress(state.getPC() - instruction.getSize(), ramRomMap, state)), regPair.lo.getValue(), regPair.hi.getValue(), state);
	}

	protected static void markPortSeen(Value value) {
		// Only port numbers loaded from ROM are recorded, under the ROM address they came from.
		if (value.getSource() != null && value.getSource().isRomAddress())
			markPortSeen(instance.mapPortAddress(value.getMin()), value.getSource().getMin());
	}

	protected static void markPortSeen(int port, int pc) {
		IntHashSet pcs = portSeen.get(port);
		if (pcs == null) {
			pcs = new IntHashSet();
			portSeen.put(port, pcs);
		}

		pcs.add(pc);
	}

	private static void unmarkPortSeen(int port, int pc) {
		try {
			IntHashSet pcs = portSeen.get(port);
			if (pcs != null && pcs.contains(pc)) {
				pcs.remove(pc);

				// An emptied set is dropped, so a missing entry means no marks.
				if (pcs.isEmpty())
					portSeen.remove(port);
			}
		}
		catch (Exception e) {
		}
	}

	private static boolean isPortSeen(int port, int pc) {
		// Marks count only at addresses that are still code.
		if (!isCode(pc))
			return false;

		IntHashSet pcs = portSeen.get(port);

		if (pcs != null && pcs.contains(pc))
			return true;

		return false;
	}

	public static boolean isPortRead(int port, int pc) {
		if (!isPortSeen(port, pc))
			return false;

		Z80Instruction instr = getInstruction(pc);

		if (instr == null)
			return false;

		if (instr.isPortRead())
			return true;
		if (instr.isPortWrite())
			return false;

		// When the instruction is neither a port read nor a write, up to three following
		// instructions are checked, each one's destination instruction first. The first port
		// access found decides; if none is found, the result is false.
		int currentAddr = pc + instr.getSize();

		for (int i = 0; i < 3; i++) {
			if ((instr = getInstruction(currentAddr)) == null)
				return false;

			if (instr.hasDestination()) {
				Z80Instruction derefDest = getInstruction(instr.getDestination(currentAddr, 0));

				if (derefDest != null) {
					if (derefDest.isPortRead())
						return true;
					else if (derefDest.isPortWrite())
						return false;
				}
			}

			if (instr.isPortRead())
				return true;
			else if (instr.isPortWrite())
				return false;
			else
				currentAddr += instr.getSize();
		}

		return false;
	}

	private static void markRAMseen(Value source, Address target, int incrVal) {
		markRAMseen(source, target.getMin(), incrVal);
	}

	private static void markRAMseen(Value source, int range, int incrVal) {
		markRAMseen(source.getMin(), range, incrVal);
	}

	protected static void markRAMseen(int ram, int range, int incrVal) {
		// incrVal is the access width and must be positive. Non-RAM addresses are ignored, and
		// ramSizes keeps the widest width seen.
		if (incrVal <= 0)
			throw new IllegalArgumentException(new StringBuilder("size must be a natural number: ").append(incrVal).toString());

		if (instance.isRAMaddress(ram)) {
			IntHashSet ranges = ramSeen.get(ram);

			if (ranges == null) {
				ranges = new IntHashSet();
				ramSeen.put(ram, ranges);
			}

			ranges.add(range);

			if (!ramSizes.containsKey(ram) || ramSizes.get(ram) < incrVal)
				ramSizes.put(ram, incrVal);
		}
	}

	protected static boolean isRAMseen(int ram, int range) {
		IntHashSet ranges = ramSeen.get(ram);

		if (ranges != null && ranges.contains(range))
			return true;

		return false;
	}

	private static void markSRAMseen(Value value, State pathState, Address range, int incr) {
		markSRAMseen(value, pathState, range.getMin(), incr);
	}

	private static void markSRAMseen(Value value, State pathState, int range, int incr) {
		markSRAMseen(value.getMin(), pathState, range, incr);
	}

	private static void markSRAMseen(int item, State pathState, int range, int incr) {
		if (incr <= 0)
			throw new IllegalArgumentException(new StringBuilder("size must be a natural number: ").append(incr).toString());

		int item64 = instance.mapSRAMaddress(item, pathState);
		IntHashSet itemRanges = sramSeen.get(item64);

		if (itemRanges == null) {
			itemRanges = new IntHashSet();
			sramSeen.put(item64, itemRanges);
		}

		itemRanges.add(range);
		// Each marked range is also flagged as SRAM-enabled, and sramSizes keeps the widest access
		// under the mapped address.
		setSRAMenabled(range, true);

		if (!sramSizes.containsKey(item64) || sramSizes.get(item64) < incr)
			sramSizes.put(item64, incr);
	}

	private static boolean isSRAMseen(int item, State pathState, int range) {
		IntHashSet itemRanges = sramSeen.get(instance.mapSRAMaddress(item, pathState));

		if (itemRanges != null && itemRanges.contains(range))
			return true;

		return false;
	}

	private static void markDataSeen(int source, RamRomMap ramRomMap, State pathState, int markValue, boolean exact) {
		if (!instance.isROMaddress(source, pathState))
			throw new IllegalArgumentException(new StringBuilder(Integer.toHexString(source)).append(" is no ROM address.").toString());

		markDataSeen(RESOLVE_ADDRESS(source, ramRomMap, pathState), markValue, exact);
	}

	private static void markDataSeen(Value source, RamRomMap ramRomMap, State pathState, Address target) {
		markDataSeen(source, ramRomMap, pathState, target.getMin());
	}

	private static void markDataSeen(Value source, RamRomMap ramRomMap, State pathState, int markValue) {
		markDataSeen(toAddress(source, ramRomMap, pathState), markValue);

		// The three bank settings are stored under markValue together with the data mark.
		setBank0(markValue, pathState.getBank0());
		setBank1(markValue, pathState.getBank1());
		setBank2(markValue, pathState.getBank2());
	}

	private static void markDataSeen(Address source, Address target) {
		if (!target.isRomAddress())
			throw new IllegalArgumentException(new StringBuilder(Integer.toHexString(target.getMin())).append(" is no ROM address.").toString());

		markDataSeen(source, target.getMin());
	}

	private static void markDataSeen(Address source, int markValue) {
		if (!source.isRomAddress())
			throw new IllegalArgumentException(new StringBuilder(Integer.toHexString(source.getMin())).append(" is no ROM address.").toString());

		markDataSeen(source.getMin(), markValue);
	}

	private static void markDataSeen(int source, Address markValue) {
		markDataSeen(source, markValue.getMin());
	}

	private static void markDataSeen(int source, int markValue) {
		markDataSeen(source, markValue, false);
	}

	private static void markDataSeen(int source, int markValue, boolean exact) {
		// Code bytes are never marked as data. A non-exact mark joins a set already recorded up to
		// two bytes away. A set one byte higher, unless that address is exact, is moved down to
		// this address. A set two above or one or two below just takes the mark in place, and no
		// entry is made under this address.
		if (!isCode(source)) {
			IntHashSet values = dataSeen.get(source);

			if (!exact) {
				if (values == null && !dataSeenExact.get(source + 1)) {
					values = dataSeen.get(source + 1);
					if (values != null) {
						dataSeen.put(source, values);
						dataSeen.remove(source + 1);
					}
				}
				if (values == null)
					values = dataSeen.get(source + 2);
				if (values == null)
					values = dataSeen.get(source - 1);
				if (values == null)
					values = dataSeen.get(source - 2);
			}
			else {
				// An exact mark takes over a non-exact set from one or two bytes lower and moves
				// it to this address; it never merges upward.
				if (values == null && source > 1 && !dataSeenExact.get(source - 1)) {
					values = dataSeen.get(source - 1);
					if (values != null) {
						dataSeen.put(source, values);
						dataSeen.remove(source - 1);
					}
				}
				if (values == null && source > 2 && !dataSeenExact.get(source - 2)) {
					values = dataSeen.get(source - 2);
					if (values != null) {
						dataSeen.put(source, values);
						dataSeen.remove(source - 2);
					}
				}
			}

			if (values == null) {
				values = new IntHashSet();
				dataSeen.put(source, values);
			}

			if (exact)
				dataSeenExact.set(source);

			values.add(markValue);
		}
	}

	private static void unmarkDataSeen(int source, RamRomMap ramRomMap, State pathState, int classPC) {
		try {
			unmarkDataSeen(RESOLVE_ADDRESS(source, ramRomMap, pathState), classPC);
		}
		catch (Exception e) {
		}
	}

	private static void unmarkDataSeen(int source, int classPC) {
		try {
			IntHashSet values = dataSeen.get(source);
			if (values != null && values.contains(classPC)) {
				values.remove(classPC);

				if (values.isEmpty())
					dataSeen.remove(source);
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Only the resolved address itself is looked up, so a mark merged into a neighbouring entry is
	 * not found here.
	 */
	private static boolean isDataSeen(int source, RamRomMap ramRomMap, State pathState, int markValue) {
		IntHashSet values = dataSeen.get(RESOLVE_ADDRESS(source, ramRomMap, pathState));

		if (values != null && values.contains(markValue))
			return true;

		return false;
	}

	// Tells whether the recorded path leads from the address back into a cycle.
	private static boolean isLoop(int from) {
		return isLoop(from, 1, new HashMap<Boolean>());
	}

	// Walks the path with a single and a double step at once; gives up after 32
	// levels of recursion or on abort. Results are cached in noLoops.
	private static boolean isLoop(int from, int level, Map<Boolean> noLoops) {
		// Reaching the depth cap or an abort counts as no loop.
		if (level > 32 || abort)
			return false;

		Boolean result = noLoops.get(from);
		if (result != null)
			return result;

		IntHashSet upSet = path.get(from);
		if (upSet == null) {
			noLoops.put(from, false);
			return false;
		}

		// Only the first key of each set is walked, and a set with several predecessors is
		// searched through recursion. Sets are compared by identity.
		IntHashSet mainSet = path.get(upSet.keys()[0]);
		if (mainSet == null) {
			noLoops.put(from, false);
			return false;
		}

		IntHashSet nextSet;
		while (upSet != null && mainSet != null) {
			if (upSet == mainSet) { // Both walks meet: there is a loop
				noLoops.put(from, true);
				return true;
			}

			if (upSet.size() > 1) // Several predecessors: check each of them, too
			for (int addr : upSet.keys())
				if (addr != from && isLoop(addr, level + 1, noLoops)) {
					noLoops.put(from, true);
					return true;
				}

			nextSet = path.get(mainSet.keys()[0]);

			if (nextSet == null) {
				noLoops.put(from, false);
				return false;
			}
			if (nextSet == upSet) {
				noLoops.put(from, true);
				return true;
			}

			mainSet = path.get(nextSet.keys()[0]);
			upSet = path.get(upSet.keys()[0]);
		}

		noLoops.put(from, false);
		return false;
	}

	// Records that the address to is reached from the address from.
	private static void addPath(int from, int to) {
		// path maps each target to the set of addresses it is reached from.
		IntHashSet set = path.get(to);
		if (set == null) {
			set = new IntHashSet();
			path.put(to, set);
		}

		set.add(from);
	}

}
