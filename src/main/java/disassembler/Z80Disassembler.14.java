package disassembler;
import assembler.Z80Instruction;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import system.RamRomMap;
import util.map.HashIntBiMap;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

public class Z80Disassembler {

	private static final RamRomMap defaultRamRomMap;

	private static PrintStream ERROR_STREAM;

	private static final State DUMMY_STATE;

	protected static Z80Disassembler instance;

	private static HashMap<IntHashSet> seen;
	private static HashMap<IntHashSet> dataSeen;
	private static HashMap<IntHashSet> ramSeen;
	private static HashMap<IntHashSet> sramSeen;
	private static HashIntMap dataSeenPartial;

	private static BitSet labels;

	private static byte[] code;

	private static TreeSet<Table> jumpTables,
			                      pointerTables;

	private static int[] slots;

	private static HashIntBiMap ramCode;
	private static HashIntMap   sramCode;

	protected static boolean msx_2;

	public static final class IntegerTreeMap extends TreeMap<Integer, IntegerTreeMap> {
		public IntegerTreeMap() {
		}

		public IntegerTreeMap(IntegerTreeMap m, Comparator<Integer> c) {
			super(c);
			putAll(m);
		}
	}

	// private static methods
	// ----------------------
	private static void markSeen(int addr, RamRomMap ramRomMap, State state, int jumpingFrom) {
		// Without MSX2, a target in 0x4000-0xBFFF is rejected before resolving when the bank for
		// that page may be 0 (minimum 0), because the ROM bank it lands in is unknown.
		if (addr < 0xC000) {
			if (!msx_2 && addr >= 0x8000) {
				if (state.getBank2().getMin() == 0) {
					// probably don't trust this destination
					ERROR_STREAM.println("Didn't mark " + Integer.toHexString(addr) + " as seen from " + Integer.toHexString(jumpingFrom));
					return;
				}
			} else if (!msx_2 && addr >= 0x4000) {
				if (state.getBank1().getMin() == 0) {
					// probably don't trust this destination
					ERROR_STREAM.println("Didn't mark " + Integer.toHexString(addr) + " as seen from " + Integer.toHexString(jumpingFrom));
					return;
				}
			}
		}
		addr = RESOLVE_ADDRESS(addr, ramRomMap, state);
		// Checked after resolving, so the test applies to the resolved address rather than the raw
		// Z80 one.
		if (isSubInstructionByte(addr)) {
			ERROR_STREAM.println("Address to be seen is unaligned.");
			return;
		}
		// seen maps each resolved target to the set of addresses that jump to it; every seen
		// target also gets a label.
		IntHashSet v = seen.get(addr);
		if (v == null) {
			v = new IntHashSet();
			seen.put(addr, v);
		}
		v.add(jumpingFrom);
		addLabel(addr);
	}

	private static void unmarkSeen(int addr, RamRomMap ramRomMap, State state, int jumpingFrom) {
		try {
			addr = RESOLVE_ADDRESS(addr, ramRomMap, state);
			IntHashSet v = seen.get(addr);
			if (v != null) {
				boolean res = v.remove(jumpingFrom);
				// The entry and label go only when the last caller is removed; entry points keep
				// their label even then.
				if (res && v.isEmpty()) {
					seen.remove(addr);
					for (int i : instance.getEntryPoints()) {
						if (addr == i) {
							return;
						}
					}
					removeLabel(addr);
				}
			}
		} catch (Exception ignore) {
		}
	}

	private static boolean isSeen(int addr, RamRomMap ramRomMap, State state, int jumpingFrom) {
		addr = RESOLVE_ADDRESS(addr, ramRomMap, state);
		IntHashSet v = seen.get(addr);
		return ((v != null) && (v.contains(jumpingFrom)));
	}

	public static int getSlot(int address) {
		// Returns -1 when no slot table exists or the address lies past it.
		return (slots != null) && (address < slots.length) ? slots[address] : -1;
	}

	private static void setRAMcodeAddress(int armAddress, int z80Address) {
		// Negative Z80 addresses are never stored, so -2 from the getters also covers them.
		if ((ramCode != null) && (z80Address >= 0)) {
			ramCode.put(armAddress, z80Address);
		}
	}

	public static int getRAMcodeAddress(int armAddress) {
		if (ramCode != null) {
			int result = ramCode.get(armAddress);
			// Integer.MIN_VALUE is the map's "absent" value, turned into -2 here.
			if (result != Integer.MIN_VALUE) {
				return result;
			}
		}
		return -2;
	}

	public static int getSRAMcodeAddress(int armAddress) {
		if (sramCode != null) {
			int result = sramCode.get(armAddress);
			if (result != Integer.MIN_VALUE) {
				return result;
			}
		}
		return -2;
	}

	/**
	 * Resolves fromAddress with the state of the jump or pointer table that holds addr.
	 * Returns -2 if addr is code, lies in no table, or fromAddress is no ROM address.
	 */
	public static int getDestination(int addr, RamRomMap ramRomMap, int fromAddress) {
		if (isCode(addr)) {
			return -2;
		}
		if (ramRomMap == null) {
			ramRomMap = defaultRamRomMap;
		}
		State state = null;
		Table table = null;
		// Jump tables are searched first, so on overlap the jump table's state wins over a pointer
		// table's.
		for (Table t : jumpTables) {
			if (addr >= t.start && addr < t.end) {
				table = t;
				break;
			}
		}
		if (table == null) {
			for (Table t : pointerTables) {
				if (addr >= t.start && addr < t.end) {
					table = t;
					break;
				}
			}
		}
		if (table != null) {
			state = table.state;
		}
		if ((state != null) && instance.isROMaddress(fromAddress, state)) {
			return RESOLVE_ADDRESS(fromAddress, ramRomMap, state);
		}
		return -2;
	}

	/**
	 * Returns the memory address the instruction at addr refers to, or -2 if there is none.
	 */
	public static int getDestination(int addr, RamRomMap ramRomMap) {
		Z80Instruction z80Inst = getInstruction(addr);
		/*
		 * port accesses are not memory addresses
		 */		
		if ((z80Inst == null) || z80Inst.isPortAccess()) { 
			return -2;
		}

		if (ramRomMap == null) {
			ramRomMap = defaultRamRomMap;
		}

		// slots[addr / 0x4000] is the slot of the 16K page holding the instruction.
		if (instance.isRAMaddress(z80Inst.getDestination(addr, slots[addr / 0x4000]))) {
			// A RAM target is reported as the ROM address its code was copied from; MIN_VALUE
			// means no such copy, giving -2.
			int destination = ramRomMap.toRomAddress(instance.mapRAMaddress(z80Inst.getDestination(addr, slots[addr / 0x4000])));
			if (destination == Integer.MIN_VALUE) {
				return -2;
			}
			return destination;
		} else if (instance.isSRAMaddress(z80Inst.getDestination(addr, slots[addr / 0x4000]), isSRAMenabled(addr))) {
			int destination = sramCode.get(instance.mapSRAMaddress(z80Inst.getDestination(addr, slots[addr / 0x4000]), getSRAMbank(addr).getMin()));
			if (destination == Integer.MIN_VALUE) {
				return -2;
			}
			return destination;
		}

		int destination;
		destination = z80Inst.getDestination(addr, slots[addr / 0x4000]);
		if (destination < 0) {
			return -2;
		}
		// A partial pair means this instruction and the one at prevAddress each supply one byte of
		// a 16-bit address. The one with the higher displacement gives the high byte, e.g. args
		// 0x12 (higher) and 0x34 give 0x1234.
		int prevAddress = dataSeenPartial.get(addr);
		if (prevAddress != Integer.MIN_VALUE) {
			Z80Instruction prevInst = getInstruction(prevAddress);
			if (prevInst != null) {
				if (z80Inst.getDisplacement() > prevInst.getDisplacement()) {
					destination = (0xFFFF & ((z80Inst.getArg() << 8) | prevInst.getArg()));
				} else {
					destination = (0xFFFF & ((prevInst.getArg() << 8) | z80Inst.getArg()));
				}
			}
		}
		// DUMMY_STATE is one shared object rewritten on every call, so values left from an earlier
		// call must not be relied on.
		State state = DUMMY_STATE;
		state.setSRAMenabled(isSRAMenabled(addr));
		state.setSRAMbank(getSRAMbank(addr));
		// Bank values are only needed, and only set, when the target is ROM.
		if (!instance.isROMaddress(destination, state)) {
			return destination;
		} else {
			state.setBank0(getBank0(addr));
			state.setBank1(getBank1(addr));
			state.setBank2(getBank2(addr));
		}
		// For code above 0xC000 the page number replaces the bank of the slot it runs in, e.g.
		// addr 0x10000 in slot 2 sets bank2 to 4.
		if (addr >= 0xC000) {
			int slot = slots[addr / 0x4000];
			if (slot == 2) {
				state.setBank2(new Value(addr / 0x4000));
			} else if (slot == 1) {
				state.setBank1(new Value(addr / 0x4000));
			} else {
				state.setBank0(new Value(addr / 0x4000));
			}
		}
		destination = RESOLVE_ADDRESS(destination, ramRomMap, state);
		// The target is moved forward by up to 3 bytes onto an existing code or data label. An
		// exact match is tried first, so it always wins.
		if (hasLabel(destination) || (dataSeen.containsKey(destination))) {
			// keep label
		} else if (hasLabel(destination + 1) || (dataSeen.containsKey(destination + 1))) {
			// fix address+1
			destination = destination + 1;
		} else if (hasLabel(destination + 2) || (dataSeen.containsKey(destination + 2))) {
			// fix address+2
			destination = destination + 2;
		} else if (hasLabel(destination + 3) || (dataSeen.containsKey(destination + 3))) {
			// fix address+3
			destination = destination + 3;
		}
		return destination;
	}

	private static void addLabel(int address) {
		labels.set(address);
	}

	private static void removeLabel(int address) {
		labels.clear(address);
	}

	public static boolean hasLabel(int address) {
		return ((address >= 0) && (labels != null) && (labels.get(address)));
	}

	public static boolean hasDataLabel(int address) {
		return ((dataSeen != null) && (dataSeen.containsKey(address)));
	}

	public static boolean hasRAMlabel(int address) {
		return ((ramSeen != null) && (ramSeen.containsKey(address)));
	}

	public static boolean hasSRAMlabel(int address) {
		return ((sramSeen != null) && (sramSeen.containsKey(address)));
	}

	/**
	 * Groups the seen code and/or data addresses into a tree of sections.
	 */
	public static IntegerTreeMap findSections(int[] data, RamRomMap ramRomMap, Collection<List<Symbols.Symbol>> symbolsLists, boolean allWithAdditionalNotes,
			boolean waitTillLastFileFinished) {
		if (ramRomMap == null) {
			ramRomMap = defaultRamRomMap;
		}

		final BitSet dataStarts = new BitSet();

		HashMap<List<Symbols.Symbol>> anonymousLabels = new HashMap<List<Symbols.Symbol>>();

		IntegerTreeMap result = new IntegerTreeMap();

		if (instance == null) {
			return result;
		}

		if (allWithAdditionalNotes) {
			for (int addr : instance.getEntryPoints()) {
				result.put(addr, new IntegerTreeMap());
			}
		}
		// Entries are ordered and deduplicated by address alone, so a symbol at an address already
		// added is dropped.
		TreeSet<Map.Entry<IntHashSet>> s = new TreeSet<Map.Entry<IntHashSet>>(new Comparator<Map.Entry<IntHashSet>>() {
			@Override
			public int compare(Map.Entry<IntHashSet> o1, Map.Entry<IntHashSet> o2) {
				return (o1.getKey() - o2.getKey());
			}
		});
		if (allWithAdditionalNotes) {
			s.addAll(seen.entrySet());
		}
		if (waitTillLastFileFinished) {
			s.addAll(dataSeen.entrySet());
		}
		for (List<Symbols.Symbol> symbols : symbolsLists) {
			for (final Symbols.Symbol symbol : symbols) {
				if (symbol.getAddress() < 0xC000) {
					final IntHashSet emptyIntHashSet = new IntHashSet(0);
					// The bank selects the 16K page, e.g. bank 3, address 0x8123 gives 3*0x4000 |
					// 0x0123 = 0xC123.
					final int addr = (symbol.getBank() * 0x4000) | (symbol.getAddress() & 0x3FFF);
					// symbols are added without callers
					if ((allWithAdditionalNotes && isCode(addr)) || (waitTillLastFileFinished && (!isCode(addr)))) {
						s.add(new Map.Entry<IntHashSet>() {
							@Override
							public int getKey() {
								return addr;
							}

							@Override
							public IntHashSet getValue() {
								return emptyIntHashSet;
							}
						});
					}
				}
			}
		}
		for (Map.Entry<IntHashSet> a : s) {
			/*
			 * only an address without a preceding instruction, or after an unconditional
			 * jump or return, can start a section: anonymous labels are only noted,
			 * data and addresses called from two places start one.
			 */
			Z80Instruction prev = getPrevInstruction(a.getKey());
			// 0x18 (JR), 0xC3 (JP) and 0xE9 (JP (HL)) never fall through, so nothing runs into the
			// next address.
			if ((prev == null) || (prev.getOpCode() == 0x18) || (prev.getOpCode() == 0xC3) || (prev.getOpCode() == 0xE9) || ((prev.isRet()) && (!prev.isConditional()))) {
				if (getAnonymousLabel(a.getKey(), anonymousLabels) != null) {
					dataStarts.set(a.getKey());
					continue;
				}
				int callsTo = 0;
				// A symbol added with an empty caller set never enters this loop, so it cannot
				// start a section in this pass.
				for (int addr : a.getValue().keys()) {
					Z80Instruction zInst = getInstruction(addr);
					// A data address starts a section with its first caller; a code address only
					// with its second call.
					if (!isCode(a.getKey()) || ((zInst != null) && (zInst.isCall()) && (++callsTo >= 2))) {
						result.put(a.getKey(), new IntegerTreeMap());
						break;
					}
				}
			}
		}
		for (Map.Entry<IntHashSet> a : s) {
			if (result.get(a.getKey()) == null) {
				// Addresses below every section start are left out of the result.
				java.util.Map.Entry<Integer, IntegerTreeMap> p = result.floorEntry(a.getKey());
				if (p != null) {
					IntegerTreeMap n = p.getValue();
					boolean putInIntegerTreeMap = isCode(p.getKey());
					Z80Instruction prev = getPrevInstruction(a.getKey());
					// With a code section enclosing it, an address stays nested by default. A
					// clean start is nested only if no caller lies in another section.
					if (putInIntegerTreeMap && (dataStarts.get(a.getKey()) == false)
							&& ((prev == null) || (prev.getOpCode() == 0x18) || (prev.getOpCode() == 0xC3) || (prev.getOpCode() == 0xE9) || ((prev.isRet()) && (!prev.isConditional())))) {
						for (int i : a.getValue().keys()) {
							java.util.Map.Entry<Integer, IntegerTreeMap> q = result.floorEntry(i);
							// if any of these callers lies in another section, skip
							if ((q != null) && (q.getValue() != n)) {
								putInIntegerTreeMap = false;
								break;
							}
						}
					}
					if (putInIntegerTreeMap) {
						// nest it in the enclosing section
						n.put(a.getKey(), new IntegerTreeMap());
					} else {
						result.put(a.getKey(), new IntegerTreeMap());
					}
				}
			}
		}
		if (!waitTillLastFileFinished) {
			return result;
		}
		// Iterating over copies allows moving entries between maps inside the loop.
		for (java.util.Map.Entry<Integer, IntegerTreeMap> m : new HashSet<java.util.Map.Entry<Integer, IntegerTreeMap>>(result.entrySet())) {
			IntegerTreeMap n = m.getValue();
			for (java.util.Map.Entry<Integer, IntegerTreeMap> o : new HashSet<java.util.Map.Entry<Integer, IntegerTreeMap>>(n.entrySet())) {
				IntHashSet b = dataSeen.get(o.getKey());
				if (b != null) {
					for (int addr : b.keys()) {
						java.util.Map.Entry<Integer, IntegerTreeMap> p = result.floorEntry(addr);
						// A nested data label used from another section is lifted to the top
						// level.
						if ((p != null) && (p.getValue() != n)) {
							// relocate this data label
							n.remove(o.getKey());
							result.put(o.getKey(), o.getValue());
						}
					}
				}
			}
		}
		List<Table> a = new ArrayList<Table>(jumpTables);
		a.addAll(pointerTables);
		for (Table table : a) {
			// Tables holding fewer than two words are skipped.
			if (((table.end - table.start) / 2) <= 1) {
				continue;
			}
			IntHashSet s1 = new IntHashSet();
			int lowestEntry = Integer.MAX_VALUE;
			for (int i = table.start; i < table.end; i += 2) {
				int a1 = READ_WORD(data, i);
				if (instance.isROMaddress(a1, table.state)) {
					a1 = RESOLVE_ADDRESS(a1, ramRomMap, table.state);
				} else {
					// Non-ROM entries are recorded as -1, which never counts as lowestEntry.
					a1 = -1;
				}
				if ((a1 > 0) && (a1 < lowestEntry)) {
					lowestEntry = a1;
				}
				s1.add(a1);
			}
			boolean sameTable = true;
			int a1 = READ_WORD(data, table.start);
			if (instance.isROMaddress(a1, table.state)) {
				a1 = RESOLVE_ADDRESS(a1, ramRomMap, table.state);
			} else {
				a1 = -1;
			}
			if (a1 > 0) {
				for (Table secondTable : a) {
					if (secondTable != table) {
						int a2 = READ_WORD(data, secondTable.start);
						if (instance.isROMaddress(a2, secondTable.state)) {
							a2 = RESOLVE_ADDRESS(a2, ramRomMap, secondTable.state);
						} else {
							a2 = -1;
						}
						// Other tables starting with the same resolved entry are treated as one
						// table, and their entries are merged in.
						if (a2 == a1) {
							for (int i = secondTable.start; i < secondTable.end; i += 2) {
								a2 = READ_WORD(data, i);
								if (instance.isROMaddress(a2, secondTable.state)) {
									a2 = RESOLVE_ADDRESS(a2, ramRomMap, secondTable.state);
								} else {
									a2 = -1;
								}
								if ((a2 > 0) && (a2 < lowestEntry)) {
									lowestEntry = a2;
								}
								s1.add(a2);
							}
						}
					}
				}
			}
			for (int i : s1.keys()) {
				// Entries must form an unbroken run: the section just before each entry above the
				// lowest must itself be an entry.
				if (i > lowestEntry) {
					// the section before each entry must itself be an entry
					Integer lower = result.lowerKey(i);
					boolean found = false;
					if (lower != null) {
						for (int k : s1.keys()) {
							if (k == lower.intValue()) {
								found = true;
								break;
							}
						}
					}
					if (!found) {
						sameTable = false;
						break;
					}
				}
			}
			if (sameTable) {
				// lowestEntry equal to table.end means the code follows the table directly. If one
				// pointer from the preceding section reaches the table, the table goes under that
				// section.
				if ((lowestEntry == table.end)) {
					lowestEntry = table.start;
					IntHashSet seenByPointer = dataSeen.get(table.start);
					if (seenByPointer != null) {
						java.util.Map.Entry<Integer, IntegerTreeMap> prev = result.lowerEntry(lowestEntry);
						if ((prev != null) && (seenByPointer.size() <= 1)) {
							int label = (seenByPointer.keys())[0];
							if ((label >= prev.getKey()) && (label < lowestEntry)) {
								prev.getValue().put(lowestEntry, result.remove(lowestEntry));
								lowestEntry = prev.getKey();
							}
						}
					}
				}
				// All entries are nested under the lowest entry's section, if that entry is a
				// top-level section.
				IntegerTreeMap parent = result.get(lowestEntry);
				if (parent != null) {
					for (int i : s1.keys()) {
						if ((i > 0) && (i != lowestEntry)) {
							IntegerTreeMap m = result.remove(i);
							parent.put(i, m);
						}
					}
				}
			}
		}
		return result;
	}

	public static boolean isCode(int address) {
		// An address counts as code only when its code byte is positive.
		return ((code != null) && (address >= 0) && (address < code.length) && (code[address] > 0));
	}

	/**
	 * Disassembles from addr with no further limits or state.
	 */
	public static boolean setCode(List<SourceLine> lines, int[] data, RamRomMap ramRomMap, int addr, Map<List<Symbols.Symbol>> anonymousLabels,
			Map<String> documentation, SectionProvider sectionProvider) {
		return setCode(lines, data, ramRomMap, addr, -1, -1, -1, false, 0, anonymousLabels, documentation, sectionProvider);
	}

}
