package platform;

import assembler.rgbds.RGBDSMapFile;
import common.MacUtilities;
import common.Properties;
import common.RecentFilesList;
import common.SourceUtilities;
import common.UpdatableApplication;
import components.input.ButtonInputProvider;
import components.input.KeyInputProvider;
import components.input.PointerInputProvider;

import disassembler.LR35902Disassembler;
import disassembler.RGBDSSectionProvider;
import disassembler.Symbols;
import disassembler.Z80Disassembler;

import java.awt.BufferCapabilities;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import jinput.JInputHandler;

import network.Network;
import platform.debugger.Debugger;
import system.EmulatableSystem;

import util.io.IOUtilities;

public class Emulicious extends JFrame implements UpdatableApplication {
	public static final String TITLE;

	private static String[] args;
	private static boolean turbo;
	private static int throttle;
	private static boolean soundMuted;
	private static int port;

	private static DisplayWindow displayWindow;
	private static KeyInputProvider keyInputProvider;
	private static ButtonInputProvider buttonInputProviders[];
	private static PointerInputProvider[] pointerInputProviders;

	private static final Network network;

	@SuppressWarnings("synthetic-access")
	private static enum EmulationSystem {
		AUTOMATIC,
		GAME_BOY,
		GAME_BOY_COLOR,
		MASTER_SYSTEM,
		GAME_GEAR,
		MSX;
	}

	static EmulatableSystem system;

	static Emulicious window;

	static final RecentFilesList recentFiles;

	static final Properties properties;

	private static final Thread shutdownHook;

	private static volatile boolean running;

	private static boolean supportsHardwareAcceleration() {
		// Returns false whenever the HardwareAccelerationUnsupported property is true. Otherwise
		// returns true if acceleration is already active, or if J2D_D3D_NO_HWCHECK is not set in
		// the environment.
		return !Boolean.parseBoolean(properties.getProperty("HardwareAccelerationUnsupported")) &&
				(isHardwareAccelerated() || System.getenv("J2D_D3D_NO_HWCHECK") == null);
	}

	private static boolean isHardwareAccelerated() {
		BufferCapabilities bufferCapabilities = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBufferCapabilities();
		return bufferCapabilities.isPageFlipping() && !bufferCapabilities.isFullScreenRequired();  // Get whether the default buffer capabilities indicates hardware acceleration.
	}

	@Override
	public void setIconImage(Image image) {
		super.setIconImage(image);

		// Failures are ignored so the frame icon set above still applies on every platform.
		try {
			MacUtilities.setDockIconImage(image);
		} catch (Exception e) {
			// Ignore
		}
	}

	static void startSleepThread() {
		new Thread("Sleep Thread") {

			{  // Initializer
				// The thread marks itself daemon and starts itself, so callers need not keep a
				// reference.
				setDaemon(true);

				start();
			}

			@SuppressWarnings("SleepWhileInLoop")
			@Override
			public void run() {
				while (true) {
					try {
						// The thread only sleeps, and an interrupt just starts the sleep again. As
						// a daemon it never keeps the JVM alive.
						Thread.sleep(Long.MAX_VALUE);
					}
					catch (InterruptedException e) {
						// Ignore
					}
				}
			}
		};
	}

	/**
	 * Without a jar file, falls back to the working directory.
	 */
	public static File getHomeDirectory() {
		File jarFile = Emulicious.getJARfile();
		if (jarFile != null && jarFile.exists()) {
			return jarFile.getAbsoluteFile().getParentFile();
		}

		return new File(".");
	}

	private static File getXdgHome(String key, String fallback) {
		String xdgPath = System.getenv(key);
		if (xdgPath == null || xdgPath.isEmpty()) {
			xdgPath = System.getProperty("user.home");
			if (xdgPath != null && !xdgPath.isEmpty()) {
				xdgPath = new File(xdgPath, fallback).getPath();
			}
		}
		// Returns null for an empty or missing base. The returned subdirectory itself may not
		// exist yet. With XDG_CONFIG_HOME unset and user.home "/home/u", the base is
		// "/home/u/.config".
		if (xdgPath == null || xdgPath.isEmpty() || !new File(xdgPath).exists()) {
			return null;
		}

		return new File(xdgPath, TITLE.toLowerCase());
	}

	private static File getXdgConfigHome() {
		return getXdgHome("XDG_CONFIG_HOME", ".config");
	}

	private static File getXdgDataHome() {
		return getXdgHome("XDG_DATA_HOME", ".local/share");
	}

	/**
	 * A jar in the working directory wins. Returns null when running from a class directory.
	 */
	private static File getJARfile() {
		File jar = new File(TITLE + ".jar");
		if (jar.exists()) {
			return jar;
		}

		jar = SourceUtilities.getLocation(Emulicious.class);
		if (jar.getName().endsWith(".jar")) {
			return jar;
		}

		return null;
	}

	/**
	 * Lookup order: working directory, home directory, existing XDG directory, writable home
	 * directory, newly created XDG directory, then the home path even if it is not writable.
	 */
	private static File getConfigFile() {
		File config = new File(TITLE + ".ini");
		if (config.exists()) {
			return config;
		}

		config = new File(getHomeDirectory(), TITLE + ".ini");
		if (config.exists()) {
			return config;
		}

		File xdgConfigHome = getXdgConfigHome();
		// getXdgHome only checks that the parent exists, so the application subdirectory is tested
		// separately.
		if (xdgConfigHome != null && xdgConfigHome.exists()) {
			return new File(xdgConfigHome, TITLE + ".ini");
		}

		try {
			// The file is known not to exist here, so true means the home directory is writable.
			// It is deleted at once so nothing is left behind.
			if (config.createNewFile()) {  // Checks whether the home directory is writable
				config.delete();

				return config;
			}
		}
		catch (IOException e) {
			// Ignore
		}

		if (xdgConfigHome != null && xdgConfigHome.mkdirs()) {
			return new File(xdgConfigHome, TITLE + ".ini");
		}

		return new File(getHomeDirectory(), TITLE + ".ini");
	}

	private static File getLibraryDirectory() {
		File config = new File("lib");
		if (config.exists()) {
			return config;
		}

		config = new File(getHomeDirectory(), "lib");
		if (config.exists()) {
			return config;
		}

		if (config.mkdirs()) {
			return config;
		}

		// Last resort is a folder in the temp directory, which is not created here.
		return new File(System.getProperty("java.io.tmpdir"), TITLE);
	}

	private static void installQuitHandlerOnMacOS() {
		try {
			if (!"Mac OS X".equals(System.getProperty("os.name"))) {
				return;
			}

			MacUtilities.setQuitHandler(new Runnable() {

				@Override
				public void run() {
					exit();
				}
			});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean canUpdate() {
		File jar = getJARfile();

		return jar != null && jar.exists() && jar.canWrite();
	}

	public static void main(String[] args) {
		Emulicious.args = args;
		final HashMap<String, String> argsMap = parseArgs(Emulicious.args);
		loadSettings();
		// Dropping the preference when started with hardwareAccelerationFailed means the check
		// below cannot call restart() again during this run.
		if (argsMap.containsKey("hardwareAccelerationFailed")) {
			properties.remove("HardwareAcceleration");
		}
		if (Boolean.parseBoolean(properties.getProperty("HardwareAcceleration")) && !isHardwareAccelerated() && supportsHardwareAcceleration()) {
			restart();
		}

		// Registered only after the restart check, so a run that calls restart() first has not yet
		// added the hook.
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		final boolean noJoy = argsMap.containsKey("nojoy");
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			System.setProperty("sun.awt.noerasebackground", "true");
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("apple.eawt.quitStrategy", "CLOSE_ALL_WINDOWS");
			installQuitHandlerOnMacOS();
			System.setProperty("com.apple.mrj.application.apple.menu.about.name", TITLE);
			System.setProperty("apple.awt.application.name", TITLE);
			System.setProperty("apple.awt.fullscreenhidecursor", "true");
			System.setProperty("jinput.loglevel", "OFF");
			if (!noJoy) {
				JInputHandler.extractJInputLibraries(getLibraryDirectory());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		SwingUtilities.invokeLater(new Runnable() {

			@SuppressWarnings("synthetic-access")
			@Override
			public void run() {
				// Disassembly mode returns before any window is created.
				if (argsMap.containsKey("disassemble")) {
					disassemble(argsMap.get("disassemble"), true);

					return;
				}

				window = new Emulicious(TITLE);
				updateKeys();

				// Open the most recent existing file if no ROM was given
				if (!argsMap.containsKey("rom") && Boolean.parseBoolean(properties.getProperty("OpenMostRecentOnStartup"))) {
					// Recent files are tried in list order, and the first one that still exists is
					// used.
					Iterator<?> iterator = recentFiles.iterator();
					while (iterator.hasNext()) {
						File file = (File) iterator.next();
						if (file.exists()) {
							argsMap.put("rom", file.getAbsolutePath());

							break;
						}
					}
				}

				MemoryTracer.setDisplayFileOffsetsForROM(Boolean.parseBoolean(getProperties().getProperty("MemoryTracerDisplayFileOffsetsForROM")));

				String[] controllerNames = noJoy ? new String[0] : JInputHandler.getControllerNames();
				// Slot 0 holds keyboard and mouse, and gamepad i uses slot 1 + i. Both arrays have
				// the same length.
				buttonInputProviders = new ButtonInputProvider[1 + controllerNames.length];
				pointerInputProviders = new PointerInputProvider[buttonInputProviders.length];
				for (int i = 0; i < controllerNames.length; ++i) {
					GamepadInput gamepadInput = new GamepadInput(displayWindow, i);
					buttonInputProviders[1 + i] = gamepadInput;
					pointerInputProviders[1 + i] = gamepadInput;

					// Two rows of 38 entries each, defaulting to -1 when unset. Row 1 reads keys
					// with "_1" appended, e.g. gamepad 2, button 5 reads "Gamepad2Key5_1".
					int[][] buttonMap = new int[2][38];
					for (int j = 0; j < buttonMap.length; ++j) {
						for (int k = 0; k < buttonMap[j].length; ++k) {
							buttonMap[j][k] = properties.getInt("Gamepad" + i + "Key" + k + (j > 0 ? "_" + j : ""), -1);
						}
					}
					buttonInputProviders[1 + i].setButtonMap(buttonMap);
					buttonInputProviders[1 + i].setRequireWindowFocus(Boolean.parseBoolean(properties.getProperty("KeyboardRequireWindowFocus")));
				}

				KeyboardInput keyboardInput = new KeyboardInput(displayWindow);
				keyInputProvider = keyboardInput;
				buttonInputProviders[0] = keyboardInput;
				int[][] buttonMap = new int[2][38];
				for (int i = 0; i < buttonMap.length; ++i) {
					for (int j = 0; j < buttonMap[i].length; ++j) {
						buttonMap[i][j] = properties.getInt("Key" + j + (i > 0 ? "_" + i : ""), -1);
					}
				}
				buttonInputProviders[0].setButtonMap(buttonMap);
				buttonInputProviders[0].setRequireWindowFocus(Boolean.parseBoolean(properties.getProperty("KeyboardRequireWindowFocus")));

				pointerInputProviders[0] = new MouseInput(displayWindow);
				for (int i = 0; i < buttonMap.length; ++i) {
					for (int j = 0; j < buttonMap[i].length; ++j) {
						buttonMap[i][j] = properties.getInt("MouseKey" + j + (i > 0 ? "_" + i : ""), -1);
					}
				}
				((MouseInput) pointerInputProviders[0]).setButtonMap(buttonMap);

				updateGamepads();

				int update = properties.getInt("Update");
				// A negative value means no choice has been stored yet. The question is asked at
				// most once and the answer saved. Without a writable jar the answer is 0.
				if (update < 0) {
					if (!canUpdate()) {
						update = 0;
					}
					else {
						update = new CheckUpdatesDialog(window, window).getResult();
					}
					properties.setProperty("Update", Integer.toString(update));
				}
				if (!"0.7831".equals(properties.getProperty("UpdateVersion"))) {
					properties.remove("UpdateVersion");
				}
				if (update >= 1) {
					window.checkUpdates(update >= 2, true);
				}

				if (argsMap.containsKey("muted")) {
					soundMuted = true;
				}
				if (argsMap.containsKey("link")) {
					network.connect(argsMap.get("link"), port, true);
				}
				if (argsMap.containsKey("scale")) {
					int scale = Integer.parseInt(argsMap.get("scale"));
					// Scale is clamped to 1..5, then the frame is repacked to the new display
					// size.
					if (scale < 1) {
						scale = 1;
					}
					if (scale > 5) {
						scale = 5;
					}
					displayWindow.setScale(scale);
					window.pack();
				}
				if (argsMap.containsKey("throttle")) {
					// Throttle is at least 10. At 10000 or more, frame skipping is raised to 9.
					throttle = Math.max(10, Integer.parseInt(argsMap.get("throttle")));
					if (throttle >= 10000) {
						displayWindow.setFrameskip(9);
					}
				}
				if (argsMap.containsKey("log")) {
					try {
						PrintStream log = new PrintStream(new FileOutputStream(new File(argsMap.get("log"))));
						// Both streams go to the same file, so later stack traces land there too.
						System.setOut(log);
						System.setErr(log);
					}
					catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				if (Boolean.parseBoolean(properties.getProperty("RemoteDebuggingEnabled"))) {
					try {
						enableRemoteDebugging();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The ROM is opened last, after muting, linking, scaling and logging are applied.
				if (argsMap.containsKey("rom")) {
					openFile(new File(argsMap.get("rom")));
				}

				startSleepThread();
			}
		});
	}

	private static void disassemble(final String inputPath, final boolean autoName, PrintStream out) {
		if (out == null) {
			out = System.out;
		}

		try {
			final File input = new File(inputPath);
			if (!input.exists()) {
				System.err.println(input.getPath() + " doesn't exist.");

				return;
			}

			File[] roms;
			if (input.isDirectory()) {
				roms = input.listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String name) {
						if (name.toLowerCase().endsWith(".zip")) {
							try {
								ZipFile zip = new ZipFile(name);
								Enumeration<? extends ZipEntry> entries = zip.entries();
								// Only the first 10 entries of a zip are inspected for a ROM
								// extension.
								for (int i = 0; i < 10 && entries.hasMoreElements(); ++i) {
									ZipEntry entry = entries.nextElement();
									if (entry.getName().toLowerCase().endsWith(".gb") ||
											entry.getName().toLowerCase().endsWith(".gbc") ||
											entry.getName().toLowerCase().endsWith(".sms") ||
											entry.getName().toLowerCase().endsWith(".gg")) {
										zip.close();

										return true;
									}
								}

								zip.close();
							}
							catch (ZipException e) {
								// Ignore
							}
							catch (IOException e) {
								// Ignore
							}

							return false;
						}
						else if (!name.toLowerCase().endsWith(".gb") &&
								!name.toLowerCase().endsWith(".gbc") &&
								!name.toLowerCase().endsWith(".sms") &&
								!name.toLowerCase().endsWith(".gg")) {
							return false;
						}

						return true;
					}
				});
			}
			else {
				roms = new File[] {input};
			}
			for (File rom : roms) {
				// Sidecar files are tried with the full name first, then without the extension.
				// For "game.gb", symbols are tried as game.gb.map, game.map, game.gb.sym,
				// game.sym, game.gb.lst, game.lst. The last candidate is used even if it is
				// missing.
				String configPath = rom.getPath() + ".cfg";
				if (!new File(configPath).exists()) {
					configPath = rom.getPath().substring(0, rom.getPath().lastIndexOf('.')) + ".cfg";
				}
				File symbolFile = new File(rom.getPath() + ".map");
				if (!symbolFile.exists()) {
					symbolFile = new File(rom.getPath().substring(0, rom.getPath().lastIndexOf('.')) + ".map");
				}
				if (!symbolFile.exists()) {
					symbolFile = new File(rom.getPath() + ".sym");
				}
				if (!symbolFile.exists()) {
					symbolFile = new File(rom.getPath().substring(0, rom.getPath().lastIndexOf('.')) + ".sym");
				}
				if (!symbolFile.exists()) {
					symbolFile = new File(rom.getPath() + ".lst");
					if (!symbolFile.exists()) {
						symbolFile = new File(rom.getPath().substring(0, rom.getPath().lastIndexOf('.')) + ".lst");
					}
				}

				util.map.Map symbols = Symbols.loadSymbols(symbolFile);
				// .gg files use Game Gear port names; every other ROM uses Master System names.
				util.map.Map ports = Debugger.loadPortNames(new File(rom.getPath().endsWith(".gg") ? "GameGear.ports" : "MasterSystem.ports"));

				out.println("Disassembling " + rom.getPath() + "...");

				byte[] romBytes = IOUtilities.toByteArray(new FileInputStream(rom));
				int[] romData = new int[romBytes.length];
				for (int i = 0; i < romBytes.length; ++i) {
					// Masking gives unsigned values 0..255, e.g. byte -1 becomes 255.
					romData[i] = romBytes[i] & 0xFF;
				}

				if (rom.getName().toLowerCase().endsWith(".gb") || rom.getName().toLowerCase().endsWith(".gbc")) {
					LR35902Disassembler.createInstance();
				}
				else {
					Z80Disassembler.createInstance(false);
				}

				RGBDSSectionProvider sectionProvider;
				// Sections are only available when the symbol file is an RGBDS map.
				if (Symbols.isRGBDSMapSymbols(symbolFile)) {
					sectionProvider = new RGBDSSectionProvider(RGBDSMapFile.parse(symbolFile));
				}
				else {
					sectionProvider = null;
				}

				List blocks = Z80Disassembler.analyze(romData, new File(configPath), Boolean.parseBoolean(getProperties().getProperty("DisassemblerAllowCallsToUnknownRAM")), symbols, ports, sectionProvider, Integer.parseInt(getProperties().getProperty("MaxDataBlockSize")), getProperties().getInt("DisassemblerDsbBlockSize"), Boolean.parseBoolean(getProperties().getProperty("DisassemblerCreateLinkFile")), getProperties().getProperty("DisassemblerFormatCodeLabel"), getProperties().getProperty("DisassemblerFormatDataLabel"), getProperties().getProperty("DisassemblerFormatRAMlabel"), getProperties().getProperty("DisassemblerFormatSRAMlabel"), properties.getProperty("DisassemblerFormatPortLabel"), Boolean.parseBoolean(getProperties().getProperty("DisassemblerUseAnonymousLabels")), Boolean.parseBoolean(getProperties().getProperty("DisassemblerUseUpperCaseMnemonics")), Boolean.parseBoolean(getProperties().getProperty("DisassemblerVerbose")));

				if (autoName) {
					// Output goes to AsmDir with ".asm" appended to the full name, e.g.
					// game.gb.asm.
					File output = new File(new File(getProperties().getProperty("AsmDir")), rom.getName() + ".asm");

					Z80Disassembler.writeToFile(romData, blocks, output.getPath(), symbols);
				}

				// Disassembler state is cleared per ROM before the next one is processed.
				Z80Disassembler.cleanUp();

				System.gc();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The list is stored as "Recent" + key. Choosing an entry writes its absolute path under key,
	 * and an entry shows as selected while that property matches.
	 */
	private static class PropertyBasedRecentFilesList extends RecentFilesList {

		public PropertyBasedRecentFilesList(String key, int maximumSize) {
			super("Recent" + key, maximumSize, new MenuItemActions() {

				@Override
				public boolean isSelected(File file) {
					return file.getAbsolutePath().equals(properties.getProperty(key));
				}

				@Override
				public void actionPerformed(File file) {
					properties.setProperty(key, file.getAbsolutePath());
				}
			});
		}
	}

	static class UpdateTitleRunnable implements Runnable {

		private long start;

		@SuppressWarnings("synthetic-access")
		@Override
		public void run() {
			// Percent is one second divided by the elapsed time: 0.5 s gives 200. Fps is frames ×
			// percent / 100, so 30 frames at 200 gives 60.
			long realPercent = Math.round(100 * 1e9 / (System.nanoTime() - start));
			boolean running = isRunning();
			// Speed is shown only while running and not suspended. Otherwise the title shows
			// "suspended" when running, "paused" when a system is loaded, or nothing.
			window.setTitle(TITLE + " - " + ((!isSuspended() && running) ? realPercent + "% (" + (displayWindow.getFrameCount() * realPercent / 100) + " fps" + (turbo ? " - turbo)" : ") ") : (running ? "suspended" : (system != null ? "paused" : ""))) + network.getState());
		}
	}
}
