/*
 * Wraps an emulated system as a debugger: it intercepts CPU memory reads and writes, port traffic
 * and system events, checks them against breakpoints and watchpoints with compiled conditions and
 * messages, and suspends execution when one fires. Breakpoints are kept in one ordered list for
 * display and in per-address arrays for each memory kind, so each access hook finds the
 * breakpoints for an address with a single lookup. execute runs one instruction at a time, updates
 * the ROM-mapped address, scanline load, stack and interrupt tracking, and then checks execution
 * breakpoints and step targets; the control methods only set targets and the suspended flag that
 * execute reads. Watchpoint handlers fill the shared breakpointVariables before evaluating a
 * condition and, on a stop, sleep on the emulating thread until execution is resumed. Coverage
 * counters, undo snapshots and breakpoint files are maintained alongside.
 */
package platform.debugger;

import assembler.SourceMap;

import common.Properties;

import components.OutputListener;

import disassembler.Symbols;
import disassembler.Z80Disassembler;

import expressions.ConcatenatedExpression;
import expressions.Expression;
import expressions.FunctionProvider;
import expressions.ParseException;
import expressions.Tokenizer;
import expressions.UnknownVariableException;
import expressions.VariableProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import platform.DebuggableSystemDecorator;
import platform.Emulicious;
import platform.LabelProvider;

import system.DebuggableSystem;
import system.EmulatableSystem;
import system.GameBoy;
import system.RamRomMap;
import system.SystemEventListener;

import util.io.IOUtilities;
import util.map.Map;
import util.queue.CyclicIntBuffer;

import variables.Variables;
import variables.VariablesProvider;

public class SystemDebugger extends DebuggableSystemDecorator implements SystemEventListener {
	/**
	 * The four names below are the extra variables a watchpoint condition or message can use; they
	 * exist in breakpointVariables only while a hit is being checked, or briefly while a condition
	 * or message is compiled.
	 */
	private static final String VARIABLE_NAME_BREAKPOINT_ADDRESS = "source";
	private static final String VARIABLE_NAME_BREAKPOINT_PORT = "port";
	private static final String VARIABLE_NAME_BREAKPOINT_OLDVALUE = "oldvalue";
	private static final String VARIABLE_NAME_BREAKPOINT_VALUE = "value";

	/**
	 * Builds the shared breakpoint passed for hits that no user breakpoint caused; if construction
	 * throws, the stack trace is printed and null is returned.
	 */
	private static Breakpoint createNullBreakpoint() {

		try {
			return new Breakpoint("", "", null);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (UnknownVariableException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Used by setBreakpointHit for data execution, error, uninitialized-read and
	 * interrupt-consistency stops.
	 */
	private static final Breakpoint NULL_BREAKPOINT = createNullBreakpoint();
	/**
	 * Default value of every per-address map, so looking up an address without breakpoints yields
	 * this empty array instead of null and the loops over the result need no null check.
	 */
	private static final Breakpoint[] NO_BREAKPOINTS = new Breakpoint[0];

	/**
	 * Notified through the array copy kept below; breakpointHit receives the PC chosen in
	 * setBreakpointHit and the final message text.
	 */
	public interface BreakpointListener {
		void breakpointHit(int pc, String reason);

		void breakpointHitCleared();

		void breakpointsCleared();
	}

	/**
	 * changeOccurred(true) is fired for full refreshes such as suspension, register or memory
	 * edits and throttled updates, changeOccurred(false) once per executed instruction from
	 * execute.
	 */
	public interface SystemListener {
		void reset();

		void changeOccurred(boolean dataOnly);

		void memoryChanged(int addr);

		void stackReadOccurred(int addr);

		void stackWriteOccurred(int addr, int value);

		void interruptTaken(int pc);

		void interruptExited();

		void frameFinished();

	}

	/**
	 * Signature and version byte are written uncompressed at the head of a coverage file;
	 * loadCoverage accepts versions from the minimum up to the current one.
	 */
	private static final String COVERAGE_DATA_SIGNATURE = "EMULICIOUSCVG";
	private static final int COVERAGE_DATA_VERSION = 1;
	private static final int COVERAGE_DATA_MIN_VERSION = 1;

	/**
	 * Saturation limit of each per-scanline load counter; a scanline counts as fully busy at this
	 * value, and handleFrameFinished divides by it.
	 */
	private static final int WRITES_PER_SCANLINE = 5;
	/**
	 * Fewer polling reads than this on a scanline without HALT make execute mark the scanline as
	 * fully busy.
	 */
	private static final int READS_PER_SCANLINE = 5;

	/**
	 * Maximum number of undo snapshots; addAction drops the oldest beyond it.
	 */
	private static final int SIZE_UNDO_STACK = 30;
	/**
	 * Text that parses whole as hexadecimal and does not start with '-' gets a '$' prefix, so
	 * "C000" means 0xC000 and "10" means 16; anything else, such as "buffer + 5", goes to the
	 * expression parser, where bare numbers are decimal. Any text made only of hex digits is
	 * therefore read as a number even when a label has the same name.
	 */
	private final ExpressionEvaluator breakpointAddressEvaluator = new ExpressionEvaluator() {
		@Override
		public int evaluate(CharSequence s) throws UnknownVariableException, ParseException {
			try {
				Integer.parseInt(s.toString(), 16);
				if (s.length() <= 0 || s.charAt(0) != '-') {
					s = "$" + s;
				}
			} catch (NumberFormatException ex) {
			}
			return new Expression(s, getTokenizer()).getValue(getVariables(), functions);
		}
	};
	/**
	 * Both stacks keep the newest snapshot at the head, using push, pop and peek.
	 */
	private final LinkedList<Action> undoStack = new LinkedList<Action>();
	private final LinkedList<Action> redoStack = new LinkedList<Action>();
	/**
	 * Read by execute and by the watchpoint wait loops, which sleep until it is cleared;
	 * isSuspended combines it with further checks.
	 */
	private volatile boolean suspended;
	/**
	 * Set by stepInto through resume; execute then suspends after the next instruction that lands
	 * on a mapped address.
	 */
	private boolean stepping;
	/**
	 * The breakpoint behind the current stop, or null; a non-null value keeps isSuspended true
	 * even at an unmapped address.
	 */
	private Breakpoint breakpointHit;
	/**
	 * Text shown for the current stop; an error from compiling a condition is stored here first
	 * and the hit text is appended after " - ".
	 */
	private String breakpointMessage;
	/**
	 * Holds "source", "port", "oldvalue" and "value" while a hit is checked; variableProvider
	 * looks here after registers and banks.
	 */
	private HashMap<String, Integer> breakpointVariables = new HashMap<String, Integer>();
	/**
	 * ROM-mapped address of the instruction being stepped over, or -1; execute suspends on landing
	 * one to five bytes past it.
	 */
	private int stepOverAddress = -1;
	/**
	 * Target address for run-to and step-return, or -1.
	 */
	private int runToAddress = -1;
	/**
	 * Scanline at which advanceFrame stops, or -1.
	 */
	private int runToScanline = -1;
	private int executedCycles;
	private int executedInstructions;
	private int executedScanlines;
	/**
	 * Scanline seen after the previous instruction, compared in execute to detect a new scanline.
	 */
	private int prevScanline;
	/**
	 * Last scanline of the previous frame, recorded when the scanline wraps; it is the
	 * lines-per-frame divisor for cpuUsage and starts at 1 so the first frame end cannot divide by
	 * zero.
	 */
	private int lastScanline = 1;
	/**
	 * Last VBlank state, so a frame end is detected only on the rising edge.
	 */
	private boolean wasVBlank;
	/**
	 * Set when the CPU halted during the current scanline; such a scanline is not marked as fully
	 * busy.
	 */
	private boolean haltedOnScanline;
	/**
	 * ROM-mapped address of the current PC as computed by mapToRomAddress; negative while the PC
	 * is not mapped to known code.
	 */
	private int address;
	/**
	 * False until execute has run past the phase in which the cartridge is disabled.
	 */
	private boolean biosSkipped;
	/**
	 * When set, isBreakpointEnabled reports every breakpoint as disabled.
	 */
	private boolean skipBreakpoints;
	/**
	 * Address and value of the last stack byte accessed within the current instruction, used to
	 * pair two bytes into one pushed or popped word; execute resets it to -1 before each
	 * instruction.
	 */
	private int tmpPrevSP;
	private int tmpPrevStackValue;
	/**
	 * Counts consecutive reads of one RAM address plus port reads on the current scanline; execute
	 * treats a high count as a polling loop.
	 */
	private byte readsOnScanline;
	private int readOnScanlineAddress;
	/**
	 * Per-scanline load counters, each saturating at WRITES_PER_SCANLINE; the array grows by half
	 * its length when a higher scanline appears, for example from 256 to 384 entries.
	 */
	private byte[] writesOnScanline = new byte[256];
	/**
	 * Percentage recomputed at each frame end by handleFrameFinished.
	 */
	private int cpuUsage;
	/**
	 * When enabled, changes of registers, banks or the VRAM address register across an interrupt
	 * cause a stop; the condition text is compiled lazily into the expression field below.
	 */
	private boolean interruptBreakpointEnabled;
	private String interruptBreakpointCondition;
	private Expression interruptBreakpointConditionExp;
	/**
	 * Return addresses and stack pointers of the interrupts in progress, innermost first; a
	 * non-empty list means an interrupt is executing, and handleStackRead pops both when the
	 * matching return is seen.
	 */
	private final LinkedList<Integer> interruptedAddresses = new LinkedList<Integer>();
	private final LinkedList<Integer> interruptedStackAddresses = new LinkedList<Integer>();
	/**
	 * Register values at interrupt entry, with SP set back to its value before the push and PC set
	 * to the interrupted instruction.
	 */
	private int[] interruptedRegisters;
	private int[] interruptedBanks = new int[3];
	/**
	 * VRAM address register at interrupt entry, compared by vramRead and vramWrite.
	 */
	private int interruptedVA;
	/**
	 * Whether the most recent VRAM address write happened inside an interrupt.
	 */
	private boolean lastVAwriteDuringInterrupt;
	/**
	 * Settings for stops on reads of uninitialized memory, which errorOccurred reports with code
	 * -1.
	 */
	private boolean uninitializedMemoryBreakpointEnabled;
	private String uninitializedMemoryBreakpointCondition;
	private Expression uninitializedMemoryBreakpointConditionExp;
	/**
	 * Settings for stops when handleDataExecution reports that data is being executed.
	 */
	private boolean dataExecutionBreakpointEnabled;
	private String dataExecutionBreakpointCondition;
	private Expression dataExecutionBreakpointConditionExp;
	/**
	 * Per-index error breakpoint settings sized from getErrorCodes; indexes are positions in that
	 * array, not the codes themselves.
	 */
	private final boolean[] errorBreakpointEnabled;
	private final String[] errorBreakpointCondition;
	private final Expression[] errorBreakpointConditionExp;
	/**
	 * Time of the last throttled refresh; 0 means a refresh is due as soon as execution is
	 * suspended at a mapped address.
	 */
	private long lastGUIupdate;
	/**
	 * Execution and access counts per physical ROM offset, with the number of touched offsets,
	 * their sum and their maximum; null until recording is first enabled.
	 */
	private long[] coverage;
	private long maxCoverage;
	private long sumCoverage;
	private int numCoverage;
	private java.util.BitSet coverageExclude;
	/**
	 * The same counters and exclusion set for RAM offsets.
	 */
	private long[] ramCoverage;
	private long maxRamCoverage;
	private long sumRamCoverage;
	private int numRamCoverage;
	private java.util.BitSet ramCoverageExclude;

	/**
	 * Whether readByte and writeByte update the coverage counters.
	 */
	private boolean recordCoverage;
	/**
	 * When set, a suspension at an address without source mapping is deferred, and
	 * suspendOnNextMappedLine holds the pending request.
	 */
	private boolean suspendOnMappedLinesOnly;
	private boolean suspendOnNextMappedLine;
	/**
	 * A negative value marks a read, with bit 31 as the flag, so 0x800000A5 is a read of 0xA5;
	 * non-negative values are writes.
	 */
	private OutputListener portListener = new OutputListener() {
		@Override
		public void outputAvailable(int port, int value, int tArrivalTime) {
			if (value < 0) {
				readPort(port, value & 0x7FFFFFFF);
			} else {
				writePort(port, value);
			}
		}
	};
	/**
	 * PC of the instruction being executed, refreshed in readByte; opcode fetches from it are
	 * skipped there, and stack writes are attributed to it.
	 */
	private int prevPC;
	/**
	 * ROM address of the instruction that wrote each stack slot; -1 means none and 0 marks a slot
	 * holding a return address.
	 */
	private int[] stackSources;
	/**
	 * The last four addresses executed, oldest overwritten; reset fills it with -2.
	 */
	private CyclicIntBuffer trace = new CyclicIntBuffer(4);
	/**
	 * Every breakpoint in display order; the per-address maps below hold the same objects once for
	 * each address of their range, while invalid breakpoints appear only in this list.
	 */
	private LinkedList<Breakpoint> breakpoints = new LinkedList<Breakpoint>();
	private Map<Breakpoint[]> romBreakpoints;
	private Map<Breakpoint[]> ramBreakpoints;
	private Map<Breakpoint[]> sramBreakpoints;
	private Map<Breakpoint[]> vramBreakpoints;
	private Map<Breakpoint[]> portBreakpoints;
	/**
	 * Per-address maps keyed by lower-case location name, such as "cpu" for the CPU address space
	 * or "palettes"; each map is created on first use.
	 */
	private java.util.Map<String, Map<Breakpoint[]>> memoryLocationBreakpoints;
	/**
	 * Literals are $hex, 0x hex, decimal, % binary with optional underscores, and quoted
	 * characters with backslash escapes; operators try two-character forms such as <= and ::
	 * before single characters; identifiers may start with a letter, '_', '.', '?' or ':' and
	 * continue with word characters, '.', '?' or '@' followed by a word character; the last
	 * pattern matches parentheses.
	 */
	private static final Tokenizer tokenizer = new Tokenizer("(?:\\$|0x|0X)\\p{XDigit}+|\\d+|%[01][0_1]*|'(?:\\\\.|[^'])'",
			"<=|>=|==|!=|<<|>>|&&|\\|\\||@@|::|[+\\-*/#%=<>&\\|\\^~!@]",
			"(?:\\p{Alpha}|_|\\.|\\?|:)(?:\\w|\\.|\\?|@\\w)*", "[\\(\\)]");
	/**
	 * Compiled condition and message expressions cached per breakpoint; an entry is dropped when
	 * its text is set again.
	 */
	private HashMap<Breakpoint, Expression> breakpointConditions = new HashMap<Breakpoint, Expression>();
	private HashMap<Breakpoint, Expression> breakpointMessages = new HashMap<Breakpoint, Expression>();
	/**
	 * Symbol table loaded by loadSymbols, used to name addresses in watchpoint messages.
	 */
	private Map<List<Symbols.Symbol>> symbols;
	private LabelProvider labelProvider;
	private LabelProvider labelProviderRAM;
	private LabelProvider labelProviderSRAM;

	private VariableProvider additionalVariables;

	/**
	 * Resolves names in a fixed order: short names against "va" and the registers, then bank0,
	 * bank1, bank2 and bankS, then breakpointVariables, then address, scanline and vaddress, and
	 * finally the additional provider; with none set, an unknown name throws.
	 */
	private final VariableProvider variableProvider = new VariableProvider() {
		@Override
		public int getValue(String var) throws UnknownVariableException {
			// A two-letter register name also exposes its halves: for a register named XY holding
			// 0x1234, "x" gives 0x12 and "y" gives 0x34; names match case-insensitively and the
			// first register in order wins.
			if (var.length() <= 2) {
				if ("va".equalsIgnoreCase(var)) {
					return getVRAMaddress();
				}
				String[] nameRegs = getRegisterNames();
				for (int i = 0; i < nameRegs.length; i++) {
					if (nameRegs[i].equalsIgnoreCase(var)) {
						return getRegisterValue(i);
					}
					if (nameRegs[i].length() == 2) {
						if (nameRegs[i].substring(0, 1).equalsIgnoreCase(var)) {
							return getRegisterValue(i) >> 8;
						}
						if (nameRegs[i].substring(1).equalsIgnoreCase(var)) {
							return getRegisterValue(i) & 0xFF;
						}
					}
				}
			}
			// Bank names compare case-sensitively, so "bankS" is found but "banks" falls through
			// to the later lookups.
			if (var.length() == 5 && var.startsWith("bank")) {
				if ("bank0".equals(var)) {
					return getBank0();
				} else if ("bank1".equals(var)) {
					return getBank1();
				} else if ("bank2".equals(var)) {
					return getBank2();
				} else if ("bankS".equals(var)) {
					return getSRAMbank();
				}
			}
			{
				Integer value = breakpointVariables.get(var);
				if (value != null) {
					return value.intValue();
				}
			}
			// "address" is the ROM-mapped PC, while "vaddress" and "va" both give the VRAM address
			// register.
			if ("address".equals(var)) {
				return address;
			} else if ("scanline".equals(var)) {
				return getScanline();
			} else if ("vaddress".equals(var)) {
				return getVRAMaddress();
			}
			if (additionalVariables != null) {
				return additionalVariables.getValue(var);
			} else {
				throw new UnknownVariableException(var);
			}
		}

		// Plain memory reads in expressions go to the additional provider when one is set,
		// otherwise to getByte in the CPU address space.
		@Override
		public int readValue(int addr) {
			if (additionalVariables != null) {
				return additionalVariables.readValue(addr);
			} else {
				return getByte(addr);
			}
		}

		// A "word" prefix, optionally followed by '.', reads two bytes little-endian by recursion:
		// with 0x34 at addr and 0x12 at addr + 1, "word.ram" yields 0x1234, and "word" alone reads
		// through readValue.
		@Override
		public int readLocation(String location, int addr) throws UnknownVariableException {
			if (location.isEmpty()) {
				// An empty location reads through readValue above.
				return readValue(addr);
			} else if ("rom".equalsIgnoreCase(location)) {
				return readValue(mapToRomAddress(addr));
			} else if ("ram".equalsIgnoreCase(location)) {
				// The RAM offset is masked with the RAM length minus one, which relies on a
				// power-of-two length; with 8 KiB of RAM, 0x2005 reads offset 5.
				return getRAMvalue(addr & getRAMlength() - 1);
			} else if ("vram".equalsIgnoreCase(location)) {
				return getVRAM()[addr];
			} else if ("sram".equalsIgnoreCase(location)) {
				return getSRAM()[addr];
			} else if (location.toLowerCase().startsWith("word")) {
				location = location.substring("word".length());
				if (location.length() > 1 && location.charAt(0) == '.') {
					location = location.substring(1);
				}
				return readLocation(location, addr + 1) << 8 | readLocation(location, addr);
			} else {
				throw new UnknownVariableException(location);
			}
		}

		// & binds before |, so the result is the bank times 0x4000 combined with the offset inside
		// a 16 KiB page: bank 3 and 0x8123 give 0xC000 | 0x0123 = 0xC123.
		@Override
		public int mapBank(int pageNr, int value) {
			return value * 0x4000 | pageNr & 0x3FFF;
		}

		// Mirrors getValue: every built-in name varies at run time, so only the additional
		// provider can report a constant, and unknown names still throw so the error surfaces
		// while compiling.
		@Override
		public boolean isConstant(String var) throws UnknownVariableException {
			if (var.length() <= 2) {
				if ("va".equalsIgnoreCase(var)) {
					return false;
				}
				String[] nameRegs = getRegisterNames();
				for (int i = 0; i < nameRegs.length; i++) {
					if (nameRegs[i].equalsIgnoreCase(var)) {
						return false;
					}
					if (nameRegs[i].length() == 2) {
						if (nameRegs[i].substring(0, 1).equalsIgnoreCase(var)) {
							return false;
						}
						if (nameRegs[i].substring(1).equalsIgnoreCase(var)) {
							return false;
						}
					}
				}
			}
			if (var.length() == 5 && var.startsWith("bank")) {
				if ("bank0".equals(var)) {
					return false;
				} else if ("bank1".equals(var)) {
					return false;
				} else if ("bank2".equals(var)) {
					return false;
				} else if ("bankS".equals(var)) {
					return false;
				}
			}
			{
				Integer value = breakpointVariables.get(var);
				if (value != null) {
					return false;
				}
			}
			if ("address".equals(var)) {
				return false;
			} else if ("scanline".equals(var)) {
				return false;
			} else if ("vaddress".equals(var)) {
				return false;
			}
			if (additionalVariables != null) {
				return additionalVariables.isConstant(var);
			} else {
				throw new UnknownVariableException(var);
			}
		}

		// Reads from ROM addresses are reported as constant, reads elsewhere as varying.
		@Override
		public boolean isConstantRead(int addr) {
			return isROMaddress(addr);
		}
	};
	/**
	 * Every function call returns 0 and is reported as constant and not boolean.
	 */
	private final FunctionProvider functions = new FunctionProvider() {
		@Override
		public int call(String name, int[] args) {
			return 0;
		}

		@Override
		public boolean isConstant(String name) {
			return true;
		}

		@Override
		public boolean isBoolean(String name) {
			return false;
		}
	};
	private final Variables systemVariables;

	/**
	 * Each per-address map returns NO_BREAKPOINTS for absent keys. When another decorator is
	 * passed in, system variables are taken from the system it wraps. The debugger hooks are
	 * installed last, after resetDebugger has prepared the tracking state.
	 */
	public SystemDebugger(DebuggableSystem system) {
		super(system);
		romBreakpoints = new util.map.HashMap<Breakpoint[]>(NO_BREAKPOINTS);
		ramBreakpoints = new util.map.HashMap<Breakpoint[]>(NO_BREAKPOINTS);
		sramBreakpoints = new util.map.HashMap<Breakpoint[]>(NO_BREAKPOINTS);
		vramBreakpoints = new util.map.HashMap<Breakpoint[]>(NO_BREAKPOINTS);
		portBreakpoints = new util.map.HashMap<Breakpoint[]>(NO_BREAKPOINTS);
		memoryLocationBreakpoints = new HashMap<String, Map<Breakpoint[]>>();

		// Sized from the current stack length; the stack-source methods grow it if the length
		// later increases.
		stackSources = new int[getStackLength()];
		errorBreakpointEnabled = new boolean[getErrorCodes().length];
		errorBreakpointCondition = new String[errorBreakpointEnabled.length];
		errorBreakpointConditionExp = new Expression[errorBreakpointCondition.length];
		systemVariables = VariablesProvider.getVariables(
				system instanceof DebuggableSystemDecorator ? ((DebuggableSystemDecorator) system).getDecoratedSystem()
						: system);

		setDebugger(this);
		resetDebugger();
		addSystemEventListener(this);
		addPortListener(portListener);
	}

	/**
	 * Enabling allocates the counter arrays and exclusion sets only when absent, so existing
	 * counts survive toggling; disabling keeps them as they are.
	 */
	public void setRecordCoverage(boolean recordCoverage) {
		this.recordCoverage = recordCoverage;
		if (recordCoverage) {
			if (coverage == null) {
				coverage = new long[getROMsize()];
				maxCoverage = 0;
				numCoverage = 0;
				sumCoverage = 0;
				coverageExclude = new java.util.BitSet(getROMsize());
			}
			if (ramCoverage == null) {
				ramCoverage = new long[getRAM().length];
				maxRamCoverage = 0;
				numRamCoverage = 0;
				sumRamCoverage = 0;
				ramCoverageExclude = new java.util.BitSet(getRAM().length);
			}
		}
	}

	/**
	 * While recording is off the arrays are released, while it is on they are zeroed in place;
	 * totals and exclusion sets are reset in both cases.
	 */
	public void clearCoverageData() {
		if (!recordCoverage) {
			coverage = null;
		}
		if (coverage != null) {
			Arrays.fill(coverage, 0);
		}
		maxCoverage = 0;
		numCoverage = 0;
		sumCoverage = 0;
		if (coverageExclude != null) {
			coverageExclude.clear();
		}

		if (!recordCoverage) {
			ramCoverage = null;
		}
		if (ramCoverage != null) {
			Arrays.fill(ramCoverage, 0);
		}
		maxRamCoverage = 0;
		numRamCoverage = 0;
		sumRamCoverage = 0;
		if (ramCoverageExclude != null) {
			ramCoverageExclude.clear();
		}
	}

	/**
	 * True when ROM or RAM has at least one touched address.
	 */
	public boolean hasCoverageData() {
		if ((coverage != null && numCoverage > 0) || (ramCoverage != null && numRamCoverage > 0)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Precondition: coverage is allocated and addr holds a count, since the touched-address total
	 * is decremented unconditionally. If the cleared entry held the maximum, a scan recomputes it
	 * and stops as soon as another entry reaches the old maximum, because nothing can exceed it.
	 */
	public void resetROMcoverage(int addr) {
		boolean max = false;
		if (coverage[addr] == maxCoverage) {
			max = true;
		}
		sumCoverage -= coverage[addr];
		coverage[addr] = 0;
		numCoverage--;
		if (max) {
			long coverageMax = 0;
			for (int i = 0; i < coverage.length && coverageMax < maxCoverage; i++) {
				if (coverage[i] > coverageMax) {
					coverageMax = coverage[i];
				}
			}
			maxCoverage = coverageMax;
		}
	}

	public void resetRAMcoverage(int addr) {
		boolean max = false;
		if (ramCoverage[addr] == maxRamCoverage) {
			max = true;
		}
		sumRamCoverage -= ramCoverage[addr];
		ramCoverage[addr] = 0;
		numRamCoverage--;
		if (max) {
			long coverageMax = 0;
			for (int i = 0; i < ramCoverage.length && coverageMax < maxRamCoverage; i++) {
				if (ramCoverage[i] > coverageMax) {
					coverageMax = ramCoverage[i];
				}
			}
			maxRamCoverage = coverageMax;
		}
	}

	public void setExcludedFromROMcoverage(int addr, boolean excluded) {
		if (coverageExclude != null) {
			coverageExclude.set(addr, excluded);
		}
	}

	/**
	 * Negative addresses count as excluded, which makes updateCoverage return before indexing with
	 * a negative offset.
	 */
	public boolean isROMcoverageExcluded(int addr) {
		if (addr < 0 || (coverageExclude != null && coverageExclude.get(addr))) {
			return true;
		} else {
			return false;
		}
	}

	public void setExcludedFromRAMcoverage(int addr, boolean excluded) {
		if (ramCoverageExclude != null) {
			ramCoverageExclude.set(addr, excluded);
		}
	}

	public boolean isRAMcoverageExcluded(int addr) {
		if (addr < 0 || (ramCoverageExclude != null && ramCoverageExclude.get(addr))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Unallocated counters and out-of-range addresses read as 0.
	 */
	public long getCoverage(int addr) {
		if (coverage == null || addr < 0 || addr >= coverage.length) {
			return 0;
		}
		return coverage[addr];
	}

	/**
	 * Average count per touched address, so a sum of 300 over 4 addresses gives 75; with no data
	 * the result is 1.
	 */
	public long getAverageCoverage() {
		if (numCoverage == 0 || sumCoverage == 0) {
			return 1;
		} else {
			return sumCoverage / numCoverage;
		}
	}

	public long getMaxCoverage() {
		return maxCoverage;
	}

	/**
	 * The address is masked with the RAM length, so mirrored addresses share one counter; negative
	 * addresses read as 0.
	 */
	public long getRamCoverage(int addr) {
		if (ramCoverage == null || addr < 0) {
			return 0;
		}
		addr &= getRAM().length - 1;
		return ramCoverage[addr];
	}

	public long getAverageRamCoverage() {
		if (numRamCoverage == 0 || sumRamCoverage == 0) {
			return 1;
		} else {
			return sumRamCoverage / numRamCoverage;
		}
	}

	public long getMaxRamCoverage() {
		return maxRamCoverage;
	}

	public boolean isRecordCoverage() {
		return recordCoverage;
	}

	public void setAdditionalVariables(VariableProvider variables) {
		additionalVariables = variables;
	}

	public void setLabelProvider(LabelProvider provider) {
		this.labelProvider = provider;
	}

	public void setLabelProviderRAM(LabelProvider provider) {
	}

	public void setLabelProviderSRAM(LabelProvider provider) {
	}

	/**
	 * locationToString throws for a breakpoint held by no map; that case is printed and reported
	 * as false.
	 */
	public boolean isMemoryLocationBreakpoint(Breakpoint bp) {
		try {
			return isMemoryLocationBreakpoint(locationToString(bp), bp);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Location names are compared in lower case, matching how addMemoryLocationBreakpoint stores
	 * them.
	 */
	private boolean isMemoryLocationBreakpoint(String location, Breakpoint bp) {
		location = location.toLowerCase();
		Map<Breakpoint[]> map = memoryLocationBreakpoints.get(location);
		if (map == null) {
			return false;
		}
		if (hasBreakpoint(map, bp)) {
			return true;
		}
		return false;
	}

	public boolean isPortBreakpoint(Breakpoint bp) {
		return hasBreakpoint(portBreakpoints, bp);
	}

	public boolean isROMbreakpoint(Breakpoint bp) {
		return hasBreakpoint(romBreakpoints, bp);
	}

	public boolean isRAMbreakpoint(Breakpoint bp) {
		return hasBreakpoint(ramBreakpoints, bp);
	}

	public boolean isVRAMbreakpoint(Breakpoint bp) {
		return hasBreakpoint(vramBreakpoints, bp);
	}

	public boolean isSRAMbreakpoint(Breakpoint bp) {
		return hasBreakpoint(sramBreakpoints, bp);
	}

	public static Tokenizer getTokenizer() {
		return tokenizer;
	}

	public VariableProvider getVariables() {
		return variableProvider;
	}

	public Variables getSystemVariables() {
		return systemVariables;
	}

	public FunctionProvider getFunctions() {
		return functions;
	}

	public Breakpoint[] getROMbreakpoints(int addr) {
		return romBreakpoints.get(addr);
	}

	public Breakpoint[] getRAMbreakpoints(int addr) {
		return ramBreakpoints.get(addr);
	}

	public Breakpoint[] getVRAMbreakpoints(int addr) {
		return vramBreakpoints.get(addr);
	}

	public Breakpoint[] getSRAMbreakpoints(int addr) {
		return sramBreakpoints.get(addr);
	}

	public Breakpoint[] getPortBreakpoints(int addr) {
		return portBreakpoints.get(addr);
	}

	/**
	 * An unknown location yields the empty array, just as the maps do for addresses without
	 * breakpoints.
	 */
	public Breakpoint[] getMemoryLocationBreakpoints(String location, int addr) {
		location = location.toLowerCase();
		Map<Breakpoint[]> map = memoryLocationBreakpoints.get(location);
		if (map == null) {
			return NO_BREAKPOINTS;
		}
		return map.get(addr);
	}

	/**
	 * Checking the start address is enough because addBreakpoint registers a breakpoint at every
	 * address of its range; identity, not equality, decides.
	 */
	private static boolean hasBreakpoint(Map<Breakpoint[]> breakpoints, Breakpoint bp) {
		if (bp == null) {
			return false;
		}
		Breakpoint[] list = breakpoints.get(bp.getAddress());
		for (Breakpoint b : list) {
			if (b == bp) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns an address range into the start and end texts of a new breakpoint, raising an end
	 * below the start to the start. Without a label provider both are uppercase hex such as
	 * "C105", which breakpointAddressEvaluator reads back as hex.
	 */
	private String[] toBreakpointExpressions(final int addr, final int end, final LabelProvider labelProvider) {
		int start = addr, e = end;
		if (e < start) {
			e = start;
		}
		String startLabel = null, endLabel = null;
		if (labelProvider == null) {
			return new String[] { Integer.toHexString(start).toUpperCase(),
					Integer.toHexString(e).toUpperCase() };
		}
		int start0 = start, end0 = e;
		// search backwards for the nearest identifier label that evaluates to its address
		for (; start0 >= 0; start0--) {
			if (labelProvider.hasLabel(start0)) {
				final List<String> labels = labelProvider.getLabels(start0);
				// Of several labels at one address the last is used; it must start like a Java
				// identifier and evaluate back to this address, so a label that resolves elsewhere
				// is passed over.
				startLabel = labels != null && !labels.isEmpty() ? labels.get(labels.size() - 1) : null;
				boolean isValidLabel = startLabel != null && !startLabel.isEmpty()
						&& Character.isJavaIdentifierStart(startLabel.charAt(0));
				if (isValidLabel) {
					try {
						if (start0 == breakpointAddressEvaluator.evaluate(startLabel)) {
							break;
						}
					} catch (ParseException | UnknownVariableException ex) {
					}
				}
			}
		}
		final String start0Expr;
		// With label "buffer" at 0xC100 and a start of 0xC105 the text becomes "buffer + 5"; the
		// decimal offset stays decimal because the whole text is not plain hex.
		if (startLabel != null) {
			int offset = start - start0;
			if (offset > 0) {
				startLabel += " + " + offset;
			}
			start0Expr = startLabel;
		} else {
			start0Expr = Integer.toHexString(start).toUpperCase();
		}
		// The end address is searched in the same way, independently of the start.
		for (; end0 >= 0; end0--) {
			if (labelProvider.hasLabel(end0)) {
				final List<String> labels = labelProvider.getLabels(end0);
				endLabel = labels != null && !labels.isEmpty() ? labels.get(labels.size() - 1) : null;
				boolean isValidLabel = endLabel != null && !endLabel.isEmpty()
						&& Character.isJavaIdentifierStart(endLabel.charAt(0));
				if (isValidLabel) {
					try {
						if (end0 == breakpointAddressEvaluator.evaluate(endLabel)) {
							break;
						}
					} catch (ParseException | UnknownVariableException ex) {
					}
				}
			}
		}
		final String end0Expr;
		if (endLabel != null) {
			int offset = e - end0;
			if (offset > 0) {
				endLabel += " + " + offset;
			}
			end0Expr = endLabel;
		} else {
			end0Expr = Integer.toHexString(e).toUpperCase();
		}
		return new String[] { start0Expr, end0Expr };
	}

	public Breakpoint addROMbreakpoint(String addrStr, String endStr) throws ParseException, UnknownVariableException {
		return addROMbreakpoint(new Breakpoint(addrStr, endStr, breakpointAddressEvaluator));
	}

	public Breakpoint addROMbreakpoint(int addr, int length) {
		return addROMbreakpoint(-1, addr, length);
	}

	/**
	 * The end is clamped to the last ROM offset. A range shorter than 0x1000 whose first and last
	 * bytes are marked as code by the disassembler becomes an execution breakpoint; anything else,
	 * such as a data table, becomes a watchpoint. Parse errors are printed and null is returned.
	 */
	public Breakpoint addROMbreakpoint(int pos, int addr, int length) {
		String[] expressions = toBreakpointExpressions(addr, Math.min(getROMsize() - 1, addr + length - 1),
				labelProvider);
		try {
			if (length < 0x1000 && Z80Disassembler.isCode(addr) && Z80Disassembler.isCode(addr + length - 1)) {
				return addROMbreakpoint(pos, new Breakpoint(expressions[0], expressions[1], breakpointAddressEvaluator));
			} else {
				return addROMbreakpoint(pos,
						new Watchpoint(expressions[0], expressions[1], breakpointAddressEvaluator));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (UnknownVariableException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Breakpoint addROMbreakpoint(Breakpoint bp) {
		return addROMbreakpoint(-1, bp);
	}

	/**
	 * A missing breakpoint or one starting beyond the ROM is rejected with null.
	 */
	public Breakpoint addROMbreakpoint(int pos, Breakpoint bp) {
		if (bp == null || bp.getAddress() >= getROMsize()) {
			return null;
		}
		return addBreakpoint(pos, romBreakpoints, bp);
	}

	/**
	 * Watchpoints given as address texts are placed in the CPU address space location.
	 */
	public Breakpoint addWatchpoint(String addrStr, String endStr) throws ParseException, UnknownVariableException {
		return addMemoryLocationBreakpoint("cpu",
				new Watchpoint(addrStr, endStr, breakpointAddressEvaluator));
	}

	public Breakpoint addRAMbreakpoint(int addr, int length) {
		return addRAMbreakpoint(-1, addr, length);
	}

	/**
	 * The end is clamped with getMemoryLength, and the range is named through the RAM label
	 * provider.
	 */
	public Breakpoint addRAMbreakpoint(int pos, int addr, int length) {
		String[] expressions = toBreakpointExpressions(addr, Math.min(getMemoryLength() - 1, addr + length - 1),
				labelProviderRAM);
		try {
			return addRAMbreakpoint(pos, new Watchpoint(expressions[0], expressions[1], breakpointAddressEvaluator));
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (UnknownVariableException e) {
			e.printStackTrace();
		}
		return null;
	}

	private Breakpoint addRAMbreakpoint(Breakpoint bp) {
		return addRAMbreakpoint(-1, bp);
	}

	private Breakpoint addRAMbreakpoint(int pos, Breakpoint bp) {
		return addBreakpoint(pos, ramBreakpoints, bp);
	}

	public Breakpoint addVRAMbreakpoint(int addr, int length) {
		return addVRAMbreakpoint(-1, addr, length);
	}

	/**
	 * VRAM and port ranges are written as plain hex, since no label provider is passed.
	 */
	public Breakpoint addVRAMbreakpoint(int pos, int addr, int length) {
		String[] expressions = toBreakpointExpressions(addr, Math.min(getVRAM().length - 1, addr + length - 1), null);
		try {
			return addVRAMbreakpoint(pos, new Watchpoint(expressions[0], expressions[1], breakpointAddressEvaluator));
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (UnknownVariableException e) {
			e.printStackTrace();
		}
		return null;
	}

	private Breakpoint addVRAMbreakpoint(Breakpoint bp) {
		return addVRAMbreakpoint(-1, bp);
	}

	private Breakpoint addVRAMbreakpoint(int pos, Breakpoint bp) {
		return addBreakpoint(pos, vramBreakpoints, bp);

	}

	public Breakpoint addSRAMbreakpoint(int addr, int length) {
		return addSRAMbreakpoint(-1, addr, length);
	}

	public Breakpoint addSRAMbreakpoint(int pos, int addr, int length) {
		String[] expressions = toBreakpointExpressions(addr, Math.min(getSRAM().length - 1, addr + length - 1),
				labelProviderSRAM);
		try {
			return addSRAMbreakpoint(pos, new Watchpoint(expressions[0], expressions[1], breakpointAddressEvaluator));
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (UnknownVariableException e) {
			e.printStackTrace();
		}
		return null;
	}

	private Breakpoint addSRAMbreakpoint(Breakpoint bp) {
		return addSRAMbreakpoint(-1, bp);
	}

	private Breakpoint addSRAMbreakpoint(int pos, Breakpoint bp) {
		return addBreakpoint(pos, sramBreakpoints, bp);
	}

	public Breakpoint addPortBreakpoint(int addr, int length) {
		return addPortBreakpoint(-1, addr, length);
	}

	public Breakpoint addPortBreakpoint(int pos, int addr, int length) {
		String[] expressions = toBreakpointExpressions(addr, Math.min(getNumberOfPorts() - 1, addr + length - 1), null);
		try {
			return addPortBreakpoint(pos, new Watchpoint(expressions[0], expressions[1], breakpointAddressEvaluator));
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (UnknownVariableException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Breakpoint addPortBreakpoint(Breakpoint bp) {
		return addPortBreakpoint(-1, bp);
	}

	public Breakpoint addPortBreakpoint(int pos, Breakpoint bp) {
		return addBreakpoint(pos, portBreakpoints, bp);
	}

	public Breakpoint addMemoryLocationBreakpoint(String location, int addr, int length) {
		return addMemoryLocationBreakpoint(location, -1, addr, length);
	}

	public Breakpoint addMemoryLocationBreakpoint(String location, int pos, int addr, int length) {
		String[] expressions = toBreakpointExpressions(addr, addr + length - 1, null);
		try {
			return addMemoryLocationBreakpoint(location, pos,
					new Watchpoint(expressions[0], expressions[1], breakpointAddressEvaluator));
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (UnknownVariableException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * An empty end text becomes "-1"; the remaining arguments go to the Watchpoint constructor,
	 * and location is an index into getBreakpointLocationNames.
	 */
	public Breakpoint addWatchpoint(int location, String addrStr, String endStr, String condition, String message,
			boolean suspend, boolean enabled) throws ParseException, UnknownVariableException {
		return addWatchpoint(location, new Watchpoint(addrStr, !endStr.isEmpty() ? endStr : "-1",
				breakpointAddressEvaluator, true, true, suspend, enabled, condition, message));
	}

	/**
	 * Indexes 0 to 6 select the fixed locations and 7 upward the additional memory locations, so 8
	 * selects additional location 1.
	 */
	private Breakpoint addWatchpoint(int location, Watchpoint bp) {
		switch (location) {
		case 0:
			return addMemoryLocationBreakpoint("cpu", bp);
		case 1:
			return addROMbreakpoint(bp);
		case 2:
			return addRAMbreakpoint(bp);
		case 3:
			return addVRAMbreakpoint(bp);
		case 4:
			return addSRAMbreakpoint(bp);
		case 5:
			return addPortBreakpoint(bp);
		case 6:
			return addMemoryLocationBreakpoint("palettes", bp);
		default:
			return addMemoryLocationBreakpoint(getAdditionalMemoryLocationName(location - 7), bp);
		}
	}

	/**
	 * The order must match the switch in addWatchpoint(int, Watchpoint).
	 */
	public String[] getBreakpointLocationNames() {
		String[] names = new String[7 + getNumberOfAdditionalMemoryLocations()];
		names[0] = "CPU";
		names[1] = "ROM";
		names[2] = "RAM";
		names[3] = "VRAM";
		names[4] = "SRAM";
		names[5] = "Ports";
		names[6] = "Palettes";
		for (int i = 7; i < names.length; i++) {
			names[i] = getAdditionalMemoryLocationName(i - 7);
		}
		return names;
	}

	public Breakpoint addMemoryLocationBreakpoint(String location, Breakpoint bp) {
		return addMemoryLocationBreakpoint(location, -1, bp);
	}

	/**
	 * Creates the map for a new location on first use, keyed in lower case like every lookup.
	 */
	public Breakpoint addMemoryLocationBreakpoint(String location, int pos, Breakpoint bp) {
		location = location.toLowerCase();
		Map<Breakpoint[]> map = memoryLocationBreakpoints.get(location);
		if (map == null) {
			map = new util.map.HashMap<Breakpoint[]>(NO_BREAKPOINTS);
			memoryLocationBreakpoints.put(location, map);
		}
		return addBreakpoint(pos, map, bp);
	}

	/**
	 * Null breakpoints and negative start addresses are rejected with null.
	 */
	private Breakpoint addBreakpoint(int pos, Map<Breakpoint[]> map, Breakpoint bp) {
		if (bp == null || bp.getAddress() < 0) {
			return null;
		}
		// A RAM, SRAM or VRAM breakpoint whose start counts as that memory's address in the CPU
		// address space is stored under "cpu" instead, where readByte and writeByte match it
		// against CPU accesses.
		if (isRAMaddress(bp.getAddress()) && map == ramBreakpoints
				|| isSRAMaddress(bp.getAddress()) && map == sramBreakpoints
				|| isVRAMaddress(bp.getAddress()) && map == vramBreakpoints) {
			// addresses given in the CPU address space are watched through the CPU location
			return addMemoryLocationBreakpoint("cpu", pos, bp);
		}
		// register the breakpoint at every address of its range
		for (int addr = bp.getAddress(); addr <= bp.getEnd(); addr++) {
			// Each address receives a new array one entry longer rather than an edited one, so an
			// array already returned by a getter and being iterated stays unchanged; a range of n
			// addresses costs n map entries.
			Breakpoint[] list = map.get(addr);
			Breakpoint[] na = Arrays.copyOf(list, list.length + 1);
			na[na.length - 1] = bp;
			map.put(addr, na);
		}
		// A non-negative pos inserts at that list position, which keeps the order when a
		// breakpoint is replaced; otherwise the breakpoint is appended.
		if (pos >= 0) {
			breakpoints.add(pos, bp);
		} else {
			breakpoints.add(bp);
		}
		return bp;
	}

	/**
	 * Scans addr to addr + length - 1 and stops at the first address that has breakpoints; if one
	 * is found all breakpoints at that address are removed, otherwise one new breakpoint covering
	 * the whole range is added. Toggling 0x100 with length 3 while a breakpoint covers 0x102
	 * removes it.
	 */
	public void toggleROMbreakpoint(int addr, int length) {
		if (addr >= 0) {
			Breakpoint[] bps = getROMbreakpoints(addr);
			for (int i = 1; i < length && bps.length == 0; bps = getROMbreakpoints(addr + i), i++) {
			}

			if (bps.length > 0) {
				removeBreakpoints(bps);
			} else {
				addROMbreakpoint(addr, length);
			}
		}
	}

	/**
	 * Same find-then-remove-or-add logic as toggleROMbreakpoint, over the RAM map.
	 */
	public void toggleRAMbreakpoint(int addr, int length) {
		if (addr >= 0) {
			Breakpoint[] bps = getRAMbreakpoints(addr);
			for (int i = 1; i < length && bps.length == 0; bps = getRAMbreakpoints(addr + i), i++) {
			}

			if (bps.length > 0) {
				removeBreakpoints(bps);
			} else {
				addRAMbreakpoint(addr, length);
			}
		}
	}

	/**
	 * Same toggle logic over the VRAM map.
	 */
	public void toggleVRAMbreakpoint(int addr, int length) {
		if (addr >= 0) {
			Breakpoint[] bps = getVRAMbreakpoints(addr);
			for (int i = 1; i < length && bps.length == 0; bps = getVRAMbreakpoints(addr + i), i++) {
			}

			if (bps.length > 0) {
				removeBreakpoints(bps);
			} else {
				addVRAMbreakpoint(addr, length);
			}
		}
	}

	/**
	 * Same toggle logic over the SRAM map.
	 */
	public void toggleSRAMbreakpoint(int addr, int length) {
		if (addr >= 0) {
			Breakpoint[] bps = getSRAMbreakpoints(addr);
			for (int i = 1; i < length && bps.length == 0; bps = getSRAMbreakpoints(addr + i), i++) {
			}

			if (bps.length > 0) {
				removeBreakpoints(bps);
			} else {
				addSRAMbreakpoint(addr, length);
			}
		}
	}

	/**
	 * Same toggle logic over the port map.
	 */
	public void togglePortBreakpoint(int addr, int length) {
		if (addr >= 0) {
			Breakpoint[] bps = getPortBreakpoints(addr);
			for (int i = 1; i < length && bps.length == 0; bps = getPortBreakpoints(addr + i), i++) {
			}

			if (bps.length > 0) {
				removeBreakpoints(bps);
			} else {
				addPortBreakpoint(addr, length);
			}
		}
	}

	/**
	 * Same toggle logic over the map of the named location.
	 */
	public void toggleMemoryLocationBreakpoint(String location, int addr, int length) {
		if (addr >= 0) {
			Breakpoint[] bps = getMemoryLocationBreakpoints(location, addr);
			for (int i = 1; i < length && bps.length == 0; bps = getMemoryLocationBreakpoints(location, addr + i), i++) {
			}

			if (bps.length > 0) {
				removeBreakpoints(bps);
			} else {
				addMemoryLocationBreakpoint(location, addr, length);
			}
		}
	}

	/**
	 * Also drops all named location maps and cached expressions, so later additions start from
	 * empty maps.
	 */
	public void clearBreakpoints() {
		breakpoints.clear();
		romBreakpoints.clear();
		ramBreakpoints.clear();
		sramBreakpoints.clear();
		vramBreakpoints.clear();
		portBreakpoints.clear();
		memoryLocationBreakpoints.clear();
		breakpointConditions.clear();
		breakpointMessages.clear();
	}

	public void removeBreakpoints(Breakpoint[] bs) {
		for (Breakpoint b : bs) {
			removeBreakpoint(b);
		}
	}

	/**
	 * Invalid breakpoints live only in the list. Others are removed from the first map found
	 * holding them, checked in the order ports, ROM, RAM, VRAM, SRAM and named locations; the
	 * cached condition is dropped afterwards.
	 */
	public void removeBreakpoint(Breakpoint b) {
		if (b instanceof InvalidBreakpoint) {
			breakpoints.remove(b);
		} else if (isPortBreakpoint(b)) {
			removePortBreakpoint(b);
		} else if (isROMbreakpoint(b)) {
			removeROMbreakpoint(b);
		} else if (isRAMbreakpoint(b)) {
			removeRAMbreakpoint(b);
		} else if (isVRAMbreakpoint(b)) {
			removeVRAMbreakpoint(b);
		} else if (isSRAMbreakpoint(b)) {
			removeSRAMbreakpoint(b);
		} else if (isMemoryLocationBreakpoint(b)) {
			removeMemoryLocationBreakpoint(b);
		}
		breakpointConditions.remove(b);
	}

	private void removeROMbreakpoint(Breakpoint bp) {
		removeBreakpoint(romBreakpoints, bp);
	}

	private void removeRAMbreakpoint(Breakpoint bp) {
		removeBreakpoint(ramBreakpoints, bp);
	}

	private void removeVRAMbreakpoint(Breakpoint bp) {
		removeBreakpoint(vramBreakpoints, bp);
	}

	private void removeSRAMbreakpoint(Breakpoint bp) {
		removeBreakpoint(sramBreakpoints, bp);
	}

	private void removePortBreakpoint(Breakpoint bp) {
		removeBreakpoint(portBreakpoints, bp);
	}

	private void removeMemoryLocationBreakpoint(Breakpoint bp) {
		removeBreakpoint(memoryLocationBreakpoints.get(locationToString(bp)), bp);
	}

	/**
	 * For each address of the range, an array holding only bp is removed so lookups fall back to
	 * the empty default; otherwise a copy without bp is stored. Removing b from [a, b, c] copies
	 * one element before index 1 and na.length - i = 1 element after it, giving [a, c].
	 */
	private void removeBreakpoint(Map<Breakpoint[]> map, Breakpoint bp) {
		for (int addr = bp.getAddress(); addr <= bp.getEnd(); addr++) {
			Breakpoint[] list = map.get(addr);
			if (list.length == 1) {
				if (list[0] == bp) {
					map.remove(addr);
				}
				continue;
			}
			for (int i = 0; i < list.length; i++) {
				if (list[i] == bp) {
					if (i == list.length - 1) {
						map.put(addr, Arrays.copyOf(list, list.length - 1));
					} else if (i == 0) {
						map.put(addr, Arrays.copyOfRange(list, 1, list.length));
					} else {
						Breakpoint[] na = new Breakpoint[list.length - 1];
						map.put(addr, na);
						System.arraycopy(list, 0, na, 0, i);
						System.arraycopy(list, i + 1, na, i, na.length - i);
					}
					break;
				}
			}
		}
		breakpoints.remove(bp);
	}

	/**
	 * Unchanged texts return the same breakpoint. Otherwise a new instance of the same kind is
	 * built first, so a parse error is thrown before the old one is touched, and it is swapped in
	 * at the old list position and in the same kind of map.
	 */
	public Breakpoint setBreakpointAddress(Breakpoint breakpoint, String addrStr, String endStr)
			throws ParseException, UnknownVariableException {
		if (breakpoint == null) {
			return breakpoint;
		}
		if (breakpoint.getAddressString().equals(addrStr) && breakpoint.getEndString().equals(endStr)) {
			return breakpoint;
		}
		int pos = breakpoints.indexOf(breakpoint);
		Breakpoint bp = breakpoint.newInstance(addrStr, endStr, breakpointAddressEvaluator);
		if (isPortBreakpoint(breakpoint)) {
			removeBreakpoint(breakpoint);
			addPortBreakpoint(pos, bp);
		} else if (isROMbreakpoint(breakpoint)) {
			removeBreakpoint(breakpoint);
			addROMbreakpoint(pos, bp);
		} else if (isRAMbreakpoint(breakpoint)) {
			removeBreakpoint(breakpoint);
			addRAMbreakpoint(pos, bp);
		} else if (isVRAMbreakpoint(breakpoint)) {
			removeBreakpoint(breakpoint);
			addVRAMbreakpoint(pos, bp);
		} else if (isSRAMbreakpoint(breakpoint)) {
			removeBreakpoint(breakpoint);
			addSRAMbreakpoint(pos, bp);
		} else if (isMemoryLocationBreakpoint(breakpoint)) {
			// The location name is read before removal because locationToString finds it through
			// map membership.
			String location = locationToString(breakpoint);
			removeBreakpoint(breakpoint);
			addMemoryLocationBreakpoint(location, pos, bp);
		}
		return bp;
	}

	/**
	 * The text is stored on the breakpoint first, so it is kept even if compiling throws; an empty
	 * text clears the compiled condition.
	 */
	public void setBreakpointCondition(Breakpoint bp, String con)
			throws ParseException, UnknownVariableException, IsConstantException {
		bp.setCondition(con);
		breakpointConditions.remove(bp);
		if (con.isEmpty()) {
			return;
		}
		try {
			// Watchpoint conditions may refer to "port" or "oldvalue", "value" and "source", so
			// these are given temporary values only for the compile; the finally block clears them
			// again.
			if (bp instanceof Watchpoint) {
				if (isPortBreakpoint(bp)) {
					breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_PORT, bp.getAddress());
				} else {
					breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_OLDVALUE, 0);
				}
				breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_VALUE, 0);
				breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_ADDRESS, bp.getAddress());
			}
			Expression condition = new Expression(con, getTokenizer()).optimize(getVariables(), functions);
			// A condition that does not depend on run-time state is rejected with
			// IsConstantException naming its fixed result, "true" or "false", and is not cached.
			if (condition.isConstant(getVariables(), functions)) {
				throw new IsConstantException(condition.isTrue(getVariables(), functions) ? "true" : "false");
			} else {
				breakpointConditions.put(bp, condition);
			}
		} finally {
			breakpointVariables.clear();
		}
	}

	/**
	 * Messages are concatenated expressions, compiled with the same temporary watchpoint variables
	 * as conditions.
	 */
	public void setBreakpointMessage(Breakpoint bp, String msg) throws ParseException, UnknownVariableException {
		bp.setMessage(msg);
		breakpointMessages.remove(bp);
		if (msg.isEmpty()) {
			return;
		}
		try {
			if (bp instanceof Watchpoint) {
				if (isPortBreakpoint(bp)) {
					breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_PORT, bp.getAddress());
				} else {
					breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_OLDVALUE, 0);
				}
				breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_VALUE, 0);
				breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_ADDRESS, bp.getAddress());
			}
			Expression message = new ConcatenatedExpression(msg, getTokenizer()).optimize(getVariables(), functions);
			breakpointMessages.put(bp, message);
		} finally {
			breakpointVariables.clear();
		}
	}

	/**
	 * An empty condition holds. The compiled expression is cached on first use; if compiling or
	 * evaluating fails, the error text goes to breakpointMessage and the condition counts as met,
	 * so a broken condition stops execution with its error shown.
	 */
	public boolean isBreakpointConditionMet(Breakpoint bp) {
		if (bp.getCondition().isEmpty()) {
			return true;
		}
		Expression exp = breakpointConditions.get(bp);
		if (exp == null) {
			try {
				exp = new Expression(bp.getCondition(), tokenizer).optimize(getVariables(), functions);
				if (exp.isConstant(getVariables(), functions)) {
					throw new IsConstantException(exp.getValueString(getVariables(), functions));
				}
				breakpointConditions.put(bp, exp);
			} catch (ParseException ex) {
				breakpointMessage = ex.getMessage();
				breakpointConditions.remove(bp);
				return true;
			} catch (UnknownVariableException ex) {
				breakpointMessage = ex.getMessage();
				breakpointConditions.remove(bp);
				return true;
			} catch (IsConstantException ex) {
				breakpointMessage = ex.getMessage();
				breakpointConditions.remove(bp);
				return true;
			}
		}
		try {
			return exp.isTrue(variableProvider, functions);
		} catch (UnknownVariableException ex) {
			breakpointMessage = ex.getMessage();
			return true;
		}
	}

	public int getNumberOfBreakpoints() {
		return getBreakpoints().size();
	}

	public List<Breakpoint> getBreakpoints() {
		return breakpoints;
	}

	public void setSkipBreakpoints(boolean b) {
		skipBreakpoints = b;
	}

	public boolean isSkipBreakpoints() {
		return skipBreakpoints;
	}

	/**
	 * skipBreakpoints overrides each breakpoint's own enabled flag.
	 */
	private boolean isBreakpointEnabled(Breakpoint bp) {
		if (skipBreakpoints || !bp.isEnabled()) {
			return false;
		}
		return true;
	}

	/**
	 * The flag alone is not enough: execution must be running and either at a mapped address or
	 * stopped by a breakpoint. While the PC is unmapped a pending suspension waits, and execute
	 * keeps running instructions until a mapped address is reached.
	 */
	public boolean isSuspended() {
		if (suspended && Emulicious.isRunning() && (address >= 0 || breakpointHit != null)) {
			return true;
		}
		return false;
	}

	/**
	 * Turning the option on while suspended at an unmapped address converts the suspension into a
	 * request for the next mapped line.
	 */
	public void setSuspendOnMappedLinesOnly(boolean suspendOnMappedLinesOnly) {
		this.suspendOnMappedLinesOnly = suspendOnMappedLinesOnly;
		if (suspendOnMappedLinesOnly && !isSourceMapped(address)) {
			suspendOnNextMappedLine = suspended;
			suspended = false;
		}
	}

	public void resume() {
		resume(null);
	}

	public void resume(String action) {
		resume(action, false);
	}

	/**
	 * Clears the hit state and notifies listeners, records an undo snapshot under the action name
	 * when RAM is at most 0x10000 bytes, and resets all run targets; suspended is cleared last,
	 * and callers that need a new target set it right after this returns.
	 */
	private void resume(String action, boolean stepping) {
		Emulicious.fillSoundBuffer();
		breakpointHit = null;
		breakpointMessage = null;
		breakpointVariables.clear();
		fireBreakpointHitCleared();

		if (action != null && getRAM().length <= 0x10000) {
			addAction(new Action(action, getState().clone()));
		}
		suspendOnNextMappedLine = false;
		this.stepping = stepping;
		stepOverAddress = -1;
		runToAddress = -1;
		runToScanline = -1;
		suspended = false;

	}

	/**
	 * Only acts while suspended; execute then stops after the next instruction that reaches a
	 * mapped address.
	 */
	public void stepInto() {
		if (isSuspended()) {
			resume("Step Into", true);
		}
	}

	/**
	 * stepOverAddress is set after resume, which resets it; when canStepOver refuses, this falls
	 * back to stepInto.
	 */
	public synchronized void stepOver() {
		if (isSuspended()) {
			if (canStepOver()) {
				resume("Step Over");
				stepOverAddress = getAddress();
			} else {
				stepInto();
			}
		}
	}

	public void stepReturn() {
		runToAddress(getReturnAddress());
	}

	/**
	 * The target is the current scanline, and execute checks it only when the scanline changes, so
	 * the stop comes when this line comes round again one frame later.
	 */
	public synchronized void advanceFrame() {
		if (isSuspended()) {
			if (runToScanline > 0 && prevScanline == getScanline()) {
				runToScanline--;
			}
			resume("Advance Frame");
			runToScanline = getScanline();
		}
	}

	/**
	 * A negative target, which getReturnAddress gives when no return address is marked, falls back
	 * to stepOver.
	 */
	public synchronized void runToAddress(int addr) {
		if (isSuspended()) {
			if (addr >= 0) {
				resume("Run To Address");
			} else {
				stepOver();
			}
			runToAddress = addr;
		}
	}

	/**
	 * Under the mapped-lines option an unmapped address only records the request. Listeners are
	 * told and the sound buffer flushed only on the transition into suspension and only while the
	 * application is running.
	 */
	public void suspend() {
		if (suspendOnMappedLinesOnly && !isSourceMapped(address)) {
			suspendOnNextMappedLine = true;
			return;
		}
		suspendOnNextMappedLine = false;
		if (!suspended) {
			suspended = true;
			if (Emulicious.isRunning()) {
				fireChangeOccurred(true);
				Emulicious.flushSoundBuffer();
			}
		}
	}

	/**
	 * Stops with a fixed message for the given PC, not tied to a user breakpoint, when data
	 * execution checks are enabled and their condition holds.
	 */
	public void handleDataExecution(int pc) {
		if (!isDataExecutionBreakpointEnabled()) {
			return;
		}
		if (isDataExecutionBreakpointConditionMet()) {
			setBreakpointHit(NULL_BREAKPOINT, "Executing data at " + cpuAddressToString(pc).trim(), true);
		}
	}

	/**
	 * Slots are indexed by the stack address masked with the array length minus one, which assumes
	 * a power-of-two length; the array first grows to the current stack length if needed.
	 */
	public int getStackSource(int saddr) {
		if (stackSources.length < getStackLength()) {
			stackSources = Arrays.copyOf(stackSources, getStackLength());
		}
		saddr &= stackSources.length - 1;
		return stackSources[saddr];
	}

	/**
	 * Returns the previous source and marks the slot empty with -1; a negative address returns -1
	 * without changes.
	 */
	public int removeStackSource(int saddr) {
		if (saddr < 0) {
			return -1;
		}
		if (stackSources.length < getStackLength()) {
			stackSources = Arrays.copyOf(stackSources, getStackLength());
		}
		saddr &= stackSources.length - 1;
		int src = stackSources[saddr];
		stackSources[saddr] = -1;
		return src;
	}

	public void setStackSource(int saddr, int src) {
		if (stackSources.length < getStackLength()) {
			stackSources = Arrays.copyOf(stackSources, getStackLength());
		}
		saddr &= stackSources.length - 1;
		stackSources[saddr] = src;
	}

	/**
	 * Records the ROM address of the pushing instruction. If the pushed word equals PC or PC + 2
	 * and no general register besides PC holds it, the word is taken as a return address and the
	 * slot is marked 0 for getReturnAddress; pushing 0x0203 while PC reads 0x0201 and no register
	 * holds 0x0203 marks the slot.
	 */
	private void handleStackWrite(int saddr, int value) {
		setStackSource(saddr, mapToRomAddress(prevPC));
		fireStackWriteOccurred(saddr, value);
		if (value == getPC() || value - 2 == getPC()) {
			int count = 0;
			String[] nameRegs = getRegisterNames();
			// The loop stops after two matches because only a count of zero matters.
			for (int i = 0; i < nameRegs.length && count <= 1; i++) {
				if (!isAdditionalRegister(i) && i != indexOfPC() && getRegisterValue(i) == value) {
					count++;
				}
			}
			if (count <= 0) {
				setStackSource(saddr, 0);
			}
		}
	}

	/**
	 * Clears the slot's source. A popped word that equals the innermost interrupt's return
	 * address, read at or above its saved SP, ends that interrupt: address jumps to the return
	 * target and the consistency check runs.
	 */
	private void handleStackRead(int saddr, int dst) {
		fireStackReadOccurred(saddr);
		removeStackSource(saddr);
		if (!interruptedAddresses.isEmpty() && saddr >= interruptedStackAddresses.peek()
				&& dst == interruptedAddresses.peek()) {
			address = mapToRomAddress(dst);
			interruptedAddresses.pop();
			interruptedStackAddresses.pop();
			handleInterruptExited();
		}
	}

	/**
	 * True while at least one interrupt entry awaits its return.
	 */
	public boolean isExecutingInterrupt() {
		return !interruptedAddresses.isEmpty();
	}

	public boolean isInterruptBreakpointEnabled() {
		return interruptBreakpointEnabled;
	}

	public void setInterruptBreakpointEnabled(boolean interruptBreakpointEnabled) {
		this.interruptBreakpointEnabled = interruptBreakpointEnabled;
	}

	public String getInterruptBreakpointCondition() {
		if (interruptBreakpointCondition == null) {
			return "";
		}
		return interruptBreakpointCondition;
	}

	public void setInterruptBreakpointCondition(String interruptBreakpointCondition) {
		this.interruptBreakpointCondition = interruptBreakpointCondition;
		interruptBreakpointConditionExp = null;
	}

	/**
	 * No condition means met. Otherwise the same lazy compile and fail-open rules as
	 * isBreakpointConditionMet apply; the setter drops the cached expression so new text is
	 * compiled on next use.
	 */
	public boolean isInterruptBreakpointConditionMet() {
		if (interruptBreakpointCondition != null && !interruptBreakpointCondition.isEmpty()) {
			if (interruptBreakpointConditionExp == null) {
				try {
					interruptBreakpointConditionExp = new Expression(interruptBreakpointCondition, getTokenizer())
							.optimize(getVariables(), functions);
					if (interruptBreakpointConditionExp.isConstant(getVariables(), functions)) {
						throw new IsConstantException(
								interruptBreakpointConditionExp.getValueString(getVariables(), functions));
					}
				} catch (ParseException ex) {
					breakpointMessage = ex.getMessage();
					interruptBreakpointConditionExp = null;
					return true;
				} catch (UnknownVariableException ex) {
					breakpointMessage = ex.getMessage();
					interruptBreakpointConditionExp = null;
					return true;
				} catch (IsConstantException ex) {
					breakpointMessage = ex.getMessage();
					interruptBreakpointConditionExp = null;
					return true;
				}
			}
			try {
				return interruptBreakpointConditionExp.isTrue(variableProvider, functions);
			} catch (UnknownVariableException ex) {
				breakpointMessage = ex.getMessage();
				return true;
			}
		} else {
			return true;
		}
	}

	public boolean isUninitializedMemoryBreakpointEnabled() {
		return uninitializedMemoryBreakpointEnabled;
	}

	public void setUninitializedMemoryBreakpointEnabled(boolean uninitializedMemoryBreakpointEnabled) {
		this.uninitializedMemoryBreakpointEnabled = uninitializedMemoryBreakpointEnabled;
	}

	public String getUninitializedMemoryBreakpointCondition() {
		if (uninitializedMemoryBreakpointCondition == null) {
			return "";
		}
		return uninitializedMemoryBreakpointCondition;
	}

	public void setUninitializedMemoryBreakpointCondition(String uninitializedMemoryBreakpointCondition) {
		this.uninitializedMemoryBreakpointCondition = uninitializedMemoryBreakpointCondition;
		uninitializedMemoryBreakpointConditionExp = null;
	}

	/**
	 * Same lazy compile, caching and fail-open rules as the interrupt condition, for
	 * uninitialized-memory reads.
	 */
	public boolean isUninitializedMemoryBreakpointConditionMet() {
		if (uninitializedMemoryBreakpointCondition != null && !uninitializedMemoryBreakpointCondition.isEmpty()) {
			if (uninitializedMemoryBreakpointConditionExp == null) {
				try {
					uninitializedMemoryBreakpointConditionExp = new Expression(uninitializedMemoryBreakpointCondition,
							getTokenizer()).optimize(getVariables(), functions);
					if (uninitializedMemoryBreakpointConditionExp.isConstant(getVariables(), functions)) {
						throw new IsConstantException(
								uninitializedMemoryBreakpointConditionExp.getValueString(getVariables(), functions));
					}
				} catch (ParseException ex) {
					breakpointMessage = ex.getMessage();
					uninitializedMemoryBreakpointConditionExp = null;
					return true;
				} catch (UnknownVariableException ex) {
					breakpointMessage = ex.getMessage();
					uninitializedMemoryBreakpointConditionExp = null;
					return true;
				} catch (IsConstantException ex) {
					breakpointMessage = ex.getMessage();
					uninitializedMemoryBreakpointConditionExp = null;
					return true;
				}
			}
			try {
				return uninitializedMemoryBreakpointConditionExp.isTrue(variableProvider, functions);
			} catch (UnknownVariableException ex) {
				breakpointMessage = ex.getMessage();
				return true;
			}
		} else {
			return true;
		}
	}

	public boolean isDataExecutionBreakpointEnabled() {
		return dataExecutionBreakpointEnabled;
	}

	public void setDataExecutionBreakpointEnabled(boolean dataExecutionBreakpointEnabled) {
		this.dataExecutionBreakpointEnabled = dataExecutionBreakpointEnabled;
	}

	public String getDataExecutionBreakpointCondition() {
		if (dataExecutionBreakpointCondition == null) {
			return "";
		}
		return dataExecutionBreakpointCondition;
	}

	public void setDataExecutionBreakpointCondition(String dataExecutionBreakpointCondition) {
		this.dataExecutionBreakpointCondition = dataExecutionBreakpointCondition;
		dataExecutionBreakpointConditionExp = null;
	}

	/**
	 * Same lazy compile, caching and fail-open rules, for data execution stops.
	 */
	public boolean isDataExecutionBreakpointConditionMet() {
		if (dataExecutionBreakpointCondition != null && !dataExecutionBreakpointCondition.isEmpty()) {
			if (dataExecutionBreakpointConditionExp == null) {
				try {
					dataExecutionBreakpointConditionExp = new Expression(dataExecutionBreakpointCondition,
							getTokenizer()).optimize(getVariables(), functions);
					if (dataExecutionBreakpointConditionExp.isConstant(getVariables(), functions)) {
						throw new IsConstantException(
								dataExecutionBreakpointConditionExp.getValueString(getVariables(), functions));
					}
				} catch (ParseException ex) {
					breakpointMessage = ex.getMessage();
					dataExecutionBreakpointConditionExp = null;
					return true;
				} catch (UnknownVariableException ex) {
					breakpointMessage = ex.getMessage();
					dataExecutionBreakpointConditionExp = null;
					return true;
				} catch (IsConstantException ex) {
					breakpointMessage = ex.getMessage();
					dataExecutionBreakpointConditionExp = null;
					return true;
				}
			}
			try {
				return dataExecutionBreakpointConditionExp.isTrue(variableProvider, functions);
			} catch (UnknownVariableException ex) {
				breakpointMessage = ex.getMessage();
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Takes an index into getErrorCodes, not a code; indexOfErrorCode returns the array length for
	 * unknown codes, which fails the bound check here.
	 */
	public boolean isErrorBreakpointEnabled(int errorCode) {
		if (errorCode < errorBreakpointEnabled.length && errorBreakpointEnabled[errorCode]) {
			return true;
		} else {
			return false;
		}
	}

	public void setErrorBreakpointEnabled(int errorCode, boolean enabled) {
		if (errorCode < errorBreakpointEnabled.length) {
			errorBreakpointEnabled[errorCode] = enabled;
		}
	}

	public String getErrorBreakpointCondition(int errorCode) {
		if (errorCode < errorBreakpointCondition.length && errorBreakpointCondition[errorCode] != null) {
			return errorBreakpointCondition[errorCode];
		} else {
			return "";
		}
	}

	/**
	 * The index must lie within the error-code array; clearing the cached expression forces the
	 * new text to be compiled.
	 */
	public void setErrorBreakpointCondition(int errorCode, String condition) {
		errorBreakpointCondition[errorCode] = condition;
		errorBreakpointConditionExp[errorCode] = null;
	}

	/**
	 * Same lazy compile, caching and fail-open rules as the other conditions, cached per error
	 * index.
	 */
	private boolean isErrorBreakpointConditionMet(int errorCode) {
		String condition = getErrorBreakpointCondition(errorCode);
		if (condition.isEmpty()) {
			return true;
		}
		Expression exp = errorBreakpointConditionExp[errorCode];
		if (exp == null) {
			try {
				exp = new Expression(condition, getTokenizer()).optimize(getVariables(), functions);
				if (exp.isConstant(getVariables(), functions)) {
					throw new IsConstantException(exp.getValueString(getVariables(), functions));
				}
				errorBreakpointConditionExp[errorCode] = exp;
			} catch (ParseException ex) {
				breakpointMessage = ex.getMessage();
				errorBreakpointConditionExp[errorCode] = null;
				return true;
			} catch (UnknownVariableException ex) {
				breakpointMessage = ex.getMessage();
				errorBreakpointConditionExp[errorCode] = null;
				return true;
			} catch (IsConstantException ex) {
				breakpointMessage = ex.getMessage();
				errorBreakpointConditionExp[errorCode] = null;
				return true;
			}
		}
		try {
			return exp.isTrue(variableProvider, functions);
		} catch (UnknownVariableException ex) {
			breakpointMessage = ex.getMessage();
			return true;
		}
	}

	/**
	 * Load percentage = sum of the saturated per-scanline counts * 100 / lines per frame / 5. With
	 * 262 lines, all saturated gives 1310 * 100 / 262 / 5 = 100 and half of them 50; multiplying
	 * first keeps integer precision. Counters are cleared for the next frame.
	 */
	private void handleFrameFinished() {
		int totalWritesOnScanline = 0;
		for (byte count : writesOnScanline) {
			totalWritesOnScanline += count;
		}
		cpuUsage = totalWritesOnScanline * 100 / lastScanline / WRITES_PER_SCANLINE;
		Arrays.fill(writesOnScanline, (byte) 0);

		fireFrameFinished();
	}

	public int getCpuUsage() {
		return cpuUsage;
	}

	/**
	 * The count of a scanline stops rising at WRITES_PER_SCANLINE.
	 */
	private void registerWriteOnScanline(int scanline) {
		if (writesOnScanline.length <= scanline) {
			writesOnScanline = Arrays.copyOf(writesOnScanline,
					writesOnScanline.length + writesOnScanline.length / 2);
		}
		if (writesOnScanline[scanline] < WRITES_PER_SCANLINE) {
			writesOnScanline[scanline]++;
		}
	}

	/**
	 * Runs after the first instruction of an interrupt, when SP points at the pushed return
	 * address; that word and SP are pushed for handleStackRead to match. The register snapshot is
	 * taken only when interrupt breakpoints are enabled.
	 */
	private void handleInterruptTaken(int pc) {
		interruptedAddresses.push(getByte(getSP() + 1) << 8 | getByte(getSP()));
		interruptedStackAddresses.push(getSP());

		fireInterruptTaken(pc);

		if (!isInterruptBreakpointEnabled()) {
			return;
		}

		interruptedRegisters = getRegValues();
		interruptedVA = getVRAMaddress();
		boolean found = false;
		// Searching from the last register, the first one that is not additional and equals SP is
		// raised by 2, so the snapshot holds SP from before the push, the value compared after the
		// return: 0xDFEE becomes 0xDFF0.
		for (int i = interruptedRegisters.length - 1; i >= 0 && !found; i--) {
			if (!isAdditionalRegister(i) && interruptedRegisters[i] == getSP() && !found) {
				interruptedRegisters[i] += 2;
				found = true;
			}
		}
		// PC is excluded from the later comparison but set to the interrupted instruction.
		interruptedRegisters[indexOfPC()] = getPrevPC();

		interruptedBanks[0] = getBank0();
		interruptedBanks[1] = getBank1();
		interruptedBanks[2] = getBank2();
	}

	/**
	 * Listeners are notified first; the comparison runs only when enabled, the condition holds and
	 * a snapshot exists. The first differing register, or else bank 0, 1 or 2, produces one stop
	 * with old and new values in hex.
	 */
	private void handleInterruptExited() {
		fireInterruptExited();

		if (!isInterruptBreakpointEnabled() || !isInterruptBreakpointConditionMet()) {
			return;
		}
		if (interruptedRegisters == null) {
			return;
		}

		for (int i = 0; i < interruptedRegisters.length; i++) {
			if (i != indexOfPC() && getRegisterValue(i) != interruptedRegisters[i]) {
				setBreakpointHit(NULL_BREAKPOINT,
						String.format("Inconsistent state after interrupt: " + getRegisterNames()[i]
								+ " changed from %04X to %04X", interruptedRegisters[i], getRegisterValue(i)),
						true);
				return;
			}
		}
		if (getBank0() != interruptedBanks[0]) {
			setBreakpointHit(NULL_BREAKPOINT,
					String.format("Inconsistent state after interrupt: bank 0 changed from %02X to %02X",
							interruptedBanks[0], getBank0()),
					true);
			return;
		} else if (getBank1() != interruptedBanks[1]) {
			setBreakpointHit(NULL_BREAKPOINT,
					String.format("Inconsistent state after interrupt: bank 1 changed from %02X to %02X",
							interruptedBanks[1], getBank1()),
					true);
			return;
		} else if (getBank2() != interruptedBanks[2]) {
			setBreakpointHit(NULL_BREAKPOINT,
					String.format("Inconsistent state after interrupt: bank 2 changed from %02X to %02X",
							interruptedBanks[2], getBank2()),
					true);
			return;
		}
	}

	/**
	 * Counts by the physical offset from mapAddress and skips excluded offsets. The first count of
	 * an offset raises the touched total; each count and the sum stop at Long.MAX_VALUE, and the
	 * maximum follows the new count.
	 */
	private final void updateCoverage(int addr) {
		if (isROMaddress(addr)) {
			addr = mapAddress(addr);
			if (isROMcoverageExcluded(addr)) {
				return;
			}

			if (getCoverage(addr) == 0) {
				numCoverage++;
			}
			if (getCoverage(addr) < Long.MAX_VALUE) {
				coverage[addr]++;
			}
			if (getCoverage(addr) > maxCoverage) {
				maxCoverage = getCoverage(addr);
			}
			if (sumCoverage < Long.MAX_VALUE) {
				sumCoverage++;
			}
		} else if (isRAMaddress(addr)) {
			addr = mapAddress(addr);
			if (isRAMcoverageExcluded(addr)) {
				return;
			}

			if (getRamCoverage(addr) == 0) {
				numRamCoverage++;
			}
			if (getRamCoverage(addr) < Long.MAX_VALUE) {
				ramCoverage[addr]++;
			}
			if (getRamCoverage(addr) > maxRamCoverage) {
				maxRamCoverage = getRamCoverage(addr);
			}
			if (sumRamCoverage < Long.MAX_VALUE) {
				sumRamCoverage++;
			}
		}
	}

	/**
	 * The address and read value fill "source", "oldvalue" and "value". On a stop the emulating
	 * thread sleeps in 50 ms steps until resumed, so the read completes only after execution
	 * continues; interrupting the thread ends the wait.
	 */
	private final void handleReadUninitializedMemory(int addr, int value) {
		if (!isUninitializedMemoryBreakpointEnabled()) {
			return;
		}
		breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_ADDRESS, addr);
		breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_OLDVALUE, value);
		breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_VALUE, value);
		if (isUninitializedMemoryBreakpointConditionMet()) {
			Symbols.Symbol symbol = Symbols.findRAMSymbol(addr, symbols);
			setBreakpointHit(NULL_BREAKPOINT, "Reading from uninitialized memory at "
					+ (symbol != null ? symbol.getLabel() : cpuAddressToString(addr).trim()), true);
			while (isSuspended()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					break;
				}
			}
		}
	}

	/**
	 * Same variable setup and wait as for uninitialized reads; the message names a RAM symbol, a
	 * ROM symbol at the mapped offset, or the formatted CPU address.
	 */
	private final boolean handleReadWatchpoint(Watchpoint bp, int addr, int value) {
		breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_ADDRESS, addr);
		breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_OLDVALUE, value);
		breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_VALUE, value);
		if (bp.isRead() && isBreakpointConditionMet(bp)) {
			Symbols.Symbol symbol = null;
			if (isRAMaddress(addr)) {
				symbol = Symbols.findRAMSymbol(addr, symbols);
			} else if (isROMaddress(addr)) {
				symbol = Symbols.findSymbol(mapAddress(addr), symbols);
			}
			setBreakpointHit(bp, String.format("Watchpoint hit: Reading %02X from %s", value,
					(symbol != null ? symbol.getLabel() : cpuAddressToString(addr).trim())), bp.isSuspend());
			while (isSuspended()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					break;
				}
			}
			return true;
		}
		return false;

	}

	/**
	 * The value is read first so coverage and watchpoints see it, and it is returned unchanged on
	 * every path; any exception in the tracking is printed and ignored.
	 */
	@Override
	public int readByte(int addr, int tArrivalTime) {
		final int value = super.readByte(addr, tArrivalTime);
		try {
			boolean ramAddr = isRAMaddress(addr);
			// Coverage counts every read, opcode fetches included, before the early return for
			// those below.
			if (recordCoverage) {
				updateCoverage(addr);
			}
			prevPC = getPrevPC();
			if (addr == prevPC) {
				// opcode read
				return value;
			}
			int sp = getSP();
			boolean stackRead = false;
			// A byte just below SP counts as a stack read; two such reads at consecutive addresses
			// form one popped word, low byte first: 0x03 at 0xDFF0 then 0x02 at 0xDFF1 give 0x0203
			// at 0xDFF0.
			if (addr + 1 == sp) {
				if (tmpPrevSP + 1 == sp) {
					// Stack read
					handleStackRead(addr - 1, value << 8 | tmpPrevStackValue);
				}
				stackRead = true;
				tmpPrevSP = addr + 1;
				tmpPrevStackValue = value;
			}
			// Consecutive reads of one RAM address raise the polling count, and a read elsewhere
			// resets it.
			if (ramAddr && !stackRead) {
				readsOnScanline++;
				if (addr != readOnScanlineAddress) {
					readsOnScanline = 0;
				}
				readOnScanlineAddress = addr;
			}

			// CPU-space watchpoints are checked first, then those of the ROM, RAM or SRAM map at
			// the mapped offset; the first watchpoint that fires ends the checks.
			for (Breakpoint bp : getMemoryLocationBreakpoints("cpu", addr)) {
				if (bp instanceof Watchpoint) {
					if (isBreakpointEnabled(bp)) {
						if (((Watchpoint) bp).isRead() && handleReadWatchpoint((Watchpoint) bp, addr, value)) {
							return value;
						}
					}
				}
			}
			Breakpoint[] breakpoints = isROMaddress(addr) ? getROMbreakpoints(mapAddress(addr))
					: ramAddr ? getRAMbreakpoints(mapAddress(addr))
							: isSRAMaddress(addr) ? getSRAMbreakpoints(mapAddress(addr)) : NO_BREAKPOINTS;
			for (Breakpoint bp : breakpoints) {
				if (bp instanceof Watchpoint) {
					if (isBreakpointEnabled(bp)) {
						if (((Watchpoint) bp).isRead() && handleReadWatchpoint((Watchpoint) bp, addr, value)) {
							return value;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}

	/**
	 * Port reads count toward polling. Both "source" and "port" hold the port number; only the
	 * first firing watchpoint is handled, with the same wait as memory watchpoints.
	 */
	public void readPort(int addr, int value) {
		readsOnScanline++;
		for (Breakpoint bp : getPortBreakpoints(addr)) {
			if (bp instanceof Watchpoint) {
				if (isBreakpointEnabled(bp)) {
					Watchpoint wp = (Watchpoint) bp;
					breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_ADDRESS, addr);
					breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_PORT, addr);
					breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_VALUE, value);
					if (wp.isRead() && isBreakpointConditionMet(wp)) {
						setBreakpointHit(bp, String.format("Watchpoint hit: Reading %02X from port %X", value, addr),
								wp.isSuspend());
						while (isSuspended()) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException ex) {
								break;
							}
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * Every port write counts toward the scanline load before watchpoints are checked.
	 */
	public void writePort(int addr, int value) {
		registerWriteOnScanline(getScanline());

		for (Breakpoint bp : getPortBreakpoints(addr)) {
			if (bp instanceof Watchpoint) {
				if (isBreakpointEnabled(bp)) {
					Watchpoint wp = (Watchpoint) bp;
					breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_ADDRESS, addr);
					breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_PORT, addr);
					breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_VALUE, value);
					if (wp.isWrite() && isBreakpointConditionMet(wp)) {
						setBreakpointHit(bp, String.format("Watchpoint hit: Writing %02X to port %X", value, addr),
								wp.isSuspend());
						while (isSuspended()) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException ex) {
								break;
							}
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * Runs before the write reaches memory, so "oldvalue" from getByte is still the previous byte.
	 */
	private final boolean handleWriteWatchpoint(Watchpoint bp, int addr, int value) {
		breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_ADDRESS, addr);
		breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_OLDVALUE, getByte(addr));
		breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_VALUE, value);
		if (bp.isWrite() && isBreakpointConditionMet(bp)) {
			Symbols.Symbol symbol = null;
			if (isRAMaddress(addr)) {
				symbol = Symbols.findRAMSymbol(addr, symbols);
			} else if (isROMaddress(addr)) {
				symbol = Symbols.findSymbol(mapAddress(addr), symbols);
			}
			setBreakpointHit(bp, String.format("Watchpoint hit: Writing %02X to %s", value,
					(symbol != null ? symbol.getLabel() : cpuAddressToString(addr).trim())), bp.isSuspend());
			while (isSuspended()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					break;
				}
			}
			return true;
		}
		return false;

	}

	/**
	 * Unknown codes map to the array length, one past the last valid index.
	 */
	private int indexOfErrorCode(int errorCode) {
		int[] errorCodes = getErrorCodes();
		for (int i = 0; i < errorCodes.length; i++) {
			if (errorCodes[i] == errorCode) {
				return i;
			}
		}
		return errorCodes.length;
	}

	/**
	 * The error index, not the code, selects the settings and the message text.
	 */
	private final void handleErrorBreakpoint(int errorCode, int addr) {
		int errorIndex = indexOfErrorCode(errorCode);
		if (isErrorBreakpointEnabled(errorIndex) && isErrorBreakpointConditionMet(errorIndex)) {
			setBreakpointHit(NULL_BREAKPOINT, Emulicious.getErrorMessage(errorIndex), true);
		}
	}

	/**
	 * Watchpoints run before the write is passed on, CPU-space ones first, then those of the
	 * matching memory map.
	 */
	@Override
	public void writeByte(int addr, int value, int tArrivalTime) {
		for (Breakpoint bp : getMemoryLocationBreakpoints("cpu", addr)) {
			if (bp instanceof Watchpoint) {
				if (isBreakpointEnabled(bp)) {
					if (((Watchpoint) bp).isWrite()) {
						if (handleWriteWatchpoint((Watchpoint) bp, addr, value)) {
							break;
						}
					}
				}
			}
		}
		// Writes to ROM addresses are passed on after ROM watchpoints and skip coverage, stack
		// tracking and load counting.
		if (isROMaddress(addr)) {
			for (Breakpoint bp : getROMbreakpoints(mapAddress(addr))) {
				if (bp instanceof Watchpoint) {
					if (isBreakpointEnabled(bp)) {
						if (((Watchpoint) bp).isWrite()) {
							if (handleWriteWatchpoint((Watchpoint) bp, addr, value)) {
								break;
							}
						}
					}
				}
			}
			super.writeByte(addr, value, tArrivalTime);
			return;
		}
		boolean ramAddr = isRAMaddress(addr);
		boolean sramAddr = isSRAMaddress(addr);
		// RAM coverage counts writes as well as reads.
		if (recordCoverage && ramAddr) {
			updateCoverage(addr);
		}
		Breakpoint[] breakpoints = sramAddr ? getSRAMbreakpoints(mapAddress(addr))
				: ramAddr ? getRAMbreakpoints(mapAddress(addr)) : NO_BREAKPOINTS;
		for (Breakpoint bp : breakpoints) {
			if (bp instanceof Watchpoint) {
				if (isBreakpointEnabled(bp)) {
					if (((Watchpoint) bp).isWrite()) {
						if (handleWriteWatchpoint((Watchpoint) bp, addr, value)) {
							break;
						}
					}
				}
			}
		}
		// A write at SP or SP + 1 is a stack write; when the other byte of the same word was
		// written just before, in either order, the pair forms one pushed word at the lower
		// address: 0x02 at SP + 1 after 0x03 at SP gives 0x0203.
		boolean stackWrite = false;
		if (addr == getSP()) {
			if (tmpPrevSP == addr + 1) {
				handleStackWrite(addr, tmpPrevStackValue << 8 | value);
			}
			stackWrite = true;
			tmpPrevSP = addr;
			tmpPrevStackValue = value;
		} else if (addr == getSP() + 1) {
			if (tmpPrevSP == addr - 1) {
				handleStackWrite(addr - 1, value << 8 | tmpPrevStackValue);
			}
			stackWrite = true;
			tmpPrevSP = addr;
			tmpPrevStackValue = value;
		} else {
			// Other writes clear the source of the overwritten slot; if addr has none, the slot
			// one below is cleared, since addr may be the high byte of a word recorded there.
			if (removeStackSource(addr) < 0) {
				removeStackSource(addr - 1);
			}
		}
		// Stack pushes are left out of the scanline load.
		if (!stackWrite) {
			registerWriteOnScanline(getScanline());
		}
		super.writeByte(addr, value, tArrivalTime);
	}

	/**
	 * The debugger state is rebuilt after the system state, so address and tracking match the
	 * restored PC.
	 */
	@Override
	public void setState(EmulatableSystem.State state, boolean keepSRAM) {
		super.setState(state, keepSRAM);
		resetDebugger();
	}

	@Override
	public void reset() {
		super.reset();
		resetDebugger();
	}

	/**
	 * Clears run targets, counters, stack sources, hit state, interrupt stacks and the trace, then
	 * tells listeners; resetting biosSkipped makes execute pass through the cartridge-disabled
	 * phase again.
	 */
	private void resetDebugger() {
		address = mapToRomAddress(getPC());
		biosSkipped = false;
		prevPC = -1;
		prevScanline = 0;
		runToAddress = -1;
		runToScanline = -1;
		stepOverAddress = -1;
		executedCycles = 1;
		executedInstructions = 0;
		executedScanlines = 0;
		Arrays.fill(stackSources, -1);
		breakpointHit = null;
		breakpointMessage = null;
		breakpointVariables.clear();
		interruptedAddresses.clear();
		interruptedStackAddresses.clear();
		lastVAwriteDuringInterrupt = false;
		clearTrace();
		fireChangeOccurred(true);
		fireReset();
		fireBreakpointHitCleared();
	}

	/**
	 * Runs instructions until the cycle budget is used or a suspension takes effect, subtracting
	 * each instruction's cycles and returning the remainder, which is 0 or less when the budget
	 * was spent. While suspended nothing runs and 0 is returned after a 1 ms sleep.
	 */
	@Override
	public int execute(int cycles) {
		// Until the cartridge is enabled the debugger detaches its hooks, so the startup code runs
		// without breakpoints, coverage or tracking.
		if (!biosSkipped && !isCartridgeEnabled()) {
			super.setDebugger(null);
			super.removePortListener(portListener);
			removeSystemEventListener(this);
			// super.execute(0) returns minus the cycles used, so i counts down from one second of
			// cycles; as || binds after &&, the loop runs while time remains with the cartridge
			// off, or while the PC is in RAM. Frame-end events are still fired on each VBlank
			// rising edge.
			for (int i = getCyclesPerSecond(); i > 0 && !isCartridgeEnabled() || isRAMaddress(getPC()); i += super
					.execute(0)) {
				if (!wasVBlank && isVBlank()) {
					fireFrameFinished();
				}
				wasVBlank = isVBlank();
			}
			// No further instructions run in this call; the hooks are reattached only once the
			// cartridge is enabled.
			cycles = 0;
			if (!isCartridgeEnabled()) {
				return 0;
			}
			super.setDebugger(this);
			super.addPortListener(portListener);
			addSystemEventListener(this);
			prevScanline = getScanline();
			address = mapToRomAddress(getPC());
			fireChangeOccurred(true);
			biosSkipped = true;
		} else if (!isSuspended()) {
			// Update GUI
			if (address < 0) {
				// An unmapped address sets the stamp to 0, so the first suspension at a mapped
				// address refreshes at once; otherwise running refreshes are limited to one per
				// 100 ms.
				lastGUIupdate = 0;
			} else if (System.currentTimeMillis() - lastGUIupdate >= 100) {
				fireChangeOccurred(true);
				lastGUIupdate = System.currentTimeMillis();
			}
		}
		while (cycles > 0) {
			// Each address is announced as execution arrives there (below), the first one here.
			if (executedInstructions == 0 && !isSuspended()) {
				fireChangeOccurred(false);
			}
			if (isSuspended()) {
				// Update address
				address = mapToRomAddress(getPC());

				// Refresh GUI
				if (address >= 0 && lastGUIupdate == 0) {
					fireChangeOccurred(true);
					lastGUIupdate = System.currentTimeMillis();
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException ex) {
				}
				return 0;
			}

			// Interrupt state before the instruction and tmpPrevSP = -1 let the entry check below
			// see whether this instruction touched the stack while disabling interrupts.
			boolean wasIEnabled = isInterruptsEnabled();
			tmpPrevSP = -1;
			int nCycles = -super.execute(0);
			cycles -= nCycles;
			// The trace is updated before address changes, so it records the instruction just
			// executed.
			updateTrace();
			int pc = getPC();
			address = mapToRomAddress(pc);
			executedCycles += nCycles;
			executedInstructions++;
			if (isHalted()) {
				haltedOnScanline = true;
			}
			int scanline = getScanline();
			// On a new scanline the polling count and halt flag restart, the scanline total grows,
			// and frame end and the advanceFrame target are checked.
			if (scanline != prevScanline) {
				// a scanline without halting or polling counts as fully used
				if (!haltedOnScanline && readsOnScanline < READS_PER_SCANLINE) {
					// Five registrations saturate the counter of the scanline just entered.
					for (int i = 0; i < READS_PER_SCANLINE; i++) {
						registerWriteOnScanline(scanline);
					}
				}
				readsOnScanline = 0;
				haltedOnScanline = false;
				executedScanlines++;
				// A drop to a lower scanline means the frame wrapped, so the previous scanline
				// becomes the lines-per-frame divisor.
				if (scanline < prevScanline) {
					lastScanline = prevScanline;
				}
				if (!wasVBlank && isVBlank()) {
					handleFrameFinished();
				}
				if (scanline == runToScanline) {
					suspend();
				}
				wasVBlank = isVBlank();
			}
			prevScanline = scanline;
			// An interrupt is taken when the instruction accessed the stack, interrupts went from
			// enabled to disabled, and the PC is now at an interrupt address.
			if (tmpPrevSP >= 0 && wasIEnabled && !isInterruptsEnabled() && isInterruptAddress(pc)) {
				handleInterruptTaken(pc);
			}
			// Listeners learn the new address before anything can suspend on it, so a stop shows
			// the frame that was entered.
			fireChangeOccurred(false);
			// Only execution breakpoints fire here, as watchpoints in the ROM map concern data
			// access; the first enabled one whose condition holds decides.
			for (Breakpoint bp : getROMbreakpoints(address)) {
				if (isBreakpointEnabled(bp) && isBreakpointConditionMet(bp) && !(bp instanceof Watchpoint)) {
					setBreakpointHit(bp, "Line Breakpoint hit", bp.isSuspend());
					break;
				}
			}
			// step over ends when execution lands shortly after the stepped-over instruction
			if (isStepping() || address == runToAddress
					|| (stepOverAddress >= 0 && address > stepOverAddress && address - stepOverAddress <= 5)
					|| suspendOnNextMappedLine) {
				// Stepping over a 3-byte call at 0x0200 stops on the return at 0x0203, three bytes
				// past it; stepping, a run-to target or a deferred mapped-line request also
				// suspends here.
				suspend();
			}
		}
		return cycles;
	}

	private boolean isStepping() {
		return stepping && address >= 0;
	}

	/**
	 * True when the assembler source map has a file for the ROM address; false when no map is
	 * loaded.
	 */
	private static boolean isSourceMapped(int addr) {
		SourceMap map = Z80Disassembler.getSourceMap();
		if (map != null) {
			if (map.getFileROM(addr) != null) {
				// Source code for line exists
				return true;
			}
		}
		return false;
	}

	/**
	 * -2 marks trace entries not yet filled since the last reset.
	 */
	private void clearTrace() {
		trace.fill(-2);
	}

	private void updateTrace() {
		trace.add(getAddress());
	}

	public CyclicIntBuffer getTrace() {
		return trace;
	}

	/**
	 * The breakpoint's message expression, compiled and cached on first use, replaces the given
	 * text when present. Only suspending hits are recorded and stop execution, appended to an
	 * earlier error as "error - message"; every hit is reported to listeners with the RAM PC for
	 * code running in RAM, otherwise the ROM-mapped address.
	 */
	private void setBreakpointHit(Breakpoint bp, String message, boolean suspend) {
		Expression msg = breakpointMessages.get(bp);
		if (msg == null && !bp.getMessage().isEmpty()) {
			try {
				msg = new ConcatenatedExpression(bp.getMessage(), getTokenizer()).optimize(getVariables(), functions);
				breakpointMessages.put(bp, msg);
			} catch (ParseException ex) {
				// On a compile error the error text is kept and the given text is used instead.
				breakpointMessage = ex.getMessage();
				breakpointConditions.remove(bp);
			} catch (UnknownVariableException ex) {
				breakpointMessage = ex.getMessage();
				breakpointConditions.remove(bp);
			}
		}
		if (msg != null) {
			message = msg.getValueString(getVariables(), functions);
		}
		if (suspend) {
			breakpointHit = bp;
			if (breakpointMessage != null) {
				breakpointMessage += " - " + message;
			} else {
				breakpointMessage = message;
			}
			suspend();
		}
		fireBreakpointHit(isRAMaddress(getPrevPC()) ? getPrevPC() : getAddress(), message);
	}

	public Breakpoint getBreakpointHit() {
		return breakpointHit;
	}

	public boolean isBreakpointHit() {
		return breakpointHit != null;
	}

	public String getBreakpointMessage() {
		return breakpointMessage;
	}

	public int getExecutedCycles() {
		return executedCycles;
	}

	public int getExecutedInstructions() {
		return executedInstructions;
	}

	public int getExecutedScanlines() {
		return executedScanlines;
	}

	public Map<List<Symbols.Symbol>> getSymbols() {
		return symbols;
	}

	/**
	 * Replaces the symbol table used for watchpoint messages and returns it.
	 */
	public Map<List<Symbols.Symbol>> loadSymbols(File file) {
		return symbols = Symbols.loadSymbols(file);
	}

	/**
	 * Layout: signature, one version byte, then gzip data holding a little-endian header of ROM
	 * size, touched count, sum and maximum followed by the three RAM totals (44 bytes), the ROM
	 * and RAM exclusion bit sets, then the ROM and RAM counts as 8-byte values. A missing file is
	 * ignored; other failures are printed.
	 */
	public void loadCoverage(File file) {
		try {
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
			byte[] sigBuffer = new byte[COVERAGE_DATA_SIGNATURE.length()];
			in.read(sigBuffer);
			if (!COVERAGE_DATA_SIGNATURE.equals(new String(sigBuffer))) {
				in.close();
				throw new UnsupportedOperationException("Invalid signature!");
			}
			int version = in.read();
			if (version < COVERAGE_DATA_MIN_VERSION || version > COVERAGE_DATA_VERSION) {
				in.close();
				throw new UnsupportedOperationException("Invalid version number!");
			}
			GZIPInputStream gzipIn = new GZIPInputStream(in);
			byte[] buffer = IOUtilities.toByteArray(gzipIn);
			gzipIn.close();

			// Turning recording off, clearing and turning it on again discards the old arrays and
			// allocates fresh zeroed ones; the previous setting is then restored while the arrays
			// are kept.
			boolean previouseRecordCoverage = recordCoverage;
			setRecordCoverage(false);
			clearCoverageData();
			setRecordCoverage(true);
			setRecordCoverage(previouseRecordCoverage);
			ByteBuffer b = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
			int size = b.getInt();
			// The file must belong to a ROM of the same size.
			if (size != coverage.length) {
				throw new UnsupportedOperationException("Invalid size!");
			}
			numCoverage = b.getInt();
			sumCoverage = b.getLong();
			maxCoverage = b.getLong();
			numRamCoverage = b.getInt();
			sumRamCoverage = b.getLong();
			maxRamCoverage = b.getLong();
			// Bits are stored most significant first: bit j of byte i is offset i * 8 + (j ^ 7),
			// so 0x80 in byte 1 marks offset 8. The RAM bits are read into a buffer of the same
			// length.
			byte[] flags = new byte[coverageExclude.size() / 8];
			b.get(flags);
			coverageExclude.clear();
			for (int i = 0; i < flags.length; i++) {
				for (int j = 0; j < 8; j++) {
					coverageExclude.set(i * 8 + (j ^ 7), (flags[i] & 1 << j) != 0);
				}
			}
			b.get(flags);
			ramCoverageExclude.clear();
			for (int i = 0; i < flags.length; i++) {
				for (int j = 0; j < 8; j++) {
					ramCoverageExclude.set(i * 8 + (j ^ 7), (flags[i] & 1 << j) != 0);
				}
			}
			LongBuffer coverageBuffer = b.asLongBuffer();
			coverageBuffer.get(coverage);
			coverageBuffer.get(ramCoverage);
		} catch (FileNotFoundException ex) {
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Writes the layout read by loadCoverage; without ROM coverage the file is deleted instead.
	 */
	public void saveCoverage(File file) {
		if (numCoverage > 0) {
			try {
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
				out.write(COVERAGE_DATA_SIGNATURE.getBytes());
				out.write(COVERAGE_DATA_VERSION);
				GZIPOutputStream gzipOut = new GZIPOutputStream(out);
				// One buffer is sized for all counts; after the header is written it is rewound
				// and reused from position 0 for the counts, which fill it exactly.
				ByteBuffer buffer = ByteBuffer.allocate((coverage.length + ramCoverage.length) * 8)
						.order(ByteOrder.LITTLE_ENDIAN);
				buffer.putInt(coverage.length);
				buffer.putInt(numCoverage);
				buffer.putLong(sumCoverage);
				buffer.putLong(maxCoverage);
				buffer.putInt(numRamCoverage);
				buffer.putLong(sumRamCoverage);
				buffer.putLong(maxRamCoverage);
				gzipOut.write(buffer.array(), 0, buffer.position());
				buffer.rewind();
				byte[] flags = new byte[coverageExclude.size() / 8];
				for (int i = 0; i < coverageExclude.size(); i++) {
					if (coverageExclude.get(i)) {
						// Offset 9 sets 1 << (1 ^ 7) = 0x40 in byte 1.
						flags[i / 8] |= 1 << ((i & 7) ^ 7);
					}
				}
				gzipOut.write(flags);
				Arrays.fill(flags, (byte) 0);
				for (int i = 0; i < ramCoverageExclude.size(); i++) {
					if (ramCoverageExclude.get(i)) {
						flags[i / 8] |= 1 << ((i & 7) ^ 7);
					}
				}
				gzipOut.write(flags);
				LongBuffer coverageBuffer = buffer.asLongBuffer();
				coverageBuffer.put(coverage);
				coverageBuffer.put(ramCoverage);
				gzipOut.write(buffer.array());
				gzipOut.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			file.delete();
		}
	}

	/**
	 * Retries each invalid breakpoint; a rebuilt one replaces it at the same list index in its
	 * stored location, ROM when none is stored, and the breakpoint window is refreshed once at the
	 * end.
	 */
	public void recreateInvalidBreakpoints() {
		boolean rebuilt = false;
		for (int i = 0; i < breakpoints.size(); i++) {
			Breakpoint bp = breakpoints.get(i);
			if (bp instanceof InvalidBreakpoint) {
				InvalidBreakpoint invalidBP = (InvalidBreakpoint) bp;
				Breakpoint newBP = invalidBP.recreate(breakpointAddressEvaluator);
				if (newBP != bp) {
					String loc = (String) invalidBP.getAttributes().get("location");
					removeBreakpoint(invalidBP);
					if ("port".equals(loc)) {
						addPortBreakpoint(i, newBP);
					} else if ("ram".equals(loc)) {
						addRAMbreakpoint(i, newBP);
					} else if ("vram".equals(loc)) {
						addVRAMbreakpoint(i, newBP);
					} else if ("sram".equals(loc)) {
						addSRAMbreakpoint(i, newBP);
					} else if ("rom".equals(loc) || loc == null) {
						addROMbreakpoint(i, newBP);
					} else {
						addMemoryLocationBreakpoint(loc, i, newBP);
					}
					rebuilt = true;
				}
			}
		}
		if (rebuilt) {
			BreakpointWindow.update();
		}
	}

	/**
	 * Error breakpoint settings come from the application properties, keyed by the wrapped
	 * system's class name and the error code. Current breakpoints are cleared, then each line of
	 * space-separated key=value tokens is decoded with %20 and %3d restored to space and '=';
	 * tokens without exactly one '=' are ignored, and a failing line is printed and skipped.
	 */
	public void loadBreakpoints(File file) {
		Properties props = Emulicious.getProperties();
		String prefix = getDecoratedSystem().getClass().getSimpleName();
		int[] errorCodes = getErrorCodes();
		for (int i = 0; i < errorBreakpointEnabled.length; i++) {
			int errorCode = errorCodes[i];
			errorBreakpointEnabled[i] = Boolean
					.parseBoolean(props.getProperty(prefix + "ErrorBreakpointEnabled" + errorCode));
			errorBreakpointCondition[i] = props.getProperty(prefix + "ErrorBreakpointCondition" + errorCode);
		}

		clearBreakpoints();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				try {
					HashMap<String, String> attributes = new HashMap<String, String>();
					for (String token : line.split(" ")) {
						String[] kvp = token.split("=");
						if (kvp.length == 2) {
							attributes.put(kvp[0], kvp[1].replace("%20", " ").replace("%3d", "="));
						}
					}
					Breakpoint bp = Breakpoint.create(attributes, breakpointAddressEvaluator);
					// Invalid breakpoints are kept in the list so recreateInvalidBreakpoints can
					// retry them; a missing location means ROM.
					if (bp instanceof InvalidBreakpoint) {
						breakpoints.add(bp);
					} else if (bp != null) {
						String loc = (String) attributes.get("location");
						if ("port".equals(loc)) {
							addPortBreakpoint(bp);
						} else if ("ram".equals(loc)) {
							addRAMbreakpoint(bp);
						} else if ("vram".equals(loc)) {
							addVRAMbreakpoint(bp);
						} else if ("sram".equals(loc)) {
							addSRAMbreakpoint(bp);
						} else if ("rom".equals(loc) || loc == null) {
							addROMbreakpoint(bp);
						} else {
							addMemoryLocationBreakpoint(loc, bp);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			reader.close();
		} catch (FileNotFoundException ex) {
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Error settings are stored only for codes that have a label. Each breakpoint is written in
	 * its text form; watchpoints add their location, while execution breakpoints omit it and load
	 * back into ROM. An empty list deletes the file.
	 */
	public void saveBreakpoints(File file) {
		Properties props = Emulicious.getProperties();
		String prefix = getDecoratedSystem().getClass().getSimpleName();
		int[] errorCodes = getErrorCodes();
		for (int i = 0; i < errorBreakpointEnabled.length; i++) {
			int errorCode = errorCodes[i];
			String errorLabel = Emulicious.getErrorBreakpointLabel(getDecoratedSystem(), i);
			if (errorLabel != null) {
				props.setProperty(prefix + "ErrorBreakpointEnabled" + errorCode,
						Boolean.toString(errorBreakpointEnabled[i]));
				props.setProperty(prefix + "ErrorBreakpointCondition" + errorCode, getErrorBreakpointCondition(i));
			}
		}

		Collection<Breakpoint> breakpoints = getBreakpoints();
		if (!breakpoints.isEmpty()) {
			try {
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
				for (Breakpoint bp : breakpoints) {
					try {
						out.println(bp + (bp instanceof Watchpoint ? " location=" + locationToString(bp) : ""));
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
				out.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			file.delete();
		}
	}

	/**
	 * The fixed maps are checked before named locations; null and invalid breakpoints give an
	 * empty string, and a breakpoint held by no map throws IllegalArgumentException.
	 */
	public final String locationToString(Breakpoint bp) {
		if (bp == null || bp instanceof InvalidBreakpoint) {
			return "";
		} else if (isPortBreakpoint(bp)) {
			return "port";
		} else if (isROMbreakpoint(bp)) {
			return "rom";
		} else if (isRAMbreakpoint(bp)) {
			return "ram";
		} else if (isVRAMbreakpoint(bp)) {
			return "vram";
		} else if (isSRAMbreakpoint(bp)) {
			return "sram";
		} else {
			for (String location : memoryLocationBreakpoints.keySet()) {
				if (isMemoryLocationBreakpoint(location, bp)) {
					return location;
				}
			}
		}
		throw new IllegalArgumentException("Location of breakpoint is unknown: " + bp);
	}

	@Override
	public void memoryChanged(int addr) {
		fireMemoryChanged(addr);

	}

	/**
	 * Code -1 reports a read of uninitialized memory at dst; other codes go to the error
	 * breakpoints.
	 */
	@Override
	public void errorOccurred(int code, int dst) {
		if (code == -1) {
			handleReadUninitializedMemory(dst, getByte(dst));
		} else {
			handleErrorBreakpoint(code, dst);
		}
	}

	/**
	 * After an interrupt that last wrote the VRAM address register, a VRAM access outside
	 * interrupts stops if the register differs from its value at interrupt entry; otherwise the
	 * read watchpoints of the VRAM map are checked.
	 */
	@Override
	public void vramRead(int addr, int value) {
		if (isInterruptBreakpointEnabled()) {
			if (isInterruptBreakpointConditionMet()) {
				if (!isExecutingInterrupt()) {
					if (lastVAwriteDuringInterrupt) {
						if (getVRAMaddress() != interruptedVA) {
							setBreakpointHit(NULL_BREAKPOINT, String.format(
									"Inconsistent state after interrupt: VRAM address changed from %04X to %04X",
									interruptedVA, getVRAMaddress()), true);
							return;
						}
					}
				}
			}
		}
		for (Breakpoint bp : getVRAMbreakpoints(addr)) {
			if (bp instanceof Watchpoint) {
				if (isBreakpointEnabled(bp)) {
					if (((Watchpoint) bp).isRead()) {
						if (handleVRAMreadWatchpoint((Watchpoint) bp, addr, value)) {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Same consistency check as vramRead, followed by the write watchpoints of the VRAM map.
	 */
	@Override
	public void vramWrite(int addr, int oldValue, int value) {
		if (isInterruptBreakpointEnabled()) {
			if (isInterruptBreakpointConditionMet()) {
				if (!isExecutingInterrupt()) {
					if (lastVAwriteDuringInterrupt) {
						if (getVRAMaddress() != interruptedVA) {
							setBreakpointHit(NULL_BREAKPOINT, String.format(
									"Inconsistent state after interrupt: VRAM address changed from %04X to %04X",
									interruptedVA, getVRAMaddress()), true);
							return;
						}
					}
				}
			}
		}
		for (Breakpoint bp : getVRAMbreakpoints(addr)) {
			if (bp instanceof Watchpoint) {
				if (isBreakpointEnabled(bp)) {
					if (((Watchpoint) bp).isWrite()) {
						if (handleVRAMwriteWatchpoint((Watchpoint) bp, addr, oldValue, value)) {
							break;
						}
					}
				}
			}
		}

	}

	/**
	 * Records whether this VRAM address write happened inside an interrupt.
	 */
	@Override
	public void vramAddressWritten() {
		lastVAwriteDuringInterrupt = isExecutingInterrupt();
	}

	/**
	 * A VRAM address write cancelled inside an interrupt stops when interrupt checks are enabled
	 * and their condition holds.
	 */
	@Override
	public void vramAddressWriteCancelled() {
		if (isExecutingInterrupt() && isInterruptBreakpointEnabled() && isInterruptBreakpointConditionMet()) {
			setBreakpointHit(NULL_BREAKPOINT, "VRAM address write cancelled by interrupt", true);
		}
	}

	/**
	 * Same variable setup and wait as memory watchpoints; the old value comes from the caller.
	 */
	private final boolean handleVRAMwriteWatchpoint(Watchpoint bp, int addr, int oldValue, int value) {
		breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_ADDRESS, addr);
		breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_OLDVALUE, oldValue);
		breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_VALUE, value);
		if (bp.isWrite() && isBreakpointConditionMet(bp)) {
			setBreakpointHit(bp, String.format("Watchpoint hit: Writing %02X to VRAM at %s", value,
					vramAddressToString(addr)), bp.isSuspend());
			while (isSuspended()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					break;
				}
			}
			return true;
		}
		return false;

	}

	private final boolean handleVRAMreadWatchpoint(Watchpoint bp, int addr, int value) {
		breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_ADDRESS, addr);
		breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_OLDVALUE, value);
		breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_VALUE, value);
		if (bp.isRead() && isBreakpointConditionMet(bp)) {
			setBreakpointHit(bp,
					String.format("Watchpoint hit: Reading %02X from VRAM at %s", value, vramAddressToString(addr)),
					bp.isSuspend());
			while (isSuspended()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					break;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Named locations report their own writes here; the first firing watchpoint ends the checks.
	 */
	@Override
	public void memoryLocationWrite(String location, int addr, int oldValue, int value) {
		for (Breakpoint bp : getMemoryLocationBreakpoints(location, addr)) {
			if (bp instanceof Watchpoint) {
				if (isBreakpointEnabled(bp)) {
					if (((Watchpoint) bp).isWrite()) {
						if (handleWatchpointWrite((Watchpoint) bp, addr, oldValue, value)) {
							break;
						}
					}
				}
			}
		}
	}

	private final boolean handleWatchpointWrite(Watchpoint bp, int addr, int oldValue, int value) {
		breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_ADDRESS, addr);
		breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_OLDVALUE, oldValue);
		breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_VALUE, value);
		if (bp.isWrite() && isBreakpointConditionMet(bp)) {
			setBreakpointHit(bp, String.format("%s Watchpoint hit: Writing %02X to %X",
					locationToString(bp).toUpperCase(), value, addr), bp.isSuspend());
			while (isSuspended()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					break;
				}
			}
			return true;
		}
		return false;

	}

	/**
	 * Named locations report their own reads here; the first firing watchpoint ends the checks.
	 */
	@Override
	public void memoryLocationRead(String location, int addr, int value) {
		for (Breakpoint bp : getMemoryLocationBreakpoints(location, addr)) {
			if (bp instanceof Watchpoint) {
				if (isBreakpointEnabled(bp)) {
					if (((Watchpoint) bp).isRead()) {
						if (handleWatchpointRead((Watchpoint) bp, addr, value)) {
							break;
						}
					}
				}
			}
		}
	}

	private final boolean handleWatchpointRead(Watchpoint bp, int addr, int value) {
		breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_ADDRESS, addr);
		breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_OLDVALUE, value);
		breakpointVariables.put(VARIABLE_NAME_BREAKPOINT_VALUE, value);
		if (bp.isRead() && isBreakpointConditionMet(bp)) {
			setBreakpointHit(bp, String.format("%s Watchpoint hit: Reading %02X from %X",
					locationToString(bp).toUpperCase(), value, addr), bp.isSuspend());
			while (isSuspended()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					break;
				}
			}
			return true;
		}
		return false;

	}

	/**
	 * ROM addresses map to their physical offset. RAM addresses go through the RAM-to-ROM map when
	 * it knows them, with HRAM addresses passed unmapped for the system class tested here, else to
	 * the disassembler's RAM code address; SRAM likewise. Anything else yields -2.
	 */
	public int mapToRomAddress(int addr) {
		if (isROMaddress(addr)) {
			return mapAddress(addr);
		}
		if (isRAMaddress(addr)) {
			RamRomMap map = getRamRomMap();
			if (map != null) {
				int romAddr = map.toRomAddress(
						getDecoratedSystem() instanceof GameBoy && GameBoy.isHRAMaddress(addr) ? addr
								: mapAddress(addr));
				if (romAddr >= 0) {
					return romAddr;
				}
			}
			return Z80Disassembler.getRAMcodeAddress(mapAddress(addr));
		}
		if (isSRAMaddress(addr)) {
			return Z80Disassembler.getSRAMcodeAddress(mapAddress(addr));
		}
		return -2;
	}

	public int getAddress() {
		return address;
	}

	/**
	 * Keeps address in step with the PC after a register edit.
	 */
	@Override
	public void setAddress(int register, int value) {
		super.setAddress(register, value);
		address = mapToRomAddress(getPC());
	}

	/**
	 * Scans upward from SP for the first slot marked 0 by handleStackWrite and reads the
	 * little-endian word there: with 0xDFF2 marked and bytes 0x03 and 0x02, the result is the
	 * mapped address of 0x0203; -1 when none is marked.
	 */
	@Override
	public int getReturnAddress() {
		for (int i = getSP(); i + 1 < getMemoryLength(); i++) {
			if (getStackSource(i) == 0) {
				return mapToRomAddress(getByte(i + 1) << 8 | getByte(i));
			}
		}
		return -1;
	}

	@Override
	public void setMemoryAt(int address, int[] data) {
		super.setMemoryAt(address, data);
		fireChangeOccurred(true);
	}

	@Override
	public void setRegValue(int register, int value) {
		super.setRegValue(register, value);
		address = mapToRomAddress(getPC());
		fireChangeOccurred(true);
	}

	@Override
	public void setFlagSet(int reg, boolean flag) {
		super.setFlagSet(reg, flag);
		fireChangeOccurred(true);
	}

	/**
	 * Installing any other debugger detaches this one's event and port hooks and clears the
	 * suspended flag.
	 */
	@Override
	public void setDebugger(DebuggableSystem debugger) {
		if (debugger != this) {
			removeSystemEventListener(this);
			removePortListener(portListener);
			suspended = false;
		}
		super.setDebugger(debugger);
	}

	/**
	 * A named state snapshot for undo and redo; name and state are both required.
	 */
	private static class Action {
		private final String name;
		private final EmulatableSystem.State state;

		public Action(String name, EmulatableSystem.State state) {
			if (name == null || name.isEmpty()) {
				throw new IllegalArgumentException("name must not be null or empty");
			}
			if (state == null) {
				throw new IllegalArgumentException("state must not be null");
			}
			this.name = name;
			this.state = state;
		}

		public String getName() {
			return name;
		}

		public EmulatableSystem.State getState() {
			return state;
		}
	}

	/**
	 * Listeners are held in a list for adding and removing and in an array rebuilt on each change,
	 * which the fire methods iterate, so a change during dispatch does not affect the loop in
	 * progress.
	 */
	private final LinkedList<SystemListener> systemListenerList = new LinkedList<SystemListener>();
	private SystemListener[] systemListeners = new SystemListener[0];
	private final LinkedList<BreakpointListener> breakpointListenerList = new LinkedList<BreakpointListener>();
	private BreakpointListener[] breakpointListeners = new BreakpointListener[0];

	/**
	 * A new action clears redo; beyond SIZE_UNDO_STACK the oldest snapshot is dropped.
	 */
	private void addAction(Action action) {
		undoStack.push(action);
		redoStack.clear();
		if (undoStack.size() > SIZE_UNDO_STACK) {
			undoStack.removeLast();
		}
	}

	/**
	 * Undo and redo are available only while suspended.
	 */
	public boolean canUndo() {
		if (isSuspended() && !undoStack.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean canRedo() {
		if (isSuspended() && !redoStack.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The current state is saved on the redo stack under the same name before restoring, and
	 * setState then rebuilds the debugger state.
	 */
	public void undo() {
		if (canUndo()) {
			Action serial = undoStack.pop();
			redoStack.push(new Action(serial.getName(), getState().clone()));
			setState(serial.getState(), false);
		}
	}

	public void redo() {
		if (canRedo()) {
			Action serial = redoStack.pop();
			undoStack.push(new Action(serial.getName(), getState().clone()));
			setState(serial.getState(), false);
		}
	}

	/**
	 * The menu text includes the name of the action that would be undone.
	 */
	public String getUndoText() {
		return canUndo() ? "Undo " + undoStack.peek().getName() : "Undo";
	}

	public String getRedoText() {
		return canRedo() ? "Redo " + redoStack.peek().getName() : "Redo";
	}

	public final void fireReset() {
		for (SystemListener l : systemListeners) {
			l.reset();
		}
	}

	public final void fireChangeOccurred(boolean arg0) {
		for (SystemListener l : systemListeners) {
			l.changeOccurred(arg0);
		}
	}

	public final void fireMemoryChanged(int address) {
		for (SystemListener l : systemListeners) {
			l.memoryChanged(address);
		}
	}

	public final void fireStackReadOccurred(int saddr) {
		for (SystemListener l : systemListeners) {
			l.stackReadOccurred(saddr);
		}
	}

	public final void fireStackWriteOccurred(int saddr, int value) {
		for (SystemListener l : systemListeners) {
			l.stackWriteOccurred(saddr, value);
		}
	}

	public final void fireInterruptTaken(int pc) {
		for (SystemListener l : systemListeners) {
			l.interruptTaken(pc);
		}
	}

	public final void fireInterruptExited() {
		for (SystemListener l : systemListeners) {
			l.interruptExited();
		}
	}

	public final void fireFrameFinished() {
		for (SystemListener l : systemListeners) {
			l.frameFinished();
		}
	}

	public final void fireBreakpointHit(int pc, String reason) {
		for (BreakpointListener l : breakpointListeners) {
			l.breakpointHit(pc, reason);
		}
	}

	public final void fireBreakpointHitCleared() {
		for (BreakpointListener l : breakpointListeners) {
			l.breakpointHitCleared();
		}
	}

	/**
	 * A listener already registered is not added twice.
	 */
	public final void addSystemListener(SystemListener l) {
		if (!systemListenerList.contains(l)) {
			systemListenerList.add(l);
			systemListeners = systemListenerList.toArray(new SystemListener[systemListenerList.size()]);
		}
	}

	public final void removeSystemListener(SystemListener l) {
		if (systemListenerList.remove(l)) {
			systemListeners = systemListenerList.toArray(new SystemListener[systemListenerList.size()]);
		}
	}

	public final void addBreakpointListener(BreakpointListener l) {
		if (!breakpointListenerList.contains(l)) {
			breakpointListenerList.add(l);
			breakpointListeners = breakpointListenerList.toArray(new BreakpointListener[breakpointListenerList.size()]);
		}
	}

	public final void removeBreakpointListener(BreakpointListener l) {
		if (breakpointListenerList.remove(l)) {
			breakpointListeners = breakpointListenerList
					.toArray(new BreakpointListener[breakpointListenerList.size()]);
		}
	}
}
