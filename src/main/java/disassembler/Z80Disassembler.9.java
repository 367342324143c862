package disassembler;
import assembler.Z80Instruction;

import components.cartridge.Cartridge;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import system.RamRomMap;
import util.deque.ArrayIntDeque;
import util.deque.IntDeque;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

public class Z80Disassembler {

	protected static Z80Disassembler instance;
	private static HashMap<IntHashSet> dataSeen;
	private static HashIntMap tableEntrySeen;
	private static BitSet labels;
	private static HashMap<Map<Table>> entriesOfTablePointToTables;
	private static BitSet entriesOfTablePointToTablesOfPointerTables;
	private static HashMap<IntHashSet> entriesOfTablePointToTablesOfTablesOfPointerTables;
	private static BitSet entriesOfTablePointToTablesOfJumpTables;
	private static BitSet entriesOfTablePointToJumpTables;
	private static HashMap<MemoryJump> memoryJumps;
	private static HashMap<RamCodeWrite> ramCodeWrites;
	private static TreeSet<Table> jumpTables;
	private static TreeSet<Table> pointerTables;
	protected static boolean msx_2;
	private static Cartridge dummyCartridge;

	static final class RamCodeWrite {

		private final int address;
		private final int romAddress;
		private final int fromAddress;
		private final State state;

		public RamCodeWrite(int address, int romAddress, int fromAddress, State state) {
			this.address = address;
			this.romAddress = romAddress;
			this.fromAddress = fromAddress;
			this.state = unmodifiableState(state);
		}

		public int getAddress() {
			return address;
		}

		public int getRomAddress() {
			return romAddress;
		}

		public int getFromAddress() {
			return fromAddress;
		}

		public State getState() {
			return state;
		}
	}

	private static final void analyzePointerTables(int[] memory, RamRomMap ramRomMap) {
		IntHashSet tablesWithEntryTables = new IntHashSet();
		int prevPointerTables = 0;
		boolean changed = false;
		BitSet jumpTableBytes = new BitSet();
		for (Table jumpTbl : jumpTables) {
			jumpTableBytes.set(jumpTbl.start, jumpTbl.end);
		}
		// drop pointer tables that start inside a jump table
		Iterator<Table> it = pointerTables.iterator();
		while (it.hasNext()) {
			Table pointerTbl = it.next();
			if (jumpTableBytes.get(pointerTbl.start)) {
				Table jumpTbl = getJumpTableAt(pointerTbl.start);
				it.remove();
				// A pointer table starting exactly at a jump table's start keeps its data mark.
				// Only tables that start inside one are unmarked.
				if (pointerTbl.start != jumpTbl.start) {
					Value source = pointerTbl.source.getSource();
					if (source != null && source.isUnique()) {
						unmarkDataSeen(pointerTbl.start, source.getMin());
					}
				}
			}
		}
		// cut off leading entries that are code or point to code
		for (Table pointerTbl : new ArrayList<Table>(pointerTables)) {
			int a;
			for (a = pointerTbl.start; a < pointerTbl.end && (isCode(a) || instance.isROMaddress(READ_WORD(memory, a),
					pointerTbl.state) && isCode(RESOLVE_ADDRESS(READ_WORD(memory, a), ramRomMap, pointerTbl.state))); a += 2) {
			}
			if (pointerTbl.start != a) {
				removeTable(pointerTables, pointerTbl);
				// A fixed-start table whose leading entries are code is dropped, not re-created
				// from the first data entry.
				if (!pointerTbl.fixedStart && pointerTbl.end - a > 0) {
					Value source = pointerTbl.source.getSource();
					if (source != null && source.isUnique()) {
						unmarkDataSeen(pointerTbl.start, source.getMin());
					}
					if (!jumpTableBytes.get(a)) {
						pointerTables.add(new Table(pointerTbl, a, pointerTbl.end));
						if (source != null && source.isUnique()) {
							markDataSeen(a, source.getMin(), true);
						}
					}
				}
			}
		}
		// cut off trailing entries that overlap a jump table or hold no pointer
		for (Table pointerTbl : new ArrayList<Table>(pointerTables)) {
			// nextSetBit returns -1 when no jump table follows, and -1 & 0x7fffffff is
			// Integer.MAX_VALUE, so Math.min falls back to the table's own end.
			int limit = Math.min(pointerTbl.end, jumpTableBytes.nextSetBit(pointerTbl.start) & 0x7fffffff);
			int a;
			// Align the limit to whole two-byte entries counted from start, then drop trailing
			// words that read as zero or less. Example: start 0x100 and limit 0x107 give a =
			// 0x106.
			for (a = limit - (limit - pointerTbl.start) % 2; a > pointerTbl.start && READ_WORD(memory, a - 2) <= 0; a -= 2) {
			}
			if (pointerTbl.end != a) {
				removeTable(pointerTables, pointerTbl);
				if (a - pointerTbl.start > 0) {
					pointerTables.add(new Table(pointerTbl, pointerTbl.start, a - (a - pointerTbl.start) % 2));
					continue;
				}
				Value source = pointerTbl.source.getSource();
				if (source != null && source.isUnique()) {
					unmarkDataSeen(pointerTbl.start, source.getMin());
				}
			}
		}
		// ordered by start, then by end
		TreeSet<Table> tablesByRange = new TreeSet<Table>(new Comparator<Table>() {
			@Override
			public int compare(Table table, Table other) {
				if (table.start == other.start) {
					return table.end - other.end;
				}
				return table.start - other.start;
			}
		});
		tablesByRange.addAll(pointerTables);
		// repeat until the set of pointer tables no longer changes
		for (int size = pointerTables.size(); size != prevPointerTables || changed; size = pointerTables.size()) {
			changed = false;
			prevPointerTables = size;
			for (Table pointerTbl : new ArrayList<Table>(pointerTables)) {
				int end = pointerTbl.end;
				// A later table starting inside this one clips it. Example: start 0x100 and a next
				// table at 0x104 give end 0x103, so only the entries at 0x100 and 0x102 are
				// scanned. For the same start with a longer neighbour, this table grows to that
				// end only if the index source and banks match, with bank 2 compared only when
				// present. Otherwise end = start - 1, which empties this table.
				Table nextTbl = tablesByRange.higher(pointerTbl);
				if (nextTbl != null) {
					if (nextTbl.start > pointerTbl.start && end > nextTbl.start) {
						end = nextTbl.start - 1;
					} else if (pointerTbl.start == nextTbl.start && pointerTbl.end < nextTbl.end) {
						if (pointerTbl.indexedBy != null && pointerTbl.indexedBy.equals(nextTbl.indexedBy)) {
							if (pointerTbl.state.getBank1().equals(nextTbl.state.getBank1())
									&& (!instance.hasBank2() || pointerTbl.state.getBank2().equals(nextTbl.state.getBank2()))) {
								end = nextTbl.end - 1;
							}
						} else {
							end = pointerTbl.start - 1;
						}
					}
				}
				int a = pointerTbl.start;
				// The search starts at start + 1 so a label on the table's first byte does not cut
				// it. With no later label, the mask gives Integer.MAX_VALUE and the - 1 keeps the
				// result positive, so end decides the limit.
				int limit = Math.min(end, (labels.nextSetBit(pointerTbl.start + 1) & 0x7fffffff) - 1);
				for (; a < limit; a += 2) {
					int w = READ_WORD(memory, a);
					// Stop at an 0xFFFF word, at a pointer to code, or at a later entry already
					// seen as data unless it is a ROM pointer to a visited entry.
					if (w == 0xFFFF
							|| instance.isROMaddress(w, pointerTbl.state) && isCode(RESOLVE_ADDRESS(w, ramRomMap, pointerTbl.state))
							|| a != pointerTbl.start && dataSeen.containsKey(a)
							&& (!instance.isROMaddress(w, pointerTbl.state) || !hasVisitedEntryAt(pointerTbl, memory, ramRomMap, a))) {
						break;
					}
				}
				if (pointerTbl.end != a) {
					removeTable(pointerTables, pointerTbl);
					tablesByRange.remove(pointerTbl);
					if (a - pointerTbl.start > 0) {
						Table shortened = new Table(pointerTbl, pointerTbl.start, a);
						pointerTables.add(shortened);
						tablesByRange.add(shortened);
					} else {
						Value source = pointerTbl.source.getSource();
						// The data mark stays while another pointer table still starts at this
						// address.
						if (source != null && source.isUnique() && getPointerTableStartingAt(pointerTbl.start) == null) {
							unmarkDataSeen(pointerTbl.start, source.getMin());
						}
					}
					changed = true;
				}
				int tableEnd = pointerTbl.end;
				// changed covers the whole pass, so once any table has changed in this pass, later
				// tables skip marking until the next pass.
				if (!changed) {
					for (int entry = pointerTbl.start; entry < tableEnd; entry += 2) {
						int w = READ_WORD(memory, entry);
						if (instance.isROMaddress(w, pointerTbl.state)) {
							markDataSeen(w, ramRomMap, pointerTbl.state, entry, true);
							// Each resolved target is processed once. tableEntrySeen records the
							// first entry that reached it.
							if (w > 0 && !tableEntrySeen.containsKey(RESOLVE_ADDRESS(w, ramRomMap, pointerTbl.state))) {
								// Entry tables are found at this start, or at start - 2 for a
								// table that has lost its first entry.
								Map entryTables = entriesOfTablePointToTables.get(pointerTbl.start);
								if (entryTables == null) {
									entryTables = entriesOfTablePointToTables.get(pointerTbl.start - 2);
								}
								if (entryTables != null) {
									tablesWithEntryTables.add(pointerTbl.start);
									int first = RESOLVE_ADDRESS(instance.isROMaddress(READ_WORD(memory, pointerTbl.start),
											pointerTbl.state) ? READ_WORD(memory, pointerTbl.start) : w, ramRomMap, pointerTbl.state);
									// second falls back to first when the table has fewer than two
									// entries. If first's own first word points at second, second
									// is treated as first.
									int second = (pointerTbl.end - pointerTbl.start) / 2 >= 2
											&& instance.isROMaddress(READ_WORD(memory, pointerTbl.start + 2), pointerTbl.state)
											? RESOLVE_ADDRESS(READ_WORD(memory, pointerTbl.start + 2), ramRomMap, pointerTbl.state) : first;
									if (second != first) {
										int firstWord = READ_WORD(memory, first);
										if (instance.isROMaddress(firstWord, pointerTbl.state)
												&& second == RESOLVE_ADDRESS(firstWord, ramRomMap, pointerTbl.state)) {
											second = first;
										}
									}
									for (Map.Entry mapEntry : (Set<Map.Entry>) entryTables.entrySet()) {
										Table entryTbl = (Table) mapEntry.getValue();
										if (entryTbl.start != pointerTbl.start) {
											break;
										}
										Address source = entryTbl.source;
										int key = mapEntry.getKey();
										// Of keys spaced two apart, only the lowest in each run is
										// processed.
										if (entryTables.containsKey(key - 2)) {
											continue;
										}
										State state = entryTbl.state;
										// bank 2 selected from RAM: use the bank number stored next to the entry
										if (instance.hasBank2() && state.getBank2().getSource() != null
												&& state.getBank2().getSource().isRamAddress()) {
											Value bankValue = state.getRAMvalue(state.getBank2().getSource().getMin());
											if (source.getSource() == null || bankValue.getSource() == null
													|| !source.getSource().equals(bankValue.getSource().getSource())) {
												continue;
											}
											int bankOffset = bankValue.getSource().getOffset();
											if (instance.isROMaddress(w + bankOffset, state)) {
												state = new State(state, false);
												dummyCartridge.setBank2(READ_BYTE(memory,
														RESOLVE_ADDRESS(w + bankOffset, ramRomMap, state)));
												state.setBank2(new Value(dummyCartridge.getBank2()));
												entryTbl = new Table(entryTbl, state);
											}
										}
										// Skip up to two leading bytes of the first and second
										// targets that are code or point to code. key becomes the
										// offset added to w.
										for (; key < 2 && (isCode(first + key) || instance.isROMaddress(READ_WORD(memory,
												first + key), state)
												&& isCode(RESOLVE_ADDRESS(READ_WORD(memory, first + key), ramRomMap, state))); key++) {
										}
										for (; key < 2 && (isCode(second + key) || instance.isROMaddress(READ_WORD(memory,
												second + key), state)
												&& isCode(RESOLVE_ADDRESS(READ_WORD(memory, second + key), ramRomMap, state))); key++) {
										}
										if (instance.isROMaddress(w + key, state)
												&& !isCode(RESOLVE_ADDRESS(w + key, ramRomMap, state))) {
											int target = RESOLVE_ADDRESS(w + key, ramRomMap, state);
											// A target inside a jump table ends the processing of
											// all remaining entry tables.
											if (jumpTableBytes.get(target)) {
												break;
											}
											// The sub-table provisionally spans 512 bytes. Later
											// passes shorten it against code, labels and other
											// tables.
											Table subTbl = new Table(entryTbl, target, target + 512, true);
											int subWord = READ_WORD(memory, target);
											if (instance.isROMaddress(subWord, state)) {
												int subTarget = RESOLVE_ADDRESS(subWord, ramRomMap, state);
												for (Table otherTbl : new ArrayList<Table>(pointerTables)) {
													// Pointer tables with the same source that start
													// within 256 bytes after subTarget are dropped when
													// subTarget falls in their offset range.
													if (otherTbl.start >= subTarget && otherTbl.start - subTarget < 256
															&& otherTbl.source.add(0).equals(subTbl.source.add(0))) {
														int offset = otherTbl.source.getOffset();
														if (subTarget >= otherTbl.start - offset && subTarget < otherTbl.start) {
															removeTable(pointerTables, otherTbl);
															tablesByRange.remove(otherTbl);
														}
													}
												}
											}
											IntHashSet pointerTableKeys = entriesOfTablePointToTablesOfTablesOfPointerTables.get(pointerTbl.start);
											if (pointerTableKeys == null) {
												pointerTableKeys = entriesOfTablePointToTablesOfTablesOfPointerTables.get(pointerTbl.start
														- 2);
											}
											if (pointerTableKeys != null && pointerTableKeys.contains(key)) {
												entriesOfTablePointToTablesOfPointerTables.set(subTbl.start);
											}
											if (entriesOfTablePointToTablesOfJumpTables.get(pointerTbl.start)) {
												entriesOfTablePointToJumpTables.set(target);
											} else if (entriesOfTablePointToTablesOfPointerTables.get(pointerTbl.start)
													|| pointerTbl.start >= 2
													&& entriesOfTablePointToTablesOfPointerTables.get(pointerTbl.start - 2)) {
												Map subEntries = entriesOfTablePointToTables.get(subTbl.start);
												if (subEntries == null) {
													subEntries = new HashMap<Table>();
													entriesOfTablePointToTables.put(subTbl.start, subEntries);
												}
												subEntries.put(0, subTbl);
											}
											pointerTables.add(subTbl);
											tablesByRange.add(subTbl);
										}
									}
								}
								int resolved = RESOLVE_ADDRESS(w, ramRomMap, pointerTbl.state);
								tableEntrySeen.put(resolved, entry);
								// an entry pointing into the table itself ends the table there
								if (resolved >= entry && resolved < tableEnd) {
									// Keep the new end on an entry boundary. Example: start 0x200
									// and a target of 0x205 end the table at 0x204.
									tableEnd = resolved - (resolved - pointerTbl.start) % 2;
								}
							}
						} else if (instance.isRAMaddress(w)) {
							// Non-ROM words are recorded as one-byte RAM or SRAM references.
							markRAMseen(w, entry, 1);
						} else if (instance.isSRAMaddress(w, pointerTbl.state)) {
							markSRAMseen(w, pointerTbl.state, entry, 1);
						}
					}
				}
				if (tableEnd != pointerTbl.end) {
					removeTable(pointerTables, pointerTbl);
					tablesByRange.remove(pointerTbl);
					if (tableEnd - pointerTbl.start > 0) {
						Table shortened = new Table(pointerTbl, pointerTbl.start, tableEnd);
						pointerTables.add(shortened);
						tablesByRange.add(shortened);
					} else {
						Value source = pointerTbl.source.getSource();
						if (source != null && source.isUnique()) {
							unmarkDataSeen(pointerTbl.start, source.getMin());
						}
						entriesOfTablePointToJumpTables.clear(pointerTbl.start);
					}
					changed = true;
				}
			}
		}
		// of two tables with the same start keep the longer one
		for (Table pointerTbl : new ArrayList<Table>(pointerTables)) {
			for (Table otherTbl : pointerTables) {
				// When both ends are equal, both tables stay. The inner loop stops right after a
				// removal, so it never goes on over the changed set.
				if (otherTbl.equals(pointerTbl) || pointerTbl.start != otherTbl.start) {
					continue;
				}
				if (pointerTbl.end > otherTbl.end) {
					removeTable(pointerTables, otherTbl);
					break;
				}
				if (pointerTbl.end < otherTbl.end) {
					removeTable(pointerTables, pointerTbl);
				}
				break;
			}
		}
		// entries of these pointer tables point to jump tables
		for (int start = entriesOfTablePointToJumpTables.nextSetBit(0); start >= 0; start = entriesOfTablePointToJumpTables.nextSetBit(start
				+ 1)) {
			Table pointerTbl = getPointerTableStartingAt(start);
			if (pointerTbl != null) {
				for (int entry = pointerTbl.start; entry < pointerTbl.end; entry += 2) {
					int w = READ_WORD(memory, entry);
					// The first non-ROM word ends the scan of this table's entries.
					if (!instance.isROMaddress(w, pointerTbl.state)) {
						break;
					}
					int jumpStart = RESOLVE_ADDRESS(w, ramRomMap, pointerTbl.state);
					int jumpEnd = jumpStart;
					// A derived jump table spans at most 256 bytes (128 words). It stops at a
					// label on either byte, a non-ROM word, or a target in the middle of an
					// instruction. It is added only if no jump table starts there.
					for (int length = 0; length < 256 && !hasLabel(jumpEnd) && !hasLabel(jumpEnd + 1)
							&& instance.isROMaddress(READ_WORD(memory, jumpEnd), pointerTbl.state)
							&& !isSubInstructionByte(RESOLVE_ADDRESS(READ_WORD(memory, jumpEnd), ramRomMap,
							pointerTbl.state)); jumpEnd += 2, length += 2) {
					}
					if (jumpEnd > jumpStart) {
						boolean known = false;
						for (Table jumpTbl : jumpTables) {
							if (jumpTbl.start == jumpStart) {
								known = true;
								break;
							}
						}
						if (!known) {
							addTable(jumpTables, jumpStart, jumpEnd, pointerTbl.source, null,
									pointerTbl.state);
						}
					}
				}
			}
		}
	}

	/**
	 * Linear scans return the first match in the set's iteration order, or null when none matches.
	 */
	private static Table getPointerTableAt(int address) {
		for (Table pointerTbl : pointerTables) {
			if (address >= pointerTbl.start && address < pointerTbl.end) {
				return pointerTbl;
			}
		}
		return null;
	}

	private static Table getJumpTableAt(int address) {
		for (Table jumpTbl : jumpTables) {
			if (address >= jumpTbl.start && address < jumpTbl.end) {
				return jumpTbl;
			}
		}
		return null;
	}

	private static Table getPointerTableStartingAt(int address) {
		for (Table pointerTbl : pointerTables) {
			if (pointerTbl.start == address) {
				return pointerTbl;
			}
		}
		return null;
	}

	private static void analyzeMemoryJumps(int[] memory, RamRomMap ramRomMap) {
		// Analysis of each jump receives half this limit: 262144.
		analyzeMemoryJumps(memory, ramRomMap, null, 512 * 1024);
	}

	private static void analyzeMemoryJumps(int[] memory, RamRomMap ramRomMap, IntDeque codePath, int maxCodePathLength) {
		int prevSize = 0;
		// Rounds repeat while the number of memory jumps changes. A snapshot is iterated, so jumps
		// added during a round are handled in the next one.
		for (int size = memoryJumps.size(); size != prevSize; size = memoryJumps.size()) {
			prevSize = size;
			for (MemoryJump memoryJump : new ArrayList<MemoryJump>(memoryJumps.values())) {
				Z80Instruction instr = getInstruction(memoryJump.getSource());
				if (instr == null) {
					continue;
				}
				// Skip jumps whose instruction no longer carries this address as its operand.
				if (instr.getArg() != memoryJump.getAddress()) {
					continue;
				}
				if (isSeen(memoryJump.getAddress(), ramRomMap, memoryJump.getState(), memoryJump.getSource())) {
					continue;
				}
				int tmp = RESOLVE_ADDRESS(memoryJump.getAddress(), ramRomMap, memoryJump.getState());
				// Read before marking and analysing, so that a failed attempt removes only a label
				// that was not already there.
				boolean isLabel = hasLabel(tmp);
				markSeen(memoryJump.getAddress(), ramRomMap, memoryJump.getState(), memoryJump.getSource());
				IntDeque branch = new ArrayIntDeque();
				if (!instance.analyze(memory, ramRomMap, memoryJump.getAddress(), memoryJump.getSource(), -1, new int[]{-1}, new State(memoryJump.getState()), branch, maxCodePathLength / 2)) {
					undoCode(branch, ramRomMap);
					unmarkSeen(memoryJump.getAddress(), ramRomMap, memoryJump.getState(), memoryJump.getSource());
					if (!isLabel) {
						removeLabel(tmp);
					}
					continue;
				} else if (codePath != null) {
					codePath.pushAll(branch);
				}
			}
		}
	}

	private static void analyzeRamCodeWrites(int[] memory, RamRomMap ramRomMap) {
		analyzeRamCodeWrites(memory, ramRomMap, null);
	}

	private static void analyzeRamCodeWrites(int[] memory, RamRomMap ramRomMap, IntDeque codePath) {
		int prevSize = 0;
		for (int size = ramCodeWrites.size(); size != prevSize; size = ramCodeWrites.size()) {
			prevSize = size;
			for (RamCodeWrite ramCodeWrite : new ArrayList<RamCodeWrite>(ramCodeWrites.values())) {
				State state = ramCodeWrite.getState();
				int index = ramCodeWrite.getAddress();
				int romIndex = ramCodeWrite.getRomAddress();
				int romAddress = ramCodeWrite.getFromAddress();
				if (isSeen(index, ramRomMap, state, romAddress)) {
					continue;
				}
				if (instance.isRAMaddress(index)) {
					setRAMcodeAddress(instance.mapRAMaddress(index), romIndex);
				}
				IntDeque branch = new ArrayIntDeque();
				if (!instance.analyze(memory, ramRomMap, index, romAddress, -1, new int[]{-1}, new State(state), branch, 16384)) {
					undoCode(branch, ramRomMap);
					continue;
				} else if (codePath != null) {
					codePath.pushAll(branch);
				}
				// If the first analysis did not make the ROM copy code, retry with the RAM byte
				// set to 0xFF, sourced from the writing instruction's address.
				if (!isCode(romIndex) && instance.isRAMaddress(index)) {
					setRAMcodeAddress(instance.mapRAMaddress(index), romIndex);
					State ramState = new State(state);
					branch.clear();
					ramState.setRAMvalue(index, new Value(0xFF, toAddress(romAddress, ramRomMap, state)));
					if (!instance.analyze(memory, ramRomMap, index, romAddress, -1, new int[]{-1}, ramState, branch, 16384)) {
						undoCode(branch, ramRomMap);
						continue;
					} else if (codePath != null) {
						codePath.pushAll(branch);
					}
				}
			}
		}
	}

	/**
	 * Checks run in the order RAM, SRAM, port, ROM. For ROM, only the minimum picks the page.
	 * Example: 0x8123 / 0x4000 = 2 uses bank 2. A bank from a non-unique source, or bank 0 in
	 * pages 1 or 2, yields an unknown address.
	 */
	private static final Address toAddress(Value value, RamRomMap ramRomMap, State state) {
		if (value instanceof Address) {
			return (Address) value;
		}
		if (instance.isRAMaddress(value)) {
			return new Address(value, false, true, false, false);
		} else if (instance.isSRAMaddress(value, state)) {
			return new Address(value, false, false, true, false);
		} else if (instance.isPortAddress(value)) {
			return new Address(value, false, false, false, true);
		} else if (instance.isROMaddress(value, state)) {
			if (msx_2) {
				try {
					return new Address(value.newValue(RESOLVE_ADDRESS(value.getMin(), ramRomMap, state),
							RESOLVE_ADDRESS(value.getMax(), ramRomMap, state)), true, false, false, false);
				} catch (ResolveAddressException e) {
					return Address.asUnknown(value);
				}
			}
			int addr;
			if (value.getMin() / 0x4000 == 0x02) {
				if (state.getBank2().getSource() != null && !state.getBank2().getSource().isUnique()) {
					return Address.asUnknown(value);
				}
				addr = state.getBank2().getMin();
				// A bank selected through a unique RAM address takes the value stored there when
				// that value is unique.
				if (state.getBank2().getSource() != null && state.getBank2().getSource().isUnique() && state.getBank2().getSource().isRamAddress()) {
					Value tmp = state.getRAMvalue(state.getBank2().getSource().getMin());
					if (tmp.isUnique()) {
						addr = tmp.getMin();
					}
				}
				if (addr == 0) {
					return Address.asUnknown(value);
				}
			} else if (value.getMin() / 0x4000 == 0x01) {
				if (state.getBank1().getSource() != null && !state.getBank1().getSource().isUnique()) {
					return Address.asUnknown(value);
				}
				addr = state.getBank1().getMin();
				if (state.getBank1().getSource() != null && state.getBank1().getSource().isUnique() && state.getBank1().getSource().isRamAddress()) {
					Value tmp = state.getRAMvalue(state.getBank1().getSource().getMin());
					if (tmp.isUnique()) {
						addr = tmp.getMin();
					}
				}
				if (addr == 0) {
					return Address.asUnknown(value);
				}
			} else {
				addr = state.getBank0().getMin();
			}
			return new Address(value.mapToBank(addr), true, false, false, false);
		}
		return new Address(value, false, false, false, false);
	}

	protected static final Address toAddress(int address, RamRomMap ramRomMap, State state) {
		// Only pages 0 to 2 are resolved through the bank map. Example: 0xC000 / 0x4000 = 3 keeps
		// the raw address.
		if (address / 0x4000 <= 0x02 && instance.isROMaddress(address, state)) {
			return new Address(RESOLVE_ADDRESS(address, ramRomMap, state), instance.isROMaddress(address, state), instance.isRAMaddress(address), instance.isSRAMaddress(address, state), instance.isPortAddress(address));
		}
		return new Address(address, instance.isROMaddress(address, state), instance.isRAMaddress(address), instance.isSRAMaddress(address, state), instance.isPortAddress(address));
	}

}
