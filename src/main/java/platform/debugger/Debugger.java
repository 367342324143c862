package platform.debugger;

import common.FileChangeWatcher;
import common.KeySettings;
import common.MenuItem;
import common.Properties;

import components.OutputListener;
import disassembler.SectionProvider;
import disassembler.Symbols;
import disassembler.Z80Disassembler;
import highlighting.Highlighter;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.KeyEventDispatcher;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;
import platform.Emulicious;
import platform.LabelProvider;
import platform.plotting.DynamicPlotModel;

import plotting.Plot;

import util.IntIterator;
import util.deque.ArrayIntDeque;
import util.map.HashIntBiMap;
import util.map.IntBiMap;
import util.queue.CyclicIntBuffer;


/** This Class creates a Disassembler window to let someone debug a program. */
@SuppressWarnings("serial")
public class Debugger extends JDialog implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener {
	
	public static final String PREFIX_KEYS = "DebuggerKeys";
	

	/* Instance */
	private final JTable table;
	private JTable registers;
	private JTable expressions;
	private final OutlineTree outline;
	private final JList<Object> stack;
	private JCheckBox[] flags; private final JPanel flagsPanel = new JPanel();
	private final JLabel interrupts;
	private final JSplitPane horizontalSplitPaneEast;
	private final JSplitPane horizontalSplitPaneWest;
	private final JLabel status;
	private SystemDebugger systemDebugger;
	/* Menu */
	private final MenuItem menuItemSaveAs = new MenuItem("Save As...", 's');
	private final MenuItem menuItemLoadSymbols = new MenuItem("Load Symbols...", 'l');
	private final MenuItem menuItemReloadSymbols = new MenuItem("Reload Symbols", 'r');
	private final MenuItem menuItemGoTo = new MenuItem("Go To", 'g');
	private final MenuItem menuItemGotoCurrentInstruction = new MenuItem("Go To Current Instruction", 'c');
	private final MenuItem menuItemGoToDestination = new MenuItem("Go To Destination", 'd');
	private final MenuItem menuItemReferenceHierarchy = new MenuItem("Open Reference Hierarchy", 'h');
	private final MenuItem menuItemSelectInMemoryEditor = new MenuItem("Select in Memory Editor", 'm');
	private final MenuItem menuItemWatch = new MenuItem("Watch", 'w');
	private final MenuItem menuItemFind = new MenuItem("Find...", 'f');
	private final MenuItem menuItemPrevAddress = new MenuItem("Previous Address in Trace", 'p');
	private final MenuItem menuItemNextAddress = new MenuItem("Next Address in Trace", 'n');
	private final MenuItem menuItemBack = new MenuItem("Back", 'k');
	private final MenuItem menuItemForward = new MenuItem("Forward", 'o');
	
	private final JMenu menuRun;
	private final MenuItem menuItemResume = new MenuItem("Resume", 'e');
	private final MenuItem menuItemSuspend = new MenuItem("Suspend", 's');
	private final MenuItem menuItemStepInto = new MenuItem("Step Into", 'i');
	private final MenuItem menuItemStepOver = new MenuItem("Step Over", 'o');
	private final MenuItem menuItemStepReturn = new MenuItem("Step Return", 'r');

    private final MenuItem menuItemAdvanceFrame = new MenuItem("Advance Frame", 'f');

    private final MenuItem menuItemRunToLine = new MenuItem("Run To Line", 'l');
	private final JCheckBoxMenuItem menuItemSuspendOnOpen = new JCheckBoxMenuItem("Suspend On Open");
	private final JCheckBoxMenuItem menuItemBringToTopUponSuspend = new JCheckBoxMenuItem("Bring To Top Upon Suspend");
	private final MenuItem menuItemUndo = new MenuItem("Undo");
	private final MenuItem menuItemRedo = new MenuItem("Redo");
	private final MenuItem menuItemJumpToLine = new MenuItem("Jump To Line", 'j');
	private final MenuItem menuItemToggleBreakpoint = new MenuItem("Toggle Breakpoint", 'b');
	private final MenuItem menuItemBreakpoints = new MenuItem("Breakpoints", 'b');
	private final MenuItem menuItemTracer = new MenuItem("Tracer", 't');
	private final MenuItem menuItemProfiler = new MenuItem("Profiler", 'p');
	private final MenuItem menuItemCoverage = new MenuItem("Coverage", 'g');
	private final MenuItem menuItemPlotter = new MenuItem("Plotter", 'o');
	private final MenuItem menuItemRamWatch = new MenuItem("RAM Watch", 'w');
	private final MenuItem menuItemRamSearch = new MenuItem("RAM Search", 'e');

	private final DefaultTableModel expressionsTableModel;
	private DebuggerTestCaseExecutor testCaseExecutor;

	/**
	 * Indexed by address, so callers check an address against the array length before using it.
	 */
	private int[] tableRows; /* Translates address to row nr. */
	private IntBiMap tableRAMrows = new HashIntBiMap();
	private IntBiMap tableSRAMrows = new HashIntBiMap();
	private IntBiMap tablePortRows = new HashIntBiMap();

	private boolean determineSections = true;
	private Z80Disassembler.IntegerTreeMap sections;
	private String currentLabel;
	private String[] stackLabels;
	private boolean interruptJustTaken;
	private List<String> poppedStackLabels = new ArrayList<>();
	private List<Integer> poppedReturnAddresses = new ArrayList<>();
	private List<String> exPoppedStackLabels = new ArrayList<>();
	private List<Integer> exPoppedReturnAddresses = new ArrayList<>();
	private int prevAddress;
	private int prevSP;

	private final JLabel ruler;
	private final JLabel overviewRuler;

	/**
	 * 45 * 4 = 180 samples are kept in the cyclic buffer.
	 */
	private static final int NUM_CPU_USAGE_VALUES = 45*4;
	private final CyclicIntBuffer cpuUsage = new CyclicIntBuffer(NUM_CPU_USAGE_VALUES);
	private final Plot cpuUsagePlot = new Plot(new DynamicPlotModel(cpuUsage, 1)) {
		@Override
		public Dimension getPreferredSize() {
			// The plot takes the width of the registers table, so registers must already be
			// assigned before layout asks for this size.
			return new Dimension(registers.getWidth(), 122);
		}
	};

	private int[] memory;
	/**
	 * Starts as the single DISASSEMBLING placeholder line until real lines are set.
	 */
	private List<Z80Disassembler.SourceLine> lines = DISASSEMBLING;
	private Map<String, List<Symbols.Symbol>> symbols = new HashMap<String, List<Symbols.Symbol>>();
	private SectionProvider sectionProvider;
	private util.map.Map<String> portNames;
	private Map<String, Integer> portAddresses = new HashMap<String, Integer>();

	private List<Symbols.Symbol> ramSymbols = Collections.emptyList();

	private util.map.HashMap<List<String>> labels = new util.map.HashMap<List<String>>();

	private boolean highlighting, highlightWhileRunning;
	private File highlighterFile;
	private Highlighter highlighter;
	private boolean reduceSpacing;

	private boolean disableBringToTopUponSuspend = false;

	private File sourceFile;
	private File symbolFile;
	private File expFile;
	private File bpsFile;
	private File cvgFile;
	private File prfFile;

	private FileChangeWatcher symbolFileChangeWatcher;

	private final Properties properties;
	private final KeySettings keySettings;

	private boolean wasSuspended;
	/**
	 * -2 lies outside every valid address, so range checks skip it until a real address is set.
	 */
	private int address = -2, addressToHighlight = -2;
	private int selectedWordStart = -1, selectedWordEnd = -1;
	private LinkedList<Integer> backwardStack = new LinkedList<>(), forwardStack = new LinkedList<>();
	private int lastTraceIndex;
	private boolean outlineDirty;
	/**
	 * volatile, so a write from one thread is visible to reads on another.
	 */
	private volatile boolean updatingDisassembly;
	
	/**
	 * Read by the static label providers and listeners, which handle it being null.
	 */
	static Debugger debugger;
	
	private static boolean forceLoadSources;

	private static boolean dapDebugging;

	/* Addresses whose memory changed since the last update. */
	private final ArrayIntDeque updatedMemory = new ArrayIntDeque();

	private final Timer updateMemoryTimer = new Timer(50, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// memoryUpdated runs while the lock is held, so writers to updatedMemory wait until it
			// returns. It receives a copy of the queued addresses, and the queue is then cleared.
			synchronized (updatedMemory) {
				if (!updatedMemory.isEmpty()) {
					int[] addresses = new int[updatedMemory.size()];
					int index = 0;
					IntIterator iterator = updatedMemory.intIterator();
					while (iterator.hasNext()) {
						addresses[index++] = iterator.next();
					}
					updatedMemory.clear();
					memoryUpdated(addresses);
				}
			}
		}
	}) {
		{
			// Fires once per start, so bursts of memory changes within 50 ms are batched into one
			// update.
			setRepeats(false);
		}
	};

	private final Timer updateReadAssemblyTimer = new Timer(500, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (sourceFile != null && sourceFile.exists()) {
				try {
					reloadSymbols();
					// Assembly lines are read here only when loading is neither forced nor enabled
					// by the LoadSourcesAutomatically property.
					if (!forceLoadSources && !Boolean.parseBoolean(properties.getProperty("LoadSourcesAutomatically"))) {
						readAssemblyLines(sourceFile);
					}
				} catch (IOException ex) {
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Rows are rebuilt by updateRows, so the visible and selected addresses are taken
				// first and restored afterwards.
				int visibleAddress = getVisibleAddress();
				int selectedAddress = getSelectedAddress();
				updateRows(lines);
				updateOutline(determineSections);
				setSelectedAddress(selectedAddress, false, false);
				scrollToVisible(visibleAddress);
				Debugger.this.repaint();
				PlotterWindow.update();
			}
		}
	}) {
		{
			setRepeats(false);
		}
	};

	private final KeyListener assemblerKeyListener = new KeyAdapter() {
		@Override
		public void keyTyped(KeyEvent e) {
			int selectedAddress = getSelectedAddress();
			char keyChar = e.getKeyChar();
			// Keys typed with any modifier bit in 0x2380 are ignored, as are keys typed with no
			// selected address. The static debugger instance is passed, not this one.
			if ((e.getModifiersEx() & 0x2380) == 0 && selectedAddress >= 0) {
				AssemblerWindow.open(debugger, keyChar, selectedAddress, symbols, portAddresses);
			}
		}
	};

	private final OutputListener memoryEditorListener = new OutputListener() {
		@Override
		public void outputAvailable(int type, int address, int value) {
			// Only outputs of type 0 count as memory changes; all other types are dropped.
			if (type != 0) {
				return;
			}
			memoryChanged(address);
		}
	};

	private static final LabelProvider labelProvider = new LabelProvider() {
		private final List<String> emptyLabel = Arrays.asList("");

		@Override
		public boolean hasLabel(int address) {
			if (!Z80Disassembler.hasLabel(address) && !Z80Disassembler.hasDataLabel(address)) {
				return false;
			}
			return true;
		}

		@Override
		public List<String> getLabels(int address) {
			if (debugger == null) {
				// With no debugger instance, a one-element list signals that a label exists even
				// though no name is available.
				if (hasLabel(address)) {
					return emptyLabel;
				}
				return NO_LABELS;
			}
			return debugger.getLabels(address);
		}
	};

	private static final LabelProvider labelProviderRAM = new LabelProvider() {
		private final List<String> emptyLabel = Arrays.asList("");

		@Override
		public boolean hasLabel(int address) {
			// RAM addresses arrive without the high bits and are ORed into the 0xC000 range before
			// lookup. For example, 0x0123 becomes 0xC123.
			if (!Z80Disassembler.hasRAMlabel(0xc000 | address)
					&& (debugger == null || !debugger.getLoadedSymbols().containsKey(0xc000 | address))) {
				return false;
			}
			return true;
		}

		@Override
		public List<String> getLabels(int address) {
			if (debugger == null) {
				if (hasLabel(address)) {
					return emptyLabel;
				}
				return NO_LABELS;
			}
			return Arrays.asList(debugger.getRamLabel(0xc000 | address));
		}
	};

	private static final LabelProvider labelProviderSRAM = new LabelProvider() {
		@Override
		public boolean hasLabel(int address) {
			return Z80Disassembler.hasSRAMlabel(address);
		}

		@Override
		public List<String> getLabels(int address) {
			return Arrays.asList(getSramLabel(address));
		}
	};

	private final KeyEventDispatcher keyEventDispatcher = new KeyEventDispatcher() {
		@Override
		public boolean dispatchKeyEvent(KeyEvent e) {
			if (Debugger.this.isActive() && e.getID() == KeyEvent.KEY_PRESSED) {
				if (e.getKeyCode() == KeyEvent.VK_TAB && ((e.getModifiers()
						& Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0 || e.isControlDown())) {
					Emulicious.toTop();
				}
				if (e.getKeyCode() == KeyEvent.VK_T && e.isControlDown() && e.isAltDown()) {
					// The executor is created on the first Ctrl+Alt+T. Adding Shift opens the
					// multi-file chooser instead.
					if (testCaseExecutor == null) {
						testCaseExecutor = new DebuggerTestCaseExecutor(debugger);
					}
					if (e.isShiftDown()) {
						testCaseExecutor.showMultiTestCaseFileChooser();
					}
					else {
						testCaseExecutor.showTestCaseFileChooser();
					}
				}
				// Both paths return false, so every key event still gets normal dispatch after
				// these shortcuts are handled.
				return false;
			}
			return false;
		}
	};

	private static FindDialog findDialog;

	private final Runnable UPDATE_RUNNABLE = new Runnable() {
		@Override
		public void run() {
			// Repaint the row of the previous address before updating it, so the old highlight is
			// cleared. The starting value of -2 fails both range checks, so nothing is repainted
			// on the first run.
			if (address >= 0 && address < tableRows.length) {
				repaintRow(tableRows[address]);
			}
			address = systemDebugger.getAddress();
			if (address >= 0 && address < tableRows.length) {
				repaintRow(tableRows[address]);
			}
			boolean follow = Boolean.parseBoolean(properties.getProperty("FollowCurrentInstruction"))
					|| systemDebugger.isSuspended();
			boolean flagsChanged = updateFlags();
			// By precedence this reads ((!follow || !scrollToVisible) && flagsChanged) ||
			// suspended. scrollToVisible is only called when following, so the whole table is
			// repainted only while suspended, or when flags changed and no scroll moved the view.
			if ((!follow || !scrollToVisible(address)) && flagsChanged || systemDebugger.isSuspended()) {
				table.repaint();
				overviewRuler.repaint();
			}
			registers.repaint();
			expressions.repaint();
			cpuUsagePlot.repaint();
			updateOutline(determineSections);
			interrupts.setText(systemDebugger.isInterruptsEnabled() ? "EI" : "DI");
			/* Index of the stack entry at the stack pointer. */
			int stackIndex = ((systemDebugger.getStackLength() - 1
					- (systemDebugger.getSP() - 1 - systemDebugger.getStackStart()))
					& (systemDebugger.getStackLength() - 1)) / 2;
			if (stackIndex >= 0) {
				Rectangle cellBounds = stack.getCellBounds(stackIndex, stackIndex);
				if (cellBounds != null) {
					Rectangle visibleRect = stack.getVisibleRect();
					// The target rectangle is made half the visible height and shifted up by a
					// quarter of it, so the current stack entry scrolls toward the middle of the
					// list.
					cellBounds.height = visibleRect.height / 2;
					cellBounds.y -= cellBounds.height / 2;
					stack.scrollRectToVisible(cellBounds);
					// Repaint only when the scroll did not move the view, or while suspended.
					if (stack.getVisibleRect().y == visibleRect.y || systemDebugger.isSuspended()) {
						stack.repaint();
					}
				}
				else {
					stack.repaint();
				}
			}
			if (systemDebugger.isSuspended()) {
				TracerWindow.update();
				Emulicious.updateTitle();
			}
			if (systemDebugger.isRecordCoverage()) {
				CoverageWindow.update(systemDebugger.isSuspended());
			}
		}
	};
	
	
	/* Static */
	static final String[] HEX_STRINGS_WORD = new String[256*256];
	static final String[] HEX_STRINGS_BYTE = new String[256];
	static final Color[] COLORS_TRACE = new Color[98];
	/**
	 * The alpha byte 0x40 makes the highlight translucent, because the hasAlpha flag is true.
	 */
	static final Color COLOR_HIGHLIGHT = new Color(0x40C0C000, true);
	
	private static final List<Z80Disassembler.SourceLine> DISASSEMBLING = Arrays.asList(Z80Disassembler.SourceLine.DISASSEMBLING);
	private static final List<String> NO_LABELS = Collections.emptyList();

	private static final Color CODE_COLOR = new Color(0x164F6F), DATA_COLOR = Color.RED, INCLUDE_COLOR = new Color(0x4040FF), SECTION_COLOR = new Color(0x4040FF);
	
	private static final int SIZE_NAVIGATION_STACK = 32;
	
	/**
	 * The highlighted variants carry HTML font tags. The _COMMENT variants add a tab and "; " in
	 * front.
	 */
	private static final String CONDITION_MET_HIGHLIGHTED = "condition <font color=\"green\">met</font>";
	private static final String CONDITION_MET_HIGHLIGHTED_COMMENT = "\t; " + CONDITION_MET_HIGHLIGHTED;
	private static final String CONDITION_MET = "condition met";
	private static final String CONDITION_MET_COMMENT = "\t; " + CONDITION_MET;
	private static final String CONDITION_UNMET_HIGHLIGHTED = "condition <font color=\"red\">unmet</font>";
	private static final String CONDITION_UNMET_HIGHLIGHTED_COMMENT = "\t; " + CONDITION_UNMET_HIGHLIGHTED;
	private static final String CONDITION_UNMET = "condition unmet";
	private static final String CONDITION_UNMET_COMMENT = "\t; " + CONDITION_UNMET;
}
