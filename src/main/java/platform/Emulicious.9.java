package platform;
import common.KeySettings;
import common.MenuItem;
import common.Properties;
import common.PropertyBasedKeySettings;
import common.UpdatableApplication;
import components.cartridge.Cartridge;
import components.cartridge.SMSCartridge;
import components.input.ButtonInputProvider;
import components.input.PointerInputProvider;
import disassembler.Z80Disassembler;
import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.RgbdsDialect;
import disassembler.dialects.SjasmMsxDialect;
import disassembler.dialects.SjasmSmsDialect;
import disassembler.dialects.WlaGbDialect;
import disassembler.dialects.WlaSmsDialect;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.html.StyleSheet;

import jinput.JInputHandler;

import network.Network;

import output.GBDisplayWindow;

import patching.IPS;
import platform.debugger.Debugger;
import system.EmulatableSystem;
import system.GameBoy;
import system.MSX;
import system.MasterSystem;

public class Emulicious extends JFrame implements UpdatableApplication {
	private static final int[] DEFAULT_CGB_COLOR_CORRECTION;
	private static ButtonInputProvider[] buttonInputProviders;
	private static ButtonInputProvider gbButtonInputProvider;
	private static ButtonInputProvider[] smsButtonInputProviders;
	private static PointerInputProvider[] pointerInputProviders;
	private static PointerInputProvider[] smsPointerInputProviders;
	private static SoundOutput sound;
	private static final Network network;
	static EmulatableSystem currentSystem;
	static Cartridge cartridge;
	private static String path; // Path of the currently opened game
	private static final KeySettings keySettings;
	static Emulicious window;
	static final Properties properties;
	private static JMenu menuOptions;
	private static JMenu menuNetwork;
	private static JMenu menuState;
	private static MenuItem menuItemIncreaseScale;
	private static MenuItem menuItemDecreaseScale;
	private static MenuItem menuItemNoFrameskip;
	private static MenuItem menuItemIncreaseFrameskip;
	private static MenuItem menuItemDecreaseFrameskip;
	private static JRadioButtonMenuItem menuItemOriginalSize;
	private static MenuItem menuItemReset;
	private static MenuItem menuItemReloadROM;
	private static MenuItem menuItemDebugger;
	private static MenuItem menuItemMemory;
	private static MenuItem menuItemTilemap;
	private static MenuItem menuItemTile;
	private static final UpdateTitleRunnable updateTitle;
	private static final Runnable runner;
	private static final Runnable frameRunner;
	private static Thread runnerThread;
	private static Thread frameRunnerThread;
	private static volatile boolean running;
	private static volatile boolean frameRunnerRunning;
	private static volatile boolean frameRunnerAdvance;
	
	public static void updateTitle() {
		SwingUtilities.invokeLater(updateTitle);
	}
	
	/**
	 * No-op without a system. The runner is stopped before memory is refilled and the system
	 * reset, so emulation never sees a half-reset state.
	 */
	static void reset() {
		if (currentSystem != null) {
			stop();
			currentSystem.uninitializeMemory(
					properties.getInt("UninitializedMemory"));
			currentSystem.reset();
			start();
		}
	}
	
	private static void stop() {
		// stop joins runnerThread and waits for it to clear itself, so calling it from that thread
		// would wait forever.
		if (Thread.currentThread() == runnerThread) {
			throw new UnsupportedOperationException("Cannot stop runnerThread from itself");
		}
		Z80Disassembler.abort();
		running = false;
		// The join is repeated until the runner has cleared runnerThread; an interrupt of the
		// waiting thread only restarts the wait.
		if (runnerThread != null) {
			runnerThread.interrupt();
			// the runner clears runnerThread when it has finished
			while (runnerThread != null) {
				try {
					runnerThread.join();
				} catch (InterruptedException ie) {
				}
			}
		}
	}
	
	private static void start() {
		if (runnerThread != null) {
			return;
		}
		// Backdates the title timer by one second (1000 * 1000 * 1000 ns).
		updateTitle.start = System.nanoTime() - 1000 * 1000 * 1000;
		SwingUtilities.invokeLater(updateTitle);
		// The frame runner and the runner must never run together, so a live frame runner is woken
		// with its flag cleared and joined before the runner thread is created.
		if (frameRunnerRunning) {
			frameRunnerRunning = false;
			synchronized (frameRunner) {
				frameRunner.notify();
			}
			try {
				frameRunnerThread.join();
			} catch (InterruptedException ie) {
			}
		}
		runnerThread = new Thread(runner, "Emulicious Runner");
		runnerThread.start();
		// Spins until the runner has set running, so callers such as togglePause see running as
		// true once start returns.
		while (!running) {
			Thread.yield();
		}
	}
	
	private static void togglePause() {
		if (running) {
			stop();
		} else {
			if (currentSystem != null) {
				start();
			}
		}
	}
	
	private static void runFrame() {
		// Single frames are only stepped while the runner is stopped. The frame runner thread is
		// created on first use and then woken once per call through frameRunnerAdvance.
		if (runnerThread != null) {
			return;
		}
		if (frameRunnerThread == null) {
			frameRunnerThread = new Thread(frameRunner, "Emulicious Frame Runner");
			frameRunnerThread.start();
		}
		synchronized (frameRunner) {
			frameRunnerAdvance = true;
			frameRunner.notify();
		}
	}
	
	public static boolean isRunning() {
		return running;
	}
	
	public static String getRegistersProperty() {
		EmulatableSystem emulatedSystem = getEmulatedSystem();
		if (emulatedSystem instanceof MSX) {
			return "RegistersMSX";
		} else if (emulatedSystem instanceof GameBoy) {
			return "RegistersGameBoy";
		} else if (emulatedSystem instanceof MasterSystem) {
			return "RegistersMasterSystem";
		} else {
			return null;
		}
	}
	
	public static AssemblerDialect[] getAssemblerDialects() {
		EmulatableSystem emulatedSystem = getEmulatedSystem();
		if (emulatedSystem instanceof MSX) {
			return new AssemblerDialect[] {SjasmMsxDialect.getInstance()};
		} else if (emulatedSystem instanceof GameBoy) {
			return new AssemblerDialect[] {RgbdsDialect.getInstance(), WlaGbDialect.getInstance()};
		} else if (emulatedSystem instanceof MasterSystem) {
			return new AssemblerDialect[] {WlaSmsDialect.getInstance(), SjasmSmsDialect.getInstance()};
		} else {
			return new AssemblerDialect[] {};
		}
	}
	public static AssemblerDialect getSelectedAssemblerDialect() {
		AssemblerDialect[] assemblerDialects = getAssemblerDialects();
		int indexOfSelectedAssemblerDialect = indexOfSelectedAssemblerDialect();
		// Any index past the list, including the empty list when no known system is loaded, falls
		// back to the WLA SMS dialect.
		return indexOfSelectedAssemblerDialect < assemblerDialects.length ? assemblerDialects[indexOfSelectedAssemblerDialect] : WlaSmsDialect.getInstance();
	}
	
	public static int indexOfSelectedAssemblerDialect() {
		AssemblerDialect[] assemblerDialects = getAssemblerDialects();
		EmulatableSystem emulatedSystem = getEmulatedSystem();
		// The selection is stored per system under its simple class name, e.g.
		// "DisassemblerDialectGameBoy".
		int dialectIndex = emulatedSystem != null ? properties.getInt("DisassemblerDialect" + emulatedSystem.getClass().getSimpleName(), 0) : 0;
		// An index equal to the length is kept here; getSelectedAssemblerDialect handles that
		// case.
		if (dialectIndex > assemblerDialects.length) {
			dialectIndex = 0;
		}
		return dialectIndex;
	}
	
	public static void saveAssemblerDialectSelection(int dialectIndex) {
		properties.setProperty("DisassemblerDialect" + getEmulatedSystem().getClass().getSimpleName(), Integer.toString(dialectIndex));
	}
	
	public static File getHighlightersDir() {
		return new File(getHomeDirectory(), "Highlighters");
	}
	
	public static File getSelectedHighlighter() {
		File highlightersDir = getHighlightersDir();
		// Returns null when the Highlighters directory does not exist. Needs an emulated system,
		// as getClass is called on it.
		if (!highlightersDir.isDirectory()) {
			return null;
		}
		int index = Math.max(0, indexOfSelectedAssemblerDialect());
		// Key combines dialect index and system, e.g. "Highlighter1GameBoy".
		String property = properties.getProperty("Highlighter" + index + getEmulatedSystem().getClass().getSimpleName());
		File file = property != null ? new File(highlightersDir, property) : null;
		// An unset or missing highlighter falls back to the default name; the default file itself
		// is not checked for existence.
		if (file != null && file.exists()) {
			return file;
		} else {
			return new File(highlightersDir, getDefaultHighlighter());
		}
	}
	
	private static String getDefaultHighlighter() {
		if (getEmulatedSystem() instanceof GameBoy) {
			return "GBz80.xml";
		} else {
			return "WLA Z80 Notepad++ UDL.xml";
		}
	}
	
	public static void setHighlighter(File file) {
		int index = Math.max(0, indexOfSelectedAssemblerDialect());
		properties.setProperty("Highlighter" + index + getEmulatedSystem().getClass().getSimpleName(), file.getName());
	}
	
	public static File getKeyPresetsDir() {
		return new File(getHomeDirectory(), "KeyPresets");
	}
	
	private static void updateAllKeys() {
		updateKeys();
		Debugger.updateKeys();
	}
	
	public static void updateKeys() {
		EmulatableSystem emulatedSystem = getEmulatedSystem();
		// The tool, scale and frameskip items get no key updates for MSX.
		if (!(emulatedSystem instanceof MSX)) {
			updateMenuKey(menuItemDebugger, "OpenDebugger");
			updateMenuKey(menuItemMemory, "OpenMemoryEditor");
			updateMenuKey(menuItemTilemap, "OpenTilemapViewer");
			updateMenuKey(menuItemTile, "OpenTileViewer");
			updateMenuKey(menuItemDecreaseScale, "DecreaseScale");
			updateMenuKey(menuItemIncreaseScale, "IncreaseScale");
			updateMenuKey(menuItemOriginalSize, "OriginalSize");
			updateMenuKey(menuItemNoFrameskip, "NoFrameskip");
			updateMenuKey(menuItemIncreaseFrameskip, "IncreaseFrameskip");
			updateMenuKey(menuItemDecreaseFrameskip, "DecreaseFrameskip");
		}
		updateMenuKey(menuItemReset, "Reset");
		updateMenuKey(menuItemReloadROM, "ReloadRom");
	}
	
	// "When" setting: 0 = debugger action only, 1 = menu accelerator only, 2 = both
	private static final void updateMenuKey(JMenuItem item, String name) {
		// The old accelerator's debugger binding is dropped first, so a changed key leaves no
		// stale action behind.
		Debugger.removeAction(item.getAccelerator());
		KeyStroke keyStroke = keySettings.getKeyStroke(name);
		// parseInt throws if the "When" property is missing; loadDefaultKeySettings sets it for
		// every name it defines.
		int when = Integer.parseInt(properties.getProperty("Keys" + name + "When"));
		if (when == 1 || when == 2) {
			item.setAccelerator(keyStroke);
		}
		if (when == 0 || when == 2) {
			Debugger.addAction(name, keyStroke, item.getAction());
		}
	}
	
	public static void removeAction(KeyStroke stroke) {
		if (window != null && stroke != null) {
			InputMap inputMap = window.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			// The action map entry bound to the stroke is removed before the input binding, since
			// the binding is needed to find it.
			Object action = inputMap.get(stroke);
			window.getRootPane().getActionMap().remove(action);
			inputMap.remove(stroke);
		}
	}
	
	public static void addAction(String name, KeyStroke stroke, Action action) {
		if (window != null && name != null && stroke != null && action != null) {
			window.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, name);
			window.getRootPane().getActionMap().put(name, action);
		}
	}
	
	public static void loadDefaultKeySettings(Properties properties) {
		PropertyBasedKeySettings settings = new PropertyBasedKeySettings(properties, "Keys");
		loadDefaultKeySetting(properties, settings, "OpenDebugger", KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		loadDefaultKeySetting(properties, settings, "OpenMemoryEditor", KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
		loadDefaultKeySetting(properties, settings, "OpenTilemapViewer", KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
		loadDefaultKeySetting(properties, settings, "OpenTileViewer", KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
		loadDefaultKeySetting(properties, settings, "DecreaseScale", KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0));
		loadDefaultKeySetting(properties, settings, "IncreaseScale", KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0));
		loadDefaultKeySetting(properties, settings, "OriginalSize", KeyStroke.getKeyStroke(KeyEvent.VK_0, 0));
		loadDefaultKeySetting(properties, settings, "NoFrameskip", KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.ALT_DOWN_MASK));
		loadDefaultKeySetting(properties, settings, "IncreaseFrameskip", KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, KeyEvent.ALT_DOWN_MASK));
		loadDefaultKeySetting(properties, settings, "DecreaseFrameskip", KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, KeyEvent.ALT_DOWN_MASK));
		// Reset and ReloadRom default to 2 (menu and debugger); all others default to 1 (menu
		// only). The menu shortcut mask is Ctrl or Command depending on the platform.
		loadDefaultKeySetting(properties, settings, "ReloadRom", KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_DOWN_MASK), 2);
		loadDefaultKeySetting(properties, settings, "Reset", KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), 2);
	}
	
	private static void loadDefaultKeySetting(Properties properties, KeySettings settings, String name, KeyStroke stroke) {
		loadDefaultKeySetting(properties, settings, name, stroke, 1);
	}
	
	private static void loadDefaultKeySetting(Properties properties, KeySettings settings, String name, KeyStroke stroke, int when) {
		settings.setKeyStroke(name, stroke);
		properties.setProperty("Keys" + name + "When", Integer.toString(when));
	}
	
	public static Map<String, String> getKeyCategories() {
		// Keys must match the names used in loadDefaultKeySettings and updateKeys.
		Map<String, String> map = new HashMap<>();
		map.put("OpenDebugger", "Tools");
		map.put("OpenMemoryEditor", "Tools");
		map.put("OpenTilemapViewer", "Tools");
		map.put("OpenTileViewer", "Tools");
		map.put("DecreaseScale", "Graphics");
		map.put("IncreaseScale", "Graphics");
		map.put("OriginalSize", "Graphics");
		map.put("NoFrameskip", "Graphics");
		map.put("IncreaseFrameskip", "Graphics");
		map.put("DecreaseFrameskip", "Graphics");
		map.put("Reset", "File");
		map.put("ReloadRom", "File");
		return map;
	}
	
	static EmulatableSystem getEmulatedSystem() {
		// Unwraps the debugger decorator so instanceof checks see the real system.
		if (currentSystem instanceof DebuggableSystemDecorator) {
			return ((DebuggableSystemDecorator) currentSystem).getDecoratedSystem();
		}
		return currentSystem;
	}
	
	/**
	 * SMS slots 0 and 1 are the two controller ports and slot 2 the buttons gamepad; button and
	 * pointer providers are filled from the same properties.
	 */
	private static void updateGamepads() {
		gbButtonInputProvider = getButtonInputProviderByProperty("GBGamepad");
		smsButtonInputProviders[0] = getButtonInputProviderByProperty("SMSGamepadA");
		smsButtonInputProviders[1] = getButtonInputProviderByProperty("SMSGamepadB");
		smsButtonInputProviders[2] = getButtonInputProviderByProperty("SMSbuttonsGamepad");
		smsPointerInputProviders[0] = getPointerInputProviderByProperty("SMSGamepadA");
		smsPointerInputProviders[1] = getPointerInputProviderByProperty("SMSGamepadB");
		smsPointerInputProviders[2] = getPointerInputProviderByProperty("SMSbuttonsGamepad");
		if (getEmulatedSystem() instanceof MasterSystem) {
			updateThreshold("SMSGamepadA");
			updateThreshold("SMSGamepadB");
		} else {
			updateThreshold("GBGamepad");
		}
	}
	
	private static void updateThreshold(String name) {
		// -1 means no gamepad is configured and no threshold is set. The threshold is a
		// percentage, e.g. the default 25 becomes 0.25.
		int threshold = properties.getInt(name, -1);
		if (threshold >= 0) {
			JInputHandler.setThreshold(threshold, properties.getInt(name + "Threshold", 25) / 100f);
		}
	}

	static void updateDmgColors() {
		GBDisplayWindow.setDmgColors(parseDmgColorsProperty());
	}
	
	private static int[] parseDmgColorsProperty() {
		try {
			String property = properties.getProperty("GameBoyDmgColors");
			if (property == null) {
				return null;
			}
			// Needs exactly four space-separated CSS colours; anything else, or any parse error,
			// gives null.
			String[] parts = property.split(" ");
			if (parts.length != 4) {
				return null;
			}
			StyleSheet sheet = new StyleSheet();
			int[] colors = new int[parts.length];
			for (int i = 0; i < colors.length; i++) {
				// Masking keeps 24-bit RGB and drops the alpha byte.
				colors[i] = sheet.stringToColor(parts[i]).getRGB() & 0xffffff;
			}
			return colors;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	static void updateCgbColorCorrection() {
		GBDisplayWindow.setCgbColorCorrection(parseCgbColorCorrectionProperty());
	}
	
	private static int[] parseCgbColorCorrectionProperty() {
		try {
			String property = properties.getProperty("GameBoyCgbColorCorrection");
			// The count of values is not checked; a missing property or any non-integer part gives
			// DEFAULT_CGB_COLOR_CORRECTION.
			if (property != null) {
				String[] parts = property.split(" ");
				int[] values = new int[parts.length];
				for (int i = 0; i < values.length; i++) {
					values[i] = Integer.parseInt(parts[i]);
				}
				return values;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return DEFAULT_CGB_COLOR_CORRECTION;
	}

	private static ButtonInputProvider getButtonInputProviderByProperty(String name) {
		int index = properties.getInt(name, -1);
		// Slot 0 is the fallback. A stored index n maps to slot n + 1, so an unset property (-1)
		// gives slot 0, as does an index out of range.
		if (index + 1 < buttonInputProviders.length) {
			return buttonInputProviders[index + 1];
		} else {
			return buttonInputProviders[0];
		}
	}
	
	private static PointerInputProvider getPointerInputProviderByProperty(String name) {
		int index = properties.getInt(name, -1);
		// Bounds are checked against buttonInputProviders, so the pointer array is kept parallel
		// to it.
		if (index + 1 < buttonInputProviders.length) {
			return pointerInputProviders[index + 1];
		} else {
			return pointerInputProviders[0];
		}
	}
	
	private static void updateInputDevices() {
		if (getEmulatedSystem() instanceof MasterSystem) {
			// Only the Master System takes plug-in devices, on ports 0 and 1.
			currentSystem.plugInInputDevice(0, createSMSInputDevice(0, properties.getInt("SMSInputDeviceA")));
			currentSystem.plugInInputDevice(1, createSMSInputDevice(1, properties.getInt("SMSInputDeviceB")));
		}
	}
	
	private static int[][][] getButtonMaps() {
		// Each provider supplies two button maps, indices 0 and 1.
		int[][][] buttonMaps = new int[buttonInputProviders.length][2][];
		for (int i = 0; i < buttonMaps.length; i++) {
			for (int buttonIndex = 0; buttonIndex < buttonMaps[i].length; buttonIndex++) {
				buttonMaps[i][buttonIndex] = buttonInputProviders[i].getButtonMap(buttonIndex);
			}
		}
		return buttonMaps;
	}
	
	private static void openStdioSMSCartridge() {
		if (properties.getProperty("SMSCartridgeProcess") == null) {
			System.err.println("SMSCartridgeProcess not set.");
			return;
		}
		path = properties.getProperty("SMSCartridgeProcess");
		// The runner is stopped before sound, networking, tools and the old cartridge are torn
		// down, so none are in use while replaced.
		stop();
		try {
			if (sound != null) {
				sound.setSoundEnabled(false);
			}
			network.setSerialTransferListener(null);
			MemoryTracer.setEnabled(false);
			closeTools();
			if (cartridge != null) {
				cartridge.eject();
				// The outgoing game's state goes to slot 99 after the cartridge is ejected.
				if (Boolean.parseBoolean(properties.getProperty("SaveStateOnExit"))) {
					saveState(99);
				}
			}
			Z80Disassembler.cleanUp();
			// The command is split on single spaces, so arguments cannot contain spaces.
			ProcessBuilder builder = new ProcessBuilder(properties.getProperty("SMSCartridgeProcess").split(" "));
			cartridge = new StdioSMSCartridge(builder.start());
			System.out.println("SMSCartridgeProcess inserted.");
			createMasterSystem();
			window.pack();
			if (Boolean.parseBoolean(properties.getProperty("Fullscreen")) != isFullscreen()) {
				toggleFullscreen();
			}
			currentSystem.uninitializeMemory(
					properties.getInt("UninitializedMemory"));
			currentSystem.insertCartridge(cartridge);
			// The network menu is removed for this cartridge type.
			menuOptions.remove(menuNetwork);
			menuState.setEnabled(canSaveState());
			// Tools are reopened and the recent state loaded before start, so both apply before
			// the first emulated frame.
			if (Boolean.parseBoolean(properties.getProperty("ReopenTools"))) {
				reopenTools(false);
			}
			if (Boolean.parseBoolean(properties.getProperty("LoadMostRecentStateAutomatically"))) {
				loadMostRecentState();
			}
			start();
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(window, "Failed to open the file: " + e.getMessage(), "Error opening file", JOptionPane.ERROR_MESSAGE);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(window, "An error occured while opening the file: " + e.getMessage(), "Error opening file", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private static void plugInStdioSMSInputDevice() {
		if (properties.getProperty("SMSInputDeviceProcess") == null) {
			System.err.println("SMSInputDeviceProcess not set.");
			return;
		}
		try {
			ProcessBuilder builder = new ProcessBuilder(properties.getProperty("SMSInputDeviceProcess").split(" "));
			// The device always goes into port 1; a launch failure is only printed.
			currentSystem.plugInInputDevice(1, new StdioSMSInputDevice(1, builder.start()));
			System.out.println("SMSInputDeviceProcess plugged into port 1.");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	private static void insertSMScard() {
		EmulatableSystem emulatedSystem = getEmulatedSystem();
		// Does nothing unless a Master System is emulated.
		if (emulatedSystem instanceof MasterSystem) {
			MasterSystem masterSystem = (MasterSystem) emulatedSystem;
			JFileChooser chooser = new JFileChooser(new File(properties.getProperty("RomDir")));
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.setFileFilter(new FileFilter() {
				@Override
				public String getDescription() {
					return "Master System Games (*.sms)";
				}
				@Override
				public boolean accept(File file) {
					try {
						if (file.getName().toLowerCase().endsWith(".zip")) {
							ZipFile zipFile = new ZipFile(file);
							Enumeration enumeration = zipFile.entries();
							// Only the first ten zip entries are scanned for an .sms file.
							for (int i = 0; i < 10 && enumeration.hasMoreElements(); i++) {
								if (((ZipEntry) enumeration.nextElement()).getName().toLowerCase().endsWith(".sms")) {
									zipFile.close();
									return true;
								}
							}
							zipFile.close();
							return false;
						} else if (file.getName().toLowerCase().endsWith(".sms") || file.isDirectory()) {
							return true;
						} else {
							return false;
						}
					} catch (Exception e) {
						return false;
					}
				}
			});
			if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
				try {
					masterSystem.insertCard(new SMSCartridge(chooser.getSelectedFile().getAbsolutePath(), null));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	static void openFile(File file) {
		openFile(file, (IPS) null);
	}

	static void openFile(final File file, IPS ips) {
		openFile(file, ips, false, false);
	}
	
	public static void openFile(final File file, boolean skipSaveState, boolean skipTools) {
		openFile(file, null, skipSaveState, skipTools);
	}
	
	static void openFile(final File file, IPS ips, boolean skipSaveState, boolean skipTools) {
		// Whether the ROM reloads on file change comes from the ReloadRomFileOnChange property.
		openFile(file, ips, skipSaveState, skipTools, Boolean.parseBoolean(properties.getProperty("ReloadRomFileOnChange")));
	}
}
