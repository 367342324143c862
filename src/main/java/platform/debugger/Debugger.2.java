package platform.debugger;
import assembler.Z80Instruction;
import assembler.rgbds.RGBDSMapFile;

import common.FileChangeWatcher;
import common.KeySettings;
import common.Properties;
import common.PropertyBasedKeySettings;
import common.ScreenUtilities;

import components.OutputListener;

import disassembler.LR35902Disassembler;
import disassembler.RGBDSSectionProvider;
import disassembler.SectionProvider;
import disassembler.Symbols;
import disassembler.Z80Disassembler;
import expressions.UnknownVariableException;
import expressions.VariableProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;
import platform.Emulicious;
import platform.MemoryEditor;
import platform.plotting.DynamicPlotModel;

import plotting.Plot;

import system.GameBoy;
import system.MSX;
import util.map.HashIntBiMap;
import util.map.IntBiMap;
import util.queue.CyclicIntBuffer;

public class Debugger extends JDialog implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener {

  private final JTable table;

  private final OutlineTree outline;

  private final JList<Object> stack;

  private final JPanel flagsPanel = new JPanel();

  private final JLabel interrupts;

  private final JSplitPane horizontalSplitPaneEast;

  private final JSplitPane horizontalSplitPaneWest;

  private final JLabel status;

  private SystemDebugger systemDebugger;

  private final JMenu menuRun;

  private final DefaultTableModel expressionsTableModel;

  private int[] tableRows;
  private IntBiMap tableRAMrows = new HashIntBiMap(); // maps RAM addresses to table rows
  private IntBiMap tableSRAMrows = new HashIntBiMap(); // maps SRAM addresses to table rows
  private IntBiMap tablePortRows = new HashIntBiMap(); // maps port addresses to table rows

  private boolean determineSections = true;

  /**
   * Sized to the stack length of the current system.
   */
  private String[] stackLabels;

  private final JLabel ruler;

  private final JLabel overviewRuler;

  /**
   * 180 samples, matching the plot's X range of 0 to 180 set in the constructor.
   */
  private final CyclicIntBuffer cpuUsage = new CyclicIntBuffer(180);

  private final Plot cpuUsagePlot = new Plot(new DynamicPlotModel(cpuUsage, 1)) {

    @Override
    public Dimension getPreferredSize() {
      // The width follows the registers component, so the plot lines up with it.
      return new Dimension(registers.getWidth(), 122);
    }
  };

  private int[] memory;

  private Map<String, List<Symbols.Symbol>> symbols = new HashMap<>();

  private SectionProvider sectionProvider;

  private util.map.Map<String> portNames;

  private Map<String, Integer> portAddresses = new HashMap<>();

  private List<Symbols.Symbol> ramSymbols = Collections.emptyList();

  private util.map.HashMap<List<String>> labels = new util.map.HashMap<>();

  private boolean highlighting, highlightWhileRunning;

  private boolean reduceSpacing;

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
   * Navigation history. It is reset when the debugger is rebound to another system.
   */
  private LinkedList<Integer> backwardStack = new LinkedList<>();

  private LinkedList<Integer> forwardStack = new LinkedList<>();

  private boolean outlineDirty;

  /**
   * The single open debugger, or null.
   */
  static Debugger debugger;

  private static boolean dapDebugging;

  private final OutputListener memoryEditorListener = new OutputListener() {

    @Override
    public void outputAvailable(int system, int data, int value) {
      // Only edits to system 0 concern this memory array.
      if (system == 0) {
        memoryChanged(data);
      }
    }
  };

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
}
