package disassembler;
import assembler.SourceMap;
import assembler.Z80Instruction;

import components.cartridge.Cartridge;
import components.cartridge.GBCartridge;
import components.cartridge.MSXCartridge;
import components.cartridge.SMSCartridge;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import msx.MSXDisk;

import system.RamRomMap;
import util.deque.ArrayIntDeque;
import util.deque.IntDeque;
import util.map.HashIntBiMap;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

public class Z80Disassembler {

	private static final RamRomMap defaultRamRomMap;

	private static boolean ALLOW_CALLS_TO_UNKNOWN_RAM;

	private static PrintStream ERROR_STREAM;
	private static final PrintStream NIRVANA;

	protected static Z80Disassembler instance;

	private static HashMap<IntHashSet> seen;
	private static HashMap<IntHashSet> dataSeen;
	private static HashMap<IntHashSet> ramSeen;
	private static HashMap<IntHashSet> sramSeen;
	private static HashMap<IntHashSet> portSeen;
	private static HashMap<IntHashSet> path;
	private static HashIntMap dataSeenPartial;
	private static HashIntMap ramSizes;
	private static HashIntMap sramSizes;
	private static HashIntMap tableEntrySeen;
	private static BitSet dataSeenExact;
	private static BitSet labels;
	private static BitSet overridingRet;
	private static BitSet badCode;

	private static byte[] code;
	private static HashMap<Z80Instruction> instructions;
	private static int[] indexMinValues;
	private static BitSet instructionStart;

	private static BitSet functionPointers;
	private static BitSet memoryJump;
	private static BitSet memoryTableRead;
	private static BitSet memoryTableReadRead;
	private static HashMap<Map<Table>> entriesOfTablePointToTables;
	private static BitSet entriesOfTablePointToTablesOfPointerTables;
	private static HashMap<IntHashSet> entriesOfTablePointToTablesOfTablesOfPointerTables;
	private static BitSet entriesOfTablePointToTablesOfJumpTables;
	private static BitSet entriesOfTablePointToJumpTables;
	private static HashMap<List<Value>> memoryPointers;
	private static HashMap<State> memoryPointerStates;
	private static HashMap<Table> memoryTables;
	private static HashMap<MemoryJump> memoryJumps;
	private static HashMap<RamCodeWrite> ramCodeWrites;
	private static TreeSet<Table> jumpTables;
	private static TreeSet<Table> pointerTables;

	private static HashMap<Value> bank0;
	private static HashMap<Value> bank1;
	private static HashMap<Value> bank2;
	private static BitSet sramEnabled;
	private static HashMap<Value> sramBank;

	private static int[] slots;

	private static HashIntBiMap ramCode;
	private static HashIntMap sramCode;

	private static ArrayList<DataBlock> dataBlocks;
	private static IntDeque retAddresses;

	private static boolean abort;

	protected static boolean msx_2;

	private static int[] msxEntryPoints;

	private static Cartridge dummyCartridge;

	private static SourceMap sourceMap;

	/**
	 * Resets every static result field, so each call discards the previous analysis; the fields
	 * are shared by all instances.
	 */
	private void analyze(int[] bytes, RamRomMap ramRomMap, File config, boolean allowCallsToUnknownRam, boolean logErrors) {
		if (ramRomMap == null) ramRomMap = defaultRamRomMap;
		sourceMap = null;
		ERROR_STREAM = logErrors ? System.err : NIRVANA;
		ALLOW_CALLS_TO_UNKNOWN_RAM = allowCallsToUnknownRam;
		seen         = new HashMap<IntHashSet>();
		dataSeen     = new HashMap<IntHashSet>();
		ramSeen      = new HashMap<IntHashSet>();
		sramSeen     = new HashMap<IntHashSet>();
		portSeen     = new HashMap<IntHashSet>();
		path         = new HashMap<IntHashSet>();
		dataSeenPartial  = new HashIntMap();
		ramSizes         = new HashIntMap();
		sramSizes        = new HashIntMap();
		ramCode          = new HashIntBiMap();
		sramCode         = new HashIntMap();
		tableEntrySeen   = new HashIntMap();
		dataSeenExact    = new BitSet();
		overridingRet    = new BitSet();
		badCode          = new BitSet();
		labels           = new BitSet();
		code = new byte[bytes.length];
		instructions = new HashMap<Z80Instruction>();
		indexMinValues = new int[msx_2 || Z80Disassembler.instance instanceof LR35902Disassembler ? 65536 : 8192];
		instructionStart = new BitSet();
		memoryJump = new BitSet();
		memoryTableRead = new BitSet();
		memoryTableReadRead = new BitSet();
		entriesOfTablePointToTables = new HashMap<Map<Table>>();
		entriesOfTablePointToTablesOfPointerTables = new BitSet();
		entriesOfTablePointToTablesOfTablesOfPointerTables = new HashMap<IntHashSet>();
		entriesOfTablePointToTablesOfJumpTables = new BitSet();
		entriesOfTablePointToJumpTables = new BitSet();
		memoryPointers = new HashMap<List<Value>>();
		memoryPointerStates = new HashMap<State>();
		memoryTables = new HashMap<Table>();
		memoryJumps = new HashMap<MemoryJump>();
		ramCodeWrites = new HashMap<RamCodeWrite>();
		jumpTables = new TreeSet<Table>();
		pointerTables = new TreeSet<Table>();
		functionPointers = new BitSet();
		// One slot per 0x4000-byte page, rounded up: 0x10000 bytes give 4 slots and 0x10001 give
		// 5. An empty image still gets 1 slot.
		slots = new int[((bytes.length - 1) / 0x4000) + 1];
		bank0 = new HashMap<Value>();
		bank1 = new HashMap<Value>();
		bank2 = new HashMap<Value>();
		sramEnabled = new BitSet();
		sramBank = new HashMap<Value>();
		dataBlocks = new ArrayList<DataBlock>();
		retAddresses = new ArrayIntDeque();
		Z80Disassembler instance = getInstance();
		if (instance instanceof LR35902Disassembler) {
			dummyCartridge = new GBCartridge(bytes) {
				@Override protected void enableShutdownHook() {}
				@Override protected void writeRAMtoFile() {}
				@Override protected boolean readRAMfromFile() {return false;}
			};
			if (code.length >= 0x150) {
				// Cartridge header areas are data
				Arrays.fill(code, 0x104, 0x133, (byte) 0x80);
				Arrays.fill(code, 0x147, 0x150, (byte) 0x80);
			}
		} else if (msx_2) {
			MSXCartridge cartridge;
			// A 737280-byte image is treated as a disk; since isROMaddress is always false there,
			// none of the header addresses below become entry points.
			if (bytes.length == 737280) {
				cartridge = new MSXDisk(bytes) {
					@Override protected void enableShutdownHook() {}
					@Override protected void writeRAMtoFile() {}
					@Override protected boolean readRAMfromFile() {return false;}
					@Override public boolean isROMaddress(int address) {return false;}
				};
			} else {
				cartridge = new MSXCartridge(bytes) {
					@Override protected void enableShutdownHook() {}
					@Override protected void writeRAMtoFile() {}
					@Override protected boolean readRAMfromFile() {return false;}
				};
			}
			dummyCartridge = cartridge;
			List<Integer> msxEntryPoints = new ArrayList<Integer>();
			// A header address becomes an entry point only if it is positive and lies in ROM.
			if (cartridge.getInitAddress()      > 0 && cartridge.isROMaddress(cartridge.getInitAddress()     )) msxEntryPoints.add(cartridge.getInitAddress()     );
			if (cartridge.getStatementAddress() > 0 && cartridge.isROMaddress(cartridge.getStatementAddress())) msxEntryPoints.add(cartridge.getStatementAddress());
			if (cartridge.getDeviceAddress()    > 0 && cartridge.isROMaddress(cartridge.getDeviceAddress()   )) msxEntryPoints.add(cartridge.getDeviceAddress()   );
			if (cartridge.getTextAddress()      > 0 && cartridge.isROMaddress(cartridge.getTextAddress()     )) msxEntryPoints.add(cartridge.getTextAddress()     );
			Z80Disassembler.msxEntryPoints = new int[msxEntryPoints.size()];
			for (int i = 0; i < Z80Disassembler.msxEntryPoints.length; i++) Z80Disassembler.msxEntryPoints[i] = msxEntryPoints.get(i);
		} else {
			dummyCartridge = new SMSCartridge(bytes) {
				@Override protected void enableShutdownHook() {}
				@Override protected void writeRAMtoFile() {}
				@Override protected boolean readRAMfromFile() {return false;}
			};
			SMSCartridge cartridge = (SMSCartridge) dummyCartridge;
			if (bytes.length >= 0x8000) {
				// SEGA header is data
				if (cartridge.hasSEGAbranding()) {
					Arrays.fill(code, 0x7FF0, 0x8000, (byte) 0x80);
					// Clears the mark on these two bytes again, so they stay open to analysis
					// inside the marked header.
					code[0x7FF8] = code[0x7FF9] = 0;
				}
				// SDSC header is data
				if (bytes[0x7FE0] == 'S' && bytes[0x7FE1] == 'D' && bytes[0x7FE2] == 'S' && bytes[0x7FE3] == 'C') {
					Arrays.fill(code, 0x7FE0, 0x7FF0, (byte) 0x80);
				}
			}
		}
		abort = false;
		// Slot 0 maps bank 0 and slot 1 maps bank 1, and the rest use the default. The config is
		// loaded afterwards, so it can override this.
		Arrays.fill(slots, instance.getDefaultSlot());
		slots[0] = 0;
		if (slots.length > 1) slots[1] = 1;
		if (config != null) instance.loadConfig(bytes, ramRomMap, config);
		try {
			State state = new State();
			for (int address : getEntryPoints()) {
				// Entry points that resolve beyond the image are skipped.
				if (RESOLVE_ADDRESS(address, ramRomMap, state) < bytes.length) {
					// 0x66 is only analysed if no earlier entry point reached it, and a failure
					// there is undone silently.
					if (address == 0x66) {
						if (!isCode(0x66)) {
							IntDeque highestDataDeque = new ArrayIntDeque();
							if (!analyze(bytes, ramRomMap, 0x66, 0x66, 0, state, highestDataDeque)) undoCode(highestDataDeque, ramRomMap);
						}
					} else {
						IntDeque highestDataDeque = new ArrayIntDeque();
						// A failed optional entry point has its code undone; a required one keeps
						// whatever was marked and only logs.
						if (!analyze(bytes, ramRomMap, address, address, 0, state, highestDataDeque)) {
							if (isEntryPointOptional(address)) {
								undoCode(highestDataDeque, ramRomMap);
							} else {
								ERROR_STREAM.println("Failed to disassemble from entry point at " + Integer.toHexString(address) + ".");
							}
						}
					}
				}
			}
			if (msx_2) {
				// Hooks set to a JP instruction lead to further entry points
				Value keyInterruptHook = state.getRAMvalue(0xFD9A);
				if (keyInterruptHook.isUnique() && keyInterruptHook.getMin() == 0xC3) {
					Value lowByte = state.getRAMvalue(0xFD9B);
					Value highByte = state.getRAMvalue(0xFD9C);
					if (lowByte.isUnique() && highByte.isUnique()) {
						// Little-endian target: low byte 0x34 and high byte 0x12 give 0x1234.
						int address = (highByte.getMin() << 8) | lowByte.getMin();
						// Uses the shared state, and a failure here is logged but not undone.
						if (!analyze(bytes, ramRomMap, address, address, 0, state, new ArrayIntDeque())) {
							ERROR_STREAM.println("Failed to disassemble from entry point at " + Integer.toHexString(address) + ".");
						}
					}
				}
				Value timerInterruptHook = state.getRAMvalue(0xFD9F);
				if (timerInterruptHook.isUnique() && timerInterruptHook.getMin() == 0xC3) {
					Value lowByte = state.getRAMvalue(0xFDA0);
					Value highByte = state.getRAMvalue(0xFDA1);
					if (lowByte.isUnique() && highByte.isUnique()) {
						int address = (highByte.getMin() << 8) | lowByte.getMin();
						if (!analyze(bytes, ramRomMap, address, address, 0, state, new ArrayIntDeque())) {
							ERROR_STREAM.println("Failed to disassemble from entry point at " + Integer.toHexString(address) + ".");
						}
					}
				}
			}
			analyzeJumpTables(bytes, ramRomMap);
			BitSet oldFunctionPointers;
			// Repeats until a pass finds no new function pointers. Analysis can add bits to the
			// working clone, and the comparison is with the snapshot taken before the pass.
			do {
				oldFunctionPointers = functionPointers;
				functionPointers = (BitSet) functionPointers.clone();
				for (int funcPointer = functionPointers.nextSetBit(0); funcPointer >= 0; funcPointer = functionPointers.nextSetBit(funcPointer+1)) {
					boolean inTable = false;
					for (Table jumpTable : jumpTables) {
						if (funcPointer >= jumpTable.start && funcPointer < jumpTable.end) {
							inTable = true;
							break;
						}
					}
					if (!inTable) {
						for (Table memoryTable : memoryTables.values()) {
							if (funcPointer >= memoryTable.start && funcPointer < memoryTable.end) {
								inTable = true;
								break;
							}
						}
					}
					// Pointers inside a known jump or memory table are table entries, not targets,
					// and are skipped. Each remaining one starts from a fresh State.
					if (!isCode(funcPointer) && !inTable) {
						IntDeque highestDataDeque = new ArrayIntDeque();
						if (!analyze(bytes, ramRomMap, funcPointer, funcPointer, funcPointer, new State(), highestDataDeque)) undoCode(highestDataDeque, ramRomMap);
					}
				}
			} while (!functionPointers.equals(oldFunctionPointers));
			analyzeTables(bytes, ramRomMap);
			for (int address : dataSeen.keySet()) {
				if (isCode(address)) {
					dataSeen.remove(address);
				}
				for (Table table : jumpTables) {
					// Only addresses strictly inside a table are dropped, so the table start keeps
					// its data entry.
					if (address > table.start && address < table.end) {
						dataSeen.remove(address);
					}
				}
				for (Table table : pointerTables) {
					if (address > table.start && address < table.end) {
						dataSeen.remove(address);
					}
				}
			}
			// Iterates over a copy so that empty sets can be removed from portSeen. Only ports
			// referenced from instruction starts are kept.
			for (Map.Entry<IntHashSet> entry : new HashSet<Map.Entry<IntHashSet>>(portSeen.entrySet())) {
				IntHashSet set = entry.getValue();
				for (int address : set.keys()) {
					if (!isInstruction(address)) {
						set.remove(address);
						if (set.isEmpty()) portSeen.remove(entry.getKey());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Memory jumps and RAM code writes are resolved before the table passes. Jump table analysis
	 * is rerun while the number of jump tables changes, for at most 10 rounds.
	 */
	private void analyzeTables(int[] bytes, RamRomMap ramRomMap) {
		analyzeRamCodeWrites(bytes, ramRomMap);
		analyzeMemoryJumps(bytes, ramRomMap);
		analyzeJumpTables(bytes, ramRomMap);
		int jumpTableCount = jumpTables.size();
		analyzePointerTables(bytes, ramRomMap);
		for (int i = 0; jumpTables.size() != jumpTableCount && i < 10; i++) {
			jumpTableCount = jumpTables.size();
			int pointerTableCount = pointerTables.size();
			analyzeJumpTables(bytes, ramRomMap);
			if (pointerTables.size() != pointerTableCount) {
				analyzePointerTables(bytes, ramRomMap);
				// After new pointer tables appear, this forces the count test to differ, so jump
				// tables get another round.
				jumpTableCount++;
			}
		}
	}

	public static void printStatistics() {
		for (Table table : jumpTables) {
			if (table.end > table.start) System.out.println(table);
		}
		for (Table table : jumpTables) {
			// Entries are 16-bit words, so a 6-byte table prints a count of 3.
			if (table.end > table.start) System.out.print(String.format(", { 0x%x, %d }", table.start, (table.end - table.start) / 2));
		}
		System.out.println();
		System.out.println(jumpTables.size() + " jump tables found!");
		for (Table table : pointerTables) {
			if (table.end > table.start) System.out.print(String.format(", { 0x%x, %d }", table.start, (table.end - table.start) / 2));
		}
		System.out.println();
		System.out.println(pointerTables.size() + " pointer tables found!");
		for (Table table : pointerTables) {
			if (table.end > table.start) System.out.println(table);
		}
		for (int funcPointer = functionPointers.nextSetBit(0); funcPointer >= 0; funcPointer = functionPointers.nextSetBit(funcPointer+1)) {
			System.out.print(Integer.toHexString(funcPointer) + " ");
		}
		System.out.println();
		System.out.println(functionPointers.cardinality() + " function pointers found!");
	}

	/**
	 * Tables cover start inclusive to end exclusive. Each overlapping pair is printed twice, once
	 * per order.
	 */
	public static boolean checkOverlap(PrintStream out) {
		boolean overlap = false;
		for (Table table1 : jumpTables) {
			for (Table table2 : jumpTables) {
				if (table1 != table2 && table1.end > table2.start && table2.end > table1.start) {
					overlap = true;
					out.println("Jump Table " + table2 + " overlaps with " + table1);
				}
			}
		}
		for (Table table1 : pointerTables) {
			for (Table table2 : pointerTables) {
				if (table1 != table2 && table1.end > table2.start && table2.end > table1.start) {
					overlap = true;
					out.println("Pointer Table " + table2 + " overlaps with " + table1);
				}
			}
		}
		if (overlap) out.println();
		return overlap;
	}

	private static boolean hasVisitedEntryAt(Table table, int[] bytes, RamRomMap ramRomMap, int offset) {
		try {
			return tableEntrySeen.containsKey(RESOLVE_ADDRESS(READ_WORD(bytes, offset), ramRomMap, table.state));
		} catch (ResolveAddressException e) {
			// An entry that cannot be resolved counts as visited, so callers stop there.
			return true;
		}
	}

	private void analyzeJumpTables(int[] bytes, RamRomMap ramRomMap) {
		// The limit is at least 0x800000, even for smaller images.
		analyzeJumpTables(bytes, ramRomMap, null, Math.max(bytes.length, 0x800000));
	}

}
