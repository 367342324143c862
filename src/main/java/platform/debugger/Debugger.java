package platform.debugger;

import assembler.SourceMap;
import assembler.Z80Instruction;
import assembler.parsers.UnknownIdentifierException;
import assembler.rgbds.RGBDSMapFile;
import common.FileChangeWatcher;
import common.FileChooser;
import common.HistoryBox;
import common.KeySettings;
import common.MenuItem;
import common.Properties;
import common.PropertyBasedKeySettings;
import common.ScreenUtilities;
import components.OutputListener;
import disassembler.LR35902Disassembler;
import disassembler.RGBDSSectionProvider;
import disassembler.SectionProvider;
import disassembler.Symbols;
import disassembler.Z80Disassembler.SourceLine;
import disassembler.Z80Disassembler;
import disassembler.dialects.AssemblerDialect;
import expressions.ConcatenatedExpression;
import expressions.ParseException;
import expressions.UnknownVariableException;
import expressions.VariableProvider;
import highlighting.ConTEXTHighlighter;
import highlighting.Highlighter;
import highlighting.NotepadPlusPlusHighlighter;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.AbstractSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.CellRendererPane;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import patching.IPS;
import platform.AnonymousLabelRejector;
import platform.Emulicious;
import platform.GoToDialog;
import platform.LabelProvider;
import platform.LabelProviderUtilities;
import platform.MemoryEditor;
import platform.plotting.DynamicPlotModel;
import plotting.Plot;
import system.GameBoy;
import system.MSX;
import system.RamRomMap;
import util.IntIterator;
import util.deque.ArrayIntDeque;
import util.map.HashIntBiMap;
import util.map.HashIntMap;
import util.map.IntBiMap;
import util.map.IntMap;
import util.queue.CyclicIntBuffer;
import util.string.StringUtilities;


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

  private Debugger(JFrame owner, SystemDebugger systemDebugger, int[] memory) {
    setTitle(Emulicious.TITLE + " - Debugger");
    setIconImages(owner.getIconImages());

    properties = Emulicious.getProperties();

    keySettings = new PropertyBasedKeySettings(properties, "DebuggerKeys");

    addWindowListener(new WindowAdapter() {

      @Override
      public void windowClosing(WindowEvent evt) {
        // Under DAP the window is only hidden, so the debugger session stays alive.
        setVisible(false);

        if (!dapDebugging) {
          close();
        }
      }
    });

    final JTable table = createDisassemblerTable();
    this.table = table;
    final JScrollPane scrollPane = new JScrollPane(table);

    scrollPane.getViewport().addChangeListener(new ChangeListener() {

      @Override
      public void stateChanged(ChangeEvent e) {
        // Any scroll makes the hover highlight and the tooltip stale.
        clearAddressToHighlight();
        table.setToolTipText("");
      }
    });

    addComponentListener(new ComponentAdapter() {

      @Override
      public void componentResized(ComponentEvent e) {
        // The last column stretches only while the table fits. Otherwise resizing is switched off
        // so that horizontal scrolling works.
        if (table.getPreferredSize().width <= scrollPane.getViewport().getExtentSize().width) {
          table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        } else {
          table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        }

      }
    });

    ruler = createRuler(table);
    scrollPane.setRowHeaderView(ruler);
    scrollPane.getViewport().setBackground(table.getBackground());

    final JPanel disassemblyPane = new JPanel(new BorderLayout());
    disassemblyPane.add(scrollPane, BorderLayout.CENTER);
    overviewRuler = createOverviewRuler(scrollPane.getVerticalScrollBar(), table, ruler);
    disassemblyPane.add(overviewRuler, BorderLayout.EAST);

    final JComponent expressionsTable = createExpressionsTable(expressionsTableModel = createExpressionsTableModel());

    JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, disassemblyPane, expressionsTable);

    // free F6 and F8 from the split pane's default bindings
    ActionMap actionMap = splitPane.getActionMap().getParent();
    for (Object o : actionMap.keys()) {
      Action a = actionMap.get(o);
      if (a.equals(splitPane.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0)))
          || a.equals(splitPane.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0)))) {
        actionMap.remove(o);
      }
    }

    // Extra height goes to the disassembly rather than to the expressions.
    splitPane.setResizeWeight(1);

    outline = new OutlineTree(this);
    horizontalSplitPaneWest = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, outline, splitPane);

    final JPanel east = new JPanel(new BorderLayout());

    JPanel p1 = new JPanel(new BorderLayout());
    east.add(p1, BorderLayout.CENTER);

    cpuUsagePlot.setMinX(0);
    cpuUsagePlot.setMaxX(180);
    cpuUsagePlot.setMinY(0);
    cpuUsagePlot.setMaxY(100);
    cpuUsagePlot.setBorder(BorderFactory.createTitledBorder("CPU Usage (% per Frame)"));
    cpuUsagePlot.setPanEnabled(false);
    cpuUsagePlot.setZoomEnabled(false);
    p1.add(cpuUsagePlot, BorderLayout.NORTH);

    stack = createStackList(table);
    final JScrollPane stackScrollPane = new JScrollPane(stack);
    stackScrollPane.setBorder(BorderFactory.createTitledBorder("Stack"));
    p1.add(stackScrollPane, BorderLayout.CENTER);

    JPanel p2 = new JPanel(new BorderLayout());
    east.add(p2, BorderLayout.NORTH);

    final JComponent registersTable = createRegistersTable();
    p2.add(registersTable, BorderLayout.CENTER);

    final JPanel pFlags = new JPanel(new BorderLayout());
    pFlags.add(flagsPanel, BorderLayout.CENTER);
    interrupts = new JLabel(systemDebugger.isInterruptsEnabled() ? "EI" : "DI");
    pFlags.add(interrupts, BorderLayout.SOUTH);
    p2.add(pFlags, BorderLayout.EAST);

    horizontalSplitPaneEast = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, horizontalSplitPaneWest, east);
    // Extra width goes to the west side, and the register and stack panel keeps its size.
    horizontalSplitPaneEast.setResizeWeight(1);

    add(horizontalSplitPaneEast, BorderLayout.CENTER);

    JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
    p.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
    add(p, BorderLayout.SOUTH);

    status = new JLabel(" ");
    p.add(status);

    // Divider locations are set after layout has run. The east divider is deferred once more so
    // that it is set after the west one.
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        int outlineWidth = properties.getInt("OutlineWidth", outline.getPreferredSize().width);
        if (outlineWidth < horizontalSplitPaneWest.getMinimumSize().width) {
          outlineWidth = horizontalSplitPaneWest.getMinimumSize().width;
        }
        horizontalSplitPaneWest.setDividerLocation(outlineWidth);

        SwingUtilities.invokeLater(new Runnable() {

          @Override
          public void run() {
            // If no width is stored, the east panel gets its preferred width from the current
            // window width.
            int stackWidth = properties.getInt("StackWidth", getWidth() - east.getPreferredSize().width);
            if (stackWidth < east.getMinimumSize().width) {
              stackWidth = east.getMinimumSize().width;
            }
            horizontalSplitPaneEast.setDividerLocation(stackWidth);
          }
        });

      }
    });

    MemoryEditor.addOutputListener(memoryEditorListener);

    try {
      // A NumberFormatException from the stored position falls back to centering on the owner.
      setLocation(properties.getInt("Window" + getClass().getSimpleName() + "X"),
          properties.getInt("Window" + getClass().getSimpleName() + "Y"));
    } catch (NumberFormatException e) {
      setLocationRelativeTo(owner);
    }

    try {
      setSize(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"),
          Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
    } catch (NumberFormatException e) {
      pack();
    }

    // If the restored position lies on no screen, the window is centered on the owner.
    if (ScreenUtilities.getScreen(this) == null) {
      setLocationRelativeTo(owner);
    }

    final JMenuBar menuBar = new JMenuBar();
    setJMenuBar(menuBar);
    // Binding F10 in the window-wide map takes it over from the menu bar's default binding.
    menuBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F10"), "dummyAction");

    menuBar.add(makeMenuFile());
    menuBar.add(makeMenuNavigate());
    menuBar.add(menuRun = makeMenuRun());
    menuBar.add(makeMenuView());
    menuBar.add(makeMenuExpressions());
    menuBar.add(makeMenuTools());

    if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("EnableAssembler"))) {
      table.addKeyListener(assemblerKeyListener);
    }

    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyEventDispatcher);

    reduceSpacing = Boolean.parseBoolean(properties.getProperty("DebuggerReduceSpacing"));
    highlighting = Boolean.parseBoolean(properties.getProperty("Highlighting"));
    highlightWhileRunning = Boolean.parseBoolean(properties.getProperty("HighlightWhileRunning"));

    doUpdateDebugger(systemDebugger, memory);
  }

  public void doUpdateDebugger(SystemDebugger systemDebugger, int[] memory) {
    // These flags are read from the outgoing debugger before it is replaced, so they carry over to
    // the new one.
    boolean skipBreakpoints = this.systemDebugger != null && this.systemDebugger.isSkipBreakpoints();
    boolean recordCoverage = this.systemDebugger != null && this.systemDebugger.isRecordCoverage();

    // The old system's breakpoint settings go into properties first, so the reads below hand them
    // to the new system.
    if (this.systemDebugger != null) {
      properties.setProperty("InterruptBreakpointEnabled",
          this.systemDebugger.isInterruptBreakpointEnabled() + "");
      properties.setProperty("InterruptBreakpointCondition",
          this.systemDebugger.getInterruptBreakpointCondition());

      properties.setProperty("UninitializedMemoryBreakpointEnabled",
          this.systemDebugger.isUninitializedMemoryBreakpointEnabled() + "");
      properties.setProperty("UninitializedMemoryBreakpointCondition",
          this.systemDebugger.getUninitializedMemoryBreakpointCondition());

      properties.setProperty("DataExecutionBreakpointEnabled",
          this.systemDebugger.isDataExecutionBreakpointEnabled() + "");
      properties.setProperty("DataExecutionBreakpointCondition",
          this.systemDebugger.getDataExecutionBreakpointCondition());

      // These files still name the old ROM. updateProjectFilenames below points them at the new
      // one, so this save has to come first.
      this.systemDebugger.saveBreakpoints(bpsFile);
      this.systemDebugger.saveCoverage(cvgFile);
      ProfilerWindow.saveProfilers(prfFile);
      saveExpressions(expFile);

      this.systemDebugger.removeSystemListener(this);
      this.systemDebugger.removeBreakpointListener(this);
      BreakpointWindow.unregisterBreakpointListener(this.systemDebugger);

      // The CPU history is refilled with the new system's current usage, so the plot does not show
      // the old system's samples.
      cpuUsage.fill(systemDebugger.getCpuUsage());

      cleanUp();

      tableRAMrows = new HashIntBiMap();
      tableSRAMrows = new HashIntBiMap();
      tablePortRows = new HashIntBiMap();

      backwardStack = new LinkedList<>();
      forwardStack = new LinkedList<>();

      labels = new util.map.HashMap<>();
    }

    this.systemDebugger = systemDebugger;
    this.memory = memory;

    // One entry per ROM byte.
    tableRows = new int[systemDebugger.getROMsize()];

    stackLabels = new String[systemDebugger.getStackLength()];

    systemDebugger.setSkipBreakpoints(skipBreakpoints);
    systemDebugger.setRecordCoverage(recordCoverage);

    systemDebugger
        .setInterruptBreakpointEnabled(Boolean.parseBoolean(properties.getProperty("InterruptBreakpointEnabled")));
    systemDebugger.setInterruptBreakpointCondition(properties.getProperty("InterruptBreakpointCondition"));

    systemDebugger.setUninitializedMemoryBreakpointEnabled(
        Boolean.parseBoolean(properties.getProperty("UninitializedMemoryBreakpointEnabled")));
    systemDebugger.setUninitializedMemoryBreakpointCondition(
        properties.getProperty("UninitializedMemoryBreakpointCondition"));
    systemDebugger.setDataExecutionBreakpointEnabled(
        Boolean.parseBoolean(properties.getProperty("DataExecutionBreakpointEnabled")));
    systemDebugger.setDataExecutionBreakpointCondition(
        properties.getProperty("DataExecutionBreakpointCondition"));

    systemDebugger.setLabelProvider(getLabelProvider());
    systemDebugger.setLabelProviderRAM(getLabelProviderRAM());
    systemDebugger.setLabelProviderSRAM(getLabelProviderSRAM());

    systemDebugger.setAdditionalVariables(new VariableProvider() {

      @Override
      public int getValue(String name) throws UnknownVariableException {
        // A leading ':' asks for the bank of the name instead of its address, and it is stripped
        // before any lookup.
        boolean bank = !name.isEmpty() && name.charAt(0) == ':';
        if (bank) {
          name = name.substring(1);
        }

        List<Symbols.Symbol> symbol = symbols.get(name);
        if (symbol == null) {
          Integer portAddress = portAddresses.get(name);
          if (portAddress != null) {
            // Port names resolve to their address combined with the system's port extension.
            return portAddress | systemDebugger.getPortExtension();
          }

          int address = getLabelAddress(name);
          if (address >= 0) {
            // Labels give a flat ROM offset, so the bank is the 16 KiB slot it falls in. For
            // example, 0x14123 / 0x4000 = 5.
            return (bank ? address / 0x4000 : address);
          }

          throw new UnknownVariableException(name);
        }

        // When a name has several symbols, only the first one in the list is used.
        Symbols.Symbol s = symbol.get(0);
        if (bank) {
          return s.getBank();
        } else {
          return getSymbolAddress(s);
        }
      }

      @Override
      public int readValue(int address) {
        return systemDebugger.getByte(address);
      }

      @Override
      public int readLocation(String location, int address) throws UnknownVariableException {
        if (location.isEmpty() || "rom".equalsIgnoreCase(location)) {
          return readValue(address);
        } else if ("ram".equalsIgnoreCase(location)) {
          // The mask assumes the RAM length is a power of two, so addresses wrap. For example,
          // 0xC123 & (0x2000 - 1) = 0x0123.
          return systemDebugger.getRAMvalue(address & (systemDebugger.getRAMlength() - 1));
        } else if ("vram".equalsIgnoreCase(location)) {
          // Unlike RAM, the VRAM and SRAM indexes are not masked.
          return systemDebugger.getVRAM()[address];
        } else if ("sram".equalsIgnoreCase(location)) {
          return systemDebugger.getSRAM()[address];
        } else if (location.toLowerCase().startsWith("word")) {
          String postfix = location.substring("word".length());
          if (postfix.length() > 1 && postfix.charAt(0) == '.') {
            postfix = postfix.substring(1);
          }
          // Words are little-endian: the byte at address+1 is the high byte. "word" reads ROM, and
          // "word.ram" or "wordram" read the named area. A lone "." is kept and is rejected as
          // unknown.
          return readLocation(postfix, address + 1) << 8 | readLocation(postfix, address);
        } else {
          throw new UnknownVariableException(location);
        }
      }

      @Override
      public int mapBank(int address, int bank) {
        // This is the inverse of the division above: the bank goes into bits 14 and up, and the
        // address keeps its low 14 bits. For example, bank 3 with 0x4123 gives 0xC123.
        return bank << 14 | address & 0x3FFF;
      }

      @Override
      public boolean isConstant(String name) throws UnknownVariableException {
        if (!name.isEmpty() && name.charAt(0) == ':') {
          name = name.substring(1);
        }
        // Symbols and ports count as constants. Labels resolve in getValue but are reported as
        // unknown here.
        if (symbols.containsKey(name) || portAddresses.containsKey(name)) {
          return true;
        }

        throw new UnknownVariableException(name);
      }

      @Override
      public boolean isConstantRead(int address) {
        return true;
      }
    });

    updateProjectFilenames();
    loadSymbols(findSymbolsFile());

    File portsFile = new File(systemDebugger.getDecoratedSystem().getClass().getSimpleName() + ".ports");
    if (!portsFile.exists()) {
      portsFile = new File(Emulicious.getHomeDirectory(), systemDebugger.getDecoratedSystem().getClass().getSimpleName() + ".ports");
    }
    portNames = loadPortNames(portsFile);

    for (util.map.Map.Entry<String> port : portNames.entrySet()) {
      // Port keys may be negative and are stored by their absolute value.
      portAddresses.put(port.getValue(), Math.abs(port.getKey()));
    }

    table.setDefaultRenderer(Object.class, new DisassemblerCellRenderer());

    stack.setModel(new StackListModel());
    // The prototype is taken from element 0, so the stack model must have at least one element.
    stack.setPrototypeCellValue(stack.getModel().getElementAt(0));

    updateRegistersTable();
    updateFlagsPanel();

    systemDebugger.addBreakpointListener(this);
    BreakpointWindow.registerBreakpointListener(systemDebugger);

    systemDebugger.addSystemListener(this);

    if (Boolean.parseBoolean(properties.getProperty("DebuggerSuspendOnOpen"))) {
      suspend();
      suspended();
      wasSuspended = true;
    }

    systemDebugger.loadBreakpoints(bpsFile);
    // Symbol expressions are imported only when no saved expression file could be loaded.
    if (!loadExpressions(expFile) && Boolean.parseBoolean(properties.getProperty("AutoImportSymbolExpressions"))) {
      importSymbolExpressions();
    }
    systemDebugger.loadCoverage(cvgFile);

    // Game Boy systems use the LR35902 disassembler; all others use the Z80 one, with MSX as a
    // flag.
    if (systemDebugger.getDecoratedSystem() instanceof GameBoy) {
      LR35902Disassembler.createInstance();
    } else {
      Z80Disassembler.createInstance(systemDebugger.getDecoratedSystem() instanceof MSX);
    }

    BreakpointWindow.updateModel();
    RAMSearchWindow.updateModel();
    CoverageWindow.update();
    TracerWindow.updateModel(systemDebugger);

    DAPDebugger.setDebugger(this, systemDebugger);

    updateHighlighter();
    updateDisassembly();
    updateStatusBar();
    doUpdateKeys();

    reset();
  }

  public static void updateDebugger(SystemDebugger systemDebugger, int[] memory) {
    if (debugger != null) {
      // While DAP debugging, a system switch closes the debugger instead of rebinding it.
      if (dapDebugging) {
        close();
      } else {
        debugger.doUpdateDebugger(systemDebugger, memory);
      }
    }
  }

  void setMemoryBytes(int address, int[] bytes) {
    for (int b : bytes) {
      // Values are truncated to a byte, and each address is reported as changed before the next
      // one is written.
      memory[address] = b & 0xFF;
      memoryChanged(address++);
    }
  }

  void updateOutline(boolean determineSections) {
    this.determineSections = determineSections;
    if (outlineDirty) {
      try {
        // The outline stays dirty until update returns true.
        outlineDirty = !outline.update();
      } catch (Exception e) {
        // the outline stays dirty and is updated again next time
      }
    }
  }

  private void updateStatusBar() {
    int minCycles = 0;
    int maxCycles = 0;
    int bytes = 0;
    // Rows without an instruction add their size but no cycles. Min and max differ for
    // instructions with variable timing.
    for (int row : table.getSelectedRows()) {
      Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getValueAt(row, 1);
      Z80Instruction instruction = line.getInstruction();
      if (instruction != null) {
        minCycles += Z80Disassembler.getMinCycles(instruction);
        maxCycles += Z80Disassembler.getMaxCycles(instruction);
      }
      bytes += line.getSize();
    }
    status.setText(bytes + " bytes selected. Cycles: " + minCycles + " / " + maxCycles);
  }

  private void updateProjectFilenames() {
    File projectsDirectory = Emulicious.getProjectsDirectory();
    projectsDirectory.mkdirs();
    // All project files share the ROM's base name in the projects directory.
    expFile = new File(projectsDirectory, getRomFileNameWithoutExtension() + ".exp");
    bpsFile = new File(projectsDirectory, getRomFileNameWithoutExtension() + ".bps");
    cvgFile = new File(projectsDirectory, getRomFileNameWithoutExtension() + ".cvg");
    prfFile = new File(projectsDirectory, getRomFileNameWithoutExtension() + ".prf");
  }

  private void loadSymbols(File file) {
    loadSymbols(file, Boolean.parseBoolean(properties.getProperty("ReloadSymbolFileOnChange")));
  }

  private void loadSymbols(File symbolFile, boolean watchForChanges) {
    systemDebugger.loadSymbols(symbolFile);
    if (Symbols.isRGBDSMapSymbols(symbolFile)) {
      try {
        sectionProvider = new RGBDSSectionProvider(RGBDSMapFile.parse(symbolFile));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    symbols = Symbols.getSymbolsByName(getLoadedSymbols());
    ramSymbols = Symbols.getRAMsymbols(getLoadedSymbols());

    // drop a watcher that is no longer wanted or that watches another file
    if (!watchForChanges || symbolFileChangeWatcher != null && symbolFile != symbolFileChangeWatcher.getFile()) {
      removeSymbolFileChangeWatcher();
    }
    this.symbolFile = symbolFile;
    if (watchForChanges) {
      createSymbolFileChangeWatcher();
    }
  }

  private util.map.Map<List<Symbols.Symbol>> getLoadedSymbols() {
    return systemDebugger.getSymbols();
  }

    /**
     * Only the first call creates a watcher. Later calls keep the existing one, even if symbolFile
     * has changed since it was created.
     */
    private void createSymbolFileChangeWatcher() {
        if (symbolFileChangeWatcher == null) {
            symbolFileChangeWatcher = new FileChangeWatcher(symbolFile);
            symbolFileChangeWatcher.startWatching(1_000, new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // This does nothing while no symbol file is set.
                    reloadSymbols();
                }
            });
        }
    }

    private void removeSymbolFileChangeWatcher() {
        if (symbolFileChangeWatcher != null) {
            symbolFileChangeWatcher.stopWatching();
            // Cleared so that a later createSymbolFileChangeWatcher builds a new watcher.
            symbolFileChangeWatcher = null;
        }
    }


    /**
     * Reads lines of the form "<hex port> <name> [in|out]". For example, "7E name in" maps key
     * -126 to "name". A line without a direction maps both keys, and extra tokens after the
     * direction are ignored. Port 0 has one key for both directions, because -0 equals 0.
     */
    public static util.map.Map<String> loadPortNames(File sourceFile) {
        util.map.Map<String> ports = new util.map.HashMap<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(sourceFile)));
            String aktline = reader.readLine();
            while (aktline != null) {
                try {
                    // Splits on single spaces, so fields separated by more than one space do not
                    // line up.
                    String[] pieces = aktline.split(" ");
                    if (pieces.length >= 2) {
                        int value = Integer.parseInt(pieces[0], 16);
                        // input ports are stored under the negated port number
                        if (pieces.length > 2 && "in".equals(pieces[2])) {
                            ports.put(-value, pieces[1]);
                        } else if (pieces.length > 2 && "out".equals(pieces[2])) {
                            ports.put(value, pieces[1]);
                        } else {
                            // With no direction given, the name applies to both reading and
                            // writing the port.
                            ports.put(value, pieces[1]);
                            ports.put(-value, pieces[1]);
                        }

                    }
                } catch (Exception e) {
                    // A line that fails to parse is reported and skipped, and the rest of the file
                    // is still read.
                    e.printStackTrace();
                }
                aktline = reader.readLine();
            }
            reader.close();
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing file gives an empty map and prints nothing.
        return ports;
    }

    /**
     * Only the part after the last dot counts as the extension: "game.sms" gives "game". A name
     * whose only dot is the first character, like ".rom", is kept whole.
     */
    private static String getRomFileNameWithoutExtension() {
        File romFile = Emulicious.getROMfile();
        int index = romFile.getName().lastIndexOf('.');
        if (index > 0) {
            return romFile.getName().substring(0, index);
        } else {
            return romFile.getName();
        }
    }

    /**
     * Finds the most likely source file.
     *
     * @return
     *         the most likely source file for the current ROM.
     */
    static File findSourceFile() {
        // Searches the ROM directory first, climbing to its parent. Only if nothing exists there
        // is the SrcDir directory tried, and there the generic names like main.asm are skipped.
        File sourceFile = findSourceFile(null, false, true);
        if (sourceFile.exists()) {
            return sourceFile;
        }

        String srcDir = Emulicious.getProperties().getProperty("SrcDir");
        if (srcDir != null && new File(srcDir).isDirectory()) {
            File srcDirSourceFile = findSourceFile(new File(srcDir), true, false);
            if (srcDirSourceFile.exists()) {
                return srcDirSourceFile;
            }
        }

        // This file may not exist. Callers get it as a suggested name, so they must check exists()
        // themselves.
        return sourceFile;
    }

    /**
     * Never returns null. If nothing is found, the result is the last candidate tried, which is
     * normally "<rom name without extension>.asm" in dir. For "game.sms" that is "game.asm". The
     * order of the checks is the priority order.
     */
    private static File findSourceFile(File dir, boolean skipProbablyRom, boolean searchDeeper) {
        File romFile = Emulicious.getROMfile();
        File sourceFile = null;

        if (dir == null) {
            dir = romFile.getParentFile();
        }

        String romFileWithoutExtension = getRomFileNameWithoutExtension();

        sourceFile = new File(dir, romFileWithoutExtension + ".map");
        // A .map file recognised by Symbols.isRGBDSMapSymbols is passed over as a source here,
        // although findSymbolsFile still accepts it.
        if (sourceFile.exists() && !Symbols.isRGBDSMapSymbols(sourceFile)) {
            return sourceFile;
        }
        sourceFile = new File(dir, romFile.getName() + ".map");
        if (sourceFile.exists() && !Symbols.isRGBDSMapSymbols(sourceFile)) {
            return sourceFile;
        }
        // skipProbablyRom leaves out main.map, main.asm, main.s and header.asm. These generic
        // names are only trusted in the ROM's own directory or below it, not in a parent or
        // configured directory.
        if (!skipProbablyRom) {
            sourceFile = new File(dir, "main.map");
            if (sourceFile.exists()) {
                return sourceFile;
            }
        }
        sourceFile = new File(dir, romFileWithoutExtension + ".lst");
        if (sourceFile.exists()) {
            return sourceFile;
        }
        sourceFile = new File(dir, romFile.getName() + ".asm");
        if (sourceFile.exists()) {
            return sourceFile;
        }
        sourceFile = new File(dir, romFileWithoutExtension + ".asm");
        if (sourceFile.exists()) {
            return sourceFile;
        }
        if (new File(dir, romFileWithoutExtension + ".s").exists()) {
            return new File(dir, romFileWithoutExtension + ".s");
        }

        // If none of these exist, sourceFile keeps the ".asm" candidate from above as the
        // fallback.
        if (!skipProbablyRom) {
            if (new File(dir, "main.asm").exists()) {
                sourceFile = new File(dir, "main.asm");
            } else if (new File(dir, "main.s").exists()) {
                sourceFile = new File(dir, "main.s");
            } else if (new File(dir, "header.asm").exists()) {
                sourceFile = new File(dir, "header.asm");
            }
        }

        if (sourceFile.exists()) {
            return sourceFile;
        }

        File foundFile;
        if (new File(dir, "src").exists() && new File(dir, "src").isDirectory()) {
            // Subdirectories are searched with searchDeeper off, so a match below dir never climbs
            // back to a parent.
            foundFile = findSourceFile(new File(dir, "src"), skipProbablyRom, false);
            if (foundFile.exists()) {
                return foundFile;
            }
        }
        if (new File(dir, "srcs").exists() && new File(dir, "srcs").isDirectory()) {
            foundFile = findSourceFile(new File(dir, "srcs"), skipProbablyRom, false);
            if (foundFile.exists()) {
                return foundFile;
            }
        }
        if (new File(dir, "source").exists() && new File(dir, "source").isDirectory()) {
            foundFile = findSourceFile(new File(dir, "source"), skipProbablyRom, false);
            if (foundFile.exists()) {
                return foundFile;
            }
        }
        if (new File(dir, "code").exists() && new File(dir, "code").isDirectory()) {
            foundFile = findSourceFile(new File(dir, "code"), skipProbablyRom, false);
            if (foundFile.exists()) {
                return foundFile;
            }
        }

        // Climbing to the parent happens at most once, and only from the ROM directory itself. If
        // that directory has no parent, null makes the callee search the ROM directory again, this
        // time without the generic names.
        if (searchDeeper && dir.equals(romFile.getParentFile())) {
            foundFile = findSourceFile(dir.getParentFile(), true, false);
            if (foundFile.exists()) {
                return foundFile;
            }
        }

        // The full subdirectory walk runs only for a folder that has .vscode but no
        // .vscode/extensions.
        boolean searchVSCodeFolder = new File(dir, ".vscode").isDirectory() && !new File(new File(dir, ".vscode"), "extensions").isDirectory();
        if (searchVSCodeFolder) {
            foundFile = searchSourceFile(dir);
            if (foundFile != null) {
                return foundFile;
            }
        }

        return sourceFile;
    }

    // Recursively searches the subdirectories of dir for a source file
    private static File searchSourceFile(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return null;
        }

        File sourceFile;
        for (File file : dir.listFiles()) {
            if (!file.isDirectory()) {
                continue;
            }
            sourceFile = findSourceFile(file, false, false);
            if (sourceFile.exists()) {
                return sourceFile;
            }
            sourceFile = searchSourceFile(file);
            if (sourceFile != null) {
                return sourceFile;
            }
        }
        return null;
    }

    /**
     * Searches the ROM directory, then the SymDir directory. If neither has a match, the
     * ROM-directory fallback is returned, and it may not exist.
     */
    private static File findSymbolsFile() {
        File symbolsFile = findSymbolsFile(null);
        if (symbolsFile.exists()) {
            return symbolsFile;
        }

        String symDir = Emulicious.getProperties().getProperty("SymDir");
        if (symDir != null && new File(symDir).isDirectory()) {
            File symDirSymbolsFile = findSymbolsFile(new File(symDir));
            if (symDirSymbolsFile.exists()) {
                return symDirSymbolsFile;
            }
        }

        return symbolsFile;
    }

    /**
     * Never returns null. The fallback is "<name without extension>.sym", for example "game.sym"
     * for "game.gg". If a "build" folder exists, the fallback is "build/<name>.cdb" instead.
     * Earlier checks take priority.
     */
    private static File findSymbolsFile(File dir) {
        File romFile = Emulicious.getROMfile();
        File symbolsFile = null;

        if (dir == null) {
            dir = romFile.getParentFile();
        }

        String romFileWithoutExtension = getRomFileNameWithoutExtension();

        symbolsFile = new File(dir, romFileWithoutExtension + ".map");
        if (symbolsFile.exists()) {
            return symbolsFile;
        }
        symbolsFile = new File(dir, romFile.getName() + ".map");
        if (symbolsFile.exists()) {
            return symbolsFile;
        }
        symbolsFile = new File(dir, "main.map");
        if (symbolsFile.exists()) {
            return symbolsFile;
        }
        symbolsFile = new File(dir, romFileWithoutExtension + ".cdb");
        if (symbolsFile.exists()) {
            return symbolsFile;
        }
        symbolsFile = new File(dir, romFile.getName() + ".sym");
        if (symbolsFile.exists()) {
            return symbolsFile;
        }
        symbolsFile = new File(dir, romFileWithoutExtension + ".sym");
        if (symbolsFile.exists()) {
            return symbolsFile;
        }
        symbolsFile = new File(dir, "tniasm.sym");
        if (symbolsFile.exists()) {
            return symbolsFile;
        }
        symbolsFile = new File(dir, romFile.getName() + ".lst");
        if (symbolsFile.exists()) {
            return symbolsFile;
        }
        symbolsFile = new File(dir, romFileWithoutExtension + ".lst");
        if (symbolsFile.exists()) {
            return symbolsFile;
        }

        symbolsFile = new File(dir, romFileWithoutExtension + ".sym");
        if (symbolsFile.exists()) {
            return symbolsFile;
        }

        // The first of src, srcs or source that exists decides the result, even if nothing is
        // found inside it. The remaining folders and the parent and build checks below are then
        // not reached.
        if (new File(dir, "src").exists() && new File(dir, "src").isDirectory()) {
            return findSymbolsFile(new File(dir, "src"));
        }
        if (new File(dir, "srcs").exists() && new File(dir, "srcs").isDirectory()) {
            return findSymbolsFile(new File(dir, "srcs"));
        }
        if (new File(dir, "source").exists() && new File(dir, "source").isDirectory()) {
            return findSymbolsFile(new File(dir, "source"));
        }

        if (dir.getParentFile() != null) {
            if (new File(dir.getParentFile(), romFileWithoutExtension + ".cdb").exists()) {
                return new File(dir.getParentFile(), romFileWithoutExtension + ".cdb");
            }
            if (new File(dir.getParentFile(), romFileWithoutExtension + ".map").exists()) {
                return new File(dir.getParentFile(), romFileWithoutExtension + ".map");
            }
        }

        if (new File(dir, "build").exists() && new File(dir, "build").isDirectory()) {
            symbolsFile = new File(new File(dir, "build"), romFileWithoutExtension + ".cdb");
            if (symbolsFile.exists()) {
                return symbolsFile;
            }
        }

        return symbolsFile;
    }

    private static File getConfigFile() {
        File romFile = Emulicious.getROMfile();
        File romDir = romFile.getParentFile();
        String romFileWithoutExtension = getRomFileNameWithoutExtension();
        // Prefers "<full name>.cfg", such as "game.sms.cfg". Otherwise it returns "game.cfg",
        // which may not exist.
        File configFile = new File(romDir, romFile.getName() + ".cfg");
        if (configFile.exists()) {
            return configFile;
        } else {
            return new File(romDir, romFileWithoutExtension + ".cfg");
        }
    }

    private JMenu makeMenuFile() {
        Properties properties = this.properties;

        JMenu menuFile = new JMenu("File");
        menuFile.setMnemonic('f');
        menuFile.add(menuItemSaveAs);
        menuItemSaveAs.setAction(new AbstractAction(menuItemSaveAs.getText()) {

            public void actionPerformed(ActionEvent e) {
                showSaveDisassemblyFileChooser(Debugger.this);
            }
        });

        menuFile.addSeparator();

        menuFile.add(menuItemLoadSymbols);
        menuItemLoadSymbols.setAction(new AbstractAction(menuItemLoadSymbols.getText()) {

            public void actionPerformed(ActionEvent e) {
                showSymbolFileChooser(Debugger.this);
            }
        });
        menuFile.add(menuItemReloadSymbols);
        menuItemReloadSymbols.setAction(new AbstractAction(menuItemReloadSymbols.getText()) {

            public void actionPerformed(ActionEvent e) {
                reloadSymbols();
            }
        });
        final JCheckBoxMenuItem menuItemReloadOnChange = new JCheckBoxMenuItem("Reload Symbols On File Change",
                Boolean.parseBoolean(properties.getProperty("ReloadSymbolFileOnChange")));
        menuItemReloadOnChange.setMnemonic('c');
        menuFile.add(menuItemReloadOnChange);
        menuItemReloadOnChange.setAction(new AbstractAction(menuItemReloadOnChange.getText()) {

            public void actionPerformed(ActionEvent e) {
                properties.setProperty("ReloadSymbolFileOnChange", Boolean.toString(menuItemReloadOnChange.isSelected()));
                if (menuItemReloadOnChange.isSelected()) {
                    createSymbolFileChangeWatcher();
                } else {
                    removeSymbolFileChangeWatcher();
                }
            }
        });

        menuFile.addSeparator();
        MenuItem menuItemLoadSources = new MenuItem("Load Sources...", 99);
        menuFile.add(menuItemLoadSources);
        menuItemLoadSources.setAction(new AbstractAction(menuItemLoadSources.getText()) {

            public void actionPerformed(ActionEvent e) {
                showSourceFileChooser(Debugger.this);
            }
        });
        final JCheckBoxMenuItem menuItemLoadSourcesAutomatically = new JCheckBoxMenuItem("Load Sources Automatically",
                Boolean.parseBoolean(properties.getProperty("LoadSourcesAutomatically")));
        menuItemLoadSourcesAutomatically.setMnemonic('a');
        menuFile.add(menuItemLoadSourcesAutomatically);
        menuItemLoadSourcesAutomatically.setAction(new AbstractAction(menuItemLoadSourcesAutomatically.getText()) {

            public void actionPerformed(ActionEvent e) {
                properties.setProperty("LoadSourcesAutomatically", Boolean.toString(menuItemLoadSourcesAutomatically.isSelected()));
            }
        });

        menuFile.addSeparator();
        MenuItem menuItemClose = new MenuItem("Close", 108);
        menuFile.add(menuItemClose);
        menuItemClose.setAction(new AbstractAction(menuItemClose.getText()) {

            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                // While dapDebugging is set, Close only hides the dialog.
                if (!dapDebugging) {
                    Debugger.close();
                }
            }
        });

        // The check boxes are reread from the properties each time the menu opens, so they show
        // the current values.
        menuFile.addMenuListener(new MenuListener() {

            @Override
            public void menuSelected(MenuEvent e) {
                menuItemReloadSymbols.setEnabled(canReloadSymbols());
                menuItemReloadOnChange.setSelected(Boolean.parseBoolean(properties.getProperty("ReloadSymbolFileOnChange")));
                menuItemLoadSourcesAutomatically.setSelected(Boolean.parseBoolean(properties.getProperty("LoadSourcesAutomatically")));
            }

            @Override
            public void menuDeselected(MenuEvent e) {
                // Enabled again when the menu closes. This is harmless because reloadSymbols
                // itself does nothing without a symbol file.
                menuItemReloadSymbols.setEnabled(true);
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });

        return menuFile;
    }

    private void showSaveDisassemblyFileChooser(Component parent) {
        JFileChooser fileChooser = new FileChooser(properties.getProperty("AsmDir"));
        fileChooser.setDialogTitle("Save As...");
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {

            public String getDescription() {
                return "Assembler File (*.asm)";
            }

            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".asm") || f.isDirectory();
            }
        });
        String name = Emulicious.getROMfile().getName();
        int extensionIndex = name.lastIndexOf('.');
        if (extensionIndex >= 0) {
            name = name.substring(0, extensionIndex);
        }
        fileChooser.setSelectedFile(new File(name + ".asm"));
        if (fileChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
            try {
                // AsmDir is remembered only after the write succeeds.
                Z80Disassembler.writeToFile(memory, lines, fileChooser.getSelectedFile().getPath(), getLoadedSymbols());
                properties.setProperty("AsmDir", fileChooser.getSelectedFile().getParent());
            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(parent, "An error occurred while trying to create the disassembly!", "Error saving disassembly",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void showSymbolFileChooser(Component parent) {
        JFileChooser fileChooser = new FileChooser(Emulicious.getROMfile().getParentFile());
        fileChooser.setDialogTitle("Load Symbols...");
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {

            public String getDescription() {
                return "WLA DX Symbols (*.sym)";
            }

            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".sym") || f.isDirectory();
            }
        });
        fileChooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {

            public String getDescription() {
                return "SDCC Symbols (*.map)";
            }

            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".map") || f.isDirectory();
            }
        });
        fileChooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {

            public String getDescription() {
                return "Z88dk Symbols (*.map)";
            }

            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".map") || f.isDirectory();
            }
        });
        fileChooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {

            public String getDescription() {
                return "Sjasm Symbols (*.lst)";
            }

            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".lst") || f.isDirectory();
            }
        });
        // The combined filter is set last, so it is the one selected when the dialog opens.
        fileChooser.setFileFilter(new javax.swing.filechooser.FileFilter() {

            public String getDescription() {
                return "All supported Symbols (*.sym;*.map;*.lst)";
            }

            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".sym") || f.getName().toLowerCase().endsWith(".map") || f.getName().toLowerCase().endsWith(".lst")
                        || f.isDirectory();
            }
        });
        // The preselected file may not exist and only serves as a suggested name.
        fileChooser.setSelectedFile(findSymbolsFile());
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            loadSymbols(fileChooser.getSelectedFile());
            // SymDir is stored so that a later findSymbolsFile also searches this directory.
            properties.setProperty("SymDir", fileChooser.getSelectedFile().getParent());
            updateDisassemblyLines();
        }
    }

    private void showSourceFileChooser(Component parent) {
        JFileChooser fileChooser = new FileChooser(Emulicious.getROMfile().getParentFile());
        fileChooser.setDialogTitle("Load Sources...");
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {

            public String getDescription() {
                return "Assembler File (*.asm;*.s)";
            }

            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".asm") || f.getName().toLowerCase().endsWith(".s") || f.isDirectory();
            }
        });
        fileChooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {

            public String getDescription() {
                return "SDCC Map (*.map)";
            }

            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".map") || f.isDirectory();
            }
        });
        fileChooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {

            public String getDescription() {
                return "Sjasm Listing (*.lst)";
            }

            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".lst") || f.isDirectory();
            }
        });
        fileChooser.setFileFilter(new javax.swing.filechooser.FileFilter() {

            public String getDescription() {
                return "All supported source files (*.asm;*.s;*.map;*.lst)";
            }

            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".asm") || f.getName().toLowerCase().endsWith(".s") || f.getName().toLowerCase().endsWith(".map")
                        || f.getName().toLowerCase().endsWith(".lst") || f.isDirectory();
            }
        });
        fileChooser.setSelectedFile(findSourceFile());
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            try {
                // The selection and scroll position are captured before the sources replace the
                // lines, and they are restored afterwards so the view stays on the same addresses.
                int visibleAddress = getVisibleAddress();
                int selectedAddress = getSelectedAddress();
                readAssemblyLines(fileChooser.getSelectedFile());
                // SrcDir is stored only if reading succeeded. On an IOException the properties and
                // the view are left untouched, and nothing is reported.
                properties.setProperty("SrcDir", fileChooser.getSelectedFile().getParent());
                setSelectedAddress(selectedAddress, false, false);
                scrollToVisible(visibleAddress);
            } catch (IOException e) {
                // Ignore
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloading is possible once any symbol file has been loaded.
     */
    private boolean canReloadSymbols() {
        if (symbolFile != null) {
            return true;
        } else {
            return false;
        }
    }

    private void reloadSymbols() {
        if (canReloadSymbols()) {
            loadSymbols(symbolFile);
            // The disassembly lines are rebuilt so that the reloaded names show up.
            updateDisassemblyLines();
        }
    }

    /**
     * Builds the Run menu. Each item's action is bound here, and the listener adjusts enabled
     * state and labels as the menu opens and closes.
     */
    private JMenu makeMenuRun() {
        // These values are copied into locals so the anonymous listeners below read them directly.
        Properties properties = this.properties;
        JTable table = this.table;
        JMenu menu = new JMenu("Run");
        menu.setMnemonic('r');
        menu.add(this.menuItemResume);
        // setAction replaces the item's label with the action's name, so the name is taken from
        // the current label to keep it.
        this.menuItemResume.setAction(new AbstractAction(this.menuItemResume.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                Debugger.this.systemDebugger.resume("Resume");
            }
        });
        menu.add(this.menuItemSuspend);
        this.menuItemSuspend.setAction(new AbstractAction(this.menuItemSuspend.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                Debugger.this.suspend();
            }
        });
        menu.add(this.menuItemStepInto);
        this.menuItemStepInto.setAction(new AbstractAction(this.menuItemStepInto.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                Debugger.this.systemDebugger.stepInto();
            }
        });
        menu.add(this.menuItemStepOver);
        this.menuItemStepOver.setAction(new AbstractAction(this.menuItemStepOver.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                Debugger.this.systemDebugger.stepOver();
            }
        });
        menu.add(this.menuItemStepReturn);
        this.menuItemStepReturn.setAction(new AbstractAction(this.menuItemStepReturn.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                Debugger.this.systemDebugger.stepReturn();
            }
        });
        menu.add(this.menuItemAdvanceFrame);
        this.menuItemAdvanceFrame.setAction(new AbstractAction(this.menuItemAdvanceFrame.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                Debugger.this.systemDebugger.advanceFrame();
            }
        });
        menu.add(this.menuItemRunToLine);
        this.menuItemRunToLine.setAction(new AbstractAction(this.menuItemRunToLine.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                // A negative address means the selected row has no usable address, so the action
                // does nothing.
                int selectedAddress = Debugger.this.getSelectedAddress();
                if (selectedAddress >= 0) {
                    Debugger.this.systemDebugger.runToAddress(selectedAddress);
                }
            }
        });
        menu.add(this.menuItemSuspendOnOpen);
        this.menuItemSuspendOnOpen.setAction(new AbstractAction(this.menuItemSuspendOnOpen.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                // The key is stored only while the option is on and is deleted when it is off, so
                // the properties never hold "false" for it.
                if (Debugger.this.menuItemSuspendOnOpen.isSelected()) {
                    properties.setProperty("DebuggerSuspendOnOpen", Boolean.toString(Debugger.this.menuItemSuspendOnOpen.isSelected()));
                    return;
                }
                properties.remove("DebuggerSuspendOnOpen");
            }
        });
        menu.add(this.menuItemBringToTopUponSuspend);
        this.menuItemBringToTopUponSuspend.setAction(new AbstractAction(this.menuItemBringToTopUponSuspend.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                if (Debugger.this.menuItemBringToTopUponSuspend.isSelected()) {
                    properties.setProperty("DebuggerBringToTopUponSuspend", Boolean.toString(Debugger.this.menuItemBringToTopUponSuspend.isSelected()));
                    return;
                }
                properties.remove("DebuggerBringToTopUponSuspend");
            }
        });
        menu.addSeparator();
        menu.add(this.menuItemUndo);
        this.menuItemUndo.setAction(new AbstractAction(this.menuItemUndo.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                Debugger.this.systemDebugger.undo();
            }
        });
        menu.add(this.menuItemRedo);
        this.menuItemRedo.setAction(new AbstractAction(this.menuItemRedo.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                Debugger.this.systemDebugger.redo();
            }
        });
        menu.addSeparator();
        menu.add(this.menuItemJumpToLine);
        this.menuItemJumpToLine.setAction(new AbstractAction(this.menuItemJumpToLine.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                // A negative address means the selected row has no usable address. Without this
                // check, setAddress and getSlot would receive it.
                int selectedAddress = Debugger.this.getSelectedAddress();
                if (selectedAddress >= 0) {
                    // Dividing by 16384 gives the 16 KB page the address falls in, e.g. 40000 /
                    // 16384 = 2, and that page number is passed to getSlot.
                    Debugger.this.systemDebugger.setAddress(selectedAddress, Z80Disassembler.getSlot(selectedAddress / 16384));
                    Debugger.this.update();
                }
            }
        });
        menu.addSeparator();
        menu.add(this.menuItemToggleBreakpoint);
        this.menuItemToggleBreakpoint.setAction(new AbstractAction(this.menuItemToggleBreakpoint.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                // The selected row may be -1; the enabled state set in menuSelected comes from
                // canToggleBreakpoint for that same row.
                Debugger.this.toggleBreakpoint(table.getSelectedRow());
            }
        });
        menu.addMenuListener(new MenuListener() {
            public void menuCanceled(MenuEvent menuEvent) {
            }

            // Closing the menu re-enables every item so none stays disabled because of the state
            // when it was last opened. The state checks in menuSelected apply only while the menu
            // is showing.
            public void menuDeselected(MenuEvent menuEvent) {
                Debugger.this.menuItemResume.setEnabled(true);
                Debugger.this.menuItemSuspend.setEnabled(true);
                Debugger.this.menuItemStepInto.setEnabled(true);
                Debugger.this.menuItemStepOver.setEnabled(true);
                Debugger.this.menuItemStepReturn.setEnabled(true);
                Debugger.this.menuItemAdvanceFrame.setEnabled(true);
                Debugger.this.menuItemRunToLine.setEnabled(true);
                Debugger.this.menuItemUndo.setEnabled(true);
                Debugger.this.menuItemRedo.setEnabled(true);
                Debugger.this.menuItemJumpToLine.setEnabled(true);
                Debugger.this.menuItemToggleBreakpoint.setEnabled(true);
            }

            public void menuSelected(MenuEvent menuEvent) {
                // Enablement is recomputed from the live debugger state each time the menu opens,
                // because suspension can change while the menu is closed.
                Debugger.this.menuItemResume.setEnabled(Debugger.this.systemDebugger.isSuspended());
                Debugger.this.menuItemSuspend.setEnabled(!Debugger.this.systemDebugger.isSuspended());
                Debugger.this.menuItemStepInto.setEnabled(Debugger.this.systemDebugger.isSuspended());
                Debugger.this.menuItemStepOver.setEnabled(Debugger.this.systemDebugger.isSuspended());
                Debugger.this.menuItemStepReturn.setEnabled(Debugger.this.systemDebugger.isSuspended());
                Debugger.this.menuItemAdvanceFrame.setEnabled(Debugger.this.systemDebugger.isSuspended());
                Debugger.this.menuItemRunToLine.setEnabled(Debugger.this.systemDebugger.isSuspended() && Debugger.this.getSelectedAddress() >= 0);
                // The check boxes are reloaded from the properties on every opening. A removed
                // property reads as null, which parseBoolean turns into false, so "absent" and
                // "false" look the same here.
                Debugger.this.menuItemSuspendOnOpen.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerSuspendOnOpen")));
                Debugger.this.menuItemBringToTopUponSuspend.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerBringToTopUponSuspend")));
                Debugger.this.menuItemUndo.setEnabled(Debugger.this.systemDebugger.canUndo());
                // setAction took its name from the label at build time, so the undo and redo
                // labels are replaced here each opening to describe the current undo and redo
                // entries.
                Debugger.this.menuItemUndo.setText(Debugger.this.systemDebugger.getUndoText());
                Debugger.this.menuItemRedo.setEnabled(Debugger.this.systemDebugger.canRedo());
                Debugger.this.menuItemRedo.setText(Debugger.this.systemDebugger.getRedoText());
                Debugger.this.menuItemJumpToLine.setEnabled(Debugger.this.systemDebugger.isSuspended() && Debugger.this.getSelectedAddress() >= 0);
                Debugger.this.menuItemToggleBreakpoint.setEnabled(Debugger.this.canToggleBreakpoint(table.getSelectedRow()));
                // With no row selected, getSelectedRow returns -1, so the cast to SourceLine is
                // skipped and the label stays as it was set on the last opening.
                if (table.getSelectedRow() >= 0) {
                    // Lines without an executable instruction take a watchpoint instead of a breakpoint
                    Z80Disassembler.SourceLine sourceLine = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow(), 1);
                    if (sourceLine.getAddress() < 0 || sourceLine.getInstruction() == null) {
                        Debugger.this.menuItemToggleBreakpoint.setText("Toggle Watchpoint");
                    } else {
                        Debugger.this.menuItemToggleBreakpoint.setText("Toggle Breakpoint");
                    }
                }
            }
        });
        return menu;
    }

	private JMenu makeMenuNavigate()
	{
		// The anonymous handlers capture these references as they are when the menu is built.
		// Reassigning the fields later does not reach the handlers; they still use the objects
		// captured here.
		final JTable table = this.table;
		final Properties properties = this.properties;
		final IntBiMap tableSRAMrows = this.tableSRAMrows;
		final util.map.Map portNames = this.portNames;
		JMenu menu = new JMenu("Navigate");
		menu.setMnemonic('n');
		menu.add(menuItemGoTo);
		menuItemGoTo.setAction(new AbstractAction(menuItemGoTo.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				createNavigationAnchor();
				// Navigation happens live on every typed change, not only when the dialog is
				// confirmed.
				if (GoToDialog.open(Debugger.this, "Enter ROM Address (HEX) or label:", getAllLabels(), new DocumentListener()
				{
					private String prevText;

					// Deleting characters never moves the selection; only insertions navigate.
					public void removeUpdate(DocumentEvent e)
					{

					}

					public void insertUpdate(DocumentEvent e)
					{
						Document doc = e.getDocument();
						try
						{
							String text = doc.getText(0, doc.getLength());
							// Skips navigation when the text has not changed since the last event.
							if (!text.equals(prevText))
							{
								try
								{
									// Accepts "page:addr" or "addr" in hex. For example, "3:1A2B"
									// goes to page 3, address 0x1A2B, and "1A2B" uses page 0. More
									// than one colon, or any non-hex part, falls through to a
									// label lookup of the whole text.
									String[] s = text.split(":");
									if (s.length > 2)
										throw new NumberFormatException();
									int page = s.length == 2 ? Integer.parseInt(s[0], 16) : 0;
									int addr = Integer.parseInt(s.length == 2 ? s[1] : text, 16);
									goTo(addr, page);
								}
								catch (NumberFormatException e2)
								{
									setSelectedAddress(getLabelAddress(text), false);
								}
							}
							prevText = text;
						}
						catch (BadLocationException e1)
						{

						}
					}

					public void changedUpdate(DocumentEvent e)
					{

					}
				}) == null)
				{
					// A null result means the dialog was dismissed. The selection returns to the
					// row on top of backwardStack, undoing the moves made while typing.
					if (!backwardStack.isEmpty())
					{
						int row = backwardStack.pop();
						scrollRowToVisible(row);
						table.getSelectionModel().setSelectionInterval(row, row);
					}
				}
			}
		});
		menu.add(menuItemGotoCurrentInstruction);
		menuItemGotoCurrentInstruction.setAction(new AbstractAction(menuItemGotoCurrentInstruction.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				createNavigationAnchor();
				scrollToVisible(systemDebugger.getAddress());
			}
		});
		menu.addSeparator();
		final JCheckBoxMenuItem checkBoxMenuItemFollowCurrentInstruction =
			new JCheckBoxMenuItem("Follow Current Instruction", Boolean.parseBoolean(properties.getProperty("FollowCurrentInstruction")));
		menu.add(checkBoxMenuItemFollowCurrentInstruction);
		checkBoxMenuItemFollowCurrentInstruction.setAction(new AbstractAction(checkBoxMenuItemFollowCurrentInstruction.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				// Checked removes the key and unchecked stores "false", so the two states differ
				// only by whether the key is present.
				if (checkBoxMenuItemFollowCurrentInstruction.isSelected())
					properties.remove("FollowCurrentInstruction");
				else
					properties.setProperty("FollowCurrentInstruction", "false");
			}
		});
		menu.addSeparator();
		menu.add(menuItemGoToDestination);
		menuItemGoToDestination.setAction(new AbstractAction(menuItemGoToDestination.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				RamRomMap ramRomMap = systemDebugger.getRamRomMap();

				int pos = table.getSelectedRow();
				// Column 1 of the table holds the SourceLine for each row.
				Z80Disassembler.SourceLine row = (Z80Disassembler.SourceLine) table.getValueAt(pos, 1);
				if (row.getInstruction() != null)
				{
					if (row.getInstruction().hasDestination())
					{
						// Collapses any multi-row selection to this row before jumping away from
						// it.
						table.getSelectionModel().setSelectionInterval(pos, pos);
						// Resolution order is label, then RAM, then SRAM. An operand matching none
						// of these is taken as a port, keeping only its low byte: 0x12FE selects
						// port 0xFE.
						if (hasLabel(Z80Disassembler.getDestination(row.getAddress(), ramRomMap)))
							setSelectedAddress(Z80Disassembler.getDestination(row.getAddress(), ramRomMap));
						else if (systemDebugger.isRAMaddress(row.getInstruction().getArg()))
							setSelectedRAMaddress(row.getInstruction().getArg());
						else if (((IntMap) tableSRAMrows).containsKey(row.getInstruction().getArg()))
							setSelectedSRAMaddress(row.getInstruction().getArg());
						else
							setSelectedPort(row.getInstruction().getArg() & 0xFF);
					}
				}
				else if (getDataSize(row) == 2 && getSelectedAddress() >= 0)
				{
					table.getSelectionModel().setSelectionInterval(pos, pos);
					int address = getSelectedAddress();
					int dest = READ_WORD(address);
					if (hasLabel(Z80Disassembler.getDestination(address, ramRomMap, dest)))
						setSelectedAddress(Z80Disassembler.getDestination(address, ramRomMap, dest));
					else if (systemDebugger.isRAMaddress(dest))
						setSelectedRAMaddress(dest);
					else if (((IntMap) tableSRAMrows).containsKey(dest))
						setSelectedSRAMaddress(dest);
				}
			}
		});
		menu.add(menuItemReferenceHierarchy);
		menuItemReferenceHierarchy.setAction(new AbstractAction(menuItemReferenceHierarchy.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				if (canOpenReferenceHierarchy())
				{
					Z80Disassembler.SourceLine row = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow(), 1);
					// A negative address means the row has no address of its own, so the row below
					// supplies it. This requires a row to exist below the selection.
					if (row.getAddress() >= 0)
					{
						RamRomMap ramRomMap = systemDebugger.getRamRomMap();

						// With a label on the row and no operand word selected, the hierarchy
						// shows references to that label. Otherwise it shows references to what
						// the operand points at.
						if (hasLabel(row.getAddress()) && !isWordSelected())
							ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getReferenceHierarchy(row.getAddress()));
						else if (row.getInstruction() != null)
						{
							Z80Disassembler.Reference portRef = Z80Disassembler.getPortReferenceHierarchy(row, portNames);
							if (portRef != null)
								ReferenceHierarchyWindow.open(Debugger.this, portRef, row.getAddress());
							else if (systemDebugger.isRAMaddress(row.getInstruction().getArg()))
								ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getRamReferenceHierarchy(row.getInstruction().getArg()), row.getAddress());
							else if (((IntMap) tableSRAMrows).containsKey(row.getInstruction().getArg()))
								ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getSramReferenceHierarchy(row.getInstruction().getArg(), row.getAddress()), row.getAddress());
							else
								ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getReferenceHierarchy(Z80Disassembler.getDestination(row.getAddress(), ramRomMap)), row.getAddress());
						}
						else if (getDataSize(row) == 2)
						{
							int address = getSelectedAddress();
							if (address >= 0)
							{
								int dest = READ_WORD(address);
								if (systemDebugger.isRAMaddress(dest))
									ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getRamReferenceHierarchy(dest), address);
								else if (((IntMap) tableSRAMrows).containsKey(dest))
									ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getSramReferenceHierarchy(dest, address), address);
								else
									ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getReferenceHierarchy(Z80Disassembler.getDestination(address, ramRomMap, dest)), address);
							}
						}
					}
					else
					{
						Z80Disassembler.SourceLine row2 = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow() + 1, 1);
						ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getReferenceHierarchy(row2.getAddress()));
					}
				}
			}
		});
		menu.add(menuItemSelectInMemoryEditor);
		menuItemSelectInMemoryEditor.setAction(new AbstractAction(menuItemSelectInMemoryEditor.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				int pos = getSelectedAddress();
				if (pos >= 0)
				{
					Z80Disassembler.SourceLine row = getSourceLine(pos);

					// When the operand word is selected, the range starts at the operand instead
					// of the opcode. The start skips the prefix byte, then the displacement byte,
					// then the opcode byte. For example, a prefixed instruction with a
					// displacement at 0x100 starts at 0x103; a plain one starts at 0x101.
					if (isWordSelected() && row.getInstruction() != null)
					{
						if (row.getInstruction().getPrefix() > 0)
						{
							pos++;
							if (row.getInstruction().hasDisplacement())
								pos++;
						}
						pos += 1;
					}

					int[] r = table.getSelectedRows();
					Z80Disassembler.SourceLine row2 = (Z80Disassembler.SourceLine) table.getValueAt(r[r.length - 1], 1);
					// A multi-row selection ends at the last byte of its last row. A single row
					// ends at its start, and the end is never allowed below the start.
					int pos2 = row2.getAddress() + (r.length > 1 ? row2.getSize() - 1 : 0);
					if (pos2 < pos)
						pos2 = pos;
					openROMaddressInMemoryEditor(pos, pos2);
				}
				else
				{
					pos = getSelectedRamAddress();
					if (pos >= 0)
					{
						int[] r = table.getSelectedRows();
						// RAM ranges end at the address of the last selected row, clamped so they
						// never precede the start.
						int pos2 = getRamAddressAtRow(r[r.length - 1]);
						if (pos2 < pos)
							pos2 = pos;
						openEnumAddressInMemoryEditor(pos, pos2);
					}
				}
			}
		});
		menu.add(menuItemWatch);
		menuItemWatch.setAction(new AbstractAction(menuItemWatch.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				int pos = getSelectedRamAddress();
				if (pos >= 0)
					RAMWatchWindow.open(Debugger.this, asExpression(pos).wrapInRead(), false);
			}
		});
		menu.addSeparator();
		menu.add(menuItemFind);
		menuItemFind.setAction(new AbstractAction(menuItemFind.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				FindDialog.open();
			}
		});
		menu.addSeparator();
		menu.add(menuItemPrevAddress);
		menuItemPrevAddress.setAction(new AbstractAction(menuItemPrevAddress.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				prevAddress();
			}
		});
		menu.add(menuItemNextAddress);
		menuItemNextAddress.setAction(new AbstractAction(menuItemNextAddress.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				nextAddress();
			}
		});
		menu.addSeparator();
		menu.add(menuItemBack);
		menuItemBack.setAction(new AbstractAction(menuItemBack.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				navigateBack();
			}
		});
		menu.add(menuItemForward);
		menuItemForward.setAction(new AbstractAction(menuItemForward.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				navigateForward();
			}
		});
		menu.addMenuListener(new MenuListener()
		{
			// Enablement is computed from the selection each time the menu opens.
			public void menuSelected(MenuEvent e)
			{
				menuItemPrevAddress.setEnabled(hasPrevAddress());
				menuItemNextAddress.setEnabled(hasNextAddress());
				menuItemBack.setEnabled(canNavigateBack());
				menuItemForward.setEnabled(canNavigateForward());
				checkBoxMenuItemFollowCurrentInstruction.setSelected(Boolean.parseBoolean(properties.getProperty("FollowCurrentInstruction")));
				menuItemReferenceHierarchy.setEnabled(canOpenReferenceHierarchy());
				menuItemSelectInMemoryEditor.setEnabled(getSelectedAddress() >= 0 || getSelectedRamAddress() >= 0);
				menuItemWatch.setEnabled(systemDebugger.isRAMaddress(getSelectedRamAddress()));
			}

			// Items are re-enabled once the menu closes, so their disabled state applies only
			// while the menu is shown.
			public void menuDeselected(MenuEvent e)
			{
				menuItemPrevAddress.setEnabled(true);
				menuItemNextAddress.setEnabled(true);
				menuItemBack.setEnabled(true);
				menuItemForward.setEnabled(true);
				menuItemReferenceHierarchy.setEnabled(true);
				menuItemSelectInMemoryEditor.setEnabled(true);
				menuItemWatch.setEnabled(true);
			}

			public void menuCanceled(MenuEvent e)
			{

			}
		});
		return menu;
	}

	private JMenu makeMenuView()
	{
		final JTable table = this.table;
		final Properties properties = this.properties;
		JMenu menu = new JMenu("View");
		menu.setMnemonic('v');
		// Address, byte code, offset and spacing changes alter column widths or row heights, so
		// the table is re-packed before repainting.
		menu.add(makeMenuSyntaxHighlighting());
		final JCheckBoxMenuItem checkBoxMenuItemShowAddresses =
			new JCheckBoxMenuItem("Show Addresses");
		menu.add(checkBoxMenuItemShowAddresses);
		checkBoxMenuItemShowAddresses.setAction(new AbstractAction(checkBoxMenuItemShowAddresses.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				if (checkBoxMenuItemShowAddresses.isSelected())
					properties.setProperty("DebuggerShowAddresses", "true");
				else
					properties.remove("DebuggerShowAddresses");
				packDisassemblerTable();
				table.repaint();
			}
		});
		final JCheckBoxMenuItem checkBoxMenuItemShowByteCode =
			new JCheckBoxMenuItem("Show Byte Code");
		menu.add(checkBoxMenuItemShowByteCode);
		checkBoxMenuItemShowByteCode.setAction(new AbstractAction(checkBoxMenuItemShowByteCode.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				if (checkBoxMenuItemShowByteCode.isSelected())
					properties.setProperty("DebuggerShowByteCode", "true");
				else
					properties.remove("DebuggerShowByteCode");
				packDisassemblerTable();
				table.repaint();
			}
		});
		final JCheckBoxMenuItem checkBoxMenuItemGrayAddressAndByteCode =
			new JCheckBoxMenuItem("Use Gray for Address and Byte Code");
		menu.add(checkBoxMenuItemGrayAddressAndByteCode);
		checkBoxMenuItemGrayAddressAndByteCode.setAction(new AbstractAction(checkBoxMenuItemGrayAddressAndByteCode.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				// Gray and bold store an explicit "true" or "false". The other view options remove
				// their key when turned off.
				properties.setProperty("DebuggerGrayAddressAndByteCode", checkBoxMenuItemGrayAddressAndByteCode.isSelected() + "");
				table.repaint();
			}
		});
		final JCheckBoxMenuItem checkBoxMenuItemBoldAddressAndByteCode =
			new JCheckBoxMenuItem("Use Bold Font for Address and Byte Code");
		menu.add(checkBoxMenuItemBoldAddressAndByteCode);
		checkBoxMenuItemBoldAddressAndByteCode.setAction(new AbstractAction(checkBoxMenuItemBoldAddressAndByteCode.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				properties.setProperty("DebuggerBoldAddressAndByteCode", checkBoxMenuItemBoldAddressAndByteCode.isSelected() + "");
				table.repaint();
			}
		});
		menu.addSeparator();
		final JCheckBoxMenuItem checkBoxMenuItemShowCoverage =
			new JCheckBoxMenuItem("Show Coverage");
		menu.add(checkBoxMenuItemShowCoverage);
		checkBoxMenuItemShowCoverage.setAction(new AbstractAction(checkBoxMenuItemShowCoverage.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				if (!checkBoxMenuItemShowCoverage.isSelected())
					properties.setProperty("DebuggerShowCoverage", "false");
				else
					properties.remove("DebuggerShowCoverage");
				table.repaint();
			}
		});
		final JCheckBoxMenuItem checkBoxMenuItemHighlightTrace =
			new JCheckBoxMenuItem("Highlight Trace");
		menu.add(checkBoxMenuItemHighlightTrace);
		checkBoxMenuItemHighlightTrace.setAction(new AbstractAction(checkBoxMenuItemHighlightTrace.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				if (!checkBoxMenuItemHighlightTrace.isSelected())
					properties.setProperty("DebuggerHighlightTrace", "false");
				else
					properties.remove("DebuggerHighlightTrace");
				table.repaint();
			}
		});
		menu.addSeparator();
		final JCheckBoxMenuItem checkBoxMenuItemDisplayOffsets =
			new JCheckBoxMenuItem("Display Addresses as File Offsets");
		menu.add(checkBoxMenuItemDisplayOffsets);
		checkBoxMenuItemDisplayOffsets.setAction(new AbstractAction(checkBoxMenuItemDisplayOffsets.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				if (checkBoxMenuItemDisplayOffsets.isSelected())
					properties.setProperty("DebuggerDisplayOffsets", "true");
				else
					properties.remove("DebuggerDisplayOffsets");
				// The coverage window is refreshed because it also shows addresses.
				CoverageWindow.update();
				packDisassemblerTable();
				table.repaint();
			}
		});
		final JCheckBoxMenuItem checkBoxMenuItemReduceSpacing =
			new JCheckBoxMenuItem("Reduce Row Spacing");
		menu.add(checkBoxMenuItemReduceSpacing);
		checkBoxMenuItemReduceSpacing.setAction(new AbstractAction(checkBoxMenuItemReduceSpacing.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				// Kept in a field as well as in the properties, and set before packing so the new
				// row spacing is applied.
				reduceSpacing = checkBoxMenuItemReduceSpacing.isSelected();
				properties.setProperty("DebuggerReduceSpacing", reduceSpacing + "");
				packDisassemblerTable();
				table.repaint();
			}
		});
		menu.addMenuListener(new MenuListener()
		{
			// Check states are reloaded from the properties on every open, so changes made
			// elsewhere are reflected here.
			public void menuSelected(MenuEvent e)
			{
				checkBoxMenuItemShowAddresses.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerShowAddresses")));
				checkBoxMenuItemShowByteCode.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerShowByteCode")));
				checkBoxMenuItemHighlightTrace.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerHighlightTrace")));
				checkBoxMenuItemShowCoverage.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerShowCoverage")));
				checkBoxMenuItemDisplayOffsets.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerDisplayOffsets")));
				checkBoxMenuItemReduceSpacing.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerReduceSpacing")));
				checkBoxMenuItemGrayAddressAndByteCode.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerGrayAddressAndByteCode")));
				checkBoxMenuItemBoldAddressAndByteCode.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerBoldAddressAndByteCode")));
			}

			public void menuDeselected(MenuEvent e)
			{

			}

			public void menuCanceled(MenuEvent e)
			{

			}
		});
		return menu;
	}

	private JMenu makeMenuSyntaxHighlighting() {
		final Properties properties = this.properties;
		final JMenu menu = new JMenu("Syntax Highlighting");
		menu.setMnemonic('h');
		menu.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				// The menu is rebuilt on every open, so the check states and the highlighter list
				// follow the current properties and the files in the highlighters directory.
				menu.removeAll();
				final JCheckBoxMenuItem menuItemEnabled = new JCheckBoxMenuItem("Enabled", Boolean.parseBoolean(properties.getProperty("Highlighting")));
				menu.add(menuItemEnabled);
				menuItemEnabled.setAction(new AbstractAction(menuItemEnabled.getText()) {

					@Override
					public void actionPerformed(ActionEvent e) {
						highlighting = menuItemEnabled.isSelected();
						if (highlighting)
							properties.remove("Highlighting");
						else
							properties.setProperty("Highlighting", "" + highlighting);
						updateHighlighter();
					}
				});

				// The check box shows the inverse of highlightWhileRunning. HighlightWhileRunning
				// is stored only when true, so an absent property means highlighting is disabled
				// while running.
				final JCheckBoxMenuItem menuItemDisableWhileRunning = new JCheckBoxMenuItem("Disable While Running", !highlightWhileRunning);
				menu.add(menuItemDisableWhileRunning);
				menuItemDisableWhileRunning.setAction(new AbstractAction(menuItemDisableWhileRunning.getText()) {

					@Override
					public void actionPerformed(ActionEvent e) {
						highlightWhileRunning = !menuItemDisableWhileRunning.isSelected();
						if (highlightWhileRunning)
							properties.setProperty("HighlightWhileRunning", "" + highlightWhileRunning);
						else
							properties.remove("HighlightWhileRunning");
					}
				});

				menu.addSeparator();

				// one entry per highlighter base name, whichever of .chl/.xml comes first
				final HashSet<String> set = new HashSet<>();
				// listFiles returns null if the directory is missing or cannot be read; the list
				// then stays empty and the placeholder item is shown.
				final File[] files = Emulicious.getHighlightersDir().listFiles();
				if (files != null) {
					for (final File file : files) {
						final String name = file.getName().toLowerCase();
						if (name.endsWith(".chl") || name.endsWith(".xml")) {
							// The last extension is cut from the unlowered name, e.g.
							// "my.theme.xml" gives "my.theme". lastIndexOf cannot return -1 here
							// because the name ends in .chl or .xml.
							final String baseName = file.getName().substring(0, file.getName().lastIndexOf('.'));
							// The set is case sensitive and listFiles gives no order, so which of
							// two files with the same base name is listed depends on directory
							// order. Only the listed file is compared with highlighterFile.
							if (!set.contains(baseName)) {
								set.add(baseName);
								final JCheckBoxMenuItem fileItem = new JCheckBoxMenuItem(baseName, file.equals(highlighterFile));
								menu.add(fileItem);
								fileItem.setAction(new AbstractAction(fileItem.getText()) {

									@Override
									public void actionPerformed(ActionEvent e) {
										Emulicious.setHighlighter(file);
										updateHighlighter();
									}
								});
							}
						}
					}
				}

				if (set.isEmpty()) {
					menu.add(new MenuItem("No highlighters found!"));
				}
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});

		return menu;
	}

	private JMenu makeMenuExpressions() {
		final Properties properties = this.properties;
		final DefaultTableModel expressionsTableModel = this.expressionsTableModel;
		final JMenu menu = new JMenu("Expressions");
		menu.setMnemonic('e');

		final MenuItem clearItem = new MenuItem("Clear Expressions", 99);
		menu.add(clearItem);
		clearItem.setAction(new AbstractAction(clearItem.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Setting the row count to 0 removes every expression row.
				expressionsTableModel.setRowCount(0);
			}
		});

		menu.addSeparator();

		final MenuItem importItem = new MenuItem("Import from Symbol File", 105);
		menu.add(importItem);
		importItem.setAction(new AbstractAction(importItem.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				importSymbolExpressions();
			}
		});

		// An absent property parses as false; enabling stores "true" and disabling removes the
		// key.
		final JCheckBoxMenuItem checkBoxMenuItem = new JCheckBoxMenuItem("Automatically import from Symbol File", Boolean.parseBoolean(properties.getProperty("AutoImportSymbolExpressions")));
		menu.add(checkBoxMenuItem);
		checkBoxMenuItem.setAction(new AbstractAction(checkBoxMenuItem.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (checkBoxMenuItem.isSelected())
					properties.setProperty("AutoImportSymbolExpressions", "true");
				else
					properties.remove("AutoImportSymbolExpressions");
			}
		});

		menu.addSeparator();

		final MenuItem inferItem = new MenuItem("Infer sizes from address distances", 110);
		menu.add(inferItem);
		inferItem.setAction(new AbstractAction(inferItem.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				inferExpressionSizes();
			}
		});

		final JCheckBoxMenuItem checkBoxMenuItemSize = new JCheckBoxMenuItem("Automatically infer sizes from address distances", Boolean.parseBoolean(properties.getProperty("AutoInferExpressionSizes")));
		menu.add(checkBoxMenuItemSize);
		checkBoxMenuItemSize.setAction(new AbstractAction(checkBoxMenuItemSize.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (checkBoxMenuItemSize.isSelected())
					properties.setProperty("AutoInferExpressionSizes", "true");
				else
					properties.remove("AutoInferExpressionSizes");
			}
		});

		return menu;
	}

	private JMenu makeMenuTools() {
		final Properties properties = this.properties;

		final JMenu menu = new JMenu("Tools");
		menu.setMnemonic('t');

		menu.add(menuItemBreakpoints);
		menuItemBreakpoints.setAction(new AbstractAction(menuItemBreakpoints.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				openBreakpointWindow();
			}
		});

		menu.add(menuItemTracer);
		menuItemTracer.setAction(new AbstractAction(menuItemTracer.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				TracerWindow.open(Debugger.this, systemDebugger, false);
			}
		});

		menu.add(menuItemProfiler);
		menuItemProfiler.setAction(new AbstractAction(menuItemProfiler.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				ProfilerWindow.open(Debugger.this, prfFile, false);
			}
		});

		menu.add(menuItemCoverage);
		menuItemCoverage.setAction(new AbstractAction(menuItemCoverage.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				CoverageWindow.open(Debugger.this, false);
			}
		});

		menu.add(menuItemPlotter);
		menuItemPlotter.setAction(new AbstractAction(menuItemPlotter.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				PlotterWindow.open(Debugger.this, memory, false);
			}
		});

		menu.add(menuItemRamWatch);
		menuItemRamWatch.setAction(new AbstractAction(menuItemRamWatch.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				RAMWatchWindow.open(Debugger.this, false);
			}
		});

		menu.add(menuItemRamSearch);
		menuItemRamSearch.setAction(new AbstractAction(menuItemRamSearch.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				RAMSearchWindow.open(Debugger.this, false);
			}
		});

		menu.addSeparator();

		final JCheckBoxMenuItem menuItemEnableAssembler = new JCheckBoxMenuItem("Open Assembler When Typing");
		menu.add(menuItemEnableAssembler);
		menuItemEnableAssembler.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Stored as "true" or "false"; the menu listener below reloads the check state
				// from this property each time the menu opens.
				properties.setProperty("EnableAssembler", menuItemEnableAssembler.isSelected() + "");
				if (menuItemEnableAssembler.isSelected())
					table.addKeyListener(assemblerKeyListener);
				else
					table.removeKeyListener(assemblerKeyListener);
			}
		});

		final MenuItem settingsItem = new MenuItem("Disassembler Settings...", 115);
		menu.add(settingsItem);
		settingsItem.setAction(new AbstractAction(settingsItem.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				// This is read before the dialog is created, so a change the dialog makes to the
				// call setting can be detected afterwards.
				final boolean oldCallsToUnknown = Boolean.parseBoolean(properties.getProperty("DisassemblerAllowCallsToUnknownRAM"));
				final DisassemblerSettingsDialog dialog = new DisassemblerSettingsDialog(Debugger.this);
				if (dialog.getResult()) {
					// a changed call setting needs a full disassembly, other settings only the lines
					if (Boolean.parseBoolean(properties.getProperty("DisassemblerAllowCallsToUnknownRAM")) != oldCallsToUnknown) {
						updateDisassembly();
					} else {
						updateDisassemblyLines();
					}
					updateHighlighter();
				}
			}
		});

		menu.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				menuItemEnableAssembler.setSelected(Boolean.parseBoolean(properties.getProperty("EnableAssembler")));
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});

		return menu;
	}

	/**
	 * True for a selected code row that has a label, holds a 2-byte data item, or has an
	 * instruction whose destination is labelled, whose argument is a RAM address, or which has a
	 * port hierarchy. Because && binds tighter than ||, the instruction null check guards both the
	 * destination and the port tests. A row with a negative address defers to the row after it, if
	 * there is one.
	 */
	private boolean canOpenReferenceHierarchy() {
		if (table.getSelectedRow() >= 0) {
			// Column 1 of the table holds the SourceLine of each row.
			final Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow(), 1);
			if (line.getAddress() >= 0) {
				if (hasLabel(line) || Debugger.getDataSize(line) == 2 || line.getInstruction() != null && (line.getInstruction().hasDestination() && (hasLabel(Z80Disassembler.getDestination(line.getAddress(), systemDebugger.getRamRomMap())) || systemDebugger.isRAMaddress(line.getInstruction().getArg())) || Z80Disassembler.getPortReferenceHierarchy(line, portNames) != null)) {
					return true;
				}
			} else if (table.getSelectedRow() + 1 < table.getRowCount()) {
				final Z80Disassembler.SourceLine nextLine = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow() + 1, 1);
				if (nextLine.getInstruction() != null || hasLabel(nextLine)) {
					return true;
				}
			}
		}
		return false;
	}

	void installRunActions(JComponent component) {
		if (component.getActionMap() == null || component.getInputMap() == null) {
			return;
		}
		// Each run menu item's accelerator serves as both the input-map key and the action-map
		// key. Components that are not MenuItem, such as separators, are skipped.
		for (final Component menuComponent : menuRun.getMenuComponents()) {
			if (menuComponent instanceof MenuItem) {
				final MenuItem item = (MenuItem) menuComponent;
				component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(item.getAccelerator(), item.getAccelerator());
				component.getActionMap().put(item.getAccelerator(), item.getAction());
			}
		}
	}

	public static void removeAction(KeyStroke key) {
		if (debugger != null && key != null) {
			final InputMap map = debugger.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			// The command bound to the key must be looked up before the binding is removed,
			// because afterwards it can no longer be found to drop its action.
			final Object command = map.get(key);
			debugger.getRootPane().getActionMap().remove(command);
			map.remove(key);
		}
	}

	public static void addAction(String name, KeyStroke key, Action action) {
		if (debugger != null && name != null && key != null && action != null) {
			// The window-wide input map lets the shortcut fire whichever child has focus. Any null
			// argument makes the call do nothing.
			debugger.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, name);
			debugger.getRootPane().getActionMap().put(name, action);
		}
	}

	void openROMaddressInMemoryEditor(int address, int endAddress) {
		MemoryEditor.openROMaddress(debugger, Emulicious.memoryEditorModel, address, endAddress);
	}

	void openRAMaddressInMemoryEditor(int address, int endAddress) {
		MemoryEditor.openRAMaddress(debugger, Emulicious.memoryEditorModel, systemDebugger.mapAddress(address), systemDebugger.mapAddress(endAddress));
	}

	void openSRAMaddressInMemoryEditor(int address, int endAddress) {
		MemoryEditor.openSRAMaddress(debugger, Emulicious.memoryEditorModel, systemDebugger.mapAddress(address), systemDebugger.mapAddress(endAddress));
	}

	void openEnumAddressInMemoryEditor(int address, int endAddress) {
		if (systemDebugger.isRAMaddress(address))
			openRAMaddressInMemoryEditor(systemDebugger.mapAddress(address), systemDebugger.mapAddress(endAddress));
		else
			openSRAMaddressInMemoryEditor(address, endAddress);
	}

	private static void openBreakpointWindow() {
		openBreakpointWindow(false);
	}

	/**
	 * The debugger's breakpoint listener is registered again each time the window is opened.
	 */
	private static void openBreakpointWindow(boolean focus) {
		if (debugger != null) {
			BreakpointWindow.open(debugger, focus);
			BreakpointWindow.registerBreakpointListener(debugger.systemDebugger);
		}
	}

	Breakpoint getBreakpointAt(Point point) {
		// The row comes from dividing the y position by one fixed row height, e.g. y=45 with
		// height 16 gives row 2. That view row is then read directly from the model.
		final int row = point.y / table.getRowHeight();
		final Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getModel().getValueAt(row, 1);

		// Order of lookup: the code address of the line first, then a RAM address, then a port.
		// Each is looked up only when the ones before it are absent.
		final int ramAddress = line.getAddress() < 0 ? getRamAddressAtRow(row) : -1;
		final int portAddress = line.getAddress() < 0 && ramAddress < 0 ? getPortAtRow(row) : -1;

		// Rows with no address, RAM address or port have no breakpoint.
		if (line.getAddress() < 0 && ramAddress < 0 && portAddress < 0) {
			return null;
		}
		Breakpoint breakpoint;
		if (line.getAddress() >= 0) {
			breakpoint = getBreakpoint(row);
		} else if (ramAddress >= 0) {
			if (systemDebugger.isRAMaddress(ramAddress))
				breakpoint = getRAMbreakpoint(ramAddress);
			else
				breakpoint = getSRAMbreakpoint(ramAddress);
		} else if (portAddress >= 0) {
			breakpoint = getPortBreakpoint(portAddress);
		} else {
			breakpoint = null;
		}
		return breakpoint;
	}

	void showBreakpointPopupMenu(Component component, final Point point) {
		final SystemDebugger systemDebugger = this.systemDebugger;
		final JPopupMenu menu = new JPopupMenu();

		final int row = point.y / table.getRowHeight();
		final Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getModel().getValueAt(row, 1);

		// Only rows with an address and an instruction get a breakpoint; data and memory rows get
		// a watchpoint.
		final String kind = line.getAddress() >= 0 && line.getInstruction() != null ? "Breakpoint" : "Watchpoint";

		final int ramAddress = line.getAddress() < 0 ? getRamAddressAtRow(row) : -1;
		final int portAddress = line.getAddress() < 0 && ramAddress < 0 ? getPortAtRow(row) : -1;

		// No popup is shown for rows with nothing to break on.
		if (line.getAddress() < 0 && ramAddress < 0 && portAddress < 0) {
			return;
		}

		final MenuItem toggleItem = new MenuItem("Toggle " + kind);
		menu.add(toggleItem);
		toggleItem.setAction(new AbstractAction(toggleItem.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleBreakpoint(row);
			}
		});
		// The accelerator is only shown as a key hint here; the shortcut itself is bound
		// elsewhere.
		toggleItem.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));

		Breakpoint breakpoint;
		if (line.getAddress() >= 0) {
			breakpoint = getBreakpoint(row);
		} else if (ramAddress >= 0) {
			if (systemDebugger.isRAMaddress(ramAddress))
				breakpoint = getRAMbreakpoint(ramAddress);
			else
				breakpoint = getSRAMbreakpoint(ramAddress);
		} else if (portAddress >= 0) {
			breakpoint = getPortBreakpoint(portAddress);
		} else {
			breakpoint = null;
		}

		// With no breakpoint the text reads "Disable", but the item is greyed out below.
		final MenuItem enableItem = new MenuItem((breakpoint == null || breakpoint.isEnabled() ? "Disable " : "Enable ") + kind);
		menu.add(enableItem);
		enableItem.setAction(new AbstractAction(enableItem.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (breakpoint == null)
					return;
				breakpoint.setEnabled(!breakpoint.isEnabled());
				repaintRuler();
				BreakpointWindow.update();
			}
		});
		enableItem.setEnabled(breakpoint != null);

		final MenuItem propertiesItem = new MenuItem(kind + " Properties...");
		menu.add(propertiesItem);
		propertiesItem.setAction(new AbstractAction(propertiesItem.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The window is opened first so that the breakpoint can be selected in it.
				openBreakpointWindow();
				BreakpointWindow.selectBreakpoint(breakpoint);
			}
		});
		propertiesItem.setEnabled(breakpoint != null);

		menu.show(component, point.x, point.y);
	}

	
	/**
	 * Shows the popup menu of the disassembly table depending on the position
	 * and the selected row.<br>
	 * 
	 * @param comp
	 *            component the popup is shown on
	 * @param p
	 *            position of the popup inside the component
	 */
	void showPopupMenu(Component comp, Point p) {

		// The fields are copied into locals so each menu action captures the values current when
		// the popup opens. Later reassignment of a field does not reach an open menu's actions.
		SystemDebugger systemDebugger = this.systemDebugger;
		RamRomMap ramRomMap = this.systemDebugger.getRamRomMap();
		JTable table = this.table;
		int[] memory = this.memory;
		IntMap tableSRAMrows = this.tableSRAMrows;
		util.map.Map portNames = this.portNames;
		List lines = this.lines;
		File prfFile = this.prfFile;
		
		// create popup
		JPopupMenu menu = new JPopupMenu();

		// A row must be selected. getSelectedRow gives the first selected row, and column 1 holds
		// its SourceLine.
		final Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow(), 1);
		
		// popup at row or rom/ram/port address?
		if (line.getAddress() >= 0) {
			// popup at row
			if (line.getInstruction() == null) {
				// data
				MenuItem setCode = new MenuItem("Set Code");
				menu.add(setCode);
				setCode.setAction(new AbstractAction(setCode.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The address is kept before the rows are rebuilt, because updateRows
						// replaces the table contents and the selection with them.
						int address = getSelectedAddress();// save for later
						if (Z80Disassembler.setCode(lines, memory, ramRomMap, address, getLoadedSymbols(), portNames, sectionProvider)) {
							// redo disassembling, update table and regenerate invalid breakpoints
							updateRows(lines);
							updateOutline(determineSections);
							// Breakpoints can lose their place when the code/data split changes,
							// so they are recreated after the table and outline are rebuilt.
							systemDebugger.recreateInvalidBreakpoints();
							setSelectedAddress(address);
							repaint();
						}
					}
				});
				menu.addSeparator();
				MenuItem plot = new MenuItem("Plot Selected Data");
				menu.add(plot);
				plot.setAction(new AbstractAction(plot.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						int[] rows = table.getSelectedRows();
						final Z80Disassembler.SourceLine lastLine = (Z80Disassembler.SourceLine) table.getValueAt(rows[rows.length - 1], 1);
						PlotterWindow.open(Debugger.this, memory, Integer.valueOf(line.getAddress()), Integer.valueOf(lastLine.getAddress() + lastLine.getSize() - 1), false);
					}
				});
				menu.addSeparator();
				MenuItem addWatchpointAt = new MenuItem("Toggle Watchpoint");
				menu.add(addWatchpointAt);
				addWatchpointAt.setAction(new AbstractAction(addWatchpointAt.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						int start = getSelectedAddress();
						// In a word selection, the start moves from the instruction's first byte
						// to its operand: one byte for a prefix, one more for a displacement
						// (counted only when prefixed), then one for the opcode. For example, a
						// prefixed instruction with displacement at 0x4000 starts at 0x4003; an
						// unprefixed one starts at 0x4001.
						if (isWordSelected() && line.getInstruction() != null) { // skip prefix, displacement and opcode to the operand
							if (line.getInstruction().getPrefix() > 0) {
								start++;
								if (line.getInstruction().hasDisplacement()) {
									start++;
								}
							}
							start++;
						}
						if (start >= 0) {
							int[] rows = table.getSelectedRows();
							final Z80Disassembler.SourceLine lastLine = (Z80Disassembler.SourceLine) table.getValueAt(rows[rows.length - 1], 1);
							// A single row ends at the line's own address, and a multi-row
							// selection ends at the last byte of the last line. For example, a
							// last line at 0x4010 with size 3 gives an end of 0x4012, so a start
							// of 0x4000 covers 19 bytes.
							int end = lastLine.getAddress() + (rows.length > 1 ? lastLine.getSize() - 1 : 0);
							// After the operand skip, a single-row start can pass the line
							// address. Clamping keeps the length at least 1, so 0x4001..0x4000
							// becomes one byte at 0x4001.
							if (end < start) end = start;
							toggleBreakpoint(start, end - start + 1);
						}
					}
				});
				addWatchpointAt.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));

				// Destination items are offered only for a selected 2-byte data word with a valid
				// address.
				if (isWordSelected() && getDataSize(line) == 2 && getSelectedAddress() >= 0) {
					int selectedAddress = getSelectedAddress();
					menu.addSeparator();
					// goTo
					final int entry = READ_WORD(selectedAddress);
					MenuItem menuItem = new MenuItem("Go To Destination");
					menu.add(menuItem);
					menuItem.setAction(new AbstractAction(menuItem.getText()) {
						@Override
						public void actionPerformed(ActionEvent e) {
							// The checks run in order: a labelled ROM destination wins, then RAM,
							// then SRAM. If none match, the action does nothing.
							if (hasLabel(Z80Disassembler.getDestination(selectedAddress, ramRomMap, entry)))
								setSelectedAddress(Z80Disassembler.getDestination(selectedAddress, ramRomMap, entry));
							else if (systemDebugger.isRAMaddress(entry))
								setSelectedRAMaddress(entry);
							else if (tableSRAMrows.containsKey(entry))
								setSelectedSRAMaddress(entry);
						}
					});
					menuItem.setAccelerator(keySettings.getKeyStroke("GoToDestination"));
					// hierarchy
					if (isWordSelected() && (hasLabel(Z80Disassembler.getDestination(selectedAddress, ramRomMap, entry)) || systemDebugger.isRAMaddress(entry))) {
						menuItem = new MenuItem("Open Reference Hierarchy");
						menu.add(menuItem);
						menuItem.setAction(new AbstractAction(menuItem.getText()) {
							@Override
							public void actionPerformed(ActionEvent e) {
								// Here RAM is checked before SRAM and ROM, the reverse of the Go
								// To order above.
								if (systemDebugger.isRAMaddress(entry))
									ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getRamReferenceHierarchy(entry), selectedAddress);
								else if (tableSRAMrows.containsKey(entry))
									ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getSramReferenceHierarchy(entry, selectedAddress), selectedAddress);
								else
									ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getReferenceHierarchy(Z80Disassembler.getDestination(selectedAddress, ramRomMap, entry)), selectedAddress);
							}
						});
						menuItem.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
					}
				}
			} else {
				// code
				MenuItem addBreakpointAt = new MenuItem("Toggle Breakpoint");
				menu.add(addBreakpointAt);
				addBreakpointAt.setAction(new AbstractAction(addBreakpointAt.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						int start = getSelectedAddress();
						if (isWordSelected() && line.getInstruction() != null) { // skip prefix, displacement and opcode to the operand
							if (line.getInstruction().getPrefix() > 0) {
								start++;
								if (line.getInstruction().hasDisplacement()) {
									start++;
								}
							}
							start++;
						}
						if (start >= 0) {
							int[] rows = table.getSelectedRows();
							final Z80Disassembler.SourceLine lastLine = (Z80Disassembler.SourceLine) table.getValueAt(rows[rows.length - 1], 1);
							int end = lastLine.getAddress() + (rows.length > 1 ? lastLine.getSize() - 1 : 0);
							if (end < start) end = start;
							toggleROMbreakpoint(start, end - start + 1);
						}
					}
				});
				addBreakpointAt.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
				final Breakpoint breakpoint = getBreakpoint(table.getSelectedRow());
				// The label reads "Enable" only for an existing, disabled breakpoint. Otherwise it
				// reads "Disable", and the item is greyed out when no breakpoint exists.
				MenuItem toggle = new MenuItem((breakpoint != null && !breakpoint.isEnabled() ? "Enable" : "Disable") + " Breakpoint");
				menu.add(toggle);
				toggle.setAction(new AbstractAction(toggle.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Return without action if there is no breakpoint at this row.
						if (breakpoint == null) return;
						breakpoint.setEnabled(!breakpoint.isEnabled());
						repaintRuler();
						BreakpointWindow.update();
					}
				});
				toggle.setEnabled(breakpoint != null);
				MenuItem settings = new MenuItem("Breakpoint Properties...");
				menu.add(settings);
				settings.setAction(new AbstractAction(settings.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						openBreakpointWindow(); // open Breakpoints window
						BreakpointWindow.selectBreakpoint(breakpoint); // select the breakpoint
					}
				});
				settings.setEnabled(breakpoint != null);

				// area watch point
				menu.addSeparator();
				// getInstruction is non-null in this branch, because null instructions took the
				// data branch.
				if (line.getInstruction().hasArg()) {
					MenuItem watchpoint = new MenuItem("Toggle Watchpoint");
					// A RAM operand takes precedence over a port access when choosing the
					// watchpoint kind.
					if (systemDebugger.isRAMaddress(line.getInstruction().getArg())) {
						menu.add(watchpoint);
						watchpoint.setAction(new AbstractAction(watchpoint.getText()) {
							@Override
							public void actionPerformed(ActionEvent e) {
								toggleRAMbreakpoint(line.getInstruction().getArg(), 1);
							}
						});
						menu.addSeparator();
					} else if (line.getInstruction().isPortAccess()) {
						menu.add(watchpoint);
						watchpoint.setAction(new AbstractAction(watchpoint.getText()) {
							@Override
							public void actionPerformed(ActionEvent e) {
								togglePortBreakpoint(line.getInstruction().getArg());
							}
						});
						menu.addSeparator();
					}
				}

				MenuItem menuItem = new MenuItem("Run To Line");
				menu.add(menuItem);
				menuItem.setAction(new AbstractAction(menuItem.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						systemDebugger.runToAddress(line.getAddress());
					}
				});
				menuItem.setAccelerator(keySettings.getKeyStroke("RunToLine"));
				menuItem = new MenuItem("Jump To Line");
				menu.add(menuItem);
				menuItem.setAction(new AbstractAction(menuItem.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The slot is looked up by 16 KB page, so 0x8000 / 16384 gives page 2.
						systemDebugger.setAddress(line.getAddress(), Z80Disassembler.getSlot(line.getAddress() / 16384));
						update();
					}
				});
				menuItem.setAccelerator(keySettings.getKeyStroke("JumpToLine"));

				// entry
				boolean needSeparator = true;
				if (line.getInstruction().hasDestination()) {
					final int arg = line.getInstruction().getArg();
					final int destination = Z80Disassembler.getDestination(line.getAddress(), ramRomMap);
					if (hasLabel(destination) || systemDebugger.isRAMaddress(arg) || tableSRAMrows.containsKey(arg) || line.getInstruction().isPortAccess()) {
						menu.addSeparator();
						needSeparator = false;
						menuItem = new MenuItem("Go To Destination");
						menu.add(menuItem);
						menuItem.setAction(new AbstractAction(menuItem.getText()) {
							@Override
							public void actionPerformed(ActionEvent e) {
								if (hasLabel(destination))
									setSelectedAddress(destination);
								else if (systemDebugger.isRAMaddress(arg))
									setSelectedRAMaddress(arg);
								else if (tableSRAMrows.containsKey(arg))
									setSelectedSRAMaddress(arg);
								else
									setSelectedPort(arg & 0xff);
							}
						});
						menuItem.setAccelerator(keySettings.getKeyStroke("GoToDestination"));
					}
					// reference to port
					final Z80Disassembler.Reference portReference = Z80Disassembler.getPortReferenceHierarchy(line, portNames);
					// A port reference takes priority in the action below, ahead of RAM, SRAM and
					// the ROM destination.
					if (isWordSelected() && (portReference != null || tableSRAMrows.containsKey(arg) || systemDebugger.isRAMaddress(arg) || hasLabel(destination))) {
						if (needSeparator) menu.addSeparator();
						menuItem = new MenuItem("Open Reference Hierarchy");
						menu.add(menuItem);
						menuItem.setAction(new AbstractAction(menuItem.getText()) {
							@Override
							public void actionPerformed(ActionEvent e) {
								if (portReference != null)
									ReferenceHierarchyWindow.open(Debugger.this, portReference);
								else if (systemDebugger.isRAMaddress(arg))
									ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getRamReferenceHierarchy(arg), line.getAddress());
								else if (tableSRAMrows.containsKey(arg))
									ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getSramReferenceHierarchy(arg, line.getAddress()), line.getAddress());
								else
									ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getReferenceHierarchy(destination), line.getAddress());
							}
						});
						menuItem.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
					}
				}
				menu.addSeparator();
				menuItem = new MenuItem("Set Data");
				menu.add(menuItem);
				menuItem.setAction(new AbstractAction(menuItem.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						int address = getSelectedAddress();// save for later
						// Unlike Set Code, only the rows are rebuilt here, and the saved address
						// is reselected afterwards.
						if (Z80Disassembler.setData(lines, memory, ramRomMap, line.getAddress(), getLoadedSymbols())) {
							// redo disassembling, update table
							updateRows(lines);
							setSelectedAddress(address);
							repaint();
						}
					}
				});
				menu.addSeparator();
				// profile
				menuItem = new MenuItem("Profile From Line");
				menu.add(menuItem);
				menuItem.setAction(new AbstractAction(menuItem.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						Symbols.Symbol symbol = Symbols.findSymbol(getSelectedAddress(), getLoadedSymbols());
						if (symbol != null) {
							ProfilerWindow.addProfiler(Debugger.this, prfFile, symbol.getLabel());
						} else {
							// The profiler gets a bare hex address, while the tracer below gets
							// the same address with a "$" prefix.
							ProfilerWindow.addProfiler(Debugger.this, prfFile, Integer.toHexString(getSelectedAddress()));
						}
					}
				});
				menuItem.setAccelerator(keySettings.getKeyStroke("ProfileFromLine"));
				menuItem = new MenuItem("Profile To Next Line");
				menu.add(menuItem);
				menuItem.setAction(new AbstractAction(menuItem.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						int address = line.getAddress();
						final Symbols.Symbol symbol = Symbols.findSymbol(address, getLoadedSymbols());
						if (symbol != null) {
							// The end address is the first byte after the line, so a 3-byte line
							// at 0x4000 yields "4003".
							ProfilerWindow.addProfiler(Debugger.this, prfFile, symbol.getLabel(), Integer.toHexString(address + line.getSize()));
						} else {
							ProfilerWindow.addProfiler(Debugger.this, prfFile, Integer.toHexString(address), Integer.toHexString(address + line.getSize()));
						}
					}
				});
				menuItem.setAccelerator(keySettings.getKeyStroke("ProfileToNextLine"));

				// profile range
				if (table.getSelectedRowCount() > 1) {
					int[] selectedRows = table.getSelectedRows();
					final Z80Disassembler.SourceLine firstLine = (Z80Disassembler.SourceLine) table.getValueAt(selectedRows[0], 1);
					final Z80Disassembler.SourceLine lastLine = (Z80Disassembler.SourceLine) table.getValueAt(selectedRows[selectedRows.length - 1], 1);
					if (firstLine.getInstruction() != null && lastLine.getInstruction() != null) {
						menuItem = new MenuItem("Profile Selected Block");
						menuItem.setAction(new AbstractAction(menuItem.getText()) {
							@Override
							public void actionPerformed(ActionEvent e) {
								Symbols.Symbol symbol = Symbols.findSymbol(firstLine.getAddress(), getLoadedSymbols());
								if (symbol != null) {
									ProfilerWindow.addProfiler(Debugger.debugger, prfFile, symbol.getLabel(), Integer.toHexString(lastLine.getAddress() + lastLine.getSize()));
								} else {
									ProfilerWindow.addProfiler(Debugger.debugger, prfFile, Integer.toHexString(firstLine.getAddress()), Integer.toHexString(lastLine.getAddress() + lastLine.getSize()));
								}
							}
						});
						menu.add(menuItem);
					}
				}

				// tracer
				menuItem = new MenuItem("Trace From Line");
				menu.add(menuItem);
				menuItem.setAction(new AbstractAction(menuItem.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						Symbols.Symbol symbol = Symbols.findSymbol(getSelectedAddress(), getLoadedSymbols());
						if (symbol != null) {
							TracerWindow.startTracing(Debugger.this, systemDebugger, symbol.getLabel());
						} else {
							TracerWindow.startTracing(Debugger.this, systemDebugger, "$" + Integer.toHexString(getSelectedAddress()));
						}
					}
				});
				menuItem.setAccelerator(keySettings.getKeyStroke("TraceFromLine"));
			}
			// popup at row with label but no ROM, RAM or port address
			if (hasLabel(line) && !isWordSelected()) {
				menu.addSeparator();
				MenuItem menuItem = new MenuItem("Open Reference Hierarchy");
				menu.add(menuItem);
				menuItem.setAction(new AbstractAction(menuItem.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getReferenceHierarchy(line.getAddress()));
					}
				});
				menuItem.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
			}
			// select in memory editor
			menu.addSeparator();
			MenuItem select = new MenuItem("Select in Memory Editor");
			menu.add(select);
			select.setAction(new AbstractAction(select.getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					int start = getSelectedAddress();
					if (isWordSelected() && line.getInstruction() != null) { // skip prefix, displacement and opcode to the operand
						if (line.getInstruction().getPrefix() > 0) {
							start++;
							if (line.getInstruction().hasDisplacement()) {
								start++;
							}
						}
						start++;
					}
					if (start >= 0) {
						int[] rows = table.getSelectedRows();
						final Z80Disassembler.SourceLine lastLine = (Z80Disassembler.SourceLine) table.getValueAt(rows[rows.length - 1], 1);
						int end = lastLine.getAddress() + (rows.length > 1 ? lastLine.getSize() - 1 : 0);
						if (end < start) end = start;
						openROMaddressInMemoryEditor(start, end);
					}
				}
			});
			select.setAccelerator(keySettings.getKeyStroke("SelectInMemoryEditor"));

			menu.show(comp, p.x, p.y);
		} else if (table.getSelectedRow() + 1 < table.getRowCount()) {
			// popup at address

			// watch point
			int enumAddress = getRamAddressAtRow(table.getSelectedRow());

			if (enumAddress >= 0) {
				// area watch point
				MenuItem watchpoint = new MenuItem("Toggle Watchpoint");
				menu.add(watchpoint);
				watchpoint.setAction(new AbstractAction(watchpoint.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Any non-RAM address reaching this point is treated as SRAM.
						if (systemDebugger.isRAMaddress(enumAddress))
							toggleBreakpoint(enumAddress, 1);
						else
							toggleSRAMbreakpoint(enumAddress, 1);
					}
				});
				watchpoint.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
				final Breakpoint breakpoint = systemDebugger.isRAMaddress(enumAddress) ? getRAMbreakpoint(enumAddress) : getSRAMbreakpoint(enumAddress);
				MenuItem toggle = new MenuItem((breakpoint != null && !breakpoint.isEnabled() ? "Enable" : "Disable") + " Watchpoint");
				menu.add(toggle);
				toggle.setAction(new AbstractAction(toggle.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (breakpoint == null) return;
						breakpoint.setEnabled(!breakpoint.isEnabled());
						repaintRuler();
						BreakpointWindow.update();
					}
				});
				toggle.setEnabled(breakpoint != null);
				MenuItem settings = new MenuItem("Watchpoint Properties...");
				menu.add(settings);
				settings.setAction(new AbstractAction(settings.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						openBreakpointWindow(); // open Breakpoints window
						BreakpointWindow.selectBreakpoint(breakpoint); // select the breakpoint
					}
				});
				settings.setEnabled(breakpoint != null);

				menu.addSeparator();
				// hierarchy
				MenuItem menuItem = new MenuItem("Open Reference Hierarchy");
				menu.add(menuItem);
				menuItem.setAction(new AbstractAction(menuItem.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (systemDebugger.isRAMaddress(enumAddress))
							ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getRamReferenceHierarchy(enumAddress));
						else
							ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getSramReferenceHierarchy(enumAddress, 0));
					}
				});
				menuItem.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
				// select in memory editor
				menu.addSeparator();
				MenuItem select = new MenuItem("Select in Memory Editor");
				menu.add(select);
				select.setAction(new AbstractAction(select.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						int start = getSelectedRamAddress();
						int[] rows = table.getSelectedRows();
						// The end is taken from the last selected row and clamped so that
						// start..end is never reversed.
						int end = getRamAddressAtRow(rows[rows.length - 1]);
						if (end < start) end = start;
						openEnumAddressInMemoryEditor(start, end);
					}
				});
				select.setAccelerator(keySettings.getKeyStroke("SelectInMemoryEditor"));
				if (systemDebugger.isRAMaddress(enumAddress)) {
					menuItem = new MenuItem("Watch");
					menu.add(menuItem);
					menuItem.setAction(new AbstractAction(menuItem.getText()) {
						@Override
						public void actionPerformed(ActionEvent e) {
							RAMWatchWindow.open(Debugger.this, asExpression(getSelectedRamAddress()).wrapInRead(), false);
						}
					});
					menuItem.setAccelerator(keySettings.getKeyStroke("Watch"));
				}
				menu.show(comp, p.x, p.y);
			}

			// Port rows are checked separately from RAM rows, and a negative result means the row
			// is not a port.
			int port = getPortAtRow(table.getSelectedRow());
			if (port >= 0) {
				// watch point
				MenuItem watchpoint = new MenuItem("Toggle Watchpoint");
				menu.add(watchpoint);
				watchpoint.setAction(new AbstractAction(watchpoint.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						togglePortBreakpoint(port);
					}
				});
				watchpoint.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
				final Breakpoint breakpoint = getPortBreakpoint(port);
				MenuItem toggle = new MenuItem((breakpoint != null && !breakpoint.isEnabled() ? "Enable" : "Disable") + " Watchpoint");
				menu.add(toggle);
				toggle.setAction(new AbstractAction(toggle.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (breakpoint == null) return;
						breakpoint.setEnabled(!breakpoint.isEnabled());
						repaintRuler();
						BreakpointWindow.update();
					}
				});
				toggle.setEnabled(breakpoint != null);
				MenuItem settings = new MenuItem("Watchpoint Properties...");
				menu.add(settings);
				settings.setAction(new AbstractAction(settings.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						openBreakpointWindow(); // open Breakpoints window
						BreakpointWindow.selectBreakpoint(breakpoint); // select the breakpoint
					}
				});
				settings.setEnabled(breakpoint != null);

				menu.addSeparator();
				// hierarchy
				MenuItem menuItem = new MenuItem("Open Reference Hierarchy");
				menu.add(menuItem);
				menuItem.setAction(new AbstractAction(menuItem.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						boolean isInputPort = isInputPortAtRow(table.getSelectedRow());
						// Input and output names are looked up under port and -port and compared
						// as text. Two absent names also count as the same, so both directions
						// are included.
						boolean sameName = Objects.equals(portNames.get(port), portNames.get(-port)); // same name for input and output
						// The first flag selects input references and the second output ones. A
						// shared name turns both on whatever the row direction.
						ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getPortReferenceHierarchy(port, isInputPort || sameName, !isInputPort || sameName));
					}
				});
				menuItem.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
				menu.show(comp, p.x, p.y);
			}
			// The row below an address row may carry a label, and its hierarchy is offered here.
			final Z80Disassembler.SourceLine line2 = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow() + 1, 1);
			if (hasLabel(line2)) {
				MenuItem menuItem = new MenuItem("Open Reference Hierarchy");
				menu.add(menuItem);
				menuItem.setAction(new AbstractAction(menuItem.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getReferenceHierarchy(line2.getAddress()));
					}
				});
				menuItem.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
				menu.show(comp, p.x, p.y);
			}
		}
	}

	private void showExpressionsPopupMenu(Point point) {
		// getValue or the size parse can throw for an invalid row; the catch then drops the menu
		// entirely.
		try {
			int clickedRow = expressions.rowAtPoint(point);
			if (!expressions.isRowSelected(clickedRow))
				expressions.getSelectionModel().setSelectionInterval(clickedRow, clickedRow);

			Expression expression = (Expression) expressions.getValueAt(expressions.getSelectedRow(), 0);
			final int address = expression.getValue();
			final int size = Integer.parseInt((String) expressions.getValueAt(expressions.getSelectedRow(), 1));

			JPopupMenu menu = new JPopupMenu();

			if (size > 0 && expressions.getSelectedRowCount() == 1) {
				{
					MenuItem item = new MenuItem("Toggle Watchpoint");
					menu.add(item);
					item.setAction(new AbstractAction(item.getText()) {
						@Override
						public void actionPerformed(ActionEvent e) {
							toggleRAMbreakpoint(address, size);
						}
					});
				}
				if (systemDebugger.isRAMaddress(address)) {
					{
						MenuItem item = new MenuItem("Select in Memory Editor");
						menu.add(item);
						item.setAction(new AbstractAction(item.getText()) {
							@Override
							public void actionPerformed(ActionEvent e) {
								openRAMaddressInMemoryEditor(address, address);
							}
						});
					}
					{
						MenuItem item = new MenuItem("Watch");
						menu.add(item);
						item.setAction(new AbstractAction(item.getText()) {
							@Override
							public void actionPerformed(ActionEvent e) {
								RAMWatchWindow.open(Debugger.this, expression.wrapInRead(), false);
							}
						});
					}
				}
			}

			{
				MenuItem item = new MenuItem("Remove");
				menu.add(item);
				item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
				item.setAction(new AbstractAction(item.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						TableCellEditor editor = expressions.getCellEditor();
						if (editor != null)
							editor.cancelCellEditing();
						// Rows are removed from the highest index down, so earlier removals do not
						// shift the rows still to be removed.
						int[] rows = expressions.getSelectedRows();
						// the last row is the empty entry row and is never removed
						for (int j = rows.length - 1; j >= 0; j--)
							if (rows[j] < expressions.getRowCount() - 1) {
								expressionsTableModel.removeRow(rows[j]);
							}
					}
				});
			}

			menu.show(expressions, point.x, point.y);
		}
		catch (Exception e) {
		}
	}

	private boolean loadExpressions(File file) {
		// The table is cleared first and rows are only added after the whole file is read, so a
		// read failure leaves it empty.
		expressionsTableModel.setRowCount(0);
		ArrayList<String[]> rows = new ArrayList<String[]>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				try {
					String[] fields = line.split(" ");
					// Line format is "expression size format", with spaces and '=' in the
					// expression escaped as %20 and %3d by saveExpressions. The value column
					// starts blank.
					if (fields.length >= 3)
						rows.add(new String[] {
								fields[0].replace("%20", " ").replace("%3d", "="),
								fields[1],
								fields[2],
								""
						});
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			in.close();
			for (String[] cols : rows) {
				expressionsTableModel.addRow(cols);
			}
			return true;
		}
		catch (FileNotFoundException e) {
			return false;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void saveExpressions(File file) {
		// Number of visible rows: a 160 px viewport with 16 px rows gives 159 / 16 + 1 = 10.
		properties.setProperty("ExpressionLines", String.valueOf((expressions.getParent().getHeight() - 1) / expressions.getRowHeight() + 1));
		if (expressions.getRowCount() > 1) {
			try {
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
				// The last row is the empty entry row and the last column is the computed value;
				// neither is written.
				for (int i = 0; i < expressions.getRowCount() - 1; i++) {
					out.print(expressions.getValueAt(i, 0).toString().replace(" ", "%20").replace("=", "%3d"));
					for (int j = 1; j < expressions.getColumnCount() - 1; j++) {
						out.print(" " + expressions.getValueAt(i, j));
					}
					out.println();
				}
				out.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			// Only the entry row is left, so no file is kept.
			file.delete();
		}
	}

	private void importSymbolExpressions() {
		Set<Object> set = new HashSet<Object>();
		for (int i = 0; i < expressions.getRowCount(); i++)
			set.add(expressions.getValueAt(i, 0).toString());

		for (Symbols.Symbol symbol : ramSymbols)
			if (!set.contains(symbol.getLabel()))
				expressionsTableModel.addRow(new Object[] { symbol.getLabel(), "1", "Hexadecimal", "" });

		if (Boolean.parseBoolean(properties.getProperty("AutoInferExpressionSizes"))) {
			inferExpressionSizes();
		}
	}

	/**
	 * Each symbol's size is the gap to the next symbol in ramSymbols order. For example, 0xC000
	 * followed by 0xC004 gives 4. The last symbol and gaps not below the RAM length get no size. A
	 * gap of 0 or less becomes 1.
	 */
	private void inferExpressionSizes() {
		HashMap<String, Integer> sizes = new HashMap<String, Integer>();
		for (int i = 0; i < ramSymbols.size(); i++) {
			Symbols.Symbol sym = ramSymbols.get(i);
			Symbols.Symbol next = null;
			if (i + 1 < ramSymbols.size())
				next = ramSymbols.get(i + 1);

			if (next != null && next.getAddress() - sym.getAddress() < systemDebugger.getRAMlength())
				sizes.put(sym.getLabel(), Math.max(1, next.getAddress() - sym.getAddress()));
		}

		for (int i = 0; i < expressions.getRowCount(); i++) {
			Integer size = sizes.get(expressions.getValueAt(i, 0).toString());
			if (size != null) {
				// Sizes above 4 are shown as arrays.
				if (size > 4)
					expressions.setValueAt("Array", i, 2);
				expressions.setValueAt(size.toString(), i, 1);
			}
		}
	}

	/**
	 * Returns -1 with no selection. On a data line with a word selected, it returns that item's
	 * address rather than the line's.
	 */
	int getSelectedAddress() {
		if (table.getSelectedRow() < 0)
			return -1;
		Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getModel().getValueAt(table.getSelectedRow(), 1);
		if (line == null)
			return -1;
		if (isWordSelected() && line.getInstruction() == null) {
			final int selectedWordStart = this.selectedWordStart;
			final String text = line.toString().trim().replace('\t', ' ');
			if (selectedWordStart < text.length()) {
				final int n = Debugger.getDataSize(line);
				final String s = text.substring(0, selectedWordStart);
				// m is the index of the data item the selection starts in: spaces before it, minus
				// the one after the directive. For "db 01 02 03" with the selection on "03", s is
				// "db 01 02 ", which has 3 spaces, so m is 2 and the address is line address + 2 *
				// n.
				final int m = s.length() - s.replace(" ", "").length() - 1;
				return line.getAddress() + m * n;
			}
			// The word selection no longer fits this line's text and is cleared.
			this.selectedWordStart = -1;
			this.selectedWordEnd = -1;
		}
		return line.getAddress();
	}

	static int getDataSize(Z80Disassembler.SourceLine line) {
		if (line == null)
			return 0;
		final String text = line.toString().trim().replace('\t', ' ');
		// The space count equals the item count only when items are single-space separated after
		// one directive word. For example, "dw 1234 5678" with size 4 has m = 2, giving 2 bytes
		// per item. A line with no space yields 0.
		int m = text.length() - text.replace(" ", "").length();
		if (m == 0)
			return 0;
		final int n = line.getSize() / m;
		return n;
	}

	void setSelectedRow(int row) {
		if (row >= 0 && row < this.table.getRowCount()) {
			table.getSelectionModel().setSelectionInterval(row, row);
			final Rectangle rect = table.getCellRect(row, 1, true);
			final Rectangle visible = table.getVisibleRect();
			// The target rectangle is half the viewport high, starting a quarter viewport above
			// the row, so the row lands near the middle.
			rect.width = visible.width;
			rect.x = visible.x;
			rect.height = visible.height / 2;
			rect.y -= rect.height / 2;
			table.scrollRectToVisible(rect);
		}
	}

	void setSelectedAddress(String label) {
		setSelectedAddress(getLabelAddress(label));
	}

	void setSelectedAddress(int address) {
		setSelectedAddress(address, true);
	}

	void setSelectedAddress(int address, boolean navigate) {
		setSelectedAddress(address, navigate, true);
	}

	void goTo(int address, int bank) {
		// With DebuggerDisplayOffsets set, bank 0 addresses are taken as table addresses unmapped.
		if (Boolean.parseBoolean(properties.getProperty("DebuggerDisplayOffsets")) && bank == 0)
			setSelectedAddress(address, false);
		else
			setSelectedAddress(systemDebugger.mapAddress(address, bank), false);
	}

	void setSelectedAddress(int address, boolean navigate, boolean scrollToVisible) {
		// Addresses outside the ROM row table are ignored.
		if (address >= 0 && address < tableRows.length) {
			int row = tableRows[address];

			if (navigate)
				createNavigationAnchor();

			table.getSelectionModel().setSelectionInterval(row, row);

			selectedWordStart = -1;
			selectedWordEnd = -1;
			Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getModel().getValueAt(row, 1);
			if (line != null) {
				if (line.getInstruction() != null) {
					// start is the byte offset of the first operand byte: one opcode byte, plus
					// one for a prefix, plus one for a displacement. Addresses inside the opcode
					// bytes select no word.
					int start = 1;
					if (line.getInstruction().getPrefix() > 0) {
						start++;
						if (line.getInstruction().hasDisplacement())
							start++;
					}
					if (address - line.getAddress() >= start) {
						String s = line.toString().replace("\t", "    ");
						final String delim = "()[], +-<>";
						// Masking with 0xFFFF turns a missing match (-1) into 65535, so Math.min
						// picks whichever of ',' or " (" is present. If neither is present, i
						// starts past the end of the text, j - i stays 0 and no word is selected.
						int i = Math.min(s.indexOf(',') & 0xFFFF, s.indexOf(" (") & 0xFFFF);
						while (i < s.length() && delim.indexOf(s.charAt(i)) >= 0)
							i++;
						int j = i;
						while (j < s.length() && delim.indexOf(s.charAt(j)) < 0)
							j++;
						// A word is selected only if it is at least 3 characters long and does not
						// start with '.'.
						if (j - i >= 3 && '.' != s.charAt(i)) {
							selectedWordStart = i;
							selectedWordEnd = j;
							if (selectedWordStart < 0)
								throw new IllegalStateException();
						}
					}
				}
				else {
					String s = line.toString().replace('\t', ' ');
					String t = s.trim();
					if (t.isEmpty())
						return;
					// d is the indent that trim removed, added back so the word bounds index into
					// the untrimmed line.
					int d = s.indexOf(t.charAt(0));
					final int n = Debugger.getDataSize(line);
					int i = 1 + t.indexOf(' ');
					if (n > 0) {
						// p is the index of the item holding address. The loop skips p spaces to
						// reach that item's start.
						int p = (address - line.getAddress()) / n;
						while (p > 0 && i >= 0) {
							i = 1 + t.indexOf(' ', i);
							p--;
						}
					}
					final String delim = "()[], -";
					int j = i;
					while (j < t.length() && delim.indexOf(t.charAt(j)) < 0)
						j++;
					if (j - i >= 3 && '.' != s.charAt(i)) {
						selectedWordStart = i + d;
						selectedWordEnd = j + d;
						if (selectedWordStart < 0)
							throw new IllegalStateException();
					}
				}
				repaintRow(row);
			}

			if (scrollToVisible)
				scrollToVisible(address);
		}
	}

	void setSelectedRAMaddress(int address) {
		// Keys in tableRAMrows carry the 0xC000 bits, so an offset and the full address find the
		// same row. Integer.MIN_VALUE means no row.
		int row = tableRAMrows.get(0xC000 | address);
		if (row == Integer.MIN_VALUE)
			return;
		createNavigationAnchor();
		table.getSelectionModel().setSelectionInterval(row, row);
		repaintRow(row);
		scrollRowToVisible(row);
	}

	void setSelectedSRAMaddress(int address) {
		// Keys in tableSRAMrows carry the 0x8000 bits, in the same way as the RAM rows.
		int row = tableSRAMrows.get(0x8000 | address);
		if (row == Integer.MIN_VALUE)
			return;
		createNavigationAnchor();
		table.getSelectionModel().setSelectionInterval(row, row);
		repaintRow(row);
		scrollRowToVisible(row);
	}

	void setSelectedPort(int port) {
		int row = tablePortRows.get(port);
		if (row == Integer.MIN_VALUE)
			return;
		createNavigationAnchor();
		table.getSelectionModel().setSelectionInterval(row, row);
		repaintRow(row);
		scrollRowToVisible(row);
	}

	void setSelection(Breakpoint bp) {
		// Anything that is neither a ROM breakpoint nor a RAM address is treated as a port.
		if (systemDebugger.isROMbreakpoint(bp))
			setSelectedAddress(bp.getAddress());
		else if (bp != null && systemDebugger.isRAMaddress(bp.getAddress()))
			setSelectedRAMaddress(bp.getAddress());
		else if (bp != null)
			setSelectedPort(bp.getAddress());
	}

	void resume() {
		systemDebugger.resume();
	}

	void suspend() {
		systemDebugger.suspend();
	}

	String getSymbol(int address) {
		if (systemDebugger.isRAMaddress(address)) {
			// With no symbol at address, a symbol one byte below is reported as "label + 1".
			Symbols.Symbol sym = Symbols.findRAMSymbol(address, getLoadedSymbols());
			if (sym == null) {
				sym = Symbols.findRAMSymbol(address - 1, getLoadedSymbols());
				if (sym != null)
					return sym.getLabel() + " + 1";
			}
			return sym == null ? null : sym.getLabel();
		}
		else {
			Symbols.Symbol sym = Symbols.findSymbol(address, getLoadedSymbols());
			if (sym == null) {
				sym = Symbols.findSymbol(address - 1, getLoadedSymbols());
				if (sym != null)
					return sym.getLabel() + " + 1";
			}
			return sym == null ? null : sym.getLabel();
		}
	}

	String linesToString() {
		// the wait and the retries share one budget of 50 attempts
		int i;
		// Waits at most 50 * 100 ms = 5 s for a disassembly to finish. DISASSEMBLING is compared
		// by identity as the placeholder list.
		for (i = 0; i < 50 && (updatingDisassembly || lines == DISASSEMBLING); i++) {
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e) {
			}
		}
		while (i < 50) {
			try {
				StringBuilder sb = new StringBuilder();
				for (Z80Disassembler.SourceLine line : lines)
					sb.append(line).append('\n');
				return sb.toString();
			}
			catch (ConcurrentModificationException e) {
				i++;
			}
		}
		return "";
	}

	boolean isExecutingInterrupt() {
		return systemDebugger.isExecutingInterrupt();
	}

	boolean isROMbreakpoint(Breakpoint bp) {
		return systemDebugger.isROMbreakpoint(bp);
	}

	boolean isRAMbreakpoint(Breakpoint bp) {
		return systemDebugger.isRAMbreakpoint(bp);
	}

	boolean isVRAMbreakpoint(Breakpoint bp) {
		return systemDebugger.isVRAMbreakpoint(bp);
	}

	boolean isSRAMbreakpoint(Breakpoint bp) {
		return systemDebugger.isSRAMbreakpoint(bp);
	}

	boolean isPortBreakpoint(Breakpoint bp) {
		return systemDebugger.isPortBreakpoint(bp);
	}

	boolean isMemoryLocationBreakpoint(Breakpoint bp) {
		return systemDebugger.isMemoryLocationBreakpoint(bp);
	}

	int mapLineNumberToRow(File file, int line) {
		// Without a file, line is already a row. -1 means no source map or an address outside the
		// ROM rows.
		if (file == null)
			return line;
		SourceMap m = Z80Disassembler.getSourceMap();
		if (m == null)
			return -1;
		int addr = m.getAddressROM(file, line);
		return (addr < 0 || addr >= tableRows.length) ? -1 : tableRows[addr];
	}

	boolean addBreakpoint(File file, int line) {
		return addBreakpoint(mapLineNumberToRow(file, line));
	}

	private boolean addBreakpoint(int address) {
		return addBreakpoint(address, null, null);
	}

	boolean addBreakpoint(File file, int line, String expression, String message) {
		return addBreakpoint(mapLineNumberToRow(file, line), expression, message);
	}

	private boolean addBreakpoint(int address, String expression, String message) {
		if (address < 0 || address >= lines.size())
			return false;

		// The condition and message are only set when toggling leaves a breakpoint on the row.
		toggleBreakpoint(address);

		Breakpoint bp = getBreakpoint(address);
		if (bp == null)
			return false;
		bp.setCondition(expression);
		bp.setMessage(message);

		repaintRuler();
		BreakpointWindow.update();
		return true;
	}

	Breakpoint addBreakpoint(String expression, String message) throws ParseException, UnknownVariableException {
		List<Symbols.Symbol> list = symbols.get(expression.trim());
		// Only the first symbol with that name is used. A banked symbol outside ROM becomes a
		// watchpoint.
		Symbols.Symbol sym = list != null ? list.get(0) : null;
		Breakpoint bp;
		if (sym != null) {

			if (sym.getBank() >= 0 && !systemDebugger.isROMaddress(sym.getAddress()))
				bp = systemDebugger.addWatchpoint(expression, message);
			else
				bp = systemDebugger.addROMbreakpoint(expression, message);
		}
		else {
			// The Expression constructor's ParseException propagates. An expression that evaluates
			// now becomes a ROM breakpoint; one that throws on evaluation becomes a watchpoint.
			Expression x = new Expression(systemDebugger, expression);
			try {
				x.getValue();
				bp = systemDebugger.addROMbreakpoint(expression, message);
			}
			catch (Exception e) {
				bp = systemDebugger.addWatchpoint(expression, message);
			}
		}
		repaintRuler();
		BreakpointWindow.update();
		return bp;
	}

	void removeBreakpoint(Breakpoint bp) {
		systemDebugger.removeBreakpoint(bp);
		repaintRuler();
	}

	Breakpoint setBreakpointAddress(Breakpoint bp, String address, String condition) throws ParseException, UnknownVariableException {
		Breakpoint z80bp = systemDebugger.setBreakpointAddress(bp, address, condition);
		BreakpointWindow.update();
		repaintRuler();
		return z80bp;
	}

	void setBreakpointCondition(Breakpoint bp, String expression) throws ParseException, UnknownVariableException, IsConstantException {
		systemDebugger.setBreakpointCondition(bp, expression);
	}

	void setBreakpointMessage(Breakpoint bp, String message) throws ParseException, UnknownVariableException {
		systemDebugger.setBreakpointMessage(bp, message);
	}

	boolean canToggleBreakpoint(int row) {
		if (row < 0 || row >= lines.size())
			return false;
		Z80Disassembler.SourceLine line = lines.get(row);
		// Rows without an address follow the same order as toggleBreakpoint: a label row before an
		// addressed line, then a RAM row, then a port row. Keep both methods in step.
		if (line == null || line.getAddress() < 0) {
			if (row + 1 < lines.size()) {
				line = lines.get(row + 1);
				if (line != null && line.getAddress() >= 0 && getLabel(line.getAddress()) != null)
					return true;
			}
			if (getRamAddressAtRow(row) >= 0)
				return true;
			if (getPortAtRow(row) >= 0)
				return true;
			return false;
		}
		return true;
	}

	void toggleBreakpoint(int row) {
		if (row < 0 || row >= lines.size())
			return;
		Z80Disassembler.SourceLine line = lines.get(row);
		if (line == null || line.getAddress() < 0) {
			if (row + 1 < lines.size()) {
				line = lines.get(row + 1);
				if (line != null && line.getAddress() >= 0 && getLabel(line.getAddress()) != null) {
					toggleBreakpoint(row + 1);
					return;
				}
			}
			final int addr = getRamAddressAtRow(row);
			if (addr >= 0) {
				// RAM-table rows whose address is not RAM belong to SRAM.
				if (systemDebugger.isRAMaddress(addr)) {
					toggleBreakpoint(addr, 1);
				}
				else
					toggleSRAMbreakpoint(addr, 1);
			}
			else {
				final int port = getPortAtRow(row);
				if (port >= 0)
					togglePortBreakpoint(port);
			}
			return;
		}
		if (line.getInstruction() == null) {
			// On a data line with a word selected inside it, only that item is covered, using the
			// item size.
			int a = getSelectedAddress();
			if (isWordSelected() && a >= line.getAddress() && a < line.getAddress() + line.getSize())
				toggleROMbreakpoint(a, getDataSize(line));
			else
				toggleROMbreakpoint(line.getAddress(), line.getSize());
		}
		else
			toggleROMbreakpoint(line.getAddress(), line.getSize());
	}

	void togglePortBreakpoint(int address) {
		systemDebugger.togglePortBreakpoint(address, 1);
		repaintRuler();
		BreakpointWindow.update();
	}

    /**
     * Adds a ROM breakpoint.
     *
     * @param start breakpoint start address
     * @param end breakpoint end address
     * @return new breakpoint
     */
    Breakpoint addROMbreakpoint(int start, int end) {
        // Returns null without adding anything when the address is not covered by a source line.
        Z80Disassembler.SourceLine l = getSourceLine(start);
        if (l == null) {
            return null;
        }

        Breakpoint b;
        // An explicit end is inclusive, so start == end gives a one-byte breakpoint.
        if (end >= 0) {
            b = systemDebugger.addROMbreakpoint(start, end - start + 1);
        } else if (l.getInstruction() == null) {
            b = systemDebugger.addROMbreakpoint(start, l.getSize() - (start - l.getAddress()));
        } else {
            // An instruction line always gets the whole instruction, wherever inside it start
            // points.
            b = systemDebugger.addROMbreakpoint(l.getAddress(), l.getSize());
        }
        repaintRuler();
        BreakpointWindow.update();
        return b;
    }

    /**
     * Adds a video RAM breakpoint.
     *
     * @param start breakpoint start address
     * @param end breakpoint end address
     * @return new breakpoint
     */
    Breakpoint addVRAMbreakpoint(int start, int end) {
        // End is inclusive here and in the other add methods: the length is end - start + 1.
        Breakpoint b = systemDebugger.addVRAMbreakpoint(start, end - start + 1);
        BreakpointWindow.update();
        return b;
    }

    /**
     * Adds a static RAM breakpoint.
     *
     * @param start breakpoint start address
     * @param end breakpoint end address
     * @return new breakpoint
     */
    Breakpoint addSRAMbreakpoint(int start, int end) {
        Breakpoint b = systemDebugger.addSRAMbreakpoint(start, end - start + 1);
        BreakpointWindow.update();
        return b;
    }

    /**
     * Adds a port breakpoint.
     *
     * @param start first port
     * @param end last port
     * @return new breakpoint
     */
    Breakpoint addPortBreakpoint(int start, int end) {
        Breakpoint b = systemDebugger.addPortBreakpoint(start, end - start + 1);
        repaintRuler();
        BreakpointWindow.update();
        return b;
    }

    /**
     * Adds a memory location breakpoint.
     *
     * @param memoryLocation memory location of the breakpoint
     * @param start breakpoint start address
     * @param end breakpoint end address
     * @return new breakpoint
     */
    Breakpoint addMemoryLocationBreakpoint(String memoryLocation, int start, int end) {
        Breakpoint b = systemDebugger.addMemoryLocationBreakpoint(memoryLocation, start, end - start + 1);
        repaintRuler();
        BreakpointWindow.update();
        return b;
    }

    /**
     * Adds new watchpoint.
     *
     * @param start watchpoint start address
     * @param expression watch expression
     * @param condition watch condition
     * @param notification console message
     * @param memoryLocation memory location of the watchpoint
     * @param enabled true if the watchpoint is enabled
     * @param onRead watch reads, otherwise watch writes
     * @return new watchpoint
     * @throws expressions.ParseException
     * @throws expressions.UnknownVariableException
     */
    Breakpoint addWatchpoint(int start, String expression, String condition, String notification,
            String memoryLocation, boolean enabled, boolean onRead)
            throws expressions.ParseException, expressions.UnknownVariableException {
        Breakpoint w = systemDebugger.addWatchpoint(start, expression, condition, notification, memoryLocation,
                enabled, onRead);
        repaintRuler();
        BreakpointWindow.update();
        BreakpointWindow.selectBreakpoint(w);
        return w;
    }

    /**
     * Toggles ROM execution breakpoint for specified address range.
     *
     * @param start breakpoint start address
     * @param end breakpoint end address
     */
    void toggleROMbreakpoint(int start, int end) {
        systemDebugger.toggleROMbreakpoint(start, end);
        repaintRuler();
        BreakpointWindow.update();
        BreakpointWindow.selectBreakpoint(getROMbreakpoint(start));
    }

    /**
     * Toggles RAM execution breakpoint for specified address range.
     *
     * @param start breakpoint start address
     * @param end breakpoint end address
     */
    void toggleRAMbreakpoint(int start, int end) {
        systemDebugger.toggleRAMbreakpoint(start, end);
        repaintRuler();
        BreakpointWindow.update();
        BreakpointWindow.selectBreakpoint(getRAMbreakpoint(start));
    }

    /**
     * Toggles video RAM breakpoint for specified address range.
     *
     * @param start breakpoint start address
     * @param end breakpoint end address
     */
    void toggleVRAMbreakpoint(int start, int end) {
        systemDebugger.toggleVRAMbreakpoint(start, end);
        repaintRuler();
        BreakpointWindow.update();
        BreakpointWindow.selectBreakpoint(getVRAMbreakpoint(start));
    }

    /**
     * Toggles static RAM breakpoint for specified address range.
     *
     * @param start breakpoint start address
     * @param end breakpoint end address
     */
    void toggleSRAMbreakpoint(int start, int end) {
        systemDebugger.toggleSRAMbreakpoint(start, end);
        repaintRuler();
        BreakpointWindow.update();
        BreakpointWindow.selectBreakpoint(getSRAMbreakpoint(start));
    }

    /**
     * Toggles memory location breakpoint for specified address range.
     *
     * @param memoryLocation memory location of the breakpoint
     * @param start breakpoint start address
     * @param end breakpoint end address
     */
    void toggleMemoryLocationBreakpoint(String memoryLocation, int start, int end) {
        systemDebugger.toggleMemoryLocationBreakpoint(memoryLocation, start, end);
        repaintRuler();
        BreakpointWindow.update();
        BreakpointWindow.selectBreakpoint(getMemoryLocationBreakpoint(memoryLocation, start));
    }

    /**
     * Adds new CPU breakpoint.
     * 
     * @param start breakpoint start address
     * @param end breakpoint end address
     * @return new breakpoint
     */
    Breakpoint addBreakpoint(int start, int end) {
        // A CPU breakpoint is a memory location breakpoint on the "cpu" location.
        Breakpoint b = systemDebugger.addMemoryLocationBreakpoint("cpu", start, end - start + 1);
        repaintRuler();
        BreakpointWindow.update();
        return b;
    }

    /**
     * Toggles ROM or RAM execution breakpoint for specified address range.
     *
     * @param start breakpoint start address
     * @param end breakpoint end address
     */
    void toggleBreakpoint(int start, int end) {
        // ROM or RAM is chosen by the start address alone.
        if (systemDebugger.isROMaddress(start)) {
            systemDebugger.toggleROMbreakpoint(start, end);
        } else {
            systemDebugger.toggleRAMbreakpoint(start, end);
        }
        repaintRuler();
        BreakpointWindow.update();
    }

    /**
     * Returns last breakpoint hit or null.
     *
     * @return last breakpoint hit or null
     */
    Breakpoint getBreakpointHit() {
        return systemDebugger.getBreakpointHit();
    }

    /**
     * Returns the number of breakpoints for the current system.
     *
     * @return the number of breakpoints
     */
    int getNumberOfBreakpoints() {
        return systemDebugger.getNumberOfBreakpoints();
    }

    /**
     * Returns an array with names of breakpoint locations for the current
     * system.
     *
     * @return an array with names of breakpoint locations
     */
    String[] getBreakpointLocationNames() {
        return systemDebugger.getBreakpointLocationNames();
    }

    /**
     * Returns a list with breakpoints of the current system.
     *
     * @return a list with breakpoints of the current system
     */
    List<Breakpoint> getBreakpoints() {
        return systemDebugger.getBreakpoints();
    }

    /**
     * Sets if breakpoints should be skipped or not.
     *
     * @param skip true if breakpoints should be skipped.
     */
    void setSkipBreakpoints(boolean skip) {
        systemDebugger.setSkipBreakpoints(skip);
        ruler.repaint();
    }

    /**
     * Sets if bringing the debugger to the top upon suspend is disabled.
     *
     * @param disableBringToTopUponSuspend is debugger to be kept in background
     * when suspended
     */
    public void setDisableBringToTopUponSuspend(boolean disableBringToTopUponSuspend) {
        this.disableBringToTopUponSuspend = disableBringToTopUponSuspend;
    }

    public static void setForceLoadSources(boolean forceLoadSources) {
        Debugger.forceLoadSources = forceLoadSources;
    }

    public static void setDAPdebugging(boolean dapDebugging) {
        Debugger.dapDebugging = dapDebugging;
        // Ending a DAP session closes a debugger that is not on screen. While DAP is active, a
        // hidden debugger is kept open.
        if (!dapDebugging && debugger != null && !debugger.isVisible()) {
            close();
        }
    }

    /**
     * Returns if breakpoints should be skipped or not.
     *
     * @return should breakpoints be skipped or not.
     */
    boolean isSkipBreakpoints() {
        return systemDebugger.isSkipBreakpoints();
    }

    /**
     * Returns the first breakpoint for the source line.
     *
     * @param row source line row
     * @return breakpoint or null
     */
    Breakpoint getBreakpoint(int row) {
        Breakpoint[] b = getBreakpoints(row);
        return b.length > 0 ? b[0] : null;
    }

    /**
     * Returns breakpoints for the source line.
     *
     * @param row source line row
     * @return breakpoints, empty if there are none
     */
    Breakpoint[] getBreakpoints(int row) {
        // Here row is an index into lines, not a CPU address.
        if (row < 0 || row >= lines.size()) {
            return new Breakpoint[0];
        }

        Z80Disassembler.SourceLine l = lines.get(row);
        // Lines without a CPU address are tried as RAM or SRAM first, then as a port. If neither
        // matches, the ROM lookup below is done with the negative address.
        if (l.getAddress() < 0) { // RAM, SRAM or port line
            int a = getRamAddressAtRow(row);
            if (a >= 0) {
                // Any RAM-mapped row that is not a CPU RAM address is taken as SRAM.
                if (systemDebugger.isRAMaddress(a)) {
                    return systemDebugger.getRAMbreakpoints(a);
                }
                return systemDebugger.getSRAMbreakpoints(a);
            }

            int p = getPortAtRow(row);
            if (p >= 0) {
                return systemDebugger.getPortBreakpoints(p);
            }
        }

        return systemDebugger.getROMbreakpoints(l.getAddress());
    }

    /**
     * Return RAM execution breakpoint for the specified address.
     *
     * @param address breakpoint address
     * @return breakpoint or null
     */
    Breakpoint getRAMbreakpoint(int address) {
        Breakpoint[] b = systemDebugger.getRAMbreakpoints(address);
        return b.length > 0 ? b[0] : null;
    }

    /**
     * Return video RAM breakpoint for the specified address.
     *
     * @param address breakpoint address
     * @return breakpoint or null
     */
    Breakpoint getVRAMbreakpoint(int address) {
        Breakpoint[] b = systemDebugger.getVRAMbreakpoints(address);
        return b.length > 0 ? b[0] : null;
    }

    /**
     * Return static RAM breakpoint for the specified address.
     *
     * @param address breakpoint address
     * @return breakpoint or null
     */
    Breakpoint getSRAMbreakpoint(int address) {
        Breakpoint[] b = systemDebugger.getSRAMbreakpoints(address);
        return b.length > 0 ? b[0] : null;
    }

    /**
     * Returns breakpoint set for port.
     *
     * @param port
     * @return breakpoint set for port or null
     */
    Breakpoint getPortBreakpoint(int port) {
        Breakpoint[] b = systemDebugger.getPortBreakpoints(port);
        return b.length > 0 ? b[0] : null;
    }

    /**
     * Returns memory location breakpoint for the specified location and
     * address.
     *
     * @param memoryLocation
     * @param address breakpoint address
     * @return memory location breakpoint or null
     */
    Breakpoint getMemoryLocationBreakpoint(String memoryLocation, int address) {
        Breakpoint[] b = systemDebugger.getMemoryLocationBreakpoints(memoryLocation, address);
        return b.length > 0 ? b[0] : null;
    }

    /**
     * Returns a string representation of the location of the given breakpoint.
     *
     * @param breakpoint
     * @return a string representation of the given breakpoint
     */
    String locationToString(Breakpoint breakpoint) {
        return systemDebugger.locationToString(breakpoint);
    }

    /**
     * Return ROM execution breakpoint for the specified address.
     *
     * @param address breakpoint address
     * @return breakpoint or null
     */
    Breakpoint getROMbreakpoint(int address) {
        Breakpoint[] b = systemDebugger.getROMbreakpoints(address);
        return b.length > 0 ? b[0] : null;
    }

    /**
     * Returns if interrupt breakpoint is enabled or not.
     *
     * @return true if interrupt breakpoint is enabled
     */
    boolean isInterruptBreakpointEnabled() {
        return systemDebugger.isInterruptBreakpointEnabled();
    }

    /**
     * Sets interrupt breakpoint enabled or not.
     *
     * @param interruptBreakpointEnabled
     */
    void setInterruptBreakpointEnabled(boolean interruptBreakpointEnabled) {
        systemDebugger.setInterruptBreakpointEnabled(interruptBreakpointEnabled);
    }

    /**
     * Returns condition for the interrupt breakpoint.
     *
     * @return condition for the interrupt breakpoint
     */
    String getInterruptBreakpointCondition() {
        return systemDebugger.getInterruptBreakpointCondition();
    }

    /**
     * Sets condition for the interrupt breakpoint.
     *
     * @param interruptBreakpointCondition
     */
    void setInterruptBreakpointCondition(String interruptBreakpointCondition) {
        systemDebugger.setInterruptBreakpointCondition(interruptBreakpointCondition);
    }

    boolean isUninitializedMemoryBreakpointEnabled() {
        return systemDebugger.isUninitializedMemoryBreakpointEnabled();
    }

    void setUninitializedMemoryBreakpointEnabled(boolean enabled) {
        systemDebugger.setUninitializedMemoryBreakpointEnabled(enabled);
    }

    String getUninitializedMemoryBreakpointCondition() {
        return systemDebugger.getUninitializedMemoryBreakpointCondition();
    }

    void setUninitializedMemoryBreakpointCondition(String condition) {
        systemDebugger.setUninitializedMemoryBreakpointCondition(condition);
    }

    boolean isDataExecutionBreakpointEnabled() {
        return systemDebugger.isDataExecutionBreakpointEnabled();
    }

    void setDataExecutionBreakpointEnabled(boolean enabled) {
        systemDebugger.setDataExecutionBreakpointEnabled(enabled);
    }

    String getDataExecutionBreakpointCondition() {
        return systemDebugger.getDataExecutionBreakpointCondition();
    }

    void setDataExecutionBreakpointCondition(String condition) {
        systemDebugger.setDataExecutionBreakpointCondition(condition);
    }

    /**
     * Returns number of available error breakpoints.
     *
     * @return number of available error breakpoints
     */
    int getNumberOfErrorCodes() {
        return systemDebugger.getErrorCodes().length;
    }

    String getErrorBreakpointLabel(int error) {
        return Emulicious.getErrorBreakpointLabel(systemDebugger.getDecoratedSystem(), error);
    }

    /**
     * Returns true if error breakpoint is enabled.
     *
     * @param error
     * @return true if error breakpoint is enabled
     */
    boolean isErrorBreakpointEnabled(int error) {
        return systemDebugger.isErrorBreakpointEnabled(error);
    }

    /**
     * Sets if error breakpoint is enabled
     *
     * @param error
     * @param enabled
     */
    void setErrorBreakpointEnabled(int error, boolean enabled) {
        systemDebugger.setErrorBreakpointEnabled(error, enabled);
    }

    /**
     * Returns condition for the error breakpoint.
     *
     * @param error breakpoint error
     * @return condition for the error breakpoint
     */
    String getErrorBreakpointCondition(int error) {
        return systemDebugger.getErrorBreakpointCondition(error);
    }

    /**
     * Sets condition for the error breakpoint.
     *
     * @param error breakpoint error
     * @param condition
     */
    void setErrorBreakpointCondition(int error, String condition) {
        systemDebugger.setErrorBreakpointCondition(error, condition);
    }

    /**
     * Returns variable provider for the debugged system
     *
     * @return variable provider for the debugged system
     */
    VariableProvider getVariables() {
        return systemDebugger.getVariables();
    }

    /**
     * Returns values of the requested variables.
     *
     * @param vars names of variables
     * @return map with values or null if vars is null
     */
    HashMap<String, Integer> getVariableValues(Set<String> vars) throws UnknownVariableException {
        // A null set gives null rather than an empty map. An unknown name aborts the whole lookup.
        if (vars == null) {
            return null;
        }

        HashMap<String, Integer> ret = new HashMap<>(vars.size());
        for (String v : vars) {
            ret.put(v, systemDebugger.getVariables().getValue(v));
        }
        return ret;
    }

    /**
     * Returns value of RAM.
     *
     * @param address
     * @param size
     * @return value of RAM
     */
    int getRAMvalue(int address, int size) {
        // Values are composed little-endian: bytes 0x34, 0x12 at address and address+1 give
        // 0x1234. Sizes 3 and 4 put the upper part above the lower 16 bits, and only sizes up to 4
        // fit an int.
        if (size <= 1) {
            return systemDebugger.getRAMvalue(address);
        }
        if (size == 2) {
            return (getRAMvalue(address + 1, 1) << 8) | getRAMvalue(address, 1);
        }
        return (getRAMvalue(address + 2, size - 2) << 16) | getRAMvalue(address, 2);
    }

    /**
     * Keys are the evaluated expression values, so expressions with the same value share one
     * entry. Null input gives null.
     */
    IntMap readValues(Set<Expression> requiredValues) throws UnknownVariableException {
        if (requiredValues == null) {
            return null;
        }
        IntMap values = new HashIntMap(requiredValues.size());
        for (Expression v : requiredValues) {
            int a = v.getValue();
            values.put(a, systemDebugger.getVariables().readValue(a));
        }
        return values;
    }

    /**
     * Parse expression against active system.
     *
     * @param expression
     * @return parsed expression
     * @throws ParseException if expression could not be parsed
     */
    Expression parseExpression(String expression) throws ParseException {
        Expression exp = new Expression(systemDebugger, expression);

        // Optimization is best effort: any failure returns the unoptimized expression. Only a
        // ParseException from construction reaches the caller.
        try {
            return exp.optimize();
        } catch (Exception ex) {
        }

        return exp;
    }

    Expression parseConcatenatedExpression(String expression) throws ParseException {
        Expression exp = new Expression(systemDebugger, expression, new ConcatenatedExpression(expression, SystemDebugger.getTokenizer()));

        // Only UnknownVariableException is swallowed here. Other optimize failures propagate,
        // unlike in parseExpression.
        try {
            return exp.optimize();
        } catch (UnknownVariableException ex) {
        }
        return exp;
    }

    /**
     * Returns CPU address as expression.
     *
     * @param address
     * @return CPU address as expression
     */
    Expression asExpression(int address) {
        try {
            // "$" marks the hex address literal. Null is returned if it cannot be parsed.
            return parseExpression("$" + Integer.toHexString(address));
        } catch (ParseException ex) {
            return null;
        }
    }

    void repaintRuler() {
        ruler.repaint();
    }

    /**
     * Returns table content at row.
     *
     * @param row
     * @return table content at row
     */
    Object getLine(int row) {
        // tableRows is indexed by CPU address and gives the table row, whose column 1 holds the
        // line.
        if (row < 0 || row >= tableRows.length) {
            return null;
        }
        return table.getValueAt(tableRows[row], 1);
    }

    /**
     * Returns source line at the specified row in the assembler window.
     *
     * @param row
     * @return source line at the specified row in the assembler window
     */
    Z80Disassembler.SourceLine getSourceLine(int row) {
        // Entry 0 of tableRows is treated as "no row mapped". The line found must also actually
        // cover the address; otherwise the address lies inside a line mapped to a different start.
        if (row < 0 || row >= tableRows.length || tableRows[row] == 0 || tableRows[row] >= lines.size()) {
            return null;
        }
        Z80Disassembler.SourceLine l = lines.get(tableRows[row]);
        if (l == null) {
            return null;
        }
        if (row < l.getAddress() || row >= l.getAddress() + l.getSize()) {
            return null;
        }
        return l;
    }

    Z80Disassembler.SourceLine getRAMsourceLine(int ramAddress) {
        int row = tableRAMrows.get(ramAddress);
        // Integer.MIN_VALUE is treated as "no row mapped" for this RAM address.
        if (row == Integer.MIN_VALUE) {
            return null;
        }
        return lines.get(row);
    }

    Z80Disassembler.SourceLine getSRAMsourceLine(int ramAddress) {
        // Integer.MIN_VALUE is treated as "no row mapped" for this SRAM address.
        int row = tableSRAMrows.get(ramAddress);
        if (row == Integer.MIN_VALUE) {
            return null;
        }
        return lines.get(row);
    }

    /**
     * Returns Z80 instruction at the specified row in the assembler window.
     *
     * @param row
     * @return Z80 instruction at the specified row in the assembler window
     */
    Z80Instruction getInstruction(int row) {
        Z80Disassembler.SourceLine l = getSourceLine(row);
        if (l == null) {
            return null;
        }
        return l.getInstruction();
    }

    Z80Instruction getCurrentInstruction() {
        // The CPU address is used directly as the tableRows index.
        return getInstruction(systemDebugger.getAddress());
    }

    /**
     * Returns the number of cycles executed in one second.
     *
     * @return the number of cycles executed in one second
     */
    int getCyclesPerSecond() {
        return systemDebugger.getCyclesPerSecond();
    }

    int getExecutedCycles() {
        return systemDebugger.getExecutedCycles();
    }

    int getExecutedInstructions() {
        return systemDebugger.getExecutedInstructions();
    }

    int getExecutedScanlines() {
        return systemDebugger.getExecutedScanlines();
    }

    /**
     * Return coverage color for the specific row.
     *
     * @param row
     * @return coverage color or null
     */
    Color getCoverageColor(int row) {
        if (!systemDebugger.hasCoverageData()) {
            return null;
        }

        // Column 1 holds the source line. Lines without a CPU address are rated by RAM coverage of
        // the RAM address mapped to the row.
        Z80Disassembler.SourceLine l = (Z80Disassembler.SourceLine) table.getValueAt(row, 1);
        if (l.getAddress() >= 0) {
            return getCoverageColor(l.getAddress(), false);
        }

        return getCoverageColor(getRamAddressAtRow(row), true);
    }

    /**
     * Return coverage color for the specific address.
     *
     * @param address
     * @param isRam
     * @return coverage color or null
     */
    Color getCoverageColor(int address, boolean isRam) {
        long focus = isRam ? systemDebugger.getRamCoverage(address) : systemDebugger.getCoverage(address);
        long normal = isRam ? systemDebugger.getAverageRamCoverage() : systemDebugger.getAverageCoverage();
        long hot = isRam ? systemDebugger.getMaxRamCoverage() : systemDebugger.getMaxCoverage();

        // Never-executed addresses get no color, which also keeps the factor from being zero.
        if (focus <= 0) {
            return null;
        }

        float factor = ((float) focus) / normal;
        // Above 4x the average, the factor is rescaled as focus * normal / hot. With normal 10,
        // hot 200 and focus 100, the raw factor 10 becomes 5 and val becomes 0.9.
        if (factor > 4) {
            factor = focus / (((float) hot) / normal);
        }
        // val = factor * 0.1 + 0.4, so factor below 1 (under average) gives green, 1 to 4 gives
        // yellow, and above 4 gives red. With average 10 and focus 10, factor 1 gives val 0.5, the
        // first yellow value.
        float val = factor * 0.3f / 3 + 0.4f;

        // rarely executed addresses are kept in the lower ranges
        if (focus <= 1 && val >= 0.5f) {
            val = 0;
        } else if (focus <= 2 && val >= 0.8f) {
            val = 0.5f;
        }

        // Green runs from 0.75 brightness (val 0, the forced value for single hits) up to 1.0.
        // Each band then ramps its own channels from 0.75 to a cap of 1.0.
        if (val < 0.5f) {
            return new Color(0, Math.min(0.75f + val / 0.5f * 0.25f, 1f), 0);
        }
        if (val < 0.8f) {
            return new Color(Math.min(0.75f + (val - 0.5f) / 0.3f * 0.25f, 1f), Math.min(0.75f + (val - 0.5f) / 0.3f * 0.25f, 1f), 0);
        }
        return new Color(Math.min(0.75f + (val - 0.8f) / 0.2f * 0.25f, 1f), 0, 0);
    }

    /**
     * Returns format string for ROM addresses.
     *
     * @return format string for ROM addresses
     */
    String getAddressFormat() {
        // One hex digit per 4 bits of the highest ROM address: a 0x8000-byte ROM gives max 0x7FFF
        // and "%04X", and 0x100000 gives "%05X".
        int max = systemDebugger.getROMsize() - 1;
        int l = 0;
        while (max > 0) {
            max /= 16;
            l++;
        }
        return "%0" + l + "X";
    }

    /**
     * Returns a map with symbol names as keys and lists of symbols as values.
     *
     * @return a map with symbol names as keys and lists of symbols as values
     */
    Map<String, List<Symbols.Symbol>> getSymbols() {
        return symbols;
    }

    /**
     * Returns label for RAM address from symbols or a generic label if symbol
     * not present. If address is not RAM address, it returns null.
     *
     * @param address
     * @return label for RAM address from symbols or a generic label if symbol
     * not present
     */
    String getRamLabel(int address) {
        if (!systemDebugger.isRAMaddress(address)) {
            return null;
        }

        // A loaded symbol wins over the generic label, and non-RAM addresses give null.
        Symbols.Symbol s = Symbols.findRAMSymbol(address, getLoadedSymbols());
        if (s != null) {
            return s.getLabel();
        }
        return Z80Disassembler.getFormattedRAMlabel(address);
    }

    /**
     * Returns a generic label for SRAM address, or null if the address has no
     * SRAM label.
     *
     * @param address
     * @return generic label for SRAM address, else null
     */
    static String getSramLabel(int address) {
        if (!Z80Disassembler.hasSRAMlabel(address)) {
            return null;
        }
        return Z80Disassembler.getFormattedSRAMlabel(address);
    }

    /**
     * Returns name of the port.
     *
     * @param port
     * @return name of the port
     */
    String getPortLabel(int port) {
        // A named port wins over the generic port label.
        String r = portNames.get(port);
        if (r != null) {
            return r;
        }
        return Z80Disassembler.getFormattedPortLabel(port);
    }

    /**
     * Returns true if the address of the line has a label.
     *
     * @param l
     * @return true if the address of the line has a label
     */
    private boolean hasLabel(Z80Disassembler.SourceLine l) {
        return hasLabel(l.getAddress());
    }

    /**
     * Returns true if the address has a label.
     *
     * @param address
     * @return true if the point has a label
     */
    boolean hasLabel(int address) {
        return !getLabels(address).isEmpty();
    }

    /**
     * Returns the innermost label, which is the last element of getLabels, or null when there is
     * none.
     */
    String getLabel(int address) {
        List<String> ls = getLabels(address);
        if (ls.isEmpty()) {
            return null;
        }
        return ls.get(ls.size() - 1);
    }

    /**
     * Returns list of labels for the point.
     *
     * @param row
     * @return hierarchy of labels for the point
     */
    List<String> getLabels(int row) {
        if (row < 0 || row >= tableRows.length) {
            return NO_LABELS;
        }

        List<String> ret = labels.get(row);
        if (ret != null) {
            return ret;
        }

        LinkedList<String> found = new LinkedList<>();
        boolean aNonLabel = false;
        // Walks lines backwards from the address's own line. It stops at a missing line, at code
        // for a lower address, at the start of a disassembly, or at index 0, which is never
        // examined.
        for (int a = tableRows[row]; a < lines.size() && a > 0; a--) {
            Z80Disassembler.SourceLine l = lines.get(a);
            if (l == null || l.getAddress() >= 0 && l.getAddress() < row || isBeginningOfDisassembly(l)) {
                break;
            }

            String label = parseLabel(l); // null, empty or a label
            if (label == null) {
                continue;
            }

            int address = l.getAddress();
            // An empty label inside the address's own line is just the instruction itself. Any
            // other empty label is a scope boundary.
            if (label.isEmpty()) {
                if (row >= address && row < address + l.getSize()) {
                    continue;
                } else {
                    break;
                }
            } else {
                // A label written with a colon sets aNonLabel. After that, a label line without a
                // colon past the label text ends the walk.
                String s = l.toString();
                if (s.length() > label.length()) {
                    if (s.indexOf(':', label.length()) >= 0) {
                        aNonLabel = true;
                    } else if (aNonLabel) {
                        break;
                    }
                } else if (aNonLabel) {
                    break;
                }
            }

            String cl = resolveChildLabel(a);
            // Labels are prepended, so the list runs from outermost to innermost. A resolved child
            // label name is used in place of the raw one when one exists.
            found.addFirst(cl != null ? cl : label);
        }

        labels.put(row, found.isEmpty() ? NO_LABELS : found);
        return found;
    }

    /**
     * Returns null for a line that carries no label and should be skipped, "" for a line that ends
     * a label scope, or else the label text. Lines with an address never yield null.
     */
    private static String parseLabel(Z80Disassembler.SourceLine line) {
        if (line == null) {
            return "";
        }

        if (line.getAddress() >= 0) {
            String s = line.toString();
            int a = s.indexOf(':');
            // Masking with 0x7fffffff turns a missing quote or semicolon (-1) into
            // Integer.MAX_VALUE, so "not found" always counts as coming after the colon.
            int c = s.indexOf('"') & 0x7fffffff;
            int sl = s.indexOf(';') & 0x7fffffff;
            // A colon only marks a label when it directly follows an identifier character, '+' or
            // '-', and comes before any comment or string.
            if (a > 0
                    && (Character.isJavaIdentifierPart(s.charAt(a - 1)) || "+-".indexOf(s.charAt(a - 1)) >= 0)
                    // colon before any semicolon or quote
                    && a < sl && a < c) {
                return s.substring(0, a).trim();
            }
            return "";
        }

        String l = line.toString();
        if (l.isEmpty()) {
            return null;
        }
        boolean t = l.charAt(0) > ' ';
        // comment lines
        if ((l.charAt(0) == ';' || l.endsWith("*/"))) {
            return null;
        }
        // dot directives other than .S, .O and .D when dot is not the child label char
        if (l.length() > 1 && Z80Disassembler.getDialect().getChildLabelChar() != '.' && l.charAt(0) == '.' && "SOD".indexOf(Character.toUpperCase(l.charAt(1))) < 0) {
            return null;
        }
        // Any ".D" directive ends the scope, except .DSTRUCT, whose second whitespace-separated
        // token is taken as the label.
        if (l.charAt(0) == '.' && Character.toUpperCase(l.charAt(1)) == 'D') {
            if (l.toUpperCase().startsWith(".DSTRUCT")) {
                return l.split("\\s+")[1];
            }
            return "";
        }
        // Text up to the first colon before a comment is the label. Hitting whitespace first means
        // an instruction or directive; SECTION and "code page" end the scope, and anything else is
        // skipped.
        for (int p = 0; p < l.length(); p++) {
            char ch = l.charAt(p);
            if (ch == ';' || l.startsWith("/*", p)) {
                break;
            }
            if (ch == ':') {
                return l.substring(0, p).trim();
            }
            if (ch <= ' ') {
                if (Character.toUpperCase(l.charAt(0)) == 'S' && l.toUpperCase().startsWith("SECTION")) {
                    return "";
                }
                if (Character.toLowerCase(l.charAt(0)) == 'c' && l.toLowerCase().startsWith("code page")) {
                    return "";
                }
                return null;
            }
        }

        // A line that reaches here without whitespace or a colon counts as a bare label if it
        // starts with a visible character.
        if (!t) {
            return null;
        }

        return l;
    }

    /**
     * Returns the label parsed from the line at the row.
     *
     * @param row
     * @return label, empty string or null
     */
    private String parseLabel(int row) {
        return parseLabel(lines.get(row));
    }

	// Prefixes a child label with the labels of its enclosing parents
	private String resolveChildLabel(int row)
	{
		char childLabelChar = Z80Disassembler.getDialect().getChildLabelChar();
		String label = parseLabel(row);
		if (label == null || label.isEmpty() || label.charAt(0) != childLabelChar)
		{
			return label;
		}
		// Each pass joins the label to the nearest row above that sits at a shallower nesting
		// level, so a deep child label gains one parent per pass. It stops once the label no
		// longer starts with the child label character or no rows are left, so an orphan comes
		// back only partly resolved.
		while (label.charAt(0) == childLabelChar && row >= 0)
		{
			// Counts the child label characters after the first one: one leading character gives
			// 0, two give 1.
			int levels = 0;
			while (levels + 1 < label.length() && label.charAt(levels + 1) == childLabelChar)
				levels++;
			// Row numbers are decremented here and never reset, so later passes keep scanning
			// upward from the parent found last.
			while (--row >= 0)
			{
				String label2 = parseLabel(row);
				// Rows without a label, or whose label starts with '+', '-' or '.', are never
				// taken as a parent.
				if (label2 == null || label2.isEmpty() || "+-.".indexOf(label2.charAt(0)) >= 0)
					continue;
				// Starts at -1 so that a label without a leading child label character scores -1
				// and is shallower than any child label.
				int levels2 = -1;
				while (levels2 + 1 < label2.length() && label2.charAt(levels2 + 1) == childLabelChar)
					levels2++;
				if (levels2 >= levels)
					continue;
				// Keeps one child label character as the separator. With '@' as the child
				// character, "@@b" under "@a" becomes "@a@b", and a later pass under "main" gives
				// "main@a@b".
				label = label2 + label.substring(levels);
				break;
			}
		}
		return label;
	}

	int findLabelAddress(int row)
	{
		// Walks back one address at a time until a labelled address is found. Returns -1 when a
		// row has no source line or the walk passes 0.
		while (row >= 0)
		{
			SourceLine line = getSourceLine(row);
			if (line == null)
				return -1;
			row = line.getAddress();
			if (hasLabel(row))
				return row;
			row--;
		}
		return -1;
	}

	int getSelectedRamAddress()
	{
		return getRamAddressAtRow(table.getSelectedRow());
	}

	int getROMsize()
	{
		return systemDebugger.getROMsize();
	}

	int getRAMlength()
	{
		return systemDebugger.getRAMlength();
	}

	long getCoverage(int address)
	{
		return systemDebugger.getCoverage(address);
	}

	long getRamCoverage(int address)
	{
		return systemDebugger.getRamCoverage(address);
	}

	void setRecordCoverage(boolean recordCoverage)
	{
		systemDebugger.setRecordCoverage(recordCoverage);
		updateAnnotations();
	}

	void clearCoverageData()
	{
		systemDebugger.clearCoverageData();
		updateAnnotations();
	}

	void resetROMcoverage(int address)
	{
		systemDebugger.resetROMcoverage(address);
		updateAnnotations();
	}

	void resetRAMcoverage(int address)
	{
		systemDebugger.resetRAMcoverage(address);
		updateAnnotations();
	}

	void setExcludedFromROMcoverage(int address, boolean exclude)
	{
		systemDebugger.setExcludedFromROMcoverage(address, exclude);
	}

	boolean isROMcoverageExcluded(int address)
	{
		return systemDebugger.isROMcoverageExcluded(address);
	}

	void setExcludedFromRAMcoverage(int address, boolean exclude)
	{
		systemDebugger.setExcludedFromRAMcoverage(address, exclude);
	}

	boolean isRAMcoverageExcluded(int address)
	{
		return systemDebugger.isRAMcoverageExcluded(address);
	}

	void updateAnnotations()
	{
		table.repaint();
		overviewRuler.repaint();
	}

	boolean isRecordCoverage()
	{
		return systemDebugger.isRecordCoverage();
	}

	int getRamAddressAtRow(int row)
	{
		// While a disassembly is being built, the table shows placeholder rows, so no row maps to
		// RAM.
		if (row < 0 || row >= table.getRowCount() || updatingDisassembly)
			return -1;

		SourceLine line = (SourceLine) table.getModel().getValueAt(row, 0);
		// Rows with a ROM address are never RAM rows; RAM is checked before SRAM.
		if (line.getAddress() >= 0)
			return -1;

		int rowRAM = tableRAMrows.getKey(row);
		if (rowRAM >= 0)
			return rowRAM;

		int rowSRAM = tableSRAMrows.getKey(row);
		if (rowSRAM >= 0)
			return rowSRAM;

		return -1;
	}

	boolean isInputPortAtRow(int row)
	{
		// Scans upward through address-less header lines. Any comment header other than "; Input
		// Ports" means the row belongs to a different block.
		SourceLine line = (SourceLine) table.getModel().getValueAt(--row, 0);
		while (row >= 0 && line.getAddress() < 0)
		{
			String head = line.toString().trim();
			if ("; Input Ports".equals(head))
				return true;
			if (!head.isEmpty() && head.charAt(0) == ';')
				return false;
			line = (SourceLine) table.getModel().getValueAt(--row, 0);
		}
		return false;
	}

	int getPortAtRow(int row)
	{
		if (row < 0 || row >= table.getRowCount())
			return -1;
		SourceLine line = (SourceLine) table.getModel().getValueAt(row, 0);
		if (line.getAddress() >= 0)
			return -1;
		int port = tablePortRows.getKey(row);
		if (port >= 0)
			return port;
		return -1;
	}

	OutlineElement generateOutline(boolean codeSymbols, boolean dataSymbols)
	{
		sections = determineSections ? determineSections(codeSymbols, dataSymbols) : null;
		OutlineElement outlineTree = new OutlineElement();
		Stack<OutlineElement> stackSections = new Stack<>();
		Stack<OutlineElement> stack = new Stack<>();
		Z80Instruction instruction = null;
		stackSections.push(outlineTree);

		for (int i = 0; i < lines.size(); i++)
		{
			SourceLine sourceLine = lines.get(i);
			String line = sourceLine.toString();

			if (line.startsWith(";* "))
			{
				String uLine = line.toUpperCase();
				if (uLine.contains("INCLUDE"))
				{
					if (uLine.contains("END OF"))
					{
						// Closes every section still open inside this include. A section is kept
						// only if it has children; RAM sections are always kept.
						while (stackSections.peek().getIconChar() != 'I')
						{
							OutlineElement child = stackSections.pop();
							if ((child.getIconChar() == 'S' || child.getIconChar() == 'R')
									&& (!child.getChildren().isEmpty() || child.getIconChar() == 'R'))
							{
								stackSections.peek().addChild(child);
							}
						}
						// The closing marker must name the innermost open include; a mismatch
						// means the listing is not nested and aborts outline generation.
						if (!line.contains(stackSections.peek().toString()))
							throw new IllegalStateException("Closing include " + line + " while "
									+ stackSections.peek() + " is top most include");
						stackSections.pop();
						continue;
					}
					else
					{
						String name;
						int first = line.indexOf('"');
						if (first >= 0)
						{
							int last = line.lastIndexOf('"');
							name = line.substring(first + 1, last);
						}
						else
						{
							int offset = line.indexOf(' ');
							name = line.substring(offset);
						}
						OutlineElement streamElem = new OutlineElement(name, i, 'I');
						stackSections.peek().addChild(streamElem);
						stackSections.push(streamElem);
						continue;
					}
				}
			}

			int index;

			CharSequence content = line;
			// When a quote comes before the first ';', the comment is searched only after the last
			// quote, so a ';' inside a string literal does not cut the line.
			if (StringUtilities.indexOf(content, '\"') < StringUtilities.indexOf(content, ';'))
			{
				index = StringUtilities.indexOf(content, ';', StringUtilities.lastIndexOf(content, '\"') + 1);
			}
			else
			{
				index = StringUtilities.indexOf(content, ';');
			}
			if (index >= 0)
			{
				content = StringUtilities.subSequence(content, 0, index);
			}
			content = StringUtilities.trim(content);
			if (content.length() == 0)
			{
				// The disassembly header closes every module and section that is still open, back
				// to the root.
				if (isBeginningOfDisassembly(sourceLine))
				{
					while (stackSections.peek() != outlineTree)
					{
						OutlineElement child = stackSections.pop();
						if ((child.getIconChar() == 'S' || child.getIconChar() == 'R' || child.getIconChar() == ' ')
								&& (!child.getChildren().isEmpty() || child.getIconChar() == 'R'))
						{
							stackSections.peek().addChild(child);
						}
					}
				}
				continue;
			}
			index = StringUtilities.indexOf(content, "/*");
			if (index >= 0)
				content = StringUtilities.trim(StringUtilities.subSequence(content, 0, index));
			if (content.length() == 0)
				continue;

			if (StringUtilities.startsWithIgnoreCase(content, ".MODULE"))
			{
				// A new module closes the previous module or section, which is kept only if it has
				// children.
				if (stackSections.peek() != outlineTree)
				{
					OutlineElement child = stackSections.pop();
					if (!child.getChildren().isEmpty())
						stackSections.peek().addChild(child);
				}
				line = StringUtilities.subSequence(content, ".MODULE ".length()).toString();
				stackSections.push(new OutlineElement(line, i, ' '));
			}
			else if (isSectionStart(content) || isSectionEnd(content))
			{
				if (isSectionEnd(content))
				{
					OutlineElement child = stackSections.peek();
					if (child.getIconChar() == 'S' || child.getIconChar() == 'R')
					{
						stackSections.pop();
						if (!child.getChildren().isEmpty() || child.getIconChar() == 'R')
							stackSections.peek().addChild(child);
					}
				}
				if (isSectionStart(content))
				{
					String name;
					int first = line.indexOf('\"');
					int last = line.lastIndexOf('\"');
					name = line.substring(first + 1, last);

					if (name.charAt(0) == '!')
						name = name.substring(1);
					stackSections.push(new OutlineElement(name, i, 'S'));
				}
				else if (isRamSectionStart(content))
				{
					String name;
					int first = line.indexOf('\"');
					int last = line.lastIndexOf('\"');
					name = line.substring(first + 1, last);
					stackSections.push(new OutlineElement(name, i, 'R'));
				}
			}
			else if (!StringUtilities.startsWithIgnoreCase(content, ".ENDST"))
			{
				int lineAddress = sourceLine.getAddress();
				boolean code = isCode(lineAddress);
				AssemblerDialect dialect = Z80Disassembler.getDialect();
				char childLabelChar = dialect != null ? dialect.getChildLabelChar() : 0;

				if (codeSymbols && code || dataSymbols && !code)
				{
					for (String label : getLabels(lineAddress))
					{
						boolean global = Character.isJavaIdentifierStart(label.charAt(0));

						// Count the nesting levels and keep the innermost part of the label
						int labelLevel = 0;
						String temp = label;
						while (temp.indexOf(childLabelChar) >= 0)
						{
							int index2 = temp.indexOf(childLabelChar);
							if (index2 == temp.length() - 1)
								break;
							temp = temp.substring(index2 + 1);
							labelLevel++;
						}
						// A global label closes every open label at its own level or deeper before
						// it is added.
						while (global && !stack.isEmpty() && labelLevel <= stack.size())
						{
							stack.pop();
						}

						OutlineElement child = new OutlineElement(temp, i, lineAddress, code ? 'C' : 'D');

						// The previous instruction was not an unconditional JR (0x18), JP nn
						// (0xC3), JP (HL) (0xE9) or unconditional RET. Execution can therefore
						// fall into this top-level label, and it is nested under the preceding
						// label instead of starting a new entry.
						boolean closeStack = labelLevel == 0 && instruction != null && instruction.getOpCode() != 0x18
								&& instruction.getOpCode() != 0xC3 && instruction.getOpCode() != 0xE9
								&& (!instruction.isRet() || instruction.isConditional());

						boolean findParent = !global || closeStack || labelLevel == 1;

						OutlineElement parent = stack.isEmpty() ? stackSections.peek() : stack.peek();

						List<OutlineElement> list = parent.getChildren();
						int sectionAddress = -1;

						// A label whose address lies inside one of the determined sections is
						// grouped under the last code or data label, unless the parent is that
						// section itself.
						if (determineSections && !findParent && lineAddress >= 0 && !list.isEmpty())
						{
							Map.Entry<Integer, ?> entry = sections.lowerEntry(lineAddress);
							if (entry != null
									&& ((Z80Disassembler.IntegerTreeMap) entry.getValue()).containsKey(lineAddress))
							{
								sectionAddress = entry.getKey();
								findParent = true;
							}
						}

						if (findParent && !list.isEmpty()
								&& !(sectionAddress >= 0 && parent.getAddress() == sectionAddress))
						{
							OutlineElement lastElement = list.get(list.size() - 1);
							char ch = lastElement.getIconChar();
							if ((ch == 'C' || ch == 'D') && Character
									.isJavaIdentifierStart(lastElement.toString().charAt(0)))
							{
								parent = lastElement;
								list = parent.getChildren();
							}
						}
						if (labelLevel == 0 && sectionAddress >= 0 && parent.getAddress() != sectionAddress)
						{
							parent = stackSections.peek();
						}
						parent.addChild(child);
						if (global && labelLevel > stack.size())
						{
							stack.push(child);
						}
					}
				}
			}

			// Only lines that occupy bytes update the previous instruction, so label and comment
			// lines do not break the fall-through check.
			if (sourceLine.getSize() > 0)
			{
				instruction = sourceLine.getInstruction();
			}
		}
		// Only the innermost open element is closed here; anything open further out is not
		// attached to the tree.
		if (stackSections.peek() != outlineTree)
		{
			if (stackSections.peek().getIconChar() == 'S' || stackSections.peek().getIconChar() == 'R')
			{
				OutlineElement child = stackSections.pop();
				if (!child.getChildren().isEmpty())
					stackSections.peek().addChild(child);
			}
			else
			{
				OutlineElement child = stackSections.pop();
				if (!child.getChildren().isEmpty())
					stackSections.peek().addChild(child);
			}
		}
		return outlineTree;
	}

	Z80Disassembler.IntegerTreeMap determineSections(boolean codeSymbols, boolean dataSymbols)
	{
		final int[] tableRows = this.tableRows;
		if (lines.size() <= 1)
			return new Z80Disassembler.IntegerTreeMap();

		Z80Disassembler.IntegerTreeMap orderedMap = new Z80Disassembler.IntegerTreeMap(
				Z80Disassembler.findSections(memory, systemDebugger.getRamRomMap(), getLoadedSymbols().values(),
						codeSymbols, dataSymbols),
				new Comparator<Integer>()
				{
					@Override
					public int compare(Integer o1, Integer o2)
					{
						// Keys inside the snapshot of table rows are ordered by their row in the
						// table, other keys by their value. The snapshot keeps the order stable if
						// the field is replaced while the map is in use.
						if (o1 < tableRows.length && o2 < tableRows.length)
							return tableRows[o1] - tableRows[o2];
						else
							return o1 - o2;
					}
				});
		return orderedMap;
	}

	static boolean isCode(int address)
	{
		return Z80Disassembler.isCode(address);
	}

	private static boolean isSectionStart(CharSequence content)
	{
		return StringUtilities.startsWithIgnoreCase(content, ".SECTION")
				|| StringUtilities.startsWithIgnoreCase(content, "SECTION")
						&& StringUtilities.indexOfIgnoreCase(content, "ROM") >= 0;
	}

	private static boolean isSectionEnd(CharSequence content)
	{
		// A ".ENDS" counts only as a whole word. Any "SECTION" directive also ends the open
		// section, so consecutive SECTION lines do not nest.
		return StringUtilities.startsWithIgnoreCase(content, ".ENDS")
				&& (content.length() <= ".ENDS".length()
						|| content.charAt(".ENDS".length()) <= ' ')
				|| StringUtilities.startsWithIgnoreCase(content, "SECTION");
	}

	private static boolean isRamSectionStart(CharSequence content)
	{
		return StringUtilities.startsWithIgnoreCase(content, ".RAMSECTION")
				|| StringUtilities.startsWithIgnoreCase(content, "SECTION")
						&& StringUtilities.indexOfIgnoreCase(content, "RAM") >= 0;
	}

	private static boolean isBeginningOfDisassembly(SourceLine line)
	{
		// Identity comparison with the shared header line instance, not text equality.
		return line == SourceLine.DISASSEMBLY_HEAD_COMMENT;
	}

	Icon getDefaultIcon(Icon icon, boolean flag, char type)
	{
		int w;
		int h;
		if (icon != null)
		{
			w = icon.getIconWidth();
			h = icon.getIconHeight();
		}
		else
			w = h = table.getRowHeight();
		BufferedImage bufferedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bufferedImage.createGraphics();
		// With flag set, the given icon is not painted and only its size is used; the letter is
		// also drawn lower.
		if (!flag && icon != null)
			icon.paintIcon(this, g, 0, 0);
		Font font = getFont();
		if (font != null)
			g.setFont(getFont().deriveFont(Font.BOLD));
		int y;
		if (font != null)
			y = bufferedImage.getHeight() - getFontMetrics(getFont()).getDescent() + (flag ? 1 : -1);
		else
			y = bufferedImage.getHeight() - (flag ? 2 : 4);
		if (type == 'C')
		{
			g.setColor(CODE_COLOR);
			g.drawString("C", bufferedImage.getWidth() / 2 - 4, y);
		}
		else if (type == 'D')
		{
			g.setColor(DATA_COLOR);
			g.drawString("D", bufferedImage.getWidth() / 2 - 4, y);
		}
		else if (type == 'I')
		{
			g.setColor(INCLUDE_COLOR);
			// The narrower "I" gets a smaller left offset than the other letters so it is centred.
			g.drawString("I", bufferedImage.getWidth() / 2 - 1, y);
		}
		else if (type == 'S' || type == 'R')
		{
			g.setColor(SECTION_COLOR);
			g.drawString(Character.toString(type), bufferedImage.getWidth() / 2 - 4, y);
		}
		g.dispose();
		return new ImageIcon(bufferedImage);
	}

	private void updateDisassembly()
	{
		// Copies of the fields are used by the background thread, so later changes to the fields
		// do not reach the running disassembly.
		final int[] memory = this.memory;
		final Properties properties = this.properties;
		final util.map.Map portNames = this.portNames;
		final SystemDebugger systemDebugger = this.systemDebugger;

		final int visibleAddress;
		// Row offsets are cleared and the view scrolled to the top. The previously visible address
		// is kept so it can be restored once the new lines are in place.
		if (tableRows.length > 0 && tableRows[0] != 0)
		{
			Arrays.fill(tableRows, 0);
			visibleAddress = getVisibleAddress();
			table.scrollRectToVisible(new Rectangle());
		}
		else
		{
			visibleAddress = -1;
		}

		// Set before the lines are replaced by the placeholder, so row lookups return -1 until the
		// thread finishes.
		updatingDisassembly = true;
		lines = DISASSEMBLING;
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				List<SourceLine> lines = Z80Disassembler.analyze(memory, null, getConfigFile(),
						Boolean.parseBoolean(properties.getProperty("DisassemblerAllowCallsToUnknownRAM")),
						getLoadedSymbols(), portNames, sectionProvider,
						properties.getInt("MaxDataBlockSize"),
						Emulicious.getProperties().getInt("DisassemblerDsbBlockSize"),
						Boolean.parseBoolean(properties.getProperty("DisassemblerCreateLinkFile")),
						properties.getProperty("DisassemblerFormatCodeLabel"),
						properties.getProperty("DisassemblerFormatDataLabel"),
						properties.getProperty("DisassemblerFormatRAMlabel"),
						properties.getProperty("DisassemblerFormatSRAMlabel"),
						properties.getProperty("DisassemblerFormatPortLabel"),
						Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseAnonymousLabels")),
						Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseUpperCaseMnemonics")),
						Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerVerbose")));

				// When a CDB file loads, the lines are generated again with the RAM/ROM map,
				// replacing the result of the plain analysis.
				if (Z80Disassembler.loadCDBfileIfAvailable(findSourceFile(), memory))
				{
					lines = Z80Disassembler.generateLines(memory, systemDebugger.getRamRomMap(),
							getLoadedSymbols(), portNames, sectionProvider,
							properties.getInt("MaxDataBlockSize"),
							Emulicious.getProperties().getInt("DisassemblerDsbBlockSize"),
							Boolean.parseBoolean(properties.getProperty("DisassemblerCreateLinkFile")),
							properties.getProperty("DisassemblerFormatCodeLabel"),
							properties.getProperty("DisassemblerFormatDataLabel"),
							properties.getProperty("DisassemblerFormatRAMlabel"),
							properties.getProperty("DisassemblerFormatSRAMlabel"),
							properties.getProperty("DisassemblerFormatPortLabel"),
							Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseAnonymousLabels")),
							Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseUpperCaseMnemonics")));
				}

				updateRows(lines);
				packDisassemblerTable();

				if (forceLoadSources || Boolean.parseBoolean(properties.getProperty("LoadSourcesAutomatically")))
				{
					try
					{
						readAssemblyLines(findSourceFile());
					}
					catch (IOException ioe)
					{
						// sources that cannot be read are skipped
					}
					catch (Exception exc)
					{
						exc.printStackTrace();
					}
				}
				
				// Cleared only after rows and sources are in place, so the update and breakpoint
				// recreation below see the finished lines.
				updatingDisassembly = false;
				update();
				systemDebugger.recreateInvalidBreakpoints();
				repaintRuler();
				BreakpointWindow.update();
				if (visibleAddress >= 0)
				{
					// Scrolling touches the Swing table, so it runs on the event dispatch thread.
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							scrollToVisible(visibleAddress);
						}
					});
				}
			}
		}, "Disassembly Updater").start();
	}

    private assembler.parsers.ExpressionEvaluator createExpressionEvaluator() {
        return new assembler.parsers.ExpressionEvaluator() {
            @Override
            public int evaluate(CharSequence expression) throws UnknownIdentifierException {
                try {
                    // The expression is evaluated with no variables. Identifiers it cannot resolve
                    // become UnknownIdentifierException, so the caller can treat them as
                    // unresolved symbols instead of hard failures.
                    return new expressions.Expression(expression, SystemDebugger.getTokenizer()).getValue(VariableProvider.NO_VARIABLES, systemDebugger.getFunctions());
                } catch (UnknownVariableException e) {
                    throw new UnknownIdentifierException(e.getMessage());
                } catch (ParseException e) {
                    int length = expression.length();
                    // An empty expression cannot match any of the fallbacks below, and the checks
                    // below read charAt(0), so the parse error is rethrown unchecked.
                    if (length == 0) {
                        throw new RuntimeException(e);
                    }
                    char first = expression.charAt(0);
                    if (first == '.') {
                        // Local label
                        throw new UnknownIdentifierException(e.getMessage());
                    }
                    if (first == '#') {
                        // Expressions starting with # evaluate to 0
                        return 0;
                    }

                    char last = expression.charAt(length - 1);
                    if ((first == '-' || first == '+') && last == first) {
                        // Anonymous label
                        throw new UnknownIdentifierException(e.getMessage());
                    }

                    char lastLower = Character.toLowerCase(last);
                    // Hex numbers use a trailing h, for example "1Fh" gives 31. If the digits do
                    // not parse, the checks continue below.
                    if (lastLower == 'h') {
                        // Hex
                        try {
                            return Integer.parseInt(expression.subSequence(0, expression.length() - 1).toString(), 16);
                        } catch (NumberFormatException ex) {
                        }
                    }
                    // Binary numbers use a trailing b, for example "101b" gives 5. Something like
                    // "2b" fails here and is then treated as a local label reference by the next
                    // check.
                    if (lastLower == 'b') {
                        // Binary
                        try {
                            return Integer.parseInt(expression.subSequence(0, expression.length() - 1).toString(), 2);
                        } catch (NumberFormatException ex) {
                        }
                    }
                    if (lastLower == 'f' || lastLower == 'b') {
                        // Local label that might not exist yet
                        throw new UnknownIdentifierException(e.getMessage());
                    }

                    // The checks below read the second character, so single-character expressions
                    // that got this far are rethrown.
                    if (length < 2) {
                        throw new RuntimeException(e);
                    }
                    char second = expression.charAt(1);

                    if (first == ':' && (second == '+' || second == '-')) {
                        // Anonymous label
                        throw new UnknownIdentifierException(e.getMessage());
                    }
                    if (first == '@' && second == '@') {
                        // Anonymous label
                        throw new UnknownIdentifierException(e.getMessage());
                    }

                    if (second == '.') {
                        // Local label
                        return 0;
                    }
                    // This compares quoted strings with ==. The operands are compared as written,
                    // including quotes and spaces. Equal gives -1 (all bits set) and unequal gives
                    // 0.
                    if (first == '"' && last == '"') {
                        String[] ops = expression.toString().split("==");
                        if (ops.length == 2) {
                            return ops[0].equals(ops[1]) ? -1 : 0;
                        }
                    }
                    throw new RuntimeException(e);
                }
            }
        };
    }

    void readAssemblyLines(File file) throws IOException {
        if (file == null || !file.exists()) {
            return;
        }
        // The source file is remembered only when it exists.
        this.sourceFile = file;
        List<Z80Disassembler.SourceLine> lines = Z80Disassembler.readLines(file, memory, symbols, getLoadedSymbols(), sectionProvider, createExpressionEvaluator());
        // Each bit is a memory address covered by a line read from the source file. Lines with a
        // negative address occupy no memory.
        BitSet parsedMap = new BitSet();
        for (Z80Disassembler.SourceLine line : lines) {
            if (line.getAddress() >= 0) {
                // The end index is exclusive. For example, address 0x100 with size 3 marks 0x100,
                // 0x101 and 0x102.
                parsedMap.set(line.getAddress(), line.getAddress() + line.getSize());
            }
        }

        RamRomMap ramRomMap = systemDebugger.getRamRomMap();
        List<Z80Disassembler.SourceLine> generated = Z80Disassembler.generateLines(memory, ramRomMap, getLoadedSymbols(), portNames, sectionProvider, properties.getInt("MaxDataBlockSize"),
                Emulicious.getProperties().getInt("DisassemblerDsbBlockSize"), Boolean.parseBoolean(properties.getProperty("DisassemblerCreateLinkFile")),
                properties.getProperty("DisassemblerFormatCodeLabel"), properties.getProperty("DisassemblerFormatDataLabel"), properties.getProperty("DisassemblerFormatRAMlabel"), properties.getProperty("DisassemblerFormatSRAMlabel"), properties.getProperty("DisassemblerFormatPortLabel"),
                Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseAnonymousLabels")), Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseUpperCaseMnemonics"))
        );

        boolean addSeparator = true;
        for (int generatedLineIndex = 0; generatedLineIndex < generated.size(); generatedLineIndex++) {
            Z80Disassembler.SourceLine line = generated.get(generatedLineIndex);
            // A generated line is used only if its start byte, or any of its bytes, is not covered
            // by the source.
            if (line.getAddress() >= 0 && (!parsedMap.get(line.getAddress()) || parsedMap.get(line.getAddress(), line.getAddress() + line.getSize()).cardinality() < line.getSize())) {
                // If none of its bytes are covered, the whole generated line is inserted.
                // Otherwise only the uncovered gaps are written as data lines.
                if (parsedMap.get(line.getAddress(), line.getAddress() + line.getSize()).cardinality() == 0) {
                    // Add generated line missing in the source file
                    Deque<Z80Disassembler.SourceLine> comments = new ArrayDeque<>();
                    // This walks back over the address-less lines (comments, blank lines) just
                    // before this line. It stops at the previous addressed line, or after
                    // including a blank line.
                    for (int i = generatedLineIndex - 1; i >= 0 ; i--) {
                        Z80Disassembler.SourceLine comment = generated.get(i);
                        if (comment.getAddress() >= 0) {
                            break;
                        }
                        comments.addFirst(comment);
                        if (comment.toString().isEmpty()) {
                            // Empty lines and comment sections
                            break;
                        }
                    }

                    // The separator is added only once, before the first generated line appended
                    // after the source lines.
                    if (addSeparator) {
                        // Add empty line to differentiate sources
                        lines.add(Z80Disassembler.SourceLine.EMPTY_LINE);
                        // The first generated line is added unless it is already the first
                        // collected comment, which would duplicate it.
                        if (comments.peek() != generated.get(0)) {
                            // Add the first generated line
                            lines.add(generated.get(0));
                        }
                        addSeparator = false;
                    }
                    lines.addAll(comments);
                    lines.add(line);
                } else {
                    int end = line.getAddress() + line.getSize();
                    for (int address = line.getAddress(); address < end; address++) {
                        if (!parsedMap.get(address)) {
                            int startUnparsed = address;
                            // For example, with line bytes 0x200 to 0x203 and 0x201 to 0x202
                            // unparsed, this writes a block from 0x201 to 0x203 (exclusive).
                            while (address < end && parsedMap.get(address) == false) {
                                address++;
                            }
                            Z80Disassembler.writeSubDataBlockLine(lines, memory, ramRomMap, startUnparsed, address, getLoadedSymbols());
                            // This undoes the extra step so that the for loop's increment lands on
                            // the first covered byte after the gap.
                            address--;
                        }
                    }
                }
            }
        }
        updateRows(lines);
        updateOutline(false);
        repaint();
    }

    private void updateDisassemblyLines() {
        // The view position and selection are captured before the rows are replaced, and restored
        // at the end.
        int visibleAddress = getVisibleAddress();
        int selectedAddress = getSelectedAddress();
        updatingDisassembly = true;
        List<Z80Disassembler.SourceLine> lines = Z80Disassembler.generateLines(memory, systemDebugger.getRamRomMap(), getLoadedSymbols(), portNames, sectionProvider, properties.getInt("MaxDataBlockSize"),
                Emulicious.getProperties().getInt("DisassemblerDsbBlockSize"), Boolean.parseBoolean(properties.getProperty("DisassemblerCreateLinkFile")),
                properties.getProperty("DisassemblerFormatCodeLabel"), properties.getProperty("DisassemblerFormatDataLabel"), properties.getProperty("DisassemblerFormatRAMlabel"), properties.getProperty("DisassemblerFormatSRAMlabel"), properties.getProperty("DisassemblerFormatPortLabel"),
                Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseAnonymousLabels")), Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseUpperCaseMnemonics"))
        );

        // When a CDB file is loaded, the lines are generated again so the result reflects what was
        // loaded.
        if (Z80Disassembler.loadCDBfileIfAvailable(findSourceFile(), memory)) {
            lines = Z80Disassembler.generateLines(memory, systemDebugger.getRamRomMap(), getLoadedSymbols(), portNames, sectionProvider, properties.getInt("MaxDataBlockSize"),
                    Emulicious.getProperties().getInt("DisassemblerDsbBlockSize"), Boolean.parseBoolean(properties.getProperty("DisassemblerCreateLinkFile")),
                    properties.getProperty("DisassemblerFormatCodeLabel"), properties.getProperty("DisassemblerFormatDataLabel"), properties.getProperty("DisassemblerFormatRAMlabel"), properties.getProperty("DisassemblerFormatSRAMlabel"), properties.getProperty("DisassemblerFormatPortLabel"),
                    Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseAnonymousLabels")), Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseUpperCaseMnemonics"))
            );
        }

        updateRows(lines);

        // The row contents changed, so a word selection from the old rows no longer applies.
        selectedWordStart = -1;
        selectedWordEnd = -1;

        if (forceLoadSources || Boolean.parseBoolean(properties.getProperty("LoadSourcesAutomatically"))) {
            try {
                // If reading the source fails, the generated lines already set by updateRows stay
                // in place. IOException is ignored silently, and other exceptions are only
                // printed.
                readAssemblyLines(findSourceFile());
            } catch (IOException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        updatingDisassembly = false;

        updateOutline(true);

        setSelectedAddress(selectedAddress, false, false);
        scrollToVisible(visibleAddress);

        repaint();
    }

    /**
     * Builds the listing table: merged painting for empty lines, hover tooltips, click navigation
     * and keyboard actions.
     */
    private JTable createDisassemblerTable() {
        // Captured once, so the listeners keep the map that is current when the table is built.
        final IntBiMap tableSRAMrows = this.tableSRAMrows;
        JTable table = new JTable(new DisassemblerTableModel()) {

            {
                // The UI swaps in its own renderer pane so rows whose second column is EMPTY_LINE
                // paint as one wide first cell.
                setUI(new BasicTableUI() {
                    @Override
                    public void installUI(JComponent c) {
                        super.installUI(c);

                        // super.installUI has already added the default pane; removing it first
                        // keeps only one pane in the table.
                        table.remove(rendererPane);

                        // empty lines span the first two columns
                        rendererPane = new CellRendererPane() {
                            public void paintComponent(Graphics g, Component c,
                                    Container p, int x, int y, int w, int h,
                                    boolean shouldValidate) {
                                Point pt = new Point(x, y);
                                int row = rowAtPoint(pt);

                                if (getValueAt(row, 1) == Z80Disassembler.SourceLine.EMPTY_LINE) {
                                    // Only the first cell of the row is drawn. For example, with
                                    // columns 80 and 200 wide, the cell at x=0 paints 280 wide and
                                    // the cell at x=80 paints 0 wide.
                                    if(pt.x>=getColumnModel().getColumn(0).getWidth()) {
                                        w=0;
                                    } else {
                                        w += getColumnModel().getColumn(1).getWidth();
                                    }
                                }
                                super.paintComponent(g, c, p, x, y, w, h,
                                        shouldValidate);
                            }
                        };

                        table.add(rendererPane);
                    }
                });

                // Zero spacing makes cell rectangles touch, so the widened first cell leaves no
                // gap where the second column begins.
                setIntercellSpacing(new Dimension(0, 0));
            }

            // Must match the painting above: on empty lines column 0 grows by column 1's width,
            // and column 1 collapses to zero width at its right edge. With widths 80 and 200,
            // column 0 becomes x=0, w=280 and column 1 becomes x=280, w=0.
            public Rectangle getCellRect(int row, int column,
                    boolean includeSpacing) {
                if (getValueAt(row, 1) == Z80Disassembler.SourceLine.EMPTY_LINE) {
                    Rectangle r = super.getCellRect(row, column, includeSpacing);
                    int w = getColumnModel().getColumn(1).getWidth();
                    if (column == 1) {
                        r.x += w;
                        r.width = 0;
                    } else {
                        r.width += w;
                    }
                    return r;
                } else {
                    return super.getCellRect(row, column, includeSpacing);
                }
            }
            
            @Override
            public int getScrollableBlockIncrement(final Rectangle visibleRect,
                    final int orientation, final int direction) {
                // 1 is SwingConstants.VERTICAL, so horizontal scrolling uses the same row-based
                // increment as vertical scrolling.
                return super.getScrollableBlockIncrement(visibleRect, 1, direction);
            }
            
            @Override
            public int getScrollableUnitIncrement(final Rectangle visibleRect,
                    final int orientation, final int direction) {
                // Forced to vertical for the same reason as the block increment.
                return super.getScrollableUnitIncrement(visibleRect, 1, direction);
            }
            
            @Override
            public String getToolTipText(final MouseEvent e) {
                // mouseMoved resets the text to "" when nothing applies, and an empty text shows
                // no tooltip.
                if (getToolTipText().length() <= 0) {
                    return null;
                } else {
                    return super.getToolTipText(e);
                }
            }

            // while painting, no column is reported at any point
            private boolean painting;
            
            @Override
            public int columnAtPoint(final Point p) {
                // BasicTableUI falls back to painting every column when this returns -1. A repaint
                // clipped to column 1 then still paints column 0, whose cell covers column 1 on
                // empty lines.
                if (painting) {
                    return -1;
                } else {
                    return super.columnAtPoint(p);
                }
            }

            @Override
            public void paint(final Graphics g) {
                painting = true;
                super.paint(g);
                painting = false;
            }

        };
        
        // Keeps the status bar in step with the selected row.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateStatusBar();
            }
        });

        // Dragging selects words, so the table must not scroll on its own during a drag.
        table.setAutoscrolls(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        table.setFont(new Font(Font.MONOSPACED, table.getFont().getStyle(),
                table.getFont().getSize()));

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Platforms differ on whether press or release is the popup trigger, so both are
                // checked.
                if (e.isPopupTrigger()) {
                    selectWordAt(e.getPoint());
                    showPopupMenu(table, e.getPoint());
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    selectWordAt(e.getPoint());
                    showPopupMenu(table, e.getPoint());
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                RamRomMap map = systemDebugger.getRamRomMap();
                int row = table.rowAtPoint(e.getPoint());
                selectWordAt(e.getPoint());

                // Menu-shortcut + left click follows the instruction's target. A label at the
                // destination wins, then a RAM address, then an SRAM row, and otherwise the
                // argument is treated as a port.
                if (SwingUtilities.isLeftMouseButton(e)
                        && (e.getModifiers() & Toolkit
                                .getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
                    Z80Disassembler.SourceLine l = (Z80Disassembler.SourceLine) table.getModel().getValueAt(row, 1);
                    if (l.getInstruction() != null) {
                        if(l.getInstruction().hasDestination()) {
                            table.getSelectionModel().setSelectionInterval(row, row);
                            if (hasLabel (Z80Disassembler.getDestination(l.getAddress(), map))) {
                                setSelectedAddress(Z80Disassembler.getDestination(l.getAddress(), map));
                            } else if (systemDebugger.isRAMaddress(l.getInstruction().getArg())) {
                                setSelectedRAMaddress(l.getInstruction().getArg());
                            } else if (((IntMap) tableSRAMrows).containsKey(l.getInstruction().getArg())) {
                                setSelectedSRAMaddress(l.getInstruction().getArg());
                            } else {
                                // Only the low byte is used as the port, e.g. an argument of
                                // 0x12BE selects port 0xBE.
                                setSelectedPort(l.getInstruction().getArg()&0xff);
                            }
                        }
                    } else {
                        // A data line holding 16-bit words is followed through the word stored at
                        // the selected address.
                        if (getDataSize(l) == 2 && getSelectedAddress() >= 0) {
                            table.getSelectionModel().setSelectionInterval(row, row);
                            int a = getSelectedAddress();
                            int n = READ_WORD(a);
                            if (hasLabel (Z80Disassembler.getDestination(a, map, n))) {
                                setSelectedAddress(Z80Disassembler.getDestination(a, map, n));
                            } else if (systemDebugger.isRAMaddress(n)) {
                                setSelectedRAMaddress(n);
                            } else if (((IntMap) tableSRAMrows).containsKey(n)) {
                                setSelectedSRAMaddress(n);
                            }
                        }
                    }
                } else if (SwingUtilities.isLeftMouseButton(e)
                        && e.getClickCount() > 0 && (e.getClickCount() & 1) == 0) {
                    // a double click toggles the breakpoint on the clicked row
                    toggleBreakpoint(row);
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Leaving the table drops any hover highlight.
                clearAddressToHighlight();
            }
        });

        table.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        // A new selection always drops the word selection, even while the
                        // selection is still adjusting.
                        selectedWordStart = -1;
                        selectedWordEnd = -1;
                        // The outline is synced only once the selection settles.
                        if (e.getValueIsAdjusting())
                            return;
                        int a = getSelectedAddress();
                        if (a >= 0) {
                            // The outline node for the label found for this address is preferred.
                            // Otherwise the node is matched by row.
                            int b = findLabelAddress(a);
                            if (b >= 0) {
                                outline.selectNodeByAddress(b);
                            } else {
                                outline.selectNodeByRow(table.getSelectedRow());
                            }
                        } else {
                            outline.selectNodeByRow(table.getSelectedRow());
                        }
                    }
                });

        table.addMouseMotionListener(new MouseMotionAdapter() {

            @Override
            public void mouseMoved(MouseEvent e) {
                // No hover handling while the listing has at most one line.
                if (lines.size() <= 1) {
                    return;
                }
                RamRomMap ram = systemDebugger.getRamRomMap();
                final int row = table.rowAtPoint(e.getPoint());
                final int col = table.columnAtPoint(e.getPoint());
                Z80Disassembler.SourceLine l = (Z80Disassembler.SourceLine) table.getModel().getValueAt(row, col);
                // -2 means no target, and it is what setAddressToHighlight gets when nothing below
                // matches.
                int addr = -2;
                // Reset on every move so a stale tooltip never shows over another word.
                table.setToolTipText("");
                if (l.getInstruction() != null) {
                    if(l.getInstruction().hasDestination()) {
                        if (hasLabel (Z80Disassembler.getDestination(l.getAddress(), ram))) {
                            addr = Z80Disassembler.getDestination(l.getAddress(), ram);
                            table.setToolTipText(String.format(
                                    "%s = $%04X", getLabel(addr), addr));
                        } else if (systemDebugger.isRAMaddress(l.getInstruction().getArg())) {
                            table.setToolTipText(String.format("@$%04X = $%02X",
                                    l.getInstruction().getArg(),
                                    systemDebugger.getByte(l.getInstruction().getArg())));
                        } else  {
                            String q = getWordAt(e.getPoint());
                            // Only symbolic words get a tooltip here. Plain "$" hex words already
                            // show their address.
                            if (q!=null && !q.isEmpty() && q.charAt(0) != '$') {
                                table.setToolTipText(String.format("@%s = $%02X",
                                        q, systemDebugger.getByte(l.getInstruction().getDestination(l.getAddress(), l.getAddress()/0x4000))));
                            }
                        }
                    }
                } else {
                    if (getDataSize(l) == 2 && getAddressAt(e.getPoint()) >= 0) {
                        int a = getAddressAt(e.getPoint());
                        // The word stored at the hovered address is resolved like a jump target.
                        addr = Z80Disassembler.getDestination(a, ram, READ_WORD(a));
                        if (hasLabel (addr)) {
                            table.setToolTipText(String.format(
                                    "%s = $%04X", getLabel(addr), addr));
                        }
                    }
                }
                setAddressToHighlight(addr);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // Word selection by dragging applies only while at most one row is selected.
                if (table.getSelectedRowCount() <= 1) {
                    selectWordAt(e.getPoint());
                }
            }

        });

        // drop the default actions bound to F8 and menu-shortcut + LEFT/RIGHT
        for (Object actionID : table.getActionMap().getParent().keys()) {
            // These come from the parent map of UI defaults, so the table's own bindings below are
            // left intact.
            Action action = table.getActionMap().getParent().get(actionID);
            if (action.equals(table.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0)))
                || action.equals(table.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())))
                || action.equals(table.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())))) {
                table.getActionMap().getParent().remove(actionID);
            }
        }
        
        // Page keys move the view by one visible height and leave the selection unchanged.
        table.getInputMap().put(KeyStroke.getKeyStroke("PAGE_UP"), "scrollPageUp");
        table.getActionMap().put("scrollPageUp", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Rectangle scrollRectToVisible = table.getVisibleRect();
                scrollRectToVisible.y -= scrollRectToVisible.height;
                table.scrollRectToVisible(scrollRectToVisible);
            }
        });
        table.getInputMap().put(KeyStroke.getKeyStroke("PAGE_DOWN"), "scrollPageDown");
        table.getActionMap().put("scrollPageDown", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Rectangle scrollRectToVisible = table.getVisibleRect();
                scrollRectToVisible.y+=scrollRectToVisible.height;
                table.scrollRectToVisible(scrollRectToVisible);
            }
        });
        
        table.getInputMap().put(KeyStroke.getKeyStroke("UP"), "selectPreviousLine");
        table.getActionMap().put("selectPreviousLine",
            new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int row = table.getSelectedRow();
                    // With no selection, UP only scrolls the view by one row, measured from row 0.
                    if (row < 0) {
                        Rectangle scrollRectToVisible = table.getVisibleRect();
                        scrollRectToVisible.y-=table.getCellRect(0, 0, true).height;
                        table.scrollRectToVisible(scrollRectToVisible);
                    } else if (--row >= 0) {
                        table.getSelectionModel().setSelectionInterval(row, row);
                        table.scrollRectToVisible(table.getCellRect(row, 0, true));
                    }
                }
            });
        table.getInputMap().put(KeyStroke.getKeyStroke("DOWN"), "selectNextLine");
        table.getActionMap().put("selectNextLine",
            new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int row = table.getSelectedRow();
                    if (row < 0) {
                        Rectangle scrollRectToVisible = table.getVisibleRect();
                        scrollRectToVisible.y+=table.getCellRect(0, 0, true).height;
                        table.scrollRectToVisible(scrollRectToVisible);
                    } else if (++row < table.getRowCount()) {
                        table.getSelectionModel().setSelectionInterval(row, row);
                        table.scrollRectToVisible(table.getCellRect(row, 0, true));
                    }
                }
            });
        table.getInputMap().put(KeyStroke.getKeyStroke("LEFT"), "selectPreviousByte");
        table.getActionMap().put("selectPreviousByte",
            new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int a = getSelectedAddress();
                    // Never moves below address 0.
                    if (a > 0) {
                        setSelectedAddress(a - 1);
                    }
                }
            });
        table.getInputMap().put(KeyStroke.getKeyStroke("RIGHT"), "selectNextByte");
        table.getActionMap().put("selectNextByte",
            new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int a = getSelectedAddress();
                    if (a >= 0) {
                        setSelectedAddress(a + 1);
                    }
                }
            });
        // These actions are registered by name only; no keystroke is mapped to them here.
        table.getActionMap().put("profileFromLine",
            new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int a = getSelectedAddress();
                    if (a >= 0) {
                        Symbols.Symbol sym = Symbols.findSymbol(a, getLoadedSymbols());
                        if(sym!=null) {
                            ProfilerWindow.addProfiler(Debugger.this, prfFile, sym.getLabel());
                        } else {
                            // Without a symbol the start is plain hex with no "$", unlike
                            // traceFromLine.
                            ProfilerWindow.addProfiler(Debugger.this, prfFile, Integer.toHexString(a));
                        }
                    }
                }
            });
        table.getActionMap().put("profileToNextLine",
            new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Profiles just the selected line: the end is address + size, e.g. 0x1234 with
                    // size 3 gives "1237".
                    Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getModel().getValueAt(table.getSelectedRow(), 1);
                    if (line != null) {
                        int address = line.getAddress();
                        if (address >= 0) {
                            Symbols.Symbol sym = Symbols.findSymbol(address, getLoadedSymbols());
                            if(sym!=null) {
                                ProfilerWindow.addProfiler(Debugger.this, prfFile, sym.getLabel(), Integer.toHexString(address + line.getSize()));
                            } else {
                                ProfilerWindow.addProfiler(Debugger.this, prfFile, Integer.toHexString(address), Integer.toHexString(address + line.getSize()));
                            }
                        }
                    }
                }
            });
        table.getActionMap().put("traceFromLine",
            new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int a = getSelectedAddress();
                    if (a >= 0) {
                        Symbols.Symbol sym = Symbols.findSymbol(a, getLoadedSymbols());
                        if(sym!=null) {
                            TracerWindow.startTracing(Debugger.this, systemDebugger, sym.getLabel());
                        } else {
                            // The tracer gets "$"-prefixed hex when no symbol covers the address.
                            TracerWindow.startTracing(Debugger.this, systemDebugger, "$"+Integer.toHexString(a));
                        }
                    }
                }
            });

        table.getTableHeader().setEnabled(false);
        table.setShowGrid(false);
        return table;
    }

	private JLabel createRuler(final JTable table) {
		final IntBiMap tableRAMrows = this.tableRAMrows;
		final IntBiMap tableSRAMrows = this.tableSRAMrows;
		final IntBiMap tablePortRows = this.tablePortRows;
		return new JLabel() {
			{
				addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						// Only even click counts (2, 4, ...) toggle, so a single click or a triple
						// click never toggles a breakpoint.
						if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 0 && (e.getClickCount() & 1) == 0) {
							int row = e.getY() / table.getRowHeight();
							toggleBreakpoint(row);
						}
					}
					@Override
					public void mousePressed(MouseEvent e) {
						// The popup is checked on both press and release because the popup trigger
						// arrives on different events on different platforms.
						if (e.isPopupTrigger()) {
							Component component = (Component)e.getSource();
							showBreakpointPopupMenu(component, e.getPoint());
						}
					}
					@Override
					public void mouseReleased(MouseEvent e) {
						if (e.isPopupTrigger()) {
							Component component = (Component)e.getSource();
							showBreakpointPopupMenu(component, e.getPoint());
						}
					}
					@Override
					public void mouseExited(MouseEvent e) {
						setCursor(Cursor.getDefaultCursor());
					}
				});
				addMouseMotionListener(new MouseMotionAdapter() {
					@Override
					public void mouseMoved(MouseEvent e) {
						if (getBreakpointAt(e.getPoint()) != null) {
							setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
						} else {
							setCursor(Cursor.getDefaultCursor());
						}
					}
				});
			}
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// Nothing is marked while the placeholder disassembly is shown; this test is an
				// identity comparison against that shared list.
				if (lines == DISASSEMBLING) {
					return;
				}
				for (Breakpoint bp : getBreakpoints()) {
					if (isROMbreakpoint(bp)) {
						if (bp instanceof Watchpoint) {
							g.setColor(Color.GREEN);
						} else {
							g.setColor(Color.RED);
						}
						try {
							// A failed lookup for one breakpoint is swallowed so the remaining
							// breakpoints still get painted. When the end lies past tableRows, a
							// single marker is drawn at row1.
							int row1 = tableRows[bp.getAddress()];
							int row2 = bp.getEnd() < tableRows.length ? tableRows[bp.getEnd()] : row1;
							paintBreakpoint(g, bp.isEnabled(), row1, row2);
						} catch (Exception ex) {
							// ignore
						}
					} else {
						g.setColor(Color.GREEN);
						try {
							if (isRAMbreakpoint(bp)) {
								int row1 = ((IntMap)tableRAMrows).get(bp.getAddress());
								// The map returns Integer.MIN_VALUE for an absent key. A missing
								// start becomes row -1, and a missing end collapses the range to
								// its start row.
								if (row1 == Integer.MIN_VALUE) {
									row1 = -1;
								}
								int row2 = row1;
								if (bp.getEnd() < tableRows.length) {
									row2 = ((IntMap)tableRAMrows).get(bp.getEnd());
									if (row2 == Integer.MIN_VALUE) {
										row2 = row1;
									}
								}
								paintBreakpoint(g, bp.isEnabled(), row1, row2);
							} else if (isSRAMbreakpoint(bp)) {
								int row1 = ((IntMap)tableSRAMrows).get(bp.getAddress());
								if (row1 == Integer.MIN_VALUE) {
									row1 = -1;
								}
								int row2 = row1;
								if (bp.getEnd() < tableRows.length) {
									row2 = ((IntMap)tableSRAMrows).get(bp.getEnd());
									if (row2 == Integer.MIN_VALUE) {
										row2 = row1;
									}
								}
								paintBreakpoint(g, bp.isEnabled(), row1, row2);
							} else if (isPortBreakpoint(bp)) {
								int row1 = ((IntMap)tablePortRows).get(bp.getAddress());
								if (row1 == Integer.MIN_VALUE) {
									row1 = -1;
								}
								int row2 = row1;
								if (bp.getEnd() < tableRows.length) {
									row2 = ((IntMap)tablePortRows).get(bp.getEnd());
									if (row2 == Integer.MIN_VALUE) {
										row2 = row1;
									}
								}
								paintBreakpoint(g, bp.isEnabled(), row1, row2);
							}
						} catch (Exception e) {
							// ignore
						}
					}
				}
				Z80Disassembler.SourceLine line = getSourceLine(address);
				// The arrow is drawn only when the address falls inside the line's bytes. A line
				// at 0x100 with size 3 covers 0x100 through 0x102.
				if (line != null && address >= line.getAddress() && address < line.getAddress() + line.getSize()) {
					// The marker size is 60% of the smaller of row height and ruler width. For
					// example, a height of 16 and a width of 20 give 9.
					int width = (int)(Math.min(table.getRowHeight(), getWidth()) * 0.6f);
					Rectangle bounds = g.getClipBounds();
					int xPos = Math.max(0, getWidth() / 2 - width / 2);
					int row = tableRows[address];
					if (systemDebugger.isBreakpointHit()) {
						g.setColor(Color.RED);
					} else if (highlighting && highlighter != null) {
						g.setColor(highlighter.getCurrentLineBackground());
					} else {
						g.setColor(Color.CYAN);
					}
					// This is the row centre. For row 3 at height 16: (int)(16 * 3.5 + 0.5) - 1 =
					// 55.
					int yPos = (int)(table.getRowHeight() * (row + .5f) + .5f) - 1;
					if (yPos + width / 2 < bounds.y || yPos - width / 2 >= bounds.y + bounds.height) {
						return;
					}
					g.fillPolygon(new int[] { xPos, xPos, xPos + width }, new int[] { yPos - width / 2, yPos + width / 2, yPos }, 3);
				}
			}
			private void paintBreakpoint(Graphics g, boolean isEnabled, int row1, int row2) {
				int width = (int)(Math.min(table.getRowHeight(), getWidth()) * 0.6f);
				Rectangle bounds = g.getClipBounds();
				int xPos = Math.max(0, getWidth() / 2 - width / 2);
				int yPos = (int)(table.getRowHeight() * (row1 + 0.5f) + 0.5f) - 1;
				// The clip test extends downward by the range height, so a range that starts above
				// the clip but reaches into it is still drawn.
				if (yPos + width / 2 + table.getRowHeight() * (row2 - row1) < bounds.y || yPos - width / 2 >= bounds.y + bounds.height) {
					return;
				}
				// Filled marks mean armed, outlines mean disabled or skipped, and a diagonal
				// stroke is added whenever breakpoints are skipped.
				if (!isSkipBreakpoints() && isEnabled) {
					g.fillOval(xPos, yPos - width / 2, width, width);
					if (row2 != row1) {
						g.fillRect(xPos + width / 2,  yPos, 3, table.getRowHeight() * (row2 - row1));
					}
				} else {
					g.drawOval(xPos, yPos - width / 2, width, width);
					if (row2 != row1) {
						g.drawRect(xPos + width / 2,  yPos, 3, table.getRowHeight() * (row2 - row1));
					}
				}
				if (isSkipBreakpoints()) {
					g.drawLine(xPos, yPos - width / 2, xPos + width, yPos + width / 2);
				}
			}
			@Override
			public Dimension getPreferredSize() {
				// The ruler width equals the row height, so breakpoint marks fit a square per row.
				return new Dimension(table.getRowHeight(), table.getPreferredSize().height);
			}
		};
	}
	
	private JLabel createOverviewRuler(final JScrollBar scroll, final JTable table, final JLabel ruler) {
		final Properties properties = this.properties;

		return new JLabel() {
			private final HashIntMap traceCache = new HashIntMap();
			{
				addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						if (!SwingUtilities.isLeftMouseButton(e)) {
							return;
						}
						int row = rowAt(e.getY());
						if (row < 0) {
							return;
						}
						// The hovered ruler row is tried first, then the row above, then the row
						// below, so one-pixel marks are easier to hit. A click that finds none of
						// these jumps to the proportional table row.
						row = findAnnotation(row);
						if (row < 0) {
							row = findAnnotation(rowAt(e.getY()) - 1);
						}
						if (row < 0) {
							row = findAnnotation(rowAt(e.getY()) + 1);
						}
						if (row < 0) {
							row = toTableRow(rowAt(e.getY()));
						}
						if (row >= 0) {
							table.getSelectionModel().setSelectionInterval(row, row);
							scrollRowToVisible(row);
						}
					}
					@Override
					public void mouseExited(MouseEvent e) {
						setCursor(Cursor.getDefaultCursor());
					}
				});
				addMouseMotionListener(new MouseMotionAdapter() {
					@Override
					public void mouseMoved(MouseEvent e) {
						int row = rowAt(e.getY());
						if (row < 0) {
							setCursor(Cursor.getDefaultCursor());
							return;
						}
						row = findAnnotation(row);
						if (row < 0) {
							row = findAnnotation(rowAt(e.getY()) - 1);
						}
						if (row < 0) {
							row = findAnnotation(rowAt(e.getY()) + 1);
						}
						if (row >= 0) {
							setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
						} else {
							setCursor(Cursor.getDefaultCursor());
						}
					}
				});
			}
			
			private int getRowCount() {
				// Each pixel of the scrollbar track is one ruler row. The two arrow buttons are
				// taken as squares of the bar's width.
				return scroll.getHeight() - scroll.getWidth() * 2;
			}
	
			private int rowAt(int y) {
				Rectangle bounds = scroll.getBounds();
				// With the bar at y=0, height 400 and width 16, y values 16 through 383 map to
				// rows 0 through 367, and all other y values give -1.
				if (y < bounds.y + bounds.width || y >= bounds.y + bounds.height - bounds.width) {
					return -1;
				} else {
					return y - (bounds.y + bounds.width);
				}
			}
			
			private int toTableRow(int y) { // ruler row to table row
				if (y < 0) {
					return -1;
				}
				// For 2000 table rows over 368 ruler rows, ruler row 10 maps to table row 54.
				return (int)(y * (table.getRowCount() / (float)getRowCount()));
			}
			
			private int toRulerRow(int y) { // table row to ruler row
				if (y < 0) {
					return -1;
				}
				return (int)(y / (table.getRowCount() / (float)getRowCount()));
			}

			private void paintRow(Graphics g, int row, Color color) {
				Rectangle bounds = scroll.getBounds();
				g.setColor(color);
				g.fillRect(1, row + bounds.y + bounds.width, getWidth() - 1, 1);		
			}
			
			private void fillTraceCache() {
				// A negative address ends the walk. When several trace addresses land on the same
				// ruler row, the first one seen keeps that row.
				for (Iterator iterator = getTrace().iterator(); iterator.hasNext();) {
					int traceAddress = (Integer)iterator.next();
					if (traceAddress < 0) {
						break;
					}
					if (traceAddress < tableRows.length) {
						int tableRow = tableRows[traceAddress];
						int rulerRow = toRulerRow(tableRow);
						if (!traceCache.containsKey(rulerRow)) {
							traceCache.put(rulerRow, tableRow);
						}
					}
				}
			}
			
			// Returns a table row within this ruler row's span. Priority is the current address
			// first, then trace, then coverage; -1 means none.
			private int findAnnotation(int rulerRow) {
				int y1 = toTableRow(rulerRow);
				int y2 = toTableRow(rulerRow + 1);
				if (address >= 0 && address < tableRows.length) {
					int row = tableRows[address];
					if (row >= y1 && row < y2) {
						return row; // pc
					}
				}
				if (systemDebugger.isSuspended() && Boolean.parseBoolean(properties.getProperty("DebuggerHighlightTrace"))) {
					// The cache is cleared at the start of every paint and rebuilt on the first
					// lookup after that.
					if (traceCache.isEmpty()) {
						fillTraceCache();
					}
					int row = traceCache.get(rulerRow);
					if (row != Integer.MIN_VALUE) {
						return row; // trace
					}
				}
				if (systemDebugger.hasCoverageData() && Boolean.parseBoolean(properties.getProperty("DebuggerShowCoverage"))) {
					for (int row = y1; row < y2; row++) {
						if (getCoverageColor(row) != null) {
							return row; // coverage
						}
					}
				}
				return -1;
			}

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				boolean traceHighlighted = systemDebugger.isSuspended() && Boolean.parseBoolean(properties.getProperty("DebuggerHighlightTrace"));
				boolean showCoverage = systemDebugger.hasCoverageData() && Boolean.parseBoolean(properties.getProperty("DebuggerShowCoverage"));
				traceCache.clear();
				for (int rulerRow = 0; rulerRow < getRowCount(); rulerRow++) {
					int row = findAnnotation(rulerRow);
					if (row >= 0) {
						Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine)table.getValueAt(row, 1);
						if (address >= line.getAddress() && address < line.getAddress() + line.getSize()) {
							if (highlighting && highlighter != null) {
								paintRow(g, rulerRow, highlighter.getCurrentLineBackground());
							} else {
								paintRow(g, rulerRow, Color.CYAN);
							}
						} else if (traceHighlighted) {
							CyclicIntBuffer buffer = getTrace();
							int traceIndex = buffer.indexOf(line.getAddress());
							int traceSize = buffer.size();
							if (traceIndex >= 0) {
								// The trace index is scaled onto the 98 trace colours, 0 through
								// 97. With 50 entries, index 49 maps to 97.
								paintRow(g, rulerRow, getColorTrace(traceIndex * (COLORS_TRACE.length - 1) / (traceSize - 1)));
							} else if (showCoverage) {
								Color color = getCoverageColor(row);
								if (color != null) {
									paintRow(g, rulerRow, color);
								}
							}
						} else if (showCoverage) {
							Color color = getCoverageColor(row);
							if (color != null) {
								paintRow(g, rulerRow, color);
							}
						}
					}
				}
			}
			
			@Override
			public Dimension getPreferredSize() {
				// The width matches the breakpoint ruler and the height follows the scrollbar, so
				// rows line up with its track.
				return new Dimension(ruler.getPreferredSize().width, scroll.getHeight());
			}
			@Override
			public Dimension getMaximumSize() {
				return getPreferredSize();
			}
		};
	}
	
	private CyclicIntBuffer getTrace() {
		// The tracer window's buffer is used only while tracing and only when entries 0/1, 1/2 and
		// 3/4 each differ. Otherwise the system debugger's trace is used.
		if (TracerWindow.isTracing()) {
			CyclicIntBuffer addresses = TracerWindow.getAddresses();
			if (addresses.get(0) != addresses.get(1)
				&& addresses.get(1) != addresses.get(2)
				&& addresses.get(3) != addresses.get(4)) {
				return addresses;
			}
		}
		return systemDebugger.getTrace();
	}
	
	void updateHighlighter() {
		File file = Emulicious.getSelectedHighlighter();
		// The highlighter is reloaded and the table repainted only when the selected file changes.
		if (!highlighting || file == null) {
			highlighter = null;
			highlighterFile = null;
		} else if (!file.equals(highlighterFile)) {
			highlighterFile = file;
			try {
				String filename = highlighterFile.getName().toLowerCase();
				if (filename.endsWith(".chl")) {
					highlighter = ConTEXTHighlighter.loadFromFile(highlighterFile);
				} else if (filename.endsWith(".xml")) {
					highlighter = NotepadPlusPlusHighlighter.loadFromFile(highlighterFile);
				}
			} catch (FileNotFoundException e) {
				// ignore
			}
			table.repaint();
		}
	}

	private void clearAddressToHighlight() {
		setAddressToHighlight(-2);
	}

	/**
	 * -2 means no highlight. Both the old and the new row are repainted across the full table
	 * width, and an unchanged address triggers no repaint.
	 */
	private void setAddressToHighlight(int address) {
		if (address == addressToHighlight) {
			return;
		}
		if (addressToHighlight >= 0 && addressToHighlight < tableRows.length) {
			Rectangle cellRect = table.getCellRect(tableRows[addressToHighlight], 0, false);
			cellRect.x = 0;
			cellRect.width = table.getWidth();
			table.repaint(cellRect);
		}
		addressToHighlight = address;
		if (address >= 0 && address < tableRows.length) {
			Rectangle cellRect = table.getCellRect(tableRows[addressToHighlight], 0, false);
			cellRect.x = 0;
			cellRect.width = table.getWidth();
			table.repaint(cellRect);
		}
	}
	
	private void packDisassemblerTable() {
		final JTable table = this.table;
		final JLabel overviewRuler = this.overviewRuler;
		// The visible address is captured before the deferred resize so that the view can be
		// scrolled back to it afterwards.
		final int address = getVisibleAddress();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// automatic packing
				int colWidth1 = 1, rowHeight = 1, colWidth2 = 1;
				// highlighting stays false while rows are measured and is restored from the
				// "Highlighting" property afterwards.
				highlighting = false;
				TableCellRenderer renderer = table.getCellRenderer(0, 0);
				int lastRow = -1;
				// At most the first 513 addresses are sampled. Row 0 and repeats of the same row,
				// where several addresses share one line, are skipped.
				for (int a = 0; a <= 512 && a < tableRows.length; a++) {
					int row = tableRows[a];
					if (row == 0 || row == lastRow) {
						continue;
					}
					Dimension left = renderer.getTableCellRendererComponent(table, table.getValueAt(row, 0), false, false, row, 0).getPreferredSize();
					// The address column gets 5% slack, so 80 pixels becomes 84.
					colWidth1 = Math.max(colWidth1, (int)(left.width * 1.05f));
					Dimension dimension = renderer.getTableCellRendererComponent(table, table.getValueAt(row, 1), false, false, row, 1).getPreferredSize();
					colWidth2 = Math.max(colWidth2, dimension.width);
					rowHeight = Math.max(rowHeight, dimension.height);
					lastRow = row;
				}
				// The source column is at least wide enough to fill what remains of the table.
				colWidth2 = Math.max(colWidth2, table.getWidth() - colWidth1);
				highlighting = Boolean.parseBoolean(properties.getProperty("Highlighting"));
				table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
				if (rowHeight > 0) {
					TableColumn column1 = table.getColumnModel().getColumn(0);
					TableColumn column2 = table.getColumnModel().getColumn(1);
					column1.setMaxWidth(colWidth1);
					column1.setMinWidth(colWidth1);
					column1.setPreferredWidth(colWidth1);
					column2.setPreferredWidth(colWidth2);
					table.setRowHeight(rowHeight);
					if (overviewRuler != null) {
						overviewRuler.revalidate();
					}
					if (address >= 0) {
						Debugger.this.scrollToVisible(address);
					}
				}
			}
		});
	}
	
	private void resizeColumn(int column, Dimension size) {
		TableColumn tableColumn = table.getColumnModel().getColumn(column);
		int width = size.width + table.getIntercellSpacing().width;
		// Only the address column gets a fixed width. Intercell spacing is included in every
		// width.
		if (column == 0) { 
			tableColumn.setMaxWidth(width);
			tableColumn.setMinWidth(width);
		}
		tableColumn.setPreferredWidth(width);
	}
	
	private boolean isWordSelected() {
		if (selectedWordEnd > selectedWordStart) {
			return true;
		}
		return false;
	}
	
	void selectWordAt(Point point) {
		int row = table.rowAtPoint(point);
		Rectangle cellRect = table.getCellRect(row, 1, true);
		// The column is derived from the width of 'A', which assumes a fixed-width font.
		selectWordAt(row, (point.x - cellRect.x) / table.getFontMetrics(table.getFont()).charWidth('A'));
	}
	
	private boolean isRowSelected(int row) {
		for (int r : table.getSelectedRows()) {
			if (r == row) {
				return true;
			}
		}
		return false;
	}
	
	private void selectWordAt(int tableRow, int charOffset) {
		// Any previous word selection is cleared first, so a miss leaves no word selected. A hit
		// narrows the row selection to this single row.
		selectedWordStart = -1;
		selectedWordEnd = -1;
		if (!isRowSelected(tableRow)) {
			table.getSelectionModel().setSelectionInterval(tableRow, tableRow);
		}
		
		int[] wordPosition = getWordBoundariesAt(tableRow, charOffset);
		if (wordPosition == null) {
			repaintRow(tableRow);
			return;
		}
		
		table.getSelectionModel().setSelectionInterval(tableRow, tableRow);
		selectedWordStart = wordPosition[0];
		selectedWordEnd = wordPosition[1];
		repaintRow(tableRow);
	}
	
	/**
	 * A word must start after the line's leading indentation and be at least 3 characters long, or
	 * null is returned. For "    ld hl,label", a click in "label" gives {10, 15}, while "ld"
	 * (starts at the indentation) and "hl" (2 characters) give null.
	 */
	private int[] getWordBoundariesAt(int tableRow, int charOffset) {
		if (tableRow < 0 || tableRow >= table.getRowCount()) {
			return null;
		}
		if (charOffset < 0) {
			return null;
		}
		String line = ((Z80Disassembler.SourceLine)table.getModel().getValueAt(tableRow, 1)).toString();
		// Tabs become four spaces so that the character offset computed from pixels lines up with
		// the text, and anything after ';' is left out of word search.
		line = line.replace("\t", "    ");
		if (line.indexOf(';') >= 0) {
			line = line.substring(0, line.indexOf(';'));
		}
		// '.' cannot start a click target, but it is not a separator inside a word, so the word
		// runs across dots.
		String spaces = "()[],. +-<>";
		String spacesInWord = "()[], +-<>";
		int leftBoundMin = 0;
		while (leftBoundMin < line.length() && line.charAt(leftBoundMin) == ' ') {
			leftBoundMin++;
		}
		if (charOffset >= line.length() || spaces.indexOf(line.charAt(charOffset)) >= 0) {
			return null;
		}
		while (charOffset > leftBoundMin && spacesInWord.indexOf(line.charAt(charOffset - 1)) < 0) {
			charOffset--;
		}
		if (charOffset <= leftBoundMin) {
			return null;
		}
		int rightBound = charOffset;
		while (rightBound < line.length() && spacesInWord.indexOf(line.charAt(rightBound)) < 0) {
			rightBound++;
		}
		if (rightBound - charOffset < 3) {
			return null;
		}
		if (charOffset < 0) {
			throw new IllegalStateException();
		}
		return new int[] {charOffset, rightBound};
	}

    private String getWordAt(Point location) {
        int row = table.rowAtPoint(location);
        Rectangle r = table.getCellRect(row, 1, true);
        // The pixel offset is turned into a character column using the width of 'A'. This only
        // works with a monospaced font.
        int col = (location.x - r.x) / table.getFontMetrics(table.getFont()).charWidth('A');
        return getWordAt(row, col);
    }

    private String getWordAt(int row, int col) {
        int[] range = getWordBoundariesAt(row, col);
        if (range == null)
            return null;
        // Tabs are expanded to four spaces so columns match the rendered text. Text after ';' is
        // dropped, so words inside a comment are never returned.
        String statement = ((SourceLine) table.getModel().getValueAt(row, 1)).toString().replace("\t", "    ");
        if (statement.indexOf(';') >= 0)
            statement = statement.substring(0, statement.indexOf(';'));
        return statement.substring(range[0], range[1]);
    }

    private int getAddressAt(Point location) {
        int row = table.rowAtPoint(location);
        SourceLine sourceLine = (SourceLine) table.getValueAt(row, 1);
        Rectangle r = table.getCellRect(row, 1, true);
        int xPos = location.x - r.x;
        if (xPos < 0)
            return -1;
        String statement = sourceLine.toString();
        if (statement.indexOf(';') >= 0)
            statement = statement.substring(0, statement.indexOf(';'));
        statement = statement.trim();
        int col = xPos / table.getFontMetrics(table.getFont()).charWidth('A');
        if (col >= statement.length())
            return -1;
        int dataSize = getDataSize(sourceLine);
        String partialArguments = sourceLine.toString().trim().substring(0, col);
        // The first space separates the mnemonic from the arguments, so the argument index is the
        // number of spaces before the column minus one. In "db 1 2 3" with the column on "3",
        // there are three spaces, so the index is 2 and the result is address + 2 * dataSize.
        int argumentIndex = partialArguments.length() - partialArguments.replace(" ", "").length() - 1;
        if (argumentIndex < 0)
            return -1;
        return sourceLine.getAddress() + argumentIndex * dataSize;
    }

    private boolean scrollSelectedWordToVisible() {
        if (!isWordSelected())
            return scrollRowToVisible(table.getSelectedRow());
        int charWidth = table.getFontMetrics(table.getFont()).charWidth('A');
        int hpos = selectedWordStart * charWidth;
        Rectangle r = table.getCellRect(table.getSelectedRow(), 1, true);
        r.x += hpos;
        Rectangle currentVisible = table.getVisibleRect();
        // The target is half the viewport wide and high and centered on the word, so the word ends
        // up near the middle of the view. The method returns true only if the view actually moved.
        r.width = currentVisible.width / 2;
        r.x -= r.width / 2;
        r.height = currentVisible.height / 2;
        r.y -= r.height / 2;
        table.scrollRectToVisible(r);
        if ((table.getVisibleRect().x != currentVisible.x) || (table.getVisibleRect().y != currentVisible.y))
            return true;
        else
            return false;
    }

    private int getVisibleAddress() {
        Rectangle visibleRect = table.getVisibleRect();
        int fromRow = table.rowAtPoint(new Point(visibleRect.x, visibleRect.y));
        int toRow = table.rowAtPoint(new Point(visibleRect.x, visibleRect.y + visibleRect.height));
        int centerRow = table.rowAtPoint(new Point(visibleRect.x, visibleRect.y + visibleRect.height / 2));
        // Searches outward from the center row for the nearest line with an address. Rows with a
        // negative address are skipped, and -1 is returned if no visible row has one.
        for (int i = 0; i < (toRow - fromRow + 1) / 2; i++) {
            SourceLine sourceLine = (SourceLine) table.getValueAt(centerRow - i, 1);
            if (sourceLine.getAddress() >= 0)
                return sourceLine.getAddress();
            sourceLine = (SourceLine) table.getValueAt(centerRow + i, 1);
            if (sourceLine.getAddress() >= 0)
                return sourceLine.getAddress();
        }
        return -1;
    }

    boolean scrollToVisible(int address) {
        if (address < 0 || address >= tableRows.length)
            return false;
        int row = tableRows[address];
        SourceLine sourceLine = (SourceLine) table.getValueAt(row, 1);
        if (sourceLine.getInstruction() != null || sourceLine.getAddress() < 0)
            return scrollRowToVisible(row);
        String statement = sourceLine.toString();
        int dataSize = getDataSize(sourceLine);
        int pos = statement.indexOf(' ') + 1;
        if (dataSize > 0) {
            // For a data line, the caret skips one argument per dataSize bytes past the line's
            // address. A line at 0x100 with dataSize 2 and address 0x104 skips two arguments
            // beyond the first.
            int count = (address - sourceLine.getAddress()) / dataSize;
            while (count > 0 && pos >= 0) {
                pos = statement.indexOf(' ', pos) + 1;
                count--;
            }
        }
        int charWidth = table.getFontMetrics(table.getFont()).charWidth('A');
        int hpos = pos * charWidth;
        Rectangle r = table.getCellRect(row, 1, true);
        r.x += hpos;
        Rectangle currentVisible = table.getVisibleRect();
        r.width = currentVisible.width / 2;
        r.x -= r.width / 2;
        r.height = currentVisible.height / 2;
        r.y -= r.height / 2;
        table.scrollRectToVisible(r);
        if ((table.getVisibleRect().x != currentVisible.x) || (table.getVisibleRect().y != currentVisible.y))
            return true;
        else
            return false;
    }

    private boolean scrollRowToVisible(int row) {
        Rectangle r = table.getCellRect(row, 0, true);
        Rectangle currentVisible = table.getVisibleRect();
        // The x position is pinned to 0, so this also scrolls fully left. The result reports
        // vertical movement only.
        r.x = 0;
        r.width = currentVisible.width;
        r.height = currentVisible.height / 2;
        r.y -= r.height / 2;
        table.scrollRectToVisible(r);
        if (table.getVisibleRect().y != currentVisible.y)
            return true;
        else
            return false;
    }

    private boolean updateFlags() {
        boolean change = false;
        for (int i = 0; i < flags.length; i++) {
            // Only differing checkboxes are updated. The result tells whether any flag changed.
            if (flags[i].isSelected() != systemDebugger.isFlagSet(i)) {
                change = true;
                flags[i].setSelected(systemDebugger.isFlagSet(i));
            }
        }
        return change;
    }

    private void updateFlagsPanel() {
        final String[] flagNames = systemDebugger.getFlagNames();
        final JCheckBox[] flags = new JCheckBox[flagNames.length];
        this.flags = flags;
        flagsPanel.removeAll();
        flagsPanel.setLayout(new GridLayout(flagNames.length, 1));
        // The highest-index flag is added first, so it appears at the top of the panel. Each
        // action reads the local array, not the field, so listeners from an earlier rebuild keep
        // their own checkboxes.
        for (int i = flagNames.length - 1; i >= 0; i--) {
            final int flag = i;
            flags[i] = new JCheckBox(flagNames[i], systemDebugger.isFlagSet(flag));
            flags[i].setMargin(new Insets(0, 0, 0, 0));
            flags[i].setBorder(BorderFactory.createEmptyBorder());
            flags[i].setAction(new AbstractAction(flagNames[i]) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    systemDebugger.setFlagSet(flag, flags[flag].isSelected());
                }
            });
            flagsPanel.add(flags[i]);
        }
    }

    private JTable createRegistersTable() {
        registers = new JTable() {
            @Override
            public boolean editCellAt(int row, int column, EventObject e) {
                int keyCode = KeyEvent.VK_UNDEFINED;
                if (e instanceof KeyEvent) {
                    keyCode = ((KeyEvent) e).getKeyCode();
                    // F5 to F9 never start editing a register cell.
                    if (keyCode == KeyEvent.VK_F5 || keyCode == KeyEvent.VK_F6 ||
                            keyCode == KeyEvent.VK_F7 || keyCode == KeyEvent.VK_F8 ||
                            keyCode == KeyEvent.VK_F9)
                        return false;
                }
                return super.editCellAt(row, column, e);
            }
        };
        registers.setFont(new Font(Font.MONOSPACED, table.getFont().getStyle(), table.getFont().getSize()));
        registers.setShowGrid(false);
        registers.setTableHeader(null);
        registers.setRowSelectionAllowed(false);
        registers.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        return registers;
    }

    private void updateRegistersTable() {
        final RegisterTableModel model = new RegisterTableModel();
        registers.setModel(model);
        // Row height is taken from the renderer's preferred height for cell (0, 0). The model must
        // therefore have at least one row.
        int rowHeight = registers.getCellRenderer(0, 0).getTableCellRendererComponent(registers, registers.getValueAt(0, 0), false, false, 0, 0).getPreferredSize().height;
        registers.setRowHeight(rowHeight);
        registers.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (c instanceof JComponent) {
                    JComponent jc = (JComponent) c;
                    // Indices at or past the regular register count are additional registers.
                    // Their descriptions become HTML tooltips, with line breaks and non-breaking
                    // spaces keeping the layout.
                    int additionalRegisterIndex = model.getRegisterIndex(row, column) - model.getNumberOfRegularRegisters();
                    if (additionalRegisterIndex >= 0) {
                        String description = systemDebugger.getAdditionalRegisterDescription(additionalRegisterIndex);
                        jc.setToolTipText(description != null ? "<html>" + description.replace("\n", "<br />").replace(" ", "&nbsp;") + "</html>" : null);
                    } else
                        jc.setToolTipText(null);
                }
                return c;
            }
        });
        Vector<String> registerNames = new Vector<>();
        int i = 0;
        for (String name : systemDebugger.getRegisterNames())
            if (!systemDebugger.isAdditionalRegister(i++))
                registerNames.add(name);
        // Additional names are read until a null. Empty names are skipped without ending the list.
        for (i = 0; systemDebugger.getAdditionalRegisterName(i) != null; i++)
            if (!systemDebugger.getAdditionalRegisterName(i).isEmpty())
                registerNames.add(systemDebugger.getAdditionalRegisterName(i));
        // One combo editor is shared by columns 0 and 2.
        final DefaultCellEditor editor = new DefaultCellEditor(new JComboBox<>(registerNames));
        registers.getColumnModel().getColumn(0).setCellEditor(editor);
        ((DefaultCellEditor) registers.getDefaultEditor(Object.class)).setClickCountToStart(1);
        registers.getColumnModel().getColumn(2).setCellEditor(editor);
        ((DefaultCellEditor) registers.getDefaultEditor(Object.class)).setClickCountToStart(1);
    }

    private JList<Object> createStackList(final JTable table) {
        final JList<Object> stack = new JList<>();
        stack.setFont(new Font(Font.MONOSPACED, table.getFont().getStyle(), table.getFont().getSize()));
        // Use highlight colors for selected cells in the stack
        stack.setCellRenderer(new DefaultListCellRenderer() {
            // Both borders take the list foreground at the time the renderer is created.
            final Border stackFrameBottomLine = BorderFactory.createMatteBorder(0, 0, 1, 0, stack.getForeground());
            final Border stackFrameTopLine = BorderFactory.createMatteBorder(1, 0, 0, 0, stack.getForeground());

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // The stack is empty when SP points one past its last byte.
                boolean stackEmpty = systemDebugger.getSP() == systemDebugger.getStackStart() + systemDebugger.getStackLength();
                // The top-of-stack row is (stackLength - 1 - (SP - stackStart)) masked with
                // stackLength - 1, then halved, because each row holds two bytes. With length 256
                // and SP at stackStart + 250, that is 5 & 255 = 5, so row 2. The mask wraps
                // correctly only when the stack length is a power of two.
                if (!stackEmpty && index == (systemDebugger.getStackLength() - 1 - (systemDebugger.getSP() - systemDebugger.getStackStart()) & systemDebugger.getStackLength() - 1) / 2) {
                    if (highlighting && highlighter != null) {
                        comp.setForeground(isSelected ? highlighter.getSelectionForeground() : highlighter.getCurrentLineForeground());
                        comp.setBackground(isSelected ? highlighter.getSelectionBackground() : highlighter.getCurrentLineBackground());
                    } else {
                        comp.setForeground(isSelected ? stack.getSelectionForeground() : stack.getForeground());
                        comp.setBackground(isSelected ? stack.getSelectionBackground() : Color.CYAN);
                    }
                    if (comp instanceof JLabel)
                        ((JLabel) comp).setBorder(stackFrameBottomLine);
                } else {
                    if (highlighting && highlighter != null) {
                        comp.setForeground(isSelected ? highlighter.getSelectionForeground() : stack.getForeground());
                        comp.setBackground(isSelected ? highlighter.getSelectionBackground() : stack.getBackground());
                    } else {
                        comp.setForeground(isSelected ? stack.getSelectionForeground() : stack.getForeground());
                        comp.setBackground(isSelected ? stack.getSelectionBackground() : stack.getBackground());
                    }
                    if (comp instanceof JLabel) {
                        JLabel label = (JLabel) comp;
                        // Maps a list row to its stack address. The last row sits at stackStart,
                        // and SP & 1 keeps the words aligned to SP's parity. With 128 rows, row
                        // 127 gives stackStart + (SP & 1), and row 0 gives stackStart + 254 + (SP
                        // & 1).
                        int stackEntry = systemDebugger.getStackStart() + 2 * (stack.getModel().getSize() - index - 1) + (systemDebugger.getSP() & 1);
                        if (systemDebugger.getStackSource(stackEntry) >= 0) {
                            // Mark the start of a labeled stack entry with a top border
                            if (getStackLabel(stackEntry) != null)
                                label.setBorder(stackFrameTopLine);
                            else
                                label.setBorder(null);
                        } else if (stackEmpty || index != 0) {
                            label.setBorder(null);
                        } else
                            label.setBorder(BorderFactory.createMatteBorder(3, 0, 0, 0, Color.CYAN));
                    }
                }
                // A tooltip is shown only when the text is wider than the list.
                if (comp instanceof JComponent && comp.getPreferredSize().width > stack.getWidth())
                    ((JComponent) comp).setToolTipText(value.toString());
                else
                    ((JComponent) comp).setToolTipText(null);
                return comp;
            }
        });
        // Double-clicking a return address or labeled stack entry selects the source line before the stored address
        stack.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only even click counts act, so a triple click does nothing and a quadruple click
                // acts like a double click.
                if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() <= 0 || (e.getClickCount() & 1) != 0)
                    return;
                int stackEntry = systemDebugger.getStackStart() + 2 * (stack.getModel().getSize() - stack.getSelectedIndex() - 1) + (systemDebugger.getSP() & 1);
                int instructionAddress = systemDebugger.getStackSource(stackEntry);
                if (instructionAddress < 0)
                    return;
                // This starts one past the last register index, so it matches no register. Then
                // only a labeled entry can trigger a jump.
                int registerIndex = systemDebugger.getRegisterNames().length;
                // Address 0 skips decoding, so only a labeled entry can jump.
                if (instructionAddress > 0) {
                    Z80Instruction i = getInstruction(instructionAddress);
                    // Masking with 0xCF matches the four Z80 PUSH opcodes 0xC5, 0xD5, 0xE5 and
                    // 0xF5. Bits 4 and 5 pick the pair as 0 to 3, and 2 is replaced by the
                    // prefix-derived index: 0xDD gives 4, 0xFD gives 5, and no prefix keeps 2.
                    if (i != null && (i.getOpCode() & 0xCF) == 0xC5) {
                        int defaultRegisterIndex = i.getPrefix() != 0 ? i.getPrefix() >> 5 & 5 : 2;
                        registerIndex = i.getOpCode() >> 4 & 3;
                        if (registerIndex == 2)
                            registerIndex = defaultRegisterIndex;
                    } else if (i != null && i.getOpCode() == 0xE3) {
                        registerIndex = 2;
                        if (i.getPrefix() > 0)
                            registerIndex = i.getPrefix() >> 5 & 5;
                    } else if (i != null && i.isCall()) {
                        registerIndex = systemDebugger.indexOfPC();
                    }
                }
                if (registerIndex == systemDebugger.indexOfPC() || getStackLabel(stackEntry) != null) {
                    // Stack words are little-endian, with the high byte at stackEntry + 1.
                    // Subtracting one from the return address lands inside the instruction that
                    // pushed it, so that instruction's line is selected.
                    int returnAddress = systemDebugger.mapToRomAddress(systemDebugger.getByte(stackEntry + 1) << 8 | systemDebugger.getByte(stackEntry));
                    setSelectedAddress(getSourceLine(returnAddress - 1).getAddress());
                }
            }
        });
        // Remove the shortcut-modified Left and Right key bindings from the list
        Object[] actionKeyStrokes = stack.getActionMap().getParent().keys();
        for (Object key : actionKeyStrokes) {
            Action action = stack.getActionMap().getParent().get(key);
            if (action.equals(stack.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()))) ||
                    action.equals(stack.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()))))
                stack.getActionMap().getParent().remove(key);
        }
        return stack;
    }
	
	///////////////////////// Expressions table /////////////////////////
	
	/**
	 * Creates the watched expressions table
	 * @return the scroll pane holding the expressions table
	 */
	private JScrollPane createExpressionsTable(final DefaultTableModel expressionsTableModel) {
		expressions = new JTable(expressionsTableModel) {
			@Override
			public boolean editCellAt(int row, int column, EventObject event) {
				if (event instanceof KeyEvent) {
					int keyCode = ((KeyEvent)event).getKeyCode();
					// F5-F9 and Escape never start cell editing, so these keys stay available to
					// the other key bindings.
					if ((keyCode >= KeyEvent.VK_F5 && keyCode <= KeyEvent.VK_F9) || keyCode == KeyEvent.VK_ESCAPE) {
						return false;
					}
				}
				return super.editCellAt(row, column, event);
			}
		};
		expressions.setFont(new Font(Font.MONOSPACED, expressions.getFont().getStyle(), expressions.getFont().getSize()));
		// Expression text label with its current value
		expressions.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (c instanceof JLabel) {
					JLabel label = (JLabel)c;
					if (column == 0) {
						// The last row always shows the prompt, whatever it stores.
						if (row == table.getRowCount() - 1) {
							label.setText("Add new Expression");
						} else if (value instanceof Expression) {
							Expression expression = (Expression)value;
							label.setText(expression + " (" + expression.getValueString() + ")");
						}
					}
				}
				return c;
			}
		});
		expressions.getTableHeader().setReorderingAllowed(false);
		expressions.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		expressions.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				// The popup trigger is checked on both press and release, because platforms differ
				// in which event is the trigger.
				if (event.isPopupTrigger()) {
					showExpressionsPopupMenu(event.getPoint());
				}
			}
			@Override
			public void mouseReleased(MouseEvent event) {
				if (event.isPopupTrigger()) {
					showExpressionsPopupMenu(event.getPoint());
				}
			}
		});
		// Delete selected table rows with Delete or Backspace key
		expressions.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
		expressions.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "delete");
		expressions.getActionMap().put("delete", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent event) {
				final JTable table = (JTable)event.getSource();
				// The model's removeRow ignores the empty last row, so the loop must stop before
				// it. If the placeholder were selected, the loop would otherwise never end.
				while (table.getSelectedRow() >= 0 && table.getSelectedRow() < table.getRowCount() - 1) {
					expressionsTableModel.removeRow(table.getSelectedRow());
				}
			}
		});
		// Auto-resize rows and columns
		// compute maximum column width and row height
		int rowHeight = 0;
		int columnWidth = 0;
		for (int row = 0; row < expressions.getRowCount(); row++) {
			Dimension cs = expressions.getCellRenderer(row, 0).getTableCellRendererComponent(
					expressions, expressions.getValueAt(row, 0), false, false, row, 0).getPreferredSize();
			int width = cs.width;
			int height = cs.height;
			columnWidth = Math.max(columnWidth, width);
			rowHeight = Math.max(rowHeight, height);
		}
		// apply new sizes
		expressions.getColumnModel().getColumn(0).setPreferredWidth(
				columnWidth + expressions.getIntercellSpacing().width);
		expressions.setRowHeight(rowHeight);
		// The visible height is the row height times the "ExpressionLines" setting.
		expressions.setPreferredScrollableViewportSize(new Dimension(
				expressions.getPreferredSize().width,
				expressions.getRowHeight() * properties.getInt("ExpressionLines")));
		// Fixed size of the second column
		int fixedColumnWidth = columnWidth;
		TableColumn col = expressions.getColumnModel().getColumn(1);
		TableCellRenderer headerRenderer = col.getHeaderRenderer();
		if (headerRenderer == null) {
			headerRenderer = expressions.getTableHeader().getDefaultRenderer();
		}
		// The second column is fixed to the width of its header text.
		int width = headerRenderer.getTableCellRendererComponent(expressions, col.getHeaderValue(), false, false, -1, 1).getPreferredSize().width;
		col.setMinWidth(width + expressions.getIntercellSpacing().width);
		col.setMaxWidth(width + expressions.getIntercellSpacing().width);
		fixedColumnWidth += width;
		// Fixed size of the third column, sized for the longest format name
		col = expressions.getColumnModel().getColumn(2);
		// The third column is fixed to fit the longest format name, measured with padding.
		width = headerRenderer.getTableCellRendererComponent(expressions, "_HEXADECIMAL_", false, false, 0, 2).getPreferredSize().width;
		col.setMinWidth(width + expressions.getIntercellSpacing().width);
		col.setMaxWidth (width + expressions.getIntercellSpacing().width);
		fixedColumnWidth = width;
		// Editing the data format
		col.setCellEditor(new DefaultCellEditor(new JComboBox<Object>(new Object[] {"Hexadecimal", "Decimal", "Unsigned", "Binary", "Array"})));
		((DefaultCellEditor)expressions.getDefaultEditor(Object.class)).setClickCountToStart(1);
		// Create scroll panel
		JScrollPane disassemblyScrollPane = new JScrollPane(expressions);
		// Dynamic fourth column width
		col = expressions.getColumnModel().getColumn(3);
		// The value column takes the scroll pane width left after the fixed columns.
		col.setPreferredWidth(disassemblyScrollPane.getPreferredSize().width - fixedColumnWidth);
		return disassemblyScrollPane;
	}
	
	/** The model for the expressions table; its last row is always an empty row for new expressions. */
	private DefaultTableModel createExpressionsTableModel() {
		return new DefaultTableModel(new Object[] {"Address", "Size", "Format", "Value"}, 0) {
			{ // initialization block
				// The placeholder must go through super.addRow, because the overridden addRow
				// drops rows whose first cell is "".
				super.addRow(new Object[] {"", "", "", ""});
			}
			/*
			 * The value column is editable only outside ROM; the last row only in its first column.
			 */
			@Override
			public boolean isCellEditable(int row, int column) {
				// The value cell is writable only when its expression evaluates to a non-ROM
				// address. Any evaluation failure makes it read-only.
				if (column == 3 && row < getRowCount() - 1) {
					// prevent from writing to ROM areas
					try {
						Expression expression = (Expression)getValueAt(row, 0);
						return !systemDebugger.isROMaddress(expression.getValue());
					} catch (Exception e) {
						return false;
					}
				} else if (row < getRowCount() - 1 || column == 0) {
					return true;
				}
				return false;
			}
			/*
			 * Parse expression with each change into the Expression object model.
			 */
			@Override
			public void addRow(Object[] rowData) {
				Object[] original = rowData;
				// Rows with an empty first cell are ignored. Otherwise the data fills the current
				// placeholder row and a fresh placeholder is appended. The array is copied so the
				// caller's array is left unchanged.
				if (!"".equals(rowData[0])) {
					try {
						rowData = new Object[rowData.length];
						for (int i = 0; i < rowData.length; i++) {
							rowData[i] = original[i];
						}
						rowData[0] = parseExpression(rowData[0].toString());
					} catch (ParseException e) {
						// rowData[0] still holds the raw text here, because the copy was made
						// before parsing. The error text is shown in the value column.
						rowData[3] = e.getMessage();
					}
					int row = getRowCount() - 1;
					for (int i = 0; i < rowData.length; i++) {
						super.setValueAt(rowData[i], row, i);
					}
					super.addRow(new Object[] {"", "", "", ""});
				}
			}
			@Override
			public void removeRow(int row) {
				// empty row can not be removed
				if (row < getRowCount() - 1) {
					super.removeRow(row);
				}
			}
			@Override
			public void setRowCount(int rowCount) {
				super.setRowCount(rowCount);
				// Clearing the model with zero or fewer rows re-adds the placeholder, so an empty
				// row is always present.
				if (rowCount <= 0) {
					super.addRow(new Object[] {"", "", "", ""});
				}
			}
			@Override
			public void setValueAt(Object value, int row, int column) {
				if (column == 0) {
					// first column
					if ("".equals(value)) {
						// Clearing the expression text deletes the row. On the placeholder row
						// this has no effect.
						removeRow(row);
					} else {
						try {
							super.setValueAt(parseExpression(value.toString()), row, column);
						} catch (ParseException e) {
							super.setValueAt(value, row, column);
							super.setValueAt(e.getMessage(), row, 3);
						}
					}
				} else {
					super.setValueAt(value, row, column);
				}
				// Typing into the placeholder's first cell turns it into a real row. It gets the
				// defaults size "1" and format "Hexadecimal", and a new placeholder is appended so
				// the empty row stays last.
				if (column == 0 && row == getRowCount() - 1) {
					if (!"".equals(value)) {
						super.addRow(new Object[] {"", "", "", ""});
						super.setValueAt("1", row, 1);
						super.setValueAt("Hexadecimal", row, 2);
					}
				} else if (column <= 2) {
					// format columns
					expressions.repaint(expressions.getCellRect(row, 3, false));
				} else if (column == 3) {
					// update memory
					try {
						int address = ((Expression)getValueAt(row, 0)).getValue();
						int size = Integer.parseInt((String)getValueAt(row, 1));
						int[] values = new int[size];
						String svalue = (String)value;
						if ("Array".equals(getValueAt(row, 2))) {
							int x = svalue.length();
							// Bytes are read two hex digits at a time in ascending address order.
							// An odd-length string takes its first byte from one digit, e.g. "A0B"
							// gives {0x0A, 0x0B}. Bytes beyond the input stay 0.
							values[0] = Integer.parseInt(svalue.substring(0, 2 - x % 2), 16);
							svalue = svalue.substring(2 - x % 2).trim();
							for (int i = 1; i < values.length && !svalue.isEmpty(); i++) {
								values[i] = Integer.parseInt(svalue.substring(0, 2), 16);
								svalue = svalue.substring(2).trim();
							}
						} else if ("Hexadecimal".equals(getValueAt(row, 2))) {
							int x = svalue.length();
							// The most significant byte is stored at the highest address. For
							// example, size 2 and "1234" give {0x34, 0x12}. Size 2 and "12" give
							// {0x00, 0x12}, i.e. 0x1200.
							values[values.length - 1] = Integer.parseInt(svalue.substring(0, 2 - x % 2), 16);
							svalue = svalue.substring(2 - x % 2);
							for (int i = values.length - 2; i >= 0 && !svalue.isEmpty(); i--) {
								values[i] = Integer.parseInt(svalue.substring(0, 2), 16);
								svalue = svalue.substring(2);
							}
						} else if ("Binary".equals(getValueAt(row, 2))) {
							int x = Integer.parseInt(svalue, 2);
							for (int i = 0; i < size; i++) {
								// The value is split into bytes, lowest byte first. For example,
								// 0x1234 with size 2 gives {0x34, 0x12}.
								values[i] = (x >> (i * 8)) & 0x0ff;
							}
						} else if ("Unsigned".equals(getValueAt(row, 2))) {
							int x = Integer.parseInt(svalue);
							for (int i = 0; i < size; i++) {
								values[i] = (x >> (i * 8)) & 0x0ff;
							}
						} else {
							// Decimal (signed) is default
							int x = Integer.parseInt(svalue);
							for (int i = 0; i < size; i++) {
								// Negative numbers are written in two's complement, e.g. -1 with
								// size 2 gives {0xFF, 0xFF}.
								values[i] = (x >> (i * 8)) & 0x0ff;
							}
						}
						// This is reached only after every byte has parsed, so bad input never
						// writes part of the bytes.
						systemDebugger.setMemoryAt(address, values);
					} catch (Exception e) {
						// invalid input is ignored
					}
				}
			}
			public String getValueAt(int row, int address, int size) {
				if (address < 0 || address >= systemDebugger.getMemoryLength()) {
					return "Address out of range! $" + Integer.toHexString(address) + " > $ffff";
				}
				if (size >= 4) {
					StringBuilder buffer = new StringBuilder();
					if (!"Hexadecimal".equals(getValueAt(row, 2))) {
						// Formats other than hexadecimal can't show four or more bytes as one
						// number. The format cell is therefore switched to "Array" in storage,
						// bypassing the memory-write path.
						super.setValueAt("Array", row, 2);
						for (int i = 0; i < size; i++) {
							if (i > 0) {
								buffer.append(' ');
							}
							buffer.append(getHexStringByte(systemDebugger.getByte(address + i)));
						}
					} else {
						for (int i = size - 1; i >= 0; i--) {
							buffer.append(getHexStringByte(systemDebugger.getByte(address + i)));
						}
					}
					return buffer.toString();
				} else {
					int value = 0;
					for (int i = size - 1; i >= 0; i--) {
						// Memory is read with the byte at the lowest address as least significant,
						// e.g. bytes 34 12 read as 0x1234.
						value = (value << 8) | systemDebugger.getByte(address + i);
					}
					if ("Array".equals(getValueAt(row, 2))) {
						StringBuilder buffer = new StringBuilder();
						for (int i = 0; i < size; i++) {
							if (i > 0) {
								buffer.append(' ');
							}
							buffer.append(getHexStringByte(systemDebugger.getByte(address + i)));
						}
						return buffer.toString();
					} else if ("Hexadecimal".equals(getValueAt(row, 2))) {
						// The value is zero-padded to two digits per byte, e.g. size 2 and 0x3A
						// give "003A".
						return String.format("%0" + (2 * size) + "X", value);
					} else if ("Binary".equals(getValueAt(row, 2))) {
						// The value is padded with zeros to eight bits per byte, e.g. size 1 and 5
						// give "00000101".
						return String.format("%" + (8 * size) + "s", Integer.toBinaryString(value)).replace(' ', '0');
					} else if ("Unsigned".equals(getValueAt(row, 2))) {
						return Integer.toString(value);
					} else {
						// Sign extension
						if ((value & (0x80 << ((size - 1) * 8))) != 0) {
							// -1 shifted right stays -1, so this sets every bit above the value's
							// width. For example, size 1 and 0xFE give -2.
							value |= (-1 >> (size * 8)) << (size * 8);
						}
						return Integer.toString(value);
					}
				}
			}
			@Override
			public Object getValueAt(int row, int column) {
				// Columns 0-2 and the placeholder row come straight from storage. The value column
				// is recomputed from memory on every read.
				if (column != 3 || row >= getRowCount() - 1) {
					return super.getValueAt(row, column);
				}
				// If the first cell failed to parse, column 3 holds the stored parse message.
				if (!(super.getValueAt(row, 0) instanceof Expression)) {
					Object value = super.getValueAt(row, column);
					if (value == null) {
						return "Invalid expression!";
					}
					return value;
				}
				Expression expression = (Expression)getValueAt(row, 0);
				int address;
				try {
					address = expression.getValue();
				} catch (UnknownVariableException e) {
					// The cell is stored back as plain text so later reads take the non-Expression
					// path and show this message without evaluating again.
					super.setValueAt(expression.toString(), row, 0);
					super.setValueAt(e.getMessage(), row, 3);
					return super.getValueAt(row, column);
				} catch (ArrayIndexOutOfBoundsException e) {
					return e.getMessage() + " is outside the ROM.";
				} catch (Exception e) {
					return "Failed to evaluate expression"
						+ (e.getMessage() == null ? "" : ": " + e.getMessage());
				}
				int size;
				try {
					size = Integer.parseInt((String)getValueAt(row, 1));
					// A size of zero or less is rejected like non-numeric text.
					if (size <= 0) {
						throw new NumberFormatException();
					}
				} catch (NumberFormatException e) {
					return "Invalid size!";
				}
				return getValueAt(row, address, size);
			}
		};
	}
	
	
	
	/////////////////////// Control functions ///////////////////////
	
	/**
	 * @return true, if the trace buffer contains any older lines
	 */
	private boolean hasPrevAddress() {
		// indexOf below searches from this index, so it must not be negative.
		if (lastTraceIndex < 0) {
			lastTraceIndex = 0;
		}
		CyclicIntBuffer trace = getTrace();
		return trace.indexOf(getSelectedAddress(), lastTraceIndex) < trace.size() - 1;
	}
	
	/**
	 * Selects the address that is older in the trace than the currently selected address.
	 */
	private void prevAddress() {
		if (!hasPrevAddress()) {
			return;
		}
		CyclicIntBuffer trace = getTrace();
		// update index for next operation
		lastTraceIndex = trace.indexOf(getSelectedAddress(), lastTraceIndex) + 1;
		// jump to the address
		int prevAddress = trace.get(lastTraceIndex);
		setSelectedAddress(prevAddress);
	}
	
	/**
	 * @return true, if the trace buffer contains any newer lines
	 */
	private boolean hasNextAddress() {
		CyclicIntBuffer trace = getTrace();
		// Stepping newer continues from the remembered trace position.
		if (lastTraceIndex > 0 && trace.get(lastTraceIndex) == getSelectedAddress()) {
			// the current address is next in the trace
			return true;
		}
		// any trace
		return trace.indexOf(getSelectedAddress()) > 0;
	}
	
	/**
	 * Selects the disassembly line that is newer compared to the currently selected line address.
	 */
	private void nextAddress() {
		if (!hasNextAddress()) {
			// no more -- return to current address
			setSelectedAddress(address);
		} else {
			CyclicIntBuffer trace = getTrace();
			if (lastTraceIndex > 0 && trace.get(lastTraceIndex) == getSelectedAddress()) {
				setSelectedAddress(trace.get(--lastTraceIndex));
			} else {
				// update index for next operation
				lastTraceIndex = trace.indexOf(getSelectedAddress()) - 1;
				// jump to next address
				setSelectedAddress(trace.get(lastTraceIndex));
			}
		}
	}
	
	/**
	 * Registers the current table caret line into the navigation history.
	 */
	private void createNavigationAnchor() {
		// An anchor is added only for a selected row that differs from the top of the stack. A new
		// anchor discards the forward history. The back history keeps at most 32 rows, dropping
		// the oldest.
		if (table.getSelectedRow() >= 0 && (backwardStack.isEmpty() || backwardStack.peek() != table.getSelectedRow())) {
			backwardStack.push(table.getSelectedRow());
			forwardStack.clear();
			if (backwardStack.size() > 32) {
				backwardStack.removeLast();
			}
		}
	}
	
	/**
	 * @return true, if {@link #navigateBack()} can be performed.
	 */
	private boolean canNavigateBack() {
		return !backwardStack.isEmpty();
	}
	
	private void navigateBack() {
		if (!canNavigateBack()) {
			return;
		}
		forwardStack.push(table.getSelectedRow());
		int row = backwardStack.pop();
		scrollRowToVisible(row);
		table.getSelectionModel().setSelectionInterval(row, row);
	}
	
	/**
	 * @return true, if {@link #navigateForward()} can be performed.
	 */
	private boolean canNavigateForward() {
		return !forwardStack.isEmpty();
	}
	
	private void navigateForward() {
		if (!canNavigateForward()) {
			return;
		}
		backwardStack.push(table.getSelectedRow());
		int row = forwardStack.pop();
		scrollRowToVisible(row);
		table.getSelectionModel().setSelectionInterval(row, row);
	}
	
	
	
	/////////////////////// Text / find functions ///////////////////////
	
	/**
	 * @param text The whole text where to search in
	 * @param textToSearch The text to find
	 * @param caseSensitive
	 * @param wholeWord Include \b to mark the word-boundaries, only if regEx == false.
	 * 			If regEx == true and wholeWord == true, simply add \b around the search string to treat it as word.
	 * @param regEx The textToSearch is a regular expression
	 * @return index of the letter where the text was found, -1 of not found.
	 */
	private static int indexOfRegEx(String text, String textToSearch, boolean caseSensitive, boolean wholeWord,
			boolean regEx) {
		// Tabs are expanded exactly as in the find methods. This keeps returned indices in the
		// same coordinates as selectedWordStart and selectedWordEnd.
		text = text.replace("\t", "    "); // tab-size = 4 spaces
		if (!wholeWord && !regEx) {
			return text.indexOf(textToSearch);
		}
		if (!regEx) {
			// Plain text is quoted so regex metacharacters match literally.
			textToSearch = "\\b" + Pattern.quote(textToSearch) + "\\b";
		} else if (wholeWord) {
			// Both branches are the same. Case for regular expressions is handled by the compile
			// flag below.
			if (caseSensitive) {
				textToSearch = "\\b" + textToSearch + "\\b";
			} else {
				textToSearch = "\\b" + textToSearch + "\\b";
			}
		}
		Pattern pattern;
		if (regEx) {
			if (caseSensitive) {
				pattern = Pattern.compile(textToSearch);
			} else {
				pattern = Pattern.compile(textToSearch, Pattern.CASE_INSENSITIVE);
			}
		} else {
			// No case flag is used here. For plain text, callers upper-case both the text and the
			// search string instead.
			pattern = Pattern.compile(textToSearch);
		}
	    Matcher matcher = pattern.matcher(text);
        boolean found = matcher.find();
        if (!found) {
            return -1;
        } else {
            return matcher.start();
        }
	}
	
	/**
	 * @param text The whole text where to search in
	 * @param textToSearch The text to find
	 * @param caseSensitive
	 * @param wholeWord Include \b to mark the word-boundaries, only if regEx == false.
	 * 			If regEx == true and wholeWord == true, simply add \b around the search string to treat it as word.
	 * @param regEx The textToSearch is a regular expression
	 * @return index of the letter where the last match was found, -1 of not found.
	 */
	private static int lastIndexOfRegEx(String text, String textToSearch, boolean caseSensitive, boolean wholeWord,
			boolean regEx) {
		text = text.replace("\t", "    "); // tab-size = 4 spaces
		if (!wholeWord && !regEx) {
			return text.lastIndexOf(textToSearch);
		}
		if (!regEx) {
			textToSearch = "\\b" + Pattern.quote(textToSearch) + "\\b";
		} else if (wholeWord) {
			if (caseSensitive) {
				textToSearch = "\\b" + textToSearch + "\\b";
			} else {
				textToSearch = "\\b" + textToSearch + "\\b";
			}
		}
		Pattern pattern;
		if (regEx) {
			if (caseSensitive) {
				pattern = Pattern.compile(textToSearch);
			} else {
				pattern = Pattern.compile(textToSearch, Pattern.CASE_INSENSITIVE);
			}
		} else {
			pattern = Pattern.compile(textToSearch);
		}
		int index = -1;
	    Matcher matcher = pattern.matcher(text);
		// Matches are non-overlapping, so searching "aa" in "aaa" returns 0, not 1.
		while (matcher.find()) {
			index = matcher.start();
		}
        return index;
	}
	
	/**
	 * Finds the previous line that contains textToFind and selects the line (but doesn't set its address)
	 * @param textToFind
	 * @param caseSensitive Whether textToFind is case-sensitive
	 * @param wrap Whether to continue from the end if not found up to the beginning
	 * @param wholeWord whether the text is placed in word-boundaries (="hi" matches "hi" but not "highlight")
	 * @param regEx whether the textToFind is a regular expression
	 * @return the message, empty message on success
	 */
	private String findPrev(String textToFind, boolean caseSensitive, boolean wrap, boolean wholeWord,
			boolean regEx) {
		try {
			if (isWordSelected()) {
				String text = table.getModel().getValueAt(table.getSelectedRow(), 1).toString();
				text = text.replace("\t", "    "); // tab-size = 4 spaces
				// Only text left of the selected word is searched, so repeated searches move
				// leftwards.
				text = text.substring(0, selectedWordStart);
				if (!caseSensitive && !regEx) {
					text = text.toUpperCase();
					textToFind = textToFind.toUpperCase();
				}
				int index = lastIndexOfRegEx(text, textToFind, caseSensitive, wholeWord, regEx);
				// found before the selected word on the same line
				if (index >= 0) {
					createNavigationAnchor();
					selectWordAt(table.getSelectedRow(), index);
					scrollSelectedWordToVisible();
					return "";
				}
			}
			// starting from the current caret line
			if (findPrev(textToFind, caseSensitive, wholeWord, regEx, table.getSelectedRow())) {
				// found
				return "";
			} else if (!wrap || !findPrev(textToFind, caseSensitive, wholeWord, regEx, table.getRowCount() - 1)) {
				// not found
				return "Not Found";
			} else {
				// found after wrapping around to the last line
				return "Wrapped search";
			}
		} catch (PatternSyntaxException e) {
			// An invalid regular expression is reported as the message instead of being thrown.
			return e.getMessage();
		}
	}
	
	/**
	 * Finds the previous line that contains textToFind and selects the line (but doesn't
	 * set its address)
	 * 
	 * @param textToFind
	 * @param caseSensitive Whether textToFind is case-sensitive
	 * @param wholeWord Whether the text is placed in word-boundaries (="hi" matches "hi" but not "highlight")
	 * @param regEx Whether the textToFind is a regular expression
	 * @param atRowStart the row to start searching backwards from
	 * @return true, if found.
	 */
	private boolean findPrev(String textToFind, boolean caseSensitive, boolean wholeWord, boolean regEx, int atRowStart) {
		int index;
		if (!caseSensitive && !regEx) {
			textToFind = textToFind.toUpperCase();
		}
		int selRow = table.getSelectedRow();
		for (int i = atRowStart; i >= 0; i--) {
			String address = table.getModel().getValueAt(i, 0).toString();
			String text = table.getModel().getValueAt(i, 1).toString();
			text = text.replace("\t", "    "); // tab-size = 4 spaces
			if (i == selRow && isWordSelected()) {
				// on the selected line only search before the selected word
				text = text.substring(0, selectedWordStart);
			}
			if (!caseSensitive && !regEx) {
				address = address.toUpperCase();
				text = text.toUpperCase();
			}
			// A match in the address column also counts, but the word selection is always made in
			// the text column.
			index = indexOfRegEx(address, textToFind, caseSensitive, wholeWord, regEx);
			if (index >= 0 || (index = indexOfRegEx(text, textToFind, caseSensitive, wholeWord, regEx)) >= 0) {
				createNavigationAnchor();
				index = lastIndexOfRegEx(text, textToFind, caseSensitive, wholeWord, regEx);
				while (index >= 0) {
					selectWordAt(i, index);
					// If no word ends up selected at this match on the current row, the next
					// earlier match is tried.
					if (i == selRow && !isWordSelected()) {
						// no word selected at this match, try an earlier one
						text = text.substring(0, index);
						index = lastIndexOfRegEx(text, textToFind, caseSensitive, wholeWord, regEx);
					} else {
						scrollSelectedWordToVisible();
						return true;
					}
				}
				// The row matched only in its address, or no word could be selected, so the row is
				// selected without a word. On the current row the search moves on upwards instead.
				if (i != selRow) {
					selectWordAt(i, -1);
					scrollSelectedWordToVisible();
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Finds the next line that contains textToFind and selects the line (but doesn't
	 * set its address)
	 * @param textToFind
	 * @param caseSensitive Whether textToFind is case-sensitive
	 * @param wrap Whether to search from the beginning if not found to the end
	 * @param wholeWord whether the text is placed in word-boundaries (="hi" matches "hi" but not "highlight")
	 * @param regEx whether the textToFind is a regular expression
	 * @param addressChange whether the search includes the selected word itself, without creating a navigation anchor
	 * @return the message, empty message on success
	 */
	private String findNext(String textToFind, boolean caseSensitive, boolean wrap, boolean wholeWord,
			boolean regEx, boolean addressChange) {
		try {
			if (isWordSelected()) {
				// search the rest of the selected line first
				String text = table.getModel().getValueAt(table.getSelectedRow(), 1).toString();
				text = text.replace("\t", "    "); // tab-size = 4 spaces
				// With addressChange the selected word itself is searched again. Otherwise the
				// search starts after it.
				text = text.substring(addressChange ? selectedWordStart : selectedWordEnd);
				if (!caseSensitive && !regEx) {
					text = text.toUpperCase();
					textToFind = textToFind.toUpperCase();
				}
				int index = indexOfRegEx(text, textToFind, caseSensitive, wholeWord, regEx);
				if (index >= 0) {
					if (!addressChange) {
						createNavigationAnchor();
					}
					// The index is relative to the substring, so its start offset is added back.
					selectWordAt(table.getSelectedRow(), (addressChange ? selectedWordStart : selectedWordEnd) + index);
					scrollSelectedWordToVisible();
					return "";
				}
			}
			// With addressChange the search starts on the current row, otherwise on the next row.
			if (findNext(textToFind, caseSensitive, wholeWord, regEx, addressChange,
					table.getSelectedRow() + (addressChange ? 0 : 1))) {
				// found
				return "";
			} else if (!wrap || !findNext(textToFind, caseSensitive, wholeWord, regEx, addressChange, 0)) {
				// not found
				return "Not Found";
			} else {
				// found after wrapping around to the first line
				return "Wrapped search";
			}
		} catch (PatternSyntaxException e) {
			return e.getMessage();
		}
	}

	private boolean findNext(String text, boolean matchCase, boolean matchWord, boolean regEx, boolean ignoreNavigation, final int startRow) {
		if (!matchCase && !regEx) {
			text = text.toUpperCase();
		}
		int row = startRow;
		String label;
		while (true) {
			if (row < table.getRowCount()) {
				String address = table.getModel().getValueAt(row, 0).toString();
				label = table.getModel().getValueAt(row, 1).toString();
				if (!matchCase && !regEx) {
					address = address.toUpperCase();
					label = label.toUpperCase();
				}
				if (indexOfRegEx(address, text, matchCase, matchWord, regEx) >= 0 || indexOfRegEx(label, text, matchCase, matchWord, regEx) >= 0) {
					break;
				}
			} else {
				return false;
			}
			++row;
		}
		if (!ignoreNavigation) {
			createNavigationAnchor();
		}
		selectWordAt(row, indexOfRegEx(label, text, matchCase, matchWord, regEx));
		scrollSelectedWordToVisible();
		return true;
	}

	/**
	 * Update the table based on the disassembler output.
	 *
	 * @param lines new line information
	 */
	void updateRows(List<Z80Disassembler.SourceLine> lines) {
		tablePortRows.clear();
		tableRAMrows.clear();
		tableSRAMrows.clear();
		boolean ramMap = false;
		boolean ports = false;
		boolean readingData = false;
		int nextRAM = 0;
		boolean isSRAM = false;
		int index = 0;
		int beginIndex = Z80Disassembler.findBeginningOfDisassembly(lines);
		for (Z80Disassembler.SourceLine line : lines) {
			boolean begun = index >= beginIndex;
			String text = line.toString();
			if (line.getAddress() >= 0) {
				if (begun) {
					// After the first addressed line past the beginning, header parsing of RAM and
					// port definitions stops for all later lines.
					ramMap = true;
				}
				// Every byte of the line maps to its row; a line at 0x0100 with size 3 fills
				// entries 0x0100 to 0x0102.
				Arrays.fill(tableRows, line.getAddress(), line.getAddress() + line.getSize(), index);
			} else if (begun && !ramMap) {
				if (text.startsWith(".enum") || text.startsWith("\tmap") || (text.startsWith("SECTION") && text.contains("RAM"))) {
					String[] spl = text.split("\\s+");
					if (spl.length == 3) {
						try {
							if (text.charAt(0) == '.') {
								// The second token minus its first character is read as hex.
								nextRAM = Integer.parseInt(spl[1].substring(1), 16);
							} else if (text.charAt(0) == '\t') {
								// The leading tab makes the first token empty, so spl[2] is the
								// operand after map; its first two characters are skipped before
								// reading hex.
								nextRAM = Integer.parseInt(spl[2].substring(2), 16);
							} else {
								int bp = spl[2].indexOf('[');
								if (bp > 0) { // if -1 then 0, we don't want that
									// For `SECTION "vars" WRAM0[$C000]`, '[' is at 5 and the text
									// between "[$" and "]" gives 0xC000.
									nextRAM = Integer.parseInt(spl[2].substring(bp + 2, spl[2].length() - 1), 16);
								}
							}

							readingData = true;
							// The block's first address decides whether all its entries go to the
							// SRAM or the RAM map.
							isSRAM = !systemDebugger.isRAMaddress(nextRAM);
						} catch (NumberFormatException ex) {
							// DO NOTHING
						}
					}
				} else if (".ende".equals(text)) {
					readingData = false;
				} else if (text.length() > 0 && text.charAt(0) == ';') { // Comments
					// A comment line mentioning Ports starts port mode; any other comment ends
					// both port and data mode.
					if (text.contains("Ports")) {
						ports = true;
						readingData = false;
					} else {
						ports = false;
						readingData = false;
					}
				} else if (readingData) {
					try {
						String[] spl = text.split("\\s+");
						int length = 0;
						if (spl.length >= 2) {
							// db takes 1 byte, dw 2, dsb its count in hex after '$' or in decimal,
							// and a "#0x" token its hex length.
							if ("db".equals(spl[1])) {
								length = 1;
							} else if ("dw".equals(spl[1])) {
								length = 2;
							} else if (spl.length >= 3 && "dsb".equals(spl[1])) {
								if (spl[2].charAt(0) == '$') {
									length = Integer.parseInt(spl[2].substring(1), 16);
								} else {
									length = Integer.parseInt(spl[2]);
								}
							} else if (spl[1].startsWith("#0x")) {
								length = Integer.parseInt(spl[1].substring("#0x".length()), 16);
							}
						}
						// Unrecognised lines keep length 0, add nothing and leave nextRAM
						// unchanged; recognised ones map consecutive addresses to this row.
						if (isSRAM) {
							while (length-- > 0) {
								tableSRAMrows.put(nextRAM++, index);
							}
						} else {
							while (length-- > 0) {
								tableRAMrows.put(nextRAM++, index);
							}
						}
					} catch (NumberFormatException ex) {
						ex.printStackTrace();
					}
				} else if (ports && (text.startsWith(".define") || StringUtilities.containsIgnoreCase(text, "EQU"))) {
					String[] spl = text.split("\\s+");
					if (spl.length == 3 && spl[2].length() > 1) {
						try {
							// For `.define PORT $BE`, the third token minus its first character
							// gives 0xBE.
							int address = Integer.parseInt(spl[2].substring(1), 16);
							tablePortRows.put(address, index);
						} catch (NumberFormatException ex) {
							// DO NOTHING
						}
					}
				}
			}
			index++;
		}
		this.lines = lines;
		table.invalidate();
		// Row indices change with the rebuild, so stored navigation positions are dropped.
		backwardStack.clear();
		forwardStack.clear();
		labels.clear();
		outlineDirty = true;
	}

	private void repaintRow(final int row) {
		Rectangle cellRect = table.getCellRect(row, 0, false);
		cellRect.width = table.getWidth();
		table.repaint(cellRect);
		ruler.repaint(cellRect);
	}

	void update() {
		final boolean isSuspended = systemDebugger.isSuspended();
		if (isSuspended && !wasSuspended) {
			suspended();
		}
		wasSuspended = isSuspended;
		// The row of the previous address is repainted before the address is replaced.
		if (address >= 0 && address < tableRows.length) {
			repaintRow(tableRows[address]);
		}
		address = systemDebugger.getAddress();
		ensureIsDisassembled(address);
		SwingUtilities.invokeLater(UPDATE_RUNNABLE);
	}
	@Override
	public void reset() {
		currentLabel = null;
		Arrays.fill(stackLabels, null);
		ProfilerWindow.reset();
		// Treating reset as suspended keeps the next update from running the suspend handling.
		wasSuspended = true;
	}

	private static boolean isTailCall(final int address, final int prevAddress) {
		return DAPDebugger.isTailCall(address, prevAddress);
	}

	@Override
	public void changeOccurred(boolean isSuspended) {
		final int address = systemDebugger.getAddress();
		if (!isSuspended) {
			ensureIsDisassembled(address);
			if (currentLabel != null && prevAddress >= 0 && prevAddress < memory.length) {
				final int opcode = memory[prevAddress];
				// 0xE9 is JP (HL); jumping to the most recently popped return address counts as
				// returning from the current procedure.
				if (opcode == 0xE9 && !poppedReturnAddresses.isEmpty() && poppedReturnAddresses.get(poppedReturnAddresses.size() - 1) == address) {
					procedureExited(currentLabel);
					poppedStackLabels.clear();
					poppedReturnAddresses.clear();
				} else if ((opcode == 0xE9 && currentLabel.equals(getStackLabel(systemDebugger.getSP()))) || (opcode == 0xC3 && isTailCall(address, prevAddress))) {
					ProfilerWindow.tailCall();
					currentLabel = null;
				}
			}
			if (currentLabel == null) {
				if (address < 0) {
					// When PC-1 is an interrupt address, the label is built from PC-1 instead of
					// PC.
					int pcAddress = systemDebugger.isInterruptAddress(systemDebugger.getPC() - 1) ? (systemDebugger.getPC() - 1) : systemDebugger.getPC();
					int mapAddress = systemDebugger.mapAddress(pcAddress);
					if (systemDebugger.isRAMaddress(pcAddress)) {
						currentLabel = String.format(properties.getProperty("DisassemblerFormatRAMlabel"), mapAddress);
					} else if (systemDebugger.isSRAMaddress(pcAddress)) {
						currentLabel = String.format(properties.getProperty("DisassemblerFormatSRAMlabel"), mapAddress);
					} else {
						currentLabel = String.format("_UNKNOWN_%04X_", pcAddress);
					}
				} else {
					currentLabel = getLabel(address);
				}
				if (interruptJustTaken && currentLabel == null) {
					currentLabel = String.format("_INTERRUPT_%04X_", systemDebugger.isInterruptAddress(systemDebugger.getPC() - 1) ? (systemDebugger.getPC() - 1) : systemDebugger.getPC());
				}
				if (currentLabel != null) {
					procedureEntered(currentLabel);
				}
				// The interrupt flag applies only to the first label chosen after the interrupt.
				interruptJustTaken = false;
			}
			prevAddress = address;
		}
		ProfilerWindow.update(address, isSuspended);
		if (isSuspended) {
			update();
		} else {
			if (TracerWindow.isTracing()) {
				updateTracerWindow(address);
			}
		}
	}

	private void suspended() {
		if (!disableBringToTopUponSuspend && Boolean.parseBoolean(properties.getProperty("DebuggerBringToTopUponSuspend"))) {
			toTop();
		}
	}


	int getCurrentLineNumber() {
		final int currentAddress = systemDebugger.getAddress();
		final SourceMap sm = Z80Disassembler.getSourceMap();
		if (sm != null && getCurrentFile() != null) {
			return sm.getLineNumberROM(currentAddress);
		}
		if (currentAddress >= 0 && currentAddress < tableRows.length) {
			return tableRows[currentAddress];
		}
		return -1;
	}

	File getCurrentFile() {
		final SourceMap sm = Z80Disassembler.getSourceMap();
		if (sm != null) {
			return sm.getFileROM(systemDebugger.getAddress());
		}
		return null;
	}


	/**
	 * Return list of stacklabels, with the current label at the back and the deepest at the front.
	 *
	 * @return stacklabels
	 */
	final Deque<String> getCurrentStackLabels() {
		Deque<String> list = new ArrayDeque<>();
		final int stackEnd = systemDebugger.getStackStart() + systemDebugger.getStackLength();
		for (int address = systemDebugger.getSP(); address < stackEnd; address++) {
			String label = getStackLabel(address);
			if (label != null) {
				// Scanning upward from SP and pushing to the front leaves the innermost label at
				// the back.
				list.push(label);
			}
		}
		// With no label on the stack, the current label alone is reported.
		if (list.isEmpty() && currentLabel != null) {
			list.push(currentLabel);
		}
		return list;
	}

	/**
	 * Return the stack frames, with the current frame at the back and the deepest at the front.
	 *
	 * @return stack frames
	 */
	final Deque<StackFrame> getCurrentStackFrames() {
		Deque<StackFrame> list = new ArrayDeque<>();
		final int stackEnd = systemDebugger.getStackStart() + systemDebugger.getStackLength();
		int labelPosition = systemDebugger.getSP(); //starting with SP
		int frameStart = -1;
		for (int address = systemDebugger.getSP(); address < stackEnd; address++) {
			String label = getStackLabel(address);
			if (label != null) {
				// frameStart still holds the call site taken from the previous labelled slot,
				// which lies inside this frame's procedure; the innermost frame gets -1.
				list.push(new DebugStackFrame(label, frameStart, address, labelPosition));
				labelPosition = address;
				int stackSource = systemDebugger.getStackSource(address);
				if (stackSource >= 0) {
					// Defaults to one past the last register index, meaning the value came from no
					// named register.
					int sourceIndex = systemDebugger.getRegisterNames().length;
					if (stackSource > 0) {
						Z80Instruction instruction = getInstruction(stackSource);
						if (instruction != null && (instruction.getOpCode() & 0xCF) == 0xC5) {
							// PUSH so use the RegisterNames index of the register pushed
							// with a DD/FD prefix the HL slot refers to IX or IY
							int hlIndex;
							if (instruction.getPrefix() != 0) {
								// The prefix selects the register index: 0xDD >> 5 is 6 and 0xFD
								// >> 5 is 7, and masking with 0x05 gives 4 for DD and 5 for FD.
								hlIndex = (instruction.getPrefix() >> 5) & 0x05;
							} else {
								hlIndex = 2;
							}
							// Bits 4-5 of PUSH give the pair: C5→0, D5→1, E5→2, F5→3; only 2, the
							// HL slot, is replaced by the prefixed index.
							sourceIndex = instruction.getOpCode() >> 4 & 0x03;
							if (sourceIndex == 2) {
								sourceIndex = hlIndex;
							}
						} else if (instruction != null && instruction.getOpCode() == 0xE3) {
							// EX (SP),HL or, with a prefix, EX (SP),IX/IY
							sourceIndex = 2;
							if (instruction.getPrefix() > 0) {
								sourceIndex = (instruction.getPrefix() >> 5) & 0x05;
							}
						} else if (instruction != null && instruction.isCall()) {
							sourceIndex = systemDebugger.indexOfPC();
						}
					}
					if (sourceIndex == systemDebugger.indexOfPC() || getStackLabel(address) != null) {
						// The return address is stored little-endian, so bytes 0x34 at address and
						// 0x12 at address+1 give 0x1234.
						frameStart = systemDebugger.mapToRomAddress(systemDebugger.getByte(address + 1) << 8 | systemDebugger.getByte(address));
						// The return address points past the call, so one byte earlier lands
						// inside the calling instruction's line.
						Z80Disassembler.SourceLine sl = getSourceLine(frameStart - 1);
						if (sl != null) {
							frameStart = sl.getAddress();
							// frame start is pointing to the instruction that pushes the PC
							// walk back to the nearest address that maps to a source file
							SourceMap sm = Z80Disassembler.getSourceMap();
							if (sm != null) {
								// Stops at -1 if no address at or below the start maps to a file.
								while (frameStart >= 0 && sm.getFileROM(frameStart) == null) {
									frameStart--;
								}
							}
						}
					}
				}
			}
		}
		if (list.isEmpty() && currentLabel != null) {
			list.push(new DebugStackFrame(currentLabel, frameStart, labelPosition, labelPosition));
		}
		return list;
	}

	/**
	 * Checks for the SDCC frame pointer setup at the given address:
	 * " push ix" = DD E5
	 * " ld ix, #0x0000" = DD 21 00 00
	 * " add ix, sp" = DD 39
	 *
	 * @param address start address in memory
	 * @return whether the sequence is found
	 */
	final boolean isSDCCsaveFramePointer(final int address) {
		// All eight bytes of the sequence must lie inside memory.
		if (address + 7 < memory.length
				&& memory[address] == 0xDD
				&& memory[address + 1] == 0xE5
				&& memory[address + 2] == 0xDD
				&& memory[address + 3] == 0x21
				&& memory[address + 4] == 0
				&& memory[address + 5] == 0
				&& memory[address + 6] == 0xDD
				&& memory[address + 7] == 0x39) {
			return true;
		} else {
			return false;
		}
	}


	private final void procedureEntered(final String currentLabel2) {
		setStackLabel(systemDebugger.getSP(), currentLabel2);
		// Leftover labels below SP would otherwise be read as frames after later pushes.
		setStackLabel(systemDebugger.getSP() - 1, null); // clear a stale label just below the stack pointer
		if (systemDebugger.isCartridgeEnabled()) {
			ProfilerWindow.procedureEntered(currentLabel2);
		}
	}

	private final static void procedureExited(String lastLabel) {
		ProfilerWindow.procedureExited(lastLabel);

	}

	private final void setStackLabel(int address, String newLabel) {
		if (address >= 0) {
			// Negative addresses are ignored since Java's % would give a negative index.
			stackLabels[address % stackLabels.length] = newLabel;
		}
	}

	private final void removeStackLabel(int address) {
		if (address >= 0) {
			stackLabels[address % stackLabels.length] = null;
		}
	}

	/**
	 * Expects a non-negative address.
	 */
	private final String getStackLabel(int address) {
		return stackLabels[address % stackLabels.length];
	}

	private final void ensureIsDisassembled(final int address) {
		// Disassemble code as it is executed
		if (updatingDisassembly || address < 0 || Z80Disassembler.isCode(address) || !Emulicious.isRunning()) {
			return;
		}
		updatingDisassembly = true;
		// The selection is saved as an address because row indices change when rows are rebuilt.
		int oldSelAddr = getSelectedAddress();
		int pcAddress = systemDebugger.isInterruptAddress(address) ? (systemDebugger.getPC() - 1) : systemDebugger.getPC();
		if (systemDebugger.mapToRomAddress(pcAddress) >= 0
				&& Z80Disassembler.setCode(lines, memory, systemDebugger.getRamRomMap(), pcAddress, systemDebugger.getBank0(), systemDebugger.getBank1(), systemDebugger.getBank2(), systemDebugger.isSRAMenabled(), systemDebugger.getSRAMbank(), getLoadedSymbols(), portNames, sectionProvider)) {
			updateRows(lines);
			systemDebugger.recreateInvalidBreakpoints();
			setSelectedAddress(oldSelAddr);
		}
		systemDebugger.handleDataExecution(pcAddress);
		updatingDisassembly = false;
	}

	private final void updateTracerWindow(final int address) {
		if (systemDebugger.isROMaddress(systemDebugger.getPC()) && address >= 0) {
			Z80Disassembler.SourceLine sl = lines.get(tableRows[address]);
			if (sl.getInstruction() != null) {
				String code = sl.toString();
				if (code.indexOf(';') >= 1) {
					// Requires ';' at index 1 or more; the character just before the comment is
					// cut as well.
					code = code.substring(0, code.indexOf(';') - 1);
				}

				TracerWindow.append(address, address, true, false, false, code, sl.getInstruction()
						.isBranch(),
						systemDebugger.getRegValues());
			} else {

				Z80Instruction instr = Z80Disassembler.disassemble(memory, address);
				if (instr != null) {
					TracerWindow.append(address, address, true, false, false, "\t" + instr.toString(), instr.isBranch(),
							systemDebugger.getRegValues());
				} else {
					TracerWindow.append(address, "Failed to disassemble code at " + Integer.toHexString(address));
				}
			}

		} else if (systemDebugger.isRAMaddress(systemDebugger.getPC())) {
			Z80Instruction instr = Z80Disassembler.disassemble(systemDebugger.getRAM(), systemDebugger.mapAddress(
					systemDebugger.getPC()));
			if (instr != null) {
				TracerWindow.append(systemDebugger.getPC(), address, false, true, false, "\t" + instr.toString(), instr.isBranch(), systemDebugger.getRegValues());
			} else {
				TracerWindow.append(address, "Failed to disassemble code in RAM at " + Integer.toHexString(
						systemDebugger.getPC()));
			}
		} else if (systemDebugger.isSRAMaddress(systemDebugger.getPC())) {
			Z80Instruction instr = Z80Disassembler.disassemble(systemDebugger.getSRAM(), systemDebugger.getPC() & 0x1FFF);
			if (instr != null) {
				TracerWindow.append(systemDebugger.getPC(), address, false, false, true, "\t" + instr.toString(),
						instr.isBranch(), systemDebugger.getRegValues());
			} else {
				TracerWindow.append(address, "Failed to disassemble code in SRAM at " + Integer.toHexString(
						systemDebugger.getPC()));
			}
		} else {
			// Neither ROM, RAM nor SRAM: read the instruction bytes through the bus
			int useAddress = systemDebugger.isInterruptAddress(systemDebugger.getPC() - 1) ? (systemDebugger.getPC() - 1) : systemDebugger.getPC();
			// Four bytes cover the longest Z80 instruction.
			int[] dummyData = new int[4];
			for (int cnt = 0; cnt < dummyData.length; cnt++) {
				dummyData[cnt] = systemDebugger.getByte(useAddress + cnt);
			}
			Z80Instruction instr = Z80Disassembler.disassemble(dummyData, 0);
			TracerWindow.append(useAddress, address, false, false, false, "\t" + instr.toString(), instr.isBranch(), systemDebugger.getRegValues());
		}
	}

	@Override
	public void memoryChanged(int address) {
		// The queue is accessed only under its own lock; each change restarts the timer.
		synchronized (updatedMemory) {
			updatedMemory.add(address);
		}
		updateMemoryTimer.restart();
	}

	@Override
	public void stackReadOccurred(int address) {
		String label = getStackLabel(address);
		if (label != null) {
			// A RET, or an unknown instruction, ends every procedure whose return address was
			// popped earlier, and this one too. Any other read, such as POP, only remembers the
			// label and address so a later JP (HL) or push of that address can restore the frame.
			final Z80Instruction i = getInstruction(systemDebugger.mapAddress(systemDebugger.getPrevPC()));
			if (i == null || i.isRet()) {
				for (String poppedLabel : poppedStackLabels) {
					procedureExited(poppedLabel);
				}
				procedureExited(label);
				poppedStackLabels.clear();
				poppedReturnAddresses.clear();
			} else {
				Integer poppedAddress = systemDebugger.getByte(address + 1) << 8 | systemDebugger.getByte(address);
				if (!poppedReturnAddresses.contains(poppedAddress)) {
					poppedStackLabels.add(label);
					poppedReturnAddresses.add(poppedAddress);
				}
			}
		}
		// Every read clears the slot, so a label never outlives its return address on the stack.
		removeStackLabel(address);
		prevSP = address;
	}

	@Override
	public void stackWriteOccurred(int address, int source) {
		// A write more than one byte above the previous SP means the stack moved without a
		// matching push; EX (SP),HL (0xE3) writes in place and is exempt.
		if (prevSP != 0 && address - prevSP > 1) {
			Z80Instruction instr = getInstruction(systemDebugger.mapAddress(systemDebugger.getPrevPC()));
			if (instr == null || instr.getOpCode() != 0xE3) {
				ProfilerWindow.resync();
			}
		}
		if (!poppedStackLabels.isEmpty()) {
			// Pushing back a popped return address moves its label to the new slot; source 0 makes
			// getCurrentStackFrames skip the instruction lookup for that slot.
			int poppedAddressIndex = poppedReturnAddresses.indexOf(systemDebugger.mapAddress(source));
			if (poppedAddressIndex >= 0) {
				setStackLabel(address, poppedStackLabels.get(poppedAddressIndex));
				systemDebugger.setStackSource(address, 0);
				poppedStackLabels.remove(poppedAddressIndex);
				poppedReturnAddresses.remove(poppedAddressIndex);
			}
		}
		final Z80Instruction instr = getInstruction(systemDebugger.getStackSource(address));
		// Clearing the label makes the next changeOccurred enter the called procedure.
		if (instr != null && instr.isCall()) {
			currentLabel = null;
		}
		prevSP = address;
	}

	@Override
	public void interruptTaken(int address) {
		currentLabel = null;
		interruptJustTaken = true;
		TracerWindow.append(false);
		swapPoppedValues();
	}

	@Override
	public void interruptExited() {
		TracerWindow.append(true);
		swapPoppedValues();
	}

	/**
	 * Interrupt entry and exit each swap in the other pair of lists, so pops inside a handler
	 * never mix with those pending in the interrupted code.
	 */
	private void swapPoppedValues() {
		List<String> tempStr = exPoppedStackLabels;
		List<Integer> tempInt = exPoppedReturnAddresses;
		exPoppedStackLabels = poppedStackLabels;
		exPoppedReturnAddresses = poppedReturnAddresses;
		poppedStackLabels = tempStr;
		poppedReturnAddresses = tempInt;
	}

	@Override
	public void frameFinished() {
		cpuUsage.add(systemDebugger.getCpuUsage());
		RAMWatchWindow.update();
		RAMSearchWindow.update();
		if (testCaseExecutor != null) {
			testCaseExecutor.frameFinished();
		}
	}

	@Override
	public void breakpointHit(int address, String readWrite) {
		TracerWindow.append(address, readWrite);
	}

	@Override
	public void breakpointHitCleared() {
	}

	@Override
	public void breakpointsCleared() {
		repaintRuler();
	}

	public static boolean equalsComponent(Component c) {
		if (debugger == null) {
			return false;
		}
		if (debugger.equals(c)) {
			return true;
		}
		if (c != null) {
			c = c.getParent();
			while (c != null) {
				if (debugger.equals(c)) {
					return true;
				}
				c = c.getParent();
			}
		}
		return false;
	}

	public static boolean isSuspended() {
		if (debugger != null) {
			if (debugger.systemDebugger.isSuspended()) {
				return true;
			}
		}
		return false;
	}

	public static void toTop() {
		if (debugger != null) {
			debugger.toFront();
		}
	}

    /**
     * Memory is only changed while the emulation is suspended. A running system is paused for the
     * update and resumed afterwards, while one that was already suspended stays suspended.
     */
    public static void patchApplied(IPS ips) {
        if (debugger != null) {
            if (debugger.systemDebugger.isSuspended()) {
                debugger.memoryUpdated(ips.getAffectedLocations());
            } else {
                debugger.systemDebugger.suspend();
                debugger.memoryUpdated(ips.getAffectedLocations());
                debugger.systemDebugger.resume(null);
            }
        }
    }

    private void memoryUpdated(final int[] addresses) {
        // Without a readable source file the listing comes from the disassembly and is patched in
        // place. With a source file, the update is left to the assembly reread timer.
        if (sourceFile == null || !sourceFile.exists()) {
            // Capture the view position before the rows are rebuilt, so it can be restored once
            // the row layout changes.
            final int visibleAddress = getVisibleAddress();
            final int selectedAddress = getSelectedAddress();

            final RamRomMap map = systemDebugger.getRamRomMap();

            boolean updated = false;
            for (int address : addresses) {
                try {
                    if (Z80Disassembler.updateLines(lines, memory, map, address,
                            getLoadedSymbols(), portNames, sectionProvider)) {
                        updated = true;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    updated = true;
                }
            }
            if (updated) {
                updateRows(lines);
                updateOutline(determineSections);
                // This must run after updateRows, because the selection and scroll position are
                // looked up against the new rows.
                setSelectedAddress(selectedAddress, false, false);
                scrollToVisible(visibleAddress);
                repaint();
            }
            // The plotter is refreshed after every patch on this path, even when no line changed.
            PlotterWindow.update();
        } else {
            updateReadAssemblyTimer.restart();
        }
    }

    /**
     * Little endian: the low byte is at address and the high byte at address + 1. For example,
     * 0x34 then 0x12 reads as 0x1234. Address + 1 must be inside memory, and entries are combined
     * without masking.
     */
    private final int READ_WORD(int address) {
        return ((memory[address + 1] << 8) | memory[address]);
    }

    public static LabelProvider getLabelProvider() {
        return labelProvider;
    }

    public static LabelProvider getLabelProviderRAM() {
        return labelProviderRAM;
    }

    public static LabelProvider getLabelProviderSRAM() {
        return labelProviderSRAM;
    }

    int getLabelAddress(String label) {
        // The first symbol registered under the name wins. If there is none, the memory scan below
        // finds the lowest address carrying the label, and -1 means it was not found anywhere.
        List<Symbols.Symbol> symbols = getSymbols().get(label);
        Symbols.Symbol symbol = symbols != null ? symbols.get(0) : null;
        if (symbol != null) {
            return getSymbolAddress(symbol);
        }
        for (int i = 0; i < memory.length; i++) {
            List<String> labels = labelProvider.getLabels(i);
            if (labels != null) {
                for (String l : labels) {
                    if (label.equals(l)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    int getSymbolAddress(Symbols.Symbol symbol) {
        // RAM addresses are never banked, so they are returned as they are.
        if (systemDebugger.isRAMaddress(symbol.getAddress())) {
            return symbol.getAddress();
        }
        // A bank 0 symbol keeps its plain address only when the label provider has that same label
        // there. Otherwise it falls through to the bank arithmetic below.
        if (symbol.getBank() == 0) {
            List<String> labels = labelProvider.getLabels(symbol.getAddress());
            if (labels != null) {
                for (String label : labels) {
                    if (symbol.getLabel().equals(label)) {
                        return symbol.getAddress();
                    }
                }
            }
        }
        // A negative bank means the address is used unchanged.
        if (symbol.getBank() < 0) {
            return symbol.getAddress();
        }
        // Banked symbols map to a flat offset of 0x4000-byte banks, using only the low 14 bits of
        // the address. For example, bank 2 with address 0x4123 gives 0x8000 + 0x0123 = 0x8123.
        return symbol.getBank() * 0x4000 + (symbol.getAddress() & 0x3FFF);
    }

    /**
     * Anonymous labels are rejected, so only named labels across all of memory are listed.
     */
    List<String> getAllLabels() {
        return LabelProviderUtilities.getAllLabels(getLabelProvider(), memory.length,
                AnonymousLabelRejector.getInstance());
    }

    String romAddressToString(int address) {
        // When the offsets setting is on, the raw offset is shown instead of the system's own
        // address form.
        if (Boolean.parseBoolean(properties.getProperty("DebuggerDisplayOffsets"))) {
            return String.format(getAddressFormat(), address);
        } else {
            return systemDebugger.romAddressToString(address);
        }
    }

    String ramAddressToString(int address) {
        return systemDebugger.ramAddressToString(address);
    }

    /**
     * Priority order: breakpoints and watchpoints, then the current line, then the execution
     * trace, then coverage. Null means no highlight.
     */
    private Color getHightlightingColor(int address, boolean ramAddress) {
        // breakpoints/watchpoints
        if (ramAddress && getRAMbreakpoint(address) != null) {
            return Color.GREEN;
        }
        if (!ramAddress) {
            Breakpoint breakpoint = getROMbreakpoint(address);
            // A watchpoint shows green and a breakpoint red. The check order matters if Watchpoint
            // is a kind of Breakpoint.
            if (breakpoint instanceof Watchpoint) {
                return Color.GREEN;
            } else if (breakpoint != null) {
                return Color.RED;
            }
        }

        // The current line is highlighted only in ROM. The initial value of -2 matches no address.
        if (!ramAddress && address == this.address) {
            if (highlighting && highlighter != null) {
                return highlighter.getCurrentLineBackground();
            } else {
                return Color.CYAN;
            }
        }

        // The trace is only coloured while the system is suspended and the setting is on.
        // parseBoolean treats a missing property as false.
        if (!ramAddress && systemDebugger.isSuspended() && Boolean.parseBoolean(properties.getProperty("DebuggerHighlightTrace"))) {
            CyclicIntBuffer trace = getTrace();
            int pos = trace.indexOf(address);
            int size = trace.size();
            if (pos >= 0) {
                // Scales the trace position onto the 98 cached colours, 0 to 97. For example, with
                // 50 entries, position 0 maps to 0 and position 49 maps to 49 * 97 / 49 = 97.
                int index = pos * (COLORS_TRACE.length - 1) / (size - 1);
                return getColorTrace(index);
            }
        }

        if (Boolean.parseBoolean(properties.getProperty("DebuggerShowCoverage"))) {
            return getCoverageColor(address, ramAddress);
        }

        return null;
    }

    static Color getColorTrace(int index) {
        Color color = COLORS_TRACE[index];
        if (color != null) {
            return color;
        } else {
            // Cyan whose alpha falls by one per index, from 0x80 at index 0 to 0x1F at index 97
            // (0x8000FFFF - 0x61000000 = 0x1F00FFFF). Since index stays below 0x80, the
            // subtraction only touches the alpha byte.
            COLORS_TRACE[index] = new Color(0x8000FFFF - (index << 24), true);
            return COLORS_TRACE[index];
        }
    }

    /**
     * Results are filled lazily and kept for reuse. The value is masked first, so 0x12345 yields
     * "2345" and negative values wrap.
     */
    static String getHexStringWord(int value) {
        value &= 0xFFFF;
        String hexString = HEX_STRINGS_WORD[value];
        if (hexString != null) {
            return hexString;
        } else {
            HEX_STRINGS_WORD[value] = String.format("%04X", value);
            return HEX_STRINGS_WORD[value];
        }
    }

    static String getHexStringByte(int value) {
        value &= 0xFF;
        String hexString = HEX_STRINGS_BYTE[value];
        if (hexString != null) {
            return hexString;
        } else {
            // The byte form is the last two digits of the word form. For example, 0x0A gives
            // "000A" and then "0A".
            HEX_STRINGS_BYTE[value] = getHexStringWord(value).substring(2);
            return HEX_STRINGS_BYTE[value];
        }
    }

    /**
     * The static colour lookups return null, meaning no highlight, while no debugger is open.
     */
    public static Color getBackgroundROM(int address) {
        if (debugger == null) {
            return null;
        }
        return debugger.getHightlightingColor(address, false);
    }

    public static Color getBackgroundRAM(int address) {
        if (debugger == null) {
            return null;
        }
        return debugger.getHightlightingColor(address, true);
    }

    public static Color getBackgroundVRAM(int address) {
        if (debugger == null) {
            return null;
        }
        Breakpoint breakpoint = debugger.getVRAMbreakpoint(address);
        return breakpoint != null ? Color.GREEN : null;
    }

    public static Color getBackgroundSRAM(int address) {
        if (debugger == null) {
            return null;
        }
        Breakpoint breakpoint = debugger.getSRAMbreakpoint(address);
        return breakpoint != null ? Color.GREEN : null;
    }

    public static Color getBackgroundAdditionalMemoryModel(String model, int address) {
        if (debugger == null) {
            return null;
        }
        Breakpoint breakpoint = debugger.getMemoryLocationBreakpoint(model, address);
        return breakpoint != null ? Color.GREEN : null;
    }

    private JPopupMenu getPopupMenuROM(int start, int end) {
        // The menu actions capture this array, so Plot works on the memory as it was when the menu
        // was built.
        final int[] memory = this.memory;

        JPopupMenu menuPopup = new JPopupMenu();
        // A negative start gives an empty menu.
        if (start >= 0) {
            // An address with no decoded instruction is treated as data, so it offers plotting and
            // a watchpoint instead of a breakpoint.
            if (getInstruction(start) == null) {
                MenuItem menuItem = new MenuItem("Plot Selected Data");
                menuPopup.add(menuItem);
                menuItem.setAction(new AbstractAction(menuItem.getText()) {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        PlotterWindow.open(Debugger.this, memory, start, end, false);
                    }
                });
                menuPopup.addSeparator();
                menuItem = new MenuItem("Toggle Watchpoint");
                menuPopup.add(menuItem);
                menuItem.setAction(new AbstractAction(menuItem.getText()) {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        // The range length is inclusive of both ends. For example, start 0x100 and
                        // end 0x103 give 4.
                        toggleROMbreakpoint(start, end - start + 1);
                    }
                });
                menuItem.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
            } else {
                MenuItem menuItem = new MenuItem("Toggle Breakpoint");
                menuPopup.add(menuItem);
                menuItem.setAction(new AbstractAction(menuItem.getText()) {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        toggleROMbreakpoint(start, end - start + 1);
                    }
                });
                menuItem.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
                // The breakpoint at start is read once here. The enable toggle and the properties
                // item both act on this object, and they are disabled when it is null.
                Breakpoint breakpoint = getROMbreakpoint(start);
                menuItem = new MenuItem((breakpoint != null && breakpoint.isEnabled() ? "Disable" : "Enable") + " Breakpoint");
                menuPopup.add(menuItem);
                menuItem.setAction(new AbstractAction(menuItem.getText()) {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        // This guard repeats the disabled state of the item, so a stray action
                        // does nothing.
                        if (breakpoint == null) {
                            return;
                        }
                        breakpoint.setEnabled(!breakpoint.isEnabled());
                        repaintRuler();
                        BreakpointWindow.update();
                    }
                });
                menuItem.setEnabled(breakpoint != null);
                menuItem = new MenuItem("Breakpoint Properties...");
                menuPopup.add(menuItem);
                menuItem.setAction(new AbstractAction(menuItem.getText()) {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        openBreakpointWindow();
                        BreakpointWindow.selectBreakpoint(breakpoint);
                    }
                });
                menuItem.setEnabled(breakpoint != null);
            }
            menuPopup.addSeparator();
            MenuItem menuItem = new MenuItem("Select in Debugger");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    setSelectedAddress(start);
                }
            });
        }
        return menuPopup;
    }

    private JPopupMenu getPopupMenuRAM(int start, int end) {
        JPopupMenu menuPopup = new JPopupMenu();
        if (start >= 0) {
            MenuItem menuItem = new MenuItem("Toggle Watchpoint");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    toggleRAMbreakpoint(start, end - start + 1);
                }
            });
            menuItem.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
            Breakpoint breakpoint = getRAMbreakpoint(start);
            menuItem = new MenuItem((breakpoint != null && breakpoint.isEnabled() ? "Disable" : "Enable") + " Watchpoint");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    if (breakpoint == null) {
                        return;
                    }
                    breakpoint.setEnabled(!breakpoint.isEnabled());
                    repaintRuler();
                    BreakpointWindow.update();
                }
            });
            menuItem.setEnabled(breakpoint != null);
            menuItem = new MenuItem("Watchpoint Properties...");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    openBreakpointWindow();
                    BreakpointWindow.selectBreakpoint(breakpoint);
                }
            });
            menuItem.setEnabled(breakpoint != null);
            menuPopup.addSeparator();
            menuItem = new MenuItem("Watch");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    if (start < 0) {
                        RAMWatchWindow.open(Debugger.this, asExpression(getSelectedRamAddress()).wrapInRead(), false);
                    } else {
                        // ORs 0xC000 into the offset. For example, 0x0123 becomes 0xC123.
                        RAMWatchWindow.open(Debugger.this, asExpression(0xC000 | start).wrapInRead(), false);
                    }
                }
            });
            menuItem.setAccelerator(keySettings.getKeyStroke("Watch"));
            menuPopup.addSeparator();
            menuItem = new MenuItem("Select in Debugger");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    setSelectedRAMaddress(start);
                }
            });
            // Selection only works for a labelled RAM address that already has a row in the RAM
            // table.
            menuItem.setEnabled(labelProviderRAM.hasLabel(start) && tableRAMrows.containsKey(start));
        }
        return menuPopup;
    }

    private JPopupMenu getPopupMenuVRAM(int start, int end) {
        JPopupMenu menuPopup = new JPopupMenu();
        if (start >= 0) {
            MenuItem menuItem = new MenuItem("Toggle Watchpoint");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    toggleVRAMbreakpoint(start, end - start + 1);
                }
            });
            menuItem.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
            Breakpoint breakpoint = getVRAMbreakpoint(start);
            menuItem = new MenuItem((breakpoint != null && breakpoint.isEnabled() ? "Disable" : "Enable") + " Watchpoint");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    if (breakpoint == null) {
                        return;
                    }
                    breakpoint.setEnabled(!breakpoint.isEnabled());
                    repaintRuler();
                    BreakpointWindow.update();
                }
            });
            menuItem.setEnabled(breakpoint != null);
            menuItem = new MenuItem("Watchpoint Properties...");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    openBreakpointWindow();
                    BreakpointWindow.selectBreakpoint(breakpoint);
                }
            });
            menuItem.setEnabled(breakpoint != null);
        }
        return menuPopup;
    }

    private JPopupMenu getPopupMenuSRAM(int start, int end) {
        JPopupMenu menuPopup = new JPopupMenu();
        if (start >= 0) {
            MenuItem menuItem = new MenuItem("Toggle Watchpoint");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    toggleSRAMbreakpoint(start, end - start + 1);
                }
            });
            menuItem.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
            Breakpoint breakpoint = getSRAMbreakpoint(start);
            menuItem = new MenuItem((breakpoint != null && breakpoint.isEnabled() ? "Disable" : "Enable") + " Watchpoint");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    if (breakpoint == null) {
                        return;
                    }
                    breakpoint.setEnabled(!breakpoint.isEnabled());
                    repaintRuler();
                    BreakpointWindow.update();
                }
            });
            menuItem.setEnabled(breakpoint != null);
            menuItem = new MenuItem("Watchpoint Properties...");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    openBreakpointWindow();
                    BreakpointWindow.selectBreakpoint(breakpoint);
                }
            });
            menuItem.setEnabled(breakpoint != null);
        }
        return menuPopup;
    }

    private JPopupMenu getPopupMenuMemoryLocation(String model, int start, int end) {
        JPopupMenu menuPopup = new JPopupMenu();
        if (start >= 0) {
            MenuItem menuItem = new MenuItem("Toggle Watchpoint");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    toggleMemoryLocationBreakpoint(model, start, end - start + 1);
                }
            });
            menuItem.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
            Breakpoint breakpoint = getMemoryLocationBreakpoint(model, start);
            menuItem = new MenuItem((breakpoint != null && breakpoint.isEnabled() ? "Disable" : "Enable") + " Watchpoint");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    if (breakpoint == null) {
                        return;
                    }
                    breakpoint.setEnabled(!breakpoint.isEnabled());
                    repaintRuler();
                    BreakpointWindow.update();
                }
            });
            menuItem.setEnabled(breakpoint != null);
            menuItem = new MenuItem("Watchpoint Properties...");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    openBreakpointWindow();
                    BreakpointWindow.selectBreakpoint(breakpoint);
                }
            });
            menuItem.setEnabled(breakpoint != null);
        }
        return menuPopup;
    }

    /**
     * Does nothing while no debugger is open.
     */
    public static void updateKeys() {
        if (debugger != null) {
            debugger.doUpdateKeys();
        }
    }
	
	/**
	 * Rebinds every debugger shortcut from keySettings. Menu actions go through updateMenuKey so
	 * their "When" setting decides menu versus global binding.
	 */
	private void doUpdateKeys() {
		table.getInputMap().put(keySettings.getKeyStroke("ProfileFromLine"), "profileFromLine");
		table.getInputMap().put(keySettings.getKeyStroke("ProfileToNextLine"), "profileToNextLine");
		table.getInputMap().put(keySettings.getKeyStroke("TraceFromLine"), "traceFromLine");
		// These three set the accelerator directly and ignore their "When" property. They can
		// never become global actions.
		menuItemSaveAs.setAccelerator(keySettings.getKeyStroke("SaveAs"));
		menuItemLoadSymbols.setAccelerator(keySettings.getKeyStroke("LoadSymbols"));
		menuItemReloadSymbols.setAccelerator(keySettings.getKeyStroke("ReloadSymbols"));
		
		updateMenuKey(menuItemGoTo, "GoTo");
		updateMenuKey(menuItemGotoCurrentInstruction, "GoToCurrentInstruction");
		updateMenuKey(menuItemGoToDestination, "GoToDestination");
		updateMenuKey(menuItemReferenceHierarchy, "OpenReferenceHierarchy");
		updateMenuKey(menuItemSelectInMemoryEditor, "SelectInMemoryEditor");
		updateMenuKey(menuItemWatch, "Watch");
		updateMenuKey(menuItemFind, "Find");
		updateMenuKey(menuItemPrevAddress, "GoToPrevAddress");
		updateMenuKey(menuItemNextAddress, "GoToNextAddress");
		updateMenuKey(menuItemBack, "NavigateBack");
		updateMenuKey(menuItemForward, "NavigateForward");
		
		updateMenuKey(menuItemResume, "Resume");
		updateMenuKey(menuItemSuspend, "Suspend");
		updateMenuKey(menuItemStepInto, "StepInto");
		updateMenuKey(menuItemStepOver, "StepOver");
		updateMenuKey(menuItemStepReturn, "StepReturn");
		updateMenuKey(menuItemAdvanceFrame, "AdvanceFrame");
		updateMenuKey(menuItemRunToLine, "RunToLine");
		updateMenuKey(menuItemUndo, "Undo");
		updateMenuKey(menuItemRedo, "Redo");
		updateMenuKey(menuItemJumpToLine, "JumpToLine");
		updateMenuKey(menuItemToggleBreakpoint, "ToggleBreakpoint");
		
		updateMenuKey(menuItemBreakpoints, "OpenBreakpointsWindow");
		updateMenuKey(menuItemTracer, "OpenTracerWindow");
		updateMenuKey(menuItemProfiler, "OpenProfilerWindow");
		updateMenuKey(menuItemCoverage, "OpenCoverageWindow");
		updateMenuKey(menuItemPlotter, "OpenPlotterWindow");
		updateMenuKey(menuItemRamWatch, "OpenRamWatchWindow");
		updateMenuKey(menuItemRamSearch, "OpenRamSearchWindow");
	}
	
	// "When": 0 = menu accelerator only, 1 = global action only, 2 = both
	private final void updateMenuKey(MenuItem item, String action) {
		// Drops the global binding for the item's current accelerator before the new stroke is
		// bound. Without this, a key changed in the settings would still trigger the action
		// through its old stroke.
		Emulicious.removeAction(item.getAccelerator());
		KeyStroke k = keySettings.getKeyStroke(action);
		// Integer.parseInt throws NumberFormatException if the "When" property was never written.
		// So loadDefaultKeySettings must have run for every action passed here. A value other than
		// 0, 1 or 2 leaves the key unbound in both places.
		int when = Integer.parseInt(properties.getProperty("DebuggerKeys" + action + "When"));
		if (when == 0 ||  when == 2) {
			item.setAccelerator(k);
		}
		if (when == 1 ||  when == 2) {
			Emulicious.addAction(action, k, item.getAction());
		}
	}
	
	/**
	 * Writes every default unconditionally, overwriting any stroke or "When" value already stored
	 * for these actions. Each action name here must match the name used in doUpdateKeys and
	 * getKeyCategories.
	 */
	public static void loadDefaultKeySettings(Properties properties) {
		// The prefix must stay "DebuggerKeys", because updateMenuKey reads "DebuggerKeys" + action
		// + "When" from the same properties.
		PropertyBasedKeySettings keySettings = new PropertyBasedKeySettings(properties, "DebuggerKeys");		
		loadDefaultKeySetting(properties, keySettings, "SaveAs", KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "LoadSymbols", KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "ReloadSymbols", KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		// Run controls default to 2, so they work both as menu accelerators and as global actions.
		// Resume is plain F8, while AdvanceFrame is F8 with the menu shortcut modifier.
		loadDefaultKeySetting(properties, keySettings, "Resume", KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), 2);
		loadDefaultKeySetting(properties, keySettings, "Suspend", KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), 2);
		loadDefaultKeySetting(properties, keySettings, "StepInto", KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), 2);
		loadDefaultKeySetting(properties, keySettings, "StepOver", KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), 2);
		loadDefaultKeySetting(properties, keySettings, "StepReturn", KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), 2);		
		loadDefaultKeySetting(properties, keySettings, "AdvanceFrame", KeyStroke.getKeyStroke(KeyEvent.VK_F8, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), 2);
		loadDefaultKeySetting(properties, keySettings, "RunToLine", KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "Undo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "Redo", KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "JumpToLine", KeyStroke.getKeyStroke(KeyEvent.VK_J, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "ToggleBreakpoint", KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_DOWN_MASK));
		
		loadDefaultKeySetting(properties, keySettings, "GoTo", KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "GoToCurrentInstruction", KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
		loadDefaultKeySetting(properties, keySettings, "GoToDestination", KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
		loadDefaultKeySetting(properties, keySettings, "OpenReferenceHierarchy", KeyStroke.getKeyStroke(KeyEvent.VK_H, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.ALT_DOWN_MASK));
		loadDefaultKeySetting(properties, keySettings, "SelectInMemoryEditor", KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.ALT_DOWN_MASK));
		loadDefaultKeySetting(properties, keySettings, "Watch", KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.ALT_DOWN_MASK));		
		loadDefaultKeySetting(properties, keySettings, "Find", KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "GoToPrevAddress", KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "GoToNextAddress", KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "NavigateBack", KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_DOWN_MASK));
		loadDefaultKeySetting(properties, keySettings, "NavigateForward", KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.ALT_DOWN_MASK));
		
		loadDefaultKeySetting(properties, keySettings, "OpenBreakpointsWindow", KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "OpenTracerWindow", KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "OpenProfilerWindow", KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "OpenCoverageWindow", KeyStroke.getKeyStroke(KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "OpenPlotterWindow", KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "OpenRamWatchWindow", KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		loadDefaultKeySetting(properties, keySettings, "OpenRamSearchWindow", KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		// These three are bound on the table's input map in doUpdateKeys, not through
		// updateMenuKey. Their "When" value of 0 is written but never read.
		loadDefaultKeySetting(properties, keySettings, "ProfileFromLine", KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.ALT_DOWN_MASK));
		loadDefaultKeySetting(properties, keySettings, "ProfileToNextLine", KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));
		loadDefaultKeySetting(properties, keySettings, "TraceFromLine", KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.ALT_DOWN_MASK));
	}
	
	/**
	 * Defaults to 0, so the key is bound only as a menu accelerator.
	 */
	private static void loadDefaultKeySetting(Properties properties, KeySettings keySettings, String action, KeyStroke k) {
		loadDefaultKeySetting(properties, keySettings, action, k, 0);
	}
	
	private static void loadDefaultKeySetting(Properties properties, KeySettings keySettings, String action, KeyStroke k, int when) {
		keySettings.setKeyStroke(action, k);
		properties.setProperty("DebuggerKeys" + action + "When", Integer.toString(when));
	}
	

	/**
	 * Groups action names for the key settings. A new action needs an entry here as well as a
	 * default in loadDefaultKeySettings and a binding in doUpdateKeys.
	 */
	public static Map<String, String> getKeyCategories() {
		Map<String, String> result = new HashMap<String, String>();
		
		result.put("SaveAs", "File");
		result.put("LoadSymbols", "File");
		result.put("ReloadSymbols", "File");
		
		result.put("Resume", "Run");
		result.put("Suspend", "Run");
		result.put("StepInto", "Run");
		result.put("StepOver", "Run");
		result.put("StepReturn", "Run");
		result.put("AdvanceFrame", "Run");
		result.put("RunToLine", "Run");
		result.put("Undo", "Run");
		result.put("Redo", "Run");
		result.put("JumpToLine", "Run");
		result.put("ToggleBreakpoint", "Run");
		
		result.put("GoTo", "Navigate");
		result.put("GoToCurrentInstruction", "Navigate");
		result.put("GoToDestination", "Navigate");
		result.put("OpenReferenceHierarchy", "Navigate");
		result.put("SelectInMemoryEditor", "Navigate");
		result.put("Watch", "Navigate");
		result.put("Find", "Navigate");
		result.put("GoToPrevAddress", "Navigate");
		result.put("GoToNextAddress", "Navigate");
		result.put("NavigateBack", "Navigate");
		result.put("NavigateForward", "Navigate");
		
		result.put("OpenBreakpointsWindow", "Debugger Tools");
		result.put("OpenTracerWindow", "Debugger Tools");
		result.put("OpenProfilerWindow", "Debugger Tools");
		result.put("OpenCoverageWindow", "Debugger Tools");
		result.put("OpenPlotterWindow", "Debugger Tools");
		result.put("OpenRamWatchWindow", "Debugger Tools");
		result.put("OpenRamSearchWindow", "Debugger Tools");
		
		result.put("ProfileFromLine", "Debugger");
		result.put("ProfileToNextLine", "Debugger");
		result.put("TraceFromLine", "Debugger");
		
		return result;
	}

	/**
	 * Does nothing while no debugger exists, so callers need not check first.
	 */
	public static void showPopupMenuROM(int address, int bank, Component component, Point relativeTo) {
		if (debugger != null) {
			debugger.getPopupMenuROM(address, bank).show(component, relativeTo.x, relativeTo.y);
		}
	}

	public static void showPopupMenuRAM(int address, int bank, Component component, Point relativeTo) {
		if (debugger != null) {
			debugger.getPopupMenuRAM(address, bank).show(component, relativeTo.x, relativeTo.y);
		}
	}

	public static void showPopupMenuVRAM(int address, int bank, Component component, Point relativeTo) {
		if (debugger != null) {
			debugger.getPopupMenuVRAM(address, bank).show(component, relativeTo.x, relativeTo.y);
		}
	}

	public static void showPopupMenuSRAM(int address, int bank, Component component, Point relativeTo) {
		if (debugger != null) {
			debugger.getPopupMenuSRAM(address, bank).show(component, relativeTo.x, relativeTo.y);
		}
	}

	public static void showPopupMenuMemoryLocation(String memory, int address, int bank, Component component, Point relativeTo) {
		if (debugger != null) {
			debugger.getPopupMenuMemoryLocation(memory, address, bank).show(component, relativeTo.x, relativeTo.y);
		}
	}

	public static void open(JFrame owner, SystemDebugger debugger, int[] memory, boolean openWindows) {
		open(owner, debugger, memory, -1, openWindows);
	}

	public static void open(JFrame owner, SystemDebugger systemDebugger, int[] memory, int selectedAddress) {
		open(owner, systemDebugger, memory, selectedAddress, false);
	}

	/**
	 * The dialog is built only once, while the static field is null. Later calls reuse it and
	 * never restore tool windows again. Restoring happens only on first creation, when openWindows
	 * is set and not in DAP debugging.
	 */
	private static void open(JFrame owner, SystemDebugger systemDebugger, int[] memory, int selectedAddress, boolean openWindows) {
		if (Debugger.debugger == null) {
			Debugger.debugger = new Debugger(owner, systemDebugger, memory);
			// Runs only after the new instance is stored in the static field.
			Emulicious.updateKeys();

			if (openWindows && !dapDebugging)  {
				// Boolean.parseBoolean returns false for a missing property, so a window with no
				// stored "Window...Open" entry stays closed.
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + TracerWindow.class.getSimpleName() + "Open"))) {
					TracerWindow.open(Debugger.debugger, systemDebugger, openWindows);
				}
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + BreakpointWindow.class.getSimpleName() + "Open"))) {
					openBreakpointWindow(openWindows);
				}
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + ProfilerWindow.class.getSimpleName() + "Open"))) {
					ProfilerWindow.open(Debugger.debugger, Debugger.debugger.prfFile, openWindows);
				}
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + CoverageWindow.class.getSimpleName() + "Open"))) {
					CoverageWindow.open(Debugger.debugger, openWindows);
				}
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + RAMSearchWindow.class.getSimpleName() + "Open"))) {
					RAMSearchWindow.open(Debugger.debugger, openWindows);
				}
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + PlotterWindow.class.getSimpleName() + "Open"))) {
					PlotterWindow.open(Debugger.debugger, memory, openWindows);
				}
				if (Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + RAMWatchWindow.class.getSimpleName() + "Open"))) {
					RAMWatchWindow.open(Debugger.debugger, openWindows);
				}

				// With openWindows set, the dialog is shown only after the tool windows were
				// restored. Under DAP debugging it is not made visible at all here.
				Debugger.debugger.setVisible(true);
			}
		}
		
		// With openWindows false, the dialog is shown on every call, including when it already
		// exists.
		if (!openWindows) {
			Debugger.debugger.setVisible(true);
		}

		// A negative address, such as the -1 passed by the openWindows overload, leaves the
		// current selection untouched.
		if (selectedAddress >= 0) {
			Debugger.debugger.setSelectedAddress(selectedAddress);
		}
	}

	/**
	 * Each collection is cleared before its field is dropped. After this the instance is unusable:
	 * the maps, stacks, labels and symbols are null. tableRows becomes an empty array rather than
	 * null.
	 */
	private void cleanUp() {
		removeSymbolFileChangeWatcher();
		// Compared by identity, not by contents. The shared placeholder is a fixed-size
		// Arrays.asList view, so calling clear() on it would throw UnsupportedOperationException;
		// only a list produced by disassembly is cleared.
		if (lines != DISASSEMBLING) {
			lines.clear();
		}
		lines = DISASSEMBLING;
		memory = null;
		tableRows = new int[0];
		tablePortRows = null;
		tableRAMrows = null;
		tableSRAMrows = null;
		backwardStack.clear();
		backwardStack = null;
		forwardStack.clear();
		forwardStack = null;
		labels.clear();
		labels = null;
		sectionProvider = null;
		symbols.clear();
		symbols = null;
		// Clearing Collections.emptyList() removes nothing and does not throw, so this works
		// whether or not symbols were loaded.
		ramSymbols.clear();
		ramSymbols = Collections.emptyList();
		// Only a request to the JVM; collection is not guaranteed to run here.
		System.gc();
	}

	class DisassemblerCellRenderer extends DefaultTableCellRenderer {

		private final util.map.HashMap<String> ADDRESS_STRINGS = new util.map.HashMap<>();
		private final int digits;
		private boolean prevDisplayOffsets;

		DisassemblerCellRenderer() {
			// Count the hex digits needed for the highest memory index. For example, 0x10000 bytes
			// gives 0xFFFF and 4 digits, and 0x400000 bytes gives 6 digits. A memory of one byte
			// gives 0 digits and an empty address.
			int i = memory.length - 1;
			int d = 0;
			while (i > 0) {
				i = i / 16;
				d++;
			}
			this.digits = d;
		}

		private String getAddressString(int address) {
			boolean displayOffsets = Boolean.parseBoolean(properties.getProperty("DebuggerDisplayOffsets"));

			// Cached strings depend on this setting, so the whole cache is dropped whenever it
			// flips.
			if (displayOffsets != prevDisplayOffsets) {
				prevDisplayOffsets = displayOffsets;
				ADDRESS_STRINGS.clear();
			}
			String string = ADDRESS_STRINGS.get(address);
			if (string == null) {
				if (displayOffsets) {
					string = "";
					int a = address;
					int d = digits;
					// Digits are built from the low end in groups of 4, 2 and finally 1. For
					// example, 0x12345 with 5 digits gives "2345", then "1", making "12345".
					while (d > 0) {
						if (d >= 4) {
							string = getHexStringWord(a & 0xFFFF) + string;
							a = a >> 16;
							d -= 4;
						} else if (d >= 2) {
							string = getHexStringByte(a & 0xFF) + string;
							a = a >> 8;
							d -= 2;
						} else {
							// Only reached with exactly one digit left, so the address is not
							// shifted again.
							string = getHexStringByte(a & 0xF).substring(1) + string;
							d--;
						}
					}
				} else {
					string = systemDebugger.romAddressToString(address);
				}
				// The cache stores the padded form, so the two spaces on each side are added only
				// once per address.
				ADDRESS_STRINGS.put(address, string = "  " + string + "  ");
			}
			return string;
		}

		private void showCoverage(Component comp, int row) {
			Color color = getCoverageColor(row);
			if (color != null) {
				comp.setBackground(color);
			}
		}

		private void highlightSelectedWord(JLabel label, boolean highlightEnabled) {
			String selectedText = label.getText();
			String ltext = "";
			if (highlightEnabled && highlighter != null) {
				// copy leading tags unchanged
				while (!selectedText.isEmpty() && '<' == selectedText.charAt(0)) {
					ltext += selectedText.substring(0, selectedText.indexOf('>') + 1);
					selectedText = selectedText.substring(selectedText.indexOf('>') + 1);
				}
				// advance to the selection start; an entity counts as one character, tags count as none
				int pos = 0;
				// Stops once no tag remains in the text. Any rest of the distance is left to the
				// end-of-selection step.
				while (pos < selectedWordStart && selectedText.indexOf('<') >= 0) {
					// indexOf returns -1 when the character is absent, and "& 0xFFFF" turns that
					// into 65535, so a missing '&' or '<' never wins the min.
					int l = Math.min(selectedWordStart - pos, Math.min(selectedText.indexOf('&') & 0xFFFF, selectedText.indexOf('<') & 0xFFFF));
					pos += l;
					ltext += selectedText.substring(0, l);
					selectedText = selectedText.substring(l);
					while (!selectedText.isEmpty() && ('&' == selectedText.charAt(0) || '<' == selectedText.charAt(0))) {
						if ('&' == selectedText.charAt(0)) {
							ltext += selectedText.substring(0, selectedText.indexOf(';') + 1);
							selectedText = selectedText.substring(selectedText.indexOf(';') + 1);
							pos++;
						} else if ('<' == selectedText.charAt(0)) {
							ltext += selectedText.substring(0, selectedText.indexOf('>') + 1);
							selectedText = selectedText.substring(selectedText.indexOf('>') + 1);
						}
					}
				}
			} else {
				// Without highlighting, spaces become &nbsp; so the HTML label keeps the column
				// alignment.
				ltext = selectedText.substring(0, selectedWordStart).replace(" ", "&nbsp;");
				selectedText = selectedText.substring(selectedWordStart).replace(" ", "&nbsp;");
			}

			// the selection ends at the next tag at the latest
			int l = Math.min(selectedWordEnd - selectedWordStart, selectedText.indexOf('<') & 0xFFFF);
			String rtext = "";
			// If the selection runs past the text, nothing is marked, but the text is still
			// wrapped in html below.
			if (l <= selectedText.length()) {
				rtext = selectedText.substring(l);
				selectedText = selectedText.substring(0, l);
				selectedText = "<font color =\"white\" style=\"background-color:blue\">" + selectedText + "</font>";
				selectedText = ltext + selectedText + rtext;
			}
			if (!selectedText.startsWith("<html>")) {
				selectedText = "<html>" + selectedText + "</html>";
			}
			label.setText(selectedText);
		}

		private void showDisplacement(Z80Instruction instruction, JLabel component) {
			if (!instruction.hasDisplacement()) {
				return;
			}
			String offsetString = "";
			// A zero displacement adds no offset text, so the note reads "ix = ..." style without
			// "+0".
			if ((instruction.getDisplacement() > 0)) {
				offsetString = "+" + Integer.toString(instruction.getDisplacement());
			} else if ((instruction.getDisplacement() < 0)) {
				offsetString = Integer.toString(instruction.getDisplacement());
			}
			// Wraps the effective address to 16 bits. For example, 0xFFF0 + 0x20 gives 0x0010. The
			// same index also picks the register name shown below.
			int offsetAddress = (systemDebugger.getRegisterValue((instruction.getPrefix() >> 5) & 5)
					+ instruction.getDisplacement()) & 0xFFFF;
			String text = null;
			if (systemDebugger.isRAMaddress(offsetAddress)) {
				text = getRamLabel(offsetAddress);
			} else if (systemDebugger.isROMaddress(offsetAddress)) {
				text = getLabel(offsetAddress);
			}
			if (text != null) {
				component
						.setText(component.getText() + "\t; " + systemDebugger.getRegisterNames()[(instruction.getPrefix() >> 5) & 5].toLowerCase() + offsetString + " = "
								+ text);
			} else {
				component
						.setText(component.getText() + "\t; " + systemDebugger.getRegisterNames()[(instruction.getPrefix() >> 5) & 5].toLowerCase() + offsetString + " = $"
								+ Integer.toHexString(offsetAddress).toUpperCase());
			}
		}

		/**
		 * Byte code is shown only for lines with an instruction. Bold with gray uses GRAY, and
		 * gray alone uses DARK_GRAY.
		 */
		private void showAddressAndByteCode(Z80Disassembler.SourceLine sourceLine, JLabel label) {
			boolean addresses = Boolean.parseBoolean(properties.getProperty("DebuggerShowAddresses"));
			if (sourceLine.getInstruction() != null && Boolean.parseBoolean(properties.getProperty("DebuggerShowByteCode"))) {
				if (Boolean.parseBoolean(properties.getProperty("DebuggerBoldAddressAndByteCode"))) {
					label.setFont(getFont().deriveFont(Font.BOLD));
					if (Boolean.parseBoolean(properties.getProperty("DebuggerGrayAddressAndByteCode"))) {
						label.setForeground(Color.GRAY);
					}
				} else if (Boolean.parseBoolean(properties.getProperty("DebuggerGrayAddressAndByteCode"))) {
					label.setForeground(Color.DARK_GRAY);
				}
				StringBuilder text = new StringBuilder();
				if (addresses) {
					text.append(getAddressString(sourceLine.getAddress()));
				}
				for (int ii = 0; ii < sourceLine.getSize(); ii++) {
					text.append(' ').append(getHexStringByte(memory[sourceLine.getAddress() + ii]));
				}
				text.append("  ");
				label.setText(text.toString());
			} else if (addresses) {
				if (Boolean.parseBoolean(properties.getProperty("DebuggerBoldAddressAndByteCode"))) {
					label.setFont(getFont().deriveFont(Font.BOLD));
					if (Boolean.parseBoolean(properties.getProperty("DebuggerGrayAddressAndByteCode"))) {
						label.setForeground(Color.GRAY);
					}
				} else if (Boolean.parseBoolean(properties.getProperty("DebuggerGrayAddressAndByteCode"))) {
					label.setForeground(Color.DARK_GRAY);
				}
				label.setText(getAddressString(sourceLine.getAddress()));
			}
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			JComponent c = comp instanceof JComponent ? (JComponent) comp : null;
			if (reduceSpacing && c != null) {
				c.setBorder(null);
			}
			// Rows whose column 1 holds no SourceLine keep the default rendering.
			if (!(table.getValueAt(row, 1) instanceof Z80Disassembler.SourceLine)) {
				return comp;
			}
			Z80Disassembler.SourceLine sl = (Z80Disassembler.SourceLine) table.getValueAt(row, 1);
			// Syntax colours apply only while the system is suspended, unless highlighting while
			// running is enabled.
			boolean highlightEnabled = highlighting && (highlightWhileRunning || systemDebugger.isSuspended());
			if (highlightEnabled && highlighter != null) {
				comp.setForeground(isSelected ? highlighter.getSelectionForeground() : table.getForeground());
				comp.setBackground(isSelected ? highlighter.getSelectionBackground() : table.getBackground());
			} else {
				comp.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
				comp.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			}
			if (sl == null) {
				return comp;
			}
			// The highlight address takes precedence over selection, current line, trace and
			// coverage colours.
			if (addressToHighlight == sl.getAddress()) {
				comp.setForeground(Color.BLACK);
				comp.setBackground(COLOR_HIGHLIGHT);
			} else if (!isSelected) {
				// The current address counts as this line if it falls anywhere within the
				// instruction's bytes.
				if (address >= sl.getAddress() && address < sl.getAddress() + sl.getSize()) {
					if (highlightEnabled && highlighter != null) {
						comp.setForeground(highlighter.getCurrentLineForeground());
						comp.setBackground(highlighter.getCurrentLineBackground());
					} else {
						comp.setBackground(Color.CYAN);
					}
				} else if (systemDebugger.isSuspended() && Boolean.parseBoolean(properties.getProperty("DebuggerHighlightTrace"))) {
					CyclicIntBuffer trace = getTrace();
					int index = trace.indexOf(sl.getAddress());
					int traceSize = trace.size();
					if (index >= 0) {
						// Scales the trace position onto the colour table. With 50 trace entries,
						// index 0 maps to 0 and index 49 maps to 97. A single entry divides by 1
						// and maps to 0.
						comp.setBackground(getColorTrace(index * (COLORS_TRACE.length - 1) / Math.max(traceSize - 1, 1)));
					} else if (Boolean.parseBoolean(properties.getProperty("DebuggerShowCoverage"))) {
						showCoverage(comp, row);
					}
				} else if (Boolean.parseBoolean(properties.getProperty("DebuggerShowCoverage"))) {
					showCoverage(comp, row);
				}
			}
			if (comp instanceof JLabel) {
				JLabel label = (JLabel) comp;
				// Code text goes to column 1 and above, and also to lines without an address.
				// Column 0 of addressed lines shows the address and byte code.
				if (column >= 1 || sl.getAddress() < 0) {
					if (value instanceof Z80Disassembler.SourceLine) {
						Z80Instruction instruction = ((Z80Disassembler.SourceLine) value).getInstruction();
						// Conditions and breakpoint messages are annotated only on lines starting
						// within 8 bytes from the current address, evaluated against the current
						// registers.
						if (sl.getAddress() >= address && sl.getAddress() - address < 8) {
							if (instruction != null && instruction.isConditional()) {
								if (highlightEnabled && highlighter != null) {
									label.setText(label.getText()
											+ (systemDebugger.isConditionMet(instruction.getCondition()) ? "\t; condition <font color=\"green\">met</font>"
													: "\t; condition <font color=\"red\">unmet</font>"));
								} else {
									label.setText(label.getText() + (systemDebugger.isConditionMet(instruction.getCondition()) ? "\t; condition met" : "\t; condition unmet"));
								}
							}
							if (address >= sl.getAddress() && address < sl.getAddress() + sl.getSize() && systemDebugger.isBreakpointHit()
									&& systemDebugger.getBreakpointMessage() != null) {
								if (highlightEnabled && highlighter != null) {
									label.setText(label.getText() + "\t; <font color=\"red\">" + systemDebugger.getBreakpointMessage() + "</font>");
								} else {
									label.setText(label.getText() + "\t; " + systemDebugger.getBreakpointMessage());
								}
							}
						}

						if (instruction != null && instruction.getPrefix() > 0) {
							showDisplacement(instruction, label);
						}
					}
					// Annotations are appended before highlighting so they pass through the
					// highlighter. Selection marking runs afterwards because it walks the tags
					// produced here.
					if (value instanceof Z80Disassembler.SourceLine && highlightEnabled && highlighter != null) {
						label.setText(highlighter.highlight(label.getText()));
					} else {
						label.setText(label.getText().replace("\t", "    "));
					}
					if (isSelected && isWordSelected()) {
						highlightSelectedWord(label, highlightEnabled);
					}
				} else {
					showAddressAndByteCode(sl, label);
				}
			}
			// Content wider than the column widens it. The exception is addressless lines outside
			// the code column, which get a tooltip instead.
			if (comp instanceof JComponent && comp.getPreferredSize().width > table.getColumnModel().getColumn(column).getWidth()) {
				if (sl.getAddress() < 0 && column != 1) {
					// lines without an address show their full text as a tooltip outside the code column
					((JComponent) comp).setToolTipText(value.toString());
				} else {
					resizeColumn(column, comp.getPreferredSize());
				}
			} else {
				((JComponent) comp).setToolTipText(null);
			}
			return comp;
		}
	}

	private class DebugStackFrame implements StackFrame {

		private final String name;
		private final int address;
		private final int begin;
		private final int end;

		DebugStackFrame(String name, int address, int begin, int end) {
			this.name = name;
			this.begin = begin;
			this.end = end;
			// A negative address means the frame belongs to the current address.
			this.address = address < 0 ? systemDebugger.getAddress() : address;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public int getBegin() {
			return begin;
		}

		@Override
		public int getEnd() {
			return end;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public int getAddress(int ii) {
			// Slot ii lies 2 bytes above end, so end is the lowest stack address of the frame.
			return getEnd() + ii * 2;
		}

		@Override
		public int getValue(int ii) {
			// Little-endian: the byte at +1 is the high byte. For example, 0x34 at end and 0x12 at
			// end+1 gives 0x1234.
			return systemDebugger.getByte(getEnd() + ii * 2 + 1) << 8 | systemDebugger.getByte(getEnd() + ii * 2);
		}

		@Override
		public int getSource(int ii) {
			// Returns -1 when the slot has no known source. It returns the register count when the
			// source instruction is not recognised.
			int register = -1;
			int registers = systemDebugger.getRegisterNames().length;
			int address = getAddress(ii);
			int stackSourceAddress = systemDebugger.getStackSource(address);
			if (stackSourceAddress >= 0) {
				register = registers;
				Z80Instruction instruction = getInstruction(stackSourceAddress);
				if (instruction != null) {
					// Bits 4 and 5 of a push opcode select the pair. Slot 2 is the HL pair.
					if ((instruction.getOpCode() & 0xCF) == 0xC5) {
						// push: the register pair comes from the opcode, a prefix replaces the HL slot
						int hlRegister = instruction.getPrefix() != 0 ? (instruction.getPrefix() >> 5) & 5 : 2;
						register = instruction.getOpCode() >> 4 & 3;
						if (register == 2) {
							register = hlRegister;
						}
					} else if (instruction.getOpCode() == 0xE3) {
						register = 2;
						if (instruction.getPrefix() > 0) {
							register = (instruction.getPrefix() >> 5) & 5;
						}
					} else if (instruction.isCall()) {
						register = systemDebugger.indexOfPC();
					}
				}
				// A labelled stack slot whose register is unknown is treated as a return address.
				if (getStackLabel(address) != null) {
					if (register >= registers) {
						register = systemDebugger.indexOfPC();
					}
				}
			}
			return register;
		}

		@Override
		public int size() {
			// Equal bounds mean an empty frame. Otherwise the count rounds up, so begin - end = 3
			// gives 2 slots.
			if (begin == end) {
				return 0;
			}
			return (begin - end - 1) / 2 + 1;
		}

		@Override
		public File getFile() {
			SourceMap sourceMap = Z80Disassembler.getSourceMap();
			if (sourceMap != null) {
				return sourceMap.getFileROM(address);
			}
			return null;
		}

		@Override
		public int getLineNumber() {
			SourceMap sourceMap = Z80Disassembler.getSourceMap();
			// Prefers the source map line, then the disassembly row for the address, else -1.
			if (sourceMap != null && getFile() != null) {
				return sourceMap.getLineNumberROM(address);
			}
			if (address >= 0 && address < tableRows.length) {
				return tableRows[address];
			}
			return -1;
		}
	}

	/**
	 * Saves the debugger state and closes the debugger and its tool windows.
	 */
	public static void close() {
		// Does nothing when no debugger is open.
		if (debugger != null) {
			// Disassembly is aborted before the state is written out.
			Z80Disassembler.abort();
			// write out breakpoints, coverage, profilers and expressions
			debugger.systemDebugger.saveBreakpoints(debugger.bpsFile);
			debugger.systemDebugger.saveCoverage(debugger.cvgFile);
			ProfilerWindow.saveProfilers(debugger.prfFile);
			debugger.saveExpressions(debugger.expFile);

			// Listeners and the key dispatcher are removed so the closing dialog receives no
			// further events.
			debugger.systemDebugger.removeSystemListener(debugger);
			debugger.systemDebugger.removeBreakpointListener(debugger);
			MemoryEditor.removeOutputListener(debugger.memoryEditorListener);
			BreakpointWindow.unregisterBreakpointListener(debugger.systemDebugger);
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(debugger.keyEventDispatcher);

			Emulicious.disableDebugger();

			// Layout is read while the dialog still exists, before dispose.
			Emulicious.getProperties().setProperty("OutlineWidth", debugger.horizontalSplitPaneWest.getDividerLocation() + "");
			Emulicious.getProperties().setProperty("StackWidth", debugger.horizontalSplitPaneEast.getDividerLocation() + "");
			Emulicious.getProperties().setProperty("Window" + debugger.getClass().getSimpleName() + "Open", debugger.isVisible() + "");
			Emulicious.getProperties().setProperty("Window" + debugger.getClass().getSimpleName() + "X", debugger.getX() + "");
			Emulicious.getProperties().setProperty("Window" + debugger.getClass().getSimpleName() + "Y", debugger.getY() + "");
			Emulicious.getProperties().setProperty("Window" + debugger.getClass().getSimpleName() + "Width", debugger.getWidth() + "");
			Emulicious.getProperties().setProperty("Window" + debugger.getClass().getSimpleName() + "Height", debugger.getHeight() + "");

			Emulicious.getProperties().setProperty("InterruptBreakpointEnabled", debugger.systemDebugger.isInterruptBreakpointEnabled() + "");
			Emulicious.getProperties().setProperty("InterruptBreakpointCondition", debugger.systemDebugger.getInterruptBreakpointCondition());
			Emulicious.getProperties().setProperty("UninitializedMemoryBreakpointEnabled", debugger.systemDebugger.isUninitializedMemoryBreakpointEnabled() + "");
			Emulicious.getProperties().setProperty("UninitializedMemoryBreakpointCondition", debugger.systemDebugger.getUninitializedMemoryBreakpointCondition());
			Emulicious.getProperties().setProperty("DataExecutionBreakpointEnabled", debugger.systemDebugger.isDataExecutionBreakpointEnabled() + "");
			Emulicious.getProperties().setProperty("DataExecutionBreakpointCondition", debugger.systemDebugger.getDataExecutionBreakpointCondition());

			if (findDialog != null) {
				findDialog.saveState(Emulicious.getProperties());
			}

			// Each window closes in its own try, so one failure does not keep the others open.
			try {
				TracerWindow.close();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			try {
				BreakpointWindow.close();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			try {
				ProfilerWindow.close();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			try {
				CoverageWindow.close();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			try {
				ReferenceHierarchyWindow.close();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			try {
				RAMSearchWindow.close();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			try {
				PlotterWindow.close();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			try {
				RAMWatchWindow.close();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}

			debugger.cleanUp();
			debugger.dispose();
			// Cleared last, so any later call to close() does nothing.
			debugger = null;

			// The DAP session is detached together with the debugger.
			dapDebugging = false;
			DAPDebugger.setDebugger(null, null);
		}
	}
	
	/**
	 * Table model that displays the disassembled code
	 */
	class DisassemblerTableModel extends DefaultTableModel {
		
		@Override
		public int getColumnCount() {
			
			return 2;
		}
		
		@Override
		public int getRowCount() {
			return lines.size();
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Rows outside the list return EMPTY_LINE, so a request for a row past the end of
			// lines gets a blank cell instead of an exception.
			if( rowIndex < 0 || rowIndex >= lines.size() )
				return Z80Disassembler.SourceLine.EMPTY_LINE;
			
			final Z80Disassembler.SourceLine line = lines.get(rowIndex);
			
			if( line == null )
				return Z80Disassembler.SourceLine.EMPTY_LINE;
			
			// A line is shown in only one column; the other column gets EMPTY_LINE. Disassembled
			// lines, and comments that lead to code, go in column 1. Everything else goes in
			// column 0.
			if( columnIndex != getLineColumn(line, rowIndex) )
				return Z80Disassembler.SourceLine.EMPTY_LINE;
			
			return line;
		}
		
		@Override
		public String getColumnName(int columnIndex) {
			
			return " ";
		}
		
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {

			return false;
		}
		
		private int getLineColumn(final Z80Disassembler.SourceLine line, final int rowIndex) {
			
			if( line.getAddress() >= 0 ) // this is a disassembler line, which belongs to the code column
				return 1;
			
			if( isCodeComment(rowIndex) )
				return 1;
			
			return 0;
		}
		
		/**
		 * This looks ahead past null lines and comment lines. The comment belongs to code only if
		 * the first other line has an address. A plain line or the end of the list gives false.
		 * Each skipped line adds one recursion level.
		 */
		private boolean isCodeComment(final int rowIndex) {

			if( rowIndex >= lines.size() )
				return false;
			
			final Z80Disassembler.SourceLine line = lines.get(rowIndex);
			
			if( line == null || isCommentLine(line) )
				return isCodeComment(rowIndex + 1);
			
			if( line.getAddress() >= 0 )
				return true;
			
			return false;
		}
		
		/**
		 * A comment line is one whose first character above a space is ';'. An empty or all-blank
		 * line is not a comment.
		 */
		private boolean isCommentLine(final Z80Disassembler.SourceLine line) {
			
			if( line == null )
				return false;
			
			final String s = line.toString();
			
			for( int i = 0; i < s.length(); i++ ) {
				final char c = s.charAt(i);
				
				if( c == ';' )
					return true;
				
				if( c > ' ' )
					return false;
			}
			
			return false;
		}
	}

	final class Expression {
	
		private final SystemDebugger systemDebugger;
		private final CharSequence expressionString;
		private final expressions.Expression expression;
		
		public Expression(final SystemDebugger systemDebugger, final CharSequence expression) throws ParseException {
			
			this.systemDebugger = systemDebugger;
			this.expressionString = expression;
			this.expression = new expressions.Expression(expression, SystemDebugger.getTokenizer());
		}
		
		public Expression(final SystemDebugger systemDebugger, final CharSequence expressionString, final expressions.Expression expression) {
			
			this.systemDebugger = systemDebugger;
			this.expressionString = expressionString;
			this.expression = expression;
		}
				
		/**
		 * Wraps the expression as memory read
		 * 
		 * @return the new expression
		 */
		public Expression wrapInRead() {
			
			// The text gets the "@(...)" form so it stays in step with the wrapped read
			// expression.
			return new Expression(systemDebugger, "@(" + expressionString + ")", expression.wrapInRead());
		}
		
		/**
		 * Returns the variable names in the expression
		 * 
		 * @return the set of variable names
		 */
		public Set<String> getVariableNames() throws UnknownVariableException {

			final Set<String> result = expression.getVariableNames();
			
			getVariableValues(result);
			
			return result;
		}
		
		/**
		 * Returns all locations read by the expression
		 * 
		 * @param variables variables the provider for variable values
		 * @return the set of all locations read by the expression
		 * @throws UnknownVariableException if a requested variable does not exist
		 */
		public Set<Expression> getReadLocations(final VariableProvider variables) throws UnknownVariableException {
			
			return wrap(expression.getReadLocations(variables));
		}
		
		/**
		 * Calculates the result of the expression
		 * 
		 * @param variables the provider for variable values
		 * @return the calculated value
		 * @throws UnknownVariableException if a requested variable does not exist
		 */
		public int getValue(final VariableProvider variables) throws UnknownVariableException {
			
			return expression.getValue(variables, systemDebugger.getFunctions());
		}
		
		/**
		 * Calculates the result of the expression and returns its truth value
		 * 
		 * @param variables the provider for variable values
		 * @return the truth value
		 * @throws UnknownVariableException if a requested variable does not exist
		 */
		public boolean isTrue(final VariableProvider variables) throws UnknownVariableException {
			
			return expression.isTrue(variables, systemDebugger.getFunctions());
		}
		
		public String getValueString(final VariableProvider variables) {
			
			return expression.getValueString(variables, systemDebugger.getFunctions());
		}
		
		/**
		 * Checks if the expression is constant (i.e., contains only constants and operators)
		 * 
		 * @param variables the provider for variable values
		 * @return {@code true} if the expression is constant; {@code false} otherwise
		 */
		public boolean isConstant(final VariableProvider variables) throws UnknownVariableException {
			
			return expression.isConstant(variables, systemDebugger.getFunctions());
		}
		
		/**
		 * Optimizes the expression (e.g., by replacing constant operations with their results)
		 * 
		 * @param variables variables the provider for variable values
		 * @return the optimized expression
		 * @throws UnknownVariableException if a requested variable does not exist
		 */
		public Expression optimize(final VariableProvider variables) throws UnknownVariableException {
			
			return new Expression(systemDebugger, expressionString, expression.optimize(variables, systemDebugger.getFunctions()));
		}
		
		/**
		 * Returns all locations read by the expression
		 * 
		 * @return the set of all locations read by the expression
		 * @throws UnknownVariableException if a requested variable does not exist
		 */
		public Set<Expression> getReadLocations() throws UnknownVariableException {
			
			return getReadLocations(systemDebugger.getVariables());
		}
		
		/**
		 * Calculates the result of the expression
		 * 
		 * @return the calculated value
		 * @throws UnknownVariableException if a requested variable does not exist
		 */
		public int getValue() throws UnknownVariableException {
			
			return getValue(systemDebugger.getVariables());
		}
		
		/**
		 * Calculates the result of the expression and returns its truth value
		 * 
		 * @return the truth value
		 * @throws UnknownVariableException if a requested variable does not exist
		 */
		public boolean isTrue() throws UnknownVariableException {
			
			return isTrue(systemDebugger.getVariables());
		}
		
		public String getValueString() {
			
			return getValueString(systemDebugger.getVariables());
		}
		
		/**
		 * Checks if the expression is constant (i.e., contains only constants and operators)
		 * 
		 * @return {@code true} if the expression is constant; {@code false} otherwise
		 */
		public boolean isConstant() throws UnknownVariableException {
			
			return isConstant(systemDebugger.getVariables());
		}
		
		/**
		 * Optimizes the expression (e.g., by replacing constant operations with their results)
		 * 
		 * @return the optimized expression
		 * @throws UnknownVariableException if a requested variable does not exist
		 */
		public Expression optimize() throws UnknownVariableException {
			
			return optimize(systemDebugger.getVariables());
		}
		
		private Set<Expression> wrap(final Set<expressions.Expression> expressions) {
			
			// Copied to a local so the anonymous set and iterator refer to this instance's
			// debugger.
			final SystemDebugger systemDebugger = this.systemDebugger;
			
			// This is a read-only view over the underlying set: remove is unsupported and size
			// comes from the wrapped set. Each call to next() creates a new Expression wrapper.
			return new AbstractSet<Expression>() {
				
				@Override
				public Iterator<Expression> iterator() {
					
					final Iterator<expressions.Expression> iterator = expressions.iterator();
					
					return new Iterator<Expression>() {
						
						@Override
						public boolean hasNext() {
							return iterator.hasNext();
						}
						
						@Override
						public Expression next() {

							final expressions.Expression next = iterator.next();
							
							return new Expression(systemDebugger, next.toString(), next);
						}
						
						@Override
						public void remove() {

							throw new UnsupportedOperationException();
						}
					};
				}
				
				@Override
				public int size() {

					return expressions.size();
				}
			};
		}
		
		@Override
		public String toString() {

			return expressionString.toString();
		}
	}
	
	static class FindDialog extends JDialog {
		
		private final HistoryBox find = new HistoryBox("DebuggerFind", 16);

		private final JCheckBox checkBoxCS = new JCheckBox("Case sensitive");
		private final JCheckBox checkBoxWrapSearch = new JCheckBox("Wrap search");
		private final JCheckBox checkBoxWholeWord = new JCheckBox("Whole word");
		private final JCheckBox checkBoxSearchWhileTyping = new JCheckBox("Search while typing");
		private final JCheckBox checkBoxRegularExpression = new JCheckBox("Regular expression");
		
		private FindDialog() {
			// The owner is the static debugger, so it must be assigned before the first open().
			// The dialog is not modal, so the debugger stays usable while it is open.
			super(debugger, "Find", false);

			final HistoryBox find = this.find;
			final JCheckBox checkBoxCS = this.checkBoxCS;
			final JCheckBox checkBoxWrapSearch = this.checkBoxWrapSearch;
			final JCheckBox checkBoxWholeWord = this.checkBoxWholeWord;
			final JCheckBox checkBoxSearchWhileTyping = this.checkBoxSearchWhileTyping;
			final JCheckBox checkBoxRegularExpression = this.checkBoxRegularExpression;
			
			final JPanel maim = new JPanel(new GridLayout(1, 2));
			
			maim.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			maim.add(new JLabel("Find:"));
			maim.add(find);
			
			add(maim, BorderLayout.NORTH);
			
			final JPanel options = new JPanel(new GridLayout(3, 2));

			options.setBorder(BorderFactory.createTitledBorder("Options"));
			options.add(checkBoxCS);
			options.add(checkBoxWrapSearch);
			options.add(checkBoxWholeWord);
			options.add(checkBoxSearchWhileTyping);
			options.add(checkBoxRegularExpression);
			
			add(options, BorderLayout.CENTER);
			
			final JPanel buttons = new JPanel(new GridLayout(2, 2));
			buttons.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			
			final JLabel status = new JLabel();
			final JButton findPrevious = new JButton("Find Previous");

			findPrevious.setAction(new FindDialogSearchAction(findPrevious.getText(), status, find, checkBoxCS, checkBoxWrapSearch, checkBoxWholeWord, checkBoxRegularExpression));
			
			final JButton findNext = new JButton("Find Next");
			
			findNext.setAction(new FindDialogAlternateSearchAction(findNext.getText(), status, find, checkBoxCS, checkBoxWrapSearch, checkBoxWholeWord, checkBoxRegularExpression));
			
			final JButton close = new JButton(new AbstractAction("Close") {

				@Override
				public void actionPerformed(ActionEvent e) {
					
					setVisible(false);
				}
			});
			
			// Escape runs the same action as the Close button.
			getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
			getRootPane().getActionMap().put("Close", close.getAction());
			// Hiding instead of disposing keeps the single instance for reuse by open().
			setDefaultCloseOperation(HIDE_ON_CLOSE);
			
			buttons.add(findPrevious);
			buttons.add(findNext);
			buttons.add(status);
			buttons.add(close);
			
			add(buttons, BorderLayout.SOUTH);
			
			setLocationRelativeTo(debugger);
			pack();
			
			// Enter runs Find Next.
			getRootPane().setDefaultButton(findNext);
			
			loadState(Emulicious.getProperties());
			
			((JTextComponent)find.getEditor().getEditorComponent()).getDocument().addDocumentListener(new FindDialogTextListener(checkBoxSearchWhileTyping, status, find, checkBoxCS, checkBoxWrapSearch, checkBoxWholeWord, checkBoxRegularExpression));
		}
		
		/**
		 * Loads the dialog configuration
		 * 
		 * @param properties the property collection from which the configuration should be loaded
		 */
		public void loadState(final Properties properties) {
			
			find.loadHistory(Emulicious.getProperties());
			// A missing property parses as false, so every option starts unchecked until it has
			// been saved.
			checkBoxCS.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerFindCaseSensitive")));
			checkBoxWrapSearch.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerFindWrapSearch")));
			checkBoxWholeWord.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerFindWholeWord")));
			checkBoxSearchWhileTyping.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerFindSearchWhileTyping")));
			checkBoxRegularExpression.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerFindRegularExpression")));
		}
		
		/**
		 * Saves the dialog configuration to the given properties collection
		 * 
		 * @param properties the property collection to which the configuration should be saved
		 */
		public void saveState(final Properties properties) {
			
			find.saveHistory(properties);
			properties.setProperty("DebuggerFindCaseSensitive", Boolean.toString(checkBoxCS.isSelected()));
			properties.setProperty("DebuggerFindWrapSearch", Boolean.toString(checkBoxWrapSearch.isSelected()));
			properties.setProperty("DebuggerFindWholeWord", Boolean.toString(checkBoxWholeWord.isSelected()));
			properties.setProperty("DebuggerFindSearchWhileTyping", Boolean.toString(checkBoxSearchWhileTyping.isSelected()));
			properties.setProperty("DebuggerFindRegularExpression", Boolean.toString(checkBoxRegularExpression.isSelected()));
		}
		
		/**
		 * Opens the dialog
		 */
		public static void open() {
			
			// Only one find dialog is ever created. Later calls just focus the text field and show
			// it again.
			if( findDialog == null )
				findDialog = new FindDialog();

			findDialog.find.requestFocus();
			findDialog.setVisible(true);
		}

/**
 * Runs a backward search in the disassembly with the dialog's current options and shows the
 * returned text in the status label.
 */
class FindDialogSearchAction extends AbstractAction {
	private final JLabel status;
	private final HistoryBox find;
	private final JCheckBox checkBoxCS;
	private final JCheckBox checkBoxWrapSearch;
	private final JCheckBox checkBoxWholeWord;
	private final JCheckBox checkBoxRegularExpression;

	FindDialogSearchAction(String title, JLabel status, HistoryBox find, JCheckBox checkBoxCS,
			JCheckBox checkBoxWrapSearch, JCheckBox checkBoxWholeWord, JCheckBox checkBoxRegularExpression) {
		super(title);
		this.status = status;
		this.find = find;
		this.checkBoxCS = checkBoxCS;
		this.checkBoxWrapSearch = checkBoxWrapSearch;
		this.checkBoxWholeWord = checkBoxWholeWord;
		this.checkBoxRegularExpression = checkBoxRegularExpression;
	}

	public void actionPerformed(ActionEvent event) {
		// The checkbox states are read when the action fires, so option changes made after the
		// dialog was built still apply.
		status.setText(Debugger.debugger.findPrev(find.getText(), checkBoxCS.isSelected(), checkBoxWrapSearch.isSelected(),
				checkBoxWholeWord.isSelected(), checkBoxRegularExpression.isSelected()));
		// The text is added to the history only after the search has run.
		find.rememberCurrentText();
	}
}
/**
 * Runs a forward search in the disassembly with the dialog's current options and shows the returned
 * text in the status label.
 */
class FindDialogAlternateSearchAction extends AbstractAction {
	private final JLabel status;
	private final HistoryBox find;
	private final JCheckBox checkBoxCS;
	private final JCheckBox checkBoxWrapSearch;
	private final JCheckBox checkBoxWholeWord;
	private final JCheckBox checkBoxRegularExpression;

	FindDialogAlternateSearchAction(String title, JLabel status, HistoryBox find, JCheckBox checkBoxCS,
			JCheckBox checkBoxWrapSearch, JCheckBox checkBoxWholeWord, JCheckBox checkBoxRegularExpression) {
		super(title);
		this.status = status;
		this.find = find;
		this.checkBoxCS = checkBoxCS;
		this.checkBoxWrapSearch = checkBoxWrapSearch;
		this.checkBoxWholeWord = checkBoxWholeWord;
		this.checkBoxRegularExpression = checkBoxRegularExpression;
	}

	public void actionPerformed(ActionEvent event) {
		// The trailing false starts the search after the selected word; the typing listener
		// passes true in this position.
		status.setText(Debugger.debugger.findNext(find.getText(), checkBoxCS.isSelected(), checkBoxWrapSearch.isSelected(),
				checkBoxWholeWord.isSelected(), checkBoxRegularExpression.isSelected(), false));
		// The text is added to the history only after the search has run.
		find.rememberCurrentText();
	}
}
/**
 * Reruns the search on every edit of the find box, but only while "search while typing" is
 * checked.
 */
class FindDialogTextListener implements DocumentListener {
	private final JCheckBox checkBoxSearchWhileTyping;
	private final JLabel status;
	private final HistoryBox find;
	private final JCheckBox checkBoxCS;
	private final JCheckBox checkBoxWrapSearch;
	private final JCheckBox checkBoxWholeWord;
	private final JCheckBox checkBoxRegularExpression;

	FindDialogTextListener(JCheckBox checkBoxSearchWhileTyping, JLabel status, HistoryBox find,
			JCheckBox checkBoxCS, JCheckBox checkBoxWrapSearch, JCheckBox checkBoxWholeWord,
			JCheckBox checkBoxRegularExpression) {
		this.checkBoxSearchWhileTyping = checkBoxSearchWhileTyping;
		this.status = status;
		this.find = find;
		this.checkBoxCS = checkBoxCS;
		this.checkBoxWrapSearch = checkBoxWrapSearch;
		this.checkBoxWholeWord = checkBoxWholeWord;
		this.checkBoxRegularExpression = checkBoxRegularExpression;
	}

	public void removeUpdate(DocumentEvent e) {
		textChanged();
	}

	public void insertUpdate(DocumentEvent e) {
		textChanged();
	}

	public void changedUpdate(DocumentEvent e) {
		textChanged();
	}

	/**
	 * All three document callbacks end up here, so inserts, removals and attribute changes each
	 * trigger a search.
	 */
	private void textChanged() {
		// Typed text is never added to the history here; only the search actions do that.
		if (checkBoxSearchWhileTyping.isSelected()) {
			// Passes true as the trailing flag, where the alternate search action passes false.
			status.setText(Debugger.debugger.findNext(find.getText(), checkBoxCS.isSelected(), checkBoxWrapSearch.isSelected(),
					checkBoxWholeWord.isSelected(), checkBoxRegularExpression.isSelected(), true));
		}
	}
}
	}

	/**
	 * Table model that displays CPU registers
	 */
	class RegisterTableModel extends DefaultTableModel {

		private final int numberOfRegularRegisters;
		private final int[] registerIndices;
		
		public RegisterTableModel() {

			// Every register that is not additional counts as regular, wherever it appears in the
			// name list.
			int count = 0;
			
			// obtain the number of regular registers
			for( int i = 0; i < systemDebugger.getRegisterNames().length; i++ ) {
				
				if( systemDebugger.isAdditionalRegister(i) )
					continue;
				
				count++;
			}
			
			this.numberOfRegularRegisters = count;
			this.registerIndices = new int[numberOfRegularRegisters * 2];

			updateRegisterIndices();
		}
		
		@Override
		public int getColumnCount() {

			return 4;
		}
		
		@Override
		public int getRowCount() {

			return numberOfRegularRegisters;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			
			return true;
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			final int index = getRegisterIndex(rowIndex, columnIndex);
			
			switch( columnIndex ) {
			default:
				// Indices at or above numberOfRegularRegisters refer to additional registers,
				// counted from zero after the regular ones.
				if( index < numberOfRegularRegisters )
					return systemDebugger.getRegisterNames()[index];
				
				return systemDebugger.getAdditionalRegisterName(index - numberOfRegularRegisters);
				
			case 1:
			case 3:
				if( index < numberOfRegularRegisters )
					return getHexStringWord(systemDebugger.getRegisterValue(index) & 65535);
				
				final int regularIndex = index - numberOfRegularRegisters;
				final int size = systemDebugger.getAdditionalRegisterSize(regularIndex);
				
				if( size == 2 )
					return getHexStringWord(systemDebugger.getAdditionalRegisterValue(regularIndex) & 65535);
				
				if( size == 1 )
					return getHexStringByte(systemDebugger.getAdditionalRegisterValue(regularIndex) & 255);
				
				// Size 0 returns the raw value unformatted. Any other size not handled here shows
				// as null.
				if( size == 0 )
					return systemDebugger.getAdditionalRegisterValue(regularIndex);
				
				return null;
			}
		}
		
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			final int index = getRegisterIndex(rowIndex, columnIndex);
			
			switch( columnIndex ) {
			case 0:
			case 2:
				final int regIdx = indexOfRegister(aValue.toString());
				
				if( regIdx >= 0 ) {
					// Choosing a register name swaps slots. The slot that held the chosen register
					// receives this slot's old register, so each register is shown at most once.
					// The layout is then stored and read back from the property.
					final int idx = (columnIndex / 2) * getRowCount() + rowIndex;
					
					for( int i = 0; i < registerIndices.length; i++ )
						if( registerIndices[i] == regIdx ) {
							registerIndices[i] = registerIndices[idx];
							
							break;
						}
					
					registerIndices[idx] = regIdx;
					
					updateRegistersProperty();
					updateRegisterIndices();
				}
				break;
				
			case 1:
			case 3:
				// Values are typed as hex. Input that is not hex makes Integer.parseInt throw
				// NumberFormatException, and no register is changed.
				if( index < numberOfRegularRegisters )
					systemDebugger.setRegValue(index, Integer.parseInt(aValue.toString(), 16));
				else
					systemDebugger.setAdditionalRegValue(index - numberOfRegularRegisters, Integer.parseInt(aValue.toString(), 16));
				break;
			}
		}
		
		public int getRegisterIndex(int rowIndex, int columnIndex) {

			// registerIndices has two halves. Columns 0-1 read the first half and columns 2-3 read
			// the second. For example, with 10 rows, row 3 in column 2 or 3 uses slot 13.
			return registerIndices[(columnIndex / 2) * getRowCount() + rowIndex];
		}
		
		public int getNumberOfRegularRegisters() {

			return numberOfRegularRegisters;
		}
		
		private void updateRegistersProperty() {
			final StringBuilder str = new StringBuilder();
			
			for( int i = 0; i < registerIndices.length; i++ ) {
				if( i != 0 )
					str.append(',');
				
				// The names are written in slot order: first the whole left name column, then the
				// right one. This is the same order updateRegisterIndices reads them back.
				str.append(getValueAt(i % getRowCount(), (i / getRowCount()) * 2));
			}

			properties.setProperty(Emulicious.getRegistersProperty(), str.toString());
		}
		
		private int indexOfRegister(final String registerName) {

			for( int i = 0; i < systemDebugger.getRegisterNames().length; i++ ) {
				
				if( systemDebugger.isAdditionalRegister(i) )
					continue;
				
				if( systemDebugger.getRegisterNames()[i].equals(registerName) )
					return i;
			}
			
			// Additional registers are found by probing names until getAdditionalRegisterName
			// returns null. Their index is offset by numberOfRegularRegisters, matching
			// getValueAt. -1 means the name is unknown.
			int i = 0;
			String name = systemDebugger.getAdditionalRegisterName(i);
			
			while( name != null ) {
				if( name.equals(registerName) )
					return i + numberOfRegularRegisters;
				
				name = systemDebugger.getAdditionalRegisterName(++i);
			}
			
			return -1;
		}
		
		/**
		 * Updates the register layout according to the registers property 
		 */
		private void updateRegisterIndices() {
			final String value = properties.getProperty(Emulicious.getRegistersProperty());
			
			if( value != null ) {
				final String[] registerNames = value.split(",");
				final int[] originalIndices = new int[registerNames.length];

				for( int i = 0; i < originalIndices.length; i++ ) {
					originalIndices[i] = indexOfRegister(registerNames[i]);
					
					// A stored name that no longer matches any register falls back to the slot's
					// own position.
					if( originalIndices[i] < 0 )
						originalIndices[i] = i;
				}
				
				for( int i = 0; i < registerIndices.length; i++ )
					registerIndices[i] = originalIndices[i];
			} else
				for( int i = 0; i < registerIndices.length; i++ )
					registerIndices[i] = i;

			// make sure that the table layout is actually updated
			fireTableDataChanged();
		}
	}
	
	/**
	 * Descriptor for a stack frame
	 */
	interface StackFrame {
		/**
		 * Returns the name of the stack frame
		 * 
		 * @return the name
		 */
		String getName();
		
		/**
		 * Returns the startig address of the stack frame
		 * 
		 * @return the starting address
		 */
		int getBegin();

		/**
		 * Returns the end address of the stack frame
		 * 
		 * @return the end address
		 */
		int getEnd();
		
		/**
		 * Returns the first address
		 * 
		 * @return the first address
		 */
		int getAddress();
		
		/**
		 * Returns the number of addresses
		 * 
		 * @return the number of addresses
		 */
		int size();
		
		/**
		 * Returns the address of a specific entry
		 * 
		 * @param index the index of the entry for which the address should be returned
		 * @return the address
		 */
		int getAddress(int index);
		
		/**
		 * Returns a specific entry in the stack frame
		 * 
		 * @param address the address
		 * @return the value
		 */
		int getValue(int address);
		
		/**
		 * Returns the source address that caused the entry at the given address
		 * 
		 * @param address the address of the entry
		 * @return the source address
		 */
		int getSource(int address);
		
		/**
		 * Returns the source file of the stack frame
		 * 
		 * @return the source file
		 */
		File getFile();
		
		/**
		 * Returns the line number for the location pointed to by the program counter
		 * 
		 * @return the line number
		 */
		int getLineNumber();
	}
	
	/**
	 * List model that displays items on the stack
	 */
	class StackListModel extends DefaultListModel<Object> {
		
		private final String[] REGISTER_STRINGS;
		private final util.map.HashMap<String> ADDRESS_STRINGS = new util.map.HashMap<>();
		private final util.map.HashMap<String> ADDRESS_VALUE_STRINGS = new util.map.HashMap<>();
		
		StackListModel() {

			final String[] names = systemDebugger.getRegisterNames();
			int count = 0;
			
			// This stops at the first additional register, so only the leading run of regular
			// registers gets a label string. The register-index arithmetic in getElementAt assumes
			// the regular registers come first.
			for( int i = 0; i < names.length; i++ ) {
				
				if( systemDebugger.isAdditionalRegister(i) )
					break;
				
				count++;
			}

			this.REGISTER_STRINGS = new String[count];
			
			for( int i = 0; i < REGISTER_STRINGS.length; i++ )
				REGISTER_STRINGS[i] = "  (" + names[i] + ")";
		}

		final private String getAddressString(final int address) {
			
			// Formatted strings are cached per address, so repainting the list does not rebuild
			// them every time.
			String s = ADDRESS_STRINGS.get(address);
			
			if( s == null ) {
				s = getHexStringWord(address) + ": ";
				
				ADDRESS_STRINGS.put(address, (String)s);
			}

			return s;
		}
	
		final private String getAddressValueString(final int address, final int value) {
			// The cache key packs the address into the high 16 bits and the value into the low 16.
			// A value wider than 16 bits would collide with a different address.
			final int addressValue = (address << 16) | value;
			String s = ADDRESS_VALUE_STRINGS.get(addressValue);
			
			if( s == null ) {
				s = getAddressString(address) + getHexStringWord(value);
				
				ADDRESS_VALUE_STRINGS.put(addressValue, (String)s);
			}

			return s;
		}
	
		@Override
		public int getSize() {

			return (systemDebugger.getStackLength() + 1) / 2;
		}
		
		@Override
		public Object getElementAt(int index) {

			// Entries are shown in reverse, so index 0 reads the word at the highest offset in the
			// stack area. With getSize() 4, index 0 reads offset 6 and index 3 reads offset 0. An
			// odd SP adds 1, so the 2-byte entries stay aligned to SP.
			final int indexOnStack = systemDebugger.getStackStart() + (getSize() - index - 1) * 2 + (systemDebugger.getSP() & 1);
			// Stack words are little-endian: the byte at indexOnStack is the low byte and the byte
			// above it is the high byte.
			final int value = (systemDebugger.getByte(indexOnStack + 1) << 8) | systemDebugger.getByte(indexOnStack);
			// The address shown for an entry keeps the bits of SP-1 above the stack length and
			// takes the lower bits from indexOnStack. The mask only works if getStackLength() is a
			// power of two. For example, SP 0xDFF0 and length 0x100 give 0xDF00 | (indexOnStack &
			// 0xFF). Masking SP-1 with 65535 makes SP 0 wrap to 0xFFFF.
			final int spAddress = (((systemDebugger.getSP() - 1) & 65535) & ~(systemDebugger.getStackLength() - 1)) | (indexOnStack & (systemDebugger.getStackLength() - 1));
			final int registerSource = systemDebugger.getStackSource(indexOnStack);
			
			if( registerSource >= 0 ) { // map stack element to register
				// Starting one past the last valid index marks the source register as unknown. It
				// stays that way unless an instruction below recognises it.
				int registerIndex = REGISTER_STRINGS.length;
				final Z80Instruction instruction = getInstruction(registerSource);

				// Masking with 0xCF keeps every bit except the register-pair field (bits 4-5). So
				// C5, D5, E5 and F5 all match, and the field gives pair index 0 to 3. Those
				// indices must match the order of getRegisterNames().
				if( instruction != null && (instruction.getOpCode() & 0xCF) == 0xC5 ) { // PUSH
					// The prefix arithmetic maps 0xDD to (6 & 5) = 4 and 0xFD to (7 & 5) = 5.
					// Without a prefix it gives 2, the plain HL slot. Indices 4 and 5 must be the
					// register-name indices of the index registers.
					final int defaultOffset = instruction.getPrefix() != 0 ? ((instruction.getPrefix() >> 5) & 5) : 2;

					registerIndex = (instruction.getOpCode() >> 4) & 3;
					
					// with an index prefix, PUSH HL pushes IX or IY instead
					if( registerIndex == 2 )
						registerIndex = defaultOffset;
				} else if( instruction != null && instruction.getOpCode() == 0xE3 ) {
					registerIndex = 2;
					
					if( instruction.getPrefix() > 0 )
						registerIndex = (instruction.getPrefix() >> 5) & 5;
				} else if( instruction != null && instruction.isCall() ) {
					// PC gets pushed by a CALL statement
					registerIndex = systemDebugger.indexOfPC();
				}
				
				final String label = getStackLabel(indexOnStack);
				
				if( label != null ) {
					// A labelled entry whose register could not be determined is shown as PC, so
					// the REGISTER_STRINGS lookup never goes out of range.
					if( registerIndex >= REGISTER_STRINGS.length )
						registerIndex = systemDebugger.indexOfPC();
					
					return label + ": " + getAddressValueString(spAddress, value) + REGISTER_STRINGS[registerIndex];
				}
				
				// An entry with a source instruction that matches none of the cases is shown with
				// "(??)" instead of a register name.
				if( registerIndex >= REGISTER_STRINGS.length )
					return getAddressValueString(spAddress, value) + "  (??)";
				
				return getAddressValueString(spAddress, value) + REGISTER_STRINGS[registerIndex];
			}
			
			return getAddressValueString(spAddress, value);
		}
	}
}
