/*
 * Bridges a Debug Adapter Protocol client to the emulator's debugger: protocol requests arrive
 * through the overridden AbstractDebugAdapter methods, and emulator state changes arrive through
 * changeOccurred as a SystemListener. A single instance is created by create() and holds the
 * Debugger and SystemDebugger passed to setDebugger() in static fields. launch() or attach() must
 * run start() before breakpoints, stepping or variables do anything useful. When the loaded source
 * map is a CSourceMap, a CDB symbol file is parsed so frames, locals, evaluation and stepping work
 * at the C level through the CExpression tree. Every variables reference handed to the client
 * comes from one counter and is resolved back through the paired maps below.
 */
package platform.debugger;

import dap.AbstractDebugAdapter;
import dap.DebugAdapter;
import dap.DebugAdapter.AbstractCapabilities;
import dap.messages.events.StoppedEvent.Reason;
import dap.messages.requests.EvaluateRequest.Context;
import dap.messages.requests.InitializeRequest;
import dap.messages.requests.VariablesRequest.Filter;
import dap.types.DebugThread;
import dap.types.EvaluateResult;
import dap.types.Scope;
import dap.types.Scope.PresentationHint;
import dap.types.Source;
import dap.types.SourceBreakpoint;
import dap.types.SourceResult;
import dap.types.StackFrame;
import dap.types.StackFrameFormat;
import dap.types.SteppingGranularity;
import dap.types.ValueFormat;
import dap.types.Variable;

import disassembler.CSourceMap;
import disassembler.Z80Disassembler;

import expressions.ParseException;
import expressions.UnknownVariableException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import platform.Emulicious;

import sdcc.CDBParser;
import sdcc.cdb.LinkerCRecord;
import sdcc.cdb.LinkerSymbolEndRecord;
import sdcc.cdb.LinkerSymbolRecord;
import sdcc.cdb.Record;
import sdcc.cdb.SymbolRecord;
import sdcc.cdb.TypeChainRecord;
import sdcc.cdb.TypeRecord;
import sdcc.cdb.TypeRecord.TypeMember;

import variables.Variables;

public class DAPDebugger extends AbstractDebugAdapter implements SystemDebugger.SystemListener
{
	/**
	 * The protocol needs threads, but the emulated CPU is reported as one thread with id 1, and
	 * every stopped and continued event uses this id.
	 */
	private static final int DUMMY_THREAD_ID = 1;
	private static final DebugThread[] DUMMY_THREAD = {new DebugThread(DUMMY_THREAD_ID, "Thread")};
	/**
	 * Source reference given to frames that have no source file, so the client fetches their text
	 * through getSource, which answers with the disassembly listing.
	 */
	private static final int SOURCE_REFERENCE_DISASSEMBLY = 1;
	/**
	 * Fixed variables references for the register scope and for expanding a non-C evaluate result;
	 * dynamic references start at 1, so the counter would need about a million allocations before
	 * it reached these values.
	 */
	private static final int SCOPE_REGISTERS = 1000000;
	private static final int SCOPE_EVALUATE = 1000001;
	private static final StackFrame[] NO_STACK_FRAMES = new StackFrame[] {};
	private static final dap.types.Breakpoint[] NO_BREAKPOINTS = new dap.types.Breakpoint[] {};
	private static final Variable[] NO_VARIABLES = new Variable[] {};
	
	/**
	 * Shared by the static helpers and by the instance, and replaced by setDebugger whenever the
	 * emulator opens or closes a debugger; many request handlers return empty results while they
	 * are null.
	 */
	private static Debugger debugger;
	private static SystemDebugger systemDebugger;
	
	/**
	 * Only one adapter exists at a time: create() makes it once, and dispose() closes it and
	 * clears it so a later create() builds a new one.
	 */
	private static DAPDebugger instance;
	
	/**
	 * True when the session began through launch() rather than attach(); disconnect uses it to
	 * unload the ROM it opened.
	 */
	private boolean launched;
	/**
	 * True only while launch() runs. It is volatile, so a write made on one thread is seen when
	 * setDebugger and sendStoppedEvent read it on another.
	 */
	private volatile boolean launching;
	/**
	 * Internal line and column numbers are zero-based; these flags from the initialize request say
	 * whether the client counts from 1.
	 */
	private boolean clientLinesStartAt1;
	private boolean clientColumnsStartAt1;
	/**
	 * Suspension state seen at the last change notification; changeOccurred compares it with the
	 * current state to send one stopped event per suspension and one continued event per resume
	 * that the client did not ask for.
	 */
	private boolean wasSuspended;
	
	// C debugging
	private boolean cDebugging;
	/**
	 * Global C symbols keyed by their CDB name without the leading underscore, and the same
	 * symbols keyed by their mapped start address once a linker record supplies one.
	 */
	private final Map<String, CSymbol> cGlobals = new HashMap<>();
	private final Map<Integer, CSymbol> cGlobalsByAddress = new HashMap<>();
	/**
	 * Struct members from CDB type records, keyed by struct name; CStructField and
	 * CExpression.getVariables look up field offsets and types here.
	 */
	private final Map<String, List<TypeMember>> cStructMembers = new HashMap<>();
	/**
	 * Locals of each function keyed by the text after the 'L' of their scope, and C block levels
	 * keyed by the end address of a linker C record.
	 */
	private final Map<String, List<CSymbol>> cLocals = new HashMap<>();
	private final Map<Integer, Integer> cLevels = new HashMap<>();
	/**
	 * C step-over state: set by stepOverC and consumed by changeOccurred, which keeps stepping
	 * until the line changes, then steps out of any C function that was entered.
	 */
	private boolean cStepOver;
	/**
	 * Set when stepOutC ran to a function's end address, so the next suspension executes one more
	 * instruction before being reported.
	 */
	private boolean cStepOnceMore;
	/**
	 * Line a C step-over started on; it is -1 after the step-over finishes, so later suspensions
	 * no longer match it.
	 */
	private int cStepOverLine;
	/**
	 * Number of filtered C frames when step-out began, or 0 when no step-out is running; while the
	 * depth stays at or above it, changeOccurred keeps issuing stepReturn.
	 */
	private int cStepOutDepth;
	
	/**
	 * Two-way mapping between expandable C expressions (arrays and structs) and their variables
	 * references, plus the frame pointer each reference is evaluated against; keys rely on the
	 * equals and hashCode of the CExpression subclasses.
	 */
	private final Map<CExpression, Integer> cStructuredVariableReferences = new HashMap<>();
	private final Map<Integer, CExpression> cStructuredVariables = new HashMap<>();
	private final Map<Integer, Integer> cStructuredVariableStackFrameAddresses = new HashMap<>();
	
	/**
	 * C local scopes keyed by "scope name@frame pointer", so one function shown at two frame
	 * pointers gets two references.
	 */
	private final Map<String, Integer> cScopeReferences = new HashMap<>();
	private final Map<Integer, CScope> cScopes = new HashMap<>();
	
	/**
	 * Breakpoints last set for the disassembly view and for each source path; they are kept
	 * because setBreakpoints clears every emulator breakpoint and must add back those of the other
	 * sources.
	 */
	private SourceBreakpoint[] disassemblyBreakpoints = new SourceBreakpoint[] {};
	private int[] disassemblyBreakpointLines = new int[] {};
	private final Map<String, SourceBreakpoint[]> sourceBreakpoints = new HashMap<>();
	private final Map<String, int[]> breakpointLines = new HashMap<>();
	
	/**
	 * Source of every dynamic variables reference. The maps below pair each reference with what it
	 * stands for, and clearVariableReferences resets them all together.
	 */
	private int variableRefCounter;
	private final Map<Integer, Integer> stackFrameReferences = new HashMap<>();
	private final Map<Integer, Integer> stackFrameBackReferences = new HashMap<>();
	/**
	 * Keyed by array identity, because Java arrays do not override equals or hashCode, so only the
	 * same array object gets its earlier reference back.
	 */
	private final Map<variables.Variable[], Integer> systemVariablesReferences = new HashMap<>();
	private final Map<Integer, variables.Variable[]> systemVariablesBackReferences = new HashMap<>();
	
	/**
	 * Only the most recent non-C expression is kept; expanding SCOPE_EVALUATE re-reads it.
	 */
	private String evaluateExpression;
	
	/**
	 * Only evaluate-for-hovers is enabled, so hovering in the client sends evaluate requests with
	 * the HOVER context.
	 */
	private final DebugAdapter.Capabilities capabilities = new AbstractCapabilities()
	{
		@Override
		public boolean supportsEvaluateForHovers()
		{
			return true;
		}
	};
	
	private DAPDebugger(int port) throws IOException
	{
		super(port);
	}
	
	public static void create(int port) throws IOException
	{
		// Repeated calls keep the first instance, and the port of a later call is ignored.
		if (instance == null)
		{
			instance = new DAPDebugger(port);
		}
	}
	
	public static void dispose()
	{
		if (instance != null)
		{
			// The listener is removed from the current system so the closed adapter no longer
			// receives change notifications.
			instance.close();
			if (systemDebugger != null)
			{
				systemDebugger.removeSystemListener(instance);
			}
		}
		instance = null;
	}
	
	public static void setDebugger(Debugger debugger, SystemDebugger systemDebugger)
	{
		if (instance != null)
		{
			if (DAPDebugger.systemDebugger != null)
			{
				DAPDebugger.systemDebugger.removeSystemListener(instance);
			}
			// A new system arriving during launch is suspended so that launch can decide whether
			// to stop on entry. Outside launch, the client is told the session has ended when the
			// debugger it was using goes away or changes; a debugger opened by attach starts one.
			if (instance.launching && systemDebugger != null)
			{
				systemDebugger.suspend();
			}
			else if (!instance.launching && DAPDebugger.debugger != null)
			{
				// The system reference is updated even when no instance exists, so a later
				// create() and start() see the current debugger.
				instance.sendTerminatedEvent();
			}
		}
		DAPDebugger.debugger = debugger;
		DAPDebugger.systemDebugger = systemDebugger;
	}
	
	public static boolean isTailCall(int address, int bank)
	{
		// Any address that is the linked start of a known C global counts as a tail call while C
		// debugging is active; the bank argument is not consulted.
		if (instance != null && instance.cDebugging)
		{
			if (instance.cGlobalsByAddress.containsKey(address))
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void sendStoppedEvent(Reason reason, int threadId)
	{
		// During launch only the ENTRY stop reaches the client, and in C mode no stop is reported
		// while execution is outside any mapped source file.
		if ((!launching || reason == Reason.ENTRY) &&
			(!cDebugging || debugger.getCurrentFile() != null))
		{
			super.sendStoppedEvent(reason, threadId);
		}
	}
	
	private void sendStoppedEvent(Reason reason)
	{
		sendStoppedEvent(reason, DUMMY_THREAD_ID);
	}
	
	private void sendContinuedEvent()
	{
		sendContinuedEvent(DUMMY_THREAD_ID);
	}
	
	@Override
	public DebugAdapter.Capabilities initialize(InitializeRequest request)
	{
		// The client's numbering base is recorded before any line is converted; toClientLine and
		// fromClientLine depend on it.
		clientLinesStartAt1 = request.isLinesStartAt1();
		clientColumnsStartAt1 = request.isColumnsStartAt1();
		
		// Send the initialized event asynchronously after a short delay
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(1L);
				}
				catch (InterruptedException e)
				{
				}
				sendInitializedEvent();
			}
		}).start();
		
		return capabilities;
	}
	
	private int toClientLine(int line)
	{
		return clientLinesStartAt1 ? line + 1 : line;
	}
	
	private int toClientColumn(int column)
	{
		return clientColumnsStartAt1 ? column + 1 : column;
	}
	
	private int fromClientLine(int line)
	{
		return clientLinesStartAt1 ? line - 1 : line;
	}
	
	@SuppressWarnings("unused")
	private int fromClientColumn(int column)
	{
		return clientColumnsStartAt1 ? column - 1 : column;
	}
	
	@Override
	public void disconnect(boolean restart, Boolean terminateDebuggee)
	{
		// Only undoes the session settings if a debugger is present; the ROM is unloaded for
		// launched sessions, or when the client explicitly passes true for terminateDebuggee,
		// while a null flag counts as false.
		if (debugger != null)
		{
			debugger.setDisableBringToTopUponSuspend(false);
			systemDebugger.setSuspendOnMappedLinesOnly(false);
			systemDebugger.removeSystemListener(this);
			Debugger.setDAPdebugging(false);
			Debugger.setForceLoadSources(false);
			if (launched || terminateDebuggee != null && terminateDebuggee)
			{
				Emulicious.unloadROM();
			}
		}
	}
	
	@Override
	public String launch(boolean noDebug, Map<String, String> arguments)
	{
		// While launching is true, a system arriving through setDebugger is suspended and only the
		// ENTRY stop is sent, so start() can decide whether to resume.
		launching = true;
		
		// The "program" argument must be present, since fixWSLpath calls startsWith on it; a
		// missing "stopOnEntry" parses as false.
		File file = new File(fixWSLpath(arguments.get("program")));
		Debugger.setDAPdebugging(true);
		Debugger.setForceLoadSources(true);
		Emulicious.openFile(file, noDebug, !noDebug);
		start(Boolean.parseBoolean(arguments.get("stopOnEntry")), true);
		
		launching = false;
		return null;
	}
	
	private static String fixWSLpath(String path)
	{
		// Example: "/mnt/c/games/x.gb" that does not exist becomes "c:/games/x.gb" if that file
		// exists; otherwise the path is returned unchanged.
		if (path.startsWith("/mnt/") && !new File(path).exists())
		{
			String wslPath = path.replaceFirst("/mnt/(.)/", "$1:/");
			if (new File(wslPath).exists())
			{
				path = wslPath;
			}
		}
		return path;
	}
	
	@Override
	public void attach(Map<String, String> arguments)
	{
		// Attach opens the debugger without loading a program, and start() is told not to resume
		// and that the session was not launched.
		Debugger.setDAPdebugging(true);
		Debugger.setForceLoadSources(true);
		Emulicious.openDebugger(true);
		start(false, false);
	}
	
	private void start(boolean stopOnEntry, boolean launchedRequest)
	{
		// Nothing is set up when no system is present, so a later request finds launched false and
		// empty breakpoint state.
		if (systemDebugger != null)
		{
			systemDebugger.addSystemListener(this);
			launched = launchedRequest;
			
			// load sources, even if not using source-level debugging
			debugger.linesToString();
			
			// C mode is chosen from the source map type, and the CDB symbols are parsed before
			// suspension is limited to mapped lines, because stepping and frame filtering depend
			// on them.
			cDebugging = Z80Disassembler.getSourceMap() instanceof CSourceMap;
			if (cDebugging)
			{
				parseSymbolsFromCDBfile();
			}
			
			systemDebugger.setSuspendOnMappedLinesOnly(cDebugging);
			
			// A launch without stopOnEntry resumes at once; if the emulator is still suspended
			// after that, the client gets the ENTRY stop, which the launching filter lets through.
			if (launchedRequest && !stopOnEntry)
			{
				systemDebugger.resume();
			}
			
			if (Debugger.isSuspended())
			{
				sendStoppedEvent(Reason.ENTRY);
			}
			
			// Recording the state here means the first changeOccurred only reports a real
			// transition.
			wasSuspended = Debugger.isSuspended();
			
			debugger.setDisableBringToTopUponSuspend(true);
			
			// Breakpoints and references from any earlier session are discarded; the client's
			// later setBreakpoints calls rebuild them.
			systemDebugger.clearBreakpoints();
			sourceBreakpoints.clear();
			breakpointLines.clear();
			disassemblyBreakpoints = new SourceBreakpoint[] {};
			disassemblyBreakpointLines = new int[] {};
			
			clearVariableReferences();
		}
	}
	
	private void clearVariableReferences()
	{
		cStructuredVariables.clear();
		cStructuredVariableReferences.clear();
		cStructuredVariableStackFrameAddresses.clear();
		cScopes.clear();
		cScopeReferences.clear();
		stackFrameReferences.clear();
		stackFrameBackReferences.clear();
		systemVariablesReferences.clear();
		systemVariablesBackReferences.clear();
		// Reference numbers restart at 1 whenever the maps are cleared, so references from a
		// previous session must not be used afterwards.
		variableRefCounter = 1;
	}
	
	private int createStackFrameReference(int index)
	{
		// A frame index keeps the same reference once assigned, so repeated scopes requests for
		// frame 0 return the same number.
		Integer ref = stackFrameReferences.get(index);
		if (ref != null)
		{
			stackFrameBackReferences.put(ref, index);
			return ref;
		}
		int variableRef = variableRefCounter++;
		stackFrameReferences.put(index, variableRef);
		stackFrameBackReferences.put(variableRef, index);
		return variableRef;
	}
	
	private int createSystemVariablesReference(variables.Variable[] variables)
	{
		// The reference is reused only when the identical array object comes back from the system
		// variables; a new array gets a new number.
		Integer ref = systemVariablesReferences.get(variables);
		if (ref != null)
		{
			systemVariablesBackReferences.put(ref, variables);
			return ref;
		}
		int variableRef = variableRefCounter++;
		systemVariablesReferences.put(variables, variableRef);
		systemVariablesBackReferences.put(variableRef, variables);
		return variableRef;
	}
	
	@Override
	public DebugThread[] getThreads()
	{
		// Every request therefore sees thread id 1, and the frames come from the emulated call
		// stack.
		return DUMMY_THREAD; // In Emulicious, the Thread and StackFrames represent the execution stack
	}
	
	@Override
	public boolean resume(int threadId)
	{
		// Clearing wasSuspended before resuming makes the next suspension count as a transition in
		// changeOccurred, and it means no continued event is sent for this client-requested
		// resume.
		wasSuspended = false;
		if (systemDebugger != null)
		{
			systemDebugger.resume();
			return true;
		}
		return false;
	}
	
	@Override
	public void pause(int threadId)
	{
		if (systemDebugger != null)
		{
			// The stopped event is sent at once rather than waiting for changeOccurred.
			systemDebugger.suspend();
			sendStoppedEvent(Reason.PAUSE, threadId);
		}
	}
	
	@Override
	public void next(int threadId, SteppingGranularity granularity)
	{
		wasSuspended = false;
		if (systemDebugger != null)
		{
			// In C mode a step-over runs instruction steps until the source line changes; see
			// stepOverC and changeOccurred.
			if (cDebugging)
			{
				stepOverC();
				return;
			}
			systemDebugger.stepOver();
		}
	}
	
	@Override
	public void stepIn(int threadId, SteppingGranularity granularity)
	{
		wasSuspended = false;
		if (systemDebugger != null)
		{
			// Stepping in is a single instruction step in both modes; in C mode changeOccurred may
			// keep stepping from leftover step-over or step-out state.
			systemDebugger.stepInto();
		}
	}
	
	@Override
	public void stepOut(int threadId, SteppingGranularity granularity)
	{
		wasSuspended = false;
		if (systemDebugger != null)
		{
			if (cDebugging)
			{
				stepOutC();
			}
			else
			{
				systemDebugger.stepReturn();
			}
		}
	}
	
	@Override
	public StackFrame[] getStackFrames(int threadId, int startFrame, int levels, StackFrameFormat format)
	{
		// Frames cannot be built without a debugger; in C mode nothing is shown while execution is
		// outside a mapped source file.
		if (debugger == null)
		{
			return NO_STACK_FRAMES;
		}
		
		Deque<Debugger.StackFrame> stackFrames = getCurrentStackFrames();
		File currentFile = debugger.getCurrentFile();
		
		if (cDebugging && currentFile == null)
		{
			return NO_STACK_FRAMES;
		}
		
		// With no recorded frames one synthetic frame is reported at the current line, using the
		// disassembly source when there is no current file.
		if (stackFrames.isEmpty())
		{
			return new StackFrame[] { new StackFrame(0, "Unknown", sourceForFile(currentFile), toClientLine(debugger.getCurrentLineNumber()), 0) };
		}
		
		// The deque runs from outermost to innermost, and the array is filled from its end, so the
		// innermost frame gets id 0. Example: deque [a, b, c] gives frames c=0, b=1, a=2, matching
		// getStackFrame, which drops id frames from the deque's end.
		StackFrame[] frames = new StackFrame[stackFrames.size()];
		int i = frames.length;
		for (Debugger.StackFrame stackFrame : stackFrames)
		{
			i--;
			frames[i] = new StackFrame(
					i,
					getStackFrameDisplayName(stackFrame),
					sourceForFile(stackFrame.getFile()),
					toClientLine(stackFrame.getLineNumber()),
					0);
		}
		return frames;
	}
	
	private String getStackFrameDisplayName(Debugger.StackFrame stackFrame)
	{
		if (stackFrame == null)
		{
			return null;
		}
		
		if (!cDebugging)
		{
			return stackFrame.getName();
		}
		
		// Example: a frame named "F$foo$x" becomes "_foo", and if "foo" is a C global its symbol
		// name is shown as "foo()"; an unknown "_bar" is shown as "_bar()".
		String name = extractNameFromCDBline(stackFrame.getName());
		if (!name.isEmpty() && name.charAt(0) == '_')
		{
			// Pretty-print C function names
			CSymbol globalSymbol = cGlobals.get(name.substring(1));
			return (globalSymbol != null ? globalSymbol.getName() : name) + "()";
		}
		
		return name;
	}
	
	private static String extractNameFromCDBline(String cdbLine)
	{
		// For lines starting with 'F', extract the text between the first two '$' and prefix it with _
		if (!cdbLine.isEmpty() && cdbLine.charAt(0) == 'F')
		{
			int i1 = cdbLine.indexOf('$');
			if (i1 < 0)
			{
				return cdbLine;
			}
			
			int i2 = cdbLine.indexOf('$', i1 + 1);
			if (i2 < 0)
			{
				return cdbLine;
			}
			
			return "_" + cdbLine.substring(i1 + 1, i2);
		}
		return cdbLine;
	}
	
	private static Source sourceForFile(File file)
	{
		// A null file maps to the ROM file with the disassembly source reference, so the client
		// requests its text through getSource.
		return file != null ?
				new Source(file) :
				new Source(Emulicious.getROMfile(), SOURCE_REFERENCE_DISASSEMBLY);
	}
	
	private Debugger.StackFrame getStackFrame(int index)
	{
		Deque<Debugger.StackFrame> stackFrames = getCurrentStackFrames();
		// Drops index frames from the innermost end; an index at or past the depth gives null.
		// Example: for [a, b, c], index 1 removes c and returns b.
		while (index-- > 0 && !stackFrames.isEmpty())
		{
			stackFrames.removeLast();
		}
		if (stackFrames.isEmpty())
		{
			return null;
		}
		return stackFrames.getLast();
	}
	
	private Deque<Debugger.StackFrame> getCurrentStackFrames()
	{
		// In C mode only frames with a non-empty name that either lacks a leading underscore or
		// names a known C global are kept.
		Deque<Debugger.StackFrame> stackFrames = debugger.getCurrentStackFrames();
		if (cDebugging)
		{
			// Filter stack frames so we only display C call frames
			Deque<Debugger.StackFrame> temp = new ArrayDeque<>();
			for (Debugger.StackFrame stackFrame : stackFrames)
			{
				String name = stackFrame.getName();
				if (!name.isEmpty() && (name.charAt(0) != '_' || cGlobals.containsKey(name.substring(1))))
				{
					temp.addLast(stackFrame);
				}
			}
			// The innermost frame is always kept, even if filtered out, so the current location
			// still appears as frame 0.
			if (!stackFrames.isEmpty() && (temp.isEmpty() || temp.getLast() != stackFrames.getLast()))
			{
				temp.addLast(stackFrames.getLast());
			}
			stackFrames = temp;
		}
		return stackFrames;
	}
	
	@Override
	public Scope[] getScopes(int frameId)
	{
		if (cDebugging)
		{
			return getScopesC(frameId);
		}
		
		// Non-C scopes: Registers always, Stackframe only when the frame id resolves, and one
		// globals scope per system-variable group, in the order the groups are reported.
		List<Scope> scopes = new ArrayList<>();
		scopes.add(new Scope("Registers", PresentationHint.REGISTERS, SCOPE_REGISTERS, false));
		if (getStackFrame(frameId) != null)
		{
			scopes.add(new Scope("Stackframe", PresentationHint.LOCALS, createStackFrameReference(frameId), false));
		}
		Variables systemVariables = systemDebugger.getSystemVariables();
		if (systemVariables != null)
		{
			int scope = 0;
			for (String name : systemVariables.getScopes())
			{
				// The scope index advances with each name, so the names and the variable groups
				// must be reported in the same order.
				scopes.add(new Scope(name, PresentationHint.GLOBALS, createSystemVariablesReference(systemVariables.getVariables(scope++)), false));
			}
		}
		
		return scopes.toArray(new Scope[scopes.size()]);
	}
	
	@Override
	public Variable[] getVariables(int variablesReference, Filter filter, int start, int count, ValueFormat format)
	{
		if (cDebugging)
		{
			return getVariablesC(variablesReference, filter, start, count, format);
		}
		
		if (variablesReference == SCOPE_REGISTERS)
		{
			String[] names = systemDebugger.getRegisterNames();
			// Two slots beyond the registers hold the flags and the interrupt state, in that
			// order.
			Variable[] variables = new Variable[names.length + 2];
			for (int i = 0; i < names.length; i++)
			{
				int value = systemDebugger.getRegisterValue(i);
				String symbol = debugger.getSymbol(value);
				// Example: register value 0x1234 with symbol "foo" shows as "$1234  (foo)"; the
				// register name doubles as the evaluate name.
				String valueStr = String.format("$%04X", value);
				variables[i] = new Variable(
						names[i],
						symbol != null ? valueStr + "  (" + symbol + ")" : valueStr,
						null, // type
						names[i]);
			}
			variables[variables.length-2] = flagsAsVariable();
			variables[variables.length-1] = new Variable(
					"Interrupts", systemDebugger.isInterruptsEnabled() ? "Enabled" : "Disabled");
			return variables;
		}
		
		// The evaluate reference only expands the last evaluated expression, into a read through
		// the address value and a word read; a parse failure here is rethrown unchecked.
		if (variablesReference == SCOPE_EVALUATE && evaluateExpression != null)
		{
			try
			{
				return new Variable[] {
						new Variable("@" + evaluateExpression, debugger.parseExpression(evaluateExpression).wrapInRead().getValueString(), null, "@" + evaluateExpression),
						new Variable("word @@(" + evaluateExpression + ")", debugger.parseExpression("word @@(" + evaluateExpression + ")").getValueString(), null, "word @@(" + evaluateExpression + ")"),
				};
			}
			catch (ParseException e)
			{
				throw new RuntimeException(e);
			}
		}
		
		// Stack frame references show each slot as address and value in hex, with the source
		// register appended when known; an index past the register names shows "(??)", and a
		// negative source shows no annotation.
		Integer stackFrameIndex = stackFrameBackReferences.get(variablesReference);
		if (stackFrameIndex != null)
		{
			String[] registers = systemDebugger.getRegisterNames();
			Debugger.StackFrame stackFrame = getStackFrame(stackFrameIndex);
			
			Variable[] variables = new Variable[stackFrame.size()];
			for (int i = 0; i < variables.length; i++)
			{
				int registerId = stackFrame.getSource(i);
				if (registerId >= 0)
				{
					String registerStr = "";
					if (registerId >= registers.length)
					{
						registerStr = "  (??)";
					}
					else
					{
						registerStr = "  (" + registers[registerId] + ")";
					}
					variables[i] = new Variable(
							String.format("$%04X", stackFrame.getAddress(i)),
							String.format("$%04X", stackFrame.getValue(i)) + registerStr);
				}
				else
				{
					variables[i] = new Variable(
							String.format("$%04X", stackFrame.getAddress(i)),
							String.format("$%04X", stackFrame.getValue(i)));
				}
			}
			return variables;
		}
		
		// Reached only for references created by createSystemVariablesReference; any unknown
		// reference yields no variables.
		variables.Variable[] systemVariables = systemVariablesBackReferences.get(variablesReference);
		if (systemVariables != null)
		{
			Variable[] variables = new Variable[systemVariables.length];
			for (int i = 0; i < variables.length; i++)
			{
				variables[i] = toVariable(systemVariables[i]);
			}
			return variables;
		}
		
		return NO_VARIABLES;
	}
	
	private Variable toVariable(variables.Variable systemVariable)
	{
		int ref = 0;
		// Children get their own reference so the client can expand them; a variable without a
		// value shows its child count, for example " [3]".
		variables.Variable[] children = systemVariable.getVariables();
		if (children != null)
		{
			ref = createSystemVariablesReference(children);
		}
		
		String value = systemVariable.getValue() != null ? systemVariable.getValue() : " [" + systemVariable.getVariables().length + "]";
		return new Variable(escapeString(systemVariable.getName()), escapeString(value), ref);
	}
	
	private static String escapeString(String string)
	{
		// Values starting with '[', '{' or a digit get a leading space; null and empty strings are
		// returned as they are. The numeric overloads always add the space.
		if (string == null || string.isEmpty())
		{
			return string;
		}
		
		char c = string.charAt(0);
		if (c == '[' || c == '{' || Character.isDigit(c))
		{
			// Prefix such values with a space
			return " " + string;
		}
		return string;
	}
	
	private static String escapeString(long number)
	{
		return " " + number;
	}
	
	private static String escapeString(int number)
	{
		return " " + number;
	}
	
	private static Variable flagsAsVariable()
	{
		StringBuilder value = new StringBuilder();
		StringBuilder type = new StringBuilder();
		String[] names = systemDebugger.getFlagNames();
		// Flags are listed from the highest index down. Example: names {"C", "Z"} with only Z set
		// gives value "Z -" and type "Z C".
		for (int i = names.length - 1; i >= 0; i--)
		{
			value.append(systemDebugger.isFlagSet(i) ? names[i] : "-");
			type.append(names[i]);
			if (i > 0)
			{
				value.append(' ');
				type.append(' ');
			}
		}
		return new Variable("Flags", value.toString(), type.toString(), "f");
	}
	
	@Override
	public SourceResult getSource(Source source, int sourceReference)
	{
		// The source and reference are ignored: every request gets the same listing from
		// linesToString.
		return new SourceResult(debugger.linesToString(), null);
	}
	
	@Override
	public EvaluateResult evaluate(String expression, int frameId, Context context, ValueFormat format)
	{
		if (cDebugging)
		{
			return evaluateC(expression, frameId, context, format);
		}
		
		try
		{
			// The remembered expression is replaced only after parsing succeeds, so a failed
			// evaluate leaves the previous expansion in place.
			Debugger.Expression expr = debugger.parseExpression(expression);
			String symbolName = debugger.getRamLabel(expr.getValue());
			evaluateExpression = expression;
			
			return symbolName != null ?
					new EvaluateResult(expression + " = " + expr.getValueString() + " (" + symbolName + ")", SCOPE_EVALUATE) :
					new EvaluateResult(expression + " = " + expr.getValueString(), SCOPE_EVALUATE);
		}
		catch (ParseException e)
		{
			return new EvaluateResult(e.getMessage());
		}
		catch (UnknownVariableException e)
		{
			// An unknown name under a hover returns the hovered text itself rather than an error
			// message.
			if (context == Context.HOVER)
			{
				return new EvaluateResult(expression);
			}
			return new EvaluateResult(e.getMessage());
		}
	}
	
	@Override
	public dap.types.Breakpoint[] setBreakpoints(Source source, SourceBreakpoint[] breakpoints, int[] lines, boolean sourceModified)
	{
		if (systemDebugger == null)
		{
			return NO_BREAKPOINTS;
		}
		
		// Every emulator breakpoint is cleared, so the stored breakpoints of the other sources are
		// added back before those of this request.
		systemDebugger.clearBreakpoints();
		
		// A positive source reference marks the disassembly view, which has no path; its
		// breakpoints go to the disassembly fields and are added with a null file.
		int sourceReference = source.getSourceReference();
		
		String path = sourceReference > 0 ? null :
				source.getPath();
		File file = path != null ? new File(path) : null;
		if (path != null)
		{
			sourceBreakpoints.put(path, breakpoints);
			breakpointLines.put(path, lines);
		}
		else
		{
			disassemblyBreakpoints = breakpoints;
			disassemblyBreakpointLines = lines;
		}
		
		// Full SourceBreakpoint objects, which carry conditions and log messages, are used when
		// present; otherwise the plain line list is used.
		if (breakpoints != null)
		{
			if (sourceReference > 0)
			{
				// For a disassembly request every stored file is re-added here, and the
				// disassembly entries are added by the final loop from the request itself.
				for (Map.Entry<String, SourceBreakpoint[]> e : sourceBreakpoints.entrySet())
				{
					File f = new File(e.getKey());
					SourceBreakpoint[] bps = e.getValue();
					for (int i = 0; i < bps.length; i++)
					{
						addBreakpoint(f, bps[i]);
					}
				}
			}
			else
			{
				// For a file request the disassembly breakpoints and all other files are re-added,
				// while this path is skipped because the final loop adds it.
				for (int i = 0; i < disassemblyBreakpoints.length; i++)
				{
					addBreakpoint(null, disassemblyBreakpoints[i]);
				}
				for (Map.Entry<String, SourceBreakpoint[]> e : sourceBreakpoints.entrySet())
				{
					if (!e.getKey().equals(path))
					{
						File f = new File(e.getKey());
						SourceBreakpoint[] bps = e.getValue();
						for (int i = 0; i < bps.length; i++)
						{
							addBreakpoint(f, bps[i]);
						}
					}
				}
			}
			
			// Only this request's breakpoints are returned, each built from the boolean result of
			// addBreakpoint.
			dap.types.Breakpoint[] bps = new dap.types.Breakpoint[breakpoints.length];
			for (int i = 0; i < bps.length; i++)
			{
				bps[i] = new dap.types.Breakpoint(addBreakpoint(file, breakpoints[i]));
			}
			return bps;
		}
		if (lines != null)
		{
			if (sourceReference > 0)
			{
				for (Map.Entry<String, int[]> e : breakpointLines.entrySet())
				{
					File f = new File(e.getKey());
					int[] l = e.getValue();
					for (int i = 0; i < l.length; i++)
					{
						addBreakpoint(f, l[i]);
					}
				}
			}
			else
			{
				for (int i = 0; i < disassemblyBreakpointLines.length; i++)
				{
					addBreakpoint(null, disassemblyBreakpointLines[i]);
				}
				for (Map.Entry<String, int[]> e : breakpointLines.entrySet())
				{
					if (!e.getKey().equals(path))
					{
						File f = new File(e.getKey());
						int[] l = e.getValue();
						for (int i = 0; i < l.length; i++)
						{
							addBreakpoint(f, l[i]);
						}
					}
				}
			}
			
			dap.types.Breakpoint[] bps = new dap.types.Breakpoint[lines.length];
			for (int i = 0; i < bps.length; i++)
			{
				bps[i] = new dap.types.Breakpoint(addBreakpoint(file, lines[i]));
			}
			return bps;
		}
		return NO_BREAKPOINTS;
	}
	
	private boolean addBreakpoint(File file, SourceBreakpoint breakpoint)
	{
		// Client lines are converted to zero-based before reaching the debugger; the condition and
		// log message are passed through.
		return debugger.addBreakpoint(file, fromClientLine(breakpoint.getLine()), breakpoint.getCondition(), breakpoint.getLogMessage());
	}
	
	private boolean addBreakpoint(File file, int line)
	{
		return debugger.addBreakpoint(file, fromClientLine(line));
	}
	
	@Override
	public void reset()
	{
	}
	
	@Override
	public void changeOccurred(boolean step)
	{
		// Only notifications with step set are acted on.
		if (!step)
		{
			return;
		}
		boolean suspended = Debugger.isSuspended();
		// In C mode a suspension can be turned into another step instead of a report; the checks
		// below run in order and the first that issues a step returns without updating
		// wasSuspended, so the next suspension is again seen as a new one.
		if (suspended && !wasSuspended)
		{
			if (cDebugging)
			{
				// After running to a function's end address, one more instruction is executed
				// before anything is reported, unless the stop came from a breakpoint.
				if (cStepOnceMore)
				{
					cStepOnceMore = false;
					if (!systemDebugger.isBreakpointHit())
					{
						systemDebugger.stepInto();
						return;
					}
				}
				// While the filtered stack is at least as deep as when step-out began, execution
				// is still inside that function or deeper, so another stepReturn is issued.
				if (cStepOutDepth > 0 && getCurrentStackFrames().size() >= cStepOutDepth)
				{
					systemDebugger.stepReturn();
					return;
				}
				cStepOutDepth = 0;
				// Still on the line where step-over began, so another instruction step is taken.
				if (debugger.getCurrentLineNumber() == cStepOverLine)
				{
					systemDebugger.stepInto();
					return;
				}
				// The line has changed. If the address is the start of a known C function the step
				// entered a call, and stepOutC runs to its end; main and non-function addresses
				// fall through to the report.
				if (cStepOver)
				{
					cStepOver = false;
					cStepOverLine = -1;
					if (stepOutC(cGlobalsByAddress.get(systemDebugger.getAddress())))
					{
						return;
					}
				}
			}
			// The stop reason is BREAKPOINT when the emulator reports a breakpoint hit, otherwise
			// STEP.
			sendStoppedEvent(systemDebugger.isBreakpointHit() ? Reason.BREAKPOINT : Reason.STEP);
		}
		else if (!suspended && wasSuspended)
		{
			sendContinuedEvent();
		}
		wasSuspended = suspended;
	}
	
	@Override
	public void memoryChanged(int address)
	{
	}
	
	@Override
	public void stackReadOccurred(int address)
	{
	}
	
	@Override
	public void stackWriteOccurred(int address, int value)
	{
	}
	
	@Override
	public void interruptTaken(int interrupt)
	{
	}
	
	@Override
	public void interruptExited()
	{
	}
	
	@Override
	public void frameFinished()
	{
	}
	
	// === C debugging === //
	
	private int createCStructuredVariableReference(CExpression expression, int framePointer)
	{
		// Equal expressions share one reference, and the frame pointer stored is the one from the
		// latest call.
		Integer ref = cStructuredVariableReferences.get(expression);
		if (ref != null)
		{
			cStructuredVariableStackFrameAddresses.put(ref, framePointer);
			return ref;
		}
		int variableRef = variableRefCounter++;
		cStructuredVariables.put(variableRef, expression);
		cStructuredVariableReferences.put(expression, variableRef);
		cStructuredVariableStackFrameAddresses.put(variableRef, framePointer);
		return variableRef;
	}
	
	private int getStackFramePointerC(int index)
	{
		// Returns -1 when the frame id does not resolve; callers pass the result on as the frame
		// pointer for stack-relative locals.
		Debugger.StackFrame stackFrame = getStackFrame(index);
		if (stackFrame != null)
		{
			// Account for a saved frame pointer
			String name = stackFrame.getName();
			if (!name.isEmpty() && name.charAt(0) == '_')
			{
				name = name.substring(1);
			}
			CSymbol globalSymbol = cGlobals.get(name);
			if (globalSymbol != null && 
				debugger.isSDCCsaveFramePointer(globalSymbol.getAddress()))
			{
				// Functions that save the frame pointer have their base two bytes lower. Example:
				// begin 0xDFF0 gives 0xDFEE.
				return stackFrame.getBegin() - 2;
			}
			return stackFrame.getBegin();
		}
		return -1;
	}
	
	private int createCScopeReference(int frameId, String name)
	{
		// Example key: scope "main.foo.1" at frame pointer 57326 becomes "main.foo.1@57326", so
		// the same function at another frame pointer gets a separate reference.
		int framePointer = getStackFramePointerC(frameId);
		String key = name + "@" + framePointer;
		Integer ref = cScopeReferences.get(key);
		if (ref != null)
		{
			return ref;
		}
		int variableRef = variableRefCounter++;
		cScopes.put(variableRef, new CScope(name, framePointer));
		cScopeReferences.put(key, variableRef);
		return variableRef;
	}
	
	private void parseSymbolsFromCDBfile()
	{
		// All C tables are rebuilt from scratch on each start().
		cGlobals.clear();
		cGlobalsByAddress.clear();
		cStructMembers.clear();
		cLocals.clear();
		cLevels.clear();
		// Lookup order: the source file's name with a .cdb extension beside it, then in a "build"
		// subdirectory, then the ROM file's name with .cdb beside the ROM. Example: "src/main.c"
		// tries "src/main.cdb", "src/build/main.cdb", then "out/game.cdb" for ROM "out/game.gb".
		File sourceFile = Debugger.findSourceFile();
		String sourceFileName = sourceFile.getName();
		sourceFileName = sourceFileName.substring(0, sourceFileName.lastIndexOf('.')) + ".cdb";
		
		File cdbFile = new File(sourceFile.getParentFile(), sourceFileName);
		if (!cdbFile.exists())
		{
			// Try build directory
			cdbFile = new File(new File(cdbFile.getParentFile(), "build"), cdbFile.getName());
		}
		if (!cdbFile.exists())
		{
			sourceFileName = Emulicious.getROMfile().getName();
			sourceFileName = sourceFileName.substring(0, sourceFileName.lastIndexOf('.')) + ".cdb";
			
			cdbFile = new File(Emulicious.getROMfile().getParentFile(), sourceFileName);
		}
		
		try
		{
			// Linker records only update symbols already seen, so a symbol's record must come
			// before its linker records in the file for it to get an address or end.
			for (Record record : CDBParser.parse(cdbFile))
			{
				if (record instanceof SymbolRecord)
				{
					SymbolRecord symbolRecord = (SymbolRecord)record;
					CSymbol symbol = new CSymbol(symbolRecord);
					String scope = symbolRecord.getScope();
					// Scopes starting with 'L' are function-local; the rest go into cGlobals.
					if (scope.charAt(0) == 'L')
					{
						// sloc# variables are intermediate values during compilation
						// don't include them to avoid cluttering the UI
						if (symbolRecord.getName().matches("sloc\\d+") ||
							symbolRecord.getName().matches("__\\d+") && symbolRecord.getName().length() == 12)
						{
							continue;
						}
						// Function-scoped variable
						String scopeName = scope.substring(1);
						List<CSymbol> scopedSymbols = cLocals.get(scopeName);
						if (scopedSymbols == null)
						{
							scopedSymbols = new ArrayList<>();
							cLocals.put(scopeName, scopedSymbols);
						}
						scopedSymbols.add(symbol);
					}
					else
					{
						// Keep the previous symbol if the new one has no size
						CSymbol previousSymbol = cGlobals.put(symbolRecord.getName(), symbol);
						if (previousSymbol != null && symbolRecord.getTypeRecord().getSize() == 0)
						{
							cGlobals.put(symbolRecord.getName(), previousSymbol);
						}
					}
				}
				else if (record instanceof LinkerSymbolRecord)
				{
					LinkerSymbolRecord linkerSymbolRecord = (LinkerSymbolRecord)record;
					String scope = linkerSymbolRecord.getScope();
					if (scope.charAt(0) == 'L')
					{
						String scopeName = scope.substring(1);
						List<CSymbol> scopedSymbols = cLocals.get(scopeName);
						if (scopedSymbols != null)
						{
							for (CSymbol symbol : scopedSymbols)
							{
								// Every local of that scope with a matching name gets the address,
								// which is used unmapped, unlike global addresses.
								if (linkerSymbolRecord.getName().equals(symbol.getName()))
								{
									symbol.setAddress(linkerSymbolRecord.getAddress());
								}
							}
						}
					}
					else
					{
						LinkerSymbolRecord symbolRecord = (LinkerSymbolRecord)record;
						// Map the banked address to a ROM address
						int address = mapCDBAddress(symbolRecord.getAddress());
						CSymbol symbol = cGlobals.get(symbolRecord.getName());
						if (symbol != null)
						{
							symbol.setAddress(address);
							cGlobalsByAddress.put(address, symbol);
						}
					}
				}
				else if (record instanceof LinkerSymbolEndRecord)
				{
					LinkerSymbolEndRecord endRecord = (LinkerSymbolEndRecord)record;
					CSymbol symbol = cGlobals.get(endRecord.getName());
					if (symbol != null)
					{
						symbol.setEnd(mapCDBAddress(endRecord.getAddress()));
					}
				}
				else if (record instanceof TypeRecord)
				{
					TypeRecord typeRecord = (TypeRecord)record;
					// A later type record with the same name replaces the earlier member list.
					cStructMembers.put(typeRecord.getName(), typeRecord.getMembers());
				}
				else if (record instanceof LinkerCRecord)
				{
					LinkerCRecord linkerCRecord = (LinkerCRecord)record;
					// The level is the text before the first '_', stored by the record's end
					// address; getFrameScopeC looks it up by the frame's address.
					int address = linkerCRecord.getEndAddress();
					String level = linkerCRecord.getLevel();
					int pos = level.indexOf('_');
					if (pos >= 0)
					{
						level = level.substring(0, pos);
					}
					cLevels.put(address, Integer.parseInt(level));
				}
			}
		}
		catch (FileNotFoundException e)
		{
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private static int mapCDBAddress(int address)
	{
		// Addresses whose low 16 bits are below 0xC000 are flattened as bank * 0x4000 plus the low
		// 14 bits. Example: 0x24123 gives 2 * 0x4000 + 0x0123 = 0x8123. Others are returned
		// unchanged.
		if ((address & 0xFFFF) < 0xC000)
		{
			return address / 0x10000 * 0x4000 + (address & 0x3FFF);
		}
		return address;
	}
	
	/**
	 * Wraps a CDB symbol record with the address and end address that linker records fill in
	 * later; the address defaults to 0 and the end to -1 until then.
	 */
	static class CSymbol
	{
		private final SymbolRecord record;
		private int address;
		private int end = -1;
		
		public CSymbol(SymbolRecord symbolRecord)
		{
			this.record = symbolRecord;
		}
		
		public int getAddress()
		{
			return address;
		}
		
		public void setAddress(int address)
		{
			this.address = address;
		}
		
		public int getEnd()
		{
			return end;
		}
		
		public void setEnd(int end)
		{
			this.end = end;
		}
		
		public String getName()
		{
			return record.getName();
		}
		
		public String getScope()
		{
			return record.getScope();
		}
		
		/**
		 * Example: a record level "1_2" gives 1; a level without '_' is parsed whole.
		 */
		public int getLevel()
		{
			String level = getRecord().getLevel();
			int pos = level.indexOf('_');
			if (pos >= 0)
			{
				level = level.substring(0, pos);
			}
			return Integer.parseInt(level);
		}
		
		public SymbolRecord getRecord()
		{
			return record;
		}
		
		@Override
		public int hashCode()
		{
			// Symbols are uniquely identified by name and scope
			return getName().hashCode() * 31 + getScope().hashCode();
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			if (getClass() != obj.getClass())
			{
				return false;
			}
			CSymbol other = (CSymbol)obj;
			if (other.getName().equals(getName()) &&
					other.getScope().equals(getScope()))
			{
				return true;
			}
			return false;
		}
		
		@Override
		public String toString()
		{
			return getName();
		}
	}
	
	private void stepOverC()
	{
		// The start line is recorded and a single instruction step taken; changeOccurred repeats
		// the step until the line differs.
		cStepOver = true;
		cStepOverLine = debugger.getCurrentLineNumber();
		systemDebugger.stepInto();
	}
	
	private void stepOutC()
	{
		Deque<Debugger.StackFrame> stackFrames = getCurrentStackFrames();
		// With at most one C frame there is no caller, so the request becomes a C step-over.
		if (stackFrames.size() <= 1)
		{
			// No caller to return to
			stepOverC();
			return;
		}
		// The depth is stored before the name checks, so changeOccurred's depth check applies even
		// when the fallback step-over is taken.
		cStepOutDepth = stackFrames.size();
		// Jump to function end and then finish
		Debugger.StackFrame stackFrame = stackFrames.getLast();
		String name = stackFrame.getName();
		if (name.isEmpty() || name.charAt(0) != '_')
		{
			stepOverC(); // Not a C call
			return;
		}
		// A known C function is left by running to its linked end; an unknown underscore name
		// falls back to the emulator's stepReturn.
		CSymbol symbol = cGlobals.get(name.substring(1));
		if (symbol != null)
		{
			if (!stepOutC(symbol))
			{
				// Cannot step out of main
				stepOverC();
			}
		}
		else
		{
			systemDebugger.stepReturn();
		}
	}
	
	private boolean stepOutC(CSymbol symbol)
	{
		// Returns false, taking no action, for an unknown function and for main, so the caller can
		// fall back to a step-over.
		if (symbol == null || "main".equals(symbol.getName()))
		{
			return false; // No function or main
		}
		// With a known end address not yet reached, execution runs to it and cStepOnceMore asks
		// changeOccurred for one more instruction; otherwise stepReturn is used directly.
		if (symbol.getEnd() >= 0 && systemDebugger.getAddress() != symbol.getEnd())
		{
			cStepOnceMore = true;
			systemDebugger.runToAddress(symbol.getEnd());
		}
		else
		{
			systemDebugger.stepReturn();
		}
		return true;
	}
	
	private Scope[] getScopesC(int frameId)
	{
		// C mode offers a Locals scope when the frame maps to a C function, plus the
		// system-variable groups; registers and raw stack slots are not offered here.
		List<Scope> scopes = new ArrayList<>();
		String localsName = getFrameScopeC(frameId);
		if (localsName != null)
		{
			scopes.add(new Scope("Locals", PresentationHint.LOCALS, createCScopeReference(frameId, localsName), false));
		}
		Variables systemVariables = systemDebugger.getSystemVariables();
		if (systemVariables != null)
		{
			int scope = 0;
			for (String name : systemVariables.getScopes())
			{
				scopes.add(new Scope(name, PresentationHint.GLOBALS, createSystemVariablesReference(systemVariables.getVariables(scope++)), false));
			}
		}
		
		return scopes.toArray(new Scope[scopes.size()]);
	}
	
	private String getFrameScopeC(int frameId)
	{
		Debugger.StackFrame stackFrame = getStackFrame(frameId);
		// Returns null for an unresolvable frame, a frame without a file, or a display name
		// without '(' (not a C function). Example: file "main.c", name "foo()" and level 1 give
		// "main.foo.1"; with no level known the suffix is omitted.
		String method = getStackFrameDisplayName(stackFrame);
		if (method == null)
		{
			return null;
		}
		File file = stackFrame.getFile();
		if (file == null)
		{
			return null;
		}
		int i = method.indexOf('(');
		Integer level = cLevels.get(stackFrame.getAddress());
		return i >= 0 ? file.getName().substring(0, file.getName().indexOf(".c") + 1) + method.substring(0, i) + (level != null ? "." + level : "") : null;
	}
	
	/**
	 * Locals scope of one frame: the function's key, the block level visible at the frame's
	 * address, and the frame pointer used for stack-relative locals.
	 */
	class CScope
	{
		private final String name;
		private final int level;
		private final int stackFrameAddress;
		
		@SuppressWarnings("boxing")
		public CScope(String name, int stackFrameAddress)
		{
			// The name is split at its last '.', and a suffix that is not a number gives level
			// Integer.MAX_VALUE, which makes every local visible.
			int pos = name.lastIndexOf('.');
			this.name = name.substring(0, pos);
			int level = Integer.MAX_VALUE;
			try
			{
				level = Integer.parseInt(name.substring(pos + 1));
			}
			catch (NumberFormatException e)
			{
			}
			this.level = level;
			this.stackFrameAddress = stackFrameAddress;
		}
		
		public String getName()
		{
			return name;
		}
		
		public int getLevel()
		{
			return level;
		}
		
		public int getStackFrameAddress()
		{
			return stackFrameAddress;
		}
		
		public List<CSymbol> getLocals()
		{
			List<CSymbol> locals = cLocals.get(getName());
			if (locals == null)
			{
				return null;
			}
			// Example: at level 1, locals of levels 0 and 1 are shown and those of level 2 are
			// hidden.
			List<CSymbol> l = new ArrayList<>(); // Filter out all not yet visible locals
			for (CSymbol symbol : locals)
			{
				if (getLevel() >= symbol.getLevel())
				{
					l.add(symbol);
				}
			}
			locals = l;
			return locals;
		}
	}
	
	private Variable[] getVariablesC(int reference, Filter filter, int start, int count, ValueFormat format)
	{
		try
		{
			// C scope references list the visible locals at the scope's frame pointer, and
			// structured references expand an array or struct at the frame pointer stored with it.
			CScope scope = cScopes.get(reference);
			if (scope != null)
			{
				List<CSymbol> locals = scope.getLocals();
				if (locals != null)
				{
					Variable[] variables = new Variable[locals.size()];
					for (int i = 0; i < variables.length; i++)
					{
						variables[i] = new CVariable(locals.get(i)).getVariable(scope.getStackFrameAddress());
					}
					return variables;
				}
				return NO_VARIABLES;
			}
			CExpression expression = cStructuredVariables.get(reference);
			if (expression != null)
			{
				return expression.getVariables(cStructuredVariableStackFrameAddresses.get(reference));
			}
		}
		catch (CExpressionException e)
		{
			// A failing expression is printed and the lookup falls through; since C and system
			// references do not overlap, the result is then usually empty.
			e.printStackTrace();
		}
		
		variables.Variable[] systemVariables = systemVariablesBackReferences.get(reference);
		if (systemVariables != null)
		{
			Variable[] variables = new Variable[systemVariables.length];
			for (int i = 0; i < variables.length; i++)
			{
				variables[i] = toVariable(systemVariables[i]);
			}
			return variables;
		}
		
		return NO_VARIABLES;
	}
	
	private EvaluateResult evaluateC(String expressionString, int frameId, Context context, ValueFormat format)
	{
		// A hover over "&x" evaluates x.
		if (context == Context.HOVER && !expressionString.isEmpty() && expressionString.charAt(0) == '&')
		{
			expressionString = expressionString.substring(1);
		}
		try
		{
			CExpression expression = cExpressionFrom(expressionString, frameId);
			// Stack-relative locals are resolved against the selected frame's pointer.
			return new EvaluateResult(expression.getVariable(getStackFramePointerC(frameId)));
		}
		catch (CExpressionException e)
		{
			return new EvaluateResult(e.getMessage());
		}
	}
	
	private CSymbol cSymbolForName(String name, int frameId)
	{
		// Locals of the current function that are visible at its level are searched first, and
		// globals are the fallback, also when the frame has no C scope.
		String scope = getFrameScopeC(frameId);
		if (scope == null)
		{
			return cGlobals.get(name);
		}
		int pos = scope.lastIndexOf('.');
		String method = scope.substring(0, pos);
		int level = Integer.MAX_VALUE;
		try
		{
			level = Integer.parseInt(scope.substring(pos + 1));
		}
		catch (NumberFormatException e)
		{
		}
		List<CSymbol> locals = cLocals.get(method);
		if (locals != null)
		{
			for (CSymbol local : locals)
			{
				if (level >= local.getLevel() && local.getName().equals(name))
				{
					return local;
				}
			}
		}
		return cGlobals.get(name);
	}
	
	private CExpression cExpressionFrom(String expressionString, int frameId) throws CExpressionException
	{
		// Example: "p->pos.x[2]" tokenizes to ["p", "->", "pos", ".", "x", "[2]"] and builds
		// CArrayElement(CStructField(CStructField(CVariable(p), "pos", deref), "x", no deref), 2).
		String[] tokens = tokenizeCExpression(expressionString);
		CSymbol symbol = cSymbolForName(tokens[0], frameId);
		if (symbol == null)
		{
			throw new CExpressionException("Unknown symbol: " + tokens[0]);
		}
		CExpression expression = new CVariable(symbol);
		for (int i = 1; i < tokens.length; i++)
		{
			if (tokens[i].charAt(0) == '[')
			{
				// Array index
				int index = Integer.parseInt(tokens[i].substring(1, tokens[i].length() - 1));
				expression = new CArrayElement(expression, index);
			}
			else
			{
				// An identifier token takes the operator before it; operator tokens also reach
				// this switch, but the token before them is an identifier, so no case matches.
				switch (tokens[i - 1].charAt(0))
				{
					case '.':
						expression = new CStructField(expression, tokens[i], false);
						break;
					case '-':
						expression = new CStructField(expression, tokens[i], true);
						break;
				}
			}
		}
		return expression;
	}
	
	private static String[] tokenizeCExpression(String expression) throws CExpressionException
	{
		List<String> tokens = new ArrayList<>();
		int last = 0;
		// Identifiers are not split out as they are scanned; they become tokens only when a
		// separator or the end is reached, using last as the start of the pending text.
		for (int i = 0; i < expression.length(); i++)
		{
			char c = expression.charAt(i);
			if (c == '[')
			{
				// Array index, kept as one token including the brackets
				if (last < i)
				{
					tokens.add(expression.substring(last, i));
				}
				int end = i;
				// The scan starts on the '[' itself and stops on the matching ']', so the whole
				// bracketed text is one token.
				for (; i < expression.length() && expression.charAt(i) != ']'; i++) {}
				if (i >= expression.length())
				{
					throw new CExpressionException("Missing closing square bracket");
				}
				tokens.add(expression.substring(end, i + 1));
				last = i + 1;
			}
			else if (c == '.')
			{
				if (last < i)
				{
					tokens.add(expression.substring(last, i));
				}
				tokens.add(".");
				last = i + 1;
			}
			else if (c == '-')
			{
				if (i + 1 < expression.length() && expression.charAt(i + 1) == '>')
				{
					// Pointer dereference syntax
					if (last < i)
					{
						tokens.add(expression.substring(last, i));
					}
					tokens.add("->");
					// Skips both characters of "->", so the next token starts after the '>'.
					last = ++i + 1;
				}
			}
			else if (!Character.isJavaIdentifierPart(c))
			{
				throw new CExpressionException("Illegal character encountered: " + c);
			}
		}
		if (last < expression.length())
		{
			tokens.add(expression.substring(last));
		}
		return tokens.toArray(new String[tokens.size()]);
	}
	
	/**
	 * A C lvalue expression: getValue gives the address of its storage, getType its CDB type
	 * chain, and the shared methods read memory to format values or list children.
	 */
	abstract class CExpression
	{
		abstract int getValue(int framePointer) throws CExpressionException;
		
		abstract TypeChainRecord getType();
		
		public String getValueString(int framePointer) throws CExpressionException
		{
			TypeChainRecord type = getType();
			// Structs show their type name and arrays their dimensions; no memory is read for
			// either.
			if (type.isStruct())
			{
				return type.getName();
			}
			if (type.isArray())
			{
				return escapeString(type.arrayDimensionsToString());
			}
			
			int value = getValue(framePointer);
			
			int size = type.getElementSize();
			
			try
			{
				if (size == 4)
				{
					// Four-byte values are read as two words, low at the address and high at
					// address + 2. Example: words 0x5678 and 0x1234 give 0x12345678.
					int low = debugger.parseExpression("word @@($" + Integer.toHexString(value) + ")").getValue();
					int high = debugger.parseExpression("word @@($" + Integer.toHexString(value + 2) + ")").getValue();
					value = (high << 16) | low;
					if (type.isCodePointer())
					{
						CSymbol function = cGlobalsByAddress.get(value);
						if (function != null)
						{
							return function.getName() + "()";
						}
						return value == 0 ? "NULL" : String.format("$%08X", value);
					}
					if (type.isPointer())
					{
						return value == 0 ? "NULL" : String.format("$%08X", value);
					}
					// Signed values with the top bit set are shown negative; others are shown
					// unsigned through escapeString, which adds a leading space.
					if (type.isSigned() && (value & 0x80000000) != 0)
					{
						return Integer.toString(value);
					}
					return escapeString(value & 0xFFFFFFFFL);
				}
				if (size == 2)
				{
					value = debugger.parseExpression("word @@($" + Integer.toHexString(value) + ")").getValue();
					if (type.isCodePointer())
					{
						CSymbol function = cGlobalsByAddress.get(value);
						if (function != null)
						{
							return function.getName() + "()";
						}
						return value == 0 ? "NULL" : String.format("$%04X", value);
					}
					if (type.isPointer())
					{
						return value == 0 ? "NULL" : String.format("$%04X", value);
					}
					if (type.isSigned() && (value & 0x8000) != 0)
					{
						// Example: a signed word 0xFFFE is shown as -2.
						return Short.toString((short)value);
					}
					return escapeString(value);
				}
				value = debugger.parseExpression("@($" + Integer.toHexString(value) + ")").getValue();
				if (type.isSigned() && (value & 0x80) != 0)
				{
					// Example: a signed byte 0x80 is shown as -128.
					return Byte.toString((byte)value);
				}
				return escapeString(value);
			}
			catch (UnknownVariableException e)
			{
				throw new CExpressionException(e);
			}
			catch (ParseException e)
			{
				throw new CExpressionException(e);
			}
		}
		
		protected int getPointerValue(int framePointer) throws CExpressionException
		{
			try
			{
				// Reads the 16-bit word stored at this expression's address; the address goes into
				// the expression string in decimal.
				return debugger.parseExpression("word @@(" + getValue(framePointer) + ")").getValue();
			}
			catch (UnknownVariableException e)
			{
				throw new CExpressionException(e);
			}
			catch (ParseException e)
			{
				throw new CExpressionException(e);
			}
		}
		
		public Variable getVariable(int framePointer) throws CExpressionException
		{
			return getVariable(framePointer, null);
		}
		
		protected Variable getVariable(int framePointer, String name) throws CExpressionException
		{
			String expr = toString();
			// A pointer that reads as zero is shown as NULL with no children and no type.
			if (getType().isPointer() && getPointerValue(framePointer) == 0)
			{
				return new Variable(name != null ? name : expr, "NULL");
			}
			return new Variable(
					name != null ? name : expr,
					getValueString(framePointer),
					getType().toString(),
					expr,
					getType().isArray() || getType().isStruct() ?
							createCStructuredVariableReference(this, framePointer) :
							0);
		}
		
		public Variable[] getVariables(int framePointer) throws CExpressionException
		{
			TypeChainRecord type = getType();
			if (type.isPointer() && getPointerValue(framePointer) == 0)
			{
				return NO_VARIABLES;
			}
			if (type.isArray())
			{
				// Each array element becomes a child named " [i]", evaluated at the same frame
				// pointer.
				Variable[] variables = new Variable[type.getNumberOfElements()];
				for (int i = 0; i < variables.length; i++)
				{
					CArrayElement element = new CArrayElement(this, i);
					variables[i] = element.getVariable(framePointer, " [" + i + "]");
				}
				return variables;
			}
			if (type.isStruct())
			{
				String structName = type.getName();
				if (!structName.isEmpty() && structName.charAt(structName.length() - 1) == '*')
				{
					// Strip trailing pointer marker
					structName = structName.substring(0, structName.length() - 1);
				}
				List<TypeMember> members = cStructMembers.get(structName);
				Variable[] variables = new Variable[members.size()];
				for (int i = 0; i < variables.length; i++)
				{
					// Fields of a struct reached through a pointer are dereferenced, so their
					// addresses come from the pointer's value.
					CStructField field = new CStructField(this, members.get(i).getRecord().getName(), type.isPointer());
					variables[i] = field.getVariable(framePointer, members.get(i).getRecord().getName());
				}
				return variables;
			}
			throw new CExpressionException("getVariables should only be called for arrays and structs");
		}
	}
	
	class CVariable extends CExpression
	{
		private final CSymbol symbol;
		
		public CVariable(CSymbol symbol)
		{
			this.symbol = symbol;
		}
		
		@Override
		int getValue(int framePointer) throws CExpressionException
		{
			// Register-held locals have no address, so asking for one fails with the first
			// register's name; stack locals are the frame pointer plus the recorded offset, for
			// example 0xDFEE + 4 = 0xDFF2; other symbols use their linked address.
			SymbolRecord record = this.symbol.getRecord();
			if (record.getRegisters() != null)
			{
				throw new CExpressionException("Variable is in register " + 
						(record.getRegisters().length > 0 ? record.getRegisters()[0] : "unknown"));
			}
			if (record.isOnStack())
			{
				return framePointer + record.getStack();
			}
			return symbol.getAddress();
		}
		
		@Override
		protected int getPointerValue(int framePointer) throws CExpressionException
		{
			String[] registers = this.symbol.getRecord().getRegisters();
			// A value held in two registers is combined with the second register as the high byte.
			if (registers != null && registers.length == 2)
			{
				try
				{
					return debugger.parseExpression(registers[1] + " << 8 | " + registers[0]).getValue();
				}
				catch (UnknownVariableException e)
				{
					throw new CExpressionException(e);
				}
				catch (ParseException e)
				{
					throw new CExpressionException(e);
				}
			}
			return super.getPointerValue(framePointer);
		}
		
		@Override
		TypeChainRecord getType()
		{
			return this.symbol.getRecord().getTypeRecord();
		}
		
		@Override
		public String getValueString(int framePointer) throws CExpressionException
		{
			String[] registers = this.symbol.getRecord().getRegisters();
			if (registers != null) // Variable is held in registers
			{
				// An empty register list stands for a variable with no storage left; a single
				// register is read as a byte.
				if (registers.length == 0)
				{
					return "Eliminated by Optimization";
				}
				try
				{
					if (registers.length == 2)
					{
						int value = debugger.parseExpression(registers[1] + " << 8 | " + registers[0]).getValue();
						TypeChainRecord type = getType();
						if (type.isArray() || type.isStruct())
						{
							return super.getValueString(framePointer);
						}
						if (type.isCodePointer())
						{
							CSymbol function = cGlobalsByAddress.get(value);
							if (function != null)
							{
								return function.getName() + "()";
							}
							return value == 0 ? "NULL" : String.format("$%04X", value);
						}
						if (type.isPointer())
						{
							return value == 0 ? "NULL" : String.format("$%04X", value);
						}
						if (type.isSigned() && (value & 0x8000) != 0)
						{
							return Short.toString((short)value);
						}
						return escapeString(value);
					}
					int value = debugger.parseExpression(registers[0]).getValue();
					if (getType().isSigned() && (value & 0x80) != 0)
					{
						return Byte.toString((byte)value);
					}
					return escapeString(value);
				}
				catch (UnknownVariableException e)
				{
					throw new CExpressionException(e);
				}
				catch (ParseException e)
				{
					throw new CExpressionException(e);
				}
			}
			return super.getValueString(framePointer);
		}
		
		@Override
		public int hashCode()
		{
			// Equality follows the symbol, so two CVariable objects for the same symbol share one
			// structured reference.
			return this.symbol.hashCode();
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			if (getClass() != obj.getClass())
			{
				return false;
			}
			CVariable other = (CVariable)obj;
			if (this.symbol.equals(other.symbol))
			{
				return true;
			}
			return false;
		}
		
		@Override
		public String toString()
		{
			return symbol.toString();
		}
	}
	
	class CStructField extends CExpression
	{
		private final CExpression struct;
		private final TypeMember field;
		private final boolean dereference;
		
		public CStructField(CExpression struct, String field, boolean dereference) throws CExpressionException
		{
			super();
			this.struct = struct;
			TypeMember option = null;
			// The field is looked up by the struct's type name with any trailing '*' removed; an
			// unknown struct or field fails at construction, so a built CStructField always has a
			// resolved member.
			String typeName = struct.getType().getName();
			if (!typeName.isEmpty() && typeName.charAt(typeName.length() - 1) == '*')
			{
				// Strip trailing pointer marker
				typeName = typeName.substring(0, typeName.length() - 1);
			}
			List<TypeMember> fields = cStructMembers.get(typeName);
			if (fields == null)
			{
				throw new CExpressionException("Unknown struct type: " + typeName);
			}
			for (TypeMember f : fields)
			{
				if (f.getRecord().getName().equals(field))
				{
					option = f;
					break;
				}
			}
			if (option == null)
			{
				throw new CExpressionException("Field '" + field + "' is not a field of " + typeName);
			}
			this.field = option;
			this.dereference = dereference;
		}
		
		@Override
		int getValue(int framePointer) throws CExpressionException
		{
			// The base address comes from reading the pointer when dereferencing, and from the
			// struct's own address otherwise. Example: pointer value 0xC100 with field offset 3
			// gives 0xC103.
			int address = dereference ? struct.getPointerValue(framePointer) : struct.getValue(framePointer);
			if (address == 0)
			{
				throw new CExpressionException("The value of '" + struct + "' is NULL");
			}
			return address + field.getOffset();
		}
		
		@Override
		TypeChainRecord getType()
		{
			return field.getRecord().getTypeRecord();
		}
		
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = struct.hashCode();
			// The dereference flag is part of the hash and of equals, so "a.b" and "a->b" get
			// different structured references.
			result = prime * result + (dereference ? 1231 : 1237);
			result = prime * result + field.getRecord().getName().hashCode();
			return result;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			if (getClass() != obj.getClass())
			{
				return false;
			}
			CStructField other = (CStructField)obj;
			if (dereference == other.dereference &&
					struct.equals(other.struct) &&
					field.getRecord().getName().equals(other.field.getRecord().getName()))
			{
				return true;
			}
			return false;
		}
		
		@Override
		public String toString()
		{
			return struct.toString() + (dereference ? "->" : ".") + field.getRecord().getName();
		}
	}
	
	class CArrayElement extends CExpression
	{
		private final CExpression array;
		private final TypeChainRecord elementType;
		private final int index;
		
		public CArrayElement(CExpression array, int index)
		{
			super();
			this.array = array;
			// The element type is taken once from the array's type chain and drives both the
			// stride and the type of the result.
			this.elementType = array.getType().getElementType();
			this.index = index;
		}
		
		@Override
		int getValue(int framePointer) throws CExpressionException
		{
			int address = array.getValue(framePointer);
			if (address == 0)
			{
				throw new CExpressionException("The value of '" + array + "' is NULL");
			}
			// Example: base 0xC000, element size 4, index 2 gives 0xC008.
			return address + this.index * elementType.getSize();
		}
		
		@Override
		TypeChainRecord getType()
		{
			return elementType;
		}
		
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = array.hashCode();
			result = prime * result + this.index;
			return result;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			if (getClass() != obj.getClass())
			{
				return false;
			}
			CArrayElement other = (CArrayElement)obj;
			if (this.array.equals(other.array) &&
					this.index == other.index)
			{
				return true;
			}
			return false;
		}
		
		@Override
		public String toString()
		{
			return array.toString() + "[" + index + "]";
		}
	}
	
	/**
	 * Checked error for C expression failures; parse and unknown-variable errors from the debugger
	 * are wrapped as its cause, and evaluateC shows the message to the client.
	 */
	static class CExpressionException extends Exception
	{
		
		public CExpressionException(String message)
		{
			super(message);
		}
		
		public CExpressionException(Throwable cause)
		{
			super(cause);
		}
	}
}
