package disassembler;
import assembler.SourceMap;
import assembler.Z80Instruction;

import components.cartridge.Cartridge;
import components.cpu.CpuInfo;
import components.cpu.Z80Info;

import disassembler.dialects.AssemblerDialect;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import msx.MSXZ80Info;

import system.RamRomMap;
import util.deque.ArrayIntDeque;
import util.deque.IntDeque;
import util.map.HashIntBiMap;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

public class Z80Disassembler {
	
	/**
	 * The end shown by toString is inclusive. For example, start 0x100 with length 0x20 prints
	 * "100 to 11F".
	 */
	static final class DataBlock {
		public final int start;
		public final int length;
		
		public DataBlock(int start, int length) {
			this.start = start;
			this.length = length;
		}
		
		public String toString() {
			return Integer.toHexString(start).toUpperCase() + " to " + Integer.toHexString(start + length-1).toUpperCase();
		}
	}
	
	static final class RamCodeWrite {
		private final int address;
		private final int romAddress;
		private final int fromAddress;
		private final State state;
		
		public RamCodeWrite(int address, int romAddress, int fromAddress, State state) {
			this.address = address;
			this.romAddress = romAddress;
			this.fromAddress = fromAddress;
			// The state is stored through unmodifiableState.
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
	
	public static class RamReference extends Reference {

		RamReference(int address) {
			super(address);
		}
		
		/**
		 * RAM references report -1 as label address and SRAM references report -2. This separates
		 * them from real ROM addresses.
		 */
		public int getLabelAddress() {
			return -1;
		}
		
		public Collection<Reference> getChildren() {
			Set<Reference> references = new TreeSet<Reference>();
			// Children are read from the static ramSeen map, so this only works between an
			// analysis and cleanUp. An address never seen yields an empty set.
			IntHashSet set = ramSeen.get(address);
			if (set != null) {
				for (int key: set.keys()) {
					references.add(new Reference(key));
				}
			}
			return Collections.unmodifiableSet(references);
		}
	}
	
	public static class SramReference extends Reference {

		SramReference(int address) {
			super(address);
		}
		
		public int getLabelAddress() {
			return -2;
		}
		
		public Collection<Reference> getChildren() {
			Set<Reference> references = new TreeSet<Reference>();
			// Reads sramSeen, so it has the same lifetime rule as RamReference.
			IntHashSet set = sramSeen.get(address);
			if (set != null) {
				for (int key: set.keys()) {
					references.add(new Reference(key));
				}
			}
			return Collections.unmodifiableSet(references);
		}
	}
	
	private static final int[] ENTRY_POINTS = new int[] {0x00, 0x38, 0x66};
	// yields -2 as long as no RAM code mapping is known
	private static final RamRomMap defaultRamRomMap = new RamRomMap() {
		public int toRomAddress(int address) {
			if (ramCode == null) {
				return -2;
			}
			return ramCode.get(address);
		}
		
		public int toRamAddress(int address) {
			if (ramCode == null) {
				return -2;
			}
			return ramCode.getKey(address);
		}
	};
	
	private static int MAX_DATA_BLOCK_SIZE;
	private static int DSB_DATA_BLOCK_SIZE;
	private static String FORMAT_CODE_LABEL = "";
	private static String FORMAT_DATA_LABEL = "";
	protected static String FORMAT_RAM_LABEL = "";
	private static String FORMAT_SRAM_LABEL= "";
	private static String FORMAT_PORT_LABEL = "";
	
	private static boolean CREATE_LINK_FILE;
	private static boolean USE_ANONYMOUS_LABELS;
	private static boolean USE_UPPERCASE_MNEMONICS;
	private static boolean ALLOW_CALLS_TO_UNKNOWN_RAM;
	
	private static PrintStream ERROR_STREAM;
	/**
	 * print and println are overridden too, so discarded messages are never turned into bytes.
	 */
	private static final PrintStream NIRVANA = new PrintStream(new OutputStream() {
		public void write(int b) throws IOException {
		}
	}) {
		public void print(String s) {
		}
		public void println(String s) {
		}
	};
		
	/**
	 * Every mutator throws, so this state may only be read or wrapped.
	 */
	private static final State DUMMY_STATE = new State() {

		public void exx() {
			throw new UnsupportedOperationException();
		}
		
		public void exAF() {
			throw new UnsupportedOperationException();
		}
		
		public void exStackTopHL(int address) {
			throw new UnsupportedOperationException();
		}

		public void setPC(int address) {
			throw new UnsupportedOperationException();
		}
		
		public void pushPC() {
			throw new UnsupportedOperationException();
		}
		
		public void addToPC(int o) {
			throw new UnsupportedOperationException();
		}

		public void addToSP(int i) {
			throw new UnsupportedOperationException();
		}
		
		public void saveSP(int address) {
			throw new UnsupportedOperationException();
		}
		
		public void ldSP(RegisterPair pair) {
			throw new UnsupportedOperationException();
		}
		
		public void union(Collection<State> states) {
			throw new UnsupportedOperationException();
		}
		
		public void union(State state) {
			throw new UnsupportedOperationException();
		}
		
		public void setRAMvalue(int address, Value value) {
			throw new UnsupportedOperationException();
		}
		
		public void djnz() {
			throw new UnsupportedOperationException();
		}
		
		public int popPC() {
			throw new UnsupportedOperationException();
		}
	};
	private static final State UNMODIFIABLE_DUMMY_STATE = unmodifiableState(DUMMY_STATE);
	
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
	protected static Boolean shouldReturn;
	protected static boolean msx_2;
	private static int[] msxEntryPoints;
	private static Cartridge dummyCartridge;
	private static SourceMap sourceMap;

	protected static AssemblerDialect dialect;
	private static final int SDCC_MAX_LABEL_LENGTH_FOR_MATCH = 32;
	
	public static Reference getReferenceHierarchy(int address) {
		return new Reference(address);
	}
	
	public static Reference getRamReferenceHierarchy(int address) {
		return new RamReference(address);
	}
	
	public static Reference getSramReferenceHierarchy(int address, int bank) {
		// The SRAM address is mapped with the smallest value the bank can hold.
		return new SramReference(instance.mapSRAMaddress(address, getSRAMbank(bank).getMin()));
	}
	
	public static Reference getPortReferenceHierarchy(SourceLine line, Map<String> labels) {
		// The port is the low 8 bits of the argument. Its label is stored under port for reads and
		// under -port for writes. Identical lookups, including both being null, mark the reference
		// as both read and written.
		if (line != null && line.getInstruction() != null && isPortSeen((line.getInstruction().getArg() & 0xff), line.getAddress())) {
			int port = 0xff & line.getInstruction().getArg();
			boolean read= isPortRead(port, line.getAddress());
			boolean sameReadWriteName = labels.get(port) == labels.get(-port);
			return new PortReference(port, read || sameReadWriteName, !read || sameReadWriteName);
		}
		return null;
	}
	
	public static Reference getPortReferenceHierarchy(int port, boolean read, boolean written) {
		return new PortReference(port, read, written) ;
	}
	
	public static String getFormattedRAMlabel(int address) {
		return String.format(FORMAT_RAM_LABEL, address);
	}
	
	public static String getFormattedSRAMlabel(int address) {
		return String.format(FORMAT_SRAM_LABEL, address);
	}
	
	public static String getFormattedPortLabel(int address) {
		return String.format(FORMAT_PORT_LABEL, address);
	}
	
	public static Z80Instruction disassemble(int[] memory, int address) {
		try {
			// An address outside memory yields null. So does an instruction whose bytes run past
			// the end.
			if (address < 0 || address >= memory.length) {
				return null;
			}
			if (instance != null) {
				return instance.getInstruction(memory, address);
			}
			return Z80Instruction.parse(memory, address);
		} catch (ArrayIndexOutOfBoundsException e) {
			return null; 
		}
	}
	
	protected CpuInfo getCpuInfo() {
		if(msx_2) {
			return MSXZ80Info.getInstance_2();
		} else {
			return Z80Info.getInstance();
		}
	
	}
	
	public static int getMinCycles(Z80Instruction instruction) {
		if (instruction !=null && instance != null) {
			CpuInfo cpuInfo = instance.getCpuInfo();
			int prefix = instruction.getPrefix();
			int opcode = instruction.getOpCode();
			// A value of 0x100 or more carries a second opcode byte, which is folded into the
			// prefix before the lookup. For example, prefix 0xDD with opcode 0xCB06 becomes prefix
			// 0xDDCB with opcode 0x06.
			if (opcode >= 0x100) {
				prefix = (prefix << 8) | (opcode >> 8);
				opcode &= 0xff;
			}
			return cpuInfo.getMinCycles(opcode, prefix);
		}
		return 0;
	}
	
	public static int getMaxCycles(Z80Instruction instruction) {
		if (instruction !=null && instance != null) {
			CpuInfo cpuInfo = instance.getCpuInfo();
			int prefix = instruction.getPrefix();
			int opcode = instruction.getOpCode();
			// The same folding as in getMinCycles, so both methods query CpuInfo with the same
			// key.
			if (opcode >= 0x100) {
				prefix = (prefix << 8) | (opcode >> 8);
				opcode &= 0xff;
			}
			return cpuInfo.getMaxCycles(opcode, prefix);
		}
		return 0;
	}
	
	public static List<Z80Instruction> disassemble(int[] memory, int address, int bytes_left, boolean stopAtRet) {
		List<Z80Instruction> instructions = new ArrayList<Z80Instruction>();
		// The last instruction may extend beyond bytes_left. With stopAtRet, the ret itself is
		// included in the list.
		while (address < memory.length && bytes_left > 0) {
			Z80Instruction instruction;
			if (instance != null) {
				instruction = instance.getInstruction(memory, address);
			} else {
				instruction = Z80Instruction.parse(memory, address);
			}
			address += instruction.getSize();
			bytes_left -= instruction.getSize();
			instructions.add(instruction);
			if (stopAtRet && instruction.isRet()) {
				break;
			}
		}
		return instructions;
	}
	
	/**
	 * An already unmodifiable state is returned as is, so wrappers are never nested.
	 */
	protected static UnmodifiableState unmodifiableState(State state) {
		if (state instanceof UnmodifiableState) {
			return (UnmodifiableState) state;
		}
		return new UnmodifiableState(state);
	}
	
	public static Z80Disassembler createInstance(boolean msx) {
		msx_2 = msx;
		// msxEntryPoints is reset on every call, even when the existing instance is reused.
		msxEntryPoints = null;
		// A subclass instance is torn down together with all static analysis state and rebuilt as
		// a plain Z80Disassembler. The recursive call ends because instance is null by then.
		if (instance == null) {
			instance = new Z80Disassembler();
		} else if (!instance.getClass().equals(Z80Disassembler.class)) {
			Z80Disassembler.cleanUp();
			instance = null;
			return createInstance(msx);
		}
		return instance;
	}
	
	private static Z80Disassembler getInstance() {
		if (instance == null) {
			// A missing instance is created with the MSX setting of the last createInstance call.
			return createInstance(msx_2);
		}
		return instance;
	}
	
	private void loadConfig(int[] memory, RamRomMap ramRomMap, File configFile) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(configFile)));
			String line = br.readLine();
			while (line != null) {
				try {
					// Everything after ';' is a comment. Numbers in the config are hexadecimal,
					// except the jump table entry count.
					int pos = line.indexOf(';');
					if (pos >= 0) {
						line = line.substring(0, pos);
					}
					String[] arguments = line.trim().split("\\s+");
					if (arguments.length > 0) {
						if ("code".equalsIgnoreCase(arguments[0])) {
							if (arguments.length > 1) {
								int startAddress = Integer.parseInt(arguments[1], 16);
								int endAddress = startAddress;
								if (arguments.length > 2) {
									endAddress = Integer.parseInt(arguments[2], 16);
								}
								int pc = startAddress;
								Z80Instruction instruction = getInstruction(memory, pc);
								// The range is walked instruction by instruction from the start
								// address, and the end address is inclusive. Only addresses not
								// yet marked as code start a new analysis.
								while (pc <= endAddress) {
									if (!isCode(pc)) {
										State state = new State();
										// Addresses from 0x8000 are given bank2 = pc / 0x4000. For
										// example, 0x9000 gives bank 2 and 0x14000 gives bank 5.
										if (pc >= 0x8000) {
											state.setBank2(new Value(pc / 0x4000));
										}
										analyze(memory, ramRomMap, pc, pc, pc, state, new ArrayIntDeque());
									}
									pc += instruction.getSize();
									instruction = getInstruction(memory, pc);
								}
							}
						} else if ("jump".equalsIgnoreCase(arguments[0]) || "jumptbl".equalsIgnoreCase(arguments[0]) || "jumptable".equalsIgnoreCase(arguments[0])) {
							int startPc = Integer.parseInt(arguments[1], 16);
							State state = new State();
							if (startPc >= 0x8000) {
								state.setBank2(new Value(startPc / 0x4000));
							}
							int endPc = startPc;
							if (arguments.length > 2) {
								// The count is decimal and counts 2-byte entries. For example,
								// "10" gives endPc = startPc + 20.
								endPc += 2 * Integer.parseInt(arguments[2]);
							} else {
								int counted = 0;
								// Without a count, the table grows by words until a label hits
								// either byte or the word is not a ROM address. It stops after 128
								// entries at most.
								while (counted <= 0xff && (!hasLabel(endPc)) && (!hasLabel(endPc+1)) && isROMaddress(READ_WORD(memory, endPc), state)) {
									endPc+=2;
									counted+=2;
								}
							}
							int entry= 0;
							if (arguments.length > 3) {
								entry = Integer.parseInt(arguments[3], 16);
							}
							addTable(jumpTables, startPc, endPc, Address.asUnknown(Value.newUnknownValue(memory.length)), toAddress(entry, ramRomMap, state), state);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				line = br.readLine();
			}
			br.close();
			
			System.out.println("Configfile loaded: " + configFile.getName());
		} catch (FileNotFoundException e) {
			//may be there is no config file
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	private static void clearBinaries(File file) {
		//remove previous binaries created
		File[] binaries = file.getParentFile().listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File f) {
				// Any ".inc" file whose name starts with the output's base name is deleted,
				// including ones not created here. The output name must contain a dot, because
				// lastIndexOf returns -1 otherwise.
				if (f.getName().endsWith(".inc")  && f.getName().startsWith(file.getName().substring(0, file.getName().lastIndexOf('.')))) {
					return true;
				}
				return false;
			}
		});
		if (binaries != null) {
			for (File binary: binaries) {
				binary.delete();;
			}
		}
	}
	
	public static void writeToFile(int[] memory, List<SourceLine> memoryLines, String filename, Map<List<Symbols.Symbol>> labels) {
		List<SourceLine> lines = new ArrayList<SourceLine>(memoryLines);
		
		File file = new File(filename);
		clearBinaries(file);
		
		try {
			if (CREATE_LINK_FILE) {
				// The link file lists one object, named by replacing ".asm" with ".o".
				PrintWriter linkfile = new PrintWriter(new BufferedWriter(new FileWriter(new File(filename.replace(".asm", ".link")))));
				linkfile.println("[objects]");
				linkfile.println(filename.replace(".asm", ".o"));
				linkfile.close();
			}
			PrintWriter outfile = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			int i = 0;
			String incPattern = dialect.getIncBinLine(null);
			for (int j = 0; j < lines.size(); j++) {
				SourceLine line = lines.get(j);
				boolean printLine = true;
				// Both dataBlocks and lines must be ordered by ascending address, because index i
				// only moves forward. At most one block is consumed per line.
				if (i < dataBlocks.size()) {
					DataBlock dataBlock = dataBlocks.get(i);
					if (line.address == dataBlock.start) {
						// A block becomes an include file only if its line prints exactly as the
						// dialect's incbin line for a null name. Otherwise the line is printed as
						// it is.
						if (line.toString().equals(incPattern)) {
							printLine = false;
							Symbols.Symbol symbol = Symbols.findSymbol(dataBlock.start, labels);
							String label = symbol != null ? symbol.getLabel() : String.format(FORMAT_DATA_LABEL, dataBlock.start);
							// For example, "game.asm" with label "data_1234" gives
							// "gamedata_1234.inc". '?' is removed from labels. clearBinaries
							// relies on this prefix to find old files.
							File includeFile = new File(filename.replace(".asm", label.replace("?", "") + ".inc"));
							BufferedOutputStream binaryOutStream = new BufferedOutputStream(new FileOutputStream(includeFile));
							byte[] data = new byte[dataBlock.length];
							for (int k = 0; k < data.length; k++) {
								data[k] = (byte)memory[dataBlock.start + k];
							}
							try {
								binaryOutStream.write(data);
								binaryOutStream.close();
								outfile.println(dialect.getIncBinLine(includeFile.getName()));
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						i++;
					} else if (line.address > dataBlock.start) {
						ERROR_STREAM.println("Skipped datablock: " + dataBlock);
						i++;
					}
				}
				if (printLine) {
					outfile.println(line);
				}
			}
			outfile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps are cleared before being dropped. instance, dialect, msx_2, the format strings, the
	 * option flags and abort are left untouched.
	 */
	public static void cleanUp() {
		if (seen != null) {
			seen.clear();
		}
		seen = null;
		if (dataSeen != null) {
			dataSeen.clear();
		}
		dataSeen = null;
		if (ramSeen != null) {
			ramSeen.clear();
		}
		ramSeen = null;
		if (sramSeen != null) {
			sramSeen.clear();
		}
		sramSeen = null;
		if (portSeen != null){
			portSeen.clear();
		}
		portSeen = null;
		if (path != null) {
			path.clear();
		}
		path = null;
		
		dataSeenPartial = null;
		ramSizes = null;
		sramSizes = null;
		ramCode = null;
		sramCode = null;
		if (tableEntrySeen != null) {
			tableEntrySeen.clear();
		}
		tableEntrySeen = null;
		
		labels = null;
		dataSeenExact = null;
		badCode = null;
		code = null;
		if (instructions != null) {
			instructions.clear();
		}
		instructions = null;
		instructionStart = null;
		indexMinValues = null;
		
		memoryJump = null;
		memoryTableRead = null;
		memoryTableReadRead = null;
		if (entriesOfTablePointToTables != null) {
			entriesOfTablePointToTables.clear();
		}
		entriesOfTablePointToTables = null;
		entriesOfTablePointToTablesOfPointerTables = null;
		if (entriesOfTablePointToTablesOfTablesOfPointerTables != null) {
			entriesOfTablePointToTablesOfTablesOfPointerTables.clear();
		}
		entriesOfTablePointToTablesOfTablesOfPointerTables = null;
		entriesOfTablePointToTablesOfJumpTables = null;
		entriesOfTablePointToJumpTables = null;
		if (memoryPointers != null) {
			memoryPointers.clear();
		}
		memoryPointers = null;
		if (memoryPointerStates != null){
			memoryPointerStates.clear();
		}
		memoryPointerStates = null;
		if (memoryTables != null) {
			memoryTables.clear();
		}
		memoryTables = null;
		if (memoryJumps != null) {
			memoryJumps.clear();
		}
		memoryJumps = null;
		if(ramCodeWrites != null) {
			ramCodeWrites.clear();
		}
		ramCodeWrites = null;
		
		if (jumpTables != null) {
			jumpTables.clear();
		}
		jumpTables = null;
		if (pointerTables != null) {
			pointerTables.clear();
		}
		pointerTables = null;
		functionPointers = null;

		slots = null;
		if (bank0 != null) {
			bank0.clear();
		}
		bank0 = null;
		if (bank1 != null) {
			bank1.clear();
		}
		bank1 = null;
		if (bank2 != null) {
			bank2.clear();
		}
		bank2 = null;
		sramEnabled = null;
		if (sramBank != null) {
			sramBank.clear();
		}
		sramBank = null;
		
		if (dataBlocks != null) {
			dataBlocks.clear();
		}
		dataBlocks = null;
		
		retAddresses = null;
		dummyCartridge = null;
		shouldReturn = null;
	
	}
	
	public static synchronized void abort() {
		abort = true;
	}
	
	public static List<SourceLine> analyze(int[] memory, File file, boolean disassembleEntireAddressSpace, Map<List<Symbols.Symbol>> labels,
			Map<String> formatComments, SectionProvider sectionsProvider, int startLine, int endLine, boolean printStatistics, String labelCols, String formatCodeLabel, String formatDataLabel,
			String formatRamLabel, String formatPortLabel, boolean createLink, boolean useAnonymousLabels, boolean analyzeTables) {
		// Passes a null RamRomMap.
		return analyze(memory, null, file, disassembleEntireAddressSpace, labels, formatComments, sectionsProvider, startLine, endLine, printStatistics, labelCols, formatCodeLabel, formatDataLabel,
				formatRamLabel, formatPortLabel, createLink, useAnonymousLabels, analyzeTables);
	}
	
	public static List<SourceLine> analyze(int[] memory, RamRomMap ramRomMap, File file, boolean disassembleEntireAddressSpace, Map<List<Symbols.Symbol>> labels,
			Map<String> formatComments, SectionProvider sectionsProvider, int startLine, int endLine, boolean printStatistics, String labelCols, String formatCodeLabel, String formatDataLabel,
			String formatRamLabel, String formatPortLabel, boolean createLink, boolean useAnonymousLabels, boolean analyzeTables) {
		// Uses instance directly, so createInstance must have been called first.
		instance.analyze(memory, ramRomMap, file, disassembleEntireAddressSpace, analyzeTables);
		return generateLines(memory, ramRomMap, labels, formatComments, sectionsProvider, startLine, endLine, printStatistics, labelCols, formatCodeLabel, formatDataLabel,
			formatRamLabel, formatPortLabel, createLink, useAnonymousLabels);
	}
	
}
