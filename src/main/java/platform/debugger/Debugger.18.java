package platform.debugger;
import common.KeySettings;
import common.MenuItem;
import common.Properties;
import common.PropertyBasedKeySettings;
import disassembler.SectionProvider;
import disassembler.Symbols;
import disassembler.Z80Disassembler;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import platform.Emulicious;
import util.map.HashIntBiMap;
import util.map.IntBiMap;

@SuppressWarnings("serial")
public class Debugger extends JDialog implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener {
	/**
	 * Shared placeholder shown until disassembly produces real lines. Because cleanUp recognises
	 * it by reference, never replace it with an equal copy or cleanUp will try to clear it.
	 */
	private static final List<Z80Disassembler.SourceLine> DISASSEMBLING = Arrays.asList(Z80Disassembler.SourceLine.DISASSEMBLING);

	private final JTable table;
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

	private final MenuItem menuItemResume = new MenuItem("Resume", 'e');
	private final MenuItem menuItemSuspend = new MenuItem("Suspend", 's');
	private final MenuItem menuItemStepInto = new MenuItem("Step Into", 'i');
	private final MenuItem menuItemStepOver = new MenuItem("Step Over", 'o');
	private final MenuItem menuItemStepReturn = new MenuItem("Step Return", 'r');
	private final MenuItem menuItemAdvanceFrame = new MenuItem("Advance Frame", 'f');
	private final MenuItem menuItemRunToLine = new MenuItem("Run To Line", 'l');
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

	private int[] tableRows;
	private IntBiMap tableRAMrows = new HashIntBiMap();
	private IntBiMap tableSRAMrows = new HashIntBiMap();
	private IntBiMap tablePortRows = new HashIntBiMap();
	private int[] memory;

	private List<Z80Disassembler.SourceLine> lines = DISASSEMBLING;
	private Map<String, List<Symbols.Symbol>> symbols = new HashMap<String, List<Symbols.Symbol>>();
	private SectionProvider sectionProvider;
	private List<Symbols.Symbol> ramSymbols = Collections.emptyList();
	private util.map.HashMap<List<String>> labels = new util.map.HashMap<List<String>>();

	private File prfFile;

	private final Properties properties;
	private final KeySettings keySettings;
	
	private LinkedList<Integer> backwardStack = new LinkedList<Integer>();
	private LinkedList<Integer> forwardStack = new LinkedList<Integer>();
	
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
	 * The single shared debugger dialog. It is null whenever none has been created, and the static
	 * popup helpers check it before use.
	 */
	static Debugger debugger;

	private static boolean dapDebugging;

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
}
