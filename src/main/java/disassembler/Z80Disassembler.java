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
import java.util.Objects;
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

import assembler.HexStrings;
import assembler.LR35902Assembler;
import assembler.LR35902Instruction;
import assembler.ROMBankMap;
import assembler.Z80Assembler;
import assembler.Z80ParseResult;
import assembler.Z80SourceLine;
import assembler.gb.GBParserMultiplexer;
import assembler.mastersystem.DefaultROMBankMap;
import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.ParseException;
import assembler.sjasm.SjasmParser;
import assembler.wladx.WLAParser;
import components.cartridge.GBCartridge;
import components.cartridge.MSXCartridge;
import components.cartridge.SMSCartridge;
import filesystem.FAT;
import filesystem.MemoryFAT;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.regex.Pattern;
import msx.MSXDisk;
import platform.Emulicious;
import sdcc.CDBParser;
import sdcc.cdb.FunctionRecord;
import sdcc.cdb.LinkerSymbolRecord;
import sdcc.cdb.Record;
import util.IntIterator;
import util.map.IntMap;

/**
 * Z80 code disassembler.
 * <p>
 * An object that belongs to this class can disassemble code of Zilog Z80
 *  microprocessor and its different variants. The class is also home to some
 *  other useful shared stuff related to disassembly.
 * <p>
 * All working state is held in static fields shared by every call, and generateLines reads the
 * maps, tables and slots stored there, so only one disassembly can be produced at a time.
 * All analysis tables are static and shared, and static helpers reach instance methods through
 * instance.
 * <p>
 * The nested classes read the static instance, dialect, ramSeen and portSeen, so these must be set
 * before they are used.
 */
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
	// yields Integer.MIN_VALUE (no mapping) as long as no RAM code mapping is known
	private static final RamRomMap defaultRamRomMap = new RamRomMap() {
		public int toRomAddress(int address) {
			if (ramCode == null) {
				return Integer.MIN_VALUE;
			}
			return ramCode.get(address);
		}
		
		public int toRamAddress(int address) {
			if (ramCode == null) {
				return Integer.MIN_VALUE;
			}
			return ramCode.getKey(address);
		}
	};
	
	/** Maximum size of a data block to write out as data lines instead of an include line */
	private static int MAX_DATA_BLOCK_SIZE;
	/** Runs of the same byte longer than this are written as a single repeated data line */
	private static int DSB_DATA_BLOCK_SIZE;
	/** Specific format for ROM code labels */
	private static String FORMAT_CODE_LABEL = "";
	/** Specific format for ROM data labels */
	private static String FORMAT_DATA_LABEL = "";
	/** The general format for RAM labels */
	protected static String FORMAT_RAM_LABEL = "";
	/** The general format for SRAM labels */
	private static String FORMAT_SRAM_LABEL= "";
	/** The general format for I/O port labels */
	private static String FORMAT_PORT_LABEL = "";
	
	/** Whether to create link files when supported by the assembler dialect */
	private static boolean CREATE_LINK_FILE;
	/** Whether to use anonymous labels when supported by the assembler dialect */
	private static boolean USE_ANONYMOUS_LABELS;
	/** Whether to use uppercase mnemonics */
	private static boolean USE_UPPERCASE_MNEMONICS;
	private static boolean ALLOW_CALLS_TO_UNKNOWN_RAM;
	
	private static PrintStream ERROR_STREAM = System.err;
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
	
	/** Instance of the Z80Disassembler currently in use */
	protected static Z80Disassembler instance;
	
	/**
	 * Keyed by address; each set holds the addresses of the users that reference it.
	 */
	private static HashMap<IntHashSet> seen;
	/** Map of ROM data addresses that have been seen, to sets of the addresses that use them */
	private static HashMap<IntHashSet> dataSeen;
	/** Map of addresses in WRAM that are used, to sets of the addresses that use them */
	private static HashMap<IntHashSet> ramSeen;
	/** Map of addresses in SRAM that are used, to sets of the addresses that use them */
	private static HashMap<IntHashSet> sramSeen;
	/** Map of I/O ports that are used, to sets of the addresses that use them */
	private static HashMap<IntHashSet> portSeen;
	private static HashMap<IntHashSet> path;
	
	private static HashIntMap dataSeenPartial;
	
	/** Map of addresses of WRAM that are used, to the number of bytes they use */
	private static HashIntMap ramSizes;
	/** Map of addresses of SRAM that are used, to the number of bytes they use */
	private static HashIntMap sramSizes;
	/** Map of addresses reached through table entries to the address of the entry */
	private static HashIntMap tableEntrySeen;
	/**
	 * A set stored under an exact address is never moved to a neighbouring address.
	 */
	private static BitSet dataSeenExact;
	private static BitSet labels;
	private static BitSet overridingRet;
	private static BitSet badCode;
	private static byte[] code;
	private static HashMap<Z80Instruction> instructions;
	/**
	 * Indexed by mapped RAM address, this holds the lowest table index known for that index
	 * variable.
	 */
	private static int[] indexMinValues;
	/** Flags of the addresses in a disassembly where instructions start */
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
	/**
	 * Keyed by the RAM address a jump target is loaded from.
	 */
	private static HashMap<Table> memoryTables;
	private static HashMap<MemoryJump> memoryJumps;
	/** contains addresses from where RAM == code */
	private static HashMap<RamCodeWrite> ramCodeWrites;
	/** Set of jump tables found in the disassembled code */
	private static TreeSet<Table> jumpTables;
	/** Set of pointer tables found in the disassembled code */
	private static TreeSet<Table> pointerTables;
	private static HashMap<Value> bank0;
    private static HashMap<Value> bank1;
	private static HashMap<Value> bank2;
    private static BitSet sramEnabled;
    private static HashMap<Value> sramBank;
	/** The final state of slotted banks */
	private static int[] slots; 
	private static HashIntBiMap ramCode;
	/** Maps SRAM addresses to the ROM addresses of the code executed there. */
	private static HashIntMap sramCode;
	/** The list of consolidated Data Blocks */
	private static ArrayList<DataBlock> dataBlocks;
	private static IntDeque retAddresses;
	private static boolean abort;
	/**
     * Left null until a handler sets it. JR_cc sets it to FALSE when a nested walk fails away from
     * the first entry point.
     */
	protected static Boolean shouldReturn;
	protected static boolean msx_2;
	private static int[] msxEntryPoints;
	/** A dummy cartridge to work with */
	private static Cartridge dummyCartridge;
	private static SourceMap sourceMap;

	/** A reference to the active assembler dialect for the output */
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
			boolean sameReadWriteName = Objects.equals(labels.get(port), labels.get(-port));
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
	
	public static Z80Disassembler getInstance() {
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
	
	/**
	 * Collects the paths between "Files Linked" and "Libraries Linked", each taken up to its first
	 * space. An entry without '[' is joined with the next line. A line that throws is reported and
	 * skipped, and an IOException returns what was gathered so far.
	 */
	private static List<File> loadSDCCMapLinkedFiles(File file) {
		List<File> list = new ArrayList<>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			boolean inLinkedFiles = false;
			String previous = "";
			boolean continued = false;
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				try {
					if (continued) {
						line = previous + line;
					}
					if (!line.isEmpty()) {
						if (inLinkedFiles) {
							if (line.startsWith("Libraries Linked")) {
								reader.close();
								return list;
							}
							// an entry without '[' continues on the next line
							continued = line.indexOf('[') < 0;
							int end = line.indexOf(' ');
							if (end >= 0) {
								list.add(new File(line.substring(0, end)));
							}
						} else if (line.startsWith("Files Linked")) {
							inLinkedFiles = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				previous = line;
			}
			reader.close();
			return list;
		} catch (IOException e) {
			e.printStackTrace();
			return list;
		}
	}
	
	public static SourceMap getSourceMap() {
		return sourceMap;
	}
	
	public static boolean loadCDBfileIfAvailable(File file, int[] memory) {
		// Once a CDB source map is set, it is not loaded again.
		if (sourceMap instanceof CDBSourceMap) {
			return false;
		}
		String name = file.getName();
		File cdbFile = new File(file.getParentFile(), name.substring(0, name.lastIndexOf('.')) + ".cdb");
		// The CDB is looked for next to the file, then in a "build" subfolder, then next to the
		// ROM file.
		if (!cdbFile.exists()) {
			cdbFile = new File(new File(cdbFile.getParentFile(), "build"), cdbFile.getName());
		}
		if (!cdbFile.exists()) {
			cdbFile = new File(Emulicious.getROMfile().getParentFile(), Emulicious.getROMfile().getName()
			        .substring(0, Emulicious.getROMfile().getName().lastIndexOf('.')) + ".cdb");
		}
		if (!cdbFile.exists()) {
			return false;
		}
		try {
			List<Record> records = CDBParser.parse(cdbFile);
			Set<String> functionNames = new HashSet<>();
			sourceMap = new CDBSourceMap(cdbFile.getParentFile(), records);
			boolean codeAdded = false;
			for (Record record : records) {
				if (record instanceof FunctionRecord) {
					functionNames.add(((FunctionRecord) record).getName());
				}
				if (record instanceof LinkerSymbolRecord) {
					LinkerSymbolRecord symbolRecord = (LinkerSymbolRecord) record;
					// A linker symbol marks code only if its FunctionRecord appeared earlier in
					// the records, because names are collected during the same pass.
					if (functionNames.contains(symbolRecord.getName())) {
						int address = mapCDBAddress(symbolRecord.getAddress());
						// codeAdded is true only when a function start was not already code.
						if (!isCode(address)) {
							setCode(memory, defaultRamRomMap, address);
							addLabel(address);
							codeAdded = true;
						}
					}
				}
			}
			instance.analyzeTables(memory, defaultRamRomMap);
			return codeAdded;
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	// banked addresses below 0xC000 carry the bank in the upper 16 bits
	private static int mapCDBAddress(int address) {
		// For example, 0x28123 gives 2 * 0x4000 + 0x0123 = 0x8123, and 0x34567 gives 0xC567. Low
		// halves of 0xC000 or above are returned unchanged.
		return (address & 0xffff) < 49152 ? address / 65536 * 16384 + (address & 0x3fff) : address;
	}
	
	private static SourceMap createCSourceMap(File directory, List<SourceLine> list) {
		DisassemblerCSourceMap map = new DisassemblerCSourceMap();
		String pendingFile = null;
		int pendingLine = -1;
		boolean found = false;
		for (SourceLine line : list) {
			if (line.getAddress() >= 0) {
				if (pendingFile != null) {
					// A comment like "; main.c:42:" maps the next line that has an address to line
					// 41, because stored line numbers start at 0.
					map.addMapping(line.getAddress(), new File(pendingFile), pendingLine - 1);
					pendingFile = null;
					pendingLine = -1;
				}
				continue;
			}
			String text = line.toString();
			int index = text.indexOf(".c:");
			if (index >= 0) {
				// walk back to the start of the file name
				int start = index;
				// The file name ends at whitespace or ';' while walking back.
				while (start > 0 && text.charAt(start - 1) > ' ' && text.charAt(start - 1) != ';') {
					start--;
				}
				File sourceFile = new File(directory, text.substring(start, index + 2));
				if (sourceFile.exists()) {
					found = true;
					String rest = text.substring(index + ".c:".length());
					pendingLine = Integer.parseInt(rest.substring(0, rest.indexOf(':')));
					pendingFile = sourceFile.getPath();
				}
			}
		}
		// Only files that exist count. Null keeps the caller without a C source map.
		return found ? map : null;
	}
	
	public static List<SourceLine> readLines(File file, int[] memory, java.util.Map<String, List<Symbols.Symbol>> symbolsByName,
	        Map<List<Symbols.Symbol>> symbols, SectionProvider sectionProvider, ExpressionEvaluator evaluator) throws IOException {
		List<SourceLine> list = new ArrayList<>();
		if (file.getName().toLowerCase().endsWith(".lst")) {
			Z80Assembler assembler = new Z80Assembler(evaluator) {
				final Pattern pattern = Pattern.compile("\"([^\"])\"");
				
				@Override
				public Z80Instruction assemble(String s) throws ParseException {
					// A one-character string such as "A" becomes 'A', and a quoted apostrophe
					// becomes $27. "low " and "high " become the < and > operators.
					return super.assemble(pattern.matcher(s).replaceAll("'$1'").replace("'''", "$27")
					        .replace("low ", "<").replace("high ", ">"));
				}
			};
			symbols.clear();
			Symbols.loadLSTSymbols(file, symbols);
			symbolsByName.clear();
			Symbols.getSymbolsByName(symbols, symbolsByName);
			SjasmParser.ParseResult result = SjasmParser.readLines(file, assembler, evaluator);
			for (Exception e : result.getExceptions()) {
				e.printStackTrace(ERROR_STREAM);
			}
			readSjasmLines(list, memory, new BitSet(), result, symbolsByName, symbols);
			DisassemblerSourceMap disassemblerSourceMap = new DisassemblerSourceMap(memory.length);
			List<? extends Z80SourceLine> lines = result.getLines();
			// Parsed lines and output lines are paired by index, up to the shorter list.
			int min = Math.min(list.size(), lines.size());
			for (int i = 0; i < min; i++) {
				disassemblerSourceMap.addMapping(lines.get(i), list.get(i));
			}
			sourceMap = disassemblerSourceMap;
		} else if (file.getName().toLowerCase().endsWith(".map")) {
			Pattern dollarLabelPattern = Pattern.compile("(\\d+)\\$");
			Pattern decimalNumberPattern = Pattern.compile("#(\\d+)");
			Z80Assembler assembler = instance instanceof LR35902Disassembler ? new LR35902Assembler(evaluator) {
				final Pattern ldHLpattern = Pattern.compile("ldhl\\s+sp,\\s*(.*)|lda\\s+HL,\\s*(\\d+)\\(SP\\)");
				
				@Override
				public Z80Instruction assemble(String s) throws ParseException {
					// "#0x" becomes "$" before the decimal pattern runs, so hex immediates are not
					// read as decimal. "ldhl sp,n" and "lda HL,n(SP)" become "ld hl, sp+n", and a
					// local label "12$" becomes "_12".
					return super.assemble(decimalNumberPattern.matcher(dollarLabelPattern.matcher(ldHLpattern.matcher(s.replace("#0x",
					        "$")).replaceAll("ld hl, sp+$1$2")).replaceAll("_$1")).replaceAll("$1"));
				}
			} : new Z80Assembler(evaluator) {
				final Pattern ixIYpattern = Pattern.compile("(-?\\d+) \\((ix|iy)\\)");
				
				@Override
				public Z80Instruction assemble(String s) throws ParseException {
					// An index operand like "-4 (ix)" is rewritten to "(ix+-4)".
					return super.assemble(dollarLabelPattern.matcher(ixIYpattern.matcher(s.replace("#0x", "$"))
					        .replaceAll("\\($2+$1\\)")).replaceAll("_$1"));
				}
			};
			for (File linkedFile : loadSDCCMapLinkedFiles(file)) {
				String linkedPath = linkedFile.getPath();
				int extensionIndex = linkedPath.lastIndexOf('.');
				if (extensionIndex >= 0) {
					String asmName = linkedPath.substring(0, extensionIndex) + ".asm";
					File asmFile = new File(file.getParentFile(), asmName);
					// The .asm file is looked for next to the map file, then in its parent, then
					// in the grandparent.
					if (!asmFile.exists() && file.getParentFile() != null) {
						asmFile = new File(file.getParentFile().getParentFile(), asmName);
					}
					if (!asmFile.exists() && file.getParentFile() != null && file.getParentFile().getParentFile() != null) {
						asmFile = new File(file.getParentFile().getParentFile().getParentFile(), asmName);
					}
					if (asmFile.exists()) {
						WLAParser.ParseResult result = WLAParser.readLines(asmFile, assembler, evaluator);
						for (Exception e : result.getExceptions()) {
							e.printStackTrace(ERROR_STREAM);
						}
						readLines(-1, new ParsingState(list, memory, symbolsByName, sectionProvider, result, true));
					}
				}
			}
			if (sourceMap == null) {
				sourceMap = createCSourceMap(file.getParentFile(), list);
			}
		} else {
			Z80Assembler assembler = instance instanceof LR35902Disassembler ? new LR35902Assembler(evaluator) {
				@Override
				public Z80Instruction assemble(String s) throws ParseException {
					return super.assemble(s.replace('[', '(').replace(']', ')'));
				}
			} : new Z80Assembler(evaluator) {
				@Override
				public Z80Instruction assemble(String s) throws ParseException {
					return super.assemble(s.replace('[', '(').replace(']', ')').replace("$-", "-"));
				}
			};
			Z80ParseResult result = instance instanceof LR35902Disassembler
			        ? GBParserMultiplexer.readLines(file, assembler, evaluator)
			        : WLAParser.readLines(file, assembler, evaluator);
			for (Exception e : result.getExceptions()) {
				e.printStackTrace(ERROR_STREAM);
			}
			ParsingState state = new ParsingState(list, memory, symbolsByName, sectionProvider, result, false);
			readLines(-1, state);
			// Failing to place free sections is ignored, and the source map is still built.
			try {
				state.mapFreeSections();
				state.mapSuperFreeSections();
			} catch (IllegalStateException e) {
			}
			sourceMap = state.createSourceMap();
			state.resolveUndeterminedRepts();
			adjustSymbols(symbols, result.getROMBankMap());
		}
		instance.analyzeTables(memory, defaultRamRomMap);
		return list;
	}
	
	private static void adjustSymbols(Map<List<Symbols.Symbol>> symbols, ROMBankMap romBankMap) {
		if (romBankMap == null) {
			return;
		}
		for (int address : symbols.keySet()) {
			List<Symbols.Symbol> list = symbols.get(address);
			Symbols.Symbol symbol = list.get(0);
			// Only addresses below 0xC000 are banked and resolved. An unknown bank throws and
			// leaves the symbol where it is.
			if (symbol.getAddress() < 49152) {
				try {
					int resolvedAddress = romBankMap.resolveAddress(symbol.getBank(), symbol.getAddress());
					if (resolvedAddress != address) {
						symbols.remove(address);
						symbols.put(resolvedAddress, list);
					}
				} catch (ArrayIndexOutOfBoundsException e) {
				}
			}
		}
	}
	
	private static void adjustMsxDiskSymbol(String label, RamRomMap romMap, Map<List<Symbols.Symbol>> symbols,
	        java.util.Map<String, List<Symbols.Symbol>> symbolsByName) {
		if (romMap == null) {
			return;
		}
		try {
			List<Symbols.Symbol> list = symbolsByName.get(label);
			if (list != null) {
				Symbols.Symbol symbol = list.get(0);
				int romAddress = romMap.toRomAddress(instance.mapRAMaddress(symbol.getAddress()));
				if (romAddress != Integer.MIN_VALUE && romAddress != symbol.getAddress()) {
					Symbols.Symbol adjusted = new Symbols.Symbol(-1, romAddress, symbol.getLabel(),
					        symbol.getComment());
					// The adjusted symbol gets bank -1 and replaces the old one in both the
					// by-name list and the by-address list.
					list.set(0, adjusted);
					// The address key uses the same bank folding as the CDB mapping: bank 3 with
					// 0x4567 gives 0xC000 | 0x0567 = 0xC567.
					List<Symbols.Symbol> symbolsAtAddress = symbols.get(symbol.getAddress() >= 49152 ? symbol.getAddress()
					        : symbol.getBank() * 16384 | symbol.getAddress() & 0x3fff);
					symbolsAtAddress.set(symbolsAtAddress.indexOf(symbol), adjusted);
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
	}
	
	private static void readSjasmLines(List<SourceLine> list, int[] memory, BitSet mapped, SjasmParser.ParseResult result,
	        java.util.Map<String, List<Symbols.Symbol>> symbolsByName, Map<List<Symbols.Symbol>> symbols) {
		RamRomMap romMap = null;
		String pendingLabel = null;
		// This is a one-element array so the anonymous RamRomMap below can see later updates to
		// the offset; a captured local must be effectively final.
		int[] pointerOffset = new int[1];
		BitSet labelAddresses = new BitSet();
		boolean orgSeen = false;
		int nextAddress = 256;
		List<? extends Z80SourceLine> lines = result.getLines();
		for (int index = 0; index < lines.size(); index++) {
			Z80SourceLine line = lines.get(index);
			if (line.getSize() >= 0) {
				String text = line.toString();
				// strip leading labels, remembering the last one
				do {
					// A missing quote makes indexOf return -1, which the mask turns into
					// Integer.MAX_VALUE, so a colon counts as a label end only when it comes
					// before the first quote or there is no quote.
					int colon = (text.indexOf('"') & 0x7fffffff) > text.indexOf(':') ? text.indexOf(':') : -1;
					String label = colon > 0 && Character.isJavaIdentifierPart(text.charAt(colon - 1)) ? text.substring(0, colon) : "";
					if (label.isEmpty()) {
						break;
					}
					int pos = Math.max(colon, label.length());
					pendingLabel = label;
					while (pos < text.length() && ": \t".indexOf(text.charAt(pos)) >= 0) {
						pos++;
					}
					text = text.substring(pos);
				} while (text.indexOf(':') > 0 && Character.isJavaIdentifierPart(text.charAt(text.indexOf(':') - 1)));
				if (text.trim().toLowerCase().startsWith("org")) {
					orgSeen = true;
				}
				if (line.getSize() > 0) {
					int address = line.getAddress();
					if (msx_2 && dummyCartridge instanceof MSXDisk) {
						if (romMap == null) {
							FAT fat = new MemoryFAT(12, memory);
							try {
								for (filesystem.File diskFile : fat.listFiles()) {
									// A disk file is chosen only when the bytes of this line match
									// at file offset 0 and the next line's bytes match right after
									// them.
									if (diskFile.getSize() > 0 && line.startsWith(memory, diskFile.mapAddress(0))
									        && lines.get(index + 1).startsWith(memory, diskFile.mapAddress(line.getSize()))) {
										romMap = new RamRomMap() {
											@Override
											public int toRomAddress(int ramAddress) {
												// RAM addresses below 0x4000 and from 0xC000 to
												// 0xC0FF have no file position and map to
												// Integer.MIN_VALUE.
												if (ramAddress >= 16384 && (ramAddress < 49152 || ramAddress >= 49408)) {
													try {
														// The file offset is pointerOffset plus the mapped
														// RAM address minus 256, the same value nextAddress
														// starts from.
														return diskFile.mapAddress(pointerOffset[0]
														        + Z80Disassembler.instance.mapRAMaddress(ramAddress) - 256);
													} catch (IOException e) {
														e.printStackTrace();
														return Integer.MIN_VALUE;
													}
												}
												return Integer.MIN_VALUE;
											}
											
											@Override
											public int toRamAddress(int romAddress) {
												throw new UnsupportedOperationException();
											}
										};
										break;
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// If no disk file matches, all output is replaced by one message line and
						// parsing stops.
						if (romMap == null) {
							list.clear();
							list.add(new SourceLine("; Failed to locate corresponding file in dsk image."));
							return;
						}
						if (orgSeen) {
							// After an org, the offset changes by the gap between where the
							// previous line ended and the new origin, so the new origin continues
							// the file where the previous block stopped.
							pointerOffset[0] += nextAddress - line.getAddress();
							orgSeen = false;
						}
						if (pendingLabel != null) {
							adjustMsxDiskSymbol(pendingLabel, romMap, symbols, symbolsByName);
						}
						address = romMap.toRomAddress(instance.mapRAMaddress(line.getAddress()));
					} else {
						romMap = defaultRamRomMap;
					}
					// The mapped set lets the first source line that places bytes at an address
					// keep them; later lines over those bytes are kept as plain text.
					if (address >= 0 && !mapped.get(address)) {
						nextAddress = line.getAddress() + line.getSize();
						if (pendingLabel != null) {
							addLabel(address);
							labelAddresses.set(address);
						} else {
							removeLabel(address);
						}
						pendingLabel = null;
						Z80Instruction instruction = getInstruction(address);
						Z80Instruction parsedInstruction = line.getInstruction();
						if (parsedInstruction != null) {
							if (instruction == null) {
								forceSetInstruction(address, parsedInstruction, memory, romMap);
								instruction = getInstruction(address);
							}
							if (instruction == null || !line.startsWith(memory, address)) {
								ERROR_STREAM.println("Mismatched instruction at " + Integer.toHexString(address) + " in "
								        + line + ": " + instruction + " != " + parsedInstruction);
								list.add(new SourceLine(line.toString()));
								continue;
							}
							list.add(new SourceLine(address, line.toString(), instruction));
						} else {
							forceSetData(address, line.getSize(), romMap);
							if (!line.startsWith(memory, address)) {
								ERROR_STREAM.println("Mismatched byte at " + Integer.toHexString(address) + " in " + line
								        + ": " + (address < memory.length ? Integer.toHexString(memory[address]) : "EOF")
								        + " != " + Integer.toHexString(line.getFirstByte()));
								list.add(new SourceLine(line.toString()));
								continue;
							}
							list.add(new SourceLine(address, line.getSize(), line.toString()));
						}
						mapped.set(address, address + line.getSize());
						continue;
					}
				}
				list.add(new SourceLine(line.toString()));
			} else {
				list.add(new SourceLine(line.toString()));
			}
		}
		// Labels collected while placing lines are applied again once all lines are placed.
		for (int labelAddress = labelAddresses.nextSetBit(0); labelAddress >= 0; labelAddress = labelAddresses.nextSetBit(labelAddress + 1)) {
			addLabel(labelAddress);
		}
		pointerOffset[0] = 0;
	}
	
	private static void readLines(int address, ParsingState state) {
		List<? extends Z80SourceLine> lines = state.parseResult.getLines();
		int size = lines.size();
		for (int index = 0; index < size; index++) {
			address = readLine(state, lines.get(index), address, index);
			// The parse result must not grow while it is read. Outside SDCC, each parsed line must
			// add exactly one output line. SDCC skips that check because several .asm files append
			// to the same list.
			if (lines.size() != size || !state.sdcc && index + 1 != state.lines.size()) {
				throw new ConcurrentModificationException();
			}
		}
		for (int labelAddress = state.labels.nextSetBit(0); labelAddress >= 0; labelAddress = state.labels.nextSetBit(labelAddress
		        + 1)) {
			addLabel(labelAddress);
		}
	}

	/**
	 * Returns the address for the next line; -1 means it is undetermined.
	 */
	private static int readLine(ParsingState state, Z80SourceLine line, int address, int undeterminedLines) {
		final var defaultRamRomMap = Z80Disassembler.defaultRamRomMap;
		final var lines = state.lines;
		final var symbols = state.symbols;
		final var sectionProvider = state.sectionProvider;
		final var romBankMap = state.romBankMap;
		final var labels = state.labels;
		final var mapped = state.mapped;
		final var memory = state.memory;
		final var parseResult = state.parseResult;
		final var parsedLines = parseResult.getLines();
		final var sdcc = state.sdcc;
		final char childLabelChar = parseResult.getDialect().getChildLabelChar();

		if (line.getSize() < 0) {
			lines.add(new SourceLine(line.toString()));
			return address;
		}

		final String origLine = line.toString();
		// A quote before the first ';' means that semicolon may be inside a string, so the comment
		// is taken to start at the first ';' after the last quote.
		int comment = origLine.indexOf('"') >= 0 & origLine.indexOf('"') < origLine.indexOf(';') ? origLine.indexOf(';', origLine.lastIndexOf('"') + 1)
				: origLine.indexOf(';');
		String remLine = (comment >= 0 ? origLine.substring(0, comment) : origLine).trim();

		if (remLine.isEmpty()) {
			lines.add(new SourceLine(origLine));
			return address;
		}

		// For .DSTRUCT only the instance name is kept, so it is handled as a label below.
		if (remLine.charAt(0) == '.' && remLine.length() > 1 && Character.toUpperCase(remLine.charAt(1)) == 'D')
			if (remLine.toUpperCase().startsWith(".DSTRUCT")) {
				remLine = remLine.split("\\s+")[1];
				state.withinDstruct = true;
			}

		// Directives skip label handling unless '.' is the child-label character.
		if (remLine.charAt(0) == '.' && remLine.charAt(0) != childLabelChar) {
			// do nothing
		} else {
			// A label recorded at this address is dropped unless the line just before was also a
			// label.
			if (hasLabel(address) && !state.prevWasLabel)
				removeLabel(address);
			final boolean isChild = remLine.charAt(0) == childLabelChar;
			if (isChild)
				remLine = state.resolveChildLabel(remLine);
			final boolean undetermined = address < 0;
			// Loops so several labels on one line are each consumed.
			search: for (;;) {
				int labelIdx = -1;
				String text = WLAParser.parseLabel(remLine).toString();
				if (remLine.length() > text.length() && remLine.charAt(text.length()) == ':')
					labelIdx = text.length();
				// A label is kept only if a colon follows an identifier character, or if it starts
				// with '+' or '-'.
				if (!(labelIdx > 0 && Character.isJavaIdentifierPart(remLine.charAt(labelIdx - 1))
						|| text.length() > 0 && "+-".indexOf(text.charAt(0)) >= 0))
					text = "";
				List<Symbols.Symbol> symbolList = null;
				// Without a colon-terminated label, a line without spaces is looked up whole as a
				// bare label name; sdcc names are cut to 32 characters.
				if (!text.isEmpty() || remLine.indexOf(' ') >= 0)
					symbolList = symbols.get(sdcc && text.length() > 32 ? text.substring(0, 32) : text);
				else
					symbolList = symbols.get(remLine);
				if (symbolList == null && text.isEmpty())
					break;
				if (!isChild)
					state.setPrevLabel(0 < text.length() ? text : remLine);
				else
					state.pushChildLabel(0 < text.length() ? text : remLine);
				if (symbolList != null && symbolList.size() > 1)
					state.lastAmbiguousLabel = 0 < text.length() ? text : remLine;
				else
					state.lastAmbiguousLabel = null;
				int addr;
				Symbols.Symbol selectedSymbol = symbolList != null && symbolList.size() == 1 ? symbolList.get(0) : null;
				state.addrBeforeChangeByLabel = -1;
				if (selectedSymbol != null) {
					// The symbol's address is used only with a bank map, and not for '_' labels in
					// a discarded section unless sdcc; the old address is kept for the check at
					// the first instruction.
					if (romBankMap != null && (sdcc || !state.sectionDiscarded || selectedSymbol.getLabel().charAt(0) != '_')) {
						state.addrBeforeChangeByLabel = address;
						address = romBankMap.resolveAddress(selectedSymbol.getBank(), selectedSymbol.getAddress());
						state.sectionDiscarded = false;
					}
					labels.clear();
					addr = Math.max(labelIdx, selectedSymbol.getLabel().length());
				} else
					addr = Math.max(labelIdx, text.length());
				if (address >= 0) {
					addLabel(address);
					labels.set(address);
					state.prevWasLabel = true;
				}
				// skip the colon and whitespace after the label
				while (addr < remLine.length() && ": \t".indexOf(remLine.charAt(addr)) >= 0)
					addr++;
				remLine = remLine.substring(addr);
				if (remLine.indexOf(':') > 0)
					text = remLine.substring(0, remLine.indexOf(':'));
				else
					break;
				// Ends when the text before the next colon does not end like a label.
				if (!(Character.isJavaIdentifierPart(text.charAt(text.length() - 1)) || "+-".indexOf(text.charAt(text.length() - 1)) >= 0))
					break search;
			}
			// A label fixed the address after undetermined lines, so those lines are placed
			// backwards from it while their bytes match and are unmapped. Example: label at 0x200
			// after lines of size 3 then 2 gives 0x1FB and 0x1FE. Stops at a section, org or bank
			// line or a placed line; indices in lines and parsedLines must correspond.
			if (!sdcc && !state.beginningOfSection && address >= 0 && !mapped.get(address) && undetermined) {
				int undeterminedAddress = address;
				for (int i = undeterminedLines - 1; i >= 0; i--) {
					Z80SourceLine rl = parsedLines.get(i);
					String _line = rl.toString().trim().toUpperCase();
					if (_line.startsWith(".SECTION") || _line.startsWith(".ORG") || _line.startsWith(".BANK") || _line.startsWith("SECTION"))
						break;
					if (rl.getSize() > 0) {
						undeterminedAddress -= rl.getSize();
						SourceLine l = lines.get(i);
						if (l.getAddress() >= 0 || undeterminedAddress < 0 || mapped.get(undeterminedAddress) || !rl.startsWith(memory, undeterminedAddress))
							break;
						lines.set(i, new SourceLine(undeterminedAddress, rl.getSize(), l.line, rl.getInstruction()));
						if (rl.getInstruction() != null) {
							forceSetInstruction(undeterminedAddress, rl.getInstruction(), memory, defaultRamRomMap);
						} else if (isCode(undeterminedAddress)) {
							forceSetData(undeterminedAddress, rl.getSize(), defaultRamRomMap);
						}
						mapped.set(undeterminedAddress, undeterminedAddress + rl.getSize());
					}
				}
			}
			if (remLine.isEmpty()) {
				lines.add(new SourceLine(origLine));
				return address;
			}
			// A line with bytes past the end of memory is reported and left unplaced.
			if (line.getSize() > 0 && address >= memory.length) {
				ERROR_STREAM.println("Mismatched line exceeded memory: " + origLine);
				lines.add(new SourceLine(origLine));
				return address;
			}
		}
		state.prevWasLabel = false;
		if (!state.sdccDataArea && line.getSize() > 0) {
			// The label moved the address back onto mapped bytes that match this line only at the
			// new address, so recent lines ending at or after it lose their placement.
			if (address >= 0 && state.addrBeforeChangeByLabel > address && mapped.get(address) && !line.startsWith(memory, state.addrBeforeChangeByLabel)
					&& line.startsWith(memory, address))
				for (int i = undeterminedLines - 1; i >= 0; i--) {
					SourceLine sl = lines.get(i);
					if (sl.getSize() > 0) {
						if (sl.getAddress() + sl.getSize() < address)
							break;
						lines.set(i, new SourceLine(sl.line));
						mapped.clear(sl.getAddress(), sl.getAddress() + sl.getSize());
					}
				}
			state.addrBeforeChangeByLabel = -1;
			// With several symbols of the last label's name, the address is taken only when
			// exactly one candidate's bytes match this instruction.
			if (address < 0
					&& state.lastAmbiguousLabel != null && line.getInstruction() != null && romBankMap != null) {
				String prevLabel = state.lastAmbiguousLabel;
				int newAddr = -1;
				int found = 0;
				for (Symbols.Symbol symbol : symbols.get(sdcc && prevLabel.length() > 32 ? prevLabel.substring(0, 32) : prevLabel)) {
					int tmp = romBankMap.resolveAddress(symbol.getBank(), symbol.getAddress());
					if (line.startsWith(memory, tmp)) {
						newAddr = tmp;
						found++;
					}
				}
				if (found == 1)
					address = newAddr;
				state.lastAmbiguousLabel = null;
			}
			state.beginningOfSection = false;
			if (address >= 0 && !mapped.get(address)) {
				Z80Instruction ins = getInstruction(address);
				if (line.getInstruction() != null) {
					if (ins == null) {
						forceSetInstruction(address, line.getInstruction(), memory, defaultRamRomMap);
						ins = getInstruction(address);
					}
					// Accepted when the opcodes are equal, or when the line's opcode is 0xC7 and
					// memory holds any RST (opcode & 0xFFC7 == 0xC7).
					if ((ins == null || ins.getOpCode() != line.getInstruction().getOpCode())
							&& (ins == null || (ins.getOpCode() & 0xFFC7) != 0xC7 || line.getInstruction().getOpCode() != 0xC7)) {
						// On LR35902 the source may use the absolute load (0xFA/0xEA) where memory
						// holds the 0xFF00-page form (0xF0/0xE0); memory's instruction is kept and
						// the address advances by its size.
						if (instance instanceof LR35902Disassembler && ins != null
								&& (line.getInstruction().getOpCode() == 0xFA && ins.getOpCode() == 0xF0
								|| line.getInstruction().getOpCode() == 0xEA && ins.getOpCode() == 0xE0)) {
							lines.add(new SourceLine(address, line.toString(), ins));
							mapped.set(address, address + ins.getSize());
							state.prevWasMismatched = false;
							return address + ins.getSize();
						} else if (instance instanceof LR35902Disassembler && ins != null && ins.getOpCode() == 0) {
							Z80Instruction tmp = getInstruction(address - 1);
							if (tmp != null && tmp.getOpCode() == 0)
								tmp = getInstruction(address - 2);
							if (tmp != null && (tmp.getOpCode() == 0x10 || tmp.getOpCode() == 0x76)) {
								int idx = lines.size() - 1;
								while (idx >= 0 && (lines.get(idx).getInstruction() == null
										|| lines.get(idx).getInstruction().getOpCode() == 0)
										)
									idx--;
								SourceLine sl = lines.get(idx);
								if (sl.getInstruction().getOpCode() == 0x10 || sl.getInstruction().getOpCode() == 0x76) {
									int sz = ins.getSize();
									lines.set(idx, new SourceLine(sl.getAddress(), sl.getSize() + sz, sl.toString(), sl.getInstruction()));
									for (int i = idx + 1; i < lines.size(); i++) {
										SourceLine sl2 = lines.get(i);
										if (sl2.getSize() > 0)
											lines.set(i, new SourceLine(sl2.getAddress() + sz, sl2.getSize(), sl2.toString(), sl2.getInstruction()));
									}
									mapped.set(address);
									state.prevWasMismatched = false;
									return readLine(state, line, address + sz, undeterminedLines);
								}
							}
						}
						ERROR_STREAM.println("Mismatched instruction at " + Integer.toHexString(address) + " in " + line + ": " + ins + " != " + line.getInstruction());
						// A second mismatch in a row makes the address undetermined (-1) instead
						// of guessing further.
						if (state.prevWasMismatched) {
							state.prevWasMismatched = false;
							lines.add(new SourceLine(line.toString()));
							return -1;
						}
						state.prevWasMismatched = true;
						lines.add(new SourceLine(line.toString()));
						// After a first mismatch the address still advances, by memory's
						// instruction size if there is one, else by the line's size.
						return address + (ins != null ? ins.getSize() : line.getSize());
					}
					lines.add(new SourceLine(address, line.toString(), ins));
				} else {
					forceSetData(address, line.getSize(), defaultRamRomMap);
					if (line.startsWith(memory, address)) {
						lines.add(new SourceLine(address, line.getSize(), line.toString()));
					} else {
						ERROR_STREAM.println("Mismatched byte at " + Integer.toHexString(address) + " in " + origLine + ": "
								+ (address < memory.length ? Integer.toHexString(memory[address]) : "EOF") + " != " + Integer.toHexString(line.getFirstByte()));
						if (state.prevWasMismatched) {
							state.prevWasMismatched = false;
							lines.add(new SourceLine(line.toString()));
							return -1;
						}
						// On LR35902 mismatches within 0x104..0x14F never count toward the
						// consecutive-mismatch limit.
						if (!(instance instanceof LR35902Disassembler) || address < 0x104 || address >= 0x150)
							state.prevWasMismatched = true;
						lines.add(new SourceLine(line.toString()));
						return address + line.getSize();
					}
				}
				mapped.set(address, address + line.getSize());
				state.prevWasMismatched = false;
				return address + line.getSize();
			}
		}
		// PUSHS saves the address and POPS restores it.
		if (Character.toUpperCase(remLine.charAt(0)) == 'P') {
			if ("POPS".equalsIgnoreCase(remLine))
				address = state.returnOrg;
			else if ("PUSHS".equalsIgnoreCase(remLine))
				state.returnOrg = address;
		}
		if (remLine.charAt(0) == '.' || Character.toUpperCase(remLine.charAt(0)) == 'S') {
			String text = remLine.toUpperCase();
			if (Character.toUpperCase(remLine.charAt(0)) == 'S') {
				if (text.startsWith("SECTION")) {
					address = -1;
					int rom0;
					if (sectionProvider != null && remLine.indexOf('"') + 1 > 0) {
						remLine = remLine.substring(remLine.indexOf('"') + 1);
						if (remLine.indexOf('"') >= 0)
							address = sectionProvider.getSectionAddress(remLine.substring(0, remLine.indexOf('"')));
					}
					if (address < 0 && (rom0 = text.indexOf("ROM0")) >= 0) {
						// Masking with Integer.MAX_VALUE turns a missing comma (-1) into
						// 0x7FFFFFFF, so an address in brackets still counts when no comma follows
						// ROM0.
						int idx = text.indexOf(',', rom0) & Integer.MAX_VALUE, bracket = text.indexOf('[', rom0);
						if (bracket >= 0 && bracket < idx) {
							String addrText = text.substring(bracket + 1, text.indexOf(']'));
							// '$' marks hex, so "$0150" gives 336.
							if (addrText.charAt(0) == '$')
								address = Integer.parseInt(addrText.substring(1), 16);
							else
								address = Integer.parseInt(addrText);
						}
					}
				}
			} else if (state.returnOrg >= 0 && text.startsWith(".ENDS")) {
				address = state.returnOrg;
				state.returnOrg = -1;
			} else if (text.startsWith(".SECTION")) {
				state.beginningOfSection = true;
				state.sectionDiscarded = true;
				if (text.contains("RETURNORG"))
					state.returnOrg = address;
				if (!text.contains("FORCE") && !text.contains("OVERWRITE"))
					address = -1;
			} else if (text.startsWith(".AREA")) {
				address = -1;
				state.sdccDataArea = text.contains("DATA");
			} else if (text.startsWith(".RAMSECTION")) {
				address = -1;
			} else if (text.startsWith(".STRUCT")) {
				address = -1;
			} else if (text.startsWith(".ENDR")) {
				return resolveUndeterminedRept(state, origLine, address);
			} else if (text.startsWith(".ENDST")) {
				state.withinDstruct = false;
			} else if (".ASCIITABLE".equals(text)) {
				address = -1;
			} else if (text.startsWith(".BANK")) {
				state.bank = line.getFirstByte();
			} else if (text.startsWith(".ORG")) {
				int tmp = line.getFirstByte();
				// Only origins below 0xC000 are honoured; a bank outside the map also yields -1.
				if (tmp >= 0 && tmp < 0xC000)
					try {
						address = romBankMap == null ? tmp : romBankMap.resolveAddress(state.bank, tmp);
					} catch (ArrayIndexOutOfBoundsException e) {
						address = -1;
					}
				else
					address = -1;
			}
		}
		lines.add(new SourceLine(origLine));
		return address;
	}

	/**
	 * Makes memory at address decode as an instruction: instructions starting up to 4 bytes before
	 * it or overlapping its bytes are undone first.
	 */
	private static void forceSetInstruction(final int address, Z80Instruction set, int[] memory,
			RamRomMap defaultRamRomMap) {
		Z80Instruction ins = getInstruction(address);
		if (ins != null) {
			return;
		}
		if (isCode(address)) {
			int ofs = 1;
			while (ofs <= 4) {
				ins = getInstruction(address - ofs);
				if (ins != null) {
					for (int i = 0; i < ins.getSize(); i++) {
						code[address - ofs + i] = 1;
					}
					undoCode(address - ofs, defaultRamRomMap);
					break;
				} else {
					ofs++;
				}
			}
		}
		for (int i = 0; i < set.getSize(); i++) {
			if (isCode(address + i)) {
				int ofs = 0;
				while (ofs < 4) {
					ins = getInstruction(address + i);
					if (ins != null) {
						break;
					} else {
						i--;
						ofs++;
					}
				}
				ins = getInstruction(address + i);
				for (int j = 0; j < ins.getSize(); j++)
					code[address + i + j] = 1;
				undoCode(address + i, defaultRamRomMap);
				i += ins.getSize() - 1;
			}
		}
		setCode(memory, defaultRamRomMap, address);
	}

	/**
	 * Undoes every instruction overlapping the size bytes from address, so the range can be
	 * treated as data.
	 */
	private static void forceSetData(int address, int size, RamRomMap defaultRamRomMap) {
		for (int i = 0; i < size; i++) {
			if (isCode(address + i)) {
				int ofs = 0;
				Z80Instruction ins;
				while (ofs < 4) {
					ins = getInstruction(address + i);
					if (ins != null) {
						break;
					} else {
						i--;
						ofs++;
					}
				}
				ins = getInstruction(address + i);
				for (int j = 0; j < ins.getSize(); j++)
					code[address + i + j] = 1;
				undoCode(address + i, defaultRamRomMap);
				i += ins.getSize() - 1;
			}
		}
	}

	/**
	 * Matches the body after the last .REPT/.REPEAT against memory repeatedly until an opcode
	 * differs; the matched lines replace the body at the .ENDR index, and both directive lines are
	 * commented out.
	 */
	private static int resolveUndeterminedRept(ParsingState state, String line, int address) {
		final var lines = state.lines;
		final var mapped = state.mapped;
		List<SourceLine> replaceWith = new ArrayList<>();
		int i = lines.size() - 1;
		for (; i > 0; i--) {
			String text = lines.get(i).toString().trim().toUpperCase();
			if (text.startsWith(".REPT") || text.startsWith(".REPEAT")) {
				break;
			}
		}
		i++;
		boolean done = false;
		while (!done) {
			int j = i;
			while (!done && j < lines.size()) {
				Z80Instruction ins1 = getInstruction(address);
				Z80Instruction ins2 = lines.get(j).getInstruction();
				if (ins1 != null && ins2 != null && ins1.getOpCode() == ins2.getOpCode()) {
					replaceWith.add(new SourceLine(address, lines.get(j).toString(), ins1));
					mapped.set(address, address + lines.get(j).getSize());
					address += lines.get(j).getSize();
				} else {
					done = true;
				}
				j++;
			}
		} // while
		lines.set(i - 1, new SourceLine(";" + lines.get(i - 1).toString()));
		if (!replaceWith.isEmpty()) {
			state.putUndeterminedRept(lines.size(), replaceWith);
		}
		lines.add(new SourceLine(";" + line));
		return address;
	}
    
    /**
     * Takes the exposed disassembler data and parameters to generate the Lists
     * 
     * @param bytes byte data to disasssemble
     * @param memoryMap object that manages the mapping of addresses
     * @param symbols symbol table for the disassembly
     * @param portNames names of particular ports
     * @param sectionProvider provider of ROM sections, or null to write banks
     * @param dataBlockSize maximum size of a data block to write out as data lines
     * @param dsbBlockSize runs of the same byte longer than this are written as a repeated data line
     * @param createLinkFile whether to generate a link file
     * @param codeLabelFormat format to use for code labels
     * @param dataLabelFormat format to use for ROM data labels
     * @param ramLabelFormat format to use for RAM labels
     * @param sramLabelFormat format to use for SRAM labels
     * @param portLabelFormat format to use for port labels
     * @param anonymousLabels whether the use of anonymous labels has been selected
     * @param uppercaseMnemonics whether the use of uppercase mnemonics has been selected
     * @return the generated source lines
     */
    public static List<SourceLine> generateLines(final int bytes[],
                                                 RamRomMap memoryMap,
                                                 final Map<List<Symbols.Symbol>> symbols,
                                                 final Map<String> portNames,
                                                 final SectionProvider sectionProvider,
                                                 final int dataBlockSize,
                                                 final int dsbBlockSize,
                                                 final boolean createLinkFile,
                                                 final String codeLabelFormat,
                                                 final String dataLabelFormat,
                                                 final String ramLabelFormat,
                                                 final String sramLabelFormat,
                                                 final String portLabelFormat,
                                                 final boolean anonymousLabels,
                                                 final boolean uppercaseMnemonics) {
        
        // check for no loaded RAM/ROM map
        if (memoryMap == null)
            memoryMap = Z80Disassembler.defaultRamRomMap;
        
        // reference the correct instance of the assembler dialect and set other config
        dialect = Emulicious.getSelectedAssemblerDialect();
        MAX_DATA_BLOCK_SIZE = dataBlockSize;
        CREATE_LINK_FILE = createLinkFile;
        FORMAT_CODE_LABEL = codeLabelFormat;
        FORMAT_DATA_LABEL = dataLabelFormat;
        FORMAT_RAM_LABEL = ramLabelFormat;
        FORMAT_SRAM_LABEL = sramLabelFormat;
        FORMAT_PORT_LABEL = portLabelFormat;
        USE_ANONYMOUS_LABELS = anonymousLabels && dialect.supportsAnonymousLabels();
        USE_UPPERCASE_MNEMONICS = uppercaseMnemonics;
        DSB_DATA_BLOCK_SIZE = dsbBlockSize;
        
        // check for the SEGA mapper
        boolean mapper = Z80Disassembler.dummyCartridge instanceof SMSCartridge && ((SMSCartridge) Z80Disassembler.dummyCartridge).hasSEGAbranding();
        
        // The SEGA mapper layout is used only when every slot from index 2 upward holds bank 2 or
        // higher, and then slot 1 is set to bank 1. This writes into the shared slots array, so
        // the change persists into later calls.
        for (int i = 2; i < slots.length && mapper; i++) {
            if (slots[i] < 2)
                mapper = false;
        }
        
        if (mapper && slots.length > 1)
            slots[1] = 1;
        
        // the disassembler may be called multiple times, so clear the data blocks
        dataBlocks.clear();
        
        final ArrayList<SourceLine> lines = new ArrayList<SourceLine>();
        
        // begin adding disasm data in order
        lines.add(SourceLine.DISASSEMBLY_HEAD_COMMENT);
        dialect.writeHeader(lines, bytes, mapper);
        dialect.writeRAMdefinitions(lines, symbols, sectionProvider, Z80Disassembler.ramSeen, Z80Disassembler.sramSeen, Z80Disassembler.ramSizes, Z80Disassembler.sramSizes, ramLabelFormat, sramLabelFormat);
        dialect.writePortDefinitions(lines, portNames, Z80Disassembler.portSeen, portLabelFormat);
        
        // the current address
        int i = 0;
        
        // used to track address in ranges like the data blocks
        int start = 0;
        int end = 0;
        
        boolean pointerTable = false;
        
        State state = null;
        Address indexedBy = null;
        
        // Jump and pointer tables share one start index. A pointer table starting where a jump
        // table starts replaces it in the map.
        final BitSet jumpTableStarts = new BitSet();
        final HashMap<Table> jumpTablesByStart = new HashMap<Table>();
        
        
        // add the keys of the jump table starts to the sorted map by table start                
        for (final Table table: jumpTables) {
            jumpTablesByStart.put(table.start, table);
            jumpTableStarts.set(table.start);
        }
        
        // add the keys of the pointer table starts to the sorted map by table start                
        for (final Table table: pointerTables) {
            jumpTablesByStart.put(table.start, table);
            jumpTableStarts.set(table.start);
        }
        
        // get the MSX cartridge header address as a special case
        final int headerAddress;
        // only check for an MSX header if this is not an MSX disk
        if (Z80Disassembler.dummyCartridge instanceof MSXCartridge && !(Z80Disassembler.dummyCartridge instanceof MSXDisk)) {
            headerAddress = ((MSXCartridge) Z80Disassembler.dummyCartridge).getHeaderAddress();
        } else {
            headerAddress = -1;
        }
        
        // last address at which the Game Boy header may start, for the Game Boy only
        final int gbHeaderEnd = Z80Disassembler.instance instanceof LR35902Disassembler ? 0x104 : -1;
        
        //iterate through the disassembly, writing all entities in order of address
        final BitSet dataKeys = dataSeen.keyBitSet();
        // For an MSX disk, both key sets are one shared empty bit set.
        final BitSet romSymbolKeys = Z80Disassembler.dummyCartridge instanceof MSXDisk ? new BitSet(0) : Symbols.getRomSymbolKeys(symbols);
        final BitSet ramSymbolKeys = Z80Disassembler.dummyCartridge instanceof MSXDisk ? romSymbolKeys : Symbols.getRamSymbolKeys(symbols);
        final BitSet tableEntryKeys = tableEntrySeen.keyBitSet();
        
        // the masking below maps "no further bit" (-1) to Integer.MAX_VALUE
        int nextInstruction = -1;
        int nextJumpTable = -1;
        int nextDataSeen = -1;
        int nextRomSymbol = -1;
        int nextTableEntry = -1;
        int nextBank = mapper ? 0x7FF0 : 0x4000;
        
        // Bank 0 is announced before the loop because the loop only announces banks at nextBank,
        // which starts past 0. With a section provider, sections take the place of banks.
        if (sectionProvider == null)
            dialect.writeStartOfBank(lines, 0, Z80Disassembler.slots[0]);
        
        while (i < bytes.length) {
            
            if (sectionProvider != null) {
                Section section = sectionProvider.getRomSection(i);
                if (section != null) {
                    dialect.writeSection(lines, section);
                }
            }
            
            if (i >= nextBank) {
                // A bank start is written only when i lands exactly on the boundary, and 0x7FF0 /
                // 0x4000 is 1, so with the mapper bank 1 is announced at 0x7FF0.
                if (sectionProvider == null && i == nextBank) {
                    dialect.writeStartOfBank(lines, i / 0x4000, Z80Disassembler.slots[i / 0x4000]);
                }
                // With the SEGA mapper the boundaries are 0x7FF0, then 0x8000, then every 0x4000
                // bytes; otherwise they fall every 0x4000 bytes from 0x4000. The cap at
                // bytes.length also bounds the last data block.
                nextBank = Math.min(bytes.length, nextBank == 0x7FF0 ? 0x8000 : nextBank + 0x4000);
            }
            
            // headerAddress is -1 when there is no MSX cartridge header, so this never matches.
            // The header is recorded as a data block and skipped, and the checks below then see
            // the address after it.
            if (i == headerAddress) {
                
                // write the header as a db
                final int headerLength = Z80Disassembler.writeMSXcartridgeHeader(lines, bytes, memoryMap, symbols);
                dataBlocks.add(new DataBlock(i, headerLength));
                i += headerLength;
            }
            
            // write the Game Boy cartridge header as data unless it is code
            if (i <= gbHeaderEnd && i >= 0x100 && !isCode(i)) {
                // Only the Game Boy disassembler sets gbHeaderEnd to 0x104; elsewhere it is -1, so
                // the test never holds. Reaching a non-code address from 0x100 to 0x104 writes the
                // rest of the header up to 0x14F as one data block and resumes at 0x150.
                LR35902Disassembler.writeGBcartridgeHeader(lines, bytes);
                dataBlocks.add(new DataBlock(i, 0x150 - i));
                i = 0x150;
            }
            
            // check if the current address is in a table
            if (i >= end) {
                
                //check that the next table entry is current
                if (i > nextTableEntry) {
                    // Table entry comments are only looked up outside a table, since this runs
                    // only when i >= end.
                    nextTableEntry = tableEntryKeys.nextSetBit(i) & 0x7FFFFFFF;
                }
                
                if (i == nextTableEntry) {
                    writeEntryComment(lines, bytes, tableEntrySeen.get(i), i, memoryMap, symbols);
                }
            }
            
            //check if this address corresponds to an instruction
            if (i >= nextInstruction) {
                nextInstruction = instructionStart.nextSetBit(i) & 0x7FFFFFFF;
            }
            final Z80Instruction instruction = i == nextInstruction ? getInstruction(i) : null;
            if (instruction != null) {
                // writeInstruction returns the address after the instruction, so data handling is
                // skipped for it.
                i = instance.writeInstruction(lines, i, memoryMap, instruction, symbols, romSymbolKeys, ramSymbolKeys, dataKeys, portNames);
                continue;
            }
            
            // otherwise add the address to the pending block and hold for later
            final int pendingBlockStart = i;
            
            // check the position of the next ROM symbol
            if (i >= nextRomSymbol) {
                // Searching from i + 1 lets a block start on a labelled address, whose label
                // writeDataBlockLabels writes, and stop just before the next one.
                nextRomSymbol = romSymbolKeys.nextSetBit(i + 1) & 0x7FFFFFFF;
            }
            
            // check the position of the next data label
            if (i >= nextDataSeen) {
                nextDataSeen = dataKeys.nextSetBit(i + 1) & 0x7FFFFFFF;
            }
            
            // check the position of the next table if this is not inside a table
            if (i >= end) {
                //check that the next table is current
                if (i > nextJumpTable) {
                    nextJumpTable = jumpTableStarts.nextSetBit(i) & 0x7FFFFFFF;
                }
                
                final Table table = i == nextJumpTable ? jumpTablesByStart.get(i) : null;
                if (table != null) {
                    
                    //keep track of current table
                    start = table.start;
                    end = table.end;
                    state = table.state;
                    indexedBy = table.indexedBy;
                    // Only a RAM variable can name the index, so any other index address is
                    // dropped.
                    if (indexedBy != null && !indexedBy.isRamAddress()) {
                        indexedBy = null;
                    }
                    
                    pointerTable = pointerTables.contains(table);
                    
                } else {
                    // Outside a table, no state is used for the data. start and end keep the old
                    // table's range, which the group size test below excludes because the block
                    // begins at or after end.
                    state = null;
                }
            }
            
            // ensure that the Data Block will be up-to-date and not over-lap an instruction, symbol, data label or table
            i = Math.max(end, Math.min(nextJumpTable, Math.min(nextRomSymbol, Math.min(Math.min(nextInstruction, nextDataSeen), nextBank))));
            
            if (pendingBlockStart < i) {
                // write the contents of the block, using a group size of 2 within a table
                writeDataBlock(lines, bytes, memoryMap, pendingBlockStart, i, state, pendingBlockStart >= start && pendingBlockStart < end ? 2 : 1, indexedBy, pointerTable, symbols);
                
                dataBlocks.add(new DataBlock(pendingBlockStart, i - pendingBlockStart));
            } else {
                // When the nearest boundary is i itself, for example an instruction start for
                // which no instruction was decoded, nothing is written and one byte is skipped so
                // the loop always advances.
                i += 1;
            }
        }

        lines.trimToSize();
        return lines;
    }
    
    /** @return the active assembler dialect */
    public static AssemblerDialect getDialect() {
        return dialect;
    }
    
    /**
     * Writes out a block of data as byte or word lines, with long runs of the same value as
     * repeated data lines, or as an include line where the block is too large
     * 
     * @param lines - lines produced by the disassembly for adding more to
     * @param bytes - array of bytes to write data from
     * @param memoryMap - memory map for resolving banked addresses
     * @param start - start address of the data in the bytes
     * @param end - end address of the data to disassemble
     * @param indexReg - state used to resolve the data, may be null
     * @param groupSize - size to break the block into DBs and DWs for
     * @param indexedBy - address of the variable that indexes the table, if known
     * @param pointerTable - whether the table is a pointer table rather than a jump table
     * @param symbols - the symbolic labels to use for addresses
     */
    private static void writeDataBlock(final List<SourceLine> lines,
                                       final int bytes[],
                                       final RamRomMap memoryMap,
                                       final int start,
                                       final int end,
                                       final State indexReg,
                                       final int groupSize,
                                       final Address indexedBy,
                                       final boolean pointerTable,
                                       final Map<List<Symbols.Symbol>> symbols) {
        
        // if the group size is anything but byte, this is a jump or pointer table
        if (groupSize == 2) {
            
            final String indexedByLine;
            
            if (indexedBy != null && indexedBy.isRamAddress()) {
                
                final int destination = indexedBy.getMin();
                
                final Symbols.Symbol symbol = Symbols.findRAMSymbol(destination, symbols);
                // An unnamed RAM variable uses the RAM label format with its address.
                indexedByLine = symbol != null ? symbol.getLabel() : String.format(FORMAT_RAM_LABEL, destination);
                
            } else {
                indexedByLine = "unknown";
            }
            
            if (pointerTable) {
                // The entry count is (end - start) / 2, so an odd last byte is not counted.
                lines.add(new SourceLine("; Pointer Table from " + Integer.toHexString(start).toUpperCase() + " to " + Integer.toHexString(end - 1).toUpperCase() + " (" + ((end - start) / groupSize) + " entries, indexed by " + indexedByLine + ")"));
                
            } else {
                lines.add(new SourceLine("; Jump Table from " + Integer.toHexString(start).toUpperCase() + " to " + Integer.toHexString(end - 1).toUpperCase() + " (" + ((end - start) / groupSize) + " entries, indexed by " + indexedByLine + ")"));
            }
        
        } else {
            lines.add(new SourceLine("; Data from " + Integer.toHexString(start).toUpperCase() + " to " + Integer.toHexString(end - 1).toUpperCase() + " (" + ((end - start) / groupSize) + " bytes)"));
        }
        
        writeDataBlockLabels(lines, start, symbols);
        
        // Runs of equal bytes are only looked for in byte data; tables keep their group size.
        final List<int[]> runs = groupSize > 1 ? Collections.<int[]>emptyList() : findRunsOfSameValue(bytes, start, end);
        
        // Data is written as lines when it is a table, holds runs of equal bytes, or is at most
        // MAX_DATA_BLOCK_SIZE long. A longer plain block becomes an include line. An empty block
        // gets only its header comment, labels and the trailing empty line.
        if (end - start > 0 && (groupSize > 1 || !runs.isEmpty() || end - start <= MAX_DATA_BLOCK_SIZE)) {
            int sub = start;
            
            // we need to check if this is part of self-modifying code
            if (indexReg != null && indexReg.getBank1().getSource() != null && !indexReg.getBank1().getSource().isUnique()) {
                
                // Each entry here is three bytes: a two-byte word and the byte that bank 1 is
                // loaded from. If that bank byte lies two bytes after sub, the word comes first;
                // if it is at sub, the byte comes first. For example, start 0x1000 with bank 1
                // sourced from 0x1002 gives entries at 0x1000, 0x1003 and so on, each with the
                // word at 0x1000-0x1001 and the bank byte at 0x1002.
                while (sub < end) {
                    
                    // copy the table state
                    DUMMY_STATE.setBank0(indexReg.getBank0());
                    // DUMMY_STATE is one shared object overwritten for every entry, so each line
                    // must be generated before the next entry's state is set.
                    DUMMY_STATE.setBank1(indexReg.getBank1());
                    DUMMY_STATE.setBank2(indexReg.getBank2());
                    DUMMY_STATE.setSRAMenabled(indexReg.isSRAMenabled());
                    DUMMY_STATE.setSRAMbank(indexReg.getSRAMbank());
                    
                    // take bank 1 from the byte it is read from for this entry
                    final int nextSource = (DUMMY_STATE.getBank1().getSource().getMin() + sub - start);
                    // The bank 1 value for this entry is the bank byte itself, with that byte's
                    // address as its source.
                    DUMMY_STATE.setBank1(new Value(bytes[nextSource], new Address(nextSource, true, false, false, false)));
                    
                    if (sub + 2 < end && sub + 2 == nextSource) {
                        // write these bytes out using the dummy state
                        lines.add(new SourceLine(sub, 2, Z80Disassembler.getDataBlockLine(bytes, memoryMap, sub, sub + 2, 2, DUMMY_STATE, symbols)));
                        // write the third byte as a byte line
                        lines.add(new SourceLine(sub + 2, 1, Z80Disassembler.getDataBlockLine(bytes, memoryMap, sub + 2, sub + 3, 1, DUMMY_STATE, symbols)));
                        
                    } else if (sub + 2 < end && sub == nextSource) {
                        // write the first byte as a byte line
                        lines.add(new SourceLine(sub, 1, Z80Disassembler.getDataBlockLine(bytes, memoryMap, sub, sub + 1, 1, DUMMY_STATE, symbols)));
                        // write these bytes out using the dummy state
                        lines.add(new SourceLine(sub + 1, 2, Z80Disassembler.getDataBlockLine(bytes, memoryMap, sub + 1, sub + 3, 2, DUMMY_STATE, symbols)));
                        
                    } else {
                        // the pattern does not hold, so write the whole block with the table state
                        for (sub = start; sub + 16 < end; sub += 16) {
                            lines.add(new SourceLine(sub, 16, Z80Disassembler.getDataBlockLine(bytes, memoryMap, sub, sub + 16, groupSize, indexReg, symbols)));
                        }
                        
                        if (end - sub >= groupSize) {
                            lines.add(new SourceLine(sub, end - sub, Z80Disassembler.getDataBlockLine(bytes, memoryMap, sub, end, groupSize, indexReg, symbols)));
                        }
                        break;
                    }
                    
                    // Advance by one three-byte entry.
                    sub += 3;
                }
                
            } else {
                
                final Iterator<int[]> runIterator = runs.iterator();
                
                while (sub < end) {
                    
                    // write the data up to the next run of the same value, or up to the end
                    final int[] run = runIterator.hasNext() ? runIterator.next() : null;
                    final int runStart = run != null ? run[0] : end;
                    
                    while (sub + 16 < runStart) {
                        lines.add(new SourceLine(sub, 16, Z80Disassembler.getDataBlockLine(bytes, memoryMap, sub, sub + 16, groupSize, indexReg, symbols)));
                        sub += 16;
                    }
                    
                    // add a line for the remainder if there is sufficient for this group size
                    if (sub + groupSize <= runStart) {
                        lines.add(new SourceLine(sub, runStart - sub, Z80Disassembler.getDataBlockLine(bytes, memoryMap, sub, runStart, groupSize, indexReg, symbols)));
                        sub += runStart - sub;
                    }
                    
                    // Whatever remains before runStart that is smaller than one group is written
                    // as single bytes.
                    if ((runStart - sub) % groupSize != 0) {
                        lines.add(new SourceLine(runStart - 1, (runStart - sub) % groupSize, Z80Disassembler.getDataBlockLine(bytes, memoryMap, runStart - (runStart - sub) % groupSize, runStart, 1, indexReg, symbols)));
                        sub += (runStart - sub) % groupSize;
                    }
                    
                    // write the run as a single repeated data line
                    if (run != null) {
                        // A run becomes one repeated data line of count and value. For example, 40
                        // bytes of 0x00 give the prefix, " 40," and the prefixed hex of 0x00. The
                        // byte value indexes PREFIXED_HEX_STRINGS, so it must lie from 0 to 255.
                        lines.add(new SourceLine(sub, run[1], dialect.getDataPrefix(8) + " " + run[1] + "," + HexStrings.PREFIXED_HEX_STRINGS[bytes[run[0]]]));
                        sub += run[1];
                    }
                }
            }
            
            // A trailing piece smaller than a group, such as the odd last byte of a table, is
            // written as a byte line.
            if ((end - sub) % groupSize != 0) {
                lines.add(new SourceLine(end - 1, (end - sub) % groupSize, Z80Disassembler.getDataBlockLine(bytes, memoryMap, end - ((end - sub) % groupSize), end, 1, indexReg, symbols)));
            }
            
        } else if (end - start > MAX_DATA_BLOCK_SIZE) {
            
            // the block is too large, so include it as binary
            lines.add(new SourceLine(start, end - start, dialect.getIncBinLine(null)));
        }
        
        // writeSubDataBlockLine relies on this empty line always being the last one added.
        lines.add(SourceLine.EMPTY_LINE);
    }
    
    private static List<int[]> findRunsOfSameValue(final int bytes[], final int start, final int end) {
        // A block no longer than DSB_DATA_BLOCK_SIZE cannot hold a run longer than it, so no runs
        // are searched for.
        if (end - start <= DSB_DATA_BLOCK_SIZE)
            return Collections.emptyList();
        
        // note: we already know that this is data due to this method being called
        
        // collect the runs of the same byte that are longer than DSB_DATA_BLOCK_SIZE
        int count = 0;
        final List<int[]> runs = new ArrayList<int[]>();
        
        for (int i = start; i < end; i++) {
            
            // give up if the data outside the runs is too long
            if (i - start - count >= MAX_DATA_BLOCK_SIZE)
                return Collections.emptyList();
            
            final int runStart = i;
            
            // advance to the last byte of the run of equal values
            while (i + 1 < end && bytes[i + 1] == bytes[i])
                i++;
            
            final int runLength = i + 1 - runStart;
            
            // Only runs strictly longer than DSB_DATA_BLOCK_SIZE are kept. With DSB 16 and MAX 64,
            // a 100-byte block of 80 zeros and 20 other bytes yields one run of 80, and the 20
            // other bytes stay below 64.
            if (runLength > DSB_DATA_BLOCK_SIZE) {
                runs.add(new int[]{runStart, runLength});
                count += runLength;
            }
        }
        
        // give up if the data outside the runs is too long
        if (end - start - count >= MAX_DATA_BLOCK_SIZE)
            return Collections.emptyList();
        
        return runs;
    }
    
    /** Writes a disassembled instruction to the line list */
    protected int writeInstruction(final List<SourceLine> lines,
                                   int i,
                                   final RamRomMap memoryMap,
                                   final Z80Instruction instruction,
                                   final Map<List<Symbols.Symbol>> symbols,
                                   final BitSet romSymbolKeys,
                                   final BitSet ramSymbolKeys,
                                   final BitSet dataKeys,
                                   final Map<String> portNames) {
        
        //writing out an instruction, but check first if there is a label for this position from a jump
        if (hasLabel(i)) {
            
            // the RAM address the code is executed at, if any
            final int ramAddress = memoryMap.toRamAddress(i);
            
            // A negative value means the code has no RAM address. Otherwise the comment shows
            // where the code runs in RAM.
            if (ramAddress >= 0) {
                lines.add(new SourceLine("; Executed in RAM at " + Integer.toHexString(ramAddress)));
            }
            
            Z80Disassembler.writeCodeLabels(lines, i, symbols);
        }
        
        String comment = null;
        
        //write the comments for the current address; a comment starting with ";;" goes on the instruction line
        for (final String commentLine: Symbols.findComment(i, symbols)) {
            
            // A comment of one character or less becomes an empty line; this also guarantees
            // charAt(1) exists below.
            if (commentLine.length() <= 1) {
                lines.add(SourceLine.EMPTY_LINE);
                
            } else if (commentLine.charAt(1) != ';') {
                lines.add(new SourceLine(commentLine));
                
            } else {
                // Dropping the first ';' leaves one leading ';' on the instruction line. If there
                // are several ";;" comments, only the last is kept.
                comment = commentLine.substring(1);
            }
        }

        final String asm = injectSymbols(i, instruction, comment, memoryMap, symbols, romSymbolKeys, ramSymbolKeys, dataKeys, portNames);
        
        lines.add(new SourceLine(i, "\t" + asm, instruction));
        
        // An unconditional return or jump ends a flow of execution, so an empty line separates
        // what follows.
        if ((instruction.isRet() || instruction.isJump()) && !instruction.isConditional())
            lines.add(SourceLine.EMPTY_LINE);
        
        return i + instruction.getSize();
    }
    
    
    /**
     * Writes the label/symbol for the code at the address provided, in the selected dialect
     * 
     * @param lines - the source line List to write to
     * @param j - the address of the code to add the lines for
     * @param symbols - the symbols associated with the disassembly
     */
    private static void writeCodeLabels(final List<SourceLine> lines, final int j, final Map<List<Symbols.Symbol>> symbols) {
        
        writeCodeLabels(lines, lines.size(), j, symbols);
    }
    
    /**
     * Writes the label/symbol for the code at the address provided, in the selected dialect
     * from a particular offset
     * 
     * @param lines - the source line List to write to
     * @param position - the position to add the lines at
     * @param j - the address of the code to add the lines for
     * @param symbols - the symbols associated with the disassembly
     */
    private static void writeCodeLabels(final List<SourceLine> lines, int position, final int j, final Map<List<Symbols.Symbol>> symbols) {
        // A symbol table label takes precedence; the generated label is used only when no symbol
        // exists.
        if (!writeSymbolLabels(lines, position, j, symbols))
            lines.add(position++, new SourceLine(getLabel(j, symbols) + ":"));
    }

    /**
     * Writes the symbol labels, with their comments, for the address provided
     * 
     * @param lines - the source line List to write to
     * @param position - the position to add the lines at
     * @param j - the address to add the lines for
     * @param symbols - the symbols associated with the disassembly
     * @return whether any symbol was found for the address
     */
    private static boolean writeSymbolLabels(final List<SourceLine> lines, int position, final int j, final Map<List<Symbols.Symbol>> symbols) {

        final char childChar = Z80Disassembler.dialect.getChildLabelChar();
        final List<Symbols.Symbol> found = Symbols.findSymbols(j, symbols);
        
        if (!found.isEmpty()) {

            //add each address tag symbol in turn
            for (final Symbols.Symbol symbol: found) {
                
                //add a comment if provided in the classic manner for address symbols
                if (symbol.getComment() != null)
                    lines.add(position++, new SourceLine(symbol.getComment()));
                
                //strip the parent label text in front of each child label char
                String label = symbol.getLabel();
                int altindex = 0;
                
                // Each parent part before a child label char is removed, leaving one child char
                // per nesting level. With '.', "main.loop" becomes ".loop" and "a.b.c" becomes
                // "..c". A label without the char is left unchanged.
                for (int classicIndex = label.indexOf(childChar, altindex); classicIndex >= 0; classicIndex = label.indexOf(childChar, altindex)) {
                    
                    label = label.substring(0, altindex) + label.substring(classicIndex);
                    altindex++;
                }
                
                // Position advances after each insert, so comments and labels keep their order.
                lines.add(position++, new SourceLine(label + ":"));
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Writes the label/symbol for the data at the address provided, in the selected dialect
     * 
     * @param lines - the source line List to write to
     * @param j - the address of the data to add the lines for
     * @param symbols - the symbols associated with the disassembly
     */
    private static void writeDataBlockLabels(final List<SourceLine> lines, final int j, final Map<List<Symbols.Symbol>> symbols) {
        
        int position = lines.size();
        
        if (!writeSymbolLabels(lines, position, j, symbols)) {
            
            // Without a symbol, a data label is written only for addresses seen in use as data,
            // and addLabel records it.
            if (dataSeen.containsKey(j)) {
                lines.add(position++, new SourceLine(String.format(FORMAT_DATA_LABEL, j) + ":"));
                addLabel(j);
            }
        }
    }
    
    /**
     * source is the address of the table entry and dest the address it leads to. A code
     * destination is looked up as a jump table, and anything else as a pointer table.
     */
    private static void writeEntryComment(final List<SourceLine> lines, final int bytes[], final int source, final int dest, final RamRomMap memoryMap, final Map<List<Symbols.Symbol>> symbols) {
        
        final Table table = isCode(dest) ? getJumpTableAt(source) : getPointerTableAt(source);
        
        if (table != null) {
            
            final Register indexReg[] = table.state.getRegs();
            
            // if the register is known, its source gives the address it was loaded at
            
            int sourceAddress = 1;
            int entrySize = 2;
            
            if (indexReg[5].getSource() != null && indexReg[5].getSource().getMin() > 0) {
                sourceAddress = indexReg[5].getSource().getMin();
                
                // a multiplier of 3 means entries of three bytes
                if (indexReg[5].getSource().getMultiplier() == 3)
                    entrySize = 3;
            }
            
            // no entry comment when the register was loaded with LD HL,nn from a non-RAM address
            final Z80Instruction instruction = getInstruction(sourceAddress);
            
            // The comment is written when there is no instruction at the source address, the
            // instruction is not opcode 0x21, or its operand is a RAM address.
            if (instruction == null || instruction.getOpCode() != 0x21 || Z80Disassembler.instance.isRAMaddress(instruction.getArg())) {
                
                final String entryComment = getEntryComment(bytes, table, source, dest, memoryMap, entrySize, symbols);
                
                if (entryComment != null)
                    lines.add(new SourceLine(entryComment));
            }
        }
    }
    
    /**
     * The comment is built only when the word at source is a ROM address that resolves, under the
     * table's state, to dest; otherwise this returns null. part is the entry size in bytes.
     */
    private static String getEntryComment(final int bytes[], final Table table, final int source, final int dest, final RamRomMap memoryMap, int part, final Map<List<Symbols.Symbol>> symbols) {
        
        final int entry = READ_WORD(bytes, source);
        
        if (Z80Disassembler.instance.isROMaddress(entry, table.state) && (dest == RESOLVE_ADDRESS(entry, memoryMap, table.state))) {
            
            final String number;
            // The index is 1-based. A table at 0x2000 with an entry at 0x2006 and two-byte entries
            // gives (6 / 2) + 1 = 4, so "4th".
            final int index = ((source - table.start) / part) + 1;
            
            final String indexString = Integer.toString(index);
            
            // A tens digit of 1 always takes "th": 12 gives "12th" and 112 gives "112th", while 22
            // gives "22nd".
            if (index % 100 / 10 == 1) {
                number = indexString + "th";
                
            } else {
                
                switch (index % 10) {
                    
                    case 1:  number = indexString + "st";
                             break;
                    case 2:  number = indexString + "nd";
                             break;
                    case 3:  number = indexString + "rd";
                             break;
                    default: number = indexString + "th";
                }
            }
            
            // The table is named by its own symbol where one exists, otherwise by its hex start.
            final Symbols.Symbol startSymbol = Symbols.findSymbol(table.start, symbols);
            
            Value indexedBy = null;
            Symbols.Symbol indexedBySymbol = null;
            
            // check if the indexed by is RAM, and lookup its symbol
            if (table.indexedBy != null && table.indexedBy.isRamAddress()) {
                
                indexedBy = table.indexedBy;
                indexedBySymbol = Symbols.findRAMSymbol(indexedBy.getMin(), symbols);
                
            }
            
            if (isCode(dest))
                return "; " + number + " entry of " + (startSymbol != null ? startSymbol.getLabel() : "Jump Table from " + Integer.toHexString(table.start).toUpperCase()) + " (indexed by " + (indexedBy != null ? (indexedBySymbol != null ? indexedBySymbol.getLabel() : String.format(FORMAT_RAM_LABEL, indexedBy.getMin())) : "unknown") + ")";
            
            return "; " + number + " entry of " + (startSymbol != null ? startSymbol.getLabel() : "Pointer Table from " + Integer.toHexString(table.start).toUpperCase()) + " (indexed by " + (indexedBy != null ? (indexedBySymbol != null ? indexedBySymbol.getLabel() : String.format(FORMAT_RAM_LABEL, indexedBy.getMin())) : "unknown") + ")";
        }
        
        return null;
    }
    
    /**
     * Writes plain byte data with no table state or index. A blank separator is added first unless
     * the list is empty or already ends with the shared EMPTY_LINE, which is compared by identity.
     */
    public static void writeSubDataBlockLine(final List<SourceLine> lines, final int bytes[], RamRomMap memoryMap, final int start, final int end, final Map<List<Symbols.Symbol>> symbols) {
        
        if (memoryMap == null)
            memoryMap = Z80Disassembler.defaultRamRomMap;
        
        if (lines.size() >= 1 && lines.get(lines.size() - 1) != SourceLine.EMPTY_LINE) {
            lines.add(SourceLine.EMPTY_LINE);
        }
        
        writeDataBlock(lines, bytes, memoryMap, start, end, null, 1, null, false, symbols);
        
        // drop the empty line written after the block
        lines.remove(lines.size() - 1);
    }

	protected static String getDataBlockLine(int[] bytes, RamRomMap map, int startAddress, int endAddress, int blockSize, State state, Map<List<Symbols.Symbol>> symbolMap) {
		// endAddress is exclusive and must not exceed the array length.
		if (endAddress > bytes.length)
			throw new ArrayIndexOutOfBoundsException();

		if (endAddress - startAddress < blockSize)
			throw new IllegalArgumentException("Cannot add a data blockline for an empty datablock.");

		if (state == null) {
			// This mutates the shared DUMMY_STATE, so its SRAM settings are overwritten on each
			// call without a state.
			state = DUMMY_STATE;

			state.setSRAMenabled(isSRAMenabled(startAddress));
			state.setSRAMbank(getSRAMbank(startAddress));
		}

		String dataPrefix = dialect.getDataPrefix(blockSize);
		StringBuilder line = new StringBuilder(dataPrefix.length() + ((endAddress - startAddress) * (blockSize * HexStrings.PREFIXED_HEX_STRINGS[bytes[startAddress]].length())));

		boolean comma = dialect.requiresDataCommas();

		line.append(dataPrefix);
		if (blockSize == 2) {
			Value value;
			int address;
			boolean resolved;

			// Only whole words are emitted. With start 0, end 5 and blockSize 2, words at 0 and 2
			// are written and byte 4 is skipped.
			for (int i = startAddress; i + (blockSize - 1) < endAddress; i += blockSize) {
				// The word is little-endian: bytes 0x34, 0x12 give 0x1234.
				address = bytes[i] | (bytes[i + 1] << 8);

				// Non-ROM addresses need no bank, so they count as resolved with Value.ZERO.
				if (!instance.isROMaddress(address, state)) {
					value = Value.ZERO;

					resolved = true;
				} else {
					// The page selects the bank: 0x8000 and up use bank2, 0x4000 and up bank1, and
					// the rest bank0. msx_2 resolves pages 1 and 2 but never page 0.
					if (address >= 0x8000) {
						value = state.getBank2();

						resolved = msx_2 || value.getMin() < slots.length && slots[value.getMin()] == 2;
					} else if (address >= 0x4000) {
						value = state.getBank1();

						resolved = msx_2 || value.getMin() < slots.length && slots[value.getMin()] == 1;
					} else {
						value = state.getBank0();

						resolved = value.getMin() < slots.length && slots[value.getMin()] == 0;
					}
				}

				if (i != startAddress && comma)
					line.append(',');

				// Address 0 and values from non-unique sources always stay plain hex.
				if (resolved && address > 0 && (value.getSource() == null || value.getSource().isUnique())) {
					Symbols.Symbol symbol = Symbols.findSymbol(address, value.getMin(), symbolMap);

					// Lookup order is symbol, then data, code, RAM and SRAM label, with hex as the
					// fallback.
					if (symbol != null)
						line.append(" ").append(symbol.getLabel());
					else if (instance.isROMaddress(address, state) && isDataSeen(address, map, state, i))
						line.append(String.format(new StringBuilder(" ").append(FORMAT_DATA_LABEL).toString(), RESOLVE_ADDRESS(address, map, state)));
					else if (instance.isROMaddress(address, state) && isSeen(address, map, state, i))
						line.append(String.format(new StringBuilder(" ").append(FORMAT_CODE_LABEL).toString(), RESOLVE_ADDRESS(address, map, state)));
					else if (instance.isRAMaddress(address) && isRAMseen(address, i))
						line.append(String.format(new StringBuilder(" ").append(FORMAT_RAM_LABEL).toString(), address));
					else if (instance.isSRAMaddress(address, state) && isSRAMseen(address, state, i))
						line.append(String.format(new StringBuilder(" ").append(FORMAT_SRAM_LABEL).toString(), instance.mapSRAMaddress(address, state)));
					else
						line.append(HexStrings.PREFIXED_HEX_STRINGS[address >> 8]).append(HexStrings.HEX_STRINGS[address & 0xFF]);
				}
				else
					line.append(HexStrings.PREFIXED_HEX_STRINGS[address >> 8]).append(HexStrings.HEX_STRINGS[address & 0xFF]);
			}
		} else if (comma) {
			// With commas, the first byte is written alone so that no leading comma appears.
			line.append(HexStrings.PREFIXED_HEX_STRINGS[bytes[startAddress]]);
			for (int i = startAddress + 1; i < endAddress; i++)
				line.append(',').append(HexStrings.PREFIXED_HEX_STRINGS[bytes[i]]);
		} else {
			for (int i = startAddress; i < endAddress; i++)
				line.append(HexStrings.PREFIXED_HEX_STRINGS[bytes[i]]);
		}

		return line.toString();
	}

	private static void updateLabel(int address, RamRomMap map, Map<List<Symbols.Symbol>> symbolMap, BitSet ignoreByte, BitSet ignoreVector, BitSet noSymbol, Map<String> intedeps, List<SourceLine> sourceListing, int index) {
		String line = sourceListing.get(index).toString();
		String label = getLabel(address, symbolMap) + ":";

		// Nothing is done if the line already holds this label, so repeated calls are cheap.
		if (line.equals(label))
			return;

		sourceListing.set(index, new SourceLine(label));

		String comment;
		int targetAddress, sourceAddress;
		IntHashSet symbolList = seen.get(address);

		if (symbolList != null) {
			// For each referring address, walk the listing from the label line to the line holding
			// that address and re-render it. Negative addresses are not matched while walking
			// back.
			for (int i : symbolList.keys()) {
				targetAddress = index;
				sourceAddress = sourceListing.get(targetAddress).getAddress();

				if (i < address) {
					while (sourceAddress < 0 || sourceAddress > i) {
						targetAddress--;
						sourceAddress = sourceListing.get(targetAddress).getAddress();
					}
				} else if (i > address) {
					while (sourceAddress < i) {
						targetAddress++;
						sourceAddress = sourceListing.get(targetAddress).getAddress();
					}
				}

				if (sourceAddress == i) {
					Z80Instruction instruction = sourceListing.get(targetAddress).getInstruction();

					comment = null;

					for (String line2 : Symbols.findComment(address, symbolMap)) {
						// Comment lines whose second character is ';' become the inline comment,
						// and the last one wins. Others are appended to the listing.
						if (line2.length() <= 1)
							sourceListing.add(SourceLine.EMPTY_LINE);
						else if (line2.charAt(1) != ';')
							sourceListing.add(new SourceLine(line2));
						else
							comment = line2.substring(1);
					}

					sourceListing.set(targetAddress, new SourceLine(sourceAddress, "\t" + injectSymbols(sourceAddress, instruction, comment, map, symbolMap, ignoreByte, ignoreVector, noSymbol, intedeps), instruction));
				}
			}
		}
	}

	private static String getAnonymousLabel(int address, Map<List<Symbols.Symbol>> symbolMap) {
		return getAnonymousLabel(-1, address, symbolMap, new HashMap<String>());
	}

	private static String getAnonymousLabel(int orig, int target, Map<List<Symbols.Symbol>> symbolMap, HashMap<String> resolved) {
		String label = resolved.get(target);

		// An empty string cached in resolved records that the target has no anonymous label.
		if (label != null)
			return label.isEmpty() ? null : label;

		if (!hasLabel(target) || seen.get(target) == null || tableEntrySeen.containsKey(target) || Symbols.findSymbol(target, symbolMap) != null)
			return null;

		IntHashSet keys = seen.get(target);
		int closest = keys.keys()[0], previous;

		if (orig < 0)
			orig = closest;

		for (int i : keys.keys()) {
			// The XOR is true when referrers lie on both sides of the target. Such a target gets
			// no anonymous label.
			if ((i > target) ^ (closest > target))
				return null;

			// Despite its name, closest ends up holding the referrer farthest from the target.
			if (Math.abs(i - target) > Math.abs(closest - target))
				closest = i;
		}

		if (orig >= target && target == closest)
			return "-";

		// Only targets whose farthest referrer is within 64 bytes get "+" or "-" labels. Each
		// anonymous label in between adds one more sign.
		if (Math.abs(target - closest) < 64) {
			if (closest < target && orig < target) {
				label = "+";
				for (int i = closest + 1; i < target; i++) {
					previous = closest;

					String anonymousLabel = getAnonymousLabel(previous, i, symbolMap, resolved);
					if (anonymousLabel != null && anonymousLabel.length() >= label.length())
						label = new StringBuilder(String.valueOf('+')).append(anonymousLabel).toString();

					// Labels longer than 32 characters are dropped. The empty string is cached, so
					// the caller gets null.
					if (label.length() > 32) {
						label = "";
						break;
					}
				}

				resolved.put(target, label);
				return label;
			}

			if (closest > target && orig >= target) {
				label = "-";
				for (int i = closest; i > target; i--) {
					previous = closest;

					String anonymousLabel = getAnonymousLabel(previous, i, symbolMap, resolved);
					if (anonymousLabel != null && anonymousLabel.length() >= label.length())
						label = new StringBuilder(String.valueOf('-')).append(anonymousLabel).toString();

					if (label.length() > 32) {
						label = "";
						break;
					}
				}

				resolved.put(target, label);
				return label;
			}
		}

		resolved.put(target, "");
		return null;
	}

	private static String getLabel(int address, Map<List<Symbols.Symbol>> symbolMap) {
		return getLabel(address, -1, symbolMap);
	}

	private static String getLabel(int referer, int target, Map<List<Symbols.Symbol>> symbolMap) {
		String label;
		Symbols.Symbol symbol;

		if (target < 0)
			symbol = Symbols.findSymbol(referer, symbolMap);
		else
			symbol = Symbols.findSymbol(referer, target, symbolMap);

		if (symbol != null)
			return symbol.getLabel();

		// A symbol takes priority. Anonymous labels apply only to seen, non-table targets, and
		// FORMAT_CODE_LABEL is the fallback.
		if (USE_ANONYMOUS_LABELS && seen.containsKey(referer) && !tableEntrySeen.containsKey(referer)) {
			label = getAnonymousLabel(referer, symbolMap);

			if (label != null)
				return label;
			else
				return String.format(FORMAT_CODE_LABEL, referer);
		}

		return String.format(FORMAT_CODE_LABEL, referer);
	}

	private static String injectSymbols(int address, Z80Instruction instruction, String comment, RamRomMap map, Map<List<Symbols.Symbol>> symbolMap, BitSet ignoreByte, BitSet ignoreVector, BitSet noSymbol, Map<String> intedeps) {
		String line = instruction.toString();

		if (USE_UPPERCASE_MNEMONICS) 
			line = line.toUpperCase();

		if (dialect.requiresSquareBrackets())
			line = line.replace('(', '[').replace(')', ']');

		if (comment != null)
			line = new StringBuilder(String.valueOf(line)).append(" ").append(comment).toString();

		if (instruction.hasArg()) {
			int arg = instruction.getArg();
			int target;

			// DJNZ and JR: the target is relative to the next instruction: a 2-byte JR at 0x4000
			// with arg -2 targets 0x4000. (On the Game Boy, 0x08 is LD (nn),SP, not relative.)
			if (instruction.isRelative()) {
				if (hasLabel(address + instruction.getSize() + arg)) {
					target = address + instruction.getSize() + arg;

					line = replace(line, Integer.toString(arg), getLabel(target, symbolMap));
				}
			} else if (arg < 0)
				return line;
			else if (instruction.isBranch())
				line = injectBranchSymbol(address, line, arg, map, symbolMap);
			else if (instruction.getArgSize() == 2)
				line = injectWordSymbol(address, line, arg, map, symbolMap, ignoreByte, ignoreVector, noSymbol, intedeps);
			else
				line = instance.injectByteSymbol(address, instruction, line, arg, map, symbolMap, intedeps);
		}
		else if ((instruction.getOpCode() & 0xFFC7) ==  0xC7 && hasLabel(instruction.getOpCode() - 0xC7)) {
			Symbols.Symbol symbol = Symbols.findSymbol((instruction.getOpCode() - 0xC7) & 0xFF, 0, symbolMap);

			if (symbol != null)
				line = new StringBuilder(String.valueOf(line)).append("\t; ").append(symbol.getLabel()).toString();
			else {
				if ((instruction.getOpCode() == 0xC7 /* RST 00H */ && !instance.allowRST0H()) || (instruction.getOpCode() == 0xFF /* RST 38H */ && !instance.allowRST38H()))
					line = new StringBuilder(String.valueOf(line)).append("\t; Possibly invalid").toString();
				else
					line = new StringBuilder(String.valueOf(line)).append("\t; ").append(String.format(FORMAT_CODE_LABEL, instruction.getOpCode() - 0xC7)).toString();
			}
		}

		return line;
	}

	private static String injectBranchSymbol(int address, String line, int arg, RamRomMap map, Map<List<Symbols.Symbol>> symbolMap) {
		String label;
		int target = arg;

		// ROM targets are mapped through dummyCartridge using the banks in effect at the
		// instruction's address.
		if (instance.isROMaddress(target, isSRAMenabled(address))) {
			dummyCartridge.setBank0(getBank0(address).getMin());
			dummyCartridge.setBank1(getBank1(address).getMin());
			dummyCartridge.setBank2(getBank2(address).getMin());

			target = dummyCartridge.mapAddress(target);

			if (hasLabel(target))
				line = replace(line, new StringBuilder(String.valueOf(HexStrings.PREFIXED_HEX_STRINGS[arg >> 8].substring(1))).append(HexStrings.HEX_STRINGS[arg & 0xFF]).toString(), getLabel(target, symbolMap));
			else
				line = new StringBuilder(String.valueOf(line)).append("\t; Possibly invalid").toString();
		} else if (instance.isRAMaddress(target)) {
			Symbols.Symbol symbol = Symbols.findRAMSymbol(target, symbolMap);

			if (symbol != null)
				label = symbol.getLabel();
			else
				label = String.format(FORMAT_RAM_LABEL, target);

			target = instance.mapRAMaddress(target);

			if (ramSeen.containsKey(target))
				line = replace(line, new StringBuilder(String.valueOf(HexStrings.PREFIXED_HEX_STRINGS[arg >> 8].substring(1))).append(HexStrings.HEX_STRINGS[arg & 0xFF]).toString(), label);

			// Integer.MIN_VALUE means the RAM address has no ROM source. The line is then marked
			// possibly invalid.
			target = map.toRomAddress(target);

			if (target != Integer.MIN_VALUE) {
				if (hasLabel(target)) {
					if (msx_2)
						line = replace(line, new StringBuilder(String.valueOf(HexStrings.PREFIXED_HEX_STRINGS[arg >> 8].substring(1))).append(HexStrings.HEX_STRINGS[arg & 0xFF]).toString(), getLabel(target, symbolMap));
					else
						line = replace(line, new StringBuilder(String.valueOf(HexStrings.PREFIXED_HEX_STRINGS[arg >> 8].substring(1))).append(HexStrings.HEX_STRINGS[arg & 0xFF]).toString(), label) + new StringBuilder("\t; Code is loaded from ").append(getLabel(target, symbolMap)).toString();
				} else if (symbol != null && msx_2 && dummyCartridge instanceof MSXDisk)
					line = replace(line, new StringBuilder(String.valueOf(HexStrings.PREFIXED_HEX_STRINGS[arg >> 8].substring(1))).append(HexStrings.HEX_STRINGS[arg & 0xFF]).toString(), label);
				else
					line = replace(line, new StringBuilder(String.valueOf(HexStrings.PREFIXED_HEX_STRINGS[arg >> 8].substring(1))).append(HexStrings.HEX_STRINGS[arg & 0xFF]).toString(), label) + new StringBuilder("\t; Possibly invalid").toString();
			}
			else
				line = new StringBuilder(String.valueOf(line)).append("\t; Possibly invalid").toString();
		} else if (instance.isSRAMaddress(target, isSRAMenabled(address))) {
			// SRAM addresses are mapped with the SRAM bank active at the instruction.
			target = instance.mapSRAMaddress(target, getSRAMbank(address).getMin());

			label = String.format(FORMAT_SRAM_LABEL, target);

			if (sramSeen.containsKey(target))
				line = replace(line, new StringBuilder(String.valueOf(HexStrings.PREFIXED_HEX_STRINGS[arg >> 8].substring(1))).append(HexStrings.HEX_STRINGS[arg & 0xFF]).toString(), label);

			target = sramCode.get(target);

			// A missing entry in sramCode is taken as Integer.MIN_VALUE, meaning no known code
			// source.
			if (target != Integer.MIN_VALUE) {
				if (hasLabel(target))
					line = new StringBuilder(String.valueOf(line)).append("\t; Code is loaded from ").append(getLabel(target, symbolMap)).toString();
				else
					line = new StringBuilder(String.valueOf(line)).append("\t; Possibly invalid").toString();
			} else
				line = new StringBuilder(String.valueOf(line)).append("\t; Possibly invalid").toString();
		}

		return line;
	}

	private static String injectWordSymbol(int pc, String operandAssembled, int addr,
			RamRomMap ramRomMap, Map<List<Symbols.Symbol>> systemSymbols, BitSet dataSeenRom,
			BitSet dataSeenRam, BitSet dataSeenData, Map<String> portLabels) {
		int adr;
		State dsState = DUMMY_STATE;
		// The shared state takes the bank and SRAM settings in force at pc, so ROM/SRAM tests
		// match that point.
		dsState.setBank0(getBank0(pc));
		dsState.setBank1(getBank1(pc));
		if (instance.hasBank2()) {
			dsState.setBank2(getBank2(pc));
		}
		dsState.setSRAMenabled(isSRAMenabled(pc));
		dsState.setSRAMbank(getSRAMbank(pc));
		{
			Value bank;
			if (instance.isROMaddress(addr, dsState)) {
				bank = Value.newUnknownValue(0xFF);
				if (instance.isROMaddress(addr, isSRAMenabled(pc))) {
					if (addr >= 0x8000) {
						// Without a third bank register, addresses from 0x8000 up are left
						// unchanged.
						if (!instance.hasBank2()) {
							return operandAssembled;
						}
						bank = getBank2(pc);
					} else if (addr >= 0x4000) {
						bank = getBank1(pc);
					} else {
						bank = getBank0(pc);
					}
				}
				String hexAddr = HexStrings.PREFIXED_HEX_STRINGS[addr >> 8].substring(1)
						+ HexStrings.HEX_STRINGS[addr & 0xFF];
				// A known nonzero bank turns addr into a linear ROM offset, e.g. bank 3 with addr
				// 0x8123 gives 0xC123. Bank 0 or an unset bank leaves addr as it is.
				adr = bank.getMin() != 0 ? bank.getMin() * 0x4000 + (addr & 0x3FFF) : addr;
				int floorKey;
				int floorValue;
				// The search starts 3 bytes below adr so that a label up to 3 bytes earlier can
				// still be found. floorKey then moves on to the last seen address at or below adr.
				int i = dataSeenRom.nextSetBit(Math.max(0, adr - 3));
				if (i >= 0) {
					floorValue = floorKey(dataSeenRom, i, adr);
					if (floorValue <= adr && !isCode(floorValue)) {
						// The offset is taken within the 16K window. A label in the previous
						// window gives a negative value and is skipped, e.g. adr 0x4001 with a
						// label at 0x3FFF.
						int offset = (adr & 0x3FFF) - (floorValue & 0x3FFF);
						if (offset >= 0) {
							Symbols.Symbol symbol = bank.getMin() != 0 ? Symbols.findSymbol(addr - offset, bank.getMin(), systemSymbols)
									: Symbols.findSymbol(addr - offset, systemSymbols);
							if (offset == 0) {
								return replace(operandAssembled, hexAddr, symbol.getLabel())
										+ "	; " + symbol.getLabel() + " ="
										+ HexStrings.PREFIXED_HEX_STRINGS[addr >> 8] + HexStrings.HEX_STRINGS[addr & 0xFF];
							} else {
								return replace(operandAssembled, hexAddr, symbol.getLabel() + " + " + offset)
										+ "	; " + symbol.getLabel() + " + " + offset + " ="
										+ HexStrings.PREFIXED_HEX_STRINGS[addr >> 8] + HexStrings.HEX_STRINGS[addr & 0xFF];
							}
						}
					}
					// a missing next bit (-1) becomes a huge value and fails the range check below
					if (i > adr) {
						floorValue = i;
					} else {
						floorValue = dataSeenRom.nextSetBit(adr + 1);
						floorValue &= Integer.MAX_VALUE;
					}
					// A label up to 3 bytes after the address is written as "label - offset".
					if (floorValue <= adr + 3 && !isCode(floorValue)) {
						int offset = floorValue - adr;
						Symbols.Symbol symbol = bank.getMin() != 0 ? Symbols.findSymbol(addr + offset, bank.getMin(), systemSymbols)
								: Symbols.findSymbol(addr + offset, systemSymbols);
						return replace(operandAssembled, hexAddr, symbol.getLabel() + " - " + offset)
								+ "	; " + symbol.getLabel() + " - " + offset + " ="
								+ HexStrings.PREFIXED_HEX_STRINGS[addr >> 8] + HexStrings.HEX_STRINGS[addr & 0xFF];
					}
				}
				i = dataSeenData.nextSetBit(Math.max(0, adr - 2));
				if (i >= 0) {
					if (i >= adr) {
						floorValue = i;
					} else {
						floorValue = dataSeenData.nextSetBit(adr);
						// As above, a missing bit (-1) is masked to Integer.MAX_VALUE so the range
						// check fails.
						floorValue &= Integer.MAX_VALUE;
					}
					if (floorValue <= adr + 3) {
						int offset = (floorValue & 0x3FFF) - (adr & 0x3FFF);
						if (offset >= 0) {
							if (instance.isROMaddress(addr + offset, dsState)
									&& isDataSeen(addr + offset, ramRomMap, dsState, pc)) {
								if (offset == 0) {
									return replace(operandAssembled, hexAddr, String.format(FORMAT_DATA_LABEL,
											adr));
								} else {
									return replace(operandAssembled, hexAddr, String.format(FORMAT_DATA_LABEL + " - " + offset,
											RESOLVE_ADDRESS(addr + offset, ramRomMap, dsState)));
								}
							}
						}
					}
					// If i is already at or above adr, floorKey returns i unchanged and the check
					// below fails.
					floorKey = floorKey(dataSeenData, i, adr - 1);
					if (floorKey < adr) {
						int offset = adr - floorKey;
						if (instance.isROMaddress(addr - offset, dsState)
								&& isDataSeen(addr - offset, ramRomMap, dsState, pc)) {
							return replace(operandAssembled, hexAddr, String.format(FORMAT_DATA_LABEL + " + " + offset,
									RESOLVE_ADDRESS(addr - offset, ramRomMap, dsState)));
						}
					}
				}
				if (isSeen(addr, ramRomMap, dsState, pc)) {
					return replace(operandAssembled, hexAddr, getLabel(RESOLVE_ADDRESS(addr, ramRomMap, dsState), bank.getMin(),
							systemSymbols))
							+ (overridingRet.get(pc) ? "	; Overriding return address"
							: ramRomMap.toRamAddress(RESOLVE_ADDRESS(addr, ramRomMap, dsState)) != Integer.MIN_VALUE
							&& hasLabel(RESOLVE_ADDRESS(addr, ramRomMap, dsState)) ? "	; Loading Code into RAM"
							: "");
				}
			} else {
				String hexAddr = HexStrings.PREFIXED_HEX_STRINGS[addr >> 8].substring(1)
						+ HexStrings.HEX_STRINGS[addr & 0xFF];
				if (instance.isRAMaddress(addr)) {
					int i = dataSeenRam.nextSetBit(Math.max(0, addr - 3));
					if (i >= 0) {
						int floorValue = floorKey(dataSeenRam, i, addr);
						if (floorValue <= addr) {
							Symbols.Symbol symbol = Symbols.findRAMSymbol(floorValue, systemSymbols);
							if (floorValue == addr) {
								return replace(operandAssembled, hexAddr, symbol.getLabel()) + "	; " + symbol.getLabel() + " ="
										+ HexStrings.PREFIXED_HEX_STRINGS[addr >> 8] + HexStrings.HEX_STRINGS[addr & 0xFF];
							} else {
								int offset = addr - floorValue;
								return replace(operandAssembled, hexAddr, symbol.getLabel() + " + " + offset)
										+ "	; " + symbol.getLabel() + " + " + offset + " ="
										+ HexStrings.PREFIXED_HEX_STRINGS[addr >> 8] + HexStrings.HEX_STRINGS[addr & 0xFF];
							}
						}
					}
					if (isRAMseen(addr, pc)) {
						return replace(operandAssembled, hexAddr, String.format(FORMAT_RAM_LABEL, addr));
					} else if (instance.isRAMaddress(addr - 1) && isRAMseen(addr - 1, pc)) {
						// An access to the second byte of a seen RAM location is written as that
						// location's label + 1.
						return replace(operandAssembled, hexAddr, String.format(FORMAT_RAM_LABEL, addr - 1)) + " + 1";
					}
					return operandAssembled;
				}
				if (instance.isSRAMaddress(addr, dsState) && isSRAMseen(addr, dsState, pc)) {
					return replace(operandAssembled, hexAddr, String.format(FORMAT_SRAM_LABEL, instance.mapSRAMaddress(addr, getSRAMbank(pc).getMin())));
				}
				if ((instance.isSRAMaddress(addr - 1, dsState)) && (isSRAMseen(addr - 1, dsState, pc))) {
					return replace(operandAssembled, hexAddr, String.format(FORMAT_SRAM_LABEL, instance.mapSRAMaddress(addr - 1, getSRAMbank(pc).getMin()))) + " + 1";
				}
			}
		}
		if (operandAssembled.contains(HexStrings.PREFIXED_HEX_STRINGS[addr & 0xFF].substring(2)) && isPortSeen(addr & 0xFF, pc)) {
			{
				String hexAddr = HexStrings.PREFIXED_HEX_STRINGS[addr >> 8].substring(1)
						+ HexStrings.HEX_STRINGS[addr & 0xFF];
				int portByte = addr & 0xFF;
				// read ports are stored under the negated port number
				String portLabel = isPortRead(portByte, pc) ? portLabels.get(-portByte) : portLabels.get(portByte);
				if (portLabel != null) {
					// The high byte is kept and the port label fills the low byte, giving
					// "<high>00 | label".
					return replace(operandAssembled, hexAddr, HexStrings.PREFIXED_HEX_STRINGS[addr >> 8] +
							"00 | " + portLabel);
				} else {
					return replace(operandAssembled, hexAddr, HexStrings.PREFIXED_HEX_STRINGS[addr >> 8] +
							"00 | " + String.format(FORMAT_PORT_LABEL, portByte));
				}
			}
		}
		return operandAssembled;
	}

	// Walks forward from a set bit to the last set bit that is not above value.
	private static int floorKey(BitSet set, int index, int value) {
		int i = index;
		int j;
		while ((j = set.nextSetBit(i + 1)) >= 0 && j <= value) {
			i = j;
		}
		return i;
	}

	protected String injectByteSymbol(int pc, Z80Instruction instruction, String operandAssembled,
			int port, RamRomMap ramRomMap, Map<List<Symbols.Symbol>> systemSymbols, Map<String> portLabels) {
		if (isPortSeen(port, pc)) {
			// read ports are stored under the negated port number
			String portLabel = isPortRead(port, pc) ? portLabels.get(-port) : portLabels.get(port);
			if (portLabel != null) {
				return replace(operandAssembled, HexStrings.PREFIXED_HEX_STRINGS[port].substring(1), portLabel);
			} else {
				return replace(operandAssembled, HexStrings.PREFIXED_HEX_STRINGS[port].substring(1), String.format(FORMAT_PORT_LABEL, port));
			}
		}
		// Integer.MIN_VALUE means no other instruction supplies the other byte of this address.
		int adr = dataSeenPartial.get(pc);
		if (adr != Integer.MIN_VALUE) {
			Z80Instruction other = getInstruction(adr);
			if (other != null) {
				// The instruction with the larger displacement supplies the high byte, e.g. port
				// 0x12 with other arg 0x34 gives 0x1234.
				if (instruction.getDisplacement() > other.getDisplacement()) {
					adr = port << 8 | other.getArg();
				} else {
					adr = other.getArg() << 8 | port;
				}
				int bank = 0;
				if (instance.isROMaddress(adr, isSRAMenabled(pc))) {
					if (adr >= 0x8000) {
						if (!instance.hasBank2()) {
							return operandAssembled;
						}
						bank = getBank2(pc).getMin();
					} else if (adr >= 0x4000) {
						bank = getBank1(pc).getMin();
					} else {
						bank = getBank0(pc).getMin();
					}
				}
				// This shared state is overwritten here before each use, and the bank loop below
				// changes it again.
				State state = DUMMY_STATE;
				state.setBank0(getBank0(pc));
				state.setBank1(getBank1(pc));
				if (instance.hasBank2()) {
					state.setBank2(getBank2(pc));
				}
				state.setSRAMenabled(isSRAMenabled(pc));
				state.setSRAMbank(getSRAMbank(pc));
				ArrayIntDeque banksSeen = new ArrayIntDeque();
				if (instance.isROMaddress(adr, state)) {
					// Every slot index is tried as the bank for the window holding adr. A bank is
					// kept if adr, or one of the 3 bytes after it, was seen.
					for (int k = 0; k < slots.length; k++) {
						if (adr >= 0x8000) {
							state.setBank2(new Value(k));
						} else if (adr >= 0x4000) {
							state.setBank1(new Value(k));
						} else {
							state.setBank0(new Value(k));
						}
						if (isSeen(adr, ramRomMap, state, pc) ||
								isDataSeen(adr, ramRomMap, state, pc) ||
								instance.isROMaddress(adr + 1, state) &&
										(isDataSeen(adr + 1, ramRomMap, state, pc) ||
												instance.isROMaddress(adr + 2, state) &&
														(isDataSeen(adr + 2, ramRomMap, state, pc) ||
																instance.isROMaddress(adr + 3, state) &&
																		isDataSeen(adr + 3, ramRomMap, state, pc)))) {
							banksSeen.add(k);
						}
					}
					// The bank taken from the bank registers wins if it is among the seen ones.
					// Otherwise the first seen bank is used.
					if (!banksSeen.isEmpty() && !banksSeen.contains(bank)) {
						bank = banksSeen.getFirst();
					}
				}
				if (adr >= 0x8000) {
					state.setBank2(new Value(bank));
				} else if (adr >= 0x4000) {
					state.setBank1(new Value(bank));
				} else {
					state.setBank0(new Value(bank));
				}
				{
					Symbols.Symbol symbol = null;
					// No symbol is looked up for code that sits in its home bank (adr / 0x4000 ==
					// bank).
					if (adr / 0x4000 != bank || !isCode(adr)) {
						symbol = Symbols.findSymbol(adr, bank, systemSymbols);
					}
					// When the high and low bytes are equal, the value is treated as the low byte.
					boolean lowByte = port == (adr & 0xFF);
					if (symbol != null) {
						String symbolPart = lowByte ? dialect.getLowByte(symbol.getLabel()) : dialect.getHighByte(symbol.getLabel());
						return replace(operandAssembled, HexStrings.PREFIXED_HEX_STRINGS[port].substring(1),
								symbolPart) + "	; " + symbolPart + " =" + HexStrings.PREFIXED_HEX_STRINGS[port];
					} else if (instance.isROMaddress(adr, state) && isDataSeen(adr, ramRomMap, state, pc)) {
						String label = lowByte ? dialect.getLowByte(FORMAT_DATA_LABEL) :
								dialect.getHighByte(FORMAT_DATA_LABEL);
						return replace(operandAssembled, HexStrings.PREFIXED_HEX_STRINGS[port].substring(1),
								String.format(label,
										RESOLVE_ADDRESS(adr, ramRomMap, state)));
					}
				}
			}
		}
		return operandAssembled;
	}

	/**
	 * Only the first occurrence is replaced. If s is absent, target is returned unchanged.
	 */
	protected static String replace(String target, String s, String replacement) {
		int i = target.indexOf(s);
		if (i < 0) {
			return target;
		}
		return target.substring(0, i) + replacement + target.substring(i + s.length());
	}

	protected int[] getEntryPoints() {
		if (msx_2) {
			return msxEntryPoints;
		} else {
			return ENTRY_POINTS;
		}
	}

	protected int getMaxEntryPoint() {
		if (msx_2) {
			// With no MSX entry points this returns -1.
			return getEntryPoints().length > 0 ? getEntryPoints()[0] : -1;
		} else {
			return ENTRY_POINTS[2];
		}
	}

	protected boolean allowRST0H() {
		return false;
	}

	protected boolean allowRST38H() {
		return false;
	}

	protected boolean hasBank2() {
		// Only the non-MSX mapping has a third bank register, for 0x8000 to 0xBFFF.
		return !msx_2;
	}

	protected int getDefaultSlot() {
		return 2;
	}

	protected int mapRAMaddress(int address) {
		if (msx_2) {
			// 0xC123 maps to 0x0123 and 0xE000 to 0x2000.
			return address ^ 0xC000;
		} else {
			// Addresses mirror every 8K, e.g. 0xE123 maps to 0x0123.
			return address & 0x1FFF;
		}
	}

	protected int mapSRAMaddress(int address, State state) {
		return mapSRAMaddress(address, state.getSRAMbank().getMin());
	}

	protected int mapSRAMaddress(int address, int sramBank) {
		// Bank 2 with address 0xA010 gives 0x8010.
		return sramBank * 0x4000 | address & 0x3FFF;
	}

	protected int mapPortAddress(int address) {
		return address;
	}

	protected boolean isROMaddress(int address, boolean sramEnable) {
		// The shared dummy cartridge takes the SRAM flag first, because its ROM test depends on
		// it. Negative addresses are never ROM.
		dummyCartridge.setSRAMenabled(sramEnable);
		return address >= 0 && dummyCartridge.isROMaddress(address);
	}

	protected boolean isROMaddress(int address, State state) {
		return isROMaddress(address, state.isSRAMenabled());
	}

	private boolean isROMaddress(Value address, State state) {
		return isROMaddress(address.getMin(), state);
	}

	protected boolean isRAMaddress(int address) {
		// For an MSX disk every address counts as RAM.
		if (msx_2 && dummyCartridge instanceof MSXDisk) {
			return true;
		} else if (address >= 0xC000) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isRAMaddress(Value address) {
		if (address instanceof Address) {
			return isRAMaddress((Address) address);
		} else {
			return isRAMaddress(address.getMin());
		}
	}

	private static boolean isRAMaddress(Address address) {
		return address.isRamAddress();
	}

	protected boolean isSRAMaddress(int address, boolean sramEnable) {
		dummyCartridge.setSRAMenabled(sramEnable);
		return dummyCartridge.isSRAMaddress(address);
	}

	protected boolean isSRAMaddress(int address, State state) {
		return isSRAMaddress(address, state.isSRAMenabled());
	}

	private boolean isSRAMaddress(Value address, State state) {
		return isSRAMaddress(address.getMin(), state);
	}

	protected boolean isPortAddress(int address) {
		return false;
	}

	private boolean isPortAddress(Value address) {
		return isPortAddress(address.getMin());
	}

	private boolean isBiosAddress(int address, State state) {
		if (!msx_2) {
			return false;
		}
		if (dummyCartridge instanceof MSXDisk) {
			// For an MSX disk only addresses below 0x100 count as BIOS. Otherwise it is anything
			// below 0x4000 that is neither RAM nor ROM.
			if (address < 0x100) {
				return true;
			}
			return false;
		}
		if (msx_2 && !isRAMaddress(address) && !isROMaddress(address, state) && address < 0x4000) {
			return true;
		}
		return false;
	}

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
	} // aborts the routine analysis ASAP
  
  
  /**
   * Repeats until the table set stops changing. A table with bad entries is replaced by a shorter
   * one, and the whole set is scanned again. max is the instruction budget, and it shrinks by the
   * code each entry analysis reaches.
   */
  private void analyzeJumpTables(int[] bytes, RamRomMap romMap,
                                 IntDeque dLoops, int max)
  {
    int oldSize, newSize;
    boolean breakForReorder = false;
    BitSet validAddr = new BitSet();  // set for all table entries whose code analysis failed
    
    oldSize = 0;
    newSize = jumpTables.size();
    
    // we have to repeat that loop as long as the tables list changes
    while (newSize != oldSize || breakForReorder)
    {
      if (abort) throw new AbortException("Abort by user.");
      
      breakForReorder = false;
      oldSize = newSize;
      
      // analyze all new tables (work with a copy of the list to avoid concurrency errors)
      for (Table t : new ArrayList<Table>(jumpTables))
      {
        // a changed tables list restarts the outer loop
        if (breakForReorder) break;
        
        RegisterPair[] regs = t.state.getRegPairs();
        // If no pair was loaded from the table start, regIndex stays 2. When several pairs match,
        // the later check wins.
        int ldAddr = 1, step = 2, regIndex = 2;
        
        // figure out which register pair might be indexing the table
        if (regs[0].getSource() != null && regs[0].getSource().getMin() == t.start)
          regIndex = 0;
        if (regs[1].getSource() != null && regs[1].getSource().getMin() == t.start)
          regIndex = 1;
        if (regs[2].getSource() != null && regs[2].getSource().getMin() == t.start)
          regIndex = 2;
        
        // use the indexing register set to find its source and the table's entry step
        if (regs[regIndex].getSource() != null && regs[regIndex].getSource().getMin() > 0)
        {
          ldAddr = regs[regIndex].getSource().getMin();
          
          // a multiplier of 3 means entries of three bytes
          if (regs[regIndex].getSource().getMultiplier() == 3)
            step = regs[regIndex].getSource().getMultiplier();
        }
        
        // check the instruction at the source of the index register
        Z80Instruction instr = getInstruction(ldAddr);
        // 0x21 is LD HL,nn. The JP-list handling applies only when the index came from a constant
        // that is not a RAM address.
        if (instr != null && instr.getOpCode() == 0x21 && !isRAMaddress(instr.getArg()))
        {
          int rangeEnd = t.end;
          
          // check for other tables inside this table
          for (Table t2 : jumpTables)
            if (t2.start > t.start && rangeEnd > t2.start)
              rangeEnd = t2.start - 1;
          
          // table might turn out to be a list of JP instructions
          int k = t.start;
          // Steps over 3-byte JP nn (0xC3) entries. It stops at the clipped range end or at a
          // target inside an instruction.
          while (k < rangeEnd && bytes[k] == 0xC3 &&
                 !isSubInstructionByte(RESOLVE_ADDRESS(READ_WORD(bytes, k + 1), romMap, t.state))) k += 3;
          
          // check if the LD_REG instruction just jumped INTO a jump table
          if (t.end != k)
          {
            // if the remaining table isn't empty, clean up the current entries
            // also, if a valid table remains, the loop will immediately be restarted
            Table remaining = null;
            
            // Keeps only the prefix [start, k) if it is non-empty. cleanUpJumpTable then undoes
            // the code reached from the dropped entries.
            removeTable(jumpTables, t);
            
            if (k - t.start > 0)
            {
              remaining = new Table(t, t.start, k);
              jumpTables.add(remaining);
            }
            // Removing a table and adding its remainder leaves the size unchanged, so this flag is
            // what forces another pass of the outer loop.
            breakForReorder = true;
            cleanUpJumpTable(remaining, t, bytes, romMap);
            break;
          }
          
          // analyze the code of every JP entry
          for (int j = t.start; j < t.end; j += 3)
          {
            // the entries must be code or lie outside of any decoded instruction
            int m = t.start;
            while (m < t.end && (isCode(m) || getInstruction(m) == null)) m += 3;
            
            // The first entry that overlaps a decoded instruction without being code cuts the
            // table there.
            if (t.end != m)
            {
              Table remaining = null;
              
              removeTable(jumpTables, t);
              
              if (m - t.start > 0)
              {
                remaining = new Table(t, t.start, m);
                jumpTables.add(remaining);
              }
              breakForReorder = true;
              cleanUpJumpTable(remaining, t, bytes, romMap);
              break;
            }
            
            if (t.end > t.start)
            {
              IntDeque originL = new ArrayIntDeque();
              
              // The list is registered before analysis so cleanUpJumpTable can later undo the code
              // found from this entry.
              t.visitedAddresses.put(j, originL);
              
              // The JP instruction at the entry itself is decoded as code, starting at the
              // unresolved entry address.
              boolean valid = analyze(bytes, romMap, UNRESOLVE_ADDRESS(j, t.state), j,
                                      -1, new int[] { -1 }, new State(t.state),
                                      originL, max);
              
              max -= originL.size();
              if (!valid) undoCode(originL, romMap);
              
              if (dLoops != null) dLoops.pushAll(originL);
            }
          }
        }
        else
        {
          // examine whether there is function code at the start
          int begin;
          // Skips leading entries, in step units, that are already code. The table then starts
          // after them.
          for (begin = t.start; begin < t.end && isCode(begin); begin += step);
          
          // drop the entries that are code
          if (t.start != begin)
          {
            Table remaining = null;
            
            removeTable(jumpTables, t);
            
            if (t.end > begin)
            {
              remaining = new Table(t, begin, t.end);
              jumpTables.add(remaining);
            }
            breakForReorder = true;
            cleanUpJumpTable(remaining, t, bytes, romMap);
            break;
          }
          
          int cut = t.end;              // where the table gets cut off
          boolean hadInvalid = false;   // an entry failed the code analysis
          
          // look for gaps of empty space at the end
          int e = t.end;
          // Trims trailing zero words from the effective end. For example, with step 2 and two
          // zero words at the end, e = t.end - 4.
          for (; e > t.start && READ_WORD(bytes, e - step) <= 0; e -= step);
          
          // check for encompassing or overlapping tables
          for (Table t2 : jumpTables)
          {
            if (t2 == t) continue;
            
            if (t2.start > t.start && e > t2.start)
            {
              // count the leading entries of t that already have visited code
              int j;
              for (j = t.start; j < e && hasVisitedEntryAt(t, bytes, romMap, j); j += step);
              
              // we only remove the inner table t2 if t is the "stronger" one,
              // otherwise t ends before t2
              if (j < t2.end && (t.end <= t2.end || (t2.end - t2.start) * 2 >= t.end - t2.end))
              {
                e = t2.start - 1;
                continue;
              }
              removeTable(jumpTables, t2);
            }
            else
            {
              // Tables with the same start and the same index in the same bank 1: the longer one
              // wins. With a different index, the shorter one is kept.
              if (t.start != t2.start) continue;
              
              if (t.indexedBy != null && t.indexedBy.equals(t2.indexedBy) &&
                  t.state.getBank1().equals(t2.state.getBank1()))
              {
                if (t.end > t2.end) removeTable(jumpTables, t2);
                else if (t.end < t2.end) e = t2.end - 1;
              }
              else
                if (t.end < t2.end) removeTable(jumpTables, t2);
                else if (t.end > t2.end) e = t.start - 1;
            }
            
            // Only the first overlapping table is resolved per pass.
            break;
          }
          
          // iterate over all entries in this table
          for (int j = t.start; j < t.end && !breakForReorder; j += step)
          {
            // the entries end before the next label (none found gives no limit)
            e = Math.min(e, (labels.nextSetBit(t.start + 1) & 0x7fffffff) - 1);
            // nextSetBit returns -1 when no label follows. The mask turns it into 0x7fffffff, so
            // the min leaves e unchanged.
            int lastWord = -1;
            int k;
            
            // check if all possible entries of the table are proper ROM addresses
            for (k = j; k < e; k += step)
            {
              int word = READ_WORD(bytes, k);
              
              // Runs of equal words are checked once.
              if (word == lastWord) continue;
              lastWord = word;
              
              if (!isROMaddress(word, t.state))
              {
                ERROR_STREAM.println("Non-ROM entry " + Integer.toHexString(READ_WORD(bytes, k)) + " in " + t);
                break;
              }
              
              // prepare the state used to resolve this entry
              DUMMY_STATE.setBank0(t.state.getBank0());
              // DUMMY_STATE is shared static scratch. Every bank and SRAM field is overwritten so
              // nothing from an earlier entry carries over.
              DUMMY_STATE.setBank1(t.state.getBank1());
              DUMMY_STATE.setBank2(t.state.getBank2());
              DUMMY_STATE.setSRAMenabled(t.state.isSRAMenabled());
              DUMMY_STATE.setSRAMbank(t.state.getSRAMbank());
              
              // entries of three bytes may select their own bank
              if (step == 3)
              {
                // get the correct bank no. at the current address
                if (DUMMY_STATE.getBank1().getSource() != null && !DUMMY_STATE.getBank1().getSource().isUnique())
                {
                  // Reads the bank byte at the same offset from the bank source as the entry has
                  // from the table start. For example, table 0x4000, source 0x4002, entry 0x4003
                  // gives a bank byte read at 0x4005.
                  DUMMY_STATE.setBank1(READ_BYTE(bytes, romMap, DUMMY_STATE.getBank1().getSource().newValue(
                    k + DUMMY_STATE.getBank1().getSource().getMin() - t.start,
                    k + DUMMY_STATE.getBank1().getSource().getMin() - t.start), DUMMY_STATE));
                }
                // if supplied by the program, get the correct bank no. at the current address
                if (hasBank2() && DUMMY_STATE.getBank2().getSource() != null && !DUMMY_STATE.getBank2().getSource().isUnique())
                {
                  DUMMY_STATE.setBank2(READ_BYTE(bytes, romMap, DUMMY_STATE.getBank2().getSource().newValue(
                    k + DUMMY_STATE.getBank2().getSource().getMin() - t.start,
                    k + DUMMY_STATE.getBank2().getSource().getMin() - t.start), DUMMY_STATE));
                }
              }
              
              // stop at an entry pointing into the middle of an instruction
              if (isSubInstructionByte(RESOLVE_ADDRESS(word, romMap, DUMMY_STATE))) break;
            }
            
            // table has improper entries?
            if (k < t.end)
            {
              // if the remaining table isn't empty, clean up the current entries
              // also, if a valid table remains, the loop will immediately be restarted
              Table remaining = null;
              
              removeTable(jumpTables, t);
              
              if (k - t.start > 0)
              {
                remaining = new Table(t, t.start, k);
                jumpTables.add(remaining);
              }
              breakForReorder = true;
              cleanUpJumpTable(remaining, t, bytes, romMap);
              break;
            }
            
            // process a jump table entry
            int autoPage = READ_WORD(bytes, j);
            // 2-byte entries share the table state. 3-byte entries get a copy so a per-entry bank
            // does not change t.state.
            State codeState = t.state;
            
            // entries of three bytes may select their own bank
            if (step == 3)
            {
              codeState = new State(t.state);
              
              // get the correct bank no. at the current address
              if (codeState.getBank1().getSource() != null && !codeState.getBank1().getSource().isUnique())
              {
                codeState.setBank1(READ_BYTE(bytes, romMap, codeState.getBank1().getSource().newValue(
                  j + codeState.getBank1().getSource().getMin() - t.start,
                  j + codeState.getBank1().getSource().getMin() - t.start), codeState));
              }
              // if supplied by the program, get the correct bank no. at the current address
              if (hasBank2() && codeState.getBank2().getSource() != null && !codeState.getBank2().getSource().isUnique())
              {
                codeState.setBank2(READ_BYTE(bytes, romMap, codeState.getBank2().getSource().newValue(
                  j + codeState.getBank2().getSource().getMin() - t.start,
                  j + codeState.getBank2().getSource().getMin() - t.start), codeState));
              }
            }
            
            int addr = RESOLVE_ADDRESS(autoPage, romMap, codeState);
            
            // do not process anything after encountering the first error
            if (hadInvalid && validAddr.get(addr)) break;
            
            // A zero word is never analyzed. A target already reached from an earlier entry is not
            // analyzed again.
            if (autoPage > 0 && !tableEntrySeen.containsKey(addr))
            {
              // A target known to fail is not re-analyzed. The first such entry sets the cut, and
              // a second stops the scan.
              if (validAddr.get(addr))
              {
                // a second failure ends the processing, the first one sets the cut
                if (cut != t.end) break;
                else cut = j;
              }
              else
              {
                IntDeque originL = new ArrayIntDeque();
                
                t.visitedAddresses.put(addr, originL);
                
                boolean valid = analyze(bytes, romMap, autoPage, j,
                                        -1, new int[] { -1 }, new State(codeState),
                                        originL, max);
                
                max -= originL.size();
                if (!valid)
                {
                  // Records the failing target so later entries with the same target skip the
                  // analysis.
                  validAddr.set(addr);
                  undoCode(originL, romMap);
                  
                  if (cut != t.end) break; // we want to eliminate the rest of the table
                  else cut = j;
                  hadInvalid = true;
                }
                else markSeen(autoPage, romMap, codeState, j);
                
                if (!tableEntrySeen.containsKey(addr)) tableEntrySeen.put(addr, j);
                if (dLoops != null) dLoops.pushAll(originL);
              }
            }
            
            // do not mark somewhere as seen twice (which would prevent marking the table)
            if (autoPage > 0 && tableEntrySeen.containsKey(addr) && !isSeen(autoPage, romMap, codeState, j) && isCode(addr))
            {
              markSeen(autoPage, romMap, codeState, j);
            }
            
            // entries after a failure that lead to code move the cut behind them
            if (cut != t.end)
            {
              // After a cut, an entry whose target is code moves the cut past it, so only the
              // trailing run of failed entries is dropped.
              if (j != t.start && isCode(addr)) cut = j + step;
            }
          }
          
          // if there are invalid entries, remove all of them
          if (!breakForReorder && cut != t.end)
          {
            Table remaining = null;
            
            removeTable(jumpTables, t);
            
            // Keeps [start, cut) if it is non-empty. Everything from cut on is cleaned up.
            if (cut - t.start > 0)
            {
              remaining = new Table(t, t.start, cut);
              jumpTables.add(remaining);
            }
            breakForReorder = true;
            cleanUpJumpTable(remaining, t, bytes, romMap);
            break;
          }
        }
      }
      
      
      newSize = jumpTables.size();
    }
    
    // mark the table data and release the visited code lists
    for (Table t : jumpTables)
    {
      // Only tables whose source is a unique value get their data marked.
      Value source = t.source.getSource();
      
      if (source != null && source.isUnique())
        markDataSeen(t.start, source.getMin(), true);
      
      // Once the lists are cleared, the code reached from these tables can no longer be undone
      // through cleanUpJumpTable.
      t.visitedAddresses.clear();
    }
  }
  
  
  /**
   * Undoes the code reached from entries of oldTable that lie outside firstNeighbor. With no
   * neighbor, both loops span the whole old table. Entries are read in 2-byte steps.
   */
  private static void cleanUpJumpTable(Table firstNeighbor, Table oldTable, int[] bytes,
                                       RamRomMap romMap)
  {
    int start = oldTable.end, end = oldTable.start;
    
    // check if there are still valid origin pointers at the front or back
    // if yes, the start/end address for the check is adapted accordingly
    if (firstNeighbor != null)
    {
      start = firstNeighbor.start;
      end = firstNeighbor.end;
    }
    
    // undo the code reached from the entries cut off at the front
    if (start > oldTable.start)
    {
      for (int i = oldTable.start; i < start; i += 2)
      {
        if (!instance.isROMaddress(READ_WORD(bytes, i), oldTable.state))
        {
          ERROR_STREAM.println(Integer.toHexString(READ_WORD(bytes, i)) + " in " + oldTable);
          continue;
        }
        
        // check if table entries point into the code area of the table to be removed
        int dest = RESOLVE_ADDRESS(READ_WORD(bytes, i), romMap, oldTable.state);
        
        // Only targets this table actually analyzed have code to undo.
        if (oldTable.visitedAddresses.containsKey(dest))
        {
          // throw out the code associated with the bad origin address
          unmarkSeen(READ_WORD(bytes, i), romMap, oldTable.state, i);
          // The target stays in tableEntrySeen while another mark on it remains.
          if (!isSeen(READ_WORD(bytes, i), romMap, oldTable.state, i))
            tableEntrySeen.remove(dest);
          
          undoCode((IntDeque) oldTable.visitedAddresses.get(dest), romMap);
        }
      }
    }
    
    // do the same for the back
    if (end < oldTable.end)
    {
      for (int i = oldTable.end - 2; i >= end; i -= 2)
      {
        if (!instance.isROMaddress(READ_WORD(bytes, i), oldTable.state))
        {
          ERROR_STREAM.println(Integer.toHexString(READ_WORD(bytes, i)) + " in " + oldTable);
          continue;
        }
        
        // check if table entries point into the code area of the table to be removed
        int dest = RESOLVE_ADDRESS(READ_WORD(bytes, i), romMap, oldTable.state);
        
        // the old address is kept track of
        if (oldTable.visitedAddresses.containsKey(dest))
        {
          // At the back, code is undone only if this entry had marked its target before unmarking.
          boolean hadCode = isSeen(READ_WORD(bytes, i), romMap, oldTable.state, i);
          unmarkSeen(READ_WORD(bytes, i), romMap, oldTable.state, i);
          
          if (hadCode)
          {
            if (!isSeen(READ_WORD(bytes, i), romMap, oldTable.state, i))
              tableEntrySeen.remove(dest);
            
            // throw out the code associated with the bad origin address
            undoCode((IntDeque) oldTable.visitedAddresses.get(dest), romMap);
          }
        }
      }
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

	protected static final int RESOLVE_ADDRESS(int addr, RamRomMap map, State state)
	{
		if (addr >= 0 && addr <= 0xFFFF)
		{
			boolean sramEnabled = state.isSRAMenabled();

			if (instance.isROMaddress(addr, sramEnabled))
			{
				// The shared dummy cartridge must get the state's current banks before mapping,
				// because each call overwrites them.
				dummyCartridge.setBank0(state.getBank0().getMin());
				dummyCartridge.setBank1(state.getBank1().getMin());
				dummyCartridge.setBank2(state.getBank2().getMin());
				return dummyCartridge.mapAddress(addr);
			}
			else if (instance.isRAMaddress(addr))
			{
				Value ramValue = state.getRAMvalue(addr);
				// A RAM byte loaded from one known non-RAM address resolves straight to that
				// source.
				if (ramValue.getSource() != null && ramValue.getSource().isUnique() && !ramValue.getSource().isRamAddress())
					return ramValue.getSource().getMin();
				// Integer.MIN_VALUE is the "no ROM copy" result; the given map is tried before the
				// default map.
				int romAddr = map.toRomAddress(instance.mapRAMaddress(addr));
				if (romAddr != Integer.MIN_VALUE)
					return romAddr;
				romAddr = defaultRamRomMap.toRomAddress(instance.mapRAMaddress(addr));
				if (romAddr != Integer.MIN_VALUE)
					return romAddr;
			}
			else if (instance.isSRAMaddress(addr, sramEnabled))
			{
				Value sramValue = state.getSRAMvalue(addr);
				if (sramValue.getSource() != null && sramValue.getSource().isUnique() && !sramValue.getSource().isSramAddress())
					return sramValue.getSource().getMin();
				int pos;
				// code in SRAM may start up to three bytes before the given address
				for (int i = 1; i < 4; ++i)
				{
					pos = sramCode.get(instance.mapSRAMaddress(addr, state) - i);
					if (pos != Integer.MIN_VALUE)
						return pos + i;
				}
			}
		}
		else
			throw new ArrayIndexOutOfBoundsException(addr);
		// Reached when an in-range address has no ROM, RAM or SRAM resolution.
		throw new ResolveAddressException(addr);
	}

	private static final int UNRESOLVE_ADDRESS(int addr, State state)
	{
		// Inverse of the ROM mapping: the bank is the ROM address divided by 0x4000, and the CPU
		// address is that bank's window base plus the offset. For example, 0x1A123 is bank 6, and
		// if bank 2 holds 6 the result is 0x8000 | 0x2123 = 0xA123. Bank 2 is tried first, then
		// bank 1, then bank 0.
		int bank = addr / 0x4000;
		if (instance.hasBank2() && bank == state.getBank2().getMin())
			return 0x8000 | (addr & 0x3fff);
		if (bank == state.getBank1().getMin())
			return 0x4000 | (addr & 0x3fff);
		if (bank == state.getBank0().getMin())
			return addr & 0x3fff;
		throw new ResolveAddressException(addr);
	}

	protected Z80Instruction getInstruction(int[] memory, int pc)
	{
		// Recorded instructions are only used when memory has the same size as the per-byte code
		// counters.
		if (code != null && memory.length == code.length)
		{
			Z80Instruction result = getInstruction(pc);
			if (result != null)
				return result;
		}
		return parseInstruction(memory, pc);
	}

	/** Decodes the instruction at pc in this disassembler's instruction set */
	protected Z80Instruction parseInstruction(int[] memory, int pc)
	{
		return Z80Instruction.parse(memory, pc);
	}

	protected boolean isEntryPointOptional(int addr)
	{
		return false;
	}

   private boolean analyze(int[] memory, RamRomMap map, int from, int caller, int target, State prevState, IntDeque startPos)
   {
	   addLabel(RESOLVE_ADDRESS(from, map, prevState));
      // The visit limit is at least 0x40000 addresses, even for smaller images.
      return analyze(memory, map, from, caller, -1, new int[] { target }, prevState, startPos, Math.max(memory.length, 0x40000));
   }

   private boolean analyze(int[] memory, RamRomMap map, int from, int caller, int target, int[] targets, State prevState, IntDeque startPos, int maxAddressesToVisit)
   {
      DisassemblerState state = new DisassemblerState(memory, map, maxAddressesToVisit);
      return analyze(state, from, caller, target, targets, prevState, 1, startPos);
   }

   private boolean analyze(DisassemblerState state,
      int from, int caller, int target, int[] targets, State prevState, int level, IntDeque startPos)
   {
      state = new DisassemblerState(state);

      int[] memory = state.memory;
      RamRomMap map = state.ramRomMap;
      int maxAddressesToVisit = state.maxAddressesToVisit;

      try
      {
         prevState.setPC(from);
         // A bank value of 0 means unknown here; it is taken from the caller. If it is still
         // unknown, nested calls return true so the outer walk continues, and the top level
         // returns false.
         if (hasBank2() && prevState.getSlot() == 2 && prevState.getBank2().getMin() == 0)
         {
            prevState.setBank2(getBank2(caller));
            if (prevState.getBank2().getMin() == 0)
            {
               unmarkSeen(prevState.getPC(), map, prevState, caller);
               ERROR_STREAM.println("Bank 2 unknown at " + Integer.toHexString(caller).toUpperCase() + "!");
               if (level > 1)
                  return true;
               return false;
            }
         }
         else if (!msx_2 && prevState.getSlot() == 1 && prevState.getBank1().getMin() == 0)
         {
            prevState.setBank1(getBank1(caller));
            if (prevState.getBank1().getMin() == 0)
            {
               unmarkSeen(prevState.getPC(), map, prevState, caller);
               ERROR_STREAM.println("Bank 1 unknown at " + Integer.toHexString(caller).toUpperCase() + "!");
               if (level > 1)
                  return true;
               return false;
            }
         }

         int pc = prevState.getAddress(map);
         // An unchanged address that is not ROM means code in RAM or SRAM with no known ROM copy.
         if (pc == prevState.getPC() && !isROMaddress(prevState.getPC(), prevState))
         {
            if (isRAMaddress(prevState.getPC()))
            {
               ERROR_STREAM.println("Execution of unknown RAM from "
                  + Integer.toHexString(RESOLVE_ADDRESS(caller, map, prevState)).toUpperCase() + "!");
               return true;
            }
            else
               return false;
         }

         // Hard recursion limit; a target not yet marked as code loses its label.
         if (level > 215)
         {
            if (!isCode(pc))
               removeLabel(pc);
            ERROR_STREAM.println("Went too deep (" + level + ") at " + Integer.toHexString(pc) + "!");
            return false;
         }

         final int[] entryPoints = getEntryPoints();
         final int maxEntryPoint = getMaxEntryPoint();

         if (target >= 0)
         {
            try
            {
               // If the target cannot be resolved, it keeps its CPU address.
               target = RESOLVE_ADDRESS(target, map, prevState);
            }
            catch (ResolveAddressException e)
            {
            }
         }
         final boolean lr35902 = instance instanceof LR35902Disassembler;

         Z80Instruction curInst = getInstruction(memory, pc);
         Z80Instruction prevInst = curInst;
         while (pc < memory.length)
         {
            if (pc == target)
            {
               return true;
            }

            if (abort) throw new AbortException("Abort by user.");

            if (!isCode(pc))
            {
               if (!curInst.isValid())
               {
                  seen.remove(pc);
                  removeLabel(pc);
                  ERROR_STREAM.println("Invalid instruction at " + Integer.toHexString(pc) + "!");
                  return false;
               }
               else
               {
                  // Every newly discovered address restarts the count checked in the already-known
                  // branch below.
                  state.addressesSinceLastDiscovery = 0; // always reset addressesSinceLastDiscovery for the current pc

                  setBank0(pc, prevState.getBank0());
                  setBank1(pc, prevState.getBank1());
                  if (hasBank2())
                     setBank2(pc, prevState.getBank2());
                  setSRAMenabled(pc, prevState.isSRAMenabled());
                  setSRAMbank(pc, prevState.getSRAMbank());
                  for (int i = 0; i < curInst.getSize(); ++i)
                  {
                     // When the instruction never falls through (an unconditional jump or a
                     // return), data references on its bytes move one byte further on.
                     IntHashSet wl = dataSeen.remove(pc + i);
                     if (wl != null &&
                        (curInst.isJump() && !curInst.isConditional() || curInst.isRet())
                     )
                     {
                        dataSeen.put(pc + i + 1, wl);
                     }

                     if (i > 0)
                     {
                        removeLabel(pc + i);
                        // A byte inside a new instruction (i > 0) must not be a visited entry
                        // point unless that entry point is optional.
                        if (pc + i <= maxEntryPoint)
                           for (int j = 0; j < entryPoints.length; ++j) 
                           {
                              int ep = entryPoints[j];
                              if (pc + i == ep && code[ep] > 0 && !isEntryPointOptional(pc + i))
                              {
                                 ERROR_STREAM.println("Entry point " + Integer.toHexString(ep) 
                                    + " shouldn't be overwritten from " + Integer.toHexString(caller));
                                 return false;
                              }
                           }
				          byte prevCode = code[pc + i];
                        // An older instruction starting on one of these bytes is undone. If it was
                        // visited more than once and is still referenced, it is kept and the walk
                        // stops.
                        if (prevCode > 0 && isInstruction(pc + i))
                        {
                           if (prevCode > 1 && seen.containsKey(pc + i))
                           {
                              ERROR_STREAM.println("Instruction to overwrite at " + Integer.toHexString(pc + i) + " is referenced by " + seen.get(pc + i));
                              return msx_2;
                           }

                           undoCode(pc + i, map);
                           if (isInstruction(pc + i))
                           {
                              ERROR_STREAM.println("Failed to overwrite instruction at " + Integer.toHexString(pc + i) + "!");
                              return false;
                           }
                           ERROR_STREAM.println("Overwriting instruction at " + Integer.toHexString(pc + i) + "!");
                        }
                     }
                  }
               }
            }
            else
            {
               // Already-known code: landing on a byte inside another instruction ends this path.
               if (isSubInstructionByte(pc))
               {
                  seen.remove(pc);
                  removeLabel(pc);
                  ERROR_STREAM.println("Unaligned instruction at " + Integer.toHexString(pc) + "!");
                  return true;
               }
               // stop after too many already known addresses in a row
               if (++state.addressesSinceLastDiscovery >= 1000)
                  return true;
            }

            for (int i = 0; i < curInst.getSize(); ++i)
            {
               // code[] counts visits per byte and saturates at 0x7F, the largest positive byte
               // value.
               if (code[pc + i] < 0x7F)
               {
                  if (code[pc + i]++ < 0)
                  {
                     ERROR_STREAM.println("Negative code value at " + Integer.toHexString(pc));
                     return false;
                  }
               }
            }

            setInstruction(pc, curInst);
            // Code running from SRAM or RAM records its ROM position under the CPU address, so
            // RESOLVE_ADDRESS can find it later.
            if (isSRAMaddress(prevState.getPC(), prevState))
            {
               Value sramValue = prevState.getSRAMvalue(prevState.getPC());
               if (sramValue.getSource() != null && sramValue.getSource().getSource() != null
                  && getInstruction(sramValue.getSource().getSource()) != null)
                  markSeen(prevState.getPC(), map, prevState, sramValue.getSource().getSource().getMin());
               sramCode.put(mapSRAMaddress(prevState.getPC(), prevState), pc);
            }
            else if (isRAMaddress(prevState.getPC()))
            {
               Value ramValue = prevState.getRAMvalue(prevState.getPC());
               if (ramValue.getSource() != null && ramValue.getSource().getSource() != null
                  && getInstruction(ramValue.getSource().getSource()) != null)
                  markSeen(prevState.getPC(), map, prevState, ramValue.getSource().getSource().getMin());
               setRAMcodeAddress(mapRAMaddress(prevState.getPC()), pc);
            }

            // Every visited instruction is pushed; the total is capped by maxAddressesToVisit.
            startPos.push(pc);
            if (startPos.size() > maxAddressesToVisit)
               throw new AbortException("Too many addresses visited! " + Integer.toHexString(pc) + " from " + Integer.toHexString(caller));

            // A mask of 0xFFC7 equal to 0xC0 matches the eight conditional RET opcodes. These
            // count as invalid in a routine entered from 0x38 or 0x66, and the check is skipped
            // for LR35902.
            if (!lr35902 && (caller == 0x38 || caller == 0x66) && (curInst.getOpCode() & 0xFFC7) == 0xC0)
            {
               ERROR_STREAM.println("Invalid return from interrupt handler at " + Integer.toHexString(pc) + "!");
               return false;
            }

            // The PC is advanced before analyzeInstruction, which also receives the fall-through
            // address.
            prevState.addToPC(curInst.getSize());
            int newTarget = analyzeInstruction(state, curInst, pc + curInst.getSize(), prevInst, prevState, caller, targets,
               startPos, level + 1);

            // Stores the returned target, which may be negative, as the code address of the RAM
            // location.
            if (isRAMaddress(prevState.getPC()))
               setRAMcodeAddress(mapRAMaddress(prevState.getPC()), newTarget);

            // A negative target means no explicit target, so the walk continues from the state's
            // address.
            if (newTarget < 0)
               newTarget = prevState.getAddress(map);
            // shouldReturn is a static one-shot flag; it is cleared before returning so later
            // instructions are not affected.
            if (shouldReturn != null)
            {
               // Merges states saved at conditional returns into the state handed back.
               prevState.union(state.conditionalRetStates);

               Boolean result = shouldReturn;
               shouldReturn = null;

               return result;
            }
            // Above 0x4000, a target in no currently mapped bank clears the bank of the current
            // slot so that it is re-derived below. For example, 0x1C000 is bank 7.
            if (newTarget > 0x4000 && (newTarget / 0x4000) != prevState.getBank2().getMin() && (newTarget / 0x4000) != prevState.getBank1().getMin() && (newTarget / 0x4000) != prevState.getBank0().getMin())
            {
               if (prevState.getSlot() == 2)
                  prevState.setBank2(Value.ZERO);
               else if (prevState.getSlot() == 1)
                  prevState.setBank1(Value.ZERO);
               else if (prevState.getSlot() == 0)
                  prevState.setBank0(Value.ZERO);
            }


            if (hasBank2() && prevState.getSlot() == 2 && prevState.getBank2().getMin() == 0)
            {
               prevState.setBank2(getBank2(newTarget));
               if (prevState.getBank2().getMin() == 0)
               {
                  // Fallback: the bank is taken from the target's own ROM address.
                  prevState.setBank2(new Value(newTarget / 0x4000));
                  if (prevState.getBank2().getMin() == 0)
                  {
                     ERROR_STREAM.println("Bank 2 unknown at " + Integer.toHexString(newTarget).toUpperCase() + "!");
                     return true;
                  }
               }
            }
            else if (!msx_2 && prevState.getSlot() == 1 && prevState.getBank1().getMin() == 0)
            {
               prevState.setBank1(getBank1(newTarget));
               if (prevState.getBank1().getMin() == 0)
               {
                  prevState.setBank1(new Value(newTarget / 0x4000));
                  if (prevState.getBank1().getMin() == 0)
                  {
                     ERROR_STREAM.println("Bank 1 unknown at " + Integer.toHexString(newTarget).toUpperCase() + "!");
                     return true;
                  }
               }
            }
            // Reaching the caller's address ends this walk.
            if (newTarget == caller)
            {
               return true;
            }
            prevInst = curInst;
            pc = prevState.getAddress(map);
            curInst = getInstruction(memory, pc);
         }

         return true;
      }
      catch (AbortException e)
      {
         ERROR_STREAM.println("Disassembly aborted: " + e.getMessage());
      }
      catch (Exception e)
      {
         // With ALLOW_CALLS_TO_UNKNOWN_RAM set, unresolvable addresses end the path without error.
         if (ALLOW_CALLS_TO_UNKNOWN_RAM && e instanceof ResolveAddressException)
            return true;
         e.printStackTrace(ERROR_STREAM);
         return false;
      }
      // Only reached after an AbortException; the result is still true.
      return true;
   }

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

    // ADD/ADC/SUB/SBC/AND/XOR/OR A,r; operand 6 means (HL) or (IX/IY+d) via the given register pair
    private static final void ALUOP_A_r(Z80Instruction instruction, State state, int[] memory, RamRomMap map, int indexPair) {
        Register[] regs = state.getRegs();
        RegisterPair[] regPairs = state.getRegPairs();
        int srcReg = instruction.getOpCode() & 7;
        // Bits 3-5 pick the operation and bits 0-2 the source. regs[7] is A, since 7 encodes A in
        // that field. Codes 2 and 3 both go to sub, and 7 falls to default with no register
        // changed.
        switch (instruction.getOpCode() >> 3 & 7) {
            case 0:
                if (srcReg == 6) {
                    regs[7].add(toAddress(regPairs[indexPair].getValue(), map, state),
                            READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state));
                    break;
                }
                regs[7].add(regs[srcReg]);
                break;
            case 1:
                if (srcReg == 6) {
                    regs[7].adc(toAddress(regPairs[indexPair].getValue(), map, state),
                            READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state));
                    break;
                }
                regs[7].adc(regs[srcReg]);
                break;
            case 2:
            case 3:
                if (srcReg == 6) {
                    regs[7].sub(toAddress(regPairs[indexPair].getValue(), map, state),
                            READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state));
                    break;
                }
                regs[7].sub(regs[srcReg]);
                break;
            case 4:
                if (srcReg == 6) {
                    regs[7].and(toAddress(regPairs[indexPair].getValue(), map, state),
                            READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state));
                    break;
                }
                regs[7].and(regs[srcReg]);
                break;
            case 5:
                if (srcReg == 6) {
                    regs[7].xor(toAddress(regPairs[indexPair].getValue(), map, state),
                            READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state));
                    break;
                }
                regs[7].xor(regs[srcReg]);
                break;
            case 6:
                if (srcReg == 6) {
                    regs[7].or(toAddress(regPairs[indexPair].getValue(), map, state),
                            READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state));
                    break;
                }
                regs[7].or(regs[srcReg]);
                break;
            default:
                break;
        }
    }

    // CB-prefixed rotates/shifts, BIT, RES and SET
    private static final void CB(Z80Instruction instruction, State state, int[] memory, RamRomMap map, int indexPair) {
        Register[] regs = state.getRegs();
        RegisterPair[] regPairs = state.getRegPairs();
        int bit = instruction.getOpCode() >> 3 & 7;
        int reg = instruction.getOpCode() & 7;
        // Bits 6-7 pick the group: 0 shift or rotate, 1 BIT, 2 RES, 3 SET. Bits 3-5 give the shift
        // kind or the bit number.
        switch (instruction.getOpCode() >> 6 & 3) {
            case 0:
                switch (instruction.getOpCode() >> 3 & 7) {
                    case 0:
                        if (reg == 6) {
                            // A memory operand is read, changed and written back to the same
                            // address, so that address sees a read followed by a write.
                            WRITE_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(),
                                    READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state)
                                    .rlc(), state);
                            break;
                        }
                        regs[reg].rlc();
                        break;
                    case 1:
                        if (reg == 6) {
                            WRITE_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(),
                                    READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state)
                                    .rrc(), state);
                            break;
                        }
                        regs[reg].rrc();
                        break;
                    case 2:
                        if (reg == 6) {
                            WRITE_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(),
                                    READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state)
                                    .rl(), state);
                            break;
                        }
                        regs[reg].rl();
                        break;
                    case 3:
                        if (reg == 6) {
                            WRITE_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(),
                                    READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state)
                                    .rr(), state);
                            break;
                        }
                        regs[reg].rr();
                        break;
                    case 4:
                        if (reg == 6) {
                            WRITE_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(),
                                    READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state)
                                    .sla(), state);
                            break;
                        }
                        regs[reg].sla();
                        break;
                    case 5:
                        if (reg == 6) {
                            WRITE_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(),
                                    READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state)
                                    .sra(), state);
                            break;
                        }
                        regs[reg].sra();
                        break;
                    case 6:
                        if (reg == 6) {
                            WRITE_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(),
                                    READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state)
                                    .sll(), state);
                            break;
                        }
                        regs[reg].sll();
                        break;
                    case 7:
                        if (reg == 6) {
                            WRITE_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(),
                                    READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state)
                                    .srl(), state);
                            break;
                        }
                        regs[reg].srl();
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // BIT only reads the operand
                if (reg == 6) {
                    READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state);
                }
                // A register operand needs nothing here, as BIT changes no register.
                break;
            case 2:
                if (reg == 6) {
                    WRITE_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(),
                            READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state).resBit(bit),
                            state);
                    break;
                }
                regs[reg].res(bit);
                break;
            case 3:
                if (reg == 6) {
                    WRITE_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(),
                            READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state).setBit(bit),
                            state);
                    break;
                }
                regs[reg].set(bit);
                break;
            default:
                break;
        }
    }

    private static final void LD_r_r(Z80Instruction instruction, State state, int[] memory, RamRomMap map, int indexPair) {
        Register[] regs = state.getRegs();
        RegisterPair[] regPairs = state.getRegPairs();
        int dst = instruction.getOpCode() >> 3 & 7;
        int src = instruction.getOpCode() & 7;
        // A 6 in either field means the memory operand at the pair plus displacement.
        if (src == 6) {
            // Both fields at 6 is the HALT opcode, so nothing is moved.
            if (dst != 6) {
                regs[dst].ld(READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state));
            }
        } else if (dst == 6) {
            WRITE_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), regs[src].getValue(), state);
        } else {
            regs[dst].ld(regs[src]);
        }
    }

    // regPairs: 0 = BC (count), 1 = DE (destination), 2 = HL (source)
    private static final boolean LDIR(Z80Instruction instruction, State state, int address, RamRomMap map, int[] memory) {
        RegisterPair[] regPairs = state.getRegPairs();
        if (regPairs[0].getValue().isUnique() && regPairs[1].getValue().isUnique() && regPairs[0].getMinValue() > 0) {
            int count = regPairs[0].getMinValue();
            int destAddr = regPairs[1].getMinValue();
            int srcAddr = regPairs[2].getMinValue();
            // HL is checked only when it too is unique. Example: DE 0xFFF0 with BC 0x20 ends at
            // 0x10010, past 65536, so the block is rejected.
            if (regPairs[2].getValue().isUnique() && (destAddr + count > 65536 || srcAddr + count > 65536)) {
                ERROR_STREAM.println(new StringBuilder("Invalid LDIR at ")
                        .append(Integer.toHexString(address - instruction.getSize())).toString());
                return false;
            }
            // destination overlaps the source block ahead of it
            if (destAddr >= srcAddr && destAddr < srcAddr + count) {
                // One span starting at the source covers both blocks: source 0x8000, dest 0x8001
                // and count 0x10 mark 0x11 bytes, 0x8000 to 0x8010. The region kind is taken from
                // the source address alone.
                if (instance.isSRAMaddress(srcAddr, state)) {
                    markSRAMseen(srcAddr, state,
                            regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(),
                            count + (destAddr - srcAddr));
                    markSRAMseen(srcAddr, state,
                            regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin(),
                            count + (destAddr - srcAddr));
                } else {
                    markRAMseen(srcAddr, regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(),
                            count + (destAddr - srcAddr));
                    markRAMseen(srcAddr, regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin(),
                            count + (destAddr - srcAddr));
                }
            } else {
                // Separate blocks are marked on their own, and each is checked against RAM and
                // SRAM independently.
                if (instance.isRAMaddress(destAddr)) {
                    markRAMseen(destAddr, regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin(),
                            count);
                }
                if (instance.isRAMaddress(srcAddr)) {
                    markRAMseen(srcAddr, regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(),
                            count);
                }
                if (instance.isSRAMaddress(destAddr, state)) {
                    markSRAMseen(destAddr, state,
                            regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin(), count);
                }
                if (instance.isSRAMaddress(srcAddr, state)) {
                    markSRAMseen(srcAddr, state,
                            regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(), count);
                }
                WRITE_BYTE(memory, map, regPairs[1].getValue(), READ_BYTE(memory, map, regPairs[2].getValue(), state), state);
            }
            // a copy to source + 1 is a fill with the first byte
            Value value = destAddr == srcAddr + 1 ? READ_BYTE(memory, map, regPairs[2].getValue(), state) : null;
            // Runs exactly count times and leaves BC lowered by count. The write address comes
            // from the int destAddr, while reads follow HL's tracked value.
            do {
                WRITE_BYTE(memory, map, destAddr++,
                        value != null ? value : READ_BYTE(memory, map, regPairs[2].getValue(), state), state);
                regPairs[1].inc();
                regPairs[2].inc();
                regPairs[0].dec();
            } while (--count > 0);
        } else {
            WRITE_BYTE(memory, map, regPairs[1].getValue(), READ_BYTE(memory, map, regPairs[2].getValue(), state), state);
        }
        return true;
    }

    /**
     * Same model as LDIR with DE and HL stepping down. There is no fill shortcut, so every byte is
     * read through HL.
     */
    private static final boolean LDDR(Z80Instruction instruction, State state, int address, RamRomMap map, int[] memory) {
        RegisterPair[] regPairs = state.getRegPairs();
        if (regPairs[0].getValue().isUnique() && regPairs[1].getValue().isUnique() && regPairs[0].getMinValue() > 0) {
            int count = regPairs[0].getMinValue();
            int destAddr = regPairs[1].getMinValue();
            int srcAddr = regPairs[2].getMinValue();
            // Rejected when HL is unique and either start address is smaller than the count, e.g.
            // DE 0x0004 with BC 0x0010.
            if (regPairs[2].getValue().isUnique() && (destAddr - count < 0 || srcAddr - count < 0)) {
                ERROR_STREAM.println(new StringBuilder("Invalid LDDR at ")
                        .append(Integer.toHexString(address - instruction.getSize())).toString());
                return false;
            }
            // destination overlaps the source block below it
            if (destAddr > srcAddr - count && destAddr <= srcAddr) {
                // The span length adds the gap between the blocks: source 0x8010, dest 0x800F and
                // count 0x10 mark 0x11 bytes from the source address.
                if (instance.isSRAMaddress(srcAddr, state)) {
                    markSRAMseen(srcAddr, state,
                            regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(),
                            count + (srcAddr - destAddr));
                    markSRAMseen(srcAddr, state,
                            regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin(),
                            count + (srcAddr - destAddr));
                } else {
                    markRAMseen(srcAddr, regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(),
                            count + (srcAddr - destAddr));
                    markRAMseen(srcAddr, regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin(),
                            count + (srcAddr - destAddr));
                }
            } else {
                if (instance.isRAMaddress(destAddr)) {
                    markRAMseen(destAddr, regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin(),
                            count);
                }
                if (instance.isRAMaddress(srcAddr)) {
                    markRAMseen(srcAddr, regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(),
                            count);
                }
                if (instance.isSRAMaddress(destAddr, state)) {
                    markSRAMseen(destAddr, state,
                            regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin(), count);
                }
                if (instance.isSRAMaddress(srcAddr, state)) {
                    markSRAMseen(srcAddr, state,
                            regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(), count);
                }
                WRITE_BYTE(memory, map, regPairs[1].getValue(), READ_BYTE(memory, map, regPairs[2].getValue(), state), state);
            }
            do {
                WRITE_BYTE(memory, map, destAddr--, READ_BYTE(memory, map, regPairs[2].getValue(), state), state);
                regPairs[1].dec();
                regPairs[2].dec();
                regPairs[0].dec();
            } while (--count > 0);
        } else {
            WRITE_BYTE(memory, map, regPairs[1].getValue(), READ_BYTE(memory, map, regPairs[2].getValue(), state), state);
        }
        return true;
    }

    // regs[0] = B (count), regs[1] = C (port), regPairs[2] = HL (source)
    private static final boolean OTIR(Z80Instruction instruction, State state, int address, RamRomMap map, int[] memory) {
        Register[] regs = state.getRegs();
        RegisterPair[] regPairs = state.getRegPairs();
        if (regs[0].getValue().isUnique() && regs[0].getValue().getMin() > 0) {
            int count = regs[0].getValue().getMin();
            int srcAddr = regPairs[2].getMinValue();
            if (regPairs[2].getValue().isUnique() && srcAddr + count > 65536) {
                ERROR_STREAM.println(new StringBuilder("Invalid OTIR at ")
                        .append(Integer.toHexString(address - instruction.getSize())).toString());
                return false;
            }
            // The port is recorded once for the whole block, not once per byte.
            markPortSeen(regs[1].getValue());
            if (instance.isRAMaddress(srcAddr)) {
                markRAMseen(srcAddr, regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(), count);
            }
            if (instance.isSRAMaddress(srcAddr, state)) {
                markSRAMseen(srcAddr, state, regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(),
                        count);
            }
            // Each pass reads one byte, then steps HL up and B down, so B ends lowered by the
            // start count.
            do {
                READ_BYTE(memory, map, regPairs[2].getValue(), state);
                regPairs[2].inc();
                regs[0].dec();
            } while (--count > 0);
        } else {
            markPortSeen(regs[1].getValue());
            READ_BYTE(memory, map, regPairs[2].getValue(), state);
        }
        return true;
    }

    /**
     * Same as OTIR with HL stepping down. It is rejected when HL is unique and smaller than B.
     */
    private static final boolean OTDR(Z80Instruction instruction, State state, int address, RamRomMap map, int[] memory) {
        Register[] regs = state.getRegs();
        RegisterPair[] regPairs = state.getRegPairs();
        if (regs[0].getValue().isUnique() && regs[0].getValue().getMin() > 0) {
            int count = regs[0].getValue().getMin();
            int srcAddr = regPairs[2].getMinValue();
            if (regPairs[2].getValue().isUnique() && srcAddr - count < 0) {
                ERROR_STREAM.println(new StringBuilder("Invalid OTDR at ")
                        .append(Integer.toHexString(address - instruction.getSize())).toString());
                return false;
            }
            markPortSeen(regs[1].getValue());
            if (instance.isRAMaddress(srcAddr)) {
                markRAMseen(srcAddr, regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(), count);
            }
            if (instance.isSRAMaddress(srcAddr, state)) {
                markSRAMseen(srcAddr, state, regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(),
                        count);
            }
            do {
                READ_BYTE(memory, map, regPairs[2].getValue(), state);
                regPairs[2].dec();
                regs[0].dec();
            } while (--count > 0);
        } else {
            markPortSeen(regs[1].getValue());
            READ_BYTE(memory, map, regPairs[2].getValue(), state);
        }
        return true;
    }

    /**
     * Follows a conditional relative jump. address is the input offset just past the instruction
     * and PC the CPU address after it. Returns the offset where the caller resumes, and sets
     * shouldReturn to FALSE when a nested walk fails.
     */
    private int JR_cc(DisassemblerState disState, Z80Instruction instruction, State cpuState, int address, int entry,
            int[] memory, int depth, IntDeque deque) {
        RamRomMap ramRomMap = disState.ramRomMap;
        // For code running from RAM, the target's mapped address is tied to the same offset in the
        // input.
        if (isRAMaddress(cpuState.getPC())) {
            setRAMcodeAddress(mapRAMaddress(cpuState.getPC() + instruction.getArg()), address + instruction.getArg());
        }
        if (instruction.getArg() == 1) {
            // a jump over a single byte: follow the fall-through path up to the target and merge
            markSeen(cpuState.getPC() + instruction.getArg() & 0xffff, ramRomMap, cpuState, address - instruction.getSize());
            // The + binds tighter than &, so the target wraps inside 64K: PC 0xFFFE with offset 5
            // gives 0x0003.
            int target = cpuState.getPC() + instruction.getArg() & 0xffff;
            State branchState = new State(cpuState);
            // The fall-through run stops at target and works on a copy, so cpuState is untouched
            // if that run fails or never gets there.
            if (!analyze(disState, cpuState.getPC(), address - instruction.getSize(), target, memory, branchState, depth + 1, deque)
                    && (getEntryPoints().length <= 0 || entry != getEntryPoints()[0])) {
                shouldReturn = Boolean.FALSE;
                return address;
            }
            // States are merged only if the fall-through run ended exactly at target; otherwise
            // cpuState keeps the jump-taken state and address is left as it was.
            if (branchState.getPC() == target) {
                cpuState.union(branchState);
                address = branchState.getAddress(ramRomMap);
            }
            // The walk resumes at target whether or not the states were merged.
            cpuState.setPC(target);
        } else if (!isSeen(cpuState.getPC() + instruction.getArg() & 0xffff, ramRomMap, cpuState, address - instruction.getSize())) {
            markSeen(cpuState.getPC() + instruction.getArg() & 0xffff, ramRomMap, cpuState, address - instruction.getSize());
            // An offset of 0 lands on the next instruction, which this walk reaches anyway, so no
            // nested walk starts. The nested walk gets a copy so the fall-through path keeps its
            // own state.
            if (instruction.getArg() != 0 && !analyze(disState, cpuState.getPC() + instruction.getArg() & 0xffff,
                    address - instruction.getSize(), -1, memory, new State(cpuState), depth + 1, deque)
                    && (getEntryPoints().length <= 0 || entry != getEntryPoints()[0])) {
                shouldReturn = Boolean.FALSE;
                return address;
            }
        }
        return address;
    }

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
	
	/**
	 * Returns false only if there is no code or the marking pass fails, and in both cases output
	 * is untouched. Any later exception is printed and true is still returned, so output may be
	 * left partly updated.
	 */
	public synchronized static boolean setCode(List<SourceLine> output, int[] ram, RamRomMap map, int entry, int begin, int end, int type, boolean graphics, int flags, Map<List<Symbols.Symbol>> romSymbols, Map<String> portSymbols, SectionProvider ranges) {
		if(code == null) return false;
		try {
			RamRomMap ramRomMap = map;
			if(ramRomMap == null) ramRomMap = defaultRamRomMap;
			int seenCount = ramSeen.size();
			int seenSCount = sramSeen.size();
			// Snapshots are taken before the marking pass mutates the shared state. Comparing
			// against them afterwards is the only way to tell which code, data references and
			// users changed in this call.
			byte codeCopy[] = new byte[code.length];
			System.arraycopy(code, 0, codeCopy, 0, code.length);
			HashMap<IntHashSet> seenCopy = new HashMap<IntHashSet>(seen);
			HashMap<IntHashSet> dataSeenCopy = new HashMap<IntHashSet>(dataSeen);
			IntDeque lifo = new ArrayIntDeque();
			if(!setCode(ram, ramRomMap, entry, begin, end, type, graphics, flags, lifo, true)) return false;
			BitSet romSymbolKeySet = Symbols.getRomSymbolKeys(romSymbols);
			BitSet ramSymbolKeySet = Symbols.getRamSymbolKeys(romSymbols);
			BitSet dataSeenKeySet = dataSeen.keyBitSet();
			TreeSet<Integer> newLabels = new TreeSet<Integer>();
			Map<TreeSet<SourceLine>> newCode = new HashMap<TreeSet<SourceLine>>();
			int prev = -1, startOfBlock = -1;
			while(!lifo.isEmpty()) {
				int address = lifo.removeLast();
				Z80Instruction instruction = getInstruction(address);
				// A positive byte in the snapshot means the address was already code before this
				// call. Such an address only records a label. Anything else is newly found and is
				// grouped into a block keyed by the start of its run.
				if(codeCopy[address] > 0) {
					if(address == entry) {
						ERROR_STREAM.println(new StringBuilder("Inconsistent state! Code doesn't have a corresponding SourceLine at ").append(Integer.toHexString(address)).toString());
					}
					if(hasLabel(address)) newLabels.add(address);
				}else {
					// walk back to the start of the run of newly found code within the bank
					int ii = address;
					while((ii & 0x3fff) > 0 && isCode(ii - 1) && codeCopy[ii - 1] == 0) if(--ii == prev) ii = startOfBlock;
					// prev and startOfBlock cache the last walk-back. If the walk reaches the
					// previously handled address, it jumps to that address's known start. For
					// example, if 0x100 walked back to 0xF0, a later 0x102 stops at 0x100 and
					// continues from 0xF0. The (ii & 0x3fff) test stops every walk at a 16 KB
					// boundary.
					prev = address;
					startOfBlock = ii;
					TreeSet<SourceLine> block = newCode.get(ii);
					if(block == null) {
						// Lines are ordered by address, and a second line with the same address
						// counts as a duplicate and is not added.
						block = new TreeSet<SourceLine>(new Comparator<SourceLine>(){
							@Override
							public int compare(SourceLine o1, SourceLine o2) {
								return o1.address - o2.address;
							}});
						newCode.put(ii, block);
					}
					if(!isCode(address - 1)) addLabel(address);
					String customComment = null;
					// A comment of length 1 or less adds a blank line, and one whose second
					// character is not ';' adds its own line. Both are appended at the end of
					// output. Otherwise it becomes the inline comment without its first character.
					for(String comment : Symbols.findComment(entry, romSymbols)) {
						if(comment.length() <= 1) output.add(SourceLine.EMPTY_LINE);
						else if(comment.charAt(1) != ';') output.add(new SourceLine(comment));
						else customComment = comment.substring(1);
					}
					block.add(new SourceLine(address, new StringBuilder("\t").append(injectSymbols(address, instruction, customComment, ramRomMap, romSymbols, romSymbolKeySet, ramSymbolKeySet, dataSeenKeySet, portSymbols)).toString(), instruction));
				}
			}
			// Definitions are rewritten only when output starts with the head comment. RAM
			// definitions are rewritten only if new RAM or SRAM addresses were seen during this
			// call.
			if(output.get(0) == SourceLine.DISASSEMBLY_HEAD_COMMENT) {
				if(ramSeen.size() != seenCount || sramSeen.size() != seenSCount) dialect.updateRAMdefinitions(output, romSymbols, ranges, ramSeen, sramSeen, ramSizes, sramSizes, FORMAT_RAM_LABEL, FORMAT_SRAM_LABEL);
				dialect.updatePortDefinitions(output, portSymbols, portSeen, FORMAT_PORT_LABEL);
			}
			for(Map.Entry<TreeSet<SourceLine>> entry1 : newCode.entrySet()) {
				int end1 = -1;
				SourceLine firstLine = entry1.getValue().first();
				block:
				for(int i = 0; i < dataBlocks.size(); ++i) {
					DataBlock block = dataBlocks.get(i);
					// The data block scan assumes dataBlocks is sorted by start. It stops at the
					// first block that begins after the new code.
					if(block.start <= firstLine.address) {
						if(firstLine.address - block.start < block.length) {
							end1 = block.start + block.length;
							int j;
							for(j = findBeginningOfDisassembly(output); j < output.size() && output.get(j).address <= block.start + block.length; ++j) {
								if(output.get(j).address == block.start) {
									j = removeDataBlock(output, j, i);
									// When new code runs past the data block, stale lines that
									// follow are removed and end1 grows to the end of each removed
									// line. Stale lines are instruction lines that no longer
									// decode, or non-address lines not followed by a label. A data
									// block starting exactly at end1 is absorbed. Otherwise the
									// last new line is dropped and reported if it disagrees with
									// the existing decode.
									if(entry1.getValue().last().address + entry1.getValue().last().size > end1) {
										do {
											while((output.get(j).instruction != null && getInstruction(output.get(j).address) == null) || (output.get(j).address < 0 && !hasLabel(output.get(j + 1).address))) {
												SourceLine removed = removeLine(output, j);
												if(removed.address >= 0) end1 = removed.address + removed.size;
											}
											if(entry1.getValue().last().address + entry1.getValue().last().size > end1) {
												if(dataBlocks.get(i).start == end1) {
													end1 = dataBlocks.get(i).start + dataBlocks.get(i).length;
													j = removeDataBlock(output, j, i);
												}else {
													SourceLine line = entry1.getValue().pollLast();
													if(!line.instruction.equals(getInstruction(line.address))) ERROR_STREAM.println("Conflicting instructions.");
												}
											}
										}while(entry1.getValue().last().address + entry1.getValue().last().size > end1);
									}
									int addr = block.start;
									while(firstLine.address > addr) {
										Z80Instruction instr = getInstruction(addr);
										while(instr != null && addr < firstLine.address) {
											if(addr + instr.getSize() > firstLine.address) {
												if(dataBlocks.get(i).start >= addr + instr.getSize()) {
													ERROR_STREAM.println(new StringBuilder("An issue occurred at ").append(Integer.toHexString(addr)).toString());
													addr = firstLine.address;
													break;
												}
												int currentBlockCount0 = dataBlocks.size();
												end1 = dataBlocks.get(i).start + dataBlocks.get(i).length;
												j = removeDataBlock(output, j, i);
												// The index i is shifted by the change in block
												// count, so it still refers to the block being
												// processed after blocks are removed or split.
												i += dataBlocks.size() - currentBlockCount0;
											}
											if(hasLabel(addr)) {
												// blank line after JR, JP, RET, JP (HL) and the RETN/RETI family
												if(j > 0 && output.get(j - 1) != null && output.get(j - 1).instruction != null && 
														(output.get(j - 1).instruction.getOpCode() == 0x18 || output.get(j - 1).instruction.getOpCode() == 0xc3 || output.get(j - 1).instruction.getOpCode() == 0xc9 || 
																output.get(j - 1).instruction.getOpCode() == 0xe9 || (output.get(j - 1).instruction.getOpCode() & 0xedc7) == 0xed45)) addLine(output, j++, SourceLine.EMPTY_LINE);
												int length = output.size();
												writeCodeLabels(output, j, addr, romSymbols);
												j += output.size() - length;
											}
											String customComment = null;
											for(String comment : Symbols.findComment(entry, romSymbols)) {
												if(comment.length() <= 1) output.add(SourceLine.EMPTY_LINE);
												else if(comment.charAt(1) != ';') output.add(new SourceLine(comment));
												else customComment = comment.substring(1);
											}
											addLine(output, j++, new SourceLine(addr, new StringBuilder("\t").append(injectSymbols(addr, instr, customComment, ramRomMap, romSymbols, romSymbolKeySet, ramSymbolKeySet, dataSeenKeySet, portSymbols)).toString(), instr));
											// The mask 0xedc7 leaves bits 3 to 5 free, so 0xED45,
											// 0xED4D and the other six ED x5/xD opcodes match. For
											// example, 0xED4D & 0xEDC7 = 0xED45.
											if(instr.getOpCode() == 0x18 || instr.getOpCode() == 0xc3 || instr.getOpCode() == 0xc9 || 
													instr.getOpCode() == 0xe9 || (instr.getOpCode() & 0xedc7) == 0xed45) addLine(output, j++, SourceLine.EMPTY_LINE);
											addr += instr.getSize();
											instr = getInstruction(addr);
										}
										if(firstLine.address > addr) {
											int temp = addr;
											addr = firstLine.address;
											int length = dataBlocks.size();
											j = addDataBlock(output, ram, ramRomMap, temp, addr, j, i, romSymbols);
											i += dataBlocks.size() - length;
										}
									}
									// When the preceding line is data or an unconditional
									// transfer, the first new line cannot be reached by falling
									// through. It gets a blank separator and a forced label.
									Z80Instruction instruction = output.get(j - 1).instruction;
									if(output.get(j - 1) != SourceLine.EMPTY_LINE && (instruction == null || instruction.getOpCode() == 0x18 || instruction.getOpCode() == 0xc3 || 
											instruction.getOpCode() == 0xc9 || instruction.getOpCode() == 0xe9 || (instruction.getOpCode() & 0xedc7) == 0xed45)) {
										addLine(output, j++, SourceLine.EMPTY_LINE);
										addLabel(firstLine.address);
									}
									List<SourceLine> collection = new ArrayList<SourceLine>();
									while(!entry1.getValue().isEmpty()) {
										SourceLine line = entry1.getValue().pollFirst();
										if(hasLabel(line.address)) writeCodeLabels(collection, line.address, romSymbols);
										collection.add(line);
										Z80Instruction instr = line.instruction;
										if(instr.getOpCode() == 0x18 || instr.getOpCode() == 0xc3 || instr.getOpCode() == 0xc9 || instr.getOpCode() == 0xe9 || (instr.getOpCode() & 0xedc7) == 0xed45) collection.add(SourceLine.EMPTY_LINE);
										addr = line.address + instr.getSize();
									}
									// This avoids emitting two blank lines in a row where the
									// collection meets an existing blank line.
									if(j < output.size() && output.get(j) == SourceLine.EMPTY_LINE && collection.get(collection.size() - 1) == SourceLine.EMPTY_LINE) collection.remove(collection.size() - 1);
									output.addAll(j, collection);
									j += collection.size();
									// The range from the end of the new code up to end1 is
									// refilled with known instructions, and any undecoded
									// remainder is emitted as data again.
									while(end1 > addr) {
										Z80Instruction instr = getInstruction(addr);
										while(instr != null && addr < end1) {
											TreeSet<SourceLine> block0 = newCode.get(addr);
											if(block0 != null) while(block0.first().address <= dataBlocks.get(i).start && block0.last().address >= dataBlocks.get(i).start) {
												int currentBlockCount0 = dataBlocks.size();
												end1 = dataBlocks.get(i).start + dataBlocks.get(i).length;
												j = removeDataBlock(output, j, i);
												i += dataBlocks.size() - currentBlockCount0 + 1;
											}
											if(addr + instr.getSize() > end1) {
												if(dataBlocks.get(i).start >= addr + instr.getSize()) {
													ERROR_STREAM.println(new StringBuilder("An issue occurred at ").append(Integer.toHexString(addr)).toString());
													addr = end1;
													break;
												}
												int currentBlockCount0 = dataBlocks.size();
												end1 = dataBlocks.get(i).start + dataBlocks.get(i).length;
												j = removeDataBlock(output, j, i);
												i += dataBlocks.size() - currentBlockCount0;
											}
											if(hasLabel(addr)) {
												addLine(output, j++, SourceLine.EMPTY_LINE);
												int length = output.size();
												writeCodeLabels(output, j, addr, romSymbols);
												j += output.size() - length;
											}
											String customComment = null;
											for(String comment : Symbols.findComment(entry, romSymbols)) {
												if(comment.length() <= 1) output.add(SourceLine.EMPTY_LINE);
												else if(comment.charAt(1) != ';') output.add(new SourceLine(comment));
												else customComment = comment.substring(1);
											}
											SourceLine line = new SourceLine(addr, new StringBuilder("\t").append(injectSymbols(addr, instr, customComment, ramRomMap, romSymbols, romSymbolKeySet, ramSymbolKeySet, dataSeenKeySet, portSymbols)).toString(), instr);
											addLine(output, j++, line);
											if(instr.getOpCode() == 0x18 || instr.getOpCode() == 0xc3 || instr.getOpCode() == 0xc9 || instr.getOpCode() == 0xe9 || 
													(instr.getOpCode() & 0xedc7) == 0xed45) addLine(output, j++, SourceLine.EMPTY_LINE);
											addr += instr.getSize();
											instr = getInstruction(addr);
										}
										if(end1 > addr) {
											int temp = addr;
											addr = end1;
											int length = dataBlocks.size();
											j = addDataBlock(output, ram, ramRomMap, temp, addr, j, i, romSymbols);
											i += dataBlocks.size() - length - 1;
										}
									}
									break;
								}
							}
							break block;
						}
					}else break block;
				}
				
			}
			for(int address : dataSeen.keySet()) if(!dataSeenCopy.containsKey(address)) {
				newLabels.add(address);
				addLabel(address);
			}
			// Users of addresses that are no longer in seen or dataSeen are collected in ascending
			// order. Their lines are then re-rendered in the same pass over the address-ordered
			// output.
			TreeSet<Integer> newUsers = new TreeSet<Integer>();
			for(int address : seenCopy.keySet()) if(!seen.containsKey(address)) for(int user : seenCopy.get(address).keys()) newUsers.add(user);
			for(int address : dataSeenCopy.keySet()) if(!dataSeen.containsKey(address)) for(int user : dataSeenCopy.get(address).keys()) newUsers.add(user);
			Integer addrInt = null;
			String db0 = dialect.getDataPrefix(1), dw0 = dialect.getDataPrefix(2);
			for(int j = findBeginningOfDisassembly(output); j < output.size(); ++j) {
				SourceLine line = output.get(j);
				if(addrInt == null || line.address > addrInt) {
					if(newUsers.isEmpty()) break;
					addrInt = newUsers.pollFirst();
				}
				Z80Instruction instruction = line.getInstruction();
				if(addrInt >= line.address && addrInt < line.address + line.size) {
					if(instruction != null) {
						String customComment = null;
						for(String comment : Symbols.findComment(entry, romSymbols)) {
							if(comment.length() <= 1) output.add(SourceLine.EMPTY_LINE);
							else if(comment.charAt(1) != ';') output.add(new SourceLine(comment));
							else customComment = comment.substring(1);
						}
						output.set(j, new SourceLine(line.address, new StringBuilder("\t").append(injectSymbols(entry, instruction, customComment, ramRomMap, romSymbols, romSymbolKeySet, ramSymbolKeySet, dataSeenKeySet, portSymbols)).toString(), instruction));
					}else {
						State state = DUMMY_STATE;
						String line0 = line.line.substring(0, 3);
						// Word lines inside a jump table, or failing that a pointer table, are
						// re-rendered with that table's state. All other lines use DUMMY_STATE.
						if(dw0.equals(line0)) {
							Table table = null;
							for(Table tableBlock : jumpTables) if(line.address >= tableBlock.start && line.address < tableBlock.end) {
								table = tableBlock;
								break;
							}
							if(table == null) for(Table tableBlock : pointerTables) if(line.address >= tableBlock.start && line.address < tableBlock.end) {
								table = tableBlock;
								break;
							}
							if(table != null) state = table.state;
						}
						if(db0.equals(line0)) output.set(j, new SourceLine(line.address, line.size, getDataBlockLine(ram, ramRomMap, line.address, line.address + line.size, 1, state, romSymbols)));
						else if(dw0.equals(line0)) output.set(j, new SourceLine(line.address, line.size, getDataBlockLine(ram, ramRomMap, line.address, line.address + line.size, 2, state, romSymbols)));
					}
					addrInt = null;
				}
			}
			// A new label inside a data block splits the block at the label so it lands on a line
			// start. For example, block 0x4000 of length 0x20 with label 0x4008 becomes 0x4000 to
			// 0x4007 and 0x4008 to 0x401F.
			Integer addrClamp = null;
			for(int j = findBeginningOfDisassembly(output); j < output.size(); ++j) {
				SourceLine line = output.get(j);
				if(addrClamp == null || line.address > addrClamp) {
					if(newLabels.isEmpty()) return true;
					addrClamp = newLabels.pollFirst();
				}
				if(addrClamp >= line.address && addrClamp < line.address + line.size) {
					if(!isCode(addrClamp)) {
						for(int i = 0; i < dataBlocks.size(); ++i) {
							DataBlock block = dataBlocks.get(i);
							if(line.address >= block.start && line.address < block.start + block.length) {
								int indexClamp = j;
								while(output.get(j).address < 0 || output.get(j).address > block.start) --j;
								if(output.get(j).address == block.start && !isCode(block.start)) {
									j = removeDataBlock(output, j, i);
									if(addrClamp != block.start) j = addDataBlock(output, ram, ramRomMap, block.start, addrClamp, j, romSymbols);
									addDataBlock(output, ram, ramRomMap, addrClamp, block.start + block.length, j, romSymbols);
								}else {
									ERROR_STREAM.println(new StringBuilder("Failed to create label for ").append(Integer.toHexString(addrClamp)).toString());
								}
								addrClamp = null;
								// Rescanning resumes from the line that held the label, and the
								// next pending label is polled.
								j = indexClamp - 1;
								break;
							}
						}
					}else if(hasLabel(line.address)) {
						if(output.get(j - 1).getInstruction() != null) {
							int length = output.size();
							writeCodeLabels(output, j, line.address, romSymbols);
							j += output.size() - length;
						}else {
							String text = output.get(j - 1).toString();
							if(!text.isEmpty()) {
								char c = text.charAt(0);
								// If the previous line is not an instruction, only a preceding '+'
								// or '-' label is updated.
								if(c == '+' || c == '-') updateLabel(line.address, ramRomMap, romSymbols, romSymbolKeySet, ramSymbolKeySet, dataSeenKeySet, portSymbols, output, j - 1);
							}
						}
					}
				}
			}
			return true;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * This overload marks from entry alone: no range, type -1, no graphics, flags 0, and a deque
	 * that is discarded.
	 */
	private static boolean setCode(int[] ram, RamRomMap ramRomMap, int entry) {
		return setCode(ram, ramRomMap, entry, -1, -1, -1, false, 0, new ArrayIntDeque(), false);
	}

	/** Marks as code the instructions that are reachable from the given address.
	 *
	 *  @param code The ROM image.
	 *  @param bank0 Bank in the slot 0x0000 to 0x3FFF. If this or one of the
	 *         other two banks is negative, the banks are derived from the
	 *         address.
	 *  @param bank1 Bank in the slot 0x4000 to 0x7FFF.
	 *  @param bank2 Bank in the slot 0x8000 to 0xBFFF.
	 *  @param retryAddresses Addresses that are pending disassembly.
	 *  @return Whether an instruction could be disassembled at the start address.
	 */
	private static synchronized boolean setCode(int[] code, RamRomMap map, int addr, int bank0, int bank1, int bank2, boolean sramEnabled, int sramBank, IntDeque retryAddresses, boolean justAfterLabel)
	{
		// A negative bank means no banking information. The bank is then taken from the 16 KiB
		// slot of addr, and addr is folded into the window that slots[] gives that slot. For
		// example, addr 0x9123 lies in slot 2; if slots[2] is 1, bank1 becomes 2 and addr becomes
		// 0x5123.
		if (bank0 < 0||bank1 < 0||bank2 < 0)
		{
			// No useful banking information:
			bank0 = 0;
			bank1 = dummyCartridge instanceof GBCartridge ? 1 : 0;
			bank2 = 0;
			int slot = addr / 16384;
			// Addresses past the slots table cannot be placed in a window.
			if (slot >= slots.length)
				return false;//TODO case addr > 0xFFFF
			else
			if (slots[slot] == 2)
			{
				bank2 = slot;
				addr  = 0x8000 | (addr & 0x3FFF);
			}
			else
			if (slots[slot] == 1)
			{
				bank1 = slot;
				addr  = 0x4000 | (addr & 0x3FFF);
			}
			else
			if (slots[slot] == 0)
			{
				bank0 = slot;
				addr &= 0x3FFF;
			}

			if (msx_2)
			{
				// Tested before the cast on the next line, so a disk image returns false instead
				// of reaching the MSXCartridge cast.
				if (dummyCartridge instanceof MSXDisk) return false;

				int addressSpace = ((MSXCartridge)dummyCartridge).getFirstPage();
				// Shifts addr by the cartridge's first page; a first page of 1 adds 0x4000.
				addr += addressSpace * 16384;
			}
		}

		abort = false;

		// banking state for the analysis:
		State state = new State();
		state.setBank0(new Value(bank0));
		state.setBank1(new Value(bank1));
		state.setBank2(new Value(bank2));
		state.setSRAMenabled(sramEnabled);
		state.setSRAMbank(new Value(sramBank));

		Z80Disassembler instance = getInstance();

		int resolved = RESOLVE_ADDRESS(addr, map, state);

		// clear the negative marks of the instruction at this address
		if (resolved < Z80Disassembler.code.length && Z80Disassembler.code[resolved] < 0)
		for (int i=instance.getInstruction(code, resolved).getSize()-1; i>=0; i--)
			Z80Disassembler.code[resolved+i] = 0;

		boolean previouslyMarked = hasLabel(resolved);
		// The counts are saved so that the follow-up analyses below run only when this pass added
		// entries.
		int prevJT  = jumpTables  .size() ,
		    prevPT  = pointerTables.size() ,
		    prevRCW = ramCodeWrites.size() ,
		    prevMJ  = memoryJumps  .size() ;

		// if the analysis fails, undo the code reached from the pending addresses:
		if (!instance.analyze(code, map, addr, addr, -1, new int[]{-1}, state, retryAddresses, Math.max(1<<17, code.length/16)))
		{
			// With nothing pending, the start address itself is what gets undone.
			if (retryAddresses.isEmpty())
				retryAddresses.push(addr);

			IntDeque starts = new ArrayIntDeque();
			int    start;
			// Up to 8 pending addresses are set aside; chains may add more. Each one is followed
			// through jumps whose destination lists it as a back-reference, and chain members
			// still pending are set aside too. undoCode therefore skips them, and they are pushed
			// back as pending afterwards.
			while(!(retryAddresses.isEmpty() || starts.size() >= 8))
			{
				start = retryAddresses.removeLast();
				starts.add(start);
				while ((getInstruction(start) != null) && (getInstruction(start).getDestination(start, slots[start / 16384]) >= 0))
				{
					int dest = getInstruction(start).getDestination(start, slots[start / 16384]);
					IntHashSet backRefs = seen.get(dest);
					if (dest == start || backRefs == null || !backRefs.contains(start))
						break;

					start = dest;

					if (instance.isROMaddress(start, state))
						start = RESOLVE_ADDRESS(start, map, state);

					if (retryAddresses.removeLastOccurrence(start))
						starts.add(start);
				}
			}
			undoCode(retryAddresses, map);

			while(!starts.isEmpty())
				retryAddresses.push(starts.pop());

			if (!retryAddresses.isEmpty())
				addr = retryAddresses.getLast();
		}
		else
		{
			if (!retryAddresses.isEmpty())
				addr = retryAddresses.getLast();

			// Table and RAM-write analysis runs only for a start just after a label.
			if (justAfterLabel)
			{
				if (ramCodeWrites.size() != prevRCW)
					analyzeRamCodeWrites(code, map, retryAddresses);

				if (memoryJumps  .size() != prevMJ )
					analyzeMemoryJumps(code, map, retryAddresses, Math.max(1 << 16, code.length / 32));

				if (jumpTables.size() != prevJT)
					instance.analyzeJumpTables(code, map, retryAddresses, Math.max(1 << 17, code.length / 16));

				// Pointer tables can yield jump tables, and those can yield new pointer tables.
				// The rounds are capped at 10.
				if (pointerTables.size() != prevPT)
				{
					prevJT = jumpTables.size();
					analyzePointerTables(code, map);
					for (int i=0; (prevJT != jumpTables.size()) && (i < 10); i++)
					{
						prevJT = jumpTables.size();
						prevPT = pointerTables.size();
						instance.analyzeJumpTables(code, map, retryAddresses, Math.max(1 << 17, code.length / 16));
						if (pointerTables.size() != prevPT)
						{
							analyzePointerTables(code, map);
							prevJT++;
						}
					}
				}
			}
		}

		// Addresses now decoded as code lose their data marks.
		BitSet keys = dataSeen.keyBitSet();
		for (int i=keys.nextSetBit(0); i>=0; i=keys.nextSetBit(i+1))
			if(isCode(i))// remove the case when it was already marked as data but now was marked as code
				dataSeen.remove(i);

		for (Table entry: jumpTables)
			for (int i = keys.nextSetBit(entry.start + 1)&0x7FFFFFFF; i < entry.end; i = keys.nextSetBit(i + 1)&0x7FFFFFFF)
				dataSeen.remove(i);
		for (Table entry: pointerTables)
			for (int i = keys.nextSetBit(entry.start + 1)&0x7FFFFFFF; i < entry.end; i = keys.nextSetBit(i + 1)&0x7FFFFFFF)
				dataSeen.remove(i);

		// Undo the pending addresses where no instruction can be disassembled:
		if (!retryAddresses.isEmpty())
		{
			IntIterator iterator = retryAddresses.intIterator();
			int prevStart = iterator.next();
			// Pending addresses where no instruction decodes are undone and dropped.
			while (iterator.hasNext())
			{
				if (getInstruction(prevStart) == null)
				{
					undoCode(prevStart, map);
					iterator.remove();
				}
				prevStart = iterator.next();
			}
		}

		// A label added by this pass is kept only if the preceding instruction is a jump.
		if(!previouslyMarked && (getPrevInstruction(addr) == null || !getPrevInstruction(addr).isJump()))
			removeLabel(addr);

		// If nothing decodes at addr, all pending code is undone and false is returned.
		if (getInstruction(addr) == null)
		{
			undoCode(retryAddresses, map);
			ERROR_STREAM.println("Failed to disassemble from " + Integer.toHexString(addr));
			return false;
		}
		return true;
	}

	public static boolean updateLines(List<SourceLine> lines, int[] code, RamRomMap map, int lineAddress, Map<List<Symbols.Symbol>> symbols, Map<String> sjasmppForced, SectionProvider sections)
	{
		// lineAddress is the address that is being modified.

		int newAddress;
		if (isCode(lineAddress))
		{
			// lineAddress may not be the address at the instruction that needs to
			// be disassembled from, so find the correct address:
			while (isSubInstructionByte(lineAddress))
				lineAddress--;
			// The non-short-circuit | makes setCode run even when setData already reports a
			// change.
			return setData(lines, code, map, lineAddress, symbols) | setCode(lines, code, map, lineAddress, symbols, sjasmppForced, sections);
		}
		else
		{
			String code_prefix = dialect.getDataPrefix(1);
			String word_prefix = dialect.getDataPrefix(2);
			String dwrd_prefix = dialect.getDataPrefix(8);
			// On GB cartridges, a change inside 0x104 to 0x14F rebuilds the whole header block.
			if ((lineAddress < 0x150) && (lineAddress >= 0x104) && (instance instanceof LR35902Disassembler))
			{
				for (int i=0; i<dataBlocks.size(); i++)
				{
					DataBlock block = dataBlocks.get(i);
					// dataBlocks is ordered by start, so the scan stops at the first block past
					// the address.
					if (block.start > lineAddress)
						break;
					if ((lineAddress >= block.start) && (lineAddress < block.start + block.length))
					{
						for (int i2=findBeginningOfDisassembly(lines); i2<lines.size(); i2++)
							if (lines.get(i2).address == block.start)
							{
								int index = removeDataBlock(lines, i2, i);

								List<SourceLine> newLines = new ArrayList<SourceLine>();
								LR35902Disassembler.writeGBcartridgeHeader(newLines, code);

								// The block is put back at index i of dataBlocks.
								dataBlocks.add(i, block);
								lines.addAll(index, newLines);
								return true;
							}
					}
				}
			}
		
			for (int i=findBeginningOfDisassembly(lines); i<lines.size(); i++)
			{
				SourceLine srcline = lines.get(i);
				if ((lineAddress >= srcline.address) && (lineAddress-srcline.address < srcline.size))
				{
					// restart from a non-branching instruction three lines above:
					if ((i >= 3) && (lines.get(i-3).instruction != null) && !lines.get(i-3).instruction.isBranch())
						return updateLines(lines, code, map, lines.get(i-3).address, symbols, sjasmppForced, sections);

					State jtstate = null;
					// Compares the line's leading text with the dialect's data prefixes to tell
					// bytes, words and whole blocks apart.
					String prefix = srcline.line.substring(0, Math.min(srcline.line.length(), dwrd_prefix.length())).trim();
					if (word_prefix.equals(prefix))
					{
						// if this is in a jump table:
						for (Table table: jumpTables)
							if ((srcline.address >= table.start) && (srcline.address < table.end))
							{
								jtstate = table.state;
								// the table entry that holds lineAddress:
								newAddress = table.start + ((lineAddress-table.start) & ~1);
								// get the address that is pointed by the jump table:
								int dest = READ_WORD(code, newAddress);
								setData(lines, code, map, dest, symbols);
								setCode(lines, code, map, dest, symbols, sjasmppForced, sections);

								// Disassembling the destination changes lines. The line holding
								// lineAddress is therefore searched outward from i, backward and
								// forward in turn.
								srcline = lines.get(i);
								for (int i2=0; (i2<=i) || (i+i2<lines.size()); i2++)
								{
									if (i2 <= i)
										srcline = lines.get(i-i2);
									if ((lineAddress >= srcline.address) && (lineAddress-srcline.address < srcline.size))
									{
										i -= i2;
										break;
									}
									if ((i+i2) < lines.size())
										srcline = lines.get(i+i2);
									if ((lineAddress >= srcline.address) && (lineAddress-srcline.address < srcline.size))
									{
										i += i2;
										break;
									}
								}
								break;
							}

						if (jtstate == null)
						for (Table table: pointerTables)
							if ((srcline.address >= table.start) && (srcline.address < table.end))
							{
								jtstate = table.state;
								// Aligns to a word counted from the line start: a line at 0x4001
								// and lineAddress 0x4004 give 0x4003.
								newAddress = lineAddress - ((lineAddress-srcline.address) & 1);
								int oldDataAddr = -1;
								// The entry's previous target, if any, is found and forgotten.
								// Iteration stops right after the removal.
								for (Map.Entry<IntHashSet> absent: dataSeen.entrySet())
									if (absent.getValue().remove(newAddress))
									{
										oldDataAddr = absent.getKey();
										if (absent.getValue().isEmpty())
											dataSeen.remove(absent.getKey());
										break;
									}
								int addr = READ_WORD(code, newAddress);
								markDataSeen(addr, map, jtstate, newAddress, true);

								// The data block around the previous target is rebuilt. It is
								// split at that target unless the target is the block's start.
								if (oldDataAddr >= 0)
								{
									int dataAddr = oldDataAddr;
									for (int j=i; (j<lines.size()) && (lines.get(j).getAddress() <= dataAddr); j++)
										if ((dataAddr >= lines.get(j).getAddress()) && (dataAddr < lines.get(j).getAddress() + lines.get(j).getSize()))
										{
											for (int a=0; a<dataBlocks.size(); a++)
											{
												DataBlock block = dataBlocks.get(a);
												if (block.start > dataAddr)
													break;
												if ((dataAddr >= block.start) && (dataAddr < block.start + block.length))
												{
													int index = removeDataBlock(lines, j, a);
													if (dataAddr == block.start)
													{
														addDataBlock(lines, code, map, block.start, block.start + block.length, index, symbols);
														break;
													}
	
													index = addDataBlock(lines, code, map, block.start, dataAddr, index, symbols);
													addDataBlock(lines, code, map, dataAddr, block.start + block.length, index, symbols);
													break;
												}
											}
											break;
										}
								}

								// Same rebuild for the new target, when it lies in ROM.
								if (instance.isROMaddress(addr, jtstate))
								{
									addr = RESOLVE_ADDRESS(addr, map, jtstate);
									for (int j=i; (j<lines.size()) && (lines.get(j).getAddress() <= addr); j++)
										if ((addr >= lines.get(j).getAddress()) && (addr < lines.get(j).getAddress() + lines.get(j).getSize()))
										{
											for (int a=0; a<dataBlocks.size(); a++)
											{
												DataBlock block = dataBlocks.get(a);
												if (block.start > addr)
													break;
												if ((addr >= block.start) && (addr < block.start + block.length))
												{
													int index = removeDataBlock(lines, j, a);
													if (addr == block.start)
													{
														addDataBlock(lines, code, map, block.start, block.start + block.length, index, symbols);
														break;
													}

													index = addDataBlock(lines, code, map, block.start, addr, index, symbols);
													addDataBlock(lines, code, map, addr, block.start + block.length, index, symbols);
													break;
												}
											}
											break;
										}
								}

								break;
							}
					}

					// Lines outside any table are rewritten with DUMMY_STATE.
					if (jtstate == null) jtstate = DUMMY_STATE;

					if (code_prefix.equals(prefix))
					{ // bytes
						lines.set(i, new SourceLine(srcline.address, srcline.size, getDataBlockLine(code, map, srcline.address, srcline.address+srcline.size, 1, jtstate, symbols)));
					} else
					if (word_prefix.equals(prefix))
					{ // words
						lines.set(i, new SourceLine(srcline.address, srcline.size, getDataBlockLine(code, map, srcline.address, srcline.address+srcline.size, 2, jtstate, symbols)));
					} else
					if (dwrd_prefix.equals(prefix))
					{ // rewrite the whole data block
						lines.remove(i);
						List<SourceLine> mergeLines = new ArrayList<SourceLine>();
						writeDataBlock(mergeLines, code, map, srcline.address, srcline.address+srcline.size, null, 1, null, false, symbols);
						int skip=0;
						// Leading lines of size 0 are skipped, and the last line of the rebuilt
						// block is left out.
						while ((skip < mergeLines.size()) && (mergeLines.get(skip).getSize() == 0))
							skip++;
						lines.addAll(i, mergeLines.subList(skip, mergeLines.size()-1));
					} else return false;

					return true;
				}
			}
		}
		return false;
	}

	public static int findBeginningOfDisassembly(List<SourceLine> lines)
	{
		for (int i=0; i<lines.size(); i++)
			if (lines.get(i) == SourceLine.DISASSEMBLY_HEAD_COMMENT)
				return i;
		// Integer.MAX_VALUE when there is no head comment, so loops starting from it do nothing.
		return Integer.MAX_VALUE;
	}

	private static int writeMSXcartridgeHeader(List<SourceLine> lines,int[] code, RamRomMap map, Map<List<Symbols.Symbol>> symbols)
	{
		MSXCartridge cart = (MSXCartridge)dummyCartridge;
		int beginning = cart.getHeaderAddress();
		int command   = cart.getInitAddress();
		int statement = cart.getStatementAddress();
		int device    = cart.getDeviceAddress();
		int basic     = cart.getTextAddress();
		// Header layout: a two-byte ID, then words at +2 (init), +4 (statement), +6 (device) and
		// +8 (text). Each nonzero word that points into ROM becomes a one-entry jump table at its
		// own place.
		int headerSize = 10;

		addLabel(beginning);
		if (command > 0)
		if (cart.isROMaddress(command))
		{
			addTable(jumpTables, beginning+2, beginning+4, toAddress(Value.ZERO, map, DUMMY_STATE), null, UNMODIFIABLE_DUMMY_STATE);
			markSeen(command, map, DUMMY_STATE, beginning+2);
			tableEntrySeen.put(RESOLVE_ADDRESS(command, map, DUMMY_STATE), beginning+2);

			// If the init code starts within the 10-byte header, the header ends there. With
			// beginning 0x4000 and init 0x4006, headerSize is 6; a headerSize of 4 or less skips
			// the other entries.
			if ((command&0x3FFF) <= ((beginning&0x3FFF) + 10))
				headerSize = (command&0x3FFF) - (beginning&0x3FFF);
		}

		if (headerSize > 4)
		{
			if (statement > 0)
			if (cart.isROMaddress(statement))
			{
				addTable(jumpTables, beginning+4, beginning+6, toAddress(Value.ZERO, map, DUMMY_STATE), null, UNMODIFIABLE_DUMMY_STATE);
				markSeen(statement, map, DUMMY_STATE, beginning+4);
				tableEntrySeen.put(RESOLVE_ADDRESS(statement, map, DUMMY_STATE), beginning+4);
			}

			if (device > 0)
			if (cart.isROMaddress(device))
			{
				addTable(jumpTables, beginning+6, beginning+8, toAddress(Value.ZERO, map, DUMMY_STATE), null, UNMODIFIABLE_DUMMY_STATE);
				markSeen(device, map, DUMMY_STATE, beginning+6);
				tableEntrySeen.put(RESOLVE_ADDRESS(device, map, DUMMY_STATE), beginning+6);
			}

			if (basic > 0)
			if (cart.isROMaddress(basic))
			{
				addTable(jumpTables, beginning+8, beginning+10, toAddress(Value.ZERO, map, DUMMY_STATE), null, UNMODIFIABLE_DUMMY_STATE);
				markSeen(basic, map, DUMMY_STATE, beginning+8);
				tableEntrySeen.put(RESOLVE_ADDRESS(basic, map, DUMMY_STATE), beginning+8);
			}
		}

		lines.add(new SourceLine("MSXcartridgeHeader:"));
		lines.add(new SourceLine(beginning+0, 2, dialect.getDataPrefix(1)+" \""+cart.getID()+"\""));
		lines.add(new SourceLine(beginning+2, headerSize-2, getDataBlockLine(code, map, beginning+2, beginning+2+headerSize-2, 2, null, symbols)));
		lines.add(SourceLine.EMPTY_LINE);
		// Returns the header length in bytes.
		return headerSize;
	}

	public static synchronized boolean setData(List<SourceLine> lines, int[] code, RamRomMap map, int address, Map<List<Symbols.Symbol>> symbols)
	{
		// Only code can be turned into data. A null map falls back to the default map.
		if (!isCode(address)) return false;
		if (map == null) map = defaultRamRomMap;

		for (int i=findBeginningOfDisassembly(lines); i<lines.size(); i++)
		{
			SourceLine srcline = lines.get(i);
			if ((address >= srcline.address) && (address-srcline.address < srcline.size))
			{
				int blockBeginning = srcline.address;

				// Backs up over the address-less lines just above the instruction so that the loop
				// below removes them.
				while ((lines.get(i-1).address < 0) && (srcline != SourceLine.EMPTY_LINE))
				{
					i--;
					srcline = lines.get(i);
				}

				while (srcline.address < 0)
				{
					removeLine(lines, i);
					srcline = lines.get(i);
				}

				// Instructions are turned into data one line at a time, until a line without an
				// instruction or with a labeled address. The label and back-references of each
				// instruction are kept.
				do
				{
					// The static byte[] field is shadowed by the int[] code parameter, so it is
					// qualified here. Every byte of the instruction is set to 1 before its code is
					// undone.
					for (int i2=0; i2<srcline.instruction.getSize(); i2++)
						Z80Disassembler.code[srcline.address + i2] = 1;
					IntHashSet currentArgRefs = seen.get(srcline.address);
					boolean previouslyMarked = hasLabel(srcline.address);
					undoCode(srcline.address, map);
					if (previouslyMarked) addLabel(srcline.address);
					if ((currentArgRefs != null) && !currentArgRefs.isEmpty())
						seen.put(srcline.address, currentArgRefs);

					int da = srcline.instruction.getDestination(srcline.address, slots[srcline.address/16384]);
					// A jump target's label line is removed when nothing else labels it and the
					// byte before it is code. A target equal to this instruction drops the line
					// just above.
					if ((da >= 0) && !hasLabel(da) && isCode(da-1) && (lines.get(i-2).address >= 0))
					{
						if (da != srcline.address)
						if (da < srcline.address)
							for (int ai=i-1; ai>0; ai--)
							{
								SourceLine line2 = lines.get(ai);
								if (da == line2.address)
								{
									if (lines.get(ai-1).address < 0)
									{
										removeLine(lines, ai-1);
										i--;
									}
									break;
								} else
								if (line2.address < da)
									break;
							}
						else
							for (int ai=i+1; ai<lines.size(); ai++)
							{
								SourceLine line2 = lines.get(ai);
								if (da == line2.address)
								{
									if (lines.get(ai-1).address < 0)
										removeLine(lines, ai-1);
									break;
								} else
								if ((line2.address >= 0) && (line2.address > da))
									break;
							}
						else
						if (lines.get(i-1).address < 0)
						{
							i--;
							removeLine(lines, i);
						}
					}

					removeLine(lines, i);

					srcline = lines.get(i);
				} while ((srcline.instruction != null) && !hasLabel(srcline.address));

				// If the next line starts an unlabeled data block, that block is merged and
				// rebuilt from blockBeginning to its end.
				if (srcline.instruction == null)
				{
					int prevStart = i;
					while (srcline.address < 0)
					{
						prevStart++;
						srcline = lines.get(prevStart);
					}

					if (!hasLabel(srcline.address))
					for (int i2=0; i2<dataBlocks.size(); i2++)
					{
						DataBlock block = dataBlocks.get(i2);
						if (block.start > srcline.address)
							break;
						if (srcline.address == block.start)
						{
							int blockIdx = removeDataBlock(lines, prevStart, i2);
							addDataBlock(lines, code, map, blockBeginning, block.start + block.length, blockIdx, i2, symbols);
							return true;
						}
					}
				}
				// Otherwise the new block spans from blockBeginning up to the first line that was
				// kept.
				addDataBlock(lines, code, map, blockBeginning, srcline.address, i, symbols);

				return true;
			}
		}
		return false;
	}

	private static SourceLine removeLine(final List<SourceLine> lines, final int index) {
		SourceLine s = lines.remove(index);
		return s;
	}

	private static void addLine(final List<SourceLine> lines, int index, final SourceLine line) {
		lines.add(index, line);
	}

	/**
	 * Tables with an unmodifiable state are always added. For other tables, a probe built with
	 * UNMODIFIABLE_DUMMY_STATE is looked up first, and the table is added only when no equal entry
	 * exists.
	 */
	private static void addTable(final Collection<Table> list, final int start, final int end, final Address indexedBy, final Address pointer, final State state) {
		if(state instanceof UnmodifiableState) {
			list.add(new Table(start, end, indexedBy, pointer, state));
		} else {
			final Table table = new Table(start, end, indexedBy, pointer, UNMODIFIABLE_DUMMY_STATE);
			if (!list.contains(table)) {
				list.add(new Table(start, end, indexedBy, pointer, state));
			}
		}
	}
	
	private static void removeTable(final Collection<Table> list, Table table) {
		list.remove(table);
	}

	/**
	 * Removes the data block and the lines around it, and returns the line index where it began.
	 * Leading lines with a negative address, up to an .ORG line, go with it, as does one trailing
	 * empty line.
	 */
	private static int removeDataBlock(List<SourceLine> lines, int index, final int dataBlockIndex) {
		final DataBlock dataBlock = dataBlocks.get(dataBlockIndex);
		SourceLine firstSourceLine = lines.get(index);

		// Lines with a negative address carry no bytes and are skipped to find the first addressed
		// line.
		while( index < lines.size() && lines.get(index).address<0  )
			++index;
		// The data block has to start at the given line
		if( lines.get(index).address != dataBlock.start ) {
			ERROR_STREAM.println( "Failed to remove datablock because it is not in the given line." + dataBlock );
			return index;
		}
		
		while(
			lines.get(index-1).address<0 && firstSourceLine!=SourceLine.EMPTY_LINE
			&& !lines.get(index-1).toString().startsWith(".ORG")
		) {
			firstSourceLine = lines.get(--index);
		}
		
		dataBlocks.remove(dataBlockIndex);
		int i=index;

		while (firstSourceLine.address<0)
			 firstSourceLine = lines.get(++i);
		// Advances past every line that is unaddressed or ends inside the block.
		while(
			(firstSourceLine.address<0 || (firstSourceLine.address>=dataBlock.start && firstSourceLine.address+firstSourceLine.size<dataBlock.start+dataBlock.length ))
			&& (firstSourceLine = i+1<lines.size() ? lines.get(++i) : null) != null
		);
		if( i+1<lines.size() ) {
			firstSourceLine = lines.get(++i);
		}
		if( firstSourceLine==SourceLine.EMPTY_LINE ) ++i;
		lines.subList(index, i).clear();
			
		return index;
	}
	
	private static int addDataBlock(final List<SourceLine> lines, final int[] file, final RamRomMap ramRomMap, final int dataBlockStart, final int dataBlockEnd, final int index, final Map<List<Symbols.Symbol>> definitions ){
		return addDataBlock( lines, file, ramRomMap, dataBlockStart, dataBlockEnd,index, -1, definitions );
	}
	
	/**
	 * dataBlocks stays sorted by start. A negative dataBlocksIndex means the slot is searched for:
	 * it is the first block starting at or after the new one, or the end of the list.
	 */
	private static int addDataBlock(final List<SourceLine> lines, final int[] file, final RamRomMap ramRomMap, final int dataBlockStart, final int dataBlockEnd, final int index, int dataBlocksIndex, final Map<List<Symbols.Symbol>> definitions ){
		if (dataBlockEnd <= dataBlockStart) {
			throw new IllegalArgumentException("Datablock is empty!");
		}
		
		if (dataBlocksIndex < 0) {
			dataBlocksIndex = dataBlocks.size();
			for (int i = 0; i < dataBlocks.size(); i++) {
				final DataBlock found = dataBlocks.get(i);
				if (found.start >= dataBlockStart) {
					if( dataBlockStart == found.start ) {
						ERROR_STREAM.println("Datablocks starting at same address!");
					}
					dataBlocksIndex = i;
					break;
				}
			}
		}

		int insertionIndex = index;

		// Keeps exactly one empty line before the block.
		if (lines.get(insertionIndex - 1) != SourceLine.EMPTY_LINE) {
			addLine(lines, insertionIndex++, SourceLine.EMPTY_LINE);
		}

		State stateForDatablock = null;
		Address indexBase = null;
		int multiplier = 1;
		boolean isPointerTable = false;
		// Jump tables and pointer tables are scanned together.
		for (final Table jumpTable : new ArrayList<Table>(jumpTables) {
			private static final long serialVersionUID = 1;

			{
				addAll(pointerTables);
			}
		}) {
			if (dataBlockStart == jumpTable.start) {
				// A block reaching past the table it starts with is split at the table end, so
				// each table gets its own block.
				if (dataBlockEnd > jumpTable.end) {
					final int datablocksSizeBefore = dataBlocks.size();
					final int newInsertionIndex = addDataBlock(lines, file, ramRomMap, dataBlockStart, jumpTable.end,
							insertionIndex, dataBlocksIndex, definitions);
					// The recursive call may have added several blocks, so the index for the
					// second half moves by that count.
					final int newDataBlocksIndex = dataBlocksIndex + (dataBlocks.size() - datablocksSizeBefore);
					return addDataBlock(lines, file, ramRomMap, jumpTable.end, dataBlockEnd, newInsertionIndex,
							newDataBlocksIndex, definitions);
				}
				stateForDatablock = jumpTable.state;
				indexBase = jumpTable.indexedBy;
				// Blocks of 2 or more bytes at a table start are written as 2-byte entries.
				if (dataBlockEnd - dataBlockStart >= 2) {
					multiplier = 2;
				}
				isPointerTable = pointerTables.contains(jumpTable);
				break;
			} else if (jumpTable.start > dataBlockStart && jumpTable.start < dataBlockEnd) {
				final int datablocksSizeBefore = dataBlocks.size();
				final int newInsertionIndex = addDataBlock(lines, file, ramRomMap, dataBlockStart, jumpTable.start,
						insertionIndex, dataBlocksIndex, definitions);
				final int newDataBlocksIndex = dataBlocksIndex + (dataBlocks.size() - datablocksSizeBefore);
				return addDataBlock(lines, file, ramRomMap, jumpTable.start, dataBlockEnd, newInsertionIndex,
						newDataBlocksIndex, definitions);
			}
		}
	
		// Write the lines of the data block and insert them
		final List<SourceLine> datablockLines = new ArrayList<SourceLine>();
		writeDataBlock(datablockLines, file, ramRomMap, dataBlockStart, dataBlockEnd, stateForDatablock, multiplier, indexBase, isPointerTable, definitions);
	
		lines.addAll(insertionIndex, datablockLines);
	
		insertionIndex += datablockLines.size();
	
		dataBlocks.add(dataBlocksIndex, new DataBlock(dataBlockStart, dataBlockEnd - dataBlockStart));
	
		return insertionIndex;
	}

	private static void undoCode(final IntDeque funkStack, final RamRomMap ramRomMap) {
		while (!funkStack.isEmpty()) {
			undoCode(funkStack.pop(), ramRomMap);
		}
	}

	/**
	 * code[] counts uses per byte. Each undo decrements every byte of the instruction, and only a
	 * start byte that reaches 0 drops its marks, instruction, seen set and label. Bytes holding
	 * 127 are never decremented.
	 */
	private static void undoCode(final int codeAddress, final RamRomMap ramRomMap) {
		if (codeAddress >= code.length || code[codeAddress] == 127) {
			return;
		}
		final Z80Instruction currentInstruction = getInstruction(codeAddress);
		if (currentInstruction != null) {
			for (int i = 0; i < currentInstruction.getSize(); i++) {
				code[codeAddress + i]--;
			}
		}
		if (code[codeAddress] == 0) {
			if (currentInstruction != null && currentInstruction.hasDestination()
					&& 	instance.isROMaddress( currentInstruction.getDestination(codeAddress, slots[codeAddress / 0x4000]),isSRAMenabled(codeAddress) ) ) {
				// DUMMY_STATE is one shared object and is overwritten here on every call, so it
				// must not be kept after unmarkSeen returns.
				final State state = DUMMY_STATE;
				state.setBank0(getBank0(codeAddress));
				state.setBank1(getBank1(codeAddress));
				state.setBank2(getBank2(codeAddress));
				state.setSRAMenabled(isSRAMenabled(codeAddress));
				state.setSRAMbank(getSRAMbank(codeAddress));
				unmarkSeen(currentInstruction.getDestination(codeAddress, slots[codeAddress / 0x4000]), ramRomMap, state, codeAddress);
				if( !currentInstruction.isBranch() ) {
					unmarkDataSeen( currentInstruction.getArg(), ramRomMap , state, codeAddress);	
				}
			}
			if (currentInstruction != null && currentInstruction.isPortAccess()) {
				unmarkPortSeen(currentInstruction.getArg(), codeAddress);
			}
			removeInstruction(codeAddress);
			seen.remove(codeAddress);
			// Labels that mark table entries stay when the code is undone.
			if (!tableEntrySeen.containsKey(codeAddress)) {
				removeLabel(codeAddress);
			}
		} else if (code[codeAddress] < 0) {
			ERROR_STREAM.println(Integer.toHexString(codeAddress).toUpperCase() + ": Too much undo!");
		}
	}

	protected static final Value READ_BYTE(final int[] file, final RamRomMap ramRomMap,
			final Value argumentAddress, final State state) {
		return READ_BYTE(file, ramRomMap, argumentAddress, 0, state);
	}

	protected static final Value READ_BYTE(final int[] file, final RamRomMap ramRomMap,
			final Value argumentAddress, final int offset, final State state) {
		if (argumentAddress.isUnique()) {
			if (argumentAddress.getSource() != null && argumentAddress.getSource().isUnique()) {
				final Address indexBase = argumentAddress.getSource();
				final Z80Instruction precedingInstruction = getInstruction(indexBase);
				if (precedingInstruction != null && precedingInstruction.hasArg()) {
					final Z80Instruction followingInstruction = instance.getInstruction(file, indexBase.getMin() + precedingInstruction.getSize());
					// The instruction at the source must carry this address. Either its argument
					// matches in the low 14 bits, or the address was built by two loads: the low
					// byte from this instruction and bits 8-13 from the next one. For example, for
					// 0x8123 the first argument ends in 0x23 and the second has 0x01 in its low 6
					// bits.
					if (followingInstruction != null
							&& ((precedingInstruction.getArg() & 16383) == (argumentAddress.getMin() & 16383)
							|| followingInstruction.hasArg()
							&& (precedingInstruction.getArg() & 255) == (argumentAddress.getMin() & 255)
							&& (followingInstruction.getArg() & 63) == ((argumentAddress.getMin() >> 8) & 63))) {
						if( toAddress(argumentAddress, ramRomMap, state).isRomAddress() ) {
							markDataSeen(argumentAddress, ramRomMap, state, indexBase);
							// For a split 8-bit load, both instructions are marked, and
							// dataSeenPartial links each one to the other. An address that fails
							// to resolve is ignored.
							if( precedingInstruction.getArgSize() == 1 && followingInstruction.hasArg() && (followingInstruction.getArg() & 63) == ((argumentAddress.getMin() >> 8) & 63) ) {
								try {
									dataSeenPartial.put(indexBase.getMin(),indexBase.getMin() + precedingInstruction.getSize());
									markDataSeen( argumentAddress, ramRomMap, state, indexBase.getMin() + precedingInstruction.getSize());
									dataSeenPartial.put( indexBase.getMin() + precedingInstruction.getSize() ,indexBase.getMin());
								} catch (final ResolveAddressException e) {
								}
							}
						} else if(toAddress(argumentAddress, ramRomMap, state).isRamAddress()) {
							markRAMseen(argumentAddress, indexBase, 1);
						} else if(toAddress(argumentAddress, ramRomMap, state).isSramAddress()) {
							markSRAMseen(argumentAddress, state, indexBase, 1);
						} else if(toAddress(argumentAddress, ramRomMap, state).isPortAddress()) {
							markPortSeen(argumentAddress);
						}
					}
				}
			}
			return READ_BYTE(file, ramRomMap, argumentAddress, offset, state, true);
		}
		if (argumentAddress.getSource() != null) {
			Address indexBase;
			if (argumentAddress.getMin() == 0 && argumentAddress.getMax() == 65535
					&& (!argumentAddress.getSource().isRomAddress() || argumentAddress.getSource().getSource() == null)) {
				indexBase = argumentAddress.getSource().getAdditional();
			}else{
				indexBase = argumentAddress.getSource();
			}
			if( indexBase!=null && indexBase.getSource() != null && indexBase.isRomAddress() ) {
				Address pointer = indexBase.getSource().getAdditional();
				Address indexVariable;
				// A non-unique ROM pointer that starts a known pointer table is used as the index
				// variable, and the roles of the two addresses are swapped.
				if( pointer!=null && pointer.isRomAddress() && !pointer.isUnique() && (!indexBase.getSource().isRomAddress() || indexBase.getSource().isUnique()) && getPointerTableStartingAt( pointer.getMin() ) != null ) {
					indexVariable = pointer;
					pointer = indexBase.getSource();
				} else {
					indexVariable = indexBase.getSource();
				}
				if ( indexVariable.isRamAddress() && indexVariable.isUnique() ) {
					final Table memTable = memoryTables.get(indexVariable.getMin());
					if (memTable != null) {
						Map<Table> map = entriesOfTablePointToTables.get(memTable.start);
						if( map == null ) {
							map = new HashMap<Table>();
							entriesOfTablePointToTables.put(memTable.start, map);
						}
						map.put(indexBase.getOffset(), new Table(memTable.start, memTable.end, indexBase, pointer, new State(state, false)));
					}
					if( pointer != null && pointer.getSource() != null && pointer.getSource().isRamAddress() && pointer.getSource().isUnique() ) {
						memoryTableReadRead.set(pointer.getSource().getMin());
					}
					memoryTableRead.set(indexVariable.getMin());
				} else if( indexVariable.isRomAddress() && !indexVariable.isUnique() ) {
					Table table = getPointerTableStartingAt( indexVariable.getMin() );
					if( table == null ) {
						table = getPointerTableStartingAt(indexVariable.getMin()+2);
					}
					if( table != null ) {
						Map<Table> map = entriesOfTablePointToTables.get(table.start);
						if( map == null ) {
							map = new HashMap<Table>();
							entriesOfTablePointToTables.put(table.start, map);
						}
						map.put(indexBase.getOffset(), new Table(table.start, table.end, indexBase, pointer, new State(state, false)));
					}
				}
				final int tableStart = indexBase.getMin();
				Address addressStoredInTable = indexVariable;
				Z80Instruction followingInstruction = getInstruction(addressStoredInTable);
				// If the instruction at the index variable does not point 0 to 2 bytes before the
				// table start (low 14 bits), the pointer and index variable are swapped and the
				// check is retried.
				if( pointer != null && (followingInstruction==null || !followingInstruction.hasArg() || (followingInstruction.getArg() & 16383) - (tableStart & 16383) > 0 || (followingInstruction.getArg() & 16383) - (tableStart & 16383) < -2) ) {
					addressStoredInTable = pointer;
					pointer = indexVariable;
					followingInstruction = getInstruction(addressStoredInTable);
				}
				if( followingInstruction != null && followingInstruction.hasArg() && (followingInstruction.getArg() & 16383) - (tableStart & 16383) <= 0 && (followingInstruction.getArg() & 16383) - (tableStart & 16383) >= -2  ) {
					int tableStartAddress = indexBase.getMin();
					int tableLength = Math.min(file.length - 1, indexBase.getMax() + 1) - tableStartAddress;
					// A length of -1 or -2 is treated as the 256 bytes ending at the start. For
					// example, a start of 0x1200 becomes 0x1100 with length 256.
					if( tableStartAddress > 256 && (tableLength==-1 || tableLength==-2) ) {
						tableLength = 256;
						tableStartAddress -= tableLength;
					}
					if( pointer != null && pointer.isRamAddress() && pointer.isUnique() ) {
						// A unique RAM pointer skips its minimum index in 2-byte entries. A
						// minimum of 3 moves the start by 6.
						tableStartAddress += indexMinValues[instance.mapRAMaddress(pointer.getMin())]*2;
					}
					int endOfDeterminedTable = tableStartAddress;
					int iterations = Math.min(1024,tableLength);
					// Entries are 16 bytes apart when the index multiplier is 16, otherwise 2.
					final int increment = indexBase.getMultiplier() == 16 ? indexBase.getMultiplier() : 2;
					for (int j = 0; j < iterations; j += increment) {
						final int address = READ_WORD(file, endOfDeterminedTable);
						// A word of 0xFFFF ends the table.
						if (address == 65535) {
							break;
						}
						if( instance.isROMaddress( address , state) ) {
							if( endOfDeterminedTable != tableStartAddress && isCode(endOfDeterminedTable)) {
								break;
							}
							final int relAddr = RESOLVE_ADDRESS(address, ramRomMap, state);
							// A target that resolves below its own address ends the scan.
							if( relAddr < address ) {
								break;
							}
							// The scan is capped at the nearest target, so the table never runs
							// into the code it points to. For example, a table at 0x1000 with an
							// entry of 0x1010 is at most 16 bytes long. The mask keeps a negative
							// distance from shrinking the cap.
							iterations = Math.min(( relAddr - tableStartAddress & 0x7FFFFFFF ), iterations);
						}
						endOfDeterminedTable += increment;
					}
					// Only tables longer than 0 and shorter than 1024 bytes are recorded.
					if(endOfDeterminedTable > tableStartAddress && endOfDeterminedTable-tableStartAddress < 1024){
						if( increment == 16 ) {
							// With a 16-byte stride, each 2-byte entry becomes its own table. This
							// stops at the first entry whose word is a ROM address landing on
							// code.
							for( int i=tableStartAddress; i<endOfDeterminedTable && !( instance.isROMaddress( READ_WORD(file,i),state ) && isCode( RESOLVE_ADDRESS(READ_WORD(file,i),ramRomMap,state)) ); i+=indexBase.getMultiplier() ) {
								addTable(pointerTables, i, i+2, indexBase, pointer, state);
							}
						} else {
							addTable(pointerTables, tableStartAddress, endOfDeterminedTable, indexBase, pointer, state);
						}
					}
					markDataSeen(tableStart, addressStoredInTable);
				}
			}
			Value ramAddress = argumentAddress;
			Address additionalIndex = argumentAddress.getSource().getAdditional();
			if( additionalIndex != null &&  additionalIndex.isRamAddress() && additionalIndex.isUnique() ) {
				ramAddress = ramAddress.add(indexMinValues[instance.mapRAMaddress(additionalIndex.getMin())]*argumentAddress.getMultiplier());
			}
			// An index landing on code is moved one entry further.
			if(toAddress(ramAddress, ramRomMap, state).isRomAddress() && isCode( toAddress(ramAddress, ramRomMap, state).getMin() ) )
				 ramAddress = ramAddress.add( argumentAddress.getMultiplier() );
			final Address addressOfInstruction = argumentAddress.getSource();
			final Z80Instruction instruction = getInstruction(addressOfInstruction);
			if (instruction != null && instruction.hasArg() && (instruction.getArg() & 16383) == (argumentAddress.getMin() & 16383) ) {
				final Address resolvedAddress = toAddress(ramAddress ,ramRomMap, state);
				if( resolvedAddress.isRomAddress() ) {
					markDataSeen( resolvedAddress ,addressOfInstruction );
				} else if(resolvedAddress.isRamAddress()) {
					markRAMseen(ramAddress, addressOfInstruction,1);
				}else if(resolvedAddress.isSramAddress()) {
					markSRAMseen(ramAddress, state, addressOfInstruction,1);
				}else if(resolvedAddress.isPortAddress()) {
					markPortSeen(ramAddress);
				}
			}

			if( isRAMaddress( addressOfInstruction ) ) {
				List<Value> ptr = memoryPointers.get(addressOfInstruction.getMin());
				if( ptr == null ){
					ptr = new ArrayList<Value>();
					memoryPointers.put(addressOfInstruction.getMin(),ptr);
				}
				// The first state seen for a RAM pointer is kept; later states do not replace it.
				if( !memoryPointerStates.containsKey(addressOfInstruction.getMin()) ) {
					memoryPointerStates.put(addressOfInstruction.getMin(),unmodifiableState(state));
				}
				// Each value already stored for this RAM pointer is read again with the current
				// state.
				for( final Value p : ptr ){
					READ_BYTE(file, ramRomMap, toAddress(p, ramRomMap, state),state);
				}
				
				Table table = memoryTables.get(addressOfInstruction.getMin());
				if( table != null && table.start > 0) {
					// If bank 2 matches the stored table's state, the old entry is replaced by a
					// copy that carries the current state.
					if( instance.hasBank2() && table.state.getBank2().getMin() == state.getBank2().getMin() )
						removeTable(pointerTables,table);
					pointerTables.add( new Table(table,state));
				}
			} 
		}
		return Value.newUnknownValue(toAddress(argumentAddress, ramRomMap, state), 255);
	}

	private static final Z80Instruction getInstruction(final Address address) {
		if (address != null && address.isRomAddress()) {
			return getInstruction(address.getMin());
		}
		return null;
	}

	private static final Z80Instruction getInstruction(final int address) {
		if (!isInstruction(address)) {
			return null;
		}
		return instructions.get(address);
	}

	private static final boolean isInstruction(final int address) {
		if (address >= 0 && instructionStart.get(address)) {
			return true;
		}
		return false;
	}

	/**
	 * True for a code byte that lies inside an instruction but does not start one.
	 */
	private static final boolean isSubInstructionByte(final int address) {
		if (isCode(address) && !instructionStart.get(address)) {
			return true;
		}
		return false;
	}

	/**
	 * Looks back 1 to 3 bytes and returns the nearest instruction start, or null if the byte
	 * before is not code.
	 */
	private static final Z80Instruction getPrevInstruction(final int po) {
		if (!isCode(po - 1)) {
			return null;
		}
		for (int i = 1; i <= 3; ++i) {
			final Z80Instruction prev = getInstruction(po - i);
			if (prev != null) {
				return prev;
			}
		}
		return null;
	}

	private static final void setInstruction(final int address, final Z80Instruction instruction) {
		if (address < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		// The first instruction recorded at an address stays. Addresses past the code are ignored.
		if (address >= code.length || instructionStart.get(address)) {
			return;
		}
		instructions.put(address, instruction);
		instructionStart.set(address);
	}

	private static final void removeInstruction(final int address) {
		instructions.remove(address);
		instructionStart.clear(address);
	}

	private static final Value getBank0(final int address) {
		final Value bank = bank0.get(address);
		if (bank == null) {
			return Value.ZERO;
		}
		return bank;
	}

	private static final void setBank0(final int address, final Value value) {
		if (address < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		// Only banks with a minimum above 0 are stored. The getters return Value.ZERO for missing
		// entries, so bank 0 is never stored explicitly.
		if (value.getMin() > 0)
			bank0.put(address, value);
	}

	private static final Value getBank1(final int address) {
		final Value bank = bank1.get(address);
		if (bank == null) {
			return Value.ZERO;
		}
		return bank;
	}

	private static final void setBank1(final int address, final Value value) {
		if (address < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		if (value.getMin() > 0)
			bank1.put(address, value);
	}

	private static final Value getBank2(final int address) {
		final Value bank = bank2.get(address);
		if (bank == null) {
			return Value.ZERO;
		}
		return bank;
	}

	private static final void setBank2(final int address, final Value value) {
		if (address < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		if (value.getMin() > 0)
			bank2.put(address, value);
	}

	private static final void setSRAMenabled(final int address, final boolean value) {
		if (address < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		sramEnabled.set(address, value);
	}

	private static final boolean isSRAMenabled(final int address) {
		return sramEnabled.get(address);
	}

	private static final Value getSRAMbank(final int address) {
		final Value bank = sramBank.get(address);
		if (bank == null) {
			return Value.ZERO;
		}
		return bank;
	}

	private static final void setSRAMbank(final int address, final Value value) {
		if (address < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		if (value.getMin() > 0)
			sramBank.put(address, value);
	}

	private static final Value READ_BYTE(final int[] file, final RamRomMap ramRomMap, final Value argumentAddress, final int offset, final State state, final boolean checkMultiUse) {
		if (argumentAddress.isStackPointerValue()) {
			int stackOffset = argumentAddress.getOffset();
			if(stackOffset>=0) {
				// Maps a stack byte offset to a slot in state.stack, where each 2-byte word takes
				// three slots and the first slot of each group is skipped. For example, offsets 0,
				// 1, 2 and 3 map to slots 1, 2, 4 and 5. Negative offsets, or offsets past the
				// stack, read as an unknown byte.
				stackOffset = (stackOffset/2)*3+(stackOffset%2)+1;
			} 
			if(stackOffset<0 || stackOffset>=state.stack.size()) {
				return Value.newUnknownValue(255);
			}
			final Value stackValue = (Value) state.stack.get(stackOffset);
			if(stackValue ==null) {
				throw new IllegalStateException("Reading null from stack");
			}
			return stackValue;
		}
		if(argumentAddress instanceof Address) {
			final Address address = (Address) argumentAddress;
			Value offsetAddress = argumentAddress;
			if (offset != 0) {
				offsetAddress = argumentAddress.add(offset);
			}
			if (!address.isRomAddress()) {
				return READ_BYTE(file, ramRomMap, offsetAddress.getMin(), null, state, checkMultiUse);
			}
			return new Value(file[offsetAddress.getMin()], address);
		}
		Value nonAddressArgumentAddress = new Value(argumentAddress.getMin()+offset, argumentAddress.getSource());
		Address address = toAddress(nonAddressArgumentAddress, ramRomMap, state);
		return READ_BYTE(file, ramRomMap, nonAddressArgumentAddress.getMin() , address, state, checkMultiUse);
	}

	private static final Value READ_BYTE(final int[] file, final RamRomMap ramRomMap, int argumentAddress,
			Address address, State state, final boolean checkMultiUse) {
		if( address == null ) {
			address = toAddress(argumentAddress, ramRomMap, state);
		}
		
		// Paging registers at 0xFFFC-0xFFFF and their mirror at 0xDFFC-0xDFFF
		if( !(instance instanceof LR35902Disassembler) ) {

			// Masking with 0xDFFF clears bit 13, so 0xFFFC and 0xDFFC both match here. 0xDFFC
			// returns the stored RAM value; the other three return the current bank value with
			// this address as its source.
			if((argumentAddress & 0xDFFF) == 0xDFFC) {
				return state.getRAMvalue(argumentAddress);
			}
			if((argumentAddress & 0xDFFF) == 0xDFFD) {
				return state.getBank0().newSource(address);
			}
			if((argumentAddress & 0xDFFF) == 0xDFFE) {
				return state.getBank1().newSource(address);
			}
			if((argumentAddress & 0xDFFF) == 0xDFFF) {
				return state.getBank2().newSource(address);
			}
		}
		
		// 65536 wraps around and reads the first byte of the file.
		if (argumentAddress == 65536) {
			return new Value(file[0], toAddress(0, ramRomMap, state));
		}
		if (argumentAddress < 0 || argumentAddress > 65535) {
			throw new ArrayIndexOutOfBoundsException(argumentAddress);
		}
		if (address.isUnknown()) {
			return Value.newUnknownValue(address, 255);
		}
		if (address.isRomAddress()) {
			if (file != null) {
				// A ROM address that resolves past the end of the file reads as an unknown byte,
				// not as an exception.
				if( RESOLVE_ADDRESS(argumentAddress, ramRomMap, state) >= file.length ) {
					return Value.newUnknownValue(address, 255);
				}
				return new Value(file[RESOLVE_ADDRESS(argumentAddress, ramRomMap, state)], address);
			}
			return Value.newUnknownValue(address, 255);
		}
		if (address.isRamAddress()) {
			final Value ramvalue = state.getRAMvalue(argumentAddress);
			// With checkMultiUse, the RAM content is replaced by an unknown value that keeps only
			// its source. The caller then learns where the byte came from, not a fixed value.
			if( !checkMultiUse ) {
				return ramvalue;
			}
			return Value.newUnknownValue(toAddress(address.newSource(ramvalue.getSource()), ramRomMap, state), 255);
		}
		if (address.isSramAddress()) {
			final Value ramvalue = state.getSRAMvalue(argumentAddress);
			if( !checkMultiUse ) {
				return ramvalue;
			}
			return Value.newUnknownValue(toAddress(address.newSource(ramvalue.getSource()), ramRomMap, state), 255);
		}
		return Value.newUnknownValue(address, 255);
	}

	private static final int READ_BYTE(final int[] file, final int argumentAddress) {
		if (argumentAddress >= file.length) {
			return 0;
		}
		return file[argumentAddress];
	}

	/**
	 * Little-endian: bytes 0x34 then 0x12 give 0x1234. Bytes past the end of the file read as 0.
	 */
	private static final int READ_WORD(final int[] file, final int argumentAddress) {
		return READ_BYTE(file, argumentAddress + 1) << 8 | READ_BYTE(file, argumentAddress);
	}
   
   /**
    * Extension of TreeMap that stores each entry further as a TreeMap.
    */
   public static final class IntegerTreeMap extends TreeMap<Integer, IntegerTreeMap> {
      
      public IntegerTreeMap() {
         super();
      }
      
      /**
       * putAll shares the nested maps with the given map. Only the top level is reordered by the
       * comparator.
       */
      public IntegerTreeMap(IntegerTreeMap map, Comparator<Integer> comparator) {
         super(comparator);
         this.putAll(map);
      }
      
   }
   
   /**
    * Operand addresses taken straight from an instruction argument are marked as seen according to
    * their memory kind.
    */
   private static final void READ_WORD(RegisterPair pair, int[] memory, RamRomMap map, Value address, State state) {
      if (address.isUnique() && address.getSource() != null && address.getSource().isUnique()) {
         Address source = address.getSource();
         Z80Instruction instruction = getInstruction(source);
         if (instruction != null && instruction.hasArg() && instruction.getArg() == address.getMin()) {
            Address target = toAddress(address, map, state);
            if (target.isRomAddress()) markDataSeen(target, source);
            else if (target.isRamAddress()) markRAMseen(target, source, 2);
            else if (target.isSramAddress()) markSRAMseen(target, state, source, 2);
            else if (target.isPortAddress()) markPortSeen(target);
         }
      }
      // The low byte is at address and the high byte at address + 1.
      pair.lo.ld(READ_BYTE(memory, map, address, state));
      pair.hi.ld(READ_BYTE(memory, map, address.inc(), state));
      Address pairSource = pair.getSource();
      if (pairSource != null && pairSource.isRamAddress()) {
         Value loValue = state.getRAMvalue(pairSource.getMin());
         Value hiValue = state.getRAMvalue(pairSource.getMin() + 1);
         // prefer the RAM contents when they were written by a known instruction
         if (loValue.isUnique() && hiValue.isUnique() && getInstruction(loValue.getSource()) != null) {
            pair.lo.ld(loValue);
            pair.hi.ld(hiValue);
         }
      }
   }
   
   private static final void WRITE_WORD(int[] memory, RamRomMap map, Value address, Value lo, Value hi, State state) {
      // Writes to a non-unique address are dropped.
      if (address.isUnique()) {
         if (address.getSource() != null && address.getSource().isUnique()) {
            Address source = address.getSource();
            Z80Instruction instruction = getInstruction(source);
            if (instruction != null && instruction.hasArg() && instruction.getArg() == address.getMin()) {
               if (instance.isRAMaddress(address)) markRAMseen(address, source, 2);
               else if (instance.isSRAMaddress(address, state)) markSRAMseen(address, state, source, 2);
               else if (instance.isPortAddress(address)) markPortSeen(address);
            }
         }
         WRITE_BYTE(memory, map, address.getMin(), lo, state);
         WRITE_BYTE(memory, map, address.getMin() + 1, hi, state);
      }
   }
   
   protected static final void WRITE_BYTE(int[] memory, RamRomMap map, Value address, Value value, State state) {
      WRITE_BYTE(memory, map, address, 0, value, state);
   }
   
   protected static final void WRITE_BYTE(int[] memory, RamRomMap map, Value address, int offset, Value value, State state) {
      // Writes to stack-pointer-relative addresses are not tracked.
      if (address.isStackPointerValue()) return;
      if (address.isUnique()) {
         if (address.getSource() != null && address.getSource().isUnique()) {
            Address source = address.getSource();
            Z80Instruction instruction = getInstruction(source);
            if (instruction != null && instruction.hasArg() && instruction.getArg() == address.getMin()) {
               if (instance.isRAMaddress(address.getMin())) markRAMseen(address, source, 1);
               else if (instance.isSRAMaddress(address.getMin(), state)) markSRAMseen(address, state, source, 1);
               else if (instance.isPortAddress(address.getMin())) markPortSeen(address);
            }
         }
         WRITE_BYTE(memory, map, address.getMin() + offset, value, state);
      } else if (address.getSource() != null && address.getSource().isRomAddress() && (address.getSource().getMultiplier() == 2
            || address.getSource().getSource() != null && address.getSource().getSource().getMultiplier() == 2)) {
         READ_BYTE(memory, map, address, state);
      }
   }
   
   private static final void WRITE_BYTE(int[] memory, RamRomMap map, int address, Value value, State state) {
      // Any address outside 0 to 65535 throws.
      if (address < 0 || address >= 65536) throw new ArrayIndexOutOfBoundsException(address);
      // Port writes change neither banking nor the RAM or SRAM state.
      if (instance.isPortAddress(address)) return;
      // let the mapper of a dummy cartridge evaluate the write to detect bank switches
      dummyCartridge.setBank0(state.getBank0().getMin());
      dummyCartridge.setBank1(state.getBank1().getMin());
      dummyCartridge.setBank2(state.getBank2().getMin());
      dummyCartridge.setSRAMenabled(state.isSRAMenabled());
      dummyCartridge.setSRAMbank(state.getSRAMbank().getMin());
      // A written zero that was loaded from a known RAM address is replaced by that RAM byte when
      // the byte is unique and differs, so the mapper sees the value the state tracks.
      int written = value.getMin();
      if (written == 0 && value.getSource() != null && value.getSource().isUnique() && value.getSource().isRamAddress()) {
         Value ramValue = state.getRAMvalue(value.getSource().getMin());
         if (ramValue.isUnique() && written != ramValue.getMin()) written = ramValue.getMin();
      }
      dummyCartridge.processWrite(address, written, 0);
      if (dummyCartridge instanceof SMSCartridge && ((SMSCartridge) dummyCartridge).isDBMapper()) {
         throw new UnsupportedOperationException("DB Mapper is unsupported");
      }
      // At most one bank register is taken over per write, checked in the order SRAM bank, bank 2,
      // bank 1, bank 0. A bank replaces the state's value only when it falls outside the state's
      // current min to max range.
      if (state.getSRAMbank().getMin() != dummyCartridge.getSRAMbank()) {
         if (dummyCartridge.getSRAMbank() < state.getSRAMbank().getMin() || dummyCartridge.getSRAMbank() > state.getSRAMbank().getMax()) {
            state.setSRAMbank(new Value(dummyCartridge.getSRAMbank(), value.getSource()));
         }
      } else if (state.getBank2().getMin() != dummyCartridge.getBank2()) {
         if (dummyCartridge.getBank2() < state.getBank2().getMin() || dummyCartridge.getBank2() > state.getBank2().getMax()) {
            state.setBank2(new Value(dummyCartridge.getBank2(), value.getSource()));
            // The slot array records which slot a bank was last switched into. Bank 0 and indexes
            // beyond the array are never recorded.
            if (state.getBank2().getMin() > 0 && state.getBank2().getMin() < slots.length) slots[state.getBank2().getMin()] = 2;
         }
      } else if (state.getBank1().getMin() != dummyCartridge.getBank1()) {
         if (dummyCartridge.getBank1() < state.getBank1().getMin() || dummyCartridge.getBank1() > state.getBank1().getMax()) {
            state.setBank1(new Value(dummyCartridge.getBank1(), value.getSource()));
            if (state.getBank1().getMin() > 0 && state.getBank1().getMin() < slots.length) slots[state.getBank1().getMin()] = 1;
         }
      } else if (state.getBank0().getMin() != dummyCartridge.getBank0()) {
         if (dummyCartridge.getBank0() < state.getBank0().getMin() || dummyCartridge.getBank0() > state.getBank0().getMax()) {
            state.setBank0(new Value(dummyCartridge.getBank0(), value.getSource()));
            if (state.getBank0().getMin() > 0 && state.getBank0().getMin() < slots.length) slots[state.getBank0().getMin()] = 0;
         }
      } else if (instance.hasBank2()) {
         if (dummyCartridge.getBank2() < state.getBank2().getMin() || dummyCartridge.getBank2() > state.getBank2().getMax()) {
            state.setBank2(new Value(dummyCartridge.getBank2(), value.getSource()));
            if (state.getBank2().getMin() > 0 && state.getBank2().getMin() < slots.length) slots[state.getBank2().getMin()] = 2;
         }
      } else if (dummyCartridge.getBank1() < state.getBank1().getMin() || dummyCartridge.getBank1() > state.getBank1().getMax()) {
         state.setBank1(new Value(dummyCartridge.getBank1(), value.getSource()));
      }
      state.setSRAMenabled(dummyCartridge.isSRAMenabled());
      if (instance.isSRAMaddress(address, state)) state.setSRAMvalue(address, value);
      // Only RAM writes go on to code and pointer tracking.
      if (!instance.isRAMaddress(address)) return;
      state.setRAMvalue(address, value);
      int ramAddress = instance.mapRAMaddress(address);
      // writes from ROM into RAM that holds code
      if (ramCode.containsKey(ramAddress) && value.getSource() != null && value.getSource().isUnique()
            && value.getSource().isRomAddress() && (!value.isUnique() || value.getMin() != 195)) {
         int codeAddress = ramAddress;
         boolean jumpOperand = false;
         // ramCode answers Integer.MIN_VALUE for an absent key, which here means no branch
         // instruction two bytes before.
         int previousInstruction = ramCode.get(codeAddress - 2);
         if (previousInstruction != Integer.MIN_VALUE) {
            Z80Instruction instruction = getInstruction(previousInstruction);
            if (instruction != null && instruction.isBranch()) {
               // The operand is little-endian: the byte at codeAddress - 1 is the low byte. For
               // example, 0x34 there and 0x12 here give 0x1234.
               int target = state.getRAMvalue(codeAddress).getMin() << 8 | state.getRAMvalue(codeAddress - 1).getMin();
               if (instance.isROMaddress(target, state)) {
                  Address source = value.getSource();
                  int from = source != null && source.getSource() != null ? source.getSource().getMin() : state.getAddress(map);
                  ramCodeWrites.put(from, new RamCodeWrite(target, target, from, state));
               }
            }
         }
         // operand of a JP instruction (0xC3)
         if (ramCode.containsKey(codeAddress - 1) && ramCode.containsKey(codeAddress - 2) && state.getRAMvalue(codeAddress - 2).isUnique()
               && state.getRAMvalue(codeAddress - 2).getMin() == 195) {
            codeAddress -= 2;
            jumpOperand = true;
         }
         // Only writes that land on the first byte of a RAM code run are recorded.
         if (!ramCode.containsKey(codeAddress - 1)) {
            // Adding address - ramAddress turns the mapped RAM index back into a CPU address.
            int writeAddress = codeAddress + (address - ramAddress);
            Address source = state.getRAMvalue(writeAddress).getSource();
            int from = source != null && source.getSource() != null ? source.getSource().getMin() : state.getAddress(map);
            if (jumpOperand) {
               int target = state.getRAMvalue(writeAddress + 2).getMin() << 8 | state.getRAMvalue(writeAddress + 1).getMin();
               if (instance.isRAMaddress(target)) {
                  Value targetValue = state.getRAMvalue(instance.mapRAMaddress(target));
                  if (targetValue.getSource() != null && targetValue.getSource().isUnique() && targetValue.getSource().isRomAddress()) {
                     ramCodeWrites.put(targetValue.getSource().getMin(), new RamCodeWrite(writeAddress, targetValue.getSource().getMin(), from, state));
                  }
               }
            }
            // Entries are keyed by the ROM source address, so a later write from the same ROM byte
            // overwrites the earlier one.
            ramCodeWrites.put(value.getSource().getMin(), new RamCodeWrite(writeAddress, value.getSource().getMin(), from, state));
         }
      }
      // Mapped RAM index 0 and negative indexes are not analysed as pointers.
      if (ramAddress <= 0) return;
      // Bytes copied from RAM, or with no known source, are not treated as pointer halves.
      if (value.getSource() == null || value.getSource().isRamAddress()) return;
      if (value.isUnique() && value.getMin() == 195) {
         // JP opcode: the following two bytes hold the jump target
         Address source = value.getSource();
         Value loValue = state.getRAMvalue(address + 1);
         if (loValue.getSource() != null) {
            Value hiValue = state.getRAMvalue(address + 2);
            if (hiValue.getSource() != null) {
               int min = hiValue.getMin() << 8 | loValue.getMin() & 0xff;
               int max = hiValue.getMax() << 8 | loValue.getMax() & 0xff;
               Value pointer = loValue.newValue(min, max);
               if (pointer.isUnique()) {
                  // After this increment, the decrement below brings address back to the written
                  // address rather than the byte before it.
                  address++;
                  Table table = memoryTables.get(address);
                  if (table != null && memoryJump.get(address)) {
                     if (instance.isROMaddress(loValue.getSource().getMin(), state)) {
                        // The key packs the ROM source address into the upper 16 bits and the RAM
                        // address into the lower 16. For example, source 0x0123 and address 0xC010
                        // give 0x0123C010.
                        memoryJumps.put(loValue.getSource().getMin() << 16 | address, new MemoryJump(loValue.getSource().getMin(), min, table.state));
                     }
                  } else if (instance.isROMaddress(min, state)) {
                     memoryJump.set(address);
                     // Only the first table seen for an address is kept.
                     if (!memoryTables.containsKey(address)) memoryTables.put(address, new Table(min, max, source, null, state));
                  }
                  List<Value> pointers = memoryPointers.get(address);
                  if (pointers == null) {
                     pointers = new ArrayList<Value>();
                     memoryPointers.put(address, pointers);
                  }
                  // Pointers are kept once per address. A new pointer is read right away when a
                  // state was stored for that address.
                  if (!pointers.contains(pointer)) {
                     pointers.add(pointer);
                     State pointerState = memoryPointerStates.get(address);
                     if (pointerState != null) READ_BYTE(memory, map, pointer, pointerState);
                  }
               }
            }
         }
      }
      // the written byte is the high byte of a word whose low byte lies just before it
      address--;
      Value loValue = state.getRAMvalue(address);
      Address source = loValue.getSource();
      if (source == null) return;
      // For example, a written high byte 0x12 over a low byte 0x34 gives the pointer 0x1234. Min
      // and max are built separately, so a range of candidates survives.
      int min = value.getMin() << 8 | loValue.getMin() & 0xff;
      int max = value.getMax() << 8 | loValue.getMax() & 0xff;
      Value pointer = loValue.newValue(min, max);
      if (pointer.isUnique()) {
         Table table = memoryTables.get(address);
         if (table != null && memoryJump.get(address) && instance.isROMaddress(min, table.state)) {
            memoryJumps.put(source.getMin() << 16 | address, new MemoryJump(source.getMin(), min, table.state));
         } else {
            // A JP opcode just before the low byte makes the pointer a jump operand.
            Value opcode = state.getRAMvalue(address - 1);
            if (opcode.isUnique() && opcode.getMin() == 195 && instance.isROMaddress(min, state)) {
               memoryJump.set(address);
               if (!memoryTables.containsKey(address)) memoryTables.put(address, new Table(min, max, source, null, state));
            }
         }
         List<Value> pointers = memoryPointers.get(address);
         if (pointers == null) {
            pointers = new ArrayList<Value>();
            memoryPointers.put(address, pointers);
         }
         if (!pointers.contains(pointer)) {
            pointers.add(pointer);
            State pointerState = memoryPointerStates.get(address);
            if (pointerState != null) READ_BYTE(memory, map, pointer, pointerState);
         }
      } else if (source.isRomAddress() && (source.getMultiplier() == 2 || source.getMultiplier() == 16
            || source.getSource() != null && source.getSource().getMultiplier() == 2)) {
         List<Value> pointers = memoryPointers.get(address);
         if (pointers == null) {
            pointers = new ArrayList<Value>();
            memoryPointers.put(address, pointers);
         }
         if (!pointers.contains(pointer)) {
            pointers.add(pointer);
            State pointerState = memoryPointerStates.get(address);
            if (pointerState != null) READ_BYTE(memory, map, pointer, pointerState);
         }
         // The table that supplied this entry is marked as pointing to jump tables, pointer
         // tables, or tables of pointer tables. For the last kind, the entry offsets are collected
         // per table.
         if (memoryJump.get(address) && source.getSource() != null && !source.getSource().isUnique() && memoryTables.get(address) != null) {
            entriesOfTablePointToTablesOfJumpTables.set(source.getSource().getMin());
         }
         if (memoryTableRead.get(address) && source.getSource() != null && !source.getSource().isUnique()) {
            entriesOfTablePointToTablesOfPointerTables.set(source.getSource().getMin());
         }
         if (memoryTableReadRead.get(address) && source.getSource() != null && !source.getSource().isUnique()) {
            IntHashSet offsets = entriesOfTablePointToTablesOfTablesOfPointerTables.get(source.getSource().getMin());
            if (offsets == null) {
               offsets = new IntHashSet();
               entriesOfTablePointToTablesOfTablesOfPointerTables.put(source.getSource().getMin(), offsets);
            }
            offsets.add(source.getOffset());
         }
      }
      // a word read from a ROM table: scan the table for ROM addresses
      if (source.isRomAddress() && !source.isUnique() && source.getMultiplier() >= 2) {
         int start = source.getMin();
         // A table starting at address 0 is never scanned.
         if (start == 0) return;
         // For example, a source range of 0x1000 to 0x100F gives a length of 16, clamped to the
         // end of memory.
         int length = Math.min(memory.length - 1, source.getMax() + 1) - start;
         Address index = source.getSource() != null ? source.getSource().getAdditional() : null;
         if (index != null && index.isRamAddress() && index.isUnique()) {
            // Entries below the smallest known index value are skipped, 2 bytes each. For example,
            // a minimum index of 3 moves start by 6.
            start += indexMinValues[instance.mapRAMaddress(index.getMin())] * 2;
         }
         // If start is code, the first entry is skipped.
         if (isCode(start)) {
            start += 2;
            length -= 2;
         }
         int end = start;
         // The scan stops at a label on either byte, at a word that is not a ROM address, or at a
         // target inside an instruction.
         for (int scanned = 0; scanned < length && !hasLabel(end) && !hasLabel(end + 1)
               && instance.isROMaddress(READ_WORD(memory, end), state); end += 2, scanned += 2) {
            int target = RESOLVE_ADDRESS(READ_WORD(memory, end), map, state);
            if (!instance.isROMaddress(READ_WORD(memory, end), state) || isSubInstructionByte(target)) break;
         }
         if (end > start) {
            // When leading entries were skipped, the index minimum is raised to their count.
            if (length != source.getMax() - source.getMin() && index != null && index.isRamAddress()
                  && indexMinValues[instance.mapRAMaddress(index.getMin())] < (start - source.getMin()) / 2) {
               indexMinValues[instance.mapRAMaddress(index.getMin())] = (start - source.getMin()) / 2;
            }
            Table table = memoryTables.get(address);
            // An existing table is never replaced. It is only added to the jump tables when a jump
            // used it.
            if (table != null) {
               if (memoryJump.get(address)) addTable(jumpTables, start, end, source, index, table.state);
               return;
            }
            if (!memoryTables.containsKey(address)) {
               memoryTables.put(address, new Table(start, end, source, index, state));
            }
         }
      }
   }
   
   /**
    * data structure for Disassembler interface
    */
   static final class DisassemblerSourceMap implements SourceMap {
      
      private final int[] lineMap;
      private final File[] fileMap;
      
      DisassemblerSourceMap(int size){
         lineMap = new int[size];
         fileMap = new File[size];
      }

      @Override
      public int getLineNumberROM(int address) {
         if(address>=0 && address<lineMap.length)
            return lineMap[address];
         else
            return -1;
      }

      @Override
      public File getFileROM(int address) {
         if(address>=0 && address<fileMap.length)
            return fileMap[address];
         else
            return null;
      }

      @Override
      public int getAddressROM(File f, int lineNumber) {
         // Files are compared by name only; addresses that no line maps to have no file. The
         // lowest matching address wins, and -1 means no match.
         for(int i=0; i<lineMap.length; ++i){
            if(lineMap[i]==lineNumber && fileMap[i] != null && f.getName().equals(fileMap[i].getName()))
               return i;
         }
         return -1;
      }
      
      public void addMapping(Z80SourceLine line, SourceLine sourceLine){
         int address = sourceLine.getAddress();
         if(address>=0 && address<lineMap.length){
            int ln = line.getLineNumber();
            File f = line.getFile();
            int size = line.getSize();
            // Only the start address is checked, so the address plus the line size must not exceed
            // the map size.
            for(int i=0; i<size; ++i){
               lineMap[address+i] = ln;
               fileMap[address+i] = f;
            }
         }
      }
      
   }
   
   /**
    * data structure for Disassembler interface
    */
   static final class DisassemblerCSourceMap implements CSourceMap {
      
      private final Map<File> fileMap;
      private final IntMap lineMap;
      
      DisassemblerCSourceMap(){
         fileMap = new HashMap<File>();
         lineMap = new HashIntMap();
      }

      @Override
      public int getLineNumberROM(int address) {
         return lineMap.get(address);
      }

      @Override
      public File getFileROM(int address) {
         return fileMap.get(address);
      }

      @Override
      public int getAddressROM(File f, int lineNumber) {
         // This is a linear scan, and the first entry matching by file name is returned.
         for(Map.Entry<File> entry: fileMap.entrySet()){
            if(lineMap.get(entry.getKey())==lineNumber && f.getName().equals(entry.getValue().getName()))
               return entry.getKey();
         }
         return -1;
      }
      
      public void addMapping(int address, File f, int line){
         fileMap.put(address, f);
         lineMap.put(address, line);
      }

   }
   
   protected static final class DisassemblerState {
      
      protected final int[] memory;
      protected final List<State> conditionalRetStates;
      protected final int maxAddressesToVisit;
      protected final RamRomMap ramRomMap;
      protected int retAddressStackPos;
      protected int addressesSinceLastDiscovery;
      
      private DisassemblerState(int[] memory, RamRomMap ramRomMap, int maxAddressesToVisit, int addressesSinceLastDiscovery) {
         this.conditionalRetStates = new ArrayList<State>();
         this.memory = memory;
         // A null map falls back to the default map.
         this.ramRomMap = ramRomMap == null ? defaultRamRomMap : ramRomMap;
         this.maxAddressesToVisit = maxAddressesToVisit;
         this.addressesSinceLastDiscovery = addressesSinceLastDiscovery;
      }
      
      public DisassemblerState(int[] memory, int maxAddressesToVisit) {
         this(memory, null, maxAddressesToVisit);
      }
      
      public DisassemblerState(int[] memory, RamRomMap ramRomMap, int maxAddressesToVisit) {
         this(memory, ramRomMap, maxAddressesToVisit, 0);
      }
      
      /**
       * The copy shares the memory array and the map and keeps the discovery counter. It starts
       * with an empty conditional return list and a stack position of 0.
       */
      public DisassemblerState(DisassemblerState state) {
         this(state.memory, state.ramRomMap, state.maxAddressesToVisit, state.addressesSinceLastDiscovery);
      }
      
   }

    static final class MemoryJump {
        /** Source address for memory jump */
        private final int source;
        /** Destination address for memory jump */
        private final int address;
        /** {@code State} just before memory jump happens */
        private final State state;

        public MemoryJump(int source, int address, State state) {
            this.source = source;
            this.address = address;
            // The target must be a ROM address under the given state.
            if (!instance.isROMaddress(address, state))
                throw new IllegalArgumentException("A memory jump must jump to ROM.");
            // When the state's bank for the target slot has a minimum of 0 but the bank at the
            // source does not, the source's bank is used. A copy is made so the caller's State
            // stays unchanged.
            if (address >= 0x8000) {
                if (state.getBank2().getMin() == 0 && getBank2(source).getMin() != 0) {
                    state = new State(state);
                    state.setBank2(getBank2(source));
                }
            } else if (address >= 0x4000) {
                if (state.getBank1().getMin() == 0 && getBank1(source).getMin() != 0) {
                    state = new State(state);
                    state.setBank1(getBank1(source));
                }
            }
            // Stored unmodifiable, so later changes through the getter cannot alter it.
            this.state = unmodifiableState(state);
        }

        /**
         * @return the source
         */
        public int getSource() {
            return source;
        }

        /**
         * @return the address
         */
        public int getAddress() {
            return address;
        }

        /**
         * @return the {@code State} just before the memory jump happens
         */
        public State getState() {
            return state;
        }

        @Override
        public String toString() {
            // Both values are shown in hex without a prefix, for example "1a3 4000".
            return (Integer.toHexString(source)) + " " + Integer.toHexString(address);
        }
    }
    private static class ParsingState {
        private final LinkedList<String> childLabelStack = new LinkedList<>();
        private final Z80ParseResult parseResult;
        private final ROMBankMap romBankMap;
        private final List<SourceLine> lines;
        private final List<assembler.Section> sections;
        private final Map<List<assembler.Section>> sectionsByBank;
        /**
         * Keys are line indices in descending order, so resolveUndeterminedRepts inserts at the
         * highest index first and earlier insertions never shift the indices of later ones. With
         * keys 10 and 5, inserting at 10 first leaves index 5 valid.
         */
        private final java.util.Map<Integer, List<SourceLine>> undeterminedRepts = new TreeMap<>(Collections.reverseOrder());
        private final int[] memory;
        private final java.util.Map<String, List<Symbols.Symbol>> symbols;
        private final SectionProvider sectionProvider;
        private final BitSet mapped = new BitSet();
        private final BitSet labels = new BitSet();
        private final boolean sdcc;
        private int bank;
        private int returnOrg;
        private String lastAmbiguousLabel;
        private boolean beginningOfSection;
        private boolean sectionDiscarded;
        private boolean prevWasMismatched;
        private boolean prevWasLabel;
        private int addrBeforeChangeByLabel;
        private boolean withinDstruct;
        private boolean sdccDataArea;
        private String prevLabel;

        public ParsingState(List<SourceLine> lines, int[] memory, java.util.Map<String, List<Symbols.Symbol>> symbols,
                SectionProvider sectionProvider, Z80ParseResult parseResult, boolean sdcc) {
            this.lines = lines;
            this.memory = memory;
            this.symbols = symbols;
            this.sectionProvider = sectionProvider;
            this.sdcc = sdcc;
            this.parseResult = parseResult;
            ROMBankMap romBankMap = parseResult.getROMBankMap();
            // Without a bank map, SDCC output gets a default map with one bank per 0x4000 bytes,
            // so 0x20000 bytes give 8 banks.
            this.romBankMap = sdcc && romBankMap == null
                    ? new DefaultROMBankMap(memory.length / 0x4000)
                    : romBankMap;
            sections = parseResult.getSections();
            sectionsByBank = groupSectionsByBank(sections);
        }

        /**
         * FORCE and OVERWRITE sections are left out. Superfree sections go under key -1 whatever
         * their bank.
         */
        private static Map<List<assembler.Section>> groupSectionsByBank(List<assembler.Section> sections) {
            Map<List<assembler.Section>> sectionsByBank = new HashMap<>();
            List<assembler.Section> sbList;
            for (assembler.Section section : sections) {
                if (section.getMode() == assembler.Section.Mode.FORCE
                        || section.getMode() == assembler.Section.Mode.OVERWRITE) {
                    continue;
                }
                int bank = section.getMode() == assembler.Section.Mode.SUPERFREE ? -1 : section.getBank();
                sbList = sectionsByBank.get(bank);
                if (sbList == null) {
                    sbList = new ArrayList<>();
                    sectionsByBank.put(bank, sbList);
                }
                sbList.add(section);
            }
            return sectionsByBank;
        }

        /**
         * prevLabel must not be empty. Labels beginning with + or - and labels inside a dstruct
         * leave the parent label unchanged. A new parent label clears the child stack.
         */
        public void setPrevLabel(String prevLabel) {
            if (!withinDstruct) {
                char first = prevLabel.charAt(0);
                if ("+-".indexOf(first) < 0) {
                    this.prevLabel = prevLabel;
                    childLabelStack.clear();
                }
            }
        }

        /**
         * The number of leading child label characters is the depth. The stack is popped until its
         * size is below that depth, and the name is joined to the top entry, or to prevLabel when
         * the stack is empty. For example, a depth-1 child "x" under prevLabel "main" with an
         * empty stack becomes "main", the char, then "x". The result is not pushed here.
         */
        public String resolveChildLabel(String childLabel) {
            final char childLabelChar = dialect.getChildLabelChar();
            String labelWithoutChildLabelChars = childLabel;
            while (!labelWithoutChildLabelChars.isEmpty() && labelWithoutChildLabelChars.charAt(0) == childLabelChar) {
                labelWithoutChildLabelChars = labelWithoutChildLabelChars.substring(1);
            }
            int cdepth = childLabel.length() - labelWithoutChildLabelChars.length();
            while (!childLabelStack.isEmpty() && cdepth <= childLabelStack.size()) {
                childLabelStack.pop();
            }
            if (childLabelStack.isEmpty()) {
                return prevLabel + childLabelChar + labelWithoutChildLabelChars;
            }
            return childLabelStack.peek() + childLabelChar + labelWithoutChildLabelChars;
        }

        public void pushChildLabel(String label) {
            if (!withinDstruct)
                childLabelStack.push(label);
        }

        /**
         * Lines are paired by index, up to the shorter of the two lists.
         */
        public SourceMap createSourceMap() {
            DisassemblerSourceMap map = new DisassemblerSourceMap(memory.length);
            List<SourceLine> disassemblerLines = this.lines;
            List<Z80SourceLine> parsedLines = parseResult.getLines();
            int min = Math.min(disassemblerLines.size(), parsedLines.size());
            for (int i = 0; i < min; i++) {
                SourceLine disLine = disassemblerLines.get(i);
                Z80SourceLine psrLine = parsedLines.get(i);
                map.addMapping(psrLine, disLine);
            }
            return map;
        }

        /**
         * Maps the free (not superfree) sections without a fixed address onto
         * unmapped memory of their bank where their instructions match.
         */
        public void mapFreeSections() {
            mapFreeSections(false);
        }

        /**
         * Maps the superfree sections onto unmapped memory of any ROM bank where
         * their instructions match.
         */
        public void mapSuperFreeSections() {
            mapFreeSections(true);
        }

        private void mapFreeSections(boolean mapSuperFreeSections) {
            if (romBankMap == null) {
                return;
            }
            RamRomMap ramRomMap = defaultRamRomMap;

            // Largest sections first
            Set<assembler.Section> sortedSections = new TreeSet<assembler.Section>(new Comparator<assembler.Section>() {

                @Override
                public int compare(assembler.Section o1, assembler.Section o2) {
                    // Sections of the same size are kept apart by their position in the source
                    return o2.getSize() != o1.getSize() ? o2.getSize() - o1.getSize() : o1.getBegin() - o2.getBegin();
                }
            });
            for (assembler.Section section : sections) {
                if (section.getMode() == assembler.Section.Mode.FORCE
                        || section.getMode() == assembler.Section.Mode.OVERWRITE) {
                    continue;
                }
                // Keeps only superfree sections when mapping superfree ones, and only the other
                // sections otherwise.
                if (mapSuperFreeSections ^ section.getMode() == assembler.Section.Mode.SUPERFREE) {
                    continue;
                }
                sortedSections.add(section);
            }

            List<Z80SourceLine> parsedLines = parseResult.getLines();
            // Parsed lines and disassembly lines are matched by index, and section begin and end
            // are indices into both lists, so the lists must be the same length.
            if (lines.size() != parsedLines.size()) {
                throw new IllegalStateException(
                        "Cannot map free sections because the number of parsed lines does not match the number of disassembly lines.");

            }

            sectioni: for (assembler.Section section : sortedSections) {

                int ii = section.getBegin();
                int ies = section.getEnd();

                // Whether a label was seen since the last line with a size
                boolean prevHasLabel = false;

                // Skip lines with no size
                while (ii < ies && parsedLines.get(ii).getSize() <= 0) {
                    if (hasLabel(ii)) {
                        prevHasLabel = true;
                    }
                    ++ii;
                }
                // A line address of 0 or more means the line is already mapped.
                if (ii >= ies || lines.get(ii).getAddress() >= 0) {
                    // No line with a size in this section or it is already mapped
                    continue;
                }

                int findSection = findSection(section);
                // Skipped when no match is found or when any byte in the adjusted range is already
                // mapped.
                if (findSection < 0 || mapped.get(findSection)
                        || mapped.get(findSection,
                                findSection + adjustRGBDSsectionSize(section)).cardinality() != 0) {
                    continue;
                }

                int i = findSection;
                while (ii < ies) {
                    Z80SourceLine pl = parsedLines.get(ii);
                    if (pl.getSize() <= 0) {
                        if (hasLabel(ii)) {
                            prevHasLabel = true;
                        }
                        ++ii;
                        continue;
                    }
                    // A label on the sizeless lines before this one is placed at this line's
                    // address.
                    if (prevHasLabel) {
                        addLabel(i);
                        prevHasLabel = false;
                    }
                    SourceLine line = lines.get(ii);
                    int firstByte = pl.getFirstByte();
                    // A mismatch is a known first byte that differs from memory or lies past its
                    // end, or a line that is already mapped.
                    if (firstByte >= 0 && (i >= memory.length || memory[i] != firstByte)
                            || line.getAddress() >= 0) {
                        if (i < memory.length && instance instanceof LR35902Disassembler) {
                            // The source has LD A,(nn) or LD (nn),A while memory holds LDH. The
                            // line takes the instruction decoded from memory, and i advances by
                            // that shorter size.
                            if (firstByte == 0xfa && memory[i] == 0xf0
                                    || firstByte == 0xea && memory[i] == 0xe0) {
                                // LD A,(nn) / LD (nn),A in the source, LDH in memory
                                if (!isCode(i)) {
                                    setCode(memory, ramRomMap, i);
                                }
                                Z80Instruction inst = getInstruction(i);
                                this.lines.set(ii, new SourceLine(i, line.line, inst));
                                mapped.set(i, i + inst.getSize());
                                i += inst.getSize();
                                ++ii;
                                continue;
                            }
                            // A zero byte one or two bytes after STOP (0x10) or HALT (0x76) is
                            // counted as padding.
                            if (memory[i] == 0) {
                                int prevAddr = i - 1;
                                if (prevAddr >= 0 && memory[i - 1] == 0) {
                                    --prevAddr;
                                }
                                if (memory[prevAddr] == 0x10 || memory[prevAddr] == 0x76) {
                                    // Padding byte after STOP or HALT: add it to the
                                    // previous line with an instruction
                                    int prevLine;
                                    // Finds the nearest earlier line with an instruction whose
                                    // opcode is nonzero. That line's size grows by one, while i
                                    // advances and ii stays put.
                                    for (prevLine = ii - 1; prevLine >= 0
                                            && (lines.get(prevLine).getInstruction() == null
                                                    || lines.get(prevLine).getInstruction().getOpCode() == 0); prevLine--) {
                                    }
                                    SourceLine prev = lines.get(prevLine);
                                    lines.set(prevLine, new SourceLine(prev.getAddress(),
                                            prev.getSize() + 1,
                                            prev.toString(), prev.getInstruction()));
                                    ++i;
                                    continue;
                                }
                            }
                        }
                        // Mismatch: undo the mapping of this section
                        while (--ii >= section.getBegin()) {
                            line = lines.get(ii);
                            if (line.getSize() <= 0) {
                                continue;
                            }
                            mapped.clear(line.getAddress(), line.getAddress() + line.getSize());
                            lines.set(ii, new SourceLine(parsedLines.get(ii).toString()));
                        }
                        continue sectioni;
                    }
                    this.lines.set(ii, new SourceLine(i,
                            pl.getSize(), line.line, pl.getInstruction()));
                    mapped.set(i, i + pl.getSize());
                    i += pl.getSize();
                    ++ii;
                }
            }
        }
        /**
         * @param index Index of the line to check
         * @return true if the line has a label
         */
        private boolean hasLabel(int index) {
            // True for a label directly followed by a colon whose last character is an identifier
            // character, or for a label beginning with + or -.
            String line = lines.get(index).toString();
            CharSequence label = WLAParser.parseLabel(line);
            int colon = line.length() > label.length() && line.charAt(label.length()) == ':'
                    ? label.length() : -1;
            if (colon > 0 && Character.isJavaIdentifierPart(line.charAt(colon - 1))) {
                return true;
            }
            if (label.length() > 0) {
                char first = label.charAt(0);
                if ("+-".indexOf(first) >= 0) {
                    return true;
                }
            }
            return false;
        }
        /**
         * @param section
         *            to search for
         * @return -1 if not found, otherwise the offset in memory at which the
         *         section was found
         *
         */
        public int findSection(assembler.Section section) {
            if (romBankMap == null)
                return -1;
            int bankUnadjustedSize = section.getSize();
            int sectionSize = adjustRGBDSsectionSize(section);
            if (section.getMode() != assembler.Section.Mode.SUPERFREE) {
                int sectionPrefixLength = getLengthOfCommonPrefix(section);
                // Address of the best match so far
                int candidateBegin = -1;
                // Sections of 10 or more lines need a match of at least 3
                int minimalMatchLength = section.getEnd() - section.getBegin() < 10 ?
                        sectionPrefixLength : Math.max(3, sectionPrefixLength);

                // Find the first line with a known first byte; prefixAddressDiff is
                // the size of the lines before it
                int prefixAddressDiff;
                int sectionLineIndex = 0;
                Z80SourceLine pl = null;
                int sectionLineIndex0 = indexOfLineWithSize(section);
                // This steps over sized lines whose first byte is unknown (below 0) and adds their
                // sizes to prefixAddressDiff. Lines of sizes 2 and 3 before the first known byte
                // give a diff of 5, so memory is compared from candidateStart + 5.
                for (prefixAddressDiff = 0, sectionLineIndex = sectionLineIndex0;
                        sectionLineIndex >= 0 &&
                        (pl == null || pl.getFirstByte() < 0);
                        prefixAddressDiff += pl == null ? 0 : pl.getSize(),
                        pl = (Z80SourceLine) parseResult.getLines().get(sectionLineIndex),
                        sectionLineIndex = indexOfLineWithSize(section, sectionLineIndex + 1));

                if (pl == null || pl.getFirstByte() < 0) {
                    // Something is wrong with the section given to us
                    return -1;
                }

                int bankBegin = romBankMap.getBankAddress(section.getBank());
                int bankEnd = bankBegin + romBankMap.getBankSize(section.getBank());
                int candidateStart = bankBegin;
                int candidateSize = 0;

                for (int nextUnmapped = mapped.nextClearBit(bankBegin);
                        nextUnmapped + bankUnadjustedSize <= bankEnd
                                && nextUnmapped < memory.length;
                        nextUnmapped = mapped.nextClearBit(nextUnmapped + 1)) {
                    // Free bytes left after moving on from the previous candidate
                    candidateSize -= nextUnmapped - candidateStart;
                    candidateStart = nextUnmapped;
                    if (candidateSize <= 0) {
                        // The mask applies to the difference, since & binds looser than -. When no
                        // mapped byte follows, nextSetBit gives -1, and the mask turns the
                        // negative run length into a large positive one, so the free run counts as
                        // reaching the end. For example, a start of 0x100 gives -0x101 &
                        // 0x7fffffff = 0x7ffffeff.
                        candidateSize = mapped.nextSetBit(candidateStart) - candidateStart & 0x7fffffff;
                    }
                    if (candidateSize < sectionSize) {
                        // Free block too small; skip it
                        nextUnmapped += candidateSize - 1;
                        continue;
                    }
                    if (! pl.startsWith(memory,
                            candidateStart + prefixAddressDiff)) {
                        // initial bytes don't match section prefix; goto next candidate
                        continue;
                    }
                    int matchLength = getLengthOfMatch(section, candidateStart, minimalMatchLength);

                    // Compare with the previous best match until one of them is longer
                    int matchAddr = candidateStart;
                    int otherAddr = candidateBegin;
                    int tmp;
                    // A candidate counts only if it beats minimalMatchLength. The previous best is
                    // then measured again against the raised limit, and the two swap roles until
                    // one fails to exceed the other. With no previous best, otherAddr is -1,
                    // getLengthOfMatch returns 0 and the new candidate wins.
                    while (matchLength > minimalMatchLength) {
                        minimalMatchLength = matchLength;
                        matchLength = getLengthOfMatch(section, otherAddr, minimalMatchLength);
                        if (minimalMatchLength >= matchLength) {
                            candidateBegin = matchAddr;
                        } else {
                            tmp = matchAddr;
                            matchAddr = otherAddr;
                            otherAddr = tmp;
                        }
                    }
                }

                return candidateBegin;
            }
            else {
                int numberOfROMBanks = romBankMap.getNumberOfROMBanks();

                // Find the first line with a known first byte; prefixAddressDiff is
                // the size of the lines before it
                int prefixAddressDiff;
                int sectionLineIndex = 0;
                Z80SourceLine pl = null;
                int sectionLineIndex0 = indexOfLineWithSize(section);
                for (prefixAddressDiff = 0, sectionLineIndex = sectionLineIndex0;
                        sectionLineIndex >= 0
                        && (pl == null || pl.getFirstByte() < 0);
                        prefixAddressDiff += pl == null ? 0 : pl.getSize(),
                        pl = (Z80SourceLine) parseResult.getLines().get(sectionLineIndex),
                        sectionLineIndex = indexOfLineWithSize(section, sectionLineIndex + 1))
                    ;

                if (pl == null || pl.getFirstByte() < 0) {
                    // Something is wrong with the section given to us
                    return -1;
                }

                int matchAddr = -1;
                int bestMatchLength = -1;
                for (int k = 0; k < numberOfROMBanks; k++) {

                    int sectionPrefixLength = getLengthOfCommonPrefix(section, k);
                    int bankBegin = romBankMap.getBankAddress(k);
                    int bankEnd = bankBegin + romBankMap.getBankSize(k);

                    // Sections of 10 or more lines need a match of at least 3
                    int minimalMatchLength = Math.max(bestMatchLength,
                            section.getEnd() - section.getBegin() < 10 ? sectionPrefixLength
                                    : Math.max(3, sectionPrefixLength));

                    int candidateStart = bankBegin;
                    int candidateSize = 0;
                    for (int nextUnmapped = mapped.nextClearBit(bankBegin);
                            nextUnmapped + bankUnadjustedSize <= bankEnd
                                    && nextUnmapped < memory.length;
                            nextUnmapped = mapped.nextClearBit(nextUnmapped + 1)) {
                        // Free bytes left after moving on from the previous candidate
                        candidateSize -= nextUnmapped - candidateStart;
                        candidateStart = nextUnmapped;
                        if (candidateSize <= 0) {
                            candidateSize = mapped.nextSetBit(candidateStart) - candidateStart & 0x7fffffff;
                        }
                        if (candidateSize < sectionSize) {
                            // Free block too small; skip it
                            nextUnmapped += candidateSize - 1;
                            continue;
                        }
                        if (! pl.startsWith(memory, candidateStart + prefixAddressDiff)) {
                            // initial bytes don't match section prefix; goto next candidate
                            continue;
                        }

                        int matchLength = getLengthOfMatch(section, candidateStart, minimalMatchLength);

                        // Compare with the previous best match until one of them is longer
                        int newAddr = candidateStart;
                        int otherAddr = matchAddr;
                        int tmp;
                        while (matchLength > bestMatchLength) {
                            bestMatchLength = matchLength;
                            minimalMatchLength = bestMatchLength;
                            matchLength = getLengthOfMatch(section, otherAddr, bestMatchLength);
                            if (bestMatchLength >= matchLength) {
                                matchAddr = newAddr;
                            } else {
                                tmp = newAddr;
                                newAddr = otherAddr;
                                otherAddr = tmp;
                            }
                        }
                    }
                }
                return matchAddr;
            }
        }
        /**
         * Helper for {@code findSection()}
         * @param section
         * @param startMatchAddr
         * @param bestMatchLength
         * @return the prefix length of the section's lines that match memory from
         *         {@code startMatchAddr}
         */
        private int getLengthOfMatch(assembler.Section section, int startMatchAddr, int bestMatchLength) {
            // A negative address (no candidate yet) matches nothing.
            if (startMatchAddr < 0)
                return 0;
            int matchLength = 0;
            int sectionLineIndex = -1;
            // Stops once matchLength exceeds bestMatchLength, so the result is at most the limit
            // plus one line's prefix length. It also stops at the first line that does not match
            // memory.
            while (matchLength <= bestMatchLength && startMatchAddr < memory.length) {
                sectionLineIndex = indexOfLineWithSize(section, sectionLineIndex + 1);
                Z80SourceLine nextLine = sectionLineIndex >= 0
                        ? (Z80SourceLine) parseResult.getLines().get(sectionLineIndex) : null;
                if (nextLine == null || !nextLine.startsWith(memory, startMatchAddr)) {
                    break;
                }
                if (nextLine.getInstruction() != null) {
                    Z80Instruction inst = instance.getInstruction(memory, startMatchAddr);
                    // An instruction size that differs from the source ends the match, except for
                    // the LDH case, where memory advances by the shorter size.
                    if (inst != null && inst.getSize() != nextLine.getSize()) {
                        // LDH in memory where the source has LD A,(nn) / LD (nn),A
                        if (inst instanceof LR35902Instruction && (
                                inst.getOpCode() == 0xf0
                                        && nextLine.getInstruction().getOpCode() == 0xfa
                                || inst.getOpCode() == 0xe0
                                        && nextLine.getInstruction().getOpCode() == 0xea)) {
                            matchLength += nextLine.getPrefixLength();
                            startMatchAddr += inst.getSize();
                            continue;
                        }
                        return matchLength;
                    }
                }
                matchLength += nextLine.getPrefixLength();
                startMatchAddr += nextLine.getSize();
            }
            return matchLength;
        }

        /**
         * Helper for {@code findSection()}
         * @return index of the first line of the section with a size, or -1
         */
        private int indexOfLineWithSize(assembler.Section section) {
            return indexOfLineWithSize(section, 0);
        }
        /**
         * aHint lets callers continue after a given line. The result is always within [begin, end)
         * of the section.
         */
        private int indexOfLineWithSize(assembler.Section section, int aHint) {
            List<Z80SourceLine> sectionLines = parseResult.getLines();
            for (int i = Math.max(section.getBegin(), aHint); i < section.getEnd(); i++) {
                if (sectionLines.get(i).getSize() > 0) {
                    return i;
                }
            }
            return -1;
        }
        /**
         * @param section
         * @return the number of lines with a size at the beginning of a section
         *         that also begin another section of its bank or a superfree section
         */
        private int getLengthOfCommonPrefix(assembler.Section section){
            return getLengthOfCommonPrefix(section,
                    section.getBank());
        }
        /**
         * @param section
         * @param bank
         * @return the number of lines with a size at the beginning of a section
         *         that also begin another section of the given bank or a superfree
         *         section
         */
        private int getLengthOfCommonPrefix(assembler.Section section, int bank) {
            // Superfree sections are grouped under key -1, so they take part in the prefix check
            // of every bank.
            return Math.max(getLengthOfCommonPrefix(section, sectionsByBank.get(-1)),
                getLengthOfCommonPrefix(section, sectionsByBank.get(bank)));
        }
        /**
         * Counts the leading sized lines this section shares with each other section, skipping
         * itself, and returns the longest such run. A null list gives 0.
         */
        private int getLengthOfCommonPrefix(assembler.Section section, List<assembler.Section> others) {
            if (others == null)
                return 0;

            List<Z80SourceLine> lines = parseResult.getLines();
            int prefixLength = 0,
                bestPrefixLength = 0,
                i1 = indexOfLineWithSize(section);
            if (i1 >= 0) {
                for (assembler.Section other : others) {
                    if (other == section)
                        continue;

                    prefixLength = 0;
                    int i2 = indexOfLineWithSize(other);
                    for (int i = i1; i >= 0 && i2 >= 0;
                            i = indexOfLineWithSize(section,i+1),
                            i2 = indexOfLineWithSize(other,i2+1)
                            ) {
                        if (! lines.get(i).matchesPrefix(lines.get(i2))) {
                            break;
                        }
                        ++prefixLength;
                    }
                    if (prefixLength > bestPrefixLength) {
                        bestPrefixLength = prefixLength;
                    }
                }
            }

            return bestPrefixLength;
        }
        private int adjustRGBDSsectionSize(assembler.Section section) {
            int secsz = section.getSize();
            if(! (instance instanceof LR35902Disassembler)) {
                return secsz;
            }
            List<Z80SourceLine> sectionLines = parseResult.getLines();
            for(int i = section.getBegin(); i < section.getEnd(); i++) {
                Z80Instruction instruction = sectionLines.get(i).getInstruction();
                // LD (nn),A (0xea) and LD A,(nn) (0xfa) count one byte less
                if (instruction != null && (instruction.getOpCode() & 0xef) == 0xea) {
                    --secsz;
                }
            }
            // A negative result falls back to the declared size and prints a message.
            if (secsz < 0) {
                System.err.println("Reduced size of section " + section.getName()+ " from "
                        + section.getSize() + " to " + secsz);
                secsz = section.getSize();
            }
            return secsz;
        }
        public void putUndeterminedRept(int ptr, List<SourceLine> lines) {
            // The key is a line index, and a second list for the same index replaces the first.
            undeterminedRepts.put(ptr, lines);
        }

        public void resolveUndeterminedRepts() {
            for (java.util.Map.Entry<Integer, List<SourceLine>> entry : undeterminedRepts
                    .entrySet()) {
                lines.addAll(entry.getKey(), entry.getValue());
            }
        }
    }


    public static class PortReference extends Reference {
        private final boolean includeInput;
        private final boolean includeOutput;

        PortReference(int address, boolean includeInput, boolean includeOutput) {
            super(address);
            this.includeInput = includeInput;
            this.includeOutput = includeOutput;
        }

        /*
         * (non-Javadoc)
         *
         * @see disassembler.Z80Disassembler.Reference#getLabelAddress()
         */
        @Override
        public int getLabelAddress() {
            // -1 means the reference has no label address.
            return -1;
        }

        /*
         * (non-Javadoc)
         *
         * @see disassembler.Z80Disassembler.Reference#getChildren()
         */
        @Override
        public Collection<Reference> getChildren() {
            TreeSet<Reference> children = new TreeSet<>();
            IntHashSet referencedFrom = portSeen.get(address);
            if (referencedFrom != null) {
                for (int p : referencedFrom.keys()) {
                    // Only sites that are code count. With both flags set every site is kept, with
                    // only input only reads, and with only output only non-reads; with neither,
                    // none.
                    if (Z80Disassembler.isCode(p)
                            && (includeInput && includeOutput
                                    || includeInput && isPortRead(address, p)
                                    || includeOutput && !isPortRead(address, p))) {
                        children.add(new Reference(p));
                    }
                }
            }
            return Collections.unmodifiableSet(children);
        }
    }

	public static class Reference implements Comparable<Reference> {

		protected final int address;

		protected Reference(int address) {
			this.address = address;
		}

		public int getAddress() {
			return address;
		}

		public boolean isCode() {
			return Z80Disassembler.isCode(address);
		}

		public int getLabelAddress() {
			int address = this.address;
			while (address >= 0) {
				// Walks backwards to the nearest code label that is not referenced only by this
				// address, or to any data label. If nothing matches, the loop runs past 0 and
				// returns -1.
				if ((Z80Disassembler.hasLabel(address) && (Z80Disassembler.seen.get(address) == null || Z80Disassembler.seen.get(address).size() != 1 || !Z80Disassembler.seen.get(address).contains(this.address)))
						|| Z80Disassembler.hasDataLabel(address)) {
					break;
				}
				address--;
			}
			return address;
		}

		public Collection<Reference> getChildren() {
			TreeSet<Reference> children = new TreeSet<Reference>();
			IntHashSet seenSet;
			// Code references come from seen, data references from dataSeen; with no entry, the
			// enclosing label's set is used.
			if (isCode()) {
				seenSet = seen.get(address);
				if (seenSet == null) {
					int labelAddress = getLabelAddress();
					if (labelAddress < 0)
						seenSet = null;
					else {
						seenSet = seen.get(labelAddress);
					}
				}
			}
			else {
				seenSet = dataSeen.get(address);
				if (seenSet == null) {
					int labelAddress = getLabelAddress();
					if (labelAddress < 0)
						seenSet = null;
					else {
						seenSet = dataSeen.get(labelAddress);
					}
				}
			}
			if(seenSet != null) {
				for(int a : seenSet.keys()) {
					children.add(new Reference(a));
				}
			}
			// Sorted by address through compareTo, and read-only for callers.
			return Collections.unmodifiableSet(children);
		}

		@Override
		public int compareTo(Reference reference) {
			return Integer.compare(address, reference.address);
		}
	}

	protected static class Register {

		private Value value;

		public Register() {
			this.value = Value.newUnknownValue(255);
		}

		public void setValue(Value value) {
			if (value == null)
				throw new IllegalArgumentException("value must not be null");

			this.value = value;
		}

		public Value getValue() {
			return value;
		}

		public Register(Register reg) {
			this.value = reg.value;
		}

		void ld(Value other) {
			setValue(other);
		}
		void ld(Register other) {
			value = other.value;
			// A reversed range (max below min) is widened to the full byte.
			if (value.max < value.min)
				value = value.newValue(0, 255);
		}
		void add(Register other) {
			value = value.add(other.value);
			ensureBoundaries();
		}
		void add(int i) {
			value = value.add(i);
			ensureBoundaries();
		}
		void adc(Address source, Value v) {
			value = value.adc(v).newSource(source);
			ensureBoundaries();
		}
		void adc(Register other) {
			value = value.adc(other.value);
			ensureBoundaries();
		}
		void adc(int i) {
			value = value.adc(i);
			ensureBoundaries();
		}
		void add(Address source, Value i) {
			value = value.add(i).newSource(source);
			ensureBoundaries();
		}
		void sub(Register other) {
			value = value.sub(other.value);
			// A result that may drop below zero becomes the full byte range instead of wrapping.
			if (value.min < 0)
				value = value.newValue(0, 255);
			ensureBoundaries();
		}
		void sub(int i) {
			value = value.sub(i);
			if (value.min < 0)
				value = value.newValue(0, 255);
			ensureBoundaries();
		}
		void sub(Address source, Value i) {
			value = value.sub(i).newSource(source);
			ensureBoundaries();
		}
		void inc(boolean b) {
			value = value.inc(b);
			ensureBoundaries();
		}
		void dec() {
			value = value.dec();
			ensureBoundaries();
		}
		void and(Register other) {
			value = value.and(other.value);
			ensureBoundaries();
		}
		void and(int i) {
			value = value.and(i);
		}
		void and(Address source, Value i) {
			value = value.and(i).newSource(source);
		}
		void xor(Register other) {
			// XOR of a register with itself is zero, but only when its value has no source.
			if (other == this && this.value.source == null)
				this.value = Value.ZERO;
			else
				this.value = this.value.xor(other.value);
		}
		void xor(int i) {
			value = value.xor(i);
		}
		void xor(Address source, Value i) {
			value = value.xor(i).newSource(source);
		}
		void or(Register other) {
			value = value.or(other.value);
		}
		void or(int i) {
			value = value.or(i);
		}
		void or(Address source, Value i) {
			value = value.or(i).newSource(source);
		}
		void cpl() {
			// Complement swaps the bounds; e.g. 0x10..0x20 becomes 0xDF..0xEF.
			value = value.newValue((value.getMax() & 0xFF) ^ 0xFF, (value.getMin() & 0xFF) ^ 0xFF);
		}
		void rrca() {
			// Rotates each bound right with bit 0 moving to bit 7; e.g. 0x03 becomes 0x81.
			value = value.newValue(((value.getMin() & 1) << 7) | (value.getMin() >> 1), ((value.getMax() & 1) << 7) | (value.getMax() >> 1));
		}
		void res(int i) {
			value = value.resBit(i);
		}
		void set(int i) {
			value = value.setBit(i);
		}
		void neg() {
			value = value.neg().and(0xFF);
			if (value.max < value.min)
				value = value.newValue(0, 255);
		}
		void rlc() {
			value = value.rlc();
		}
		void rrc() {
			value = value.rrc();
		}
		void rl() {
			value = value.rl();
		}
		void rr() {
			value = value.rr();
		}
		void sla() {
			value = value.sla().and(0xFF);
		}
		void sra() {
			value = value.sra();
		}
		void sll() {
			value = value.sll().and(0xFF);
		}
		void srl() {
			value = value.srl();
		}
		void swap() {
			value = value.swap();
		}
		void setSource(Address source) {
			value = value.newSource(source);
		}
		Address getSource() {
			return value.getSource();
		}
		void ensureBoundaries() {
			value = value.bound(0, 255);
		}
		@Override
		public String toString() {
			return value.toString();
		}
	}

	protected static class RegisterPair {

		private final Register lo;
		private final Register hi;
		private Value value;

		public RegisterPair(Register lo, Register hi) {
			this(lo, hi, null);
		}

		public RegisterPair(Register hi, Register lo, Value value) {
			this.lo = lo;
			this.hi = hi;
			this.value = value;
		}

		public void ld(int value, int index, boolean ram) {
			// Each byte gets its own source address: low at index, high at index + 1; ram selects
			// RAM or ROM.
			lo.ld(new Value(value & 0xFF, new Address(index, !ram, ram, false, false)));
			hi.ld(new Value(value >> 8, new Address(index + 1, !ram, ram, false, false)));
		}

		public void add(RegisterPair other) {
			// Copies the other pair's multiplier only when both bytes of this pair hold exact
			// values.
			if (lo.value.isUnique() && hi.value.isUnique()) {
				lo.value = lo.value.newMultiplier(other.lo.value.getMultiplier());
			}
			Address source = getSource();
			Address source2 = other.getSource();
			// Operand order decides whose source survives the add: the other pair's source is kept
			// when this one has none or a RAM source, or when both are ROM and the other has the
			// larger minimum.
			if (source2 != null && (source == null || source.isRamAddress() || (!source2.isRamAddress() && getValue().getMin() < other.getValue().getMin()))) {
				// Transfer source from other to this
				lo.value = other.lo.value.add(lo.value);
				hi.value = other.hi.value.add(hi.value);
			} else {
				lo.value = lo.value.add(other.lo.value);
				hi.value = hi.value.add(other.hi.value);
			}

			int loMin = lo.value.getMin();
			int loMax = lo.value.getMax();
			// Carries low-byte overflow into the high byte; e.g. low 0xF0 + 0x20 = 0x110 adds 1 to
			// high and leaves low 0x10 after masking.
			hi.value = hi.value.newValue(hi.value.getMin() + (loMin >> 8), hi.value.getMax() + (loMax >> 8));

			// The low byte is masked only when it is a single value or the other pair is exact; a
			// wider range is left for ensureBoundaries to clamp.
			if (loMin == loMax || (other.lo.value.isUnique() && other.hi.value.isUnique())) {
				lo.value = lo.value.newValue(loMin & 0xFF, loMax & 0xFF);
			}
			// Both high bounds at or above 0x100 means the whole range passed 0xFFFF; an exact
			// value wraps (0x101 becomes 0x01), a range becomes the full byte.
			if (hi.value.min >= 0x100 && hi.value.max >= 0x100) {
				if (hi.value.isUnique()) {
					hi.value = hi.value.newValue(hi.value.min - 0x100, hi.value.max - 0x100);
				} else {
					hi.value = hi.value.newValue(0, 0xFF);
				}
			}
			ensureBoundaries();
		}

		public void addSP() {
			// We assume no calculations with SP!
			lo.value = Value.newUnknownValue(0xFF);
			hi.value = Value.newUnknownValue(0xFF);
		}

		public void sub(RegisterPair other) {
			lo.value = lo.value.sub(other.lo.value);
			hi.value = hi.value.sub(other.hi.value);

			hi.value = hi.value.newValue(hi.value.getMin() + (lo.value.getMin() >> 8), hi.value.getMax() + (lo.value.getMax() >> 8));

			ensureBoundaries();
		}

		public void inc() {
			Address source = getSource();
			if (source == null || !source.isRomAddress() || source.isUnique()) {
				lo.value = lo.value.inc();
				// Carries only when the low byte is one exact value that reached 256, e.g. 0xFF +
				// 1 gives low 0 and high + 1; a range is left for ensureBoundaries.
				if (lo.value.max >= 256 && lo.value.min == lo.value.max) {
					hi.value = hi.value.inc();
					lo.value = lo.value.newValue(0, 0);
				}
				ensureBoundaries();
			} else {
				value = Value.newCalculatedIncValue(getValue());
			}
		}

		public void dec() {
			Address source = getSource();
			if (source == null || !source.isRomAddress() || source.isUnique()) {
				// A low byte that may be zero borrows from the high byte; e.g. high 0x12, low
				// exactly 0 becomes high 0x11, low 0xFF.
				if (lo.value.min == 0) {
					boolean hadZero = lo.value.max == 0;
					int hiOneLess = hi.value.getMin() - 1 & 0xFF;
					
					int hiMax = hi.value.getMax();
					int loMin = 0;
					int loOneLess = lo.value.max - 1 & 0xFF;
					// A high minimum of 0 makes hiOneLess 0xFF, so hiMax <= hiOneLess and the full
					// range is used.
					if (hadZero) {
						loMin = 0xFF;
						hiMax = (hiMax - 1) & 0xFF;
					} else if(hiMax <= hiOneLess) {
						// Wrapped around: fall back to the full range
						hiOneLess = 0;
						loOneLess = 0xFF;
						hiMax = 0xFF;
					}
					hi.value = hi.value.newValue(hiOneLess, hiMax);
					lo.value = lo.value.newValue(loMin, loOneLess);
				} else {
					lo.value = lo.value.dec();
				}
			} else {
				value = Value.newCalculatedDecValue(getValue());
			}
		}

		/**
		 * Swaps the byte values and cached values, not the Register objects, so other holders of
		 * those registers see the exchange.
		 */
		public void ex(RegisterPair other) {
			Value swap = this.hi.value;
			this.hi.value = other.hi.value;
			other.hi.value = swap;
			swap = this.lo.value;
			this.lo.value = other.lo.value;
			other.lo.value = swap;
			swap = this.value;
			this.value = other.value;
			other.value = swap;
		}

		public void ensureBoundaries() {
			lo.ensureBoundaries();
			hi.ensureBoundaries();
		}

		public Value getValue() {
			// The cached pair value is rebuilt from the low byte whenever its bounds, source or
			// multiplier disagree with the bytes, so lo's source and multiplier carry over.
			if (value == null || getMinValue() != value.getMin() || getMaxValue() != value.getMax() || getSource() != value.getSource() || lo.getValue().getMultiplier() != value.getMultiplier()) {
				this.value = lo.getValue().newValue(getMinValue(), getMaxValue());
			}
			return value;
		}

		public int getMinValue() {
			// Combines per-byte bounds; e.g. high 0x12, low 0x34 gives 0x1234.
			return (hi.value.getMin() << 8) | (lo.value.getMin() & 0xFF);
		}

		public int getMaxValue() {
			return (hi.value.getMax() << 8) | (lo.value.getMax() & 0xFF);
		}

		public boolean isRAMsource() {
			Address source = getSource();
			if (source != null) {
				if (source.isRamAddress())
					return true;
			}
			return false;
		}

		public boolean isROMsource() {
			Address addr = getSource();
			if (addr != null) {
				if (!addr.isRamAddress())
					return true;
			}
			return false;
		}
		public boolean hasMultipleSources() {
			Address addr = getSource();
			if (addr != null) {
				if (addr.getMax() > addr.getMin())
					return true;
			}
			return false;
		}

		public Address getSource() {
			if (hi.getSource() != null && lo.getSource() != null) {
				// A pair has a source only when the high byte came from exactly one address after
				// the low byte, as in a little-endian word read (low from 0x4000, high from
				// 0x4001). The low byte's source is then returned.
				if (hi.getSource().getMin() + hi.getSource().getOffset() - (lo.getSource().getMin() + lo.getSource().getOffset()) == 1) {
					return lo.getSource();
				}
			}
			return null;
		}

		@Override
		public String toString() {
			if (getSource() != null) {
				return getValue().toString();
			}
			return "(" + hi + ", " + lo + ")";
		}
	}

	public static class SourceLine {

		private final int address;
		private final int size;
		private final String line;
		private final Z80Instruction instruction;
		public static final SourceLine EMPTY_LINE = new SourceLine();
		public static final SourceLine DISASSEMBLING = new SourceLine("Disassembling...");
		public static final SourceLine DISASSEMBLY_HEAD_COMMENT = new SourceLine("; This disassembly was created using Emulicious (https://www.disassembler-tool.example)");

		/**
		 * A line without an address (negative) has size 0; a line with one has size 1 to 32768.
		 */
		SourceLine(int address, int size, String line, Z80Instruction instruction) {
			if (address < 0 && size > 0)
				throw new IllegalArgumentException("If address < 0 size must be 0 but was " + size + " in " + line);
			if (address >= 0 && size <= 0)
				throw new IllegalArgumentException("Size must not be <= 0 for any line with an address but was " + size + " in " + line);
			if (size > 1024 * 32)
				throw new IllegalArgumentException("Size too large (" + size + ") in line: " + line);
			this.address = address;
			this.line = line;
			this.instruction = instruction;
			this.size = size;
		}

		SourceLine(int address, String line, Z80Instruction instruction) {
			this(address, instruction.getSize(), line, instruction);
		}

		SourceLine(int address, int size, String line) {
			this(address, size, line, null);
		}

		public SourceLine(String line) {
			this(-1, 0, line);
		}

		private SourceLine() {
			this("");
		}

		public int getAddress() {
			return address;
		}

		public int getSize() {
			return size;
		}

		public Z80Instruction getInstruction() {
			return instruction;
		}

		@Override
		public String toString() {
			return line;
		}
	}
	
	protected static class State {
		private int pc;
		private RegisterPair regPairPC;
		/**
		 * Twelve registers form six pairs as regPairs[i >> 1]; the alternate set holds eight
		 * registers in four pairs.
		 */
		private final Register[] regs = new Register[12];
		private final Register[] regsEx = new Register[8];
		private final RegisterPair[] regPairs = new RegisterPair[regs.length / 2];
		private final RegisterPair[] regPairsEx = new RegisterPair[regsEx.length / 2];
		private Value bank0;
		private Value bank1;
		private Value bank2;
		private boolean sramEnabled;
		private Value sramBank;
		private LinkedList<Value> stack = new LinkedList<>();
		private LinkedList<Value> savedStack;
		int spOffset;
		private int savedSpOffset;
		private final HashMapStack<Value> ram, sram;
		private int addressSavedStack;

		public State() {
			for (int i = 0; i < regs.length; i++) {
				regs[i] = new Register();
				if ((i & 0x01) != 0) {
					Register h, l;
					// In pair 3 the odd register is the high byte; in every other pair the even
					// register is high. For example, pair 0 is regs[0]:regs[1], but pair 3 is
					// regs[7]:regs[6].
					if (i >> 1 == 3) {
						h = regs[i];
						l = regs[i - 1];
					} else {
						h = regs[i - 1];
						l = regs[i];
					}
					regPairs[i >> 1] = new RegisterPair(h, l);
				}
			}
			for (int i = 0; i < regsEx.length; i++) {
				regsEx[i] = new Register();
				if ((i & 0x01) != 0) {
					Register h, l;
					if (i >> 1 == 3) {
						h = regsEx[i];
						l = regsEx[i - 1];
					} else {
						h = regsEx[i - 1];
						l = regsEx[i];
					}
					regPairsEx[i >> 1] = new RegisterPair(h, l);
				}
			}
			bank0 = Value.ZERO;
			// This relies on the static code being set before any State is built. Image sizes
			// above 16 KiB (0x4000) start bank1 at 1, and sizes above 32 KiB (0x8000) start bank2
			// at 2; otherwise the bank is 0.
			bank1 = code != null && code.length > 0x4000 ? Value.ONE : Value.ZERO;
			bank2 = code != null && code.length > 0x8000 ? Value.TWO : Value.ZERO;
			sramBank = Value.ZERO;
			ram = new HashMapStack<Value>();
			sram = new HashMapStack<Value>();
		}

		/**
		 * With copy2ndStack false the copy starts with an empty stack. savedStack and regPairPC
		 * are never copied, while RAM and SRAM go into new HashMapStack wrappers.
		 */
		public State(State state, boolean copy2ndStack) {
			pc = state.pc;
			COPY_REGISTERS(state);
			bank0 = state.bank0;
			bank1 = state.bank1;
			bank2 = state.bank2;
			sramEnabled = state.sramEnabled;
			sramBank = state.sramBank;
			if (copy2ndStack) stack.addAll(state.stack);
			spOffset = state.spOffset;
			ram = new HashMapStack<Value>(state.ram);
			sram = new HashMapStack<Value>(state.sram);
		}

		public State(State state) {
			this(state, true);
		}

		public Value getBank0() {
			return bank0;
		}

		public void setBank0(Value bank) {
			bank0 = bank;
		}

		public Value getBank1() {
			return bank1;
		}

		public void setBank1(Value bank) {
			bank1 = bank;
		}

		public Value getBank2() {
			return bank2;
		}

		public void setBank2(Value bank) {
			bank2 = bank;
		}

		public boolean isSRAMenabled() {
			return sramEnabled;
		}

		public void setSRAMenabled(boolean enabled) {
			sramEnabled = enabled;
		}

		public Value getSRAMbank() {
			return sramBank;
		}

		public void setSRAMbank(Value bank) {
			sramBank = bank;
		}

		private final void COPY_REGISTERS(State state) {
			for (int i = 0; i < state.regs.length; i++) {
				regs[i] =  new Register(state.regs[i]);
				if ((i & 0x01) != 0) {
					Register h, l;
					if (i >> 1 == 3) {
						h = regs[i];
						l = regs[i - 1];
					} else {
						h = regs[i - 1];
						l = regs[i];
					}
					regPairs[i >> 1] =  new RegisterPair(h, l, state.regPairs[i >> 1].value); 
				}
			}
			// A copied state always forgets regs[6], the low byte of pair 3, and the same register
			// in the alternate set.
			regs[6].setValue(Value.newUnknownValue(0xFF));
			for (int i = 0; i < state.regsEx.length; i++) {
				regsEx[i] =  new Register(state.regsEx[i]);
				if ((i & 0x01) != 0) {
					Register h, l;
					if (i >> 1 == 3) {
						h = regsEx[i];
						l = regsEx[i - 1];
					} else {
						h = regsEx[i - 1];
						l = regsEx[i];
					}
					regPairsEx[i >> 1] =  new RegisterPair(h, l, state.regPairsEx[i >> 1].value);
				}
			}
			regsEx[6].setValue(Value.newUnknownValue(0xFF));
		}

		public void exx() {
			for (int i = 0; i < 3; i++) {
				regPairs[i].ex(regPairsEx[i]);
			}
		}

		public void exAF() {
			regPairs[3].ex(regPairsEx[3]);
		}

		/**
		 * Each stack slot is three entries, pushed as hi, lo, pair value, so the pair value sits
		 * on top. An empty stack gives the pair a null value and unknown bytes.
		 */
		public void exStackTopHL(int r) {
			Value v2 = null, v1, v0;
			if (!stack.isEmpty()) {
				v2 = stack.pop();
				v1 = stack.pop();
				v0 = stack.pop();
			} else {
				v1 = Value.newUnknownValue(0xFF);
				v0 = Value.newUnknownValue(0xFF);
			}
			stack.push(regPairs[r].hi.getValue());
			stack.push(regPairs[r].lo.getValue());
			stack.push(regPairs[r].value);
			regPairs[r].value = v2;
			regPairs[r].lo.setValue(v1);
			regPairs[r].hi.setValue(v0);
		}

		public final int getPC() {
			return pc;
		}

		public void setPC(int pc) {
			if (pc >= 0x10000)
				throw new IllegalArgumentException("PC is only 16 bit wide. " + Integer.toHexString(pc) + " doesn't fit into it.");
			this.pc = pc;
		}

		public int getSpOffset() {
			return spOffset;
		}

		public final int getAddress(RamRomMap map) {
			return RESOLVE_ADDRESS(getPC(), map, this);
		}

		/**
		 * Each slot is a 16 KiB window, so 0x0000 to 0xFFFF maps to 0 to 3.
		 */
		public final int getSlot() {
			return getPC() / 0x4000;
		}

		public void pushPC() {
			if (regPairPC == null) {
				regPairPC = new RegisterPair(new Register(), new Register());
			}
			// One pushed return address takes three stack entries but moves spOffset by 2 bytes.
			regPairPC.ld(pc, pc - 1, false);
			stack.push(regPairPC.hi.getValue());
			stack.push(regPairPC.lo.getValue());
			stack.push(regPairPC.value);
			spOffset -= 2;
		}

		public Register[] getRegs() {
			return regs;
		}

		public RegisterPair[] getRegPairs() {
			return regPairs;
		}

		public LinkedList<Value> getStack() {
			return stack;
		}

		/**
		 * A positive value drops one slot per 2 bytes: 4 drops two slots and adds 4 to spOffset.
		 * If the stack runs out first, the method returns with spOffset unchanged. A negative
		 * value pushes unknown bytes with a null pair value.
		 */
		public void addToSP(int val) {
			int delta = val;
			while (val > 0) {
				if (stack.isEmpty()) {
					return;
				}
				val -= 2;
				stack.pop();
				stack.pop();
				stack.pop();
			}
			while (val < 0) {
				stack.push(Value.newUnknownValue(0xFF));
				stack.push(Value.newUnknownValue(0xFF));
				stack.push(null);
				val += 2;
			}
			spOffset += delta;
		}

		/**
		 * Only the first call records the stack. Later calls are ignored until ldSP restores it.
		 */
		public void saveSP(int addressSavedStack) {
			if (savedStack == null) {
				savedStack = stack;
				this.addressSavedStack = addressSavedStack;
				savedSpOffset = spOffset;
			}
		}

		/**
		 * The saved stack comes back only when hl's source is one exact value equal to the
		 * recorded address. Otherwise SP gets a fresh empty stack, and spOffset keeps its value.
		 */
		public void ldSP(RegisterPair hl) {
			if (savedStack != null && stack != savedStack && hl.getSource() != null && hl.getSource().isUnique() && hl.getSource().getMin() == addressSavedStack) {
				stack = savedStack;
				spOffset = savedSpOffset;
				savedStack = null;
			} else {
				stack = new LinkedList<Value>();
			}
		}

		/**
		 * Each register is widened to the min/max range over this state and all given states.
		 * Memory merges only the top entries of each state's maps, and entries seen only in the
		 * other state are taken as they are. Banks and stacks are left as they are.
		 */
		public void union(Collection<State> states) {
			if (states.isEmpty()) return;
			for (int i = 0; i < regs.length; i++) {
				int min = regs[i].getValue().min;
				int max = regs[i].getValue().max;
				for (State state : states) {
					if (state.regs[i].getValue().min < min) min = state.regs[i].getValue().min;
					if (state.regs[i].getValue().max > max) max = state.regs[i].getValue().max;
				}
				regs[i].setValue(regs[i].getValue().newValue(min, max));
			}
			for (State state : states) {
				unionRAM(state);
				unionSRAM(state);
			}
		}

		public void union(State state) {
			for (int i = 0; i < regs.length; i++) {
				int min = regs[i].getValue().min;
				int max = regs[i].getValue().max;
				if (state.regs[i].getValue().min < min) min = state.regs[i].getValue().min;
				if (state.regs[i].getValue().max > max) max = state.regs[i].getValue().max;
				regs[i].setValue(regs[i].getValue().newValue(min, max));
			}
			unionRAM(state);
			unionSRAM(state);
		}

		private void unionRAM(State state) {
			for (Map.Entry e : state.ram.topEntrySet()) {
				Value v1 = ram.get(e.getKey());
				if (v1 == null) v1 = (Value) e.getValue();
				else v1 = v1.newValue(Math.min(v1.getMin(), ((Value) e.getValue()).getMin()), Math.max(v1.getMax(), ((Value) e.getValue()).getMax()));
				ram.put(e.getKey(), v1);
			}
		}

		private void unionSRAM(State state) {
			for (Map.Entry e : state.sram.topEntrySet()) {
				Value v1 = sram.get(e.getKey());
				if (v1 == null) v1 = (Value) e.getValue();
				else v1 = v1.newValue(Math.min(v1.getMin(), ((Value) e.getValue()).getMin()), Math.max(v1.getMax(), ((Value) e.getValue()).getMax()));
				sram.put(e.getKey(), v1);
			}
		}

		/**
		 * Needs the static instance. Unwritten cells read as a fully unknown byte.
		 */
		public Value getSRAMvalue(int address) {
			Value val = sram.get(instance.mapSRAMaddress(address, sramBank.getMin()));
			if (val == null) {
				return Value.newUnknownValue(0xFF);
			}
			return val;
		}

		public void setSRAMvalue(int address, Value val) {
			sram.put(instance.mapSRAMaddress(address, sramBank.getMin()), val);
		}

		public Value getRAMvalue(int address) {
			Value val = ram.get(instance.mapRAMaddress(address));
			if (val == null) {
				return Value.newUnknownValue(0xFF);
			}
			return val;
		}

		public void setRAMvalue(int address, Value val) {
			ram.put(instance.mapRAMaddress(address), val);
		}

		/**
		 * Register 0 is narrowed to the range 1 to max(1, old max).
		 */
		public void djnz() {
			Value b = regs[0].getValue();
			regs[0].setValue(b.newValue(1, Math.max(1, b.getMax())));
		}

		/**
		 * Returns -1 on an empty stack or when either byte is not one exact value. spOffset still
		 * grows by 2 in the second case. High 0x12 and low 0x34 give 0x1234.
		 */
		public int popPC() {
			if (stack.isEmpty()) return -1;
			stack.pop();
			Value l = stack.pop();
			Value h = stack.pop();
			spOffset += 2;
			if (l.isUnique() && h.isUnique()) return (h.getMin() << 8) | l.getMin();
			return -1;
		}

		public void addToPC(int val) {
			pc += val;
		}
	}

	final static class Table implements Comparable<Table> {
		private final int start, end;
		private final Address source, indexedBy;
		private final State state;
		private final HashMap<IntDeque> visitedAddresses;
		private final boolean fixedStart;

		private Table(int start, int end, Address source, Address indexedBy, State state, HashMap<IntDeque> visitedAddresses, boolean fixedStart) {
			if (source == null) {
				throw new IllegalArgumentException("source must not be null");
			}
			if (state == null) {
				throw new IllegalArgumentException("state must not be null");
			}
			this.start = start;
			this.end = end;
			this.source = source;
			this.indexedBy = indexedBy;
			this.state = unmodifiableState(state);
			this.visitedAddresses = visitedAddresses;
			this.fixedStart = fixedStart;
		}

		public Table(int start, int end, Address source, Address indexedBy, State state) {
			this(start, end, source, indexedBy, state, new HashMap<IntDeque>(), false);
		}

		public Table(Table table, int start, int end, boolean fixedStart) {
			this(start, end, table.source, table.indexedBy, table.state, new HashMap<IntDeque>(), fixedStart);
			// A copy may move a fixed start only if the copy itself is fixed.
			if (!fixedStart && table.fixedStart && start != table.start) throw new IllegalArgumentException();
		}

		public Table(Table table, int start, int end) {
			this(table, start, end, table.fixedStart);
		}

		/**
		 * This copy takes the new state, an empty visitedAddresses map and a non-fixed start.
		 */
		public Table(Table table, State state) {
			this(table.start, table.end, table.source, table.indexedBy, state);
		}

		@Override
		public int compareTo(Table table) {
			// Tables are ordered by byte length, then by start address.
			if (end - start - (table.end - table.start) == 0) return start - table.start;
			return (end - start) - (table.end - table.start);
		}

		@Override
		public String toString() {
			// Each entry is 2 bytes, so start 0x100 and end 0x110 gives 8 entries.
			return "$" + Integer.toHexString(start).toUpperCase() + " (" + ((end - start) / 2) + " entries, indexed by "
					+ (indexedBy != null && indexedBy.isRamAddress() ? String.format("$%04X", indexedBy.getMin()) : "unknown") + ")";
		}

	}

	/**
	 * All mutators overridden here throw UnsupportedOperationException. The constructor copies the
	 * full stack.
	 */
	protected static final class UnmodifiableState extends State {

		public UnmodifiableState(State state) {
			super(state);
		}

		@Override
		public void setBank0(Value bank) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setBank1(Value bank) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setBank2(Value bank) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setSRAMenabled(boolean enabled) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void exx() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void exAF() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void exStackTopHL(int r) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setPC(int pc) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void pushPC() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void addToPC(int val) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void addToSP(int val) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void saveSP(int addressSavedStack) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void ldSP(RegisterPair hl) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void union(Collection<State> states) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void union(State state) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setRAMvalue(int address, Value val) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void djnz() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int popPC() {
			throw new UnsupportedOperationException();
		}

	}
	
	
	/**
	 * A value the analysis tracks: the interval [min, max] of what a register or memory byte may
	 * hold, the address it was read from (source), the stride its values step by (multiplier,
	 * e.g. 2 for an index doubled to address a table of words), the byte offset reached by
	 * walking a pointer through a table entry (getMin() + getOffset() is where it points), and
	 * whether it is relative to the stack pointer. Values are immutable; every operation returns a
	 * new one that keeps the source, multiplier and offset unless it says otherwise.
	 */
	protected static class Value {
		
		static final Value ZERO = new Value(0);
		static final Value ONE = new Value(1);
		static final Value TWO = new Value(2);
		
		final int min;
		final int max;
		final Address source;
		private final int multiplier;
		private final int offset;
		private final boolean stackPointer;
		
		Value(int value) {
			this(value, value, null, 1, 0, false);
		}
		
		Value(int value, Address source) {
			this(value, value, source, 1, 0, false);
		}
		
		Value(int min, int max, Address source, int multiplier, int offset, boolean stackPointer) {
			this.min = min;
			this.max = max;
			this.source = source;
			this.multiplier = multiplier;
			this.offset = offset;
			this.stackPointer = stackPointer;
		}
		
		static Value newUnknownValue(int max) {
			return new Value(0, max, null, 1, 0, false);
		}
		
		static Value newUnknownValue(Address source, int max) {
			return new Value(0, max, source, 1, 0, false);
		}
		
		/**
		 * A pointer into a table that was incremented: it still ranges over the same entries, one
		 * byte further into each.
		 */
		static Value newCalculatedIncValue(Value value) {
			return value.derive(value.min, value.max, value.source, value.multiplier, value.offset + 1);
		}
		
		static Value newCalculatedDecValue(Value value) {
			return value.derive(value.min, value.max, value.source, value.multiplier, value.offset - 1);
		}
		
		/**
		 * Creates a value of the same kind as this one; Address overrides it to keep its flags.
		 */
		Value derive(int min, int max, Address source, int multiplier, int offset) {
			return new Value(min, max, source, multiplier, offset, stackPointer);
		}
		
		public int getMin() {
			return min;
		}
		
		public int getMax() {
			return max;
		}
		
		public int getMultiplier() {
			return multiplier;
		}
		
		public int getOffset() {
			return offset;
		}
		
		public Address getSource() {
			return source;
		}
		
		public boolean isUnique() {
			return min == max;
		}
		
		public boolean isStackPointerValue() {
			return stackPointer;
		}
		
		Value newValue(int min, int max) {
			return derive(min, max, source, multiplier, offset);
		}
		
		Value newSource(Address source) {
			return derive(min, max, source, multiplier, offset);
		}
		
		Value newMultiplier(int multiplier) {
			return derive(min, max, source, multiplier, offset);
		}
		
		/**
		 * Moves a value that lies in a 16K window of the CPU address space to the flat ROM address
		 * of that window's page in the given bank. The window is the one holding min.
		 */
		Value mapToBank(int bank) {
			int shift = bank * 0x4000 - (min & ~0x3FFF);
			return newValue(min + shift, max + shift);
		}
		
		/**
		 * Brings the value into [lo, hi] the way a register of that size wraps: a range that
		 * wraps as a whole keeps its width, any other range becomes [lo, hi].
		 */
		Value bound(int lo, int hi) {
			if (min >= lo && max <= hi) {
				return this;
			}
			int size = hi - lo + 1;
			if (max - min < size) {
				int newMin = lo + Math.floorMod(min - lo, size);
				int newMax = lo + Math.floorMod(max - lo, size);
				if (newMin <= newMax) {
					return newValue(newMin, newMax);
				}
			}
			return newValue(lo, hi);
		}
		
		/**
		 * The source of the sum is this value's source; the other operand's source is recorded as
		 * its additional (index) address. Adding a value to itself, or to another value from the
		 * same source, adds up the multipliers (index * 2, index * 3, ...).
		 */
		Value add(Value other) {
			int newMultiplier = multiplier;
			Address newSource = source;
			if (other == this || source != null && other.source == source) {
				newMultiplier = multiplier + other.multiplier;
			} else {
				if (isUnique()) {
					newMultiplier = other.multiplier;
				}
				if (source != null && other.source != null) {
					newSource = source.newAdditional(other.source);
				}
			}
			return derive(min + other.min, max + other.max, newSource, newMultiplier, offset);
		}
		
		Value add(int value) {
			return newValue(min + value, max + value);
		}
		
		/**
		 * The carry may or may not be set, so the upper bound grows by one.
		 */
		Value adc(Value other) {
			Value sum = add(other);
			return sum.newValue(sum.min, sum.max + 1);
		}
		
		Value adc(int value) {
			return newValue(min + value, max + value + 1);
		}
		
		Value sub(Value other) {
			return newValue(min - other.max, max - other.min);
		}
		
		Value sub(int value) {
			return newValue(min - value, max - value);
		}
		
		Value inc() {
			return add(1);
		}
		
		/**
		 * With mayBeSkipped, the increment may not happen at all, so only the upper bound grows.
		 */
		Value inc(boolean mayBeSkipped) {
			return mayBeSkipped ? newValue(min, max + 1) : inc();
		}
		
		Value dec() {
			return sub(1);
		}
		
		Value neg() {
			return newValue(-max, -min);
		}
		
		Value and(Value other) {
			if (isUnique() && other.isUnique()) {
				return newValue(min & other.min, min & other.min);
			}
			if (min < 0 || other.min < 0) {
				return newValue(0, 0xFF);
			}
			return newValue(0, Math.min(max, other.max));
		}
		
		Value and(int value) {
			return and(new Value(value));
		}
		
		Value or(Value other) {
			if (isUnique() && other.isUnique()) {
				return newValue(min | other.min, min | other.min);
			}
			if (min < 0 || other.min < 0) {
				return newValue(0, 0xFF);
			}
			return newValue(Math.max(min, other.min), allOnesUpTo(max | other.max));
		}
		
		Value or(int value) {
			return or(new Value(value));
		}
		
		Value xor(Value other) {
			if (isUnique() && other.isUnique()) {
				return newValue(min ^ other.min, min ^ other.min);
			}
			if (min < 0 || other.min < 0) {
				return newValue(0, 0xFF);
			}
			return newValue(0, allOnesUpTo(max | other.max));
		}
		
		Value xor(int value) {
			return xor(new Value(value));
		}
		
		private static int allOnesUpTo(int value) {
			return value == 0 ? 0 : (Integer.highestOneBit(value) << 1) - 1;
		}
		
		Value resBit(int bit) {
			if (isUnique()) {
				return newValue(min & ~(1 << bit), min & ~(1 << bit));
			}
			return newValue(Math.max(0, min - (1 << bit)), max);
		}
		
		Value setBit(int bit) {
			if (isUnique()) {
				return newValue(min | (1 << bit), min | (1 << bit));
			}
			return newValue(Math.max(min, 1 << bit), max + (1 << bit));
		}
		
		/**
		 * Rotates through the carry, whose value is not known: bit 0 may be either.
		 */
		Value rl() {
			if (isUnique() && min >= 0 && min <= 0xFF) {
				return newValue((min << 1) & 0xFF, ((min << 1) | 1) & 0xFF);
			}
			return newValue(0, 0xFF);
		}
		
		Value rlc() {
			if (isUnique() && min >= 0 && min <= 0xFF) {
				int result = ((min << 1) | (min >> 7)) & 0xFF;
				return newValue(result, result);
			}
			return newValue(0, 0xFF);
		}
		
		/**
		 * Rotates through the carry, whose value is not known: bit 7 may be either.
		 */
		Value rr() {
			if (isUnique() && min >= 0 && min <= 0xFF) {
				return newValue(min >> 1, (min >> 1) | 0x80);
			}
			return newValue(0, 0xFF);
		}
		
		Value rrc() {
			if (isUnique() && min >= 0 && min <= 0xFF) {
				int result = (min >> 1) | ((min & 1) << 7);
				return newValue(result, result);
			}
			return newValue(0, 0xFF);
		}
		
		/**
		 * Shifting left doubles the value, and with it the stride.
		 */
		Value sla() {
			return derive(min << 1, max << 1, source, multiplier * 2, offset);
		}
		
		Value sll() {
			return derive((min << 1) | 1, (max << 1) | 1, source, multiplier * 2, offset);
		}
		
		Value sra() {
			if (min >= 0 && max <= 0x7F) {
				return srl();
			}
			if (isUnique() && min >= 0 && min <= 0xFF) {
				int result = (min >> 1) | (min & 0x80);
				return newValue(result, result);
			}
			return newValue(0, 0xFF);
		}
		
		Value srl() {
			if (min < 0) {
				return newValue(0, 0x7F);
			}
			return newValue(min >> 1, max >> 1);
		}
		
		Value swap() {
			if (isUnique() && min >= 0 && min <= 0xFF) {
				int result = ((min & 0x0F) << 4) | (min >> 4);
				return newValue(result, result);
			}
			return newValue(0, 0xFF);
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || obj.getClass() != getClass()) {
				return false;
			}
			Value other = (Value) obj;
			return min == other.min && max == other.max && multiplier == other.multiplier && offset == other.offset
					&& stackPointer == other.stackPointer && Objects.equals(source, other.source);
		}
		
		@Override
		public int hashCode() {
			return Objects.hash(min, max, multiplier, offset, stackPointer, source);
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			if (isUnique()) {
				sb.append(Integer.toHexString(min).toUpperCase());
			} else {
				sb.append(Integer.toHexString(min).toUpperCase()).append("..").append(Integer.toHexString(max).toUpperCase());
			}
			if (multiplier != 1) {
				sb.append(" *").append(multiplier);
			}
			if (offset != 0) {
				sb.append(" +").append(offset);
			}
			if (stackPointer) {
				sb.append(" (SP)");
			}
			if (source != null) {
				sb.append(" from ").append(source);
			}
			return sb.toString();
		}
	}
	
	/**
	 * An address of the value it extends, with the kind of memory it lies in. A computed address
	 * (a table base plus an index) keeps the index's source as its additional address. An unknown
	 * address is one whose bank cannot be determined.
	 */
	protected static final class Address extends Value {
		
		private final boolean rom;
		private final boolean ram;
		private final boolean sram;
		private final boolean port;
		private final boolean unknown;
		private final Address additional;
		
		Address(int address, boolean rom, boolean ram, boolean sram, boolean port) {
			this(address, address, null, 1, 0, false, rom, ram, sram, port, false, null);
		}
		
		Address(Value value, boolean rom, boolean ram, boolean sram, boolean port) {
			this(value.min, value.max, value.source, value.getMultiplier(), value.getOffset(), value.isStackPointerValue(),
					rom, ram, sram, port, false, value instanceof Address ? ((Address) value).additional : null);
		}
		
		private Address(int min, int max, Address source, int multiplier, int offset, boolean stackPointer,
				boolean rom, boolean ram, boolean sram, boolean port, boolean unknown, Address additional) {
			super(min, max, source, multiplier, offset, stackPointer);
			this.rom = rom;
			this.ram = ram;
			this.sram = sram;
			this.port = port;
			this.unknown = unknown;
			this.additional = additional;
		}
		
		static Address asUnknown(Value value) {
			return new Address(value.min, value.max, value.source, value.getMultiplier(), value.getOffset(),
					value.isStackPointerValue(), false, false, false, false, true, null);
		}
		
		@Override
		Address derive(int min, int max, Address source, int multiplier, int offset) {
			return new Address(min, max, source, multiplier, offset, isStackPointerValue(), rom, ram, sram, port, unknown,
					additional);
		}
		
		Address newAdditional(Address additional) {
			return new Address(min, max, source, getMultiplier(), getOffset(), isStackPointerValue(), rom, ram, sram, port,
					unknown, additional);
		}
		
		@Override
		Address add(int value) {
			return (Address) super.add(value);
		}
		
		public boolean isRomAddress() {
			return rom;
		}
		
		public boolean isRamAddress() {
			return ram;
		}
		
		public boolean isSramAddress() {
			return sram;
		}
		
		public boolean isPortAddress() {
			return port;
		}
		
		public boolean isUnknown() {
			return unknown;
		}
		
		public Address getAdditional() {
			return additional;
		}
		
		/**
		 * The additional address is not part of an address's identity.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!super.equals(obj)) {
				return false;
			}
			Address other = (Address) obj;
			return rom == other.rom && ram == other.ram && sram == other.sram && port == other.port && unknown == other.unknown;
		}
		
		@Override
		public int hashCode() {
			return Objects.hash(super.hashCode(), rom, ram, sram, port, unknown);
		}
		
		@Override
		public String toString() {
			String kind = unknown ? "unknown " : rom ? "ROM " : ram ? "RAM " : sram ? "SRAM " : port ? "port " : "";
			return kind + super.toString() + (additional != null ? " indexed by " + additional : "");
		}
	}
}
