/*
 * Main window and global controller of a multi-system emulator; every piece of state (current
 * machine, cartridge, sound output, input providers, menus, settings) lives in static fields
 * shared by all methods. main parses the arguments, loads the ini settings over built-in defaults,
 * then builds the window and input providers on the Swing thread and opens a ROM if one was given.
 * openFile tears down the old machine, picks a cartridge and machine type, wires display, sound
 * and viewers to it, and calls start, which runs emulation on a separate runner thread. Code that
 * replaces or changes the machine calls stop first and start afterwards, and stop may not run on
 * the runner thread.
 */
package platform;

import assembler.rgbds.RGBDSMapFile;

import common.CheckBoxMenuItem;
import common.FileChangeWatcher;
import common.FileChooser;
import common.KeySettings;
import common.MacUtilities;
import common.MenuItem;
import common.Properties;
import common.PropertyBasedKeySettings;
import common.RecentFilesList;
import common.RestartRunnable;
import common.ScreenUtilities;
import common.SourceUtilities;
import common.UpdatableApplication;
import common.WindowsUtilities;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.cartridge.GBCartridge;
import components.cartridge.GGXTerminator;
import components.cartridge.MSXCartridge;
import components.cartridge.MasterEverdrive;
import components.cartridge.SMSCartridge;
import components.input.ButtonInputProvider;
import components.input.ButtonOrInputProvider;
import components.input.KeyInputProvider;
import components.input.MDJoypad3;
import components.input.MDJoypad6;
import components.input.PointerInputProvider;
import components.input.SMSButtons;
import components.input.SMSInputDevice;
import components.input.SMSJoypad;
import components.input.SMSLightPhaser;
import components.input.SegaGraphicBoard;
import components.sound.MSXAudioMidiInterface;
import components.video.GGVDP;

import disassembler.LR35902Disassembler;
import disassembler.RGBDSSectionProvider;
import disassembler.Symbols;
import disassembler.Z80Disassembler;
import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.RgbdsDialect;
import disassembler.dialects.SjasmMsxDialect;
import disassembler.dialects.SjasmSmsDialect;
import disassembler.dialects.WlaGbDialect;
import disassembler.dialects.WlaSmsDialect;

import java.awt.BorderLayout;
import java.awt.BufferCapabilities;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.html.StyleSheet;

import jinput.JInputHandler;

import msx.MSXDisk;
import msx.MSXKeyboard;

import network.Network;

import output.GBDisplayWindow;
import output.GBSoundOutput;
import output.MSXDisplayWindow;
import output.MSXSoundOutput;
import output.SMSDisplayWindow;
import output.SMSSoundOutput;

import patching.IPS;

import platform.debugger.DAPDebugger;
import platform.debugger.Debugger;
import platform.debugger.SystemDebugger;
import platform.viewers.PaletteViewer;
import platform.viewers.SoundViewer;
import platform.viewers.SpriteViewer;
import platform.viewers.TileViewer;
import platform.viewers.TilemapViewer;
import platform.viewers.VideoViewer;

import replay.Bk2ReplayData;
import replay.InputLog;
import replay.MSXInputLog;
import replay.MSXReplayKeyboard;
import replay.ParseException;
import replay.ParseExceptionHandler;

import sstates.MekaSaveState;
import sstates.SaveState;
import sstates.gameboy.BGBSaveState;
import sstates.gameboy.GBSaveState;

import system.DebuggableSystem;
import system.EmulatableSystem;
import system.GameBoy;
import system.GameBoyColor;
import system.GameGear;
import system.MSX;
import system.MasterSystem;

import util.io.IOUtilities;

/**
 * Main frame of the emulator.
 */
public class Emulicious extends JFrame implements UpdatableApplication {

	/**
	 * Value of the System property. AUTOMATIC lets openFile choose the machine from the file
	 * extension and the cartridge; every other constant forces one machine. The constant names are
	 * written as property text through toString and read back with valueOf, so renaming one breaks
	 * saved settings. makeMenuSystem also builds the menu labels from these names, turning
	 * GAME_BOY_COLOR into "Game Boy Color" and keeping MSX as it is.
	 */
	private enum EmulationSystem {

		AUTOMATIC, GAME_BOY, GAME_BOY_COLOR, MASTER_SYSTEM, GAME_GEAR, MSX

	}

	/**
	 * Recent list for a single file setting such as a BIOS, boot ROM, OS, font or disk folder. Its
	 * entries are saved under "Recent" plus the property name. The menu marks the entry whose
	 * absolute path equals the property's current value, and picking an entry only writes that
	 * path into the property without opening anything. For example, picking a file in the MSXBIOS
	 * list sets MSXBIOS, which createMSX reads on the next load.
	 */
	private static class PropertyBasedRecentFilesList extends RecentFilesList {

		public PropertyBasedRecentFilesList(final String propertyName, final int maxLength) {
			super(new StringBuilder("Recent").append(propertyName).toString(), maxLength,
					new MenuItemActions() {

						@Override
						public boolean isSelected(final File file) {
							return file.getAbsolutePath().equals(properties.getProperty(propertyName));
						}

						@Override
						public void actionPerformed(final File file) {
							properties.setProperty(propertyName, file.getAbsolutePath());
						}

					});
		}

	}

	/**
	 * Refreshes the frame title with the emulation speed; the runner loop and start post it to the
	 * Swing thread. The runner stores in start the time at which its current one-second batch of
	 * cycles began, so the elapsed time read here approximates how long one emulated second took
	 * in real time.
	 */
	static class UpdateTitleRunnable implements Runnable {

		/**
		 * Nanosecond timestamp the speed is measured from; written by the runner at the start of a
		 * batch and by start(), read on the Swing thread.
		 */
		private long start;

		@Override
		public void run() {
			// Percent of real-time speed, 100 times one second over the elapsed nanoseconds. A
			// batch that took 0.8 s gives Math.round(125.0) = 125, one that took 2 s gives 50.
			// start() backdates start by one second, so a title drawn right after starting shows
			// about 100%.
			final long speed = Math.round(100. * 1000000000. / (System.nanoTime() - start));
			final boolean running = isRunning();
			// The nested conditional picks one of four texts: "suspended" while running but halted
			// in the debugger, "paused" when stopped with a machine loaded, an empty string with
			// no machine, and otherwise the speed plus the display's frame count scaled by
			// speed/100, e.g. 60 frames at 125% shows 75 fps with " - turbo)" added in turbo. The
			// network state text is appended in every case.
			window.setTitle(TITLE + " - " + (isSuspended() || !running ? running ? "suspended" : system != null ? "paused" : "" : speed + "% (" + displayWindow.getFrameCount() * speed / 100 + " fps" + (turbo ? " - turbo)" : ") ")) + network.getState());
		}

	}

	/**
	 * Device codes stored in SMSInputDeviceA and SMSInputDeviceB. They match the cases of
	 * createSMSInputDevice, where code 0 gives the empty device and unknown codes fall back to it.
	 */
	private static final int INPUT_DEVICE_SMS_SMSJOYPAD = 1;
	private static final int INPUT_DEVICE_SMS_MDJOYPAD3 = 2;
	private static final int INPUT_DEVICE_SMS_MDJOYPAD6 = 3;
	private static final int INPUT_DEVICE_SMS_LIGHTPHASER = 4;
	private static final int INPUT_DEVICE_SMS_SEGA_GRAPHICBOARD = 5;

	/**
	 * Indexed by the error breakpoint number. getErrorBreakpointLabel returns the label for the
	 * settings and getErrorMessage the text at the same index, so the label and message arrays
	 * must keep the same order and length.
	 */
	private static final String[] MASTER_SYSTEM_ERROR_LABELS =
		{"Break on invalid VDP access", "Break on access to mirror RAM",
			"Break on illegal memory setup"};
	private static final String[] MASTER_SYSTEM_ERROR_MESSAGES =
		{"Error Breakpoint Hit: Accessing the VDP too fast",
			"Error Breakpoint Hit: Accessing mirror RAM",
			"Error Breakpoint Hit: Illegal memory setup"};
	/**
	 * Filled in the static block. Index 0 has no label (null) but does have a message, so
	 * getErrorBreakpointLabel can return null for it.
	 */
	private static final String[] GAME_BOY_ERROR_LABELS;
	private static final String[] GAME_BOY_ERROR_MESSAGES;
	/**
	 * Prefix of the key-stroke properties read through keySettings. updateMenuKey and
	 * loadDefaultKeySettings spell the same prefix literally as "Keys", so changing it here alone
	 * would split the settings between two prefixes.
	 */
	static final String PREFIX_KEYS = "Keys";
	public static final String TITLE;
	public static final String VERSION = "0.7831";
	public static final int WIDTH = 300;
	public static final int HEIGHT = 300;
	public static final int DEFAULT_SAMPLE_RATE = 44100;
	public static final int DEFAULT_SOUND_BUFFER_MILLIS = 60;
	/**
	 * Returned by parseCgbColorCorrectionProperty when GameBoyCgbColorCorrection is absent or
	 * cannot be parsed; the Disabled menu choice stores nine zeros instead.
	 */
	private static final int[] DEFAULT_CGB_COLOR_CORRECTION =
		{0x36, 0x07, 0x06, 0x0a, 0x28, 0x17, 0x06, 0x07, 0x36};
	
	/**
	 * Master System save-state names, matched against lowercased file names so that the ".S07"
	 * files written by getStateFile match, e.g. "game.s07". Exactly two digits are required after
	 * the "s".
	 */
	private static final Pattern PATTERN_SMS_SAVESTATE = Pattern.compile(".*(\\.s\\d\\d)$");
	/**
	 * Game Boy save-state names: ".sn" or ".s" followed by one digit, checked on lowercased names,
	 * e.g. "game.sn3" or "game.s4". Wherever this is used, ".bess" files are accepted by a
	 * separate check.
	 */
	private static final Pattern PATTERN_GB_SAVESTATE = Pattern.compile(".*(\\.sn\\d|\\.s\\d)$");
	/**
	 * Command line kept for restarts. parseArgs may swap in the arguments recorded by
	 * RestartRunnable, and RESTART_RUNNABLE may append -hardwareAccelerationFailed before
	 * relaunching.
	 */
	private static String[] args;
	private static boolean turbo;
	/**
	 * Speed in percent while turbo is on; 0 means turbo runs with no timing wait at all. Loaded
	 * from ThrottleTurbo and set by the Speed menu.
	 */
	private static int throttleTurbo;
	/**
	 * Target speed in percent for the runner's timing wait. The Speed menu treats 10000 and above
	 * as unthrottled and keeps the minimum at 10; setAudioSync(true) also sets it to a value in
	 * that range.
	 */
	private static int throttle = 100;
	/**
	 * Display frameskip saved when turbo starts and restored when it ends.
	 */
	private static int frameskip;
	/**
	 * When set, the runner does no timing waits of its own and the flag is forwarded to the sound
	 * output, except during turbo, when the output gets false.
	 */
	private static boolean audioSync;
	private static boolean soundMuted;
	/**
	 * Default peer for the Network menu's connect item; port is also the listening port for Host
	 * and the port used by -link.
	 */
	private static String host = "localhost";
	private static int port = 5887;
	/**
	 * The one rendering component inside the frame, created by the constructor. Each machine gets
	 * a display wrapper built around it by the create*DisplayWindow methods, and the input
	 * providers attach to it.
	 */
	private static DisplayWindow displayWindow;
	private static KeyInputProvider keyInputProvider;
	/**
	 * Index 0 is the keyboard, index n+1 the n-th game controller found at startup. Gamepad
	 * selection properties store n, and getButtonInputProviderByProperty adds one.
	 */
	private static ButtonInputProvider[] buttonInputProviders;
	private static ButtonInputProvider gbButtonInputProvider;
	/**
	 * Three slots for the Master System family: port A, port B and the console buttons (index 2),
	 * filled by updateGamepads from SMSGamepadA, SMSGamepadB and SMSbuttonsGamepad.
	 */
	private static ButtonInputProvider[] smsButtonInputProviders = new ButtonInputProvider[3];
	private static PointerInputProvider[] pointerInputProviders;
	/**
	 * Pointer counterparts of smsButtonInputProviders in the same slot order; index 0 of
	 * pointerInputProviders is the mouse.
	 */
	private static PointerInputProvider[] smsPointerInputProviders = new PointerInputProvider[3];
	/**
	 * Current sound output, replaced by every create*SoundOutput call. It is null until a ROM has
	 * been loaded, which is why menu actions check it before use.
	 */
	private static SoundOutput sound;
	private static final Network network = new Network();
	/**
	 * The machine as the runner sees it. enableDebugger and setMemoryTracerEnabled may replace it
	 * with wrapper objects around the machine, so code that needs the concrete machine type calls
	 * getEmulatedSystem, which unwraps a DebuggableSystemDecorator.
	 */
	static EmulatableSystem system;
	static Cartridge cartridge;
	/**
	 * For a ROM inside a zip it first holds the zip path plus the entry name; getROMfile cuts it
	 * back to the zip path. After an .ips patch is opened it holds the patch path, so a reload
	 * re-applies the patch.
	 */
	private static String path; // Path of the currently opened game
	private static final KeySettings keySettings;
	/**
	 * Replay currently feeding the MSX keyboard; closed before a new replay starts and when its
	 * input log fails to parse.
	 */
	private static Bk2ReplayData replayData;
	static Emulicious window;
	public static final MemoryEditorModel memoryEditorModel = new EmuliciousClosure();
	/**
	 * Main recent ROM list: picking an entry opens the file, and no entry is ever shown as
	 * selected.
	 */
	static final RecentFilesList recentFiles = new RecentFilesList(
			"Recent", 10, new RecentFilesList.MenuItemActions() {

				@Override
				public boolean isSelected(final File file) {
					return false;
				}

				@Override
				public void actionPerformed(final File file) {
					Emulicious.openFile(file);
				}

			});
	/**
	 * Recent lists for the files picked in the Emulation submenus; each one writes its pick
	 * straight into the property of the same name and is saved and loaded with the other settings.
	 */
	static final RecentFilesList recentMasterEverdriveOSfiles = new PropertyBasedRecentFilesList("MasterEverdriveOS", 10);
	static final RecentFilesList recentMasterEverdriveFontFiles = new PropertyBasedRecentFilesList("MasterEverdriveFont", 10);
	static final RecentFilesList recentMasterSystemBIOSfiles = new PropertyBasedRecentFilesList("MasterSystemBIOS", 10);
	static final RecentFilesList recentGameGearBIOSfiles = new PropertyBasedRecentFilesList("GameGearBIOS", 10);
	static final RecentFilesList recentXTerminatorOSfiles = new PropertyBasedRecentFilesList("XTerminatorOS", 10);
	static final RecentFilesList recentGameBoyBootROMfiles = new PropertyBasedRecentFilesList("GameBoyBootROM", 10);
	static final RecentFilesList recentGameBoyColorBootROMfiles = new PropertyBasedRecentFilesList("GameBoyColorBootROM", 10);
	static final RecentFilesList recentMSXBIOSfiles = new PropertyBasedRecentFilesList("MSXBIOS", 10);
	static final RecentFilesList recentMSXdiskROMfiles = new PropertyBasedRecentFilesList("MSXDiskROM", 10);
	static final RecentFilesList recentMSXdiskBfiles = new PropertyBasedRecentFilesList("MSXDiskB", 10);
	/**
	 * Maps an .ips file name (not its path) to the ROM it was last applied to, so reopening that
	 * patch from the recent list skips the ROM chooser. saveSettings stores each pair as
	 * RecentPatchROM<i> beside the i-th recent entry and loadSettings rebuilds the map.
	 */
	private static final HashMap<String, File> patchROMs = new HashMap<>();
	/**
	 * Settings layered over the defaults built in the static block: a key missing here falls back
	 * to its default, which is why many menu actions remove a key instead of storing its default
	 * value.
	 */
	static final Properties properties;
	/**
	 * Polls the loaded ROM file and reloads it when it changes; null while watching is off. At
	 * most one exists at a time.
	 */
	private static FileChangeWatcher romFileChangeWatcher;
	/**
	 * Kept so openFile can insert or remove the Network menu as the loaded cartridge changes.
	 */
	private static JMenu menuOptions;
	private static JMenu menuNetwork;
	private static JMenu menuState;
	private static CheckBoxMenuItem menuItemTurbo;
	private static MenuItem menuItemIncreaseThrottle;
	private static MenuItem menuItemDecreaseThrottle;
	private static MenuItem menuItemIncreaseScale;
	private static MenuItem menuItemDecreaseScale;
	private static MenuItem menuItemNoFrameskip;
	private static MenuItem menuItemIncreaseFrameskip;
	private static MenuItem menuItemDecreaseFrameskip;
	private static JRadioButtonMenuItem menuItemOriginalSize;
	private static CheckBoxMenuItem menuItemMute;
	private static MenuItem menuItemIncreaseVolume;
	private static MenuItem menuItemDecreaseVolume;
	private static MenuItem menuItemReset;
	private static MenuItem menuItemReloadROM;
	private static MenuItem menuItemDebugger;
	private static MenuItem menuItemMemory;
	private static MenuItem menuItemTilemap;
	private static MenuItem menuItemTile;
	private static MenuItem menuItemSprite;
	private static MenuItem menuItemPalette;
	private static MenuItem menuItemMemoryTracer;
	private static MenuItem menuItemSoundViewer;
	private static MenuItem menuItemScreenshot;
	private static JMenuBar menuBar;
	private static SaveState savestateBackup; // Used for Undo Savestate behavior. Can be null
	/**
	 * Set by an undo and cleared by a redo or by any new load or save; together with
	 * savestateBackup it decides which of Undo and Redo is available.
	 */
	private static boolean savestateUndone;
	private static File savestateBackupFile; // Only used if backup was loaded
	/**
	 * The memory editor listener registered for the current display; each create*DisplayWindow
	 * removes the previous one before adding its own, so edits reach only the current display.
	 */
	private static OutputListener memoryEditorListener;

	/**
	 * Cleanup for a JVM exit that did not go through exit(). exit() removes this hook and does the
	 * same work itself, so the autosave, settings save and disposal happen only once.
	 */
	private static final Thread shutdownHook = new Thread(new Runnable() {

		@Override
		public void run() {
			if (Boolean.parseBoolean(properties.getProperty("SaveStateOnExit"))) {
				saveState(99);
			}
			saveSettings();
			DAPDebugger.dispose();
			MidiNoteInputProvider.close();
		}

	});

	/**
	 * Hook body used by restart(). With HardwareAcceleration set, it adds
	 * -hardwareAccelerationFailed to the relaunch arguments, which makes main drop that setting,
	 * and sets J2D_D3D_NO_HWCHECK for the new process, which loadSettings and
	 * supportsHardwareAcceleration check.
	 */
	private static final Runnable RESTART_RUNNABLE = new RestartRunnable() {

		@Override
		protected void prepareDesktopOpen() {
			if (Boolean.parseBoolean(properties.getProperty("HardwareAcceleration"))) {
				args = Arrays.copyOf(args, args.length + 1);
				args[args.length - 1] = "-hardwareAccelerationFailed";
			}
		}

		@Override
		protected void collectAdditionalEnvironmentVariables(final Map<String, String> environment) {
			if (Boolean.parseBoolean(properties.getProperty("HardwareAcceleration"))) {
				// Skip Java2D's Direct3D hardware check
				environment.put("J2D_D3D_NO_HWCHECK", "true");
			}
		}

		@Override
		protected File getJARFile() {
			// Falls back to a jar named after the title in the working directory when the running
			// code is not inside a jar.
			File file = Emulicious.getJARfile();
			if (file == null) {
				file = new File(Emulicious.TITLE + ".jar");
			}
			return file;
		}

		@Override
		protected String[] getArgs() {
			return args;
		}

	};

	private static final UpdateTitleRunnable updateTitle = new UpdateTitleRunnable();
	/**
	 * Emulation loop on the runner thread. Each outer pass emulates one second of machine time in
	 * slices of at most one frame, waiting after each slice so that real time keeps pace with the
	 * throttle setting. It runs until stop clears running, then clears runnerThread, which stop
	 * waits for.
	 */
	private static final Runnable runner = new Runnable() {

		@Override
		public void run() {
			// start spins until it sees this flag, so start returns only once the loop is live.
			running = true;

			long cycles;
			displayWindow.getFrameCount();
			int current;

			while (running) {
				// Turbo can be toggled from the Swing thread in the middle of a pass; checking
				// either the current or the starting value keeps the whole pass on turbo timing
				// once turbo was on at any point in it.
				final boolean turboAtStart = turbo;

				// Cycle budget for this pass. After each slice it is reduced by the requested
				// slice size and adjusted by the value execute returns; the inner loop ends once
				// it is no longer positive or the runner is stopped.
				current = system.getCyclesPerSecond();
				final long now = System.nanoTime();

				while (current > 0 && running) {
					final int execute = Math.min(current, system.getCyclesPerFrame());
					try {
						cycles = system.execute(execute) - execute;
						current += cycles;
					}
					catch (final Exception exception) {
						// A failing slice is printed and the loop goes on; current is not reduced
						// for that slice.
						exception.printStackTrace();
					}

					// Throttle: park until about 2ms before the target time, then yield for the rest
					if (!audioSync && (!(turbo || turboAtStart) || throttleTurbo > 0)) {
						// Timing is skipped with audio sync, and during turbo unless a turbo
						// percentage is set. The percentage scales how fast elapsed time counts:
						// at 200 one real second counts as two, so each wait ends after half the
						// time.
						final int throttlingAmount = turbo || turboAtStart ? throttleTurbo : throttle;
						// Real-time nanoseconds that the cycles done so far in this pass should
						// take at 100%. With 1,000,000 cycles per second and current at 500,000,
						// wait is 0.5e9; if 0.3 s have passed at throttle 100, elapsed is 0.3e9
						// and the thread parks for 0.5e9 - 0.3e9 - 2e6 ns, about 198 ms.
						final long wait = (system.getCyclesPerSecond() - current)
								* 1000000000L / system.getCyclesPerSecond();

						// Real elapsed time scaled by the percentage, e.g. 0.3 s at throttle 150
						// gives 0.45e9 ns.
						long elapsed = (System.nanoTime() - now) / 100 * throttlingAmount;
						// parkNanos may return before the requested time, so elapsed is recomputed
						// after every park and the check repeated.
						while (wait > elapsed + 2000000) {
							final long parkFor = wait - elapsed - 2000000;
							LockSupport.parkNanos(parkFor);
							elapsed = (System.nanoTime() - now) / 100 * throttlingAmount;
						}
						elapsed = (System.nanoTime() - now) / 100 * throttlingAmount;
						// For the last stretch the thread yields rather than parks, until it is
						// within 0.5 ms of the target.
						while (wait > elapsed + 500000) {
							Thread.yield();
							elapsed = (System.nanoTime() - now) / 100 * throttlingAmount;
						}
					}
				}

				// Schedules a title refresh at most once per 1/60 s, measured at pass starts;
				// since a pass normally covers a full emulated second, this usually fires every
				// pass, and start then records when this pass began for the speed computation.
				if (now - updateTitle.start > 16666667L) {
					updateTitle.start = now;
					SwingUtilities.invokeLater(updateTitle);
				}
			}
			// Signals stop, which joins in a loop until this field is null.
			runnerThread = null;
		}

	};

	/**
	 * Single-frame stepper used while paused: runs one frame's worth of cycles, then waits on its
	 * own monitor until runFrame sets frameRunnerAdvance or start clears frameRunnerRunning. The
	 * first frame runs as soon as runFrame creates the thread.
	 */
	private static final Runnable frameRunner = new Runnable() {

		@Override
		public void run() {
			frameRunnerRunning = true;

			int current;

			while (frameRunnerRunning) {
				// One frame per wake-up, with the same cycle accounting as the runner but no
				// timing.
				current = system.getCyclesPerFrame();
				while (current > 0) {
					final int execute = Math.min(current, system.getCyclesPerFrame());
					try {
						current += system.execute(execute) - execute;
					}
					catch (final Exception exception) {
						exception.printStackTrace();
					}
				}
				// Consumed after waiting. To step again, set frameRunnerAdvance (or clear
				// frameRunnerRunning) and notify on frameRunner. The flags are re-checked under the
				// lock after every wake-up, including interrupts.
				synchronized (Emulicious.frameRunner) {
					while (frameRunnerRunning && !frameRunnerAdvance) {
						try {
							Emulicious.frameRunner.wait();
						}
						catch (final InterruptedException exception) {
							// don't care
						}
					}
					frameRunnerAdvance = false;
				}
			}
			// Lets runFrame create a fresh thread next time; start joins this thread before
			// launching the runner, so only one thread executes the machine.
			frameRunnerThread = null;
		}

	};

	/**
	 * Both are null while no such thread exists; each thread clears its own field when it ends.
	 */
	private static Thread runnerThread;
	private static Thread frameRunnerThread;
	/**
	 * Volatile because they are written on the Swing thread and polled by the worker threads
	 * inside their loops.
	 */
	private static volatile boolean running;
	private static volatile boolean frameRunnerRunning;
	private static volatile boolean frameRunnerAdvance;

	static {
		GAME_BOY_ERROR_LABELS = new String[] {null, "Break on ld b, b instruction", "Break on execution of VRAM", "Break on execution of OAM", "Break on execution in port address range", "Break on access to unusable address range", "Break on access to mirror RAM", "Break on access to inaccessible VRAM", "Break on access to inaccessible OAM", "Break on turn off of LCD outside Vblank", "Break on trigger of OAM bug"};
		GAME_BOY_ERROR_MESSAGES = new String[] {"Error Breakpoint Hit: Executing illegal instruction", "Software Breakpoint Hit", "Error Breakpoint Hit: Executing code in VRAM", "Error Breakpoint Hit: Executing code in OAM", "Error Breakpoint Hit: Executing code in port address range", "Error Breakpoint Hit: Accessing unusable address range", "Error Breakpoint Hit: Accessing mirror RAM", "Error Breakpoint Hit: Accessing inaccessible VRAM", "Error Breakpoint Hit: Accessing inaccessible OAM", "Error Breakpoint Hit: Turned off lcd outside of Vblank", "Error Breakpoint Hit: Triggered OAM bug"};
		TITLE = Emulicious.class.getSimpleName();

		// Defaults for the settings; properties is built over this table, so a value here applies
		// whenever the ini file lacks the key or a menu action removes it.
		final Properties defaults = new Properties();
		defaults.setProperty("RomDir", ".");
		defaults.setProperty("PatchDir", ".");
		defaults.setProperty("AsmDir", ".");
		defaults.setProperty("SaveStateDir", ".");
		defaults.setProperty("MasterEverdriveOSdir", ".");
		defaults.setProperty("MasterEverdriveFontDir", ".");
		defaults.setProperty("MasterSystemBIOSdir", ".");
		defaults.setProperty("GameGearBIOSdir", ".");
		defaults.setProperty("XTerminatorOSdir", ".");
		// 64 equals 0x40, the value the Game Gear Region menu shows as Export, so removing
		// GameGearRegion selects Export.
		defaults.setProperty("GameGearRegion", "64");
		defaults.setProperty("GameBoyBootROMdir", ".");
		defaults.setProperty("GameBoyColorBootROMdir", ".");
		defaults.setProperty("MSXBIOSdir", ".");
		defaults.setProperty("MSXDiskROMdir", ".");
		defaults.setProperty("MSXDiskBdir", ".");
		defaults.setProperty("EmulateVDPconstraints", "true");
		defaults.setProperty("Scale", "1.0");
		defaults.setProperty("ThrottleTurbo", "0");
		defaults.setProperty("Filter", "false");
		defaults.setProperty("SoundMuted", "false");
		defaults.setProperty("GGOffscreenArea", "0");
		defaults.setProperty("SMSHideBorders", "true");
		defaults.setProperty("SMSVolumeLevels", "1");
		// -1 selects the random choice of the Uninitialized Memory menu, which treats any negative
		// value that way.
		defaults.setProperty("UninitializedMemory", "-1");
		defaults.setProperty("Volume", "100");
		defaults.setProperty("SoundSampleRate", Integer.toString(DEFAULT_SAMPLE_RATE));
		defaults.setProperty("SoundBufferMillis", Integer.toString(DEFAULT_SOUND_BUFFER_MILLIS));
		defaults.setProperty("System", EmulationSystem.AUTOMATIC.toString());
		defaults.setProperty("Update", "-1");
		defaults.setProperty("MemoryTracer", "false");
		defaults.setProperty("Highlighter", new File("WLA DX Z80 Assembler.chl").getName());
		defaults.setProperty("Highlighting", "true");
		defaults.setProperty("HighlightWhileRunning", "false");
		defaults.setProperty("DebuggerHighlightTrace", "true");
		defaults.setProperty("DebuggerShowCoverage", "true");
		defaults.setProperty("DebuggerSuspendOnOpen", "true");
		defaults.setProperty("DebuggerBringToTopUponSuspend", "true");
		defaults.setProperty("DebuggerGrayAddressAndByteCode", "true");
		defaults.setProperty("DebuggerReduceSpacing", "true");
		defaults.setProperty("ExpressionLines", "6");
		defaults.setProperty("MaxDataBlockSize", "1024");
		defaults.setProperty("FollowCurrentInstruction", "true");
		defaults.setProperty("DisassemblerCreateLinkFile", "true");
		defaults.setProperty("DisassemblerFormatCodeLabel", "_LABEL_%X_");
		defaults.setProperty("DisassemblerFormatDataLabel", "_DATA_%X_");
		defaults.setProperty("DisassemblerFormatRAMlabel", "_RAM_%X_");
		defaults.setProperty("DisassemblerFormatSRAMlabel", "_SRAM_%X_");
		defaults.setProperty("DisassemblerFormatPortLabel", "_PORT_%02X_");
		defaults.setProperty("DisassemblerUseAnonymousLabels", "true");
		defaults.setProperty("DisassemblerAllowCallsToUnknownRAM", "true");
		defaults.setProperty("DisassemblerDsbBlockSize", "8");
		defaults.setProperty("DebuggerFindSearchWhileTyping", "true");
		defaults.setProperty("LoadSourcesAutomatically", "true");
		defaults.setProperty("ReopenTools", "true");
		defaults.setProperty("SaveStateKeepSRAM", "true");
		defaults.setProperty("TraceMaxLines", "10000");
		defaults.setProperty("TraceFilterCode", "0");
		defaults.setProperty("TraceFilterTrace", "0");
		defaults.setProperty("TraceAddress", "true");
		defaults.setProperty("TraceInstructions", "true");
		defaults.setProperty("TraceLabels", "true");
		defaults.setProperty("TraceEmptyLines", "true");
		defaults.setProperty("ProfileInterruptsInSeparateRoots", "true");
		defaults.setProperty("AutoImportSymbolExpressions", "false");
		defaults.setProperty("AutoInferExpressionSizes", "false");
		defaults.setProperty("AutoRefreshPaletteViewer", "true");
		defaults.setProperty("AutoRefreshSpriteViewer", "true");
		defaults.setProperty("AutoRefreshTilemapViewer", "true");
		defaults.setProperty("AutoRefreshTileViewer", "true");
		defaults.setProperty("MemoryEditorShowRegisters", "true");
		defaults.setProperty("MemoryEditorShowLabels", "true");
		defaults.setProperty("MemoryEditorShowDebuggerHighlighting", "true");
		defaults.setProperty("MemoryEditorFindSearchWhileTyping", "true");
		defaults.setProperty("MemoryEditorDisplayFileOffsetsForROM", "false");
		defaults.setProperty("MemoryEditorDisplayFileOffsetsForSRAM", "false");
		// Keyboard button map defaults: KeyN is slot N of the primary row; alternate rows use
		// KeyN_1. Slots without a value here read as -1 when main builds the map.
		defaults.setProperty("Key0", Integer.toString(KeyEvent.VK_S));
		defaults.setProperty("Key1", Integer.toString(KeyEvent.VK_A));
		defaults.setProperty("Key2", Integer.toString(KeyEvent.VK_SHIFT));
		defaults.setProperty("Key3", Integer.toString(KeyEvent.VK_ENTER));
		defaults.setProperty("Key4", Integer.toString(KeyEvent.VK_RIGHT));
		defaults.setProperty("Key5", Integer.toString(KeyEvent.VK_LEFT));
		defaults.setProperty("Key6", Integer.toString(KeyEvent.VK_UP));
		defaults.setProperty("Key7", Integer.toString(KeyEvent.VK_DOWN));
		defaults.setProperty("Key8", Integer.toString(KeyEvent.VK_UP));
		defaults.setProperty("Key9", Integer.toString(KeyEvent.VK_DOWN));
		defaults.setProperty("Key10", Integer.toString(KeyEvent.VK_LEFT));
		defaults.setProperty("Key11", Integer.toString(KeyEvent.VK_RIGHT));
		defaults.setProperty("Key12", Integer.toString(KeyEvent.VK_A));
		defaults.setProperty("Key13", Integer.toString(KeyEvent.VK_S));
		defaults.setProperty("Key14", Integer.toString(KeyEvent.VK_I));
		defaults.setProperty("Key15", Integer.toString(KeyEvent.VK_K));
		defaults.setProperty("Key16", Integer.toString(KeyEvent.VK_J));
		defaults.setProperty("Key17", Integer.toString(KeyEvent.VK_L));
		defaults.setProperty("Key18", Integer.toString(KeyEvent.VK_G));
		defaults.setProperty("Key19", Integer.toString(KeyEvent.VK_H));
		defaults.setProperty("Key23", Integer.toString(KeyEvent.VK_ENTER));
		defaults.setProperty("Key28", Integer.toString(KeyEvent.VK_ENTER));
		defaults.setProperty("KeyboardRequireWindowFocus", "true");
		// Mouse button numbers for pointer slots, read into the mouse map by main with -1 for
		// unset slots.
		defaults.setProperty("MouseKey10", "0");
		defaults.setProperty("MouseKey12", "0");
		defaults.setProperty("MouseKey18", "0");
		defaults.setProperty("MouseKey9", "1");
		defaults.setProperty("MouseKey8", "2");
		defaults.setProperty("SMSInputDeviceA", "1");
		defaults.setProperty("SMSInputDeviceB", "1");
		// Port used by enableRemoteDebugging.
		defaults.setProperty("RemoteDebuggingPort", Integer.toString(58870));
		defaults.setProperty("RegistersGameBoy", "AF,BC,DE,HL,SP,PC,LCDC,STAT,LY,DIV,IE,IF");
		defaults.setProperty("RegistersMasterSystem", "AF,BC,DE,HL,IX,IY,SP,PC,AF',BC',DE',HL',R,I,VA,Line");
		defaults.setProperty("RegistersMSX", "AF,BC,DE,HL,IX,IY,SP,PC,AF',BC',DE',HL',R,I,VA,Line");
		defaults.setProperty("GameBoyErrorBreakpointEnabled221", "true");
		defaults.setProperty("GameBoyColorErrorBreakpointEnabled221", "true");
		// Both register default key strokes and their Keys<name>When modes in the defaults before
		// properties is created, so updateMenuKey always finds a When value for the built-in key
		// names.
		Debugger.loadDefaultKeySettings(defaults);
		loadDefaultKeySettings(defaults);

		properties = new Properties(defaults);
		// Reads and writes key strokes in properties under the Keys prefix.
		keySettings = new PropertyBasedKeySettings(properties, PREFIX_KEYS);
	}


	/**
	 * Builds the single main frame. It creates the shared displayWindow, so the input providers,
	 * which take displayWindow, can only be built afterwards; main creates them in that order.
	 */
	private Emulicious(final String title) {
		super(title);
		getRootPane().putClientProperty("apple.awt.fullscreenable", Boolean.TRUE);
		setIconImage(
				new ImageIcon(Thread.currentThread().getContextClassLoader().getResource("Emulicious.png")).getImage());
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		displayWindow = new DisplayWindow();
		displayWindow.setBackground(Color.BLACK);
		add(displayWindow, BorderLayout.CENTER);

		// Display settings are applied before the menus are built because several Graphics items
		// take their initial state from displayWindow.
		displayWindow.setFilterEnabled(Boolean.parseBoolean(properties.getProperty("Filter")));
		displayWindow.setScale(Float.parseFloat(properties.getProperty("Scale")));
		displayWindow.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
		displayWindow.setStretch(Boolean.parseBoolean(properties.getProperty("StretchToWindow")));
		displayWindow.setFrameBlendingDisabled(Boolean.parseBoolean(properties.getProperty("DisableFrameBlending")));
		displayWindow.setScanlinesEnabled(Boolean.parseBoolean(properties.getProperty("Scanlines")));

		menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		// F10 is bound to an action that does nothing, in the focused window's bindings, so the
		// key never reaches the menu bar's own F10 handling.
		menuBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F10"), "dummyAction");
		menuBar.getActionMap().put("dummyAction", new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent event) {
			}
		});
		menuBar.add(makeMenuFile());
		menuBar.add(menuOptions = makeMenuOptions());
		menuBar.add(makeMenuTools());
		menuBar.add(makeMenuHelp());

		// Focus traversal would consume Tab; disabling it lets the key listener below and the
		// emulated input receive the key.
		setFocusTraversalKeysEnabled(false);
		displayWindow.setFocusTraversalKeysEnabled(false);

		// Accepts dropped files, using only the first one. With a Game Boy or Master System
		// loaded, a name that looks like a save state for that machine is loaded as a state;
		// anything else is opened as a ROM, replacing the current machine.
		setTransferHandler(new TransferHandler() {
			@Override
			public boolean canImport(final TransferSupport support) {
				return support.isDrop() && support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
			}

			@Override
			public boolean importData(final TransferSupport support) {
				if (!canImport(support)) {
					return false;
				}
				final Transferable transferable = support.getTransferable();
				try {
					final List<?> transferData = (List<?>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
					if (transferData == null || transferData.isEmpty()) {
						return false;
					} else {
						final File file = (File) transferData.get(0);
						EmulatableSystem emulatedSystem = getEmulatedSystem();
						if (emulatedSystem instanceof GameBoy) {
							if (file.getName().endsWith(".bess")
									|| PATTERN_GB_SAVESTATE.matcher(file.getName().toLowerCase()).matches()) {
								loadState(file);
								return true;
							}
						} else if (emulatedSystem instanceof MasterSystem) {
							if (PATTERN_SMS_SAVESTATE.matcher(file.getName().toLowerCase()).matches()) {
								loadState(file);
								return true;
							}
						}
						openFile(file);
						return true;
					}
				} catch (final UnsupportedFlavorException e) {
					e.printStackTrace();
				} catch (final IOException e) {
					e.printStackTrace();
				}
				return false;
			}
		});

		addListeners();
		// Restores the last position; an absent or non-numeric value throws NumberFormatException
		// and the platform default stays.
		try {
			this.setLocation(
					properties.getInt("Window" + this.getClass().getSimpleName() + "X"),
					properties.getInt("Window" + this.getClass().getSimpleName() + "Y")
			);
		} catch(NumberFormatException nfe) {}

		try {
			this.setSize(
				properties.getInt("Window" + this.getClass().getSimpleName() + "Width"),
				properties.getInt("Window" + this.getClass().getSimpleName() + "Height")
			);
		} catch(NumberFormatException nfe) {
			// Fallback size, the same as WIDTH and HEIGHT.
			this.setSize(300, 300);
		}
		// A saved position that lies on no current screen, e.g. after a monitor is removed, is
		// replaced by platform placement.
		if(ScreenUtilities.getScreen(this) == null) this.setLocationByPlatform(true);

		setVisible(true);
		final boolean alwaysOnTop = Boolean.parseBoolean(properties.getProperty("WindowEmuliciousAlwaysOnTop"));
		setAlwaysOnTop(alwaysOnTop);
	}

	/**
	 * True only when the machine is wrapped by the debugger and the debugger reports it halted;
	 * used for the title text.
	 */
	static boolean isSuspended() {
		if (system instanceof SystemDebugger) {
			if (((SystemDebugger) system).isSuspended()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void pack() {
		// pack would shrink a maximized frame to the display's preferred size, so a maximized
		// frame is only revalidated. This matters because every display resize calls pack.
		if (!isMaximized()) {
			super.pack();			
		} else {
			revalidate();
		}
	}

	private boolean isMaximized() {
		if ((getExtendedState() & Frame.MAXIMIZED_BOTH) != 0) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isFullscreen() {
		// If window is not visible or once was visible
		// but her parent screen device cannot be found,
		// try to use the default device (if present).
		GraphicsDevice screen = ScreenUtilities.getScreen(window);
		if (screen == null || !screen.isFullScreenSupported()) {
			screen = ScreenUtilities.getDefaultScreen();
		}
		// The emulator window being the full screen window indicates
		// that the system is running in full screen mode
		if (screen != null && screen.getFullScreenWindow() == Emulicious.window) {
			return true;
		}
		return false;
	}

	/**
	 * Switches between windowed and exclusive fullscreen. The frame must be disposed before
	 * setUndecorated, which Swing only allows on a frame that is not displayable; it becomes
	 * visible again through setFullScreenWindow or setVisible. Entering closes all tool windows
	 * and leaving reopens them.
	 */
	private static void toggleFullscreen() {
		if (system == null) {
			return;
		}
		// If window is not visible or once was visible
		// but her parent screen device cannot be found,
		// try to use the default device (if present).
		GraphicsDevice screen = ScreenUtilities.getScreen(window);
		if (screen == null || !screen.isFullScreenSupported()) {
			screen = ScreenUtilities.getDefaultScreen();
		}
		if (screen == null || !screen.isFullScreenSupported()) {
			return;
		}
		// true means fullscreen before the toggle, so every line below reverses it: entering
		// removes decorations, hides the cursor and hides the menu bar.
		final boolean fullscreen = isFullscreen();
		if (!fullscreen) closeTools();
		// The Mac screen menu bar is switched off while in fullscreen and back on when leaving it.
		System.setProperty("apple.laf.useScreenMenuBar", Boolean.toString(!fullscreen));
		window.dispose();
		window.setUndecorated(!fullscreen);
		displayWindow.setHideCursor(!fullscreen);
		menuBar.setVisible(fullscreen);
		if (fullscreen) {
			screen.setFullScreenWindow(null);
			window.setVisible(true);
			// false lets reopenTools reopen the debugger as well.
			reopenTools(false);
		} else {
			screen.setFullScreenWindow(window);
		}
	}

	public static void flushSoundBuffer() {
		sound.flush();
	}

	public static void fillSoundBuffer() {
		sound.fillBuffer();
	}

	public static void toTop() {
		if (window != null) {
			window.toFront();
		}
	}

	/**
	 * Space serves two purposes: while paused with a machine loaded it steps one frame through
	 * runFrame, otherwise it flips turbo. Entering turbo remembers the frameskip, raises it when
	 * turbo is unthrottled, and turns audio sync off on the sound output; leaving restores both.
	 */
	static void toggleTurbo() {
		if (!running && system != null) {
			runFrame();
		} else {
			turbo = !turbo;
			if (turbo) {
				frameskip = displayWindow.getFrameskip();
				if (throttleTurbo <= 0) {
					displayWindow.setFrameskip(9); // displays 1 in 10 frames
				}
				sound.setAudioSync(false);
			} else {
				displayWindow.setFrameskip(frameskip);
				sound.setAudioSync(audioSync);
			}
		}
	}

	/**
	 * Turning sync on also sets throttle to a value the Speed menu counts as unthrottled (10000 or
	 * more), which disables its throttle items. Turning it off leaves throttle as it is; the Speed
	 * menu sets throttle before calling this with false. The sound output receives the flag only
	 * outside turbo, and may still be null at startup.
	 */
	private static void setAudioSync(final boolean audioSync) {
		Emulicious.audioSync = audioSync;
		if(sound != null) sound.setAudioSync(!turbo && audioSync);
		if(audioSync) throttle = 2097151;
	}

	/**
	 * Wires the frame's listeners: resize handling, hiding and restoring tool dialogs with the
	 * frame, raising dialogs when the frame is activated, and keyboard shortcuts.
	 */
	private void addListeners() {
		displayWindow.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(final ComponentEvent event) {
				pack();
			}
		});

		addWindowListener(new WindowAdapter() {
			// Remembers which owned dialogs were visible when the frame was minimized, so
			// restoring shows exactly those again.
			private final HashMap<Window, Boolean> visible = new HashMap<Window, Boolean>();

			@Override
			public void windowClosing(final WindowEvent event) {
				exit();
			}

			@Override
			public void windowIconified(final WindowEvent event) {
				// Tool dialogs can belong to any ownerless window, so the dialogs of every
				// ownerless window are hidden, not only this frame's.
				for (final Window ownerless : getOwnerlessWindows()) {
					for (final Window owned : ownerless.getOwnedWindows()) {
						if (owned instanceof JDialog) {
							visible.put(owned, owned.isVisible());
							owned.setVisible(false);
						}
					}
				}
			}

			@Override
			public void windowDeiconified(final WindowEvent event) {
				for (final Window ownerless : getOwnerlessWindows()) {
					for (final Window owned : ownerless.getOwnedWindows()) {
						if (owned instanceof JDialog) {
							owned.setVisible(visible.containsKey(owned) && visible.get(owned));
						}
					}
				}
				visible.clear();
				toFront();
				requestFocus();
			}
		});

		addFocusListener(new FocusListener() {
			// Set when focus arrives from outside the application on a frame that is not
			// maximized; the next focusLost to a component inside the application then pulls the
			// frame back, since raising the dialogs below can move focus to one of them.
			private boolean toFront;

			@Override
			public void focusLost(final FocusEvent event) {
				if (toFront) {
					if (event.getOppositeComponent() != null) {
						Emulicious.this.toFront();
						Emulicious.this.requestFocus();
					}
				}
				toFront = false;
			}

			@Override
			public void focusGained(final FocusEvent event) {
				toFront = (getExtendedState() & Frame.MAXIMIZED_BOTH) == 0 && event.getOppositeComponent() == null;
				if (toFront) {
					for (final Window ownerless : getOwnerlessWindows()) {
						for (final Window owned : ownerless.getOwnedWindows()) {
							if (owned instanceof JDialog && owned.isVisible()) {
								owned.toFront();
							}
						}
					}
				}
			}
		});

		// Shortcuts that are not menu accelerators or that must work in fullscreen, where the menu
		// bar is hidden. Most of the fullscreen ones repeat menu actions; Tab raises the debugger
		// only in windowed mode.
		addKeyListener(new KeyAdapter() {
			@SuppressWarnings("deprecation")
			@Override
			public void keyPressed(final KeyEvent event) {
				switch (event.getKeyCode()) {
					case KeyEvent.VK_BACK_SPACE:
						if (isFullscreen()) {
							// The menu shortcut key plus Backspace resets only in fullscreen; in
							// windowed mode the Reset menu accelerator handles the same key.
							if ((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
								reset();
							}
						}
						break;
					case KeyEvent.VK_TAB:
						if (!isFullscreen()) {
							if ((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0 || event.isControlDown()) {
								Debugger.toTop();
							}
						}
						break;
					case KeyEvent.VK_ENTER:
						if (event.isAltDown()) {
							toggleFullscreen();
						}
						break;
					case KeyEvent.VK_ESCAPE:
						if (isFullscreen()) {
							toggleFullscreen();
						}
						break;
					case KeyEvent.VK_PAUSE:
						if (isFullscreen()) {
							togglePause();
						}
						break;
					case KeyEvent.VK_SPACE:// Run next frame or toggle turbo
						if (isFullscreen()) {
							// Space, F12 and the shortcut-P pause are ignored while an MSX is
							// loaded, whose keyboard uses those keys.
							if (!(getEmulatedSystem() instanceof MSX)) {
								toggleTurbo();
							}
						}
						break;
					case KeyEvent.VK_F12:
						if (isFullscreen()) {
							if (getEmulatedSystem() instanceof MSX) {
								return;
							}
							takeScreenshot();
						}
						break;
					case KeyEvent.VK_P:
						if ((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
							if (getEmulatedSystem() instanceof MSX) {
								return;
							}
							togglePause();
						} else if (event.isControlDown() && event.isAltDown()) {
							// Ctrl+Alt+P prints the memory tracer's ROM map.
							MemoryTracer.printROMmap();
						}
						break;
					case KeyEvent.VK_1:
					case KeyEvent.VK_2:
					case KeyEvent.VK_3:
					case KeyEvent.VK_4:
					case KeyEvent.VK_5:
					case KeyEvent.VK_6:
					case KeyEvent.VK_7:
					case KeyEvent.VK_8:
					case KeyEvent.VK_9:
						if (isFullscreen()) {
							if ((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
								// VK_1 to VK_9 equal the characters '1' to '9', so subtracting '0'
								// gives slots 1 to 9; with the menu shortcut key the slot is
								// saved, otherwise loaded.
								saveState(event.getKeyCode() - '0');
							} else {
								loadState(event.getKeyCode() - '0');
							}
						}
						break;
					case KeyEvent.VK_S:
						if (isFullscreen()) {
							if ((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
								saveState(0);
							}
						}
						break;
					case KeyEvent.VK_Z:
						if (isFullscreen()) {
							if ((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
								undoSavestateAction();
							}
						}
						break;
					case KeyEvent.VK_Y:
						if (isFullscreen()) {
							if ((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
								redoSavestateAction();
							}
						}
						break;
					case KeyEvent.VK_Q:
						// Ctrl+Q loads the quick slot 0, the same as the Load State menu.
						if (isFullscreen() && event.isControlDown()) {
							loadState(0);
						}
						break;
					case KeyEvent.VK_I:
						if (event.isAltDown() && event.isControlDown() && event.isShiftDown()) {
							openStdioSMSCartridge();
						}
						break;
					case KeyEvent.VK_J:
						if (event.isAltDown() && event.isControlDown() && event.isShiftDown()) {
							plugInStdioSMSInputDevice();
						}
						break;
					case KeyEvent.VK_C:
						if (event.isAltDown() && event.isControlDown() && event.isShiftDown()) {
							insertSMScard();
						}
						break;
					case KeyEvent.VK_R:
						// Ctrl+Alt+Shift+R loads an MSX replay archive. The chooser starts in the
						// ROM's folder and is shown later through the Swing queue; if loading
						// throws, any open replay is closed and an error is shown.
						if (event.isAltDown() && event.isControlDown() && event.isShiftDown() && getEmulatedSystem() instanceof MSX) {
							final JFileChooser fc = new JFileChooser(getROMfile().getParentFile());
							fc.setAcceptAllFileFilterUsed(false);
							fc.addChoosableFileFilter(new FileFilter() {
								@Override
								public String getDescription() {
									return "Replay (*.zip)";
								}

								@Override
								public boolean accept(File f) {
									if (f.getName().toLowerCase().endsWith(".zip") || f.isDirectory()) {
										return true;
									} else {
										return false;
									}
								}
							});
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									if (fc.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
										try {
											runReplay(new Bk2ReplayData(fc.getSelectedFile()));
										} catch (final IOException e) {
											try {
												if (replayData != null) replayData.close();
											} catch (IOException ioe) {
												ioe.printStackTrace();
											}
											JOptionPane.showMessageDialog(window, e.getMessage(), "Failed to load input log", JOptionPane.ERROR_MESSAGE);
										}
									}
								}
							});
						}
						break;
				}
			}
		});
	}

	/**
	 * File menu. Its listener disables items that need a ROM or a state-capable machine while the
	 * menu is open and re-enables them all when it closes, since disabled items would also block
	 * their accelerators.
	 */
	private static JMenu makeMenuFile() {
		final JMenu menu = new JMenu("File");
		menu.setMnemonic('f');

		final MenuItem menuItemOpenFile = new MenuItem("Open File...", 111);
		menu.add(menuItemOpenFile);
		menuItemOpenFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				showFileChooser(window);
			}
		});

		final JMenu menuRecent = makeMenuOpenRecent();
		menu.add(menuRecent);
		
		final MenuItem menuItemApplyPatch = new MenuItem("Apply Patch...", 97);
		menu.add(menuItemApplyPatch);
		menuItemApplyPatch.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				showPatchFileChooser(window);
			}
		});

		menu.addSeparator();

		// File type associations are offered only on Windows; the executable and icon library are
		// expected in the home directory.
		if (WindowsUtilities.isWindows()) {
			final MenuItem filetypeItem = new MenuItem("Set Up Filetype Associations...");
			menu.add(filetypeItem);
			filetypeItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent event) {
					try {
						final File exeFile = new File(getHomeDirectory(), "Emulicious.exe");
						final File icoFile = new File(getHomeDirectory(), "Emulicious.icl");
						final List<String[]> associations = Arrays.asList(
								WindowsUtilities.fileTypeAssociation(".dsk", "Emulicious.dskfile", exeFile, icoFile, 0),
								WindowsUtilities.fileTypeAssociation(".gb", "Emulicious.gbfile", exeFile, icoFile, 1),
								WindowsUtilities.fileTypeAssociation(".gbc", "Emulicious.gbcfile", exeFile, icoFile, 2),
								WindowsUtilities.fileTypeAssociation(".gg", "Emulicious.ggfile", exeFile, icoFile, 3),
								WindowsUtilities.fileTypeAssociation(".rom", "Emulicious.romfile", exeFile, icoFile, 5),
								WindowsUtilities.fileTypeAssociation(".sg", "Emulicious.sgfile", exeFile, icoFile, 6),
								WindowsUtilities.fileTypeAssociation(".sms", "Emulicious.smsfile", exeFile, icoFile, 7)
						);
						new FileTypeAssociationsSetupDialog(window, associations, TITLE);
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}
			});
			menu.addSeparator();
		}

		menu.add(menuState = makeMenuState());

		menu.addSeparator();

		menuItemReset = new MenuItem("Reset", 114);
		menu.add(menuItemReset);
		// Reset and Reload ROM use setAction so the same Action object can be bound as a debugger
		// shortcut by updateMenuKey.
		menuItemReset.setAction(new AbstractAction(menuItemReset.getText()) {
			public void actionPerformed(final ActionEvent event) {
				reset();
			}
		});

		menuItemReloadROM = new MenuItem("Reload ROM", 101);
		menu.add(menuItemReloadROM);
		menuItemReloadROM.setAction(new AbstractAction(menuItemReloadROM.getText()) {
			public void actionPerformed(final ActionEvent event) {
				reloadROM();
			}
		});

		final CheckBoxMenuItem menuItemReloadROMonChange =
				new CheckBoxMenuItem("Reload ROM On Change", Boolean.parseBoolean(properties.getProperty("ReloadRomFileOnChange")));
		menu.add(menuItemReloadROMonChange);
		// Turning this on watches the current ROM at once; turning it off stops any watcher.
		// openFile reads the same property on every load.
		menuItemReloadROMonChange.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				properties.setProperty("ReloadRomFileOnChange", Boolean.toString(menuItemReloadROMonChange.isSelected()));
				if (menuItemReloadROMonChange.isSelected()) {
					createRomFileChangeWatcher();
				} else {
					removeRomFileChangeWatcher();
				}
			}
		});

		final MenuItem menuItemUnloadROM = new MenuItem("Unload ROM", 117);
		menu.add(menuItemUnloadROM);
		menuItemUnloadROM.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				unloadROM();
			}
		});

		menu.addSeparator();

		menuItemScreenshot = new MenuItem("Take A Screenshot", 99);
		menu.add(menuItemScreenshot);
		menuItemScreenshot.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				takeScreenshot();
			}
		});
		// MSX loading clears this accelerator and restoreMenuAccelerators sets it back.
		menuItemScreenshot.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));

		menu.addSeparator();

		final MenuItem menuItemExit = new MenuItem("Exit", 120);
		menu.add(menuItemExit);
		menuItemExit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				// exit removes the shutdown hook before System.exit, so the cleanup does not run
				// twice.
				exit();
				System.exit(0);
			}
		});

		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(final MenuEvent event) {
				menuRecent.setEnabled(!recentFiles.isEmpty());
				menuState.setEnabled(canSaveState());
				menuItemReloadROM.setEnabled(canReloadROM());
				menuItemUnloadROM.setEnabled(menuItemReloadROM.isEnabled());
				menuItemApplyPatch.setEnabled(menuItemReloadROM.isEnabled());
				// Screenshots need both a display and a loaded ROM, since the file is named after
				// the ROM.
				menuItemScreenshot.setEnabled(displayWindow != null && getROMfile() != null);
			}

			@Override
			public void menuDeselected(final MenuEvent event) {
				menuState.setEnabled(true);
				menuItemReloadROM.setEnabled(true);
				menuItemUnloadROM.setEnabled(true);
				menuItemApplyPatch.setEnabled(true);
				menuItemScreenshot.setEnabled(true);
			}

			@Override
			public void menuCanceled(final MenuEvent event) {
			}
		});

		return menu;
	}

	// Setup menu
	private static JMenu makeMenuOpenRecent() {
		JMenu menuOpenRecent = new JMenu("Open Recent");
		menuOpenRecent.setMnemonic('p');
		OpenRecentMenuListener listener = new OpenRecentMenuListener(menuOpenRecent);
		menuOpenRecent.addMenuListener(listener);
		return menuOpenRecent;
	}

	/**
	 * State submenu. Undo and Redo relabel themselves on opening: with savestateBackupFile set the
	 * last action overwrote a slot file ("Save State"), otherwise it replaced the running state
	 * ("Load State").
	 */
	private static JMenu makeMenuState() {
		JMenu menuState = new JMenu("State");
		menuState.setMnemonic('s');
		MenuItem menuItemUndo = new MenuItem("Undo", 'u');
		menuState.add(menuItemUndo);
		menuItemUndo.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) { undoSavestateAction(); } });
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		MenuItem menuItemRedo = new MenuItem("Redo", 'r');
		menuState.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) { redoSavestateAction(); } });
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menuState.addSeparator();
		menuState.add(makeMenuLoadState());
		menuState.add(makeMenuSaveState());
		menuState.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				menuItemUndo.setEnabled(canUndoSavestateAction());
				if (menuItemUndo.isEnabled()) {
					if (savestateBackupFile != null) menuItemUndo.setText("Undo Save State");
					else menuItemUndo.setText("Undo Load State");
				}
				else menuItemUndo.setText("Undo");
				menuItemRedo.setEnabled(canRedoSavestateAction());
				if (menuItemRedo.isEnabled()) {
					if (savestateBackupFile != null) menuItemRedo.setText("Redo Save State");
					else menuItemRedo.setText("Redo Load State");
				}
				else menuItemRedo.setText("Redo");
			}
			@Override public void menuDeselected(MenuEvent e) { menuItemUndo.setEnabled(true); menuItemRedo.setEnabled(true); }
			@Override public void menuCanceled(MenuEvent e) { }
		});
		return menuState;
	}

	/**
	 * Load State submenu: slots 1 to 9 on the plain digit keys, the quick slot 0 on Ctrl+Q and the
	 * exit autosave slot 99. Each opening relabels the slot items with their file times and
	 * disables empty slots; closing re-enables slots 1 to 9 so the digit keys keep working.
	 */
	private static JMenu makeMenuLoadState() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		JMenu menuLoadState = new JMenu("Load State");
		menuLoadState.setMnemonic('l');
		MenuItem menuItemLoadState = new MenuItem("Load State...", 'l');
		menuLoadState.add(menuItemLoadState);
		menuItemLoadState.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showLoadFileChooser(window);
			}
		});
		MenuItem menuItemLoadMostRecentState = new MenuItem("Load Most Recent State", 'm');
		menuLoadState.add(menuItemLoadMostRecentState);
		menuItemLoadMostRecentState.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				loadMostRecentState();
			}
		});
		CheckBoxMenuItem menuItemLoadMostRecentStateAutomatically = new CheckBoxMenuItem("Load Most Recent State Automatically");
		menuLoadState.add(menuItemLoadMostRecentStateAutomatically);
		menuItemLoadMostRecentStateAutomatically.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Unchecking removes the key, which has no default and so reads as off.
				if(!menuItemLoadMostRecentStateAutomatically.isSelected()) {
					properties.remove("LoadMostRecentStateAutomatically");
				} else {
					properties.setProperty("LoadMostRecentStateAutomatically", Boolean.toString(menuItemLoadMostRecentStateAutomatically.isSelected()));
				}
			}
		});
		CheckBoxMenuItem menuItemSaveStateKeepSRAM = new CheckBoxMenuItem("Keep Game Saves (.sav)");
		menuLoadState.add(menuItemSaveStateKeepSRAM);
		menuItemSaveStateKeepSRAM.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(!menuItemSaveStateKeepSRAM.isSelected()) {
					properties.remove("SaveStateKeepSRAM");
				} else {
					properties.setProperty("SaveStateKeepSRAM", Boolean.toString(menuItemSaveStateKeepSRAM.isSelected()));
				}
			}
		});
		menuLoadState.addSeparator();
		MenuItem[] menuItemsSavestate = new MenuItem[9];
		for(int i = 0; i < menuItemsSavestate.length; i++) {
			// Final copy of the slot number for the listener; VK_0 + ii maps slot ii to digit key
			// ii.
			final int ii = i+1;
			menuLoadState.add(menuItemsSavestate[i] = new MenuItem());
			menuItemsSavestate[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0 + ii, 0));
			menuItemsSavestate[i].addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) { loadState(ii); } });
		}
		MenuItem menuItemQuickSave = new MenuItem();
		menuLoadState.add(menuItemQuickSave);
		menuItemQuickSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK));
		menuItemQuickSave.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) { loadState(0); } });
		MenuItem menuItemAutoSave = new MenuItem();
		menuLoadState.add(menuItemAutoSave);
		menuItemAutoSave.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) { loadState(99); } });
		menuLoadState.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				for (int i = 0; i < menuItemsSavestate.length; i++) {
					File stateFile = getStateFile(i+1);
					// A slot shows its file's modification time, or a placeholder when the slot is
					// empty.
					if (stateFile.exists()) menuItemsSavestate[i].setText(dateFormat.format(Long.valueOf(stateFile.lastModified())));
					else menuItemsSavestate[i].setText("--/--/---- --:--:--");
					menuItemsSavestate[i].setEnabled(stateFile.exists());
				}
				File stateFile = getStateFile(0);
				if(stateFile.exists()) menuItemQuickSave.setText(dateFormat.format(Long.valueOf(stateFile.lastModified())));
				else menuItemQuickSave.setText("--/--/---- --:--:--");
				menuItemQuickSave.setEnabled(stateFile.exists());
				File autosaveFile = getStateFile(99);
				if (autosaveFile.exists()) menuItemAutoSave.setText(dateFormat.format(Long.valueOf(autosaveFile.lastModified())));
				else menuItemAutoSave.setText("--/--/---- --:--:--");
				menuItemAutoSave.setEnabled(autosaveFile.exists());
				menuItemLoadMostRecentState.setEnabled(canLoadMostRecentState());
				menuItemLoadMostRecentStateAutomatically.setSelected(Boolean.parseBoolean(properties.getProperty("LoadMostRecentStateAutomatically")));
				menuItemSaveStateKeepSRAM.setSelected(Boolean.parseBoolean(properties.getProperty("SaveStateKeepSRAM")));
			}
			@Override public void menuDeselected(MenuEvent e) { for(MenuItem item : menuItemsSavestate) item.setEnabled(true); }
			@Override public void menuCanceled(MenuEvent e) { }
		});
		return menuLoadState;
	}

	/**
	 * Save State submenu: slots 1 to 9 on the menu shortcut key plus a digit and the quick slot 0
	 * on the shortcut plus S. Slot 99 has no item here; only the save-on-exit paths write it.
	 */
	private static JMenu makeMenuSaveState() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		JMenu menuSaveState = new JMenu("Save State");
		menuSaveState.setMnemonic('s');
		MenuItem menuItemSaveState = new MenuItem("Save State...",'s');
		menuSaveState.add(menuItemSaveState);
		menuItemSaveState.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { showSaveFileChooser(window); }
		});
		CheckBoxMenuItem menuItemSaveStateOnExit = new CheckBoxMenuItem("Save State on Exit");
		menuSaveState.add(menuItemSaveStateOnExit);
		// The flag is read by exit, the shutdown hook, openFile, unloadROM and
		// openStdioSMSCartridge, each of which autosaves to slot 99 when it is set.
		menuItemSaveStateOnExit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(!menuItemSaveStateOnExit.isSelected()) {
					properties.remove("SaveStateOnExit");
				} else {
					properties.setProperty("SaveStateOnExit", Boolean.toString(menuItemSaveStateOnExit.isSelected()));
				}
			}
		});
		menuSaveState.addSeparator();
		MenuItem[] menuItemsSavestate = new MenuItem[9];
		for(int i = 0; i < menuItemsSavestate.length; i++) {
			final int ii = i+1;
			menuSaveState.add(menuItemsSavestate[i] = new MenuItem());
			menuItemsSavestate[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0 + ii, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			menuItemsSavestate[i].addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) { saveState(ii); } });
		}
		MenuItem menuItemQuickSave = new MenuItem();
		menuSaveState.add(menuItemQuickSave);
		menuItemQuickSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menuItemQuickSave.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) { saveState(0); } });
		menuSaveState.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				for (int i = 0; i < menuItemsSavestate.length; i++) {
					File stateFile = getStateFile(i+1);
					if (stateFile.exists()) menuItemsSavestate[i].setText(dateFormat.format(Long.valueOf(stateFile.lastModified())));
					else menuItemsSavestate[i].setText("--/--/---- --:--:--");
				}
				File stateFile = getStateFile(0);
				if(stateFile.exists()) menuItemQuickSave.setText(dateFormat.format(Long.valueOf(stateFile.lastModified())));
				else menuItemQuickSave.setText("--/--/---- --:--:--");
				menuItemSaveStateOnExit.setSelected(Boolean.parseBoolean(properties.getProperty("SaveStateOnExit")));
			}
			@Override public void menuDeselected(MenuEvent e) { }
			@Override public void menuCanceled(MenuEvent e) { }
		});
		return menuSaveState;
	}

	/**
	 * Options menu. Setup Input writes the edited maps back to properties and to the live
	 * providers, then rewires the loaded machine.
	 */
	private static JMenu makeMenuOptions() {
		JMenu menuOptions = new JMenu("Options");
		menuOptions.setMnemonic('o');
		menuOptions.add(makeMenuGraphics());
		MenuItem menuItemSetupInput = new MenuItem("Setup Input...",'i');
		menuOptions.add(menuItemSetupInput);
		menuItemSetupInput.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// buttonMaps[k][i][j]: provider k (0 keyboard, k > 0 gamepad k-1), row i (0
				// primary, 1 alternate) and button slot j.
				final int[][][] buttonMaps = getButtonMaps();
				InputSetupDialog dialog = new InputSetupDialog(window, buttonMaps, Boolean.parseBoolean(properties.getProperty("KeyboardRequireWindowFocus")),getEmulatedSystem());
				// Nothing is written when the dialog was not applied.
				if(dialog.isApplyChanges()) {
					// Unset (negative) alternate-row slots are not written, so they keep reading
					// as -1; primary slots are always stored, e.g. keyboard slot 3 goes to Key3
					// and its alternate to Key3_1.
					for(int i = 0; i < buttonMaps[0].length; i++)
						for(int j = 0; j < buttonMaps[0][i].length; j++)
							if (i > 0 && buttonMaps[0][i][j] < 0) continue;
							else properties.setProperty("Key" + j + (i > 0 ? "_" + i : ""),
															Integer.toString(buttonMaps[0][i][j]));
					buttonInputProviders[0].setButtonMap(buttonMaps[0]);
					buttonInputProviders[0].setRequireWindowFocus(dialog.isRequireWindowFocus());
					for(int k = 1; k < buttonMaps.length; k++) {
						// Gamepad maps use Gamepad<n>Key<j>, where n is one less than the provider
						// index, matching how main reads them.
						for(int i = 0; i < buttonMaps[k].length; i++)
							for(int j = 0; j < buttonMaps[k][i].length; j++)
								if (i > 0 && buttonMaps[k][i][j] < 0) continue;
								else properties.setProperty("Gamepad" + (k-1) + "Key" + j + (i > 0 ? "_" + i : ""),
										Integer.toString(buttonMaps[k][i][j]));
						buttonInputProviders[k].setButtonMap(buttonMaps[k]);
						buttonInputProviders[k].setRequireWindowFocus(dialog.isRequireWindowFocus());
					}
					properties.setProperty("GBGamepad", dialog.getSelectedGamepad(0)+"");
					properties.setProperty("SMSGamepadA", dialog.getSelectedGamepad(1)+"");
					properties.setProperty("SMSGamepadB", dialog.getSelectedGamepad(2)+"");
					properties.setProperty("SMSbuttonsGamepad", dialog.getSelectedGamepad(3)+"");
					properties.setProperty("GBGamepadThreshold", Integer.toString(dialog.getThreshold(0)));
					properties.setProperty("SMSGamepadAThreshold", Integer.toString(dialog.getThreshold(1)));
					properties.setProperty("SMSGamepadBThreshold", Integer.toString(dialog.getThreshold(2)));
					properties.setProperty("SMSInputDeviceA", dialog.getSMSPlayerAselectedDevice()+"");
					properties.setProperty("SMSInputDeviceB", dialog.getSMSPlayerBselectedDevice()+"");
					properties.setProperty("KeyboardRequireWindowFocus", dialog.isRequireWindowFocus()+"");
					// Providers are re-picked from the new selections and Master System
					// controllers replugged; the loaded machine then gets the new console-buttons
					// or Game Boy provider.
					updateGamepads();
					updateInputDevices();
					if(getEmulatedSystem() instanceof MasterSystem) {
						((MasterSystem)getEmulatedSystem()).setButtons(new SMSButtons(smsButtonInputProviders[2]));
					} else if(getEmulatedSystem() instanceof GameBoy) {
						((GameBoy)getEmulatedSystem()).setInputProvider(gbButtonInputProvider);
					} else
						return;
				}
			}
		});
		MenuItem menuItemSetupKeys = new MenuItem("Setup Keys...",'k');
		menuOptions.add(menuItemSetupKeys);
		menuItemSetupKeys.addActionListener(new ActionListener() {
			// The dialog may have changed key strokes, so menu accelerators and debugger actions
			// are rebuilt.
			@Override public void actionPerformed(ActionEvent e) { new KeySetupDialog(window); updateAllKeys(); }
		});
		menuOptions.add(makeMenuSound());
		menuOptions.add(menuNetwork = makeMenuNetwork());
		menuOptions.add(makeMenuSpeed());
		menuOptions.add(makeMenuEmulation());
		menuOptions.addSeparator();
		menuOptions.add(makeMenuSystem());
		return menuOptions;
	}

    /**
     * Graphics submenu. Items that change the display apply at once and store the setting,
     * removing the key when the new value equals its default.
     */
    private static JMenu makeMenuGraphics() {
        JMenu menuGraphics = new JMenu("Graphics");
        menuGraphics.setMnemonic('g');
        
        menuGraphics.add(makeMenuFrameskip());
        final CheckBoxMenuItem menuItemFullscreen = new CheckBoxMenuItem("Start in Fullscreen");
        menuGraphics.add(menuItemFullscreen);
        menuItemFullscreen.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (!menuItemFullscreen.isSelected()) {
                    properties.remove("Fullscreen");
                } else {
                    properties.setProperty("Fullscreen", Boolean.toString(menuItemFullscreen.isSelected()));
                }
            }
        });
        
        final CheckBoxMenuItem menuItemAlwaysOnTop = new CheckBoxMenuItem("Always on Top", Boolean.parseBoolean(properties.getProperty("WindowEmuliciousAlwaysOnTop")));
        menuGraphics.add(menuItemAlwaysOnTop);
        menuItemAlwaysOnTop.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (menuItemAlwaysOnTop.isSelected()) {
                    properties.put("WindowEmuliciousAlwaysOnTop", "" + menuItemAlwaysOnTop.isSelected());
                } else {
                    properties.remove("WindowEmuliciousAlwaysOnTop");
                }
                Emulicious.window.setAlwaysOnTop(menuItemAlwaysOnTop.isSelected());
            }
        });

        menuGraphics.addSeparator();
        final CheckBoxMenuItem menuItemDisableFrameBlending = new CheckBoxMenuItem("Disable Frame Blending", Boolean.parseBoolean(properties.getProperty("DisableFrameBlending")));
        menuGraphics.add(menuItemDisableFrameBlending);
        menuItemDisableFrameBlending.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (menuItemDisableFrameBlending.isSelected()) {
                    properties.put("DisableFrameBlending", "" + menuItemDisableFrameBlending.isSelected());
                } else {
                    properties.remove("DisableFrameBlending");
                }
                displayWindow.setFrameBlendingDisabled(menuItemDisableFrameBlending.isSelected());
            }
        });
        
        
        menuGraphics.addSeparator();
        
        menuItemIncreaseScale = new MenuItem("Increase Size", 'i');
        menuGraphics.add(menuItemIncreaseScale);
        menuItemIncreaseScale.setAction(new AbstractAction(menuItemIncreaseScale.getText()) {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Next whole scale up: 2.0 gives (int)3.5 = 3 and 2.3 gives (int)3.8 = 3. The
                // listener disables this at 5 while the menu is open.
                displayWindow.setScale((int) (displayWindow.getScale() + 1.5f));
                properties.setProperty("Scale", "" + displayWindow.getScale());
            }
        });
        menuItemIncreaseScale.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0));

        menuItemDecreaseScale = new MenuItem("Decrease Size", 'd');
        menuGraphics.add(menuItemDecreaseScale);
        menuItemDecreaseScale.setAction(new AbstractAction(menuItemDecreaseScale.getText()) {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Next whole scale down: 3.0 gives (int)2.5 = 2 and 2.3 gives (int)1.8 = 1. The
                // listener disables this at 1 while the menu is open.
                displayWindow.setScale((int) (displayWindow.getScale() - 0.5f));
                properties.setProperty("Scale", "" + displayWindow.getScale());
            }
        });
        menuItemDecreaseScale.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0));
        
        menuGraphics.addSeparator();
        
        menuItemOriginalSize = new JRadioButtonMenuItem("Original Size");
        menuGraphics.add(menuItemOriginalSize);
        menuItemOriginalSize.setAction(new AbstractAction(menuItemOriginalSize.getText()) {
            @Override
            public void actionPerformed(ActionEvent ae) {
                displayWindow.setStretch(false);
                properties.setProperty("StretchToWindow", "" + displayWindow.isStretch());
                displayWindow.setScale(1.0f);
                // 1.0 is the default scale, so the key is removed.
                properties.remove("Scale");
            }
        });
        menuItemOriginalSize.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0, 0));
        
        JRadioButtonMenuItem menuItemSize2X = new JRadioButtonMenuItem("2X Size");
        menuGraphics.add(menuItemSize2X);
        menuItemSize2X.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                displayWindow.setStretch(false);
                properties.setProperty("StretchToWindow", "" + displayWindow.isStretch());
                displayWindow.setScale(2.0f);
                properties.setProperty("Scale", "" + displayWindow.getScale());
            }
        });
        JRadioButtonMenuItem menuItemSize3X = new JRadioButtonMenuItem("3X Size");
        menuGraphics.add(menuItemSize3X);
        menuItemSize3X.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                displayWindow.setStretch(false);
                properties.setProperty("StretchToWindow", "" + displayWindow.isStretch());
                displayWindow.setScale(3.0f);
                properties.setProperty("Scale", "" + displayWindow.getScale());
            }
        });
        JRadioButtonMenuItem menuItemSize4X = new JRadioButtonMenuItem("4X Size");
        menuGraphics.add(menuItemSize4X);
        menuItemSize4X.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                displayWindow.setStretch(false);
                properties.setProperty("StretchToWindow", "" + displayWindow.isStretch());
                displayWindow.setScale(4.0f);
                properties.setProperty("Scale", "" + displayWindow.getScale());
            }
        });
        JRadioButtonMenuItem menuItemSize5X = new JRadioButtonMenuItem("5X Size");
        menuGraphics.add(menuItemSize5X);
        menuItemSize5X.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                displayWindow.setStretch(false);
                properties.setProperty("StretchToWindow", "" + displayWindow.isStretch());
                displayWindow.setScale(5.0f);
                properties.setProperty("Scale", "" + displayWindow.getScale());
            }
        });
        
        final JRadioButtonMenuItem menuItemStretch = new JRadioButtonMenuItem("Stretch to Window");
        menuGraphics.add(menuItemStretch);
        menuItemStretch.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                displayWindow.setStretch(menuItemStretch.isSelected());
                properties.setProperty("StretchToWindow", "" + displayWindow.isStretch());
                properties.setProperty("IntegerScaling", "" + displayWindow.isIntegerScaling());
            }
        });
        
        // Starts from the display's applied state, which the constructor took from IntegerScaling.
        final CheckBoxMenuItem menuItemIntegerScaling = new CheckBoxMenuItem("Always scale to integer multiples", displayWindow.isIntegerScaling());
        menuGraphics.add(menuItemIntegerScaling);
        menuItemIntegerScaling.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                displayWindow.setIntegerScaling(menuItemIntegerScaling.isSelected());
                properties.setProperty("IntegerScaling", "" + displayWindow.isIntegerScaling());
                properties.setProperty("StretchToWindow", "" + displayWindow.isStretch());
            }
        });
        
        menuGraphics.addSeparator();
        final CheckBoxMenuItem menuItemHardwareAcceleration = new CheckBoxMenuItem("Force Hardware Acceleration", Boolean.parseBoolean(properties.getProperty("HardwareAcceleration")));
        // The option is listed only when it is already on or the display is not accelerated.
        if (menuItemHardwareAcceleration.isSelected() || !displayWindow.isHardwareAccelerated()) {
            menuGraphics.add(menuItemHardwareAcceleration);
        }
        menuItemHardwareAcceleration.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Turning it on without current acceleration needs a restart: Cancel changes
                // nothing, No stores the setting for the next start, Yes stores it and restarts at
                // once. Turning it off, or on while already accelerated, only stores it.
                if (menuItemHardwareAcceleration.isSelected() && !isHardwareAccelerated()) {
                    int reply = JOptionPane.showConfirmDialog(window, "Emulicious must be restarted to apply these changes.\nDo you want to restart it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
                    if (reply == JOptionPane.CANCEL_OPTION) {
                        return;
                    }
                    
                    properties.put("HardwareAcceleration", "" + menuItemHardwareAcceleration.isSelected());
                    
                    if (reply == JOptionPane.YES_OPTION) {
                        restart();
                    }
                } else {
                    properties.put("HardwareAcceleration", "" + menuItemHardwareAcceleration.isSelected());
                }
            }
            
        });

        final CheckBoxMenuItem menuItemScanlines = new CheckBoxMenuItem("Scanlines");
        menuGraphics.add(menuItemScanlines);
        menuItemScanlines.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Toggles from the display's own state rather than the checkbox, and stores only
                // the on state because the key defaults to off.
                displayWindow.setScanlinesEnabled(!displayWindow.isScanlinesEnabled());
                if (displayWindow.isScanlinesEnabled()) {
                    properties.setProperty("Scanlines", "true");
                } else {
                    properties.remove("Scanlines");
                }
            }
        });

        final CheckBoxMenuItem menuItemFilter = new CheckBoxMenuItem("Bilinear filtering", displayWindow.isFilterEnabled());
        menuGraphics.add(menuItemFilter);
        menuItemFilter.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                displayWindow.setFilterEnabled(!displayWindow.isFilterEnabled());
                if (displayWindow.isFilterEnabled()) {
                    properties.setProperty("Filter", "true");
                } else {
                    properties.remove("Filter");
                }
            }
        });
        
        // Syncs every item with the live settings on each opening.
        menuGraphics.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent me) {
                menuItemFullscreen.setSelected(Boolean.parseBoolean(properties.getProperty("Fullscreen")));
                menuItemAlwaysOnTop.setEnabled(Emulicious.window.isAlwaysOnTopSupported());
                menuItemAlwaysOnTop.setSelected(Emulicious.window.isAlwaysOnTop());
                menuItemIncreaseScale.setEnabled(Emulicious.displayWindow.getScale() < 5.0f);
                menuItemDecreaseScale.setEnabled(Emulicious.displayWindow.getScale() > 1.0f);
                // -1 selects none of the fixed sizes while stretching
                int scale = (displayWindow.isStretch() ? -1 : (int) (displayWindow.getScale() + 0.5f));
                // The scale rounds to the nearest whole number, e.g. 2.6 gives (int)3.1 = 3 and
                // selects 3X.
                menuItemOriginalSize.setSelected(scale == 1);
                menuItemSize2X.setSelected(scale == 2);
                menuItemSize3X.setSelected(scale == 3);
                menuItemSize4X.setSelected(scale == 4);
                menuItemSize5X.setSelected(scale == 5);
                menuItemStretch.setSelected(displayWindow.isStretch());
                menuItemIntegerScaling.setSelected(displayWindow.isIntegerScaling());
                menuItemScanlines.setSelected(displayWindow.isScanlinesEnabled());
                menuItemFilter.setEnabled(displayWindow.isHardwareAccelerated());
                menuItemFilter.setSelected(displayWindow.isHardwareAccelerated() && displayWindow.isFilterEnabled());
                if (!menuItemFilter.isEnabled()) {
                    menuItemFilter.setToolTipText("Disabled because there is no Hardware Acceleration.");
                } else {
                    menuItemFilter.setToolTipText(null);
                }
                // Offered only while acceleration has not been marked unsupported; see
                // supportsHardwareAcceleration.
                menuItemHardwareAcceleration.setEnabled(supportsHardwareAcceleration());
                menuItemHardwareAcceleration.setSelected(Boolean.parseBoolean(properties.getProperty("HardwareAcceleration")));
            }
            @Override
            public void menuDeselected(MenuEvent me) {
                menuItemIncreaseScale.setEnabled(true);
                menuItemDecreaseScale.setEnabled(true);
            }
            @Override
            public void menuCanceled(MenuEvent me) {
            }
        });

        return menuGraphics;
    }

    /**
     * Frameskip items act on the display directly and are not stored in properties.
     */
    private static JMenu makeMenuFrameskip() {
        JMenu menuFrameskip = new JMenu("Frameskip");
        menuFrameskip.setMnemonic('f');

        menuItemNoFrameskip = new MenuItem("No Frameskip", 'n');
        menuFrameskip.add(menuItemNoFrameskip);
        menuItemNoFrameskip.setAction(new AbstractAction(menuItemNoFrameskip.getText()) {
            @Override
            public void actionPerformed(ActionEvent ae) {
                displayWindow.setFrameskip(0);
            }
        });
        menuItemNoFrameskip.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.ALT_DOWN_MASK));
        
        menuItemIncreaseFrameskip = new MenuItem("Increase Frameskip", 'i');
        menuFrameskip.add(menuItemIncreaseFrameskip);
        menuItemIncreaseFrameskip.setAction(new AbstractAction(menuItemIncreaseFrameskip.getText()) {
            @Override
            public void actionPerformed(ActionEvent ae) {
                displayWindow.increaseFrameskip();
            }
        });
        menuItemIncreaseFrameskip.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, KeyEvent.ALT_DOWN_MASK));

        menuItemDecreaseFrameskip = new MenuItem("Decrease Frameskip", 'd');
        menuFrameskip.add(menuItemDecreaseFrameskip);
        menuItemDecreaseFrameskip.setAction(new AbstractAction(menuItemDecreaseFrameskip.getText()) {
            @Override
            public void actionPerformed(ActionEvent ae) {
                displayWindow.decreaseFrameskip();
            }
        });
        menuItemDecreaseFrameskip.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, KeyEvent.ALT_DOWN_MASK));

        return menuFrameskip;
    }

    /**
     * Sound submenu. Volume is kept in the Volume property as a percentage in steps of 10 and
     * applied to the current sound output, if one exists.
     */
    private static JMenu makeMenuSound() {
        JMenu menuSound = new JMenu("Sound");
        menuSound.setMnemonic('s');
        
        menuItemMute = new CheckBoxMenuItem("Mute Sound", soundMuted);
        menuSound.add(menuItemMute);
        
        menuSound.addSeparator();
        
        menuSound.add(makeMenuSoundSampleRate());
        
        menuSound.add(makeMenuSoundBufferSize());

        menuSound.addSeparator();
        
        menuItemMute.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Stored only when muted, since the key defaults to false; sound outputs created
                // later also start muted through soundMuted.
                soundMuted = !soundMuted;

                if (sound != null) {
                    sound.setSoundEnabled(!soundMuted);
                }

                if (soundMuted) {
                    properties.setProperty("SoundMuted", "true");
                } else {
                    properties.remove("SoundMuted");
                }
            }
        });
        menuItemMute.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0, KeyEvent.ALT_DOWN_MASK));
        
        menuItemIncreaseVolume = new MenuItem("Increase Volume", 'i');
        menuSound.add(menuItemIncreaseVolume);
        menuItemIncreaseVolume.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                int volume = properties.getInt("Volume");
                // Steps up by 10 to at most 100, e.g. 95 becomes 100; 100 is the default and is
                // stored by removing the key.
                if (volume < 100) {
                    volume = Math.min(100, volume + 10);
                    if (sound != null) {
                        sound.setVolume(volume);
                    }
                    if (volume == 100) {
                        properties.remove("Volume");
                    } else {
                        properties.setProperty("Volume", Integer.toString(volume));
                    }
                }
            }
        });
        menuItemIncreaseVolume.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, KeyEvent.ALT_DOWN_MASK));

        menuItemDecreaseVolume = new MenuItem("Decrease Volume", 'd');
        menuSound.add(menuItemDecreaseVolume);
        menuItemDecreaseVolume.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                int volume = properties.getInt("Volume");
                // Steps down by 10 to at least 0, e.g. 5 becomes 0.
                if (volume > 0) {
                    volume = Math.max(0, volume - 10);
                    if (sound != null) {
                        sound.setVolume(volume);
                    }
                    properties.setProperty("Volume", Integer.toString(volume));
                }
            }
        });
        menuItemDecreaseVolume.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, KeyEvent.ALT_DOWN_MASK));

        menuSound.addSeparator();
        
        // Radio items for 100% down to 0%, item i standing for 100 - 10i. They are not in a
        // ButtonGroup, so the listener below reselects exactly the matching one on every opening.
        final JRadioButtonMenuItem[] volumes = new JRadioButtonMenuItem[11];
        for (int i = 0; i < volumes.length; i++) {
            final int volume = 100 - i * 10;
            volumes[i] = new JRadioButtonMenuItem(volume + "% Volume", properties.getInt("Volume") == volume);
            volumes[i].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    if (sound != null) {
                        sound.setVolume(volume);
                    }
                    properties.setProperty("Volume", Integer.toString(volume));
                }
            });
            menuSound.add(volumes[i]);
        }

        menuSound.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent me) {
            for (int i = 0; i < volumes.length; i++) {
                volumes[i].setSelected(properties.getInt("Volume") == 100 - i * 10);
            }
            }
            @Override
            public void menuDeselected(MenuEvent me) {
            }
            @Override
            public void menuCanceled(MenuEvent me) {
            }
        });
        
        return menuSound;
    }

    /**
     * Sample rate and buffer size only take effect when a sound output is created, i.e. on load.
     * With a machine loaded the user chooses: Cancel keeps the old value, No stores the new one
     * for the next load, Yes stores it and reloads now. With nothing loaded the value is stored
     * without asking. Many emulation options below follow this same pattern.
     */
    private static JMenu makeMenuSoundSampleRate() {
        JMenu menuSampleRate = new JMenu("Sample Rate");
        
        final int[] sampleRates = new int[] { 96000, 48000, 44100, 22050, 8000 };
        final JRadioButtonMenuItem[] menuItems = new JRadioButtonMenuItem[sampleRates.length];
        
        for (int i = 0; i < menuItems.length; i++) {
            JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(sampleRates[i] + " Hz");
            menuItems[i] = menuItem;
            final int j = i;
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    int desiredAction = JOptionPane.NO_OPTION;
                    if (system != null) {
                        desiredAction = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
                    }
                    if (desiredAction != JOptionPane.CANCEL_OPTION) {
                        properties.setProperty("SoundSampleRate", Integer.toString(sampleRates[j]));

                        if (desiredAction == JOptionPane.YES_OPTION) {
                            reloadROM();
                        }
                    }
                }
            });
            menuSampleRate.add(menuItem);
        }
        menuSampleRate.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent me) {
                int sampleRate = properties.getInt("SoundSampleRate");
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i].setSelected(sampleRate == sampleRates[i]);
                }
            }
            @Override
            public void menuDeselected(MenuEvent me) {
            }
            @Override
            public void menuCanceled(MenuEvent me) {
            }
        });
        
        return menuSampleRate;
    }

    private static JMenu makeMenuSoundBufferSize() {
        JMenu menu = new JMenu("Buffer Size");
        final int [] bufferSizes = { 40, 60, 80, 100, 120, 140, 160, 180, 200 };
        final JRadioButtonMenuItem[] menuItems = new JRadioButtonMenuItem[bufferSizes.length];
        for (int i = 0; i < menuItems.length; i++) {
            JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(bufferSizes[i] + " ms");
            menuItems[i] = menuItem;
            final int bufferSizeIndex = i;
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    int result = JOptionPane.NO_OPTION;
                    if (system != null) {
                        result = JOptionPane.showConfirmDialog(window,
                            "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?",
                            "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
                    }
                    if (result != JOptionPane.CANCEL_OPTION) {
                        properties.setProperty("SoundBufferMillis", Integer.toString(bufferSizes[bufferSizeIndex]));
                        if (result == JOptionPane.YES_OPTION) {
                            reloadROM();
                        }
                    }
                }
            });
            menu.add(menuItem);
        }
        menu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent event) {
                int bufferSize = properties.getInt("SoundBufferMillis");
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i].setSelected(bufferSize == bufferSizes[i]);
                }
            }
            public void menuDeselected(MenuEvent event) {
            }
            public void menuCanceled(MenuEvent event) {
            }
        });
        return menu;
    }

    /**
     * Network menu for Game Boy link play; openFile shows it only while a Game Boy cartridge is
     * loaded. The connect label uses the host value at build time.
     */
    private static JMenu makeMenuNetwork() {
    	JMenu menu = new JMenu("Network");
        menu.setMnemonic('n');
        
        MenuItem host_item = new MenuItem("Host", 'h');
        menu.add(host_item);
        host_item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
            	network.listen(port);
            }
        });
        
        MenuItem connect_item = new MenuItem("Connect to " + host, 'c');
        connect_item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
            	network.connect(host, port);
            }
        });
        menu.add(connect_item);
    	
    	return menu;
    }

    /**
     * Speed submenu. Throttle 100% and Unthrottled also switch audio sync off. Advance Frame and
     * Turbo share Space: toggleTurbo steps a frame when paused and flips turbo otherwise, and the
     * listener enables only the item that applies while the menu is open.
     */
    private static JMenu makeMenuSpeed() {
        JMenu menu = new JMenu("Speed");
        menu.setMnemonic('e');
        final JRadioButtonMenuItem menuItemThrottle100 = new JRadioButtonMenuItem("Throttle 100%");
        menuItemThrottle100.setMnemonic('1');
        menu.add(menuItemThrottle100);
        menuItemThrottle100.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                throttle = 100;
                setAudioSync(false);
            }
        });
        menuItemThrottle100.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0));
        final JRadioButtonMenuItem menuItemUnthrottled = new JRadioButtonMenuItem("Unthrottled");
        menuItemUnthrottled.setMnemonic('u');
        menu.add(menuItemUnthrottled);
        menuItemUnthrottled.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // A value far above 10000, which the menu shows as Unthrottled; scaled by it, the
                // runner's waits end almost immediately.
                throttle = 2097151;
                setAudioSync(false);
            }
        });
        final JRadioButtonMenuItem menuItemAudioSync = new JRadioButtonMenuItem("Sync To Audio");
        menuItemAudioSync.setMnemonic('a');
        menu.add(menuItemAudioSync);
        menuItemAudioSync.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                setAudioSync(true);
            }
        });
        menu.addSeparator();
        menuItemIncreaseThrottle = new MenuItem("Increase Throttle", 'i');
        menu.add(menuItemIncreaseThrottle);
        menuItemIncreaseThrottle.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if (!audioSync) {
                    // No upper bound; from 10000 on the menu shows Unthrottled and disables both
                    // throttle items.
                    throttle += 10;
                }
            }
        });
        menuItemIncreaseThrottle.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
        menuItemDecreaseThrottle = new MenuItem("Decrease Throttle", 'd');
        menu.add(menuItemDecreaseThrottle);
        menuItemDecreaseThrottle.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if (!audioSync) {
                    // Floor of 10%.
                    throttle = Math.max(10, throttle - 10);
                }
            }
        });
        menuItemDecreaseThrottle.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
        menu.addSeparator();
        final CheckBoxMenuItem menuItemPause = new CheckBoxMenuItem("Pause");
        menuItemPause.setMnemonic('p');
        menu.add(menuItemPause);
        menuItemPause.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
            	togglePause();
            }
        });
        menuItemPause.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAUSE, 0));
        final MenuItem menuItemAdvanceFrame = new MenuItem("Advance Frame");
        menu.add(menuItemAdvanceFrame);
        menuItemAdvanceFrame.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Only acts while paused, where toggleTurbo steps one frame.
                if (!isRunning() && system != null) {
                	toggleTurbo();
                }
            }
        });
        menuItemAdvanceFrame.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
        menuItemAdvanceFrame.setEnabled(false);
        menu.addSeparator();
        // Starts on Space; createMSX moves turbo to Alt+PageUp and restoreMenuAccelerators moves
        // it back.
        menuItemTurbo = new CheckBoxMenuItem("Turbo", turbo);
        menu.add(menuItemTurbo);
        menuItemTurbo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
            	toggleTurbo();
            }
        });
        menuItemTurbo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
        ButtonGroup group = new ButtonGroup();
        // Initial selection follows ThrottleTurbo; the group keeps exactly one turbo choice
        // selected.
        final JRadioButtonMenuItem menuItemTurboUnthrottled = new JRadioButtonMenuItem("Turbo Unthrottled", properties.getInt("ThrottleTurbo") == 0);
        menu.add(menuItemTurboUnthrottled);
        group.add(menuItemTurboUnthrottled);
        menuItemTurboUnthrottled.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // 0 is the default, so the key is removed.
                throttleTurbo = 0;
                properties.remove("ThrottleTurbo");
            }
        });
        final JRadioButtonMenuItem menuItemTurbo150 = new JRadioButtonMenuItem("Turbo Throttle 150%", properties.getInt("ThrottleTurbo") == 150);
        menu.add(menuItemTurbo150);
        group.add(menuItemTurbo150);
        menuItemTurbo150.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                throttleTurbo = 150;
                properties.setProperty("ThrottleTurbo", "" + throttleTurbo);
            }
        });
        final JRadioButtonMenuItem menuItemTurbo200 = new JRadioButtonMenuItem("Turbo Throttle 200%", properties.getInt("ThrottleTurbo") == 200);
        menu.add(menuItemTurbo200);
        group.add(menuItemTurbo200);
        menuItemTurbo200.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                throttleTurbo = 200;
                properties.setProperty("ThrottleTurbo", "" + throttleTurbo);
            }
        });
        final JRadioButtonMenuItem menuItemTurbo300 = new JRadioButtonMenuItem("Turbo Throttle 300%", properties.getInt("ThrottleTurbo") == 300);
        menu.add(menuItemTurbo300);
        group.add(menuItemTurbo300);
        menuItemTurbo300.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                throttleTurbo = 300;
                properties.setProperty("ThrottleTurbo", "" + throttleTurbo);
            }
        });
        menu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent event) {
                menuItemPause.setSelected(!isRunning() && system != null);
                menuItemAdvanceFrame.setEnabled(menuItemPause.isSelected());
                menuItemTurbo.setEnabled(!menuItemPause.isSelected());
                menuItemTurbo.setSelected(turbo);
                menuItemThrottle100.setSelected(!audioSync && throttle == 100);
                // Audio sync also sets a throttle of 10000 or more, so only the !audioSync test
                // keeps Unthrottled from showing while syncing.
                menuItemUnthrottled.setSelected(!audioSync && throttle >= 10000);
                menuItemIncreaseThrottle.setEnabled(throttle < 10000);
                menuItemDecreaseThrottle.setEnabled(throttle < 10000);
                menuItemAudioSync.setSelected(audioSync);
            }
            public void menuDeselected(MenuEvent event) {
                menuItemTurbo.setEnabled(true);
                menuItemAdvanceFrame.setEnabled(true);
                menuItemIncreaseThrottle.setEnabled(true);
                menuItemDecreaseThrottle.setEnabled(true);
            }
            public void menuCanceled(MenuEvent event) {
            }
        });
        return menu;
    }

    /**
     * Emulation submenu. Its per-machine submenus are built on the first opening, and the listener
     * removes itself so they are built only once; values the builders read at build time come from
     * the settings in effect then.
     */
    private static JMenu makeMenuEmulation() {
        JMenu menu = new JMenu("Emulation");
        menu.setMnemonic('m');
        
        menu.addMenuListener(new MenuListener() {

            @Override
            public void menuSelected(MenuEvent e) {
                menu.add(makeMenuAllSystems());
                menu.add(makeMenuGameBoy());
                menu.add(makeMenuGameBoyColor());
                menu.add(makeMenuMasterSystem());
                menu.add(makeMenuGameGear());
                menu.add(makeMenuMSX());

                menu.removeMenuListener(this);
            }

            @Override
            public void menuDeselected(MenuEvent e) { }

            @Override
            public void menuCanceled(MenuEvent e) { }
        });

        return menu;
    }

    private static JMenu makeMenuAllSystems() {
        JMenu menu = new JMenu("All Systems");
        menu.setMnemonic('a');
        menu.add(makeMenuUninitializedMemory());
        return menu;
    }

    private static JMenu makeMenuGameBoy() {
        JMenu menu = new JMenu("Game Boy");
        menu.setMnemonic('g');
        menu.add(makeMenuGameBoyBootROMs());
        menu.add(makeMenuGameBoyColorScheme());
        final CheckBoxMenuItem menuItemPreferGameBoyColor = new CheckBoxMenuItem("Prefer Game Boy Color");
        menu.add(menuItemPreferGameBoyColor);
        menuItemPreferGameBoyColor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                properties.setProperty("GameBoyPreferGameBoyColor", Boolean.toString(menuItemPreferGameBoyColor.isSelected()));
            }
        });
        menu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent event) {
                menuItemPreferGameBoyColor.setSelected(Boolean.parseBoolean(properties.getProperty("GameBoyPreferGameBoyColor")));
            }
            public void menuDeselected(MenuEvent event) {
            }
            public void menuCanceled(MenuEvent event) {
            }
        });
        return menu;
    }

    /**
     * Each scheme is four hex colors parsed by parseDmgColorsProperty. Grayscale is stored by
     * removing the key, which makes parseDmgColorsProperty return null. Selecting a scheme applies
     * it at once through updateDmgColors.
     */
    private static JMenu makeMenuGameBoyColorScheme() {
        JMenu menu = new JMenu("Color Scheme");
        menu.setMnemonic('c');
        String[] names = new String[]{ "Grayscale", "Linear Grayscale", "Game Boy", "Green", "Blue", "Red" };
        String[] colorSchemes = new String[]{ null, "ffffff aaaaaa 555555 000000", "919b06 5f7404 486408 3c4d00", "d0f7d0 6fbf6f 346934 082108", "d0e0f8 7088c0 345668 081820", "f8d0e0 c07088 683456 081820" };
        final String property = properties.getProperty("GameBoyDmgColors");
        final JRadioButtonMenuItem[] menuItems = new JRadioButtonMenuItem[names.length];
        for (int i = 0; i < menuItems.length; i++) {
            // Selected when its text equals the stored value, or for Grayscale when nothing is
            // stored.
            final JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(names[i], colorSchemes[i] == null ? property == null : colorSchemes[i].equals(property));
            menuItems[i] = menuItem;
            menu.add(menuItem);
            final String colorScheme = colorSchemes[i];
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    if (menuItem.isSelected()) {
                        if (colorScheme != null) {
                            properties.put("GameBoyDmgColors", colorScheme);
                        } else {
                            properties.remove("GameBoyDmgColors");
                        }
                        updateDmgColors();
                    }
                }
            });
        }
        menu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent event) {
                String property = properties.getProperty("GameBoyDmgColors");
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i].setSelected(colorSchemes[i] == null ? property == null : colorSchemes[i].equals(property));
                }
            }
            public void menuDeselected(MenuEvent event) {
            }
            public void menuCanceled(MenuEvent event) {
            }
        });
        return menu;
    }

    private static JMenu makeMenuGameBoyColorColorCorrection() {
        JMenu menu = new JMenu("Color Correction");
        menu.setMnemonic('c');
        String[] names = new String[]{ "Default", "Disabled" };
        // Disabled stores nine zeros; Default removes the key, so parseCgbColorCorrectionProperty
        // returns DEFAULT_CGB_COLOR_CORRECTION.
        String[] colorCorrections = new String[]{ null, "0 0 0 0 0 0 0 0 0" };
        final String property = properties.getProperty("GameBoyCgbColorCorrection");
        final JRadioButtonMenuItem[] menuItems = new JRadioButtonMenuItem[names.length];
        for (int i = 0; i < menuItems.length; i++) {
            final JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(names[i], colorCorrections[i] == null ? property == null : colorCorrections[i].equals(property));
            menuItems[i] = menuItem;
            menu.add(menuItem);
            final String colorCorrection = colorCorrections[i];
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    if (menuItem.isSelected()) {
                        if (colorCorrection != null) {
                            properties.put("GameBoyCgbColorCorrection", colorCorrection);
                        } else {
                            properties.remove("GameBoyCgbColorCorrection");
                        }
                        updateCgbColorCorrection();
                    }
                }
            });
        }
        menu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent event) {
                String property = properties.getProperty("GameBoyCgbColorCorrection");
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i].setSelected(colorCorrections[i] == null ? property == null : colorCorrections[i].equals(property));
                }
            }
            public void menuDeselected(MenuEvent event) {
            }
            public void menuCanceled(MenuEvent event) {
            }
        });
        return menu;
    }

    private static JMenu makeMenuGameBoyColor() {
        JMenu menu = new JMenu("Game Boy Color");
        menu.setMnemonic('c');
        menu.add(makeMenuGameBoyColorBootROMs());
        menu.add(makeMenuGameBoyColorColorCorrection());
        return menu;
    }

    /**
     * Master System submenu. The FM Unit, Hide Borders and VDP constraint settings are read when
     * the machine and its display are created, so they use the reload prompt described at
     * makeMenuSoundSampleRate.
     */
    private static JMenu makeMenuMasterSystem() {
        JMenu menu = new JMenu("Master System");
        menu.setMnemonic('m');
        menu.add(makeMenuMasterSystemBIOSes());
        menu.add(makeMenuMasterEverdrive());
        menu.add(makeMenuMasterSystemPixelAspectRatio());
        menu.add(makeMenuMasterSystemTiming());
        menu.add(makeMenuMasterSystemVolumeLevels());
        final CheckBoxMenuItem menuItemFMchip = new CheckBoxMenuItem("FM Unit", Boolean.parseBoolean(properties.getProperty("SMSFM")));
        menuItemFMchip.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                int result = JOptionPane.NO_OPTION;
                if (system != null) {
                    result = JOptionPane.showConfirmDialog(window,
                        "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?",
                        "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
                }
                if (result != JOptionPane.CANCEL_OPTION) {
                    if (menuItemFMchip.isSelected()) {
                        properties.setProperty("SMSFM", "true");
                    } else {
                        properties.remove("SMSFM");
                    }
                    if (result == JOptionPane.YES_OPTION) {
                        reloadROM();
                    }
                }
            }
        });
        menu.add(menuItemFMchip);
        final CheckBoxMenuItem menuItemHideBorders = new CheckBoxMenuItem("Hide Borders", Boolean.parseBoolean(properties.getProperty("SMSHideBorders")));
        menuItemHideBorders.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                int result = JOptionPane.NO_OPTION;
                if (system != null) {
                    result = JOptionPane.showConfirmDialog(window,
                        "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?",
                        "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
                }
                if (result != JOptionPane.CANCEL_OPTION) {
                    // Stored inverted: the default is true, so hiding removes the key and showing
                    // stores false.
                    if (!menuItemHideBorders.isSelected()) {
                        properties.setProperty("SMSHideBorders", "false");
                    } else {
                        properties.remove("SMSHideBorders");
                    }
                    if (result == JOptionPane.YES_OPTION) {
                        reloadROM();
                    }
                }
            }
        });
        menu.add(menuItemHideBorders);
        final CheckBoxMenuItem menuItemVDPconstraints = new CheckBoxMenuItem("Emulate VDP constraints", Boolean.parseBoolean(properties.getProperty("EmulateVDPconstraints")));
        menuItemVDPconstraints.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                int result = JOptionPane.NO_OPTION;
                if (system != null) {
                    result = JOptionPane.showConfirmDialog(window,
                        "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?",
                        "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
                }
                if (result != JOptionPane.CANCEL_OPTION) {
                    properties.setProperty("EmulateVDPconstraints", Boolean.toString(menuItemVDPconstraints.isSelected()));
                    if (result == JOptionPane.YES_OPTION) {
                        reloadROM();
                    }
                }
            }
        });
        menu.add(menuItemVDPconstraints);
        menu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent event) {
                menuItemFMchip.setSelected(Boolean.parseBoolean(properties.getProperty("SMSFM")));
                menuItemHideBorders.setSelected(Boolean.parseBoolean(properties.getProperty("SMSHideBorders")));
                menuItemVDPconstraints.setSelected(Boolean.parseBoolean(properties.getProperty("EmulateVDPconstraints")));
            }
            public void menuDeselected(MenuEvent event) {
            }
            public void menuCanceled(MenuEvent event) {
            }
        });
        return menu;
    }

    private static JMenu makeMenuGameGear() {
        JMenu menu = new JMenu("Game Gear");
        menu.setMnemonic('e');
        menu.add(makeMenuGameGearBIOSes());
        menu.add(makeMenuGameGearRegion());
        menu.add(makeMenuEverdriveGG());
        menu.add(makeMenuXTerminatorGG());
        menu.add(makeMenuGameGearPixelAspectRatio());
        menu.add(makeMenuOffscreenArea());
        return menu;
    }

	/**
	 * Region value passed to the GameGear constructor. Export is the default 64 (0x40) and is
	 * stored by removing the key; Japanese stores 0.
	 */
	private static JMenu makeMenuGameGearRegion() {
		JMenu region = new JMenu("Region");
		region.setMnemonic('r');
		ButtonGroup group = new ButtonGroup();
		
		JRadioButtonMenuItem export = new JRadioButtonMenuItem("Export", properties.getInt("GameGearRegion") == 0x40);
		export.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				int i = JOptionPane.NO_OPTION;
				if(system != null) i = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
				if(i != JOptionPane.CANCEL_OPTION) {
					properties.remove("GameGearRegion");
					if(i == JOptionPane.YES_OPTION)
						reloadROM();
				}
			}
			
		});
		region.add(export);
		group.add(export);
	
		JRadioButtonMenuItem japanese = new JRadioButtonMenuItem("Japanese", properties.getInt("GameGearRegion") == 0x00);
		japanese.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				int i = JOptionPane.NO_OPTION;
				if(system != null) i = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
				if(i != JOptionPane.CANCEL_OPTION) {
					properties.setProperty("GameGearRegion", "0");
					if(i == JOptionPane.YES_OPTION)
						reloadROM();
				}
			}
			
		});
		region.add(japanese);
		group.add(japanese);
		
		region.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				export.setSelected(properties.getInt("GameGearRegion") == 0x40);
				japanese.setSelected(properties.getInt("GameGearRegion") == 0x00);				
			}
			@Override
			public void menuDeselected(MenuEvent e) { }
			@Override
			public void menuCanceled(MenuEvent e) { }

		});
	
		return region;
	}

	/**
	 * Offscreen area code passed to SMSDisplayWindow. Hide (0) is the default and removes the key;
	 * the other choices store 6, 7, 2 or 3.
	 */
	private static JMenu makeMenuOffscreenArea() {
		JMenu offscreen = new JMenu("Offscreen Area");
		offscreen.setMnemonic('o');
		ButtonGroup group = new ButtonGroup();
		
		JRadioButtonMenuItem off = new JRadioButtonMenuItem("Hide", properties.getInt("GGOffscreenArea") == 0);
		off.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				int i = JOptionPane.NO_OPTION;
				if(system != null) i = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
				if(i != JOptionPane.CANCEL_OPTION) {
					properties.remove("GGOffscreenArea");
					if(i == JOptionPane.YES_OPTION)
						reloadROM();
				}
			}
			
		});
		offscreen.add(off);
		group.add(off);
		
		JRadioButtonMenuItem wholeOffscreenArea = new JRadioButtonMenuItem("Show whole offscreen area", properties.getInt("GGOffscreenArea") == 6);
		wholeOffscreenArea.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				int i = JOptionPane.NO_OPTION;
				if(system != null) i = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
				if(i != JOptionPane.CANCEL_OPTION) {
					properties.setProperty("GGOffscreenArea", "6");
					if(i == JOptionPane.YES_OPTION)
						reloadROM();
				}
			}
			
		});
		offscreen.add(wholeOffscreenArea);
		group.add(wholeOffscreenArea);
		
		JRadioButtonMenuItem wholeOffscreenAreaExceptLeftMost = new JRadioButtonMenuItem("Show whole offscreen area except left most column", properties.getInt("GGOffscreenArea") == 7);
		wholeOffscreenAreaExceptLeftMost.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				int i = JOptionPane.NO_OPTION;
				if(system != null) i = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
				if(i != JOptionPane.CANCEL_OPTION) {
					properties.setProperty("GGOffscreenArea", "7");
					if(i == JOptionPane.YES_OPTION)
						reloadROM();
				}
			}
			
		});
		offscreen.add(wholeOffscreenAreaExceptLeftMost);
		group.add(wholeOffscreenAreaExceptLeftMost);
		
		JRadioButtonMenuItem horizontalOffscreenArea = new JRadioButtonMenuItem("Show only horizontal offscreen area", properties.getInt("GGOffscreenArea") == 2);
		horizontalOffscreenArea.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				int i = JOptionPane.NO_OPTION;
				if(system != null) i = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
				if(i != JOptionPane.CANCEL_OPTION) {
					properties.setProperty("GGOffscreenArea", "2");
					if(i == JOptionPane.YES_OPTION)
						reloadROM();
				}
			}
			
		});
		offscreen.add(horizontalOffscreenArea);
		group.add(horizontalOffscreenArea);
		
		JRadioButtonMenuItem horizontalOffscreenAreaExceptLeftMost = new JRadioButtonMenuItem("Show only horizontal offscreen area except left most column", properties.getInt("GGOffscreenArea") == 3);
		horizontalOffscreenAreaExceptLeftMost.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				int i = JOptionPane.NO_OPTION;
				if(system != null) i = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
				if(i != JOptionPane.CANCEL_OPTION) {
					properties.setProperty("GGOffscreenArea", "3");
					if(i == JOptionPane.YES_OPTION)
						reloadROM();
				}
			}
			
		});
		offscreen.add(horizontalOffscreenAreaExceptLeftMost);
		group.add(horizontalOffscreenAreaExceptLeftMost);
		
		offscreen.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				off.setSelected(properties.getInt("GGOffscreenArea") == 0);
				wholeOffscreenArea.setSelected(properties.getInt("GGOffscreenArea") == 6);
				wholeOffscreenAreaExceptLeftMost.setSelected(properties.getInt("GGOffscreenArea") == 7);
				horizontalOffscreenArea.setSelected(properties.getInt("GGOffscreenArea") == 2);
				horizontalOffscreenAreaExceptLeftMost.setSelected(properties.getInt("GGOffscreenArea") == 3);
			}
			@Override
			public void menuDeselected(MenuEvent e) { }
			@Override
			public void menuCanceled(MenuEvent e) { }
		});
		
		return offscreen;
	}

	private static JMenu makeMenuMSX() {
		JMenu menuMSX = new JMenu("MSX");
		menuMSX.setMnemonic('x');
		
		menuMSX.add(makeMenuMSXsystemROMs());
		menuMSX.add(makeMenuMSXPixelAspectRatio());
		menuMSX.add(makeMenuMSXTiming());
		menuMSX.add(makeMenuMSXdiskB());
	
		return menuMSX;
	}

	private static JMenu makeMenuMSXsystemROMs() {
		JMenu systemROMs = new JMenu("System ROMs");
		systemROMs.setMnemonic('s');
		
		systemROMs.add(makeMenuMSXBIOSes());
		systemROMs.add(makeMenuMSXdiskROM());
		
		return systemROMs;
	}

	/**
	 * Fill value passed to uninitializeMemory on reset and load: 0, 240 (0xF0) or -1; the menu
	 * shows any negative value as random.
	 */
	private static JMenu makeMenuUninitializedMemory() {
		JMenu uninitializedMemory = new JMenu("Uninitialized Memory");
		uninitializedMemory.setMnemonic('u');
		ButtonGroup group = new ButtonGroup();
		
		JRadioButtonMenuItem as00 = new JRadioButtonMenuItem("Read as 00", properties.getInt("UninitializedMemory") == 0x00);
		as00.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int i = JOptionPane.NO_OPTION;
				if(system != null) i = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
				if(i != JOptionPane.CANCEL_OPTION) {
					properties.setProperty("UninitializedMemory", "0");
					if(i == JOptionPane.YES_OPTION)
						reloadROM();
				}
			}
		});
		uninitializedMemory.add(as00);
		group.add(as00);
		
		JRadioButtonMenuItem asF0 = new JRadioButtonMenuItem("Read as F0", properties.getInt("UninitializedMemory") == 0xf0);
		asF0.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int i = JOptionPane.NO_OPTION;
				if(system != null) i = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
				if(i != JOptionPane.CANCEL_OPTION) {
					properties.setProperty("UninitializedMemory", "240");
					if(i == JOptionPane.YES_OPTION)
						reloadROM();
				}
			}
		});
		uninitializedMemory.add(asF0);
		group.add(asF0);
		
		JRadioButtonMenuItem asRandom = new JRadioButtonMenuItem("Read as random", properties.getInt("UninitializedMemory") < 0);
		asRandom.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int i = JOptionPane.NO_OPTION;
				if(system != null) i = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
				if(i != JOptionPane.CANCEL_OPTION) {
					properties.setProperty("UninitializedMemory", "-1");
					if(i == JOptionPane.YES_OPTION)
						reloadROM();
				}
			}
		});
		uninitializedMemory.add(asRandom);
		group.add(asRandom);
		
		uninitializedMemory.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				as00.setSelected(properties.getInt("UninitializedMemory") == 0x00);
				asF0.setSelected(properties.getInt("UninitializedMemory") == 0xf0);
				asRandom.setSelected(properties.getInt("UninitializedMemory") < 0);
			}
			@Override
			public void menuDeselected(MenuEvent e) { }
			@Override
			public void menuCanceled(MenuEvent e) { }
		});

		return uninitializedMemory;
	}

	private static JMenu makeMenuGameBoyBootROMs() {
		JMenu bootROMs = new JMenu("Boot ROMs");
		bootROMs.setMnemonic('b');
		
		bootROMs.addMenuListener(new EmuliciousClosure109(bootROMs));
		return bootROMs;
	}

	private static JMenu makeMenuGameBoyColorBootROMs() {
		JMenu bootROMs = new JMenu("Boot ROMs");
		bootROMs.setMnemonic('b');
		
		bootROMs.addMenuListener(new EmuliciousClosure110(bootROMs));
		return bootROMs;
	}

	private static JMenu makeMenuMasterSystemBIOSes() {
		JMenu bios = new JMenu("BIOSes");
		bios.setMnemonic('b');

		bios.addMenuListener(new EmuliciousClosure111(bios));
		return bios;
	}

	private static JMenu makeMenuMasterEverdrive() {
		JMenu master = new JMenu("Master Everdrive");
		master.setMnemonic('e');
		
		master.addMenuListener(new EmuliciousClosure112(master));
		return master;
	}

	private static JMenu makeMenuGameGearBIOSes() {
		JMenu bios = new JMenu("BIOSes");
		bios.setMnemonic('b');

		bios.addMenuListener(new EmuliciousClosure113(bios));
		return bios;
	}

	private static JMenu makeMenuEverdriveGG() {
		JMenu gg = new JMenu("Everdrive GG");
		gg.setMnemonic('e');
		
		gg.addMenuListener(new EmuliciousClosure114(gg));
		return gg;
	}

	private static JMenu makeMenuXTerminatorGG() {
		JMenu xterminator = new JMenu("X-Terminator");
		xterminator.setMnemonic('x');
		
		xterminator.addMenuListener(new EmuliciousClosure115(xterminator));
		return xterminator;
	}

	/**
	 * Mode Switch menu for the GGXTerminator cartridge: returned empty and disabled unless the
	 * current cartridge is one; otherwise its items act directly on that cartridge instance.
	 */
	static JMenu makeMenuXTerminatorGGactionMode() {
		JMenu actionMode = new JMenu("Mode Switch");
		actionMode.setMnemonic('s');
		
		actionMode.setEnabled((cartridge instanceof GGXTerminator));
		if(!(cartridge instanceof GGXTerminator))
			return actionMode;
		
		final GGXTerminator xt = (GGXTerminator)cartridge;
		
		JRadioButtonMenuItem normal = new JRadioButtonMenuItem("Normal", !xt.isActionMode());
		normal.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				xt.setActionMode(false);
			}
		});
		actionMode.add(normal);

		JRadioButtonMenuItem action = new JRadioButtonMenuItem("Action", xt.isActionMode());
		action.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				xt.setActionMode(true);
			}
		});
		actionMode.add(action);

		return actionMode;
	}

	private static JMenu makeMenuMasterSystemPixelAspectRatio() {
		return makeMenuPixelAspectRatio(MasterSystem.class, new String[] {"1:1 (Square)", "8:7 (NTSC)", "6:5", "5:4", "4:3 (PAL)"}, new float[] {1.0f, 8f / 7f, 6f / 5f, 5f / 4f, 4f / 3f});
	}

	private static JMenu makeMenuGameGearPixelAspectRatio() {
		return makeMenuPixelAspectRatio(GameGear.class, new String[] {"1:1 (Square)", "6:5 (GG LCD)"}, new float[] {1.0f, 6f / 5f});
	}

	private static JMenu makeMenuMSXPixelAspectRatio() {
		return makeMenuPixelAspectRatio(MSX.class, new String[] {"1:1 (Square)", "8:7 (NTSC)", "6:5", "5:4", "4:3 (PAL)"}, new float[] {1.0f, 8f / 7f, 6f / 5f, 5f / 4f, 4f / 3f});
	}

	/**
	 * Pixel aspect ratio menu for one machine class, stored as <SimpleName>PAR, e.g.
	 * MasterSystemPAR. The first entry (1.0) is the default and removes the key;
	 * updatePixelAspectRatio reads the same key on load.
	 */
	private static JMenu makeMenuPixelAspectRatio(Class<? extends EmulatableSystem> systemClass, String[] names, float[] parValues) {
		JMenu pixelAspectRatio = new JMenu("Pixel Aspect Ratio");
		pixelAspectRatio.setMnemonic('p');
		
		final String propertyName = (systemClass.getSimpleName() + "PAR");
		
		final JRadioButtonMenuItem[] items = new JRadioButtonMenuItem[parValues.length];
		for(int i = 0; i < items.length; ++i) {
			final int index = i;
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(names[i]);
			items[i] = item;
			pixelAspectRatio.add(item);
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if(index == 0) {
						properties.remove(propertyName);
					}
					else {
						// Stored with Float.toString, e.g. 8f/7f as "1.1428572", because
						// menuSelected compares these exact strings.
						properties.setProperty(propertyName, Float.toString(parValues[index]));
					}
					// Applied to the display at once only when the loaded machine's class is
					// exactly this one; otherwise it takes effect on the next load.
					if(getEmulatedSystem().getClass() == systemClass)
						displayWindow.setPixelAspectRatio(parValues[index]);
				}
			});
		}
		pixelAspectRatio.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				for(int i = 0; i < items.length; ++i) {
					// With nothing stored, "1.0" selects the first entry, since
					// Float.toString(1.0f) is "1.0".
					items[i].setSelected(properties.getProperty(propertyName, "1.0").equals(Float.toString(parValues[i])));
				}
			}

			@Override
			public void menuDeselected(MenuEvent e) { }
			@Override
			public void menuCanceled(MenuEvent e) { }

		});

		return pixelAspectRatio;
	}

	private static JMenu makeMenuMasterSystemTiming() {
		JMenu timing = new JMenu("Timing");
		timing.setMnemonic('t');
		
		// PAL is stored as SMSPAL=true; NTSC is the default and removes the key.
		final JRadioButtonMenuItem NTSC = new JRadioButtonMenuItem("NTSC (60 Hz)", !Boolean.parseBoolean(properties.getProperty("SMSPAL")));
		NTSC.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				int i = JOptionPane.NO_OPTION;
				if(system != null) i = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
				if(i != JOptionPane.CANCEL_OPTION) {
					properties.remove("SMSPAL");
					if(i == JOptionPane.YES_OPTION)
						reloadROM();
				}
			}
			
		});
		timing.add(NTSC);
	
		final JRadioButtonMenuItem PAL = new JRadioButtonMenuItem("PAL (50 Hz)", !NTSC.isSelected());
		PAL.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				int i = JOptionPane.NO_OPTION;
				if(system != null) i = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
				if(i != JOptionPane.CANCEL_OPTION) {
					properties.setProperty("SMSPAL", "true");
					if(i == JOptionPane.YES_OPTION)
						reloadROM();
				}
			}
			
		});
		timing.add(PAL);
		
		timing.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				PAL.setSelected(Boolean.parseBoolean(properties.getProperty("SMSPAL")));
				NTSC.setSelected(!PAL.isSelected());
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});

		return timing;
	}

	private static JMenu makeMenuMasterSystemVolumeLevels() {
		JMenu volumeLevels = new JMenu("Volume Levels");
		volumeLevels.setMnemonic('v');
		
		// SMSVolumeLevels 0 or 1 is passed to the MasterSystem constructor; 1 is the default.
		final JRadioButtonMenuItem SMS1 = new JRadioButtonMenuItem("Master System 1", properties.getInt("SMSVolumeLevels") == 0);
		SMS1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int i = JOptionPane.NO_OPTION;
				if(system != null) i = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
				if(i != JOptionPane.CANCEL_OPTION) {
					properties.setProperty("SMSVolumeLevels", "0");
					if(i == JOptionPane.YES_OPTION)
						reloadROM();
				}
			}
		});
		volumeLevels.add(SMS1);
	
		final JRadioButtonMenuItem SMS2 = new JRadioButtonMenuItem("Master System 2", properties.getInt("SMSVolumeLevels") == 1);
		SMS2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int i = JOptionPane.NO_OPTION;
				if(system != null) i = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
				if(i != JOptionPane.CANCEL_OPTION) {
					properties.setProperty("SMSVolumeLevels", "1");
					if(i == JOptionPane.YES_OPTION)
						reloadROM();
				}
			}
		});
		volumeLevels.add(SMS2);
		
		volumeLevels.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				SMS1.setSelected(properties.getInt("SMSVolumeLevels") == 0);
				SMS2.setSelected(properties.getInt("SMSVolumeLevels") == 1);
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});

		return volumeLevels;
	}

    private static JMenu makeMenuMSXTiming()
    {
        JMenu mTiming = new JMenu("Timing");
        mTiming.setMnemonic('t');
        // MSXPAL is read by createMSX; NTSC removes the key.
        JRadioButtonMenuItem mTimingNTSC = new JRadioButtonMenuItem("NTSC (60 Hz)", !Boolean.parseBoolean(properties.getProperty("MSXPAL")));
        mTimingNTSC.addActionListener(new ActionListener() 
        {
            @Override
            public void actionPerformed(ActionEvent e) 
            {
                int r = JOptionPane.NO_OPTION;
                if (system != null)
                {
                    r = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
                }        
                if (r != JOptionPane.CANCEL_OPTION)
                {
                    properties.remove("MSXPAL");
                    if (r == JOptionPane.YES_OPTION)
                    {
                        reloadROM();
                    }
                }
            }
        });
        mTiming.add(mTimingNTSC);
        JRadioButtonMenuItem mTimingPAL = new JRadioButtonMenuItem("PAL (50 Hz)", !mTimingNTSC.isSelected());
        mTimingPAL.addActionListener(new ActionListener() 
        {
            @Override
            public void actionPerformed(ActionEvent e) 
            {
                int r = JOptionPane.NO_OPTION;
                if (system != null)
                {
                    r = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
                }        
                if (r != JOptionPane.CANCEL_OPTION)
                {
                    properties.setProperty("MSXPAL", "true");
                    if (r == JOptionPane.YES_OPTION)
                    {
                        reloadROM();
                    }
                }
            }
        });
        mTiming.add(mTimingPAL);
        
        mTiming.addMenuListener(new MenuListener()
        {
            @Override
            public void menuSelected(MenuEvent e) 
            {
                mTimingPAL.setSelected(Boolean.parseBoolean(properties.getProperty("MSXPAL")));
                mTimingNTSC.setSelected(!mTimingPAL.isSelected());
            }
            @Override public void menuDeselected(MenuEvent e) { }
            @Override public void menuCanceled(MenuEvent e) { }        
        });
        
        return mTiming;        
    }

    private static JMenu makeMenuMSXBIOSes()
    {
        JMenu mBIOSes = new JMenu("BIOSes");
        mBIOSes.setMnemonic('b');
        mBIOSes.addMenuListener(new MsxBiosMenuListener(mBIOSes));
        return mBIOSes;        
    }

    private static JMenu makeMenuMSXdiskROM()
    {
        JMenu mDiskROM = new JMenu("Disk ROM");
        mDiskROM.setMnemonic('d');
        mDiskROM.addMenuListener(new EmuliciousClosure130(mDiskROM));
        return mDiskROM;        
    }

    private static JMenu makeMenuMSXdiskB()
    {
        JMenu mDiskB = new JMenu("Disk B");
        mDiskB.setMnemonic('b');
        mDiskB.addMenuListener(new EmuliciousClosure131(mDiskB));
        return mDiskB;        
    }

    /**
     * Machine choice for the next load. AUTOMATIC removes the key, which defaults to AUTOMATIC;
     * the others store the constant's name. Items are selected from the stored value only when the
     * menu is built.
     */
    private static JMenu makeMenuSystem()
    {        
        JMenu mSystem = new JMenu("System");
        mSystem.setMnemonic('y');
        ButtonGroup bgSystem = new ButtonGroup();
        for (final EmulationSystem c : EmulationSystem.values())
        {            
            // MSX keeps its capitals; other names become one capital plus lowercase, e.g.
            // MASTER_SYSTEM gives "Master_system", then the loop replaces each underscore with a
            // space and capitalizes the next letter, giving "Master System".
            String s = c == EmulationSystem.MSX ? "MSX" : c.name().charAt(0) + c.name().toLowerCase().substring(1);
            // Some basic underscore handling for prettyfing the System name
            for (int j=s.indexOf('_');j>0;j=s.indexOf('_'))
            {
                final String s1 = s.substring(0, j);
                final String s2 = s.substring(j+1);
                s = s1 + ' ' + Character.toUpperCase(s2.charAt(0)) + s2.substring(1);
            }

            JRadioButtonMenuItem mItem = new JRadioButtonMenuItem(s, EmulationSystem.valueOf(properties.getProperty("System")) == c);
            mSystem.add(mItem);
            bgSystem.add(mItem);
            mItem.addActionListener(new ActionListener() 
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    int r = JOptionPane.NO_OPTION;
                    if (system != null)
                    {
                        r = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
                    }        
                    if (r != JOptionPane.CANCEL_OPTION)
                    {
                        if (c == EmulationSystem.AUTOMATIC)
                        {
                            properties.remove("System");
                        }
                        else
                        {
                            properties.setProperty("System", c + "");
                        }
                        if (r == JOptionPane.YES_OPTION)
                        {
                            reloadROM();
                        }
                    }
                }
            });
        }
        return mSystem;	        
    }

    /**
     * Tools menu. Debugger, memory editor, viewers and tracer need a supported machine and a
     * windowed frame; the listener follows the can* checks while the menu is open and re-enables
     * all items on close so their accelerators keep working.
     */
    private static JMenu makeMenuTools()
    {
        JMenu mTools = new JMenu("Tools");
        mTools.setMnemonic('t');
                
        menuItemDebugger = new MenuItem("Debugger", 100);
        mTools.add(menuItemDebugger);        
        menuItemDebugger.setAction(new AbstractAction(menuItemDebugger.getText())
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                openDebugger(false);
            }
        });
        menuItemMemory = new MenuItem("Memory Editor", 109);
        mTools.add(menuItemMemory);
        menuItemMemory.setAction(new AbstractAction(menuItemMemory.getText())
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The memory editor opens only with a loaded machine outside fullscreen.
                if (system != null && !isFullscreen())
                {
                    MemoryEditor.open(window, Emulicious.memoryEditorModel, false);
                }
            }
        });

        menuItemTilemap = new MenuItem("Tilemap Viewer", 97);
        mTools.add(menuItemTilemap);
        menuItemTilemap.setAction(new AbstractAction(menuItemTilemap.getText())
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (canOpenTilemapViewer())
                {                    
                    TilemapViewer.open(window, false);
                }
            }
        });        
        menuItemTile = new MenuItem("Tile Viewer", 116);
        mTools.add(menuItemTile);
        menuItemTile.setAction(new AbstractAction(menuItemTile.getText())
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (canOpenTileViewer())
                {                    
                    TileViewer.open(window, false);
                }
            }
        });        
        menuItemSprite = new MenuItem("Sprite Viewer", 115);
        mTools.add(menuItemSprite);
        menuItemSprite.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (canOpenSpriteViewer())
                {                    
                    SpriteViewer.open(window, false);
                }
            }
        });

        menuItemPalette = new MenuItem("Palette Viewer", 112);
        mTools.add(menuItemPalette);
        menuItemPalette.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (canOpenPaletteViewer())
                {
                    PaletteViewer.open(window, false);
                }
            }
        });
        menuItemMemoryTracer = new MenuItem("Memory Tracer", 99);
        mTools.add(menuItemMemoryTracer);
        menuItemMemoryTracer.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                openMemoryTracer();
            }
        });
        menuItemSoundViewer = new MenuItem("Sound Viewer", 111);
        mTools.add(menuItemSoundViewer);
        menuItemSoundViewer.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                SoundViewer.open(window, false);
            }
        });
        
        mTools.addSeparator();
        mTools.add(makeMenuRemoteDebugging());
        mTools.addSeparator();        
        final CheckBoxMenuItem mCombineVideoViewers = new CheckBoxMenuItem("Combine Video Viewers");
        mTools.add(mCombineVideoViewers);
        mCombineVideoViewers.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Checking with any video viewer open combines them now; with none open only the
                // setting is stored. Unchecking splits the combined window.
                if (mCombineVideoViewers.isSelected())
                {
                    if (PaletteViewer.isOpen() || TileViewer.isOpen() || TilemapViewer.isOpen() || SpriteViewer.isOpen())
                    {
                        VideoViewer.open(window, false);
                    }
                    else
                    {
                        properties.setProperty("CombineVideoViewers", "true");
                    }
                }
                else
                {
                    VideoViewer.split(window);
                }
            }
        });
        final CheckBoxMenuItem mReopenTools = new CheckBoxMenuItem("Reopen Tools");
        mTools.add(mReopenTools);
        mReopenTools.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                // ReopenTools defaults to true, so checking removes the key and unchecking stores
                // false.
                if (mReopenTools.isSelected())
                {
                    Emulicious.properties.remove("ReopenTools");
                }
                else
                {
                    Emulicious.properties.setProperty("ReopenTools", "false");
                }
            }
        });
        
        mTools.addMenuListener(new MenuListener()
        {
            @Override
            public void menuSelected(MenuEvent e)
            {
                menuItemDebugger.setEnabled(canOpenDebugger());
                menuItemMemory.setEnabled(system != null && !isFullscreen());

                menuItemTilemap.setEnabled(canOpenTilemapViewer());
                menuItemTile.setEnabled(canOpenTileViewer());
                menuItemSprite.setEnabled(canOpenSpriteViewer());
                menuItemPalette.setEnabled(canOpenPaletteViewer());
                menuItemMemoryTracer.setEnabled(canOpenMemoryTracer());
                menuItemSoundViewer.setEnabled(canOpenSoundViewer());
                mCombineVideoViewers.setSelected(Boolean.parseBoolean(properties.getProperty("CombineVideoViewers")));
                mReopenTools.setSelected(Boolean.parseBoolean(properties.getProperty("ReopenTools")));
            }
            @Override
            public void menuDeselected(MenuEvent e)
            {
                menuItemDebugger.setEnabled(true);
                menuItemMemory.setEnabled(true);
                menuItemTilemap.setEnabled(true);
                menuItemTile.setEnabled(true);
                menuItemSprite.setEnabled(true);
                menuItemPalette.setEnabled(true);
                menuItemMemoryTracer.setEnabled(true);
                menuItemSoundViewer.setEnabled(true);
            }
            @Override public void menuCanceled(MenuEvent e) { }
        });
        
        return mTools;
    }

    /**
     * Remote Debugging submenu. The Enabled flag is stored even if starting fails; main starts
     * remote debugging at launch when the flag is set.
     */
    private static JMenu makeMenuRemoteDebugging()
    {
        JMenu mRemoteDebugging = new JMenu("Remote Debugging");
        mRemoteDebugging.setMnemonic('d');
        
        final CheckBoxMenuItem mRemoteDebuggingEnabled = new CheckBoxMenuItem("Enabled", Boolean.parseBoolean(properties.getProperty("RemoteDebuggingEnabled")));
        mRemoteDebugging.add(mRemoteDebuggingEnabled);
        mRemoteDebuggingEnabled.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (mRemoteDebuggingEnabled.isSelected())
                {
                    try
                    {
                        enableRemoteDebugging();
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }                    
                }
                else
                {
                    DAPDebugger.dispose();
                }
                
                properties.put("RemoteDebuggingEnabled", Boolean.toString(mRemoteDebuggingEnabled.isSelected()));
            }
        });        

        // The extension link is offered only where the desktop can open a browser.
        final Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE))
        {
            MenuItem mShowVSCodeExtension = new MenuItem("Show VS Code Extension");
            mRemoteDebugging.add(mShowVSCodeExtension);        
            mShowVSCodeExtension.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    try 
                    {
                        desktop.browse(new URL("https://marketplace.visualstudio.com/items?itemName=example-publisher.example-debugger").toURI());
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }                    
                }
            });
        }
        
        mRemoteDebugging.addMenuListener(new MenuListener()
        {
            @Override
            public void menuSelected(MenuEvent e)
            {
                mRemoteDebuggingEnabled.setSelected(Boolean.parseBoolean(Emulicious.properties.getProperty("RemoteDebuggingEnabled")));
            }
            @Override public void menuDeselected(MenuEvent e) { }
            @Override public void menuCanceled(MenuEvent e) { }
        });
        
        return mRemoteDebugging;
    }

    static void enableRemoteDebugging() throws IOException
    {
        // Creates the remote debugger on RemoteDebuggingPort, 58870 by default.
        DAPDebugger.create(properties.getInt("RemoteDebuggingPort"));
    }

    /**
     * Help menu. The browser and mail items appear only where the desktop supports those actions;
     * the update configuration item is always present.
     */
    private static JMenu makeMenuHelp()
    {
        JMenu mHelp = new JMenu("Help");
        mHelp.setMnemonic('h');
        if (Desktop.isDesktopSupported())
        {
            final Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.BROWSE))
            {
                {
                    final MenuItem item = new MenuItem("Visit Homepage", 104);
                    mHelp.add(item);
                    item.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            try 
                            {
                                desktop.browse(new URL("https://www.emulator-home.example").toURI());
                            }
                            catch (Exception e1)
                            {
                                e1.printStackTrace();
                            }                                                
                        }
                    });                
                }
                {
                    final MenuItem item = new MenuItem("Chat with the community", 99);
                    mHelp.add(item);
                    item.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            try 
                            {
                                desktop.browse(new URL("https://discord.gg/INVITE").toURI());
                            }
                            catch (Exception e1)
                            {
                                e1.printStackTrace();
                            }                                                
                        }
                    });                
                }
                {
                    final MenuItem item = new MenuItem("Contact The Author", 99);
                    mHelp.add(item);
                    item.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            try 
                            {
                                desktop.browse(new URL("https://emulator-home.example/contact").toURI());
                            }
                            catch (Exception e1)
                            {
                                e1.printStackTrace();
                            }                                                
                        }
                    });                
                }
            }
            if (desktop.isSupported(Desktop.Action.MAIL))
            {
                final MenuItem item = new MenuItem("Report A Bug", 114);
                mHelp.add(item);
                item.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        String N = "\n";
                        try 
                        {
                            // Opens the mail client with a prefilled report template.
                            desktop.mail(new URI("mailto", "bugs@emulator-home.example?BODY=" +
                                    "Operating System(choose one, delete others): Windows/Linux/Mac OS(X)" + N + 
                                    "Emulated System(choose one, delete others): Game Boy/Master System" + N + 
                                    "Game the bug occurred with:" + N +
                                    "Bug description:", null));
                        }
                        catch (Exception e1)
                        {
                            e1.printStackTrace();
                        }                                                
                    }
                });                
            }
        }
        {
            final MenuItem item = new MenuItem("Configure Updates...", 117);
            mHelp.add(item);
            item.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Stores the chosen update mode; main reads it at the next start, where
                    // negative means ask, 1 or more checks for updates and 2 or more installs
                    // without asking.
                    CheckUpdatesDialog choose = new CheckUpdatesDialog(window, window, Emulicious.properties.getInt("Update"));
                    Emulicious.properties.setProperty("Update", Integer.toString(choose.getResult()));
                }
            });
        }
        return mHelp;
    }

    /**
     * Pickers for system files: each starts in the remembered folder, accepts folders so the user
     * can navigate, and on approval stores the file's absolute path, its folder for next time, and
     * adds it to the matching recent list. The path takes effect on the next load.
     */
    static void showMasterSystemBIOSfileChooser(Component component)
    {
        JFileChooser fc = new JFileChooser(new File(Emulicious.properties.getProperty("MasterSystemBIOSdir")));
        fc.setAcceptAllFileFilterUsed(false);
        fc.addChoosableFileFilter(new FileFilter()
        {
            @Override
            public String getDescription()
            {
                return "Master System BIOSes (*.sms)"; 
            }
            @Override
            public boolean accept(File f)
            {
                if (!f.getName().toLowerCase().endsWith(".sms")) 
                {
                    if (!f.isDirectory())
                    {
                        return false;
                    }
                }
                return true;
            }
        });
        if (fc.showOpenDialog(component) == JFileChooser.APPROVE_OPTION)
        {
            Emulicious.properties.setProperty("MasterSystemBIOS", fc.getSelectedFile().getAbsolutePath());
            Emulicious.properties.setProperty("MasterSystemBIOSdir", fc.getSelectedFile().getParent());
            Emulicious.recentMasterSystemBIOSfiles.add(fc.getSelectedFile());
        }
    }

    static void showMasterEverdriveOSfileChooser(Component component)
    {
        JFileChooser fc = new JFileChooser(new File(Emulicious.properties.getProperty("MasterEverdriveOSdir")));
        fc.setAcceptAllFileFilterUsed(false);
        fc.addChoosableFileFilter(new FileFilter()
        {
            @Override
            public String getDescription()
            {
                return "Master Everdrive OSes (*.sms;*.mso)"; 
            }
            @Override
            public boolean accept(File f)
            {
                if (!f.getName().toLowerCase().endsWith(".sms")) 
                {
                    if (!f.getName().toLowerCase().endsWith(".mso"))
                    {
                        if (!f.isDirectory())
                        {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
        if (fc.showOpenDialog(component) == JFileChooser.APPROVE_OPTION)
        {
            Emulicious.properties.setProperty("MasterEverdriveOS", fc.getSelectedFile().getAbsolutePath());
            Emulicious.properties.setProperty("MasterEverdriveOSdir", fc.getSelectedFile().getParent());
            Emulicious.recentMasterEverdriveOSfiles.add(fc.getSelectedFile());
        }
    }

    static void showMasterEverdriveFontFileChooser(Component component)
    {
        JFileChooser fc = new JFileChooser(new File(Emulicious.properties.getProperty("MasterEverdriveFontDir")));
        fc.setAcceptAllFileFilterUsed(false);
        fc.addChoosableFileFilter(new FileFilter()
        {
            @Override
            public String getDescription()
            {
                return "1 bpp fonts (*.bin)"; 
            }
            @Override
            public boolean accept(File f)
            {
                if (!f.getName().toLowerCase().endsWith(".bin")) 
                {
                    if (!f.isDirectory())
                    {
                        return false;
                    }
                }
                return true;
            }
        });
        if (fc.showOpenDialog(component) == JFileChooser.APPROVE_OPTION)
        {
            Emulicious.properties.setProperty("MasterEverdriveFont", fc.getSelectedFile().getAbsolutePath());
            Emulicious.properties.setProperty("MasterEverdriveFontDir", fc.getSelectedFile().getParent());
            Emulicious.recentMasterEverdriveFontFiles.add(fc.getSelectedFile());
        }
    }

    static void showGameGearBIOSfileChooser(Component component)
    {
        JFileChooser fc = new JFileChooser(new File(Emulicious.properties.getProperty("GameGearBIOSdir")));
        fc.setAcceptAllFileFilterUsed(false);
        fc.addChoosableFileFilter(new FileFilter()
        {
            @Override
            public String getDescription()
            {
                return "Game Gear BIOSes (*.gg)"; 
            }
            @Override
            public boolean accept(File f)
            {
                if (!f.getName().toLowerCase().endsWith(".gg")) 
                {
                    if (!f.isDirectory())
                    {
                        return false;
                    }
                }
                return true;
            }
        });
        if (fc.showOpenDialog(component) == JFileChooser.APPROVE_OPTION)
        {
            Emulicious.properties.setProperty("GameGearBIOS", fc.getSelectedFile().getAbsolutePath());
            Emulicious.properties.setProperty("GameGearBIOSdir", fc.getSelectedFile().getParent());
            Emulicious.recentGameGearBIOSfiles.add(fc.getSelectedFile());
        }
    }

    static void showXTerminatorOSfileChooser(Component component)
    {
        JFileChooser fc = new JFileChooser(new File(Emulicious.properties.getProperty("XTerminatorOSdir")));
        fc.setAcceptAllFileFilterUsed(false);
        fc.addChoosableFileFilter(new FileFilter()
        {
            @Override
            public String getDescription()
            {
                return "X-Terminator OSes (*.gg)"; 
            }
            @Override
            public boolean accept(File f)
            {
                if (!f.getName().toLowerCase().endsWith(".gg")) 
                {
                    if (!f.isDirectory())
                    {
                        return false;
                    }
                }
                return true;
            }
        });
        if (fc.showOpenDialog(component) == JFileChooser.APPROVE_OPTION)
        {
            Emulicious.properties.setProperty("XTerminatorOS", fc.getSelectedFile().getAbsolutePath());
            Emulicious.properties.setProperty("XTerminatorOSdir", fc.getSelectedFile().getParent());
            Emulicious.recentXTerminatorOSfiles.add(fc.getSelectedFile());
        }
    }

    static void showGameBoyBootROMfileChooser(Component parent) {
        JFileChooser fileChooser = new JFileChooser(new File(properties.getProperty("GameBoyBootROMdir")));
        
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "Game Boy Boot ROMs (*.bin;*.gb)";
            }

            public boolean accept(File f) {
                if (f.getName().toLowerCase().endsWith(".bin") || f.getName().toLowerCase().endsWith(".gb") || f.isDirectory()) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            properties.setProperty("GameBoyBootROM", fileChooser.getSelectedFile().getAbsolutePath());
            properties.setProperty("GameBoyBootROMdir", fileChooser.getSelectedFile().getParent());
            recentGameBoyBootROMfiles.add(fileChooser.getSelectedFile());
        }
    }

    static void showGameBoyColorBootROMfileChooser(Component parent) {
        JFileChooser fileChooser = new JFileChooser(new File(properties.getProperty("GameBoyColorBootROMdir")));
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "Game Boy Color Boot ROMs (*.bin;*.gbc)";
            }

            public boolean accept(File f) {
                if (f.getName().toLowerCase().endsWith(".bin") || f.getName().toLowerCase().endsWith(".gbc") || f.isDirectory()) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            properties.setProperty("GameBoyColorBootROM", fileChooser.getSelectedFile().getAbsolutePath());
            properties.setProperty("GameBoyColorBootROMdir", fileChooser.getSelectedFile().getParent());
            recentGameBoyColorBootROMfiles.add(fileChooser.getSelectedFile());
        }
    }

    static void showMSXBIOSfileChooser(Component parent) {
        JFileChooser fileChooser = new JFileChooser(new File(properties.getProperty("MSXBIOSdir")));
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "MSX BIOSes (*.rom)";
            }

            public boolean accept(File f) {
                if (f.getName().toLowerCase().endsWith(".rom") || f.isDirectory()) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            properties.setProperty("MSXBIOS", fileChooser.getSelectedFile().getAbsolutePath());
            properties.setProperty("MSXBIOSdir", fileChooser.getSelectedFile().getParent());
            recentMSXBIOSfiles.add(fileChooser.getSelectedFile());
        }
    }

    static void showMSXDiskROMfileChooser(Component parent) {
        JFileChooser fileChooser = new JFileChooser(new File(properties.getProperty("MSXDiskROMdir")));
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "MSX Disk ROMs (*.rom)";
            }

            public boolean accept(File f) {
                if (f.getName().toLowerCase().endsWith(".rom") || f.isDirectory()) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            properties.setProperty("MSXDiskROM", fileChooser.getSelectedFile().getAbsolutePath());
            properties.setProperty("MSXDiskROMdir", fileChooser.getSelectedFile().getParent());
            recentMSXdiskROMfiles.add(fileChooser.getSelectedFile());
        }
    }

    /**
     * Disk B is a folder; it is also inserted at once into drive index 1 of a loaded MSX.
     */
    static void showMSXDiskBfileChooser(Component parent) {
        JFileChooser fileChooser = new JFileChooser(new File(properties.getProperty("MSXDiskBdir")));
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            properties.setProperty("MSXDiskB", fileChooser.getSelectedFile().getAbsolutePath());
            properties.setProperty("MSXDiskBdir", fileChooser.getSelectedFile().getParent());
            recentMSXdiskBfiles.add(fileChooser.getSelectedFile());
            EmulatableSystem system = getEmulatedSystem();
            if (getEmulatedSystem() instanceof MSX) {
                ((MSX) system).insertDisk(1, fileChooser.getSelectedFile().getAbsolutePath());
            }
        }
    }

    /**
     * Applies the chosen patch to the loaded ROM (see applyPatch) and remembers the folder.
     */
    private static void showPatchFileChooser(Component parent) {
        // Select patch file
        JFileChooser fileChooser = new JFileChooser(new File(properties.getProperty("PatchDir")));
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "IPS patches (*.ips)";
            }

            public boolean accept(File f) {
                if (f.getName().toLowerCase().endsWith(".ips") || f.isDirectory()) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            applyPatch(fileChooser.getSelectedFile());
            properties.setProperty("PatchDir", fileChooser.getSelectedFile().getParent());
        }
    }

    private static void showFileChooser(Component parent) {
        showFileChooser(parent, null);
    }

    /**
     * @return true if something was selected, false if chooser was cancelled
     */
    private static boolean showFileChooser(Component parent, final IPS patch) {
        // ROM chooser. With a patch given it is picking the ROM to patch: .ips files are not
        // offered, the last patched ROM is preselected and the result is opened with the patch.
        // Returns whether something was chosen.
        JFileChooser fileChooser = new JFileChooser(new File(properties.getProperty("RomDir")));
        final boolean defaultAll = patch == null;

        if (patch != null) {
            fileChooser.setDialogTitle("Select ROM to patch");
        }
        fileChooser.setAcceptAllFileFilterUsed(false);

        fileChooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "Gameboy Games (*.gb)";
            }

            public boolean accept(File f) {
                try {
                    // Zip files are accepted when one of their first ten entries has a matching
                    // extension. Each filter opens the archive for every file shown, and any error
                    // hides the file.
                    if (f.getName().toLowerCase().endsWith(".zip")) {
                        ZipFile zf;
                        zf = new ZipFile(f);
                        Enumeration entries = zf.entries();
                        for (int i = 0; i < 10; i++) {
                            if (!entries.hasMoreElements()) {
                                break;
                            }
                            if (((ZipEntry) entries.nextElement()).getName().toLowerCase().endsWith(".gb")) {
                                zf.close();
                                return true;
                            }
                        }
                        zf.close();
                        return false;
                    } else if (f.getName().toLowerCase().endsWith(".gb") || f.isDirectory()) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        });
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "Gameboy Color Games (*.gbc)";
            }

            public boolean accept(File f) {
                try {
                    if (f.getName().toLowerCase().endsWith(".zip")) {
                        ZipFile zf;
                        zf = new ZipFile(f);
                        Enumeration entries = zf.entries();
                        for (int i = 0; i < 10; i++) {
                            if (!entries.hasMoreElements()) {
                                break;
                            }
                            if (((ZipEntry) entries.nextElement()).getName().toLowerCase().endsWith(".gbc")) {
                                zf.close();
                                return true;
                            }
                        }
                        zf.close();
                        return false;
                    } else if (f.getName().toLowerCase().endsWith(".gbc") || f.isDirectory()) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        });
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "Master System Games (*.sms)";
            }

            public boolean accept(File f) {
                try {
                    if (f.getName().toLowerCase().endsWith(".zip")) {
                        ZipFile zf;
                        zf = new ZipFile(f);
                        Enumeration entries = zf.entries();
                        for (int i = 0; i < 10; i++) {
                            if (!entries.hasMoreElements()) {
                                break;
                            }
                            if (((ZipEntry) entries.nextElement()).getName().toLowerCase().endsWith(".sms")) {
                                zf.close();
                                return true;
                            }
                        }
                        zf.close();
                        return false;
                    } else if (f.getName().toLowerCase().endsWith(".sms") || f.isDirectory()) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        });
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "Game Gear Games (*.gg)";
            }

            public boolean accept(File f) {
                try {
                    if (f.getName().toLowerCase().endsWith(".zip")) {
                        ZipFile zf;
                        zf = new ZipFile(f);
                        Enumeration entries = zf.entries();
                        for (int i = 0; i < 10; i++) {
                            if (!entries.hasMoreElements()) {
                                break;
                            }
                            if (((ZipEntry) entries.nextElement()).getName().toLowerCase().endsWith(".gg")) {
                                zf.close();
                                return true;
                            }
                        }
                        zf.close();
                        return false;
                    } else if (f.getName().toLowerCase().endsWith(".gg") || f.isDirectory()) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        });
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "MSX Games (*.rom,*.dsk)";
            }

            public boolean accept(File f) {
                try {
                    if (f.getName().toLowerCase().endsWith(".zip")) {
                        ZipFile zf;
                        zf = new ZipFile(f);
                        Enumeration entries = zf.entries();
                        for (int i = 0; i < 10; i++) {
                            if (!entries.hasMoreElements()) {
                                break;
                            }
                            ZipEntry entry = (ZipEntry) entries.nextElement();
                            if (entry.getName().toLowerCase().endsWith(".rom") || entry.getName().toLowerCase().endsWith(".dsk")) {
                                zf.close();
                                return true;
                            }
                        }
                        zf.close();
                        return false;
                    } else if (f.getName().toLowerCase().endsWith(".rom") || f.getName().toLowerCase().endsWith(".dsk") || f.isDirectory()) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        });
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "ROM Patches (*.ips)";
            }

            public boolean accept(File f) {
                try {
                    if (f.getName().toLowerCase().endsWith(".zip")) {
                        ZipFile zf;
                        zf = new ZipFile(f);
                        Enumeration entries = zf.entries();
                        for (int i = 0; i < 10; i++) {
                            if (!entries.hasMoreElements()) {
                                break;
                            }
                            if (((ZipEntry) entries.nextElement()).getName().toLowerCase().endsWith(".ips")) {
                                zf.close();
                                return true;
                            }
                        }
                        zf.close();
                        return false;
                    } else if (f.getName().toLowerCase().endsWith(".ips") || f.isDirectory()) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // Set last so it is the selected filter; it combines all the extensions above and includes
        // .ips only when not choosing a ROM for a patch.
        fileChooser.setFileFilter(new FileFilter() {
            public String getDescription() {
                if (defaultAll) {
                    return "All supported Games (*.gb;*.gbc;*.sms;*.gg;*.sg;*.rom;*.dsk;*.ips)";
                } else {
                    return "All supported Games (*.gb;*.gbc;*.sms;*.gg;*.sg;*.rom;*.dsk)";
                }
            }

            public boolean accept(File f) {
                try {
                    if (f.getName().toLowerCase().endsWith(".zip")) {
                        ZipFile zf;
                        zf = new ZipFile(f);
                        Enumeration entries = zf.entries();
                        for (int i = 0; i < 10; i++) {
                            if (!entries.hasMoreElements()) {
                                break;
                            }
                            ZipEntry z = (ZipEntry) entries.nextElement();
                            if (z.getName().toLowerCase().endsWith(".gb")
                                    || z.getName().toLowerCase().endsWith(".gbc")
                                    || z.getName().toLowerCase().endsWith(".sms")
                                    || z.getName().toLowerCase().endsWith(".gg")
                                    || z.getName().toLowerCase().endsWith(".sg")
                                    || z.getName().toLowerCase().endsWith(".rom")
                                    || z.getName().toLowerCase().endsWith(".dsk")
                                    || (defaultAll && z.getName().toLowerCase().endsWith(".ips"))) {
                                zf.close();
                                return true;
                            }
                        }
                        zf.close();
                        return false;
                    } else if (f.getName().toLowerCase().endsWith(".gb")
                            || f.getName().toLowerCase().endsWith(".gbc")
                            || f.getName().toLowerCase().endsWith(".sms")
                            || f.getName().toLowerCase().endsWith(".gg")
                            || f.getName().toLowerCase().endsWith(".sg")
                            || f.getName().toLowerCase().endsWith(".rom")
                            || f.getName().toLowerCase().endsWith(".dsk")
                            || (defaultAll && f.getName().toLowerCase().endsWith(".ips"))
                            || f.isDirectory()) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        });
        if (patch != null) {
            String lastFile = properties.getProperty("LastPatchedROM");
            if (lastFile != null) {
                fileChooser.setSelectedFile(new File(lastFile));
            }
        }
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            openFile(fileChooser.getSelectedFile(), patch);
            if (patch != null) {
                properties.setProperty("LastPatchedROM", fileChooser.getSelectedFile().getAbsolutePath());
            }
            // RomDir is not moved to the folder of a patch file.
            if (!fileChooser.getSelectedFile().getName().toLowerCase().endsWith(".ips")) {
                properties.setProperty("RomDir", fileChooser.getSelectedFile().getParent());
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Load State chooser, only for the Game Boy and Master System families; for other machines
     * nothing is shown.
     */
    private static void showLoadFileChooser(Component parent) {
        final EmulatableSystem system = getEmulatedSystem();
        Pattern pattern = null;
        if (system instanceof GameBoy) {
            pattern = PATTERN_GB_SAVESTATE;
        } else if (system instanceof MasterSystem) {
            pattern = PATTERN_SMS_SAVESTATE;
        }
        if (pattern != null) {
            final Pattern pattern2 = pattern;
            JFileChooser fileChooser = new JFileChooser(new File(properties.getProperty("SaveStateDir")));
            fileChooser.setDialogTitle("Load State...");
            fileChooser.setAcceptAllFileFilterUsed(false);
            fileChooser.setFileFilter(new FileFilter() {
                public String getDescription() {
                    return "All supported SaveStates";
                }

                public boolean accept(File f) {
                    // Game Boy states may also be .bess files, which the name pattern does not
                    // cover.
                    if (system instanceof GameBoy && f.getName().toLowerCase().endsWith(".bess")) {
                        return true;
                    } else if (pattern2.matcher(f.getName().toLowerCase()).matches() || f.isDirectory()) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
                loadState(fileChooser.getSelectedFile());
                properties.setProperty("SaveStateDir", fileChooser.getSelectedFile().getParent());
            }
        }

    }

    /**
     * Save State chooser. It proposes the first unused name in the chooser's folder: "game.sn0",
     * "game.sn1", … for a Game Boy, "game.S00", "game.S01", … for a Master System.
     */
    private static void showSaveFileChooser(Component parent) {
        final EmulatableSystem system = getEmulatedSystem();
        Pattern pattern = null;
        if (system instanceof GameBoy) {
            pattern = PATTERN_GB_SAVESTATE;
        } else if (system instanceof MasterSystem) {
            pattern = PATTERN_SMS_SAVESTATE;
        }
        if (pattern != null) {
            final Pattern pattern2 = pattern;
            JFileChooser fileChooser = new FileChooser(new File(properties.getProperty("SaveStateDir")));
            fileChooser.setDialogTitle("Save State...");
            fileChooser.setAcceptAllFileFilterUsed(false);
            fileChooser.setFileFilter(new FileFilter() {
                public String getDescription() {
                    return "All supported SaveStates";
                }

                public boolean accept(File f) {
                    if (pattern2.matcher(f.getName().toLowerCase()).matches() || f.isDirectory()) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // The base name is the ROM name up to its last dot; for a zipped ROM that is the zip's
            // name.
            String filename = getROMfile().getName();
            String basename = filename.substring(0, filename.lastIndexOf('.'));
            if (system instanceof GameBoy) {
                basename += ".sn";
                File savestate = new File(fileChooser.getCurrentDirectory(), basename + "0");
                int number = 1;
                while (savestate.exists()) {
                    savestate = new File(savestate.getParentFile(), basename + number);
                    number++;
                }
                fileChooser.setSelectedFile(savestate);
            } else if (system instanceof MasterSystem) {
                basename += ".S";
                File savestate = new File(fileChooser.getCurrentDirectory(), basename + "00");
                int number = 1;
                while (savestate.exists()) {
                    savestate = new File(savestate.getParentFile(), basename + String.format("%02d", number));
                    number++;
                }
                fileChooser.setSelectedFile(savestate);
            }
            if (fileChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
                File savestate = fileChooser.getSelectedFile();
                // A typed name that is not a save-state name is used as a base name and given the
                // first free suffix, e.g. typing "boss" for a Game Boy writes "boss.sn0", or
                // "boss.sn1" if that exists.
                if (!pattern2.matcher(savestate.getName().toLowerCase()).matches()) {
                    String basename2 = savestate.getName();
                    if (system instanceof GameBoy) {
                        basename2 += ".sn";
                        savestate = new File(fileChooser.getCurrentDirectory(), basename2 + "0");
                        int number = 1;
                        while (savestate.exists()) {
                            savestate = new File(savestate.getParentFile(), basename2 + number);
                            number++;
                        }
                    } else if (system instanceof MasterSystem) {
                        basename2 += ".S";
                        savestate = new File(savestate.getParentFile(), basename2 + "00");
                        int number = 1;
                        while (savestate.exists()) {
                            savestate = new File(savestate.getParentFile(), basename2 + String.format("%02d", number));
                            number++;
                        }
                    }
                }
                saveState(savestate);
                properties.setProperty("SaveStateDir", fileChooser.getSelectedFile().getParent());
            }
        }
    }

    /**
     * Returns the file that holds the ROM. For a zip it truncates path itself at the first ".zip",
     * ignoring case, so "/r/pack.ZIP/game.gb" becomes "/r/pack.ZIP" for this and every later
     * caller; reopening it picks the first supported entry again.
     */
    public static File getROMfile() {
        if (path == null) {
            return null;
        }
        if (path.toLowerCase().contains(".zip")) {
            // cut off the entry path after the zip archive
            path = path.substring(0, path.toLowerCase().indexOf(".zip") + ".zip".length());
        }
        return new File(path);
    }

    /**
     * Starts a replay only on an MSX. The previous replay is closed first, and replayData is
     * assigned after playback is set up, so a parse error reported after this returns closes the
     * new replay.
     */
    private static void runReplay(Bk2ReplayData replay) throws IOException {
        if (getEmulatedSystem() instanceof MSX) {
            // Close the previous replay
            if (replayData != null) {
                replayData.close();
            }
            replayInputLog(replay.getMSXInputLog(), new ParseExceptionHandler() {
                public void handleParseException(ParseException e) {
                    try {
                        if (replayData != null) {
                            replayData.close();
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    JOptionPane.showMessageDialog(window, e.getMessage(), "Error parsing input log", JOptionPane.ERROR_MESSAGE);
                }
            });
            replayData = replay;
        }
    }

    /**
     * Resets the machine and plugs a replay keyboard into port 0. Called on the runner thread, the
     * work is posted to the Swing thread instead, because reset calls stop, which throws on the
     * runner thread.
     */
    public static void replayInputLog(final InputLog inputLog, final ParseExceptionHandler parseExceptionHandler) {
        if (getEmulatedSystem() instanceof MSX && inputLog instanceof MSXInputLog) {
            Runnable command = new Runnable() {
                public void run() {
                    // Reset
                    reset();
                    // Set input log
                    getEmulatedSystem().plugInInputDevice(0, new MSXReplayKeyboard((MSXInputLog) inputLog, keyInputProvider, parseExceptionHandler));
                }
            };
            if (Thread.currentThread() == runnerThread) {
                SwingUtilities.invokeLater(command);
            } else {
                command.run();
            }
        }

    }

    /**
     * The Master System check compares the exact class name, so other classes get the generic
     * text; the Game Boy check uses instanceof, so subclasses share the Game Boy arrays.
     */
    public static String getErrorBreakpointLabel(EmulatableSystem system, int i) {
        if ("MasterSystem".equals(system.getClass().getSimpleName())) {
            return MASTER_SYSTEM_ERROR_LABELS[i];
        } else if (system instanceof GameBoy) {
            return GAME_BOY_ERROR_LABELS[i];
        } else {
            return "Error Breakpoint hit";
        }
    }

    /**
     * Same choice as getErrorBreakpointLabel, made for the loaded machine.
     */
    public static String getErrorMessage(int i) {
        final EmulatableSystem system = getEmulatedSystem();

        if ("MasterSystem".equals(system.getClass().getSimpleName())) {
            return MASTER_SYSTEM_ERROR_MESSAGES[i];
        } else if (system instanceof GameBoy) {
            return GAME_BOY_ERROR_MESSAGES[i];
        } else {
            return "Error Breakpoint hit";
        }
    }

	public static void updateTitle() {
		SwingUtilities.invokeLater(updateTitle);
	}

	/**
	 * Restarts the machine from scratch: stop, refill memory per the Uninitialized Memory setting,
	 * reset, start. Emulation runs afterwards even if it was paused.
	 */
	static void reset() {
		if (system != null) {
			stop();
			system.uninitializeMemory(
					properties.getInt("UninitializedMemory"));
			system.reset();
			start();
		}
	}

	/**
	 * Halts the runner and waits for it to end. Joining from the runner itself could never finish,
	 * hence the exception. The interrupt cuts short a park in the timing wait, and join is
	 * repeated because an interrupt of the calling thread ends it early.
	 */
	private static void stop() {
		if (Thread.currentThread() == runnerThread) {
			throw new UnsupportedOperationException("Cannot stop runnerThread from itself");
		}
		Z80Disassembler.abort();
		running = false;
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

	/**
	 * Starts the runner unless one is alive. A running frame stepper is told to finish and joined
	 * first, so only one thread executes the machine; the spin at the end makes isRunning true on
	 * return.
	 */
	private static void start() {
		if (runnerThread != null) {
			return;
		}
		// Backdated by one second so a title drawn right away computes about 100%.
		updateTitle.start = System.nanoTime() - 1000 * 1000 * 1000;
		SwingUtilities.invokeLater(updateTitle);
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
		while (!running) {
			Thread.yield();
		}
	}

	/**
	 * Pauses when running; resumes only when a machine is loaded.
	 */
	private static void togglePause() {
		if (running) {
			stop();
		} else {
			if (system != null) {
				start();
			}
		}
	}

	private static void runFrame() {
		// Single frames are only stepped while the runner is stopped. The frame runner thread is
		// created on first use, which runs the first frame, and then woken once per later call
		// through frameRunnerAdvance.
		if (runnerThread != null) {
			return;
		}
		if (frameRunnerThread == null) {
			// Cleared before the thread starts, so after its first frame the stepper waits for the
			// next runFrame call.
			frameRunnerAdvance = false;
			frameRunnerThread = new Thread(frameRunner, "Emulicious Frame Runner");
			frameRunnerThread.start();
		} else {
			synchronized (frameRunner) {
				frameRunnerAdvance = true;
				frameRunner.notify();
			}
		}
	}

	public static boolean isRunning() {
		return running;
	}

	/**
	 * Name of the property listing the registers shown for the loaded machine; null with no
	 * machine.
	 */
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

	/**
	 * Dialects offered per machine. The position in this array is the index stored per machine by
	 * saveAssemblerDialectSelection, so reordering changes saved choices.
	 */
	public static AssemblerDialect[] getAssemblerDialects() {
		EmulatableSystem emulatedSystem = getEmulatedSystem();
		if (emulatedSystem instanceof MSX) {
			return new AssemblerDialect[] {SjasmMsxDialect.getInstance()};
		} else if (emulatedSystem instanceof GameBoy || emulatedSystem == null && Z80Disassembler.getInstance() instanceof LR35902Disassembler) {
			// With no system running (-disassemble), the Game Boy disassembler picks the Game Boy dialects.
			return new AssemblerDialect[] {RgbdsDialect.getInstance(), WlaGbDialect.getInstance()};
		} else if (emulatedSystem instanceof MasterSystem) {
			return new AssemblerDialect[] {WlaSmsDialect.getInstance(), SjasmSmsDialect.getInstance()};
		} else {
			return new AssemblerDialect[] {};
		}
	}

	public static AssemblerDialect getSelectedAssemblerDialect() {
		// Falls back to the first Master System dialect when the stored index is not below the
		// array length, e.g. an MSX with 1 stored: indexOfSelectedAssemblerDialect keeps 1 because
		// it resets only values above the length, and 1 < 1 fails here.
		AssemblerDialect[] assemblerDialects = getAssemblerDialects();
		int indexOfSelectedAssemblerDialect = indexOfSelectedAssemblerDialect();
		return indexOfSelectedAssemblerDialect < assemblerDialects.length ? assemblerDialects[indexOfSelectedAssemblerDialect] : WlaSmsDialect.getInstance();
	}

	public static int indexOfSelectedAssemblerDialect() {
		AssemblerDialect[] assemblerDialects = getAssemblerDialects();
		EmulatableSystem emulatedSystem = getEmulatedSystem();
		// Stored per machine class, e.g. DisassemblerDialectGameBoy; 0 without a machine or
		// without a stored value.
		int dialectIndex = emulatedSystem != null ? properties.getInt("DisassemblerDialect" + emulatedSystem.getClass().getSimpleName(), 0) : 0;
		if (dialectIndex > assemblerDialects.length) {
			dialectIndex = 0;
		}
		return dialectIndex;
	}

	/**
	 * Requires a loaded machine, whose class names the key.
	 */
	public static void saveAssemblerDialectSelection(int dialectIndex) {
		properties.setProperty("DisassemblerDialect" + getEmulatedSystem().getClass().getSimpleName(), Integer.toString(dialectIndex));
	}

	public static File getHighlightersDir() {
		return new File(getHomeDirectory(), "Highlighters");
	}

	/**
	 * Highlighter chosen for the loaded machine and dialect, stored as
	 * Highlighter<index><SimpleName>, e.g. Highlighter0GameBoy. A missing or vanished file falls
	 * back to the machine's default file; null when the highlighters folder does not exist.
	 */
	public static File getSelectedHighlighter() {
		File highlightersDir = getHighlightersDir();
		if (!highlightersDir.isDirectory()) {
			return null;
		}
		int index = Math.max(0, indexOfSelectedAssemblerDialect());
		String property = properties.getProperty("Highlighter" + index + getEmulatedSystem().getClass().getSimpleName());
		File file = property != null ? new File(highlightersDir, property) : null;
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

	/**
	 * Stores the file's name, not its path, under the key getSelectedHighlighter reads.
	 */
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

	/**
	 * Applies the configurable key strokes to menu items and debugger actions. With an MSX loaded
	 * the tool and graphics strokes are left alone, because createMSX cleared those accelerators;
	 * Reset and Reload ROM are always updated.
	 */
	public static void updateKeys() {
		EmulatableSystem emulatedSystem = getEmulatedSystem();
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
		// The stroke currently used as accelerator is first unbound from the debugger, so a
		// changed key does not stay bound there. Mode 0 leaves the menu accelerator as it was.
		Debugger.removeAction(item.getAccelerator());
		KeyStroke keyStroke = keySettings.getKeyStroke(name);
		// Throws if the When property is missing or not numeric; loadDefaultKeySettings provides
		// one for every name updateKeys passes.
		int when = Integer.parseInt(properties.getProperty("Keys" + name + "When"));
		if (when == 1 || when == 2) {
			item.setAccelerator(keyStroke);
		}
		if (when == 0 || when == 2) {
			Debugger.addAction(name, keyStroke, item.getAction());
		}
	}

	/**
	 * Unbinds a stroke from the frame's window-wide bindings, removing its action entry first
	 * while the input map still knows the action key.
	 */
	public static void removeAction(KeyStroke stroke) {
		if (window != null && stroke != null) {
			InputMap inputMap = window.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			Object action = inputMap.get(stroke);
			window.getRootPane().getActionMap().remove(action);
			inputMap.remove(stroke);
		}
	}

	/**
	 * Binds stroke to action for the whole frame under name; missing arguments or a missing frame
	 * are ignored.
	 */
	public static void addAction(String name, KeyStroke stroke, Action action) {
		if (window != null && name != null && stroke != null && action != null) {
			window.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, name);
			window.getRootPane().getActionMap().put(name, action);
		}
	}

	/**
	 * Default key strokes, registered with mode 1 (menu accelerator only) except Reset and Reload
	 * ROM, which use mode 2 and so are also bound in the debugger.
	 */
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

	/**
	 * Menu category of each configurable key name.
	 */
	public static Map<String, String> getKeyCategories() {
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

	/**
	 * Unwraps one decorator layer to reach the emulated machine; returns system itself otherwise,
	 * and null with nothing loaded.
	 */
	static EmulatableSystem getEmulatedSystem() {
		if (system instanceof DebuggableSystemDecorator) {
			return ((DebuggableSystemDecorator) system).getDecoratedSystem();
		}
		return system;
	}

	/**
	 * Resolves the provider selections from properties. Each property holds a gamepad number n, or
	 * nothing (-1) for keyboard and mouse, and maps to provider n+1; a gamepad that is no longer
	 * present falls back to index 0. Stick thresholds are applied for the pads of the loaded
	 * machine family.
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

	/**
	 * Applies the stick threshold only when a gamepad is selected; the percentage defaults to 25
	 * and is passed as 0.25.
	 */
	private static void updateThreshold(String name) {
		int threshold = properties.getInt(name, -1);
		if (threshold >= 0) {
			JInputHandler.setThreshold(threshold, properties.getInt(name + "Threshold", 25) / 100f);
		}
	}

	static void updateDmgColors() {
		GBDisplayWindow.setDmgColors(parseDmgColorsProperty());
	}

	/**
	 * Parses GameBoyDmgColors: exactly four space-separated colors, each converted by
	 * StyleSheet.stringToColor. Any other count or a parse error yields null, which is passed on
	 * to the display unchanged.
	 */
	private static int[] parseDmgColorsProperty() {
		try {
			String property = properties.getProperty("GameBoyDmgColors");
			if (property == null) {
				return null;
			}
			String[] parts = property.split(" ");
			if (parts.length != 4) {
				return null;
			}
			StyleSheet sheet = new StyleSheet();
			int[] colors = new int[parts.length];
			for (int i = 0; i < colors.length; i++) {
				// Masked to drop the alpha byte that getRGB includes, e.g. opaque white 0xFFFFFFFF
				// becomes 0xFFFFFF.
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

	/**
	 * Parses GameBoyCgbColorCorrection as space-separated integers of any count; absent or
	 * malformed text yields the default table.
	 */
	private static int[] parseCgbColorCorrectionProperty() {
		try {
			String property = properties.getProperty("GameBoyCgbColorCorrection");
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

	/**
	 * Maps a gamepad number to its provider: -1 (unset) gives index 0, the keyboard; n gives n+1
	 * when that exists, else the keyboard.
	 */
	private static ButtonInputProvider getButtonInputProviderByProperty(String name) {
		int index = properties.getInt(name, -1);
		if (index + 1 < buttonInputProviders.length) {
			return buttonInputProviders[index + 1];
		} else {
			return buttonInputProviders[0];
		}
	}

	/**
	 * Same mapping for pointer providers; both provider arrays have the same length.
	 */
	private static PointerInputProvider getPointerInputProviderByProperty(String name) {
		int index = properties.getInt(name, -1);
		if (index + 1 < buttonInputProviders.length) {
			return pointerInputProviders[index + 1];
		} else {
			return pointerInputProviders[0];
		}
	}

	/**
	 * Plugs the devices chosen for ports A and B into a Master System-family machine; other
	 * machines keep the devices they were built with.
	 */
	private static void updateInputDevices() {
		if (getEmulatedSystem() instanceof MasterSystem) {
			system.plugInInputDevice(0, createSMSInputDevice(0, properties.getInt("SMSInputDeviceA")));
			system.plugInInputDevice(1, createSMSInputDevice(1, properties.getInt("SMSInputDeviceB")));
		}
	}

	/**
	 * Copy of every provider's two button rows for the input dialog, indexed like
	 * buttonInputProviders.
	 */
	private static int[][][] getButtonMaps() {
		int[][][] buttonMaps = new int[buttonInputProviders.length][2][];
		for (int i = 0; i < buttonMaps.length; i++) {
			for (int buttonIndex = 0; buttonIndex < buttonMaps[i].length; buttonIndex++) {
				buttonMaps[i][buttonIndex] = buttonInputProviders[i].getButtonMap(buttonIndex);
			}
		}
		return buttonMaps;
	}

	/**
	 * Boots a cartridge run as an external process named by SMSCartridgeProcess in a new Master
	 * System, following openFile's teardown and startup steps in a shorter form.
	 */
	private static void openStdioSMSCartridge() {
		if (properties.getProperty("SMSCartridgeProcess") == null) {
			System.err.println("SMSCartridgeProcess not set.");
			return;
		}
		// path becomes the command line, so getROMfile and slot file names are derived from it.
		path = properties.getProperty("SMSCartridgeProcess");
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
				if (Boolean.parseBoolean(properties.getProperty("SaveStateOnExit"))) {
					saveState(99);
				}
			}
			Z80Disassembler.cleanUp();
			// The command is split on single spaces, so its parts cannot contain spaces.
			ProcessBuilder builder = new ProcessBuilder(properties.getProperty("SMSCartridgeProcess").split(" "));
			cartridge = new StdioSMSCartridge(builder.start());
			System.out.println("SMSCartridgeProcess inserted.");
			createMasterSystem();
			window.pack();
			if (Boolean.parseBoolean(properties.getProperty("Fullscreen")) != isFullscreen()) {
				toggleFullscreen();
			}
			system.uninitializeMemory(
					properties.getInt("UninitializedMemory"));
			system.insertCartridge(cartridge);
			// External cartridges never show the Network menu.
			menuOptions.remove(menuNetwork);
			menuState.setEnabled(canSaveState());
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

	/**
	 * Plugs an external-process input device into port B (index 1) of the loaded machine.
	 */
	private static void plugInStdioSMSInputDevice() {
		if (properties.getProperty("SMSInputDeviceProcess") == null) {
			System.err.println("SMSInputDeviceProcess not set.");
			return;
		}
		try {
			ProcessBuilder builder = new ProcessBuilder(properties.getProperty("SMSInputDeviceProcess").split(" "));
			system.plugInInputDevice(1, new StdioSMSInputDevice(1, builder.start()));
			System.out.println("SMSInputDeviceProcess plugged into port 1.");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Inserts a card image into a loaded Master System; the chooser uses the same zip check as the
	 * ROM chooser.
	 */
	private static void insertSMScard() {
		EmulatableSystem emulatedSystem = getEmulatedSystem();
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
					// The card image is opened as an SMS cartridge without a patch.
					masterSystem.insertCard(new SMSCartridge(chooser.getSelectedFile().getAbsolutePath(), null));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Convenience overloads. The two booleans are passed on by position, the first to reopenTools
	 * and the second deciding whether the debugger opens, and watching defaults to
	 * ReloadRomFileOnChange.
	 */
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
		openFile(file, ips, skipSaveState, skipTools, Boolean.parseBoolean(properties.getProperty("ReloadRomFileOnChange")));
	}

	/**
	 * Loads a ROM, disk, zip or IPS patch and starts it. For a patch it finds or asks for the ROM
	 * and reopens that ROM with the patch; for anything else it stops and tears down the current
	 * machine, builds cartridge and machine for the System setting, wires display and tools, and
	 * starts the runner. Failures show a dialog; once teardown has happened, system stays null.
	 */
	static void openFile(File file, IPS ips, boolean paused, boolean memoryEditor, boolean romFileChangeWatcher)
	{
		if(file == null)
		{
			return;
		}
		
		// The watcher is dropped when watching is off or it watches a different File object; a
		// reload passes a new File from getROMfile, so the watcher is replaced each time.
		if(!romFileChangeWatcher || Emulicious.romFileChangeWatcher != null && file != Emulicious.romFileChangeWatcher.getFile())
		{
			removeRomFileChangeWatcher();
		}

		if(file.getName().toLowerCase().endsWith(".ips"))
		{
			// apply patch
			try
			{
				// A ROM already known for this patch name is reopened with the patch, skipping the
				// chooser.
				File romFile = patchROMs.get(file.getName());
				
				if(romFile != null)
				{
					// That nested open skips tools, the recent entry, state loading and start
					// because ips is set; this branch does them below.
					openFile(romFile, new IPS(file), paused, memoryEditor);
				}
				else if(showFileChooser(window, new IPS(file)))
				{
					// Otherwise the user picks the ROM, which opens it patched; getROMfile then
					// names that ROM and it is remembered for this patch name.
					patchROMs.put(file.getName(), getROMfile());
				}
				
				// path now points at the patch, so Reload ROM and the change watcher re-enter this
				// branch.
				path = file.getAbsolutePath();
				
				if(Boolean.parseBoolean(properties.getProperty("ReopenTools")))
				{
					reopenTools(paused);			
				}
				
				if(memoryEditor)
				{
					openDebugger(true);
				}

				recentFiles.add(file);

				if(Boolean.parseBoolean(properties.getProperty("LoadMostRecentStateAutomatically")))
				{
					loadMostRecentState();
				}
				
				if(romFileChangeWatcher)
				{
					createRomFileChangeWatcher();						
				}

				start();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// Stopped before anything else, so the runner no longer touches the old machine.
			stop();

			path = file.getAbsolutePath();

			try
			{
				// pick the first supported entry from the zip file
				if(path.toLowerCase().endsWith(".zip"))
				{
					// Uses the first entry with a supported extension, in archive order, and
					// appends it to the zip path with a separator, e.g. "pack.zip/game.sms";
					// getROMfile later cuts it off again.
					ZipFile zipFile = new ZipFile(path);
					Enumeration<? extends ZipEntry> zipEnumeration = zipFile.entries();

					while(zipEnumeration.hasMoreElements())
					{
						ZipEntry zipEntry = zipEnumeration.nextElement();

						if(zipEntry.getName().toLowerCase().endsWith(".gb") ||
						   zipEntry.getName().toLowerCase().endsWith(".gbc") ||
						   zipEntry.getName().toLowerCase().endsWith(".sms") ||
						   zipEntry.getName().toLowerCase().endsWith(".gg") ||
						   zipEntry.getName().toLowerCase().endsWith(".sg") ||
						   zipEntry.getName().toLowerCase().endsWith(".rom") ||
						   zipEntry.getName().toLowerCase().endsWith(".dsk") ||
						   zipEntry.getName().toLowerCase().endsWith(".ips"))
						{
							path += File.separatorChar + zipEntry.getName();
							break;
						}
					}

					zipFile.close();
					
					// .IPS patch
					if(path.toLowerCase().endsWith(".ips"))
					{
						// A patch inside a zip goes through the patch branch, and the zip itself
						// becomes the recent entry.
						openFile(new File(path));
						recentFiles.add(file);
						return;
					}
					
					// No supported entry was found, so path still ends with .zip.
					if(path.toLowerCase().endsWith(".zip"))
					{
						throw new IOException("Failed to load from zip file.");
					}
				}

				// De-initialize old emulated system.
				if(sound != null)
				{
					sound.setSoundEnabled(false);
				}
				
				network.setSerialTransferListener(null);

				// A new machine starts with no undo history.
				savestateBackup = null;
				savestateUndone = false;
				
				// Captured before system is cleared below, because systemUpdated needs to
				// know what the previous system was.
				boolean disassembler = system instanceof SystemDebugger;

				// Teardown of the old machine: tracer off, shutdown, optional autosave to slot 99,
				// disassembler state cleared and MSX accelerator changes undone.
				if(system != null)
				{
					MemoryTracer.setEnabled(false);
				
					system.shutdown();
					
					if(Boolean.parseBoolean(properties.getProperty("SaveStateOnExit")))
					{
						saveState(99);
					}

					Z80Disassembler.cleanUp();

					restoreMenuAccelerators();
				}

				// Cleared before the new machine is built, so a failure below leaves system null
				// rather than the shut-down machine.
				system = null;
				
				// AUTOMATIC decides by extension: .rom is an MSX cartridge, .dsk an MSX disk,
				// .gb/.gbc a Game Boy cartridge; anything else is a Master System or Game Gear
				// cartridge, wrapped in MasterEverdrive or GGXTerminator only when that wrapper's
				// OS file exists and its enable flag is set.
				switch(EmulationSystem.valueOf(properties.getProperty("System")))
				{
					case AUTOMATIC :
						
						if(path.toLowerCase().endsWith(".rom"))
						{
							cartridge = new MSXCartridge(path, ips);
						}
						else if(path.toLowerCase().endsWith(".dsk"))
						{
							cartridge = new MSXDisk(path, ips);
						}
						else if(path.toLowerCase().endsWith(".gb") || path.toLowerCase().endsWith(".gbc"))
						{
							cartridge = new GBCartridge(path, ips);
						}
						else if(!canEnableMasterEverdrive() && !canEnableXTerminator())
						{
							// Neither OS file exists, so the plain cartridge is used without
							// looking at the enable flags.
							cartridge = new SMSCartridge(path, ips);
						}
						else if(canEnableMasterEverdrive() && ((path.toLowerCase().endsWith(".gg") && Boolean.parseBoolean(properties.getProperty("EverdriveGGenabled"))) || (!path.toLowerCase().endsWith(".gg") && Boolean.parseBoolean(properties.getProperty("MasterEverdriveEnabled")))))
						{
							// MasterEverdrive wins over GGXTerminator when both could apply; .gg
							// files need EverdriveGGenabled, others MasterEverdriveEnabled.
							// Example: "x.gg" with both OS files and all flags set gets
							// MasterEverdrive in Game Gear mode.
							cartridge = new MasterEverdrive(properties.getProperty("MasterEverdriveOS"), properties.getProperty("MasterEverdriveFont"), path, recentFiles, ips, path.toLowerCase().endsWith(".gg"));
						}
						else if(canEnableXTerminator() && path.toLowerCase().endsWith(".gg") && Boolean.parseBoolean(properties.getProperty("XTerminatorGGenabled")))
						{
							// GGXTerminator receives the console-buttons provider.
							cartridge = new GGXTerminator(properties.getProperty("XTerminatorOS"), path, ips, smsButtonInputProviders[2]);
						}
						else
						{
							cartridge = new SMSCartridge(path, ips);
						}
						
						// .gg files get a GameGear, in Master System mode when the name contains
						// "[S]"; any other plain cartridge here gets a MasterSystem.
						if(cartridge instanceof SMSCartridge)
						{
							if(path.toLowerCase().endsWith(".gg"))
							{
								createGameGear(path.contains("[S]"));
							}
							else
							{
								createMasterSystem();
							}
						}
						else if(cartridge instanceof GBCartridge)
						{
							// use the Game Boy unless the ROM or the settings ask for the Game Boy Color
							if(!path.toLowerCase().endsWith(".gbc") && ((GBCartridge)cartridge).isDMGSupported() && !Boolean.parseBoolean(properties.getProperty("GameBoyPreferGameBoyColor")) && !path.toLowerCase().contains("-cgb"))
							{
								// A Game Boy is used only when the name is not .gbc, the cartridge
								// supports the original model, Prefer Game Boy Color is off and
								// the path has no "-cgb"; e.g. "game.gb" runs on a GameBoy,
								// "demo-cgb.gb" on a GameBoyColor.
								createGameBoy();
							}
							else
							{
								createGameBoyColor();
							}
						}
						else if(cartridge instanceof MSXCartridge)
						{
							createMSX();
						}

						break;

					case GAME_BOY :
						
						cartridge = new GBCartridge(path, ips);
						createGameBoy();
						break;

					case GAME_BOY_COLOR :

						cartridge = new GBCartridge(path, ips);
						createGameBoyColor();
						break;
					
					case MASTER_SYSTEM:

						// Forced Master System: MasterEverdrive only with MasterEverdriveEnabled
						// and its OS file; GGXTerminator is not considered.
						if(Boolean.parseBoolean(properties.getProperty("MasterEverdriveEnabled")) && canEnableMasterEverdrive())
						{
							cartridge = new MasterEverdrive(properties.getProperty("MasterEverdriveOS"), properties.getProperty("MasterEverdriveFont"), path, recentFiles, ips, false);
						}
						else
						{
							cartridge = new SMSCartridge(path, ips);
						}

						createMasterSystem();
						break;

					case GAME_GEAR:
							
						// Forced Game Gear: MasterEverdrive first, then GGXTerminator, then the
						// plain cartridge, each wrapper needing its flag and its OS file.
						if(Boolean.parseBoolean(properties.getProperty("EverdriveGGenabled")) && canEnableMasterEverdrive())
						{
							cartridge = new MasterEverdrive(properties.getProperty("MasterEverdriveOS"), properties.getProperty("MasterEverdriveFont"), path, recentFiles, ips, true);
						}
						else if(Boolean.parseBoolean(properties.getProperty("XTerminatorGGenabled")) && canEnableXTerminator())
						{
							cartridge = new GGXTerminator(properties.getProperty("XTerminatorOS"), path, ips, smsButtonInputProviders[2]);
						}
						else
						{
							cartridge = new SMSCartridge(path, ips);
						}
						
						// A forced Game Gear runs in Master System mode for .sms files or names
						// containing "[S]".
						createGameGear(path.contains("[S]") || path.toLowerCase().endsWith(".sms"));
						break;

					case MSX:

						// Forced MSX: .dsk is a disk, anything else a cartridge.
						if(path.toLowerCase().endsWith(".dsk"))
						{
							cartridge = new MSXDisk(path, ips);
						}
						else
						{
							cartridge = new MSXCartridge(path, ips);
						}
						
						createMSX();
						
						break;
				}

				// The aspect ratio is set for the new machine before pack sizes the frame to it.
				updatePixelAspectRatio();

				window.pack();

				if(Boolean.parseBoolean(properties.getProperty("Fullscreen")) != isFullscreen())
				{
					toggleFullscreen();
				}

				// Memory is filled before the cartridge goes in, the same order reset uses.
				system.uninitializeMemory(properties.getInt("UninitializedMemory"));
				system.insertCartridge(cartridge);

				// Reattaches the debugger when the old machine had one, as captured above.
				systemUpdated(disassembler);

				if(cartridge instanceof GBCartridge)
				{
					// The Network menu appears only for Game Boy cartridges, at position 3 of
					// Options.
					menuOptions.add(menuNetwork, 3);
				}
				else
				{
					menuOptions.remove(menuNetwork);
				}
				
				// State menu availability follows the new machine.
				menuState.setEnabled(canSaveState());
				
				// When opened for a patch, the patch branch of the caller finishes the remaining
				// steps.
				if(ips == null)
				{
					if(Boolean.parseBoolean(properties.getProperty("ReopenTools")))
					{
						reopenTools(paused);
					}
					
					if(memoryEditor)
					{
						openDebugger(true);
					}

					// Added only after a successful load, so files that fail to open do not enter
					// the list.
					recentFiles.add(file);

					if(Boolean.parseBoolean(properties.getProperty("LoadMostRecentStateAutomatically")))
					{
						loadMostRecentState();
					}
					
					// Created after path is final, since the watcher follows getROMfile.
					if(romFileChangeWatcher)
					{
						createRomFileChangeWatcher();						
					}
					
					start();
				}
			}
			catch(FileNotFoundException e)
			{
				window.setTitle(TITLE);
				JOptionPane.showMessageDialog(window, "Failed to open the file: " + e.getMessage(), "Error opening file", JOptionPane.ERROR_MESSAGE);
			}
			catch(IOException e)
			{
				window.setTitle(TITLE);
				JOptionPane.showMessageDialog(window, "An error occured while opening the file: " + e.getMessage(), "Error opening file", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private static boolean canReloadROM()
	{
		if(getROMfile() != null && getROMfile().exists())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * A reload is a full openFile of the same file, which rebuilds the machine, so settings that
	 * need a reload take effect.
	 */
	private static void reloadROM()
	{
		if(canReloadROM())
		{
			openFile(getROMfile());
		}
	}

	/**
	 * Stops and discards the current machine without loading another, following openFile's
	 * teardown and also closing the tools, then clears the display; the title reset is posted to
	 * the Swing thread.
	 */
	public static void unloadROM()
	{
		removeRomFileChangeWatcher();
		
		stop();

		path = null;
		// De-initialize old emulated system.
		if(sound != null)
		{
			sound.setSoundEnabled(false);
		}

		network.setSerialTransferListener(null);

		savestateBackup = null;
		savestateUndone = false;

		if(system != null)
		{
			MemoryTracer.setEnabled(false);
			
			closeTools();

			system.shutdown();

			if(Boolean.parseBoolean(properties.getProperty("SaveStateOnExit")))
			{
				saveState(99);
			}

			Z80Disassembler.cleanUp();

			restoreMenuAccelerators();
		}

		// Both cleared, so getEmulatedSystem returns null and the can* checks disable the tools.
		system = null;
		cartridge = null;

		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				Emulicious.window.setTitle(TITLE);
			}
		});

		menuOptions.remove(menuNetwork);
		menuState.setEnabled(canSaveState());
		displayWindow.clear();
	}

	/**
	 * Starts polling the current ROM file (interval argument 1000) and reloads on change; does
	 * nothing while a watcher is already active.
	 */
	private static void createRomFileChangeWatcher()
	{
		if(romFileChangeWatcher == null)
		{
			romFileChangeWatcher = new FileChangeWatcher(getROMfile());
			romFileChangeWatcher.startWatching(1000, new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Skipped while the file is absent, so a change that removes the file does not
					// trigger a reload.
					if(getROMfile().exists())
					{
						reloadROM();
					}
				}
			});		
		}		
	}

	private static void removeRomFileChangeWatcher()
	{
		if(romFileChangeWatcher != null)
		{
			romFileChangeWatcher.stopWatching();
			romFileChangeWatcher = null;		
		}
	}

	/**
	 * The MasterEverdrive and GGXTerminator wrappers are usable only when their OS file path is
	 * set and exists.
	 */
	static boolean canEnableMasterEverdrive()
	{
		if(properties.getProperty("MasterEverdriveOS") != null && new File(properties.getProperty("MasterEverdriveOS")).exists())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	static boolean canEnableXTerminator()
	{
		if(properties.getProperty("XTerminatorOS") != null && new File(properties.getProperty("XTerminatorOS")).exists())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Creates and registers the global sound output for the Master System family (sample size 1
	 * for a Master System, 2 for a Game Gear), applying mute, volume and audio sync from the
	 * current settings.
	 */
	private static SMSSoundOutput createSMSSoundOutput(int sampleSize)
	{
		// Sample rate and buffer length come from the settings, with 44100 and 60 passed as
		// fallbacks.
		sound = new SMSSoundOutput(properties.getInt("SoundSampleRate", 44100), properties.getInt("SoundBufferMillis", 60), sampleSize);
		sound.setSoundEnabled(!soundMuted);
		sound.setVolume(properties.getInt("Volume"));
		sound.setAudioSync(audioSync);

		SoundViewer.setSoundOutput(sound);
		
		return (SMSSoundOutput)sound;
	}

	/**
	 * Builds the Master System-family display around displayWindow, routes memory editor writes to
	 * it and makes it the renderer of all four viewers.
	 */
	private static SMSDisplayWindow createSMSDisplayWindow()
	{
		final SMSDisplayWindow smsDisplayWindow = new SMSDisplayWindow(displayWindow, properties.getInt("GGOffscreenArea"), Boolean.parseBoolean(properties.getProperty("SMSHideBorders")), Boolean.parseBoolean(properties.getProperty("EmulateVDPconstraints")));

		MemoryEditor.removeOutputListener(memoryEditorListener);
		MemoryEditor.addOutputListener(memoryEditorListener = new OutputListener()
		{
			@Override
			public void outputAvailable(int outputType, int address, int value)
			{
				// Output type 2 marks the pattern at address >> 2, e.g. address 0x1234 marks
				// 0x48D; type 4 refreshes one palette entry, whose index is address >> 1 with a
				// GGVDP and the address itself otherwise.
				if(outputType == 2)
				{
					smsDisplayWindow.makePatternDirty(address >> 2);
				}
				else if(outputType == 4)
				{
					// update the colors using this palette entry
					smsDisplayWindow.updateColor(smsDisplayWindow.getVDP() instanceof GGVDP ? address >> 1 : address);
				}
			}
		});

		TilemapViewer.setTilemapRenderer(smsDisplayWindow);
		TileViewer.setTilesetRenderer(smsDisplayWindow);
		SpriteViewer.setSpriteRenderer(smsDisplayWindow);
		PaletteViewer.setPaletteRenderer(smsDisplayWindow);
		
		return smsDisplayWindow;
	}

	private static MSXSoundOutput createMSXSoundOutput()
	{
		sound = new MSXSoundOutput(properties.getInt("SoundSampleRate", 44100), properties.getInt("SoundBufferMillis", 60));
		sound.setSoundEnabled(!soundMuted);
		sound.setVolume(properties.getInt("Volume"));
		sound.setAudioSync(audioSync);

		SoundViewer.setSoundOutput(sound);

		return (MSXSoundOutput)sound;
	}

	/**
	 * Builds the MSX display, clears any light phasers registered on displayWindow, and registers
	 * it like the Master System display, with palette index address >> 1.
	 */
	private static MSXDisplayWindow createMSXDisplayWindow()
	{
		final MSXDisplayWindow msxDisplayWindow = new MSXDisplayWindow(displayWindow);
		
		displayWindow.clearLightPhasers();

		MemoryEditor.removeOutputListener(memoryEditorListener);
		MemoryEditor.addOutputListener(memoryEditorListener = new OutputListener()
		{
			@Override
			public void outputAvailable(int outputType, int address, int value)
			{
				if(outputType == 2)
				{
					msxDisplayWindow.makePatternDirty(address >> 2);
				}
				else if(outputType == 4)
				{
					// update the colors using this palette entry
					msxDisplayWindow.updateColor(address >> 1);
				}
			}
		});

		TilemapViewer.setTilemapRenderer(msxDisplayWindow);
		TileViewer.setTilesetRenderer(msxDisplayWindow);
		SpriteViewer.setSpriteRenderer(msxDisplayWindow);
		PaletteViewer.setPaletteRenderer(msxDisplayWindow);
		
		return msxDisplayWindow;
	}

	/**
	 * Assumes that <tt>cartridge</tt> is already initialized.
	 */
	private static void createMSX()
	{
		// Builds an MSX around the cartridge openFile has already created. Display and sound
		// output are built as constructor arguments; the BIOS path is passed as stored and a disk
		// ROM only when one is set.
		system = new MSX(Boolean.parseBoolean(properties.getProperty("MSXPAL")), createMSXDisplayWindow(), createMSXSoundOutput());

		MSX msx = ((MSX)system);
		
		msx.setBIOS(properties.getProperty("MSXBIOS"));
		
		String diskROM = properties.getProperty("MSXDiskROM");
		
		if(diskROM != null)
		{
			msx.setDiskROM(diskROM);
		}
		
		// The Disk B folder goes into drive index 1; it may be null when none was ever chosen.
		msx.insertDisk(1, properties.getProperty("MSXDiskB"));

		// The MSX keyboard in port 0 reads the keyboard provider directly, not the button maps.
		msx.plugInInputDevice(0, new MSXKeyboard(Emulicious.keyInputProvider));

		msx.setMSXAudio(new MSXAudioMidiInterface(MidiNoteInputProvider.getInstance()));

		// The tracer is created for every machine but enabled only by the MemoryTracer setting.
		MemoryTracer.create(msx, (MSXCartridge)cartridge);
		MemoryTracer.setEnabled(Boolean.parseBoolean(properties.getProperty("MemoryTracer")));
		
		// These menu accelerators are cleared while an MSX is loaded and turbo moves to
		// Alt+PageUp; restoreMenuAccelerators puts them back when the machine is torn down.
		menuItemTurbo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.ALT_DOWN_MASK));
		menuItemIncreaseThrottle.setAccelerator(null);
		menuItemDecreaseThrottle.setAccelerator(null);
		menuItemIncreaseScale.setAccelerator(null);
		menuItemDecreaseScale.setAccelerator(null);		
		menuItemNoFrameskip.setAccelerator(null);
		menuItemIncreaseFrameskip.setAccelerator(null);
		menuItemDecreaseFrameskip.setAccelerator(null);
		menuItemOriginalSize.setAccelerator(null);
		menuItemMute.setAccelerator(null);
		menuItemIncreaseVolume.setAccelerator(null);
		menuItemDecreaseVolume.setAccelerator(null);
		menuItemDebugger.setAccelerator(null);
		menuItemMemory.setAccelerator(null);
		menuItemTilemap.setAccelerator(null);
		menuItemTile.setAccelerator(null);
		menuItemSprite.setAccelerator(null);
		menuItemPalette.setAccelerator(null);
		menuItemMemoryTracer.setAccelerator(null);
		menuItemSoundViewer.setAccelerator(null);
		menuItemScreenshot.setAccelerator(null);
	}

	/**
	 * Resets the ratio to square, then applies <SimpleName>PAR when stored and numeric; an
	 * unparsable value keeps 1.0.
	 */
	private static void updatePixelAspectRatio()
	{
		displayWindow.setPixelAspectRatio(1.0f);

		// if there is a saved value for this system's PAR, attempt to load this value
		String pixelAspectRatio = properties.getProperty(getEmulatedSystem().getClass().getSimpleName() + "PAR");

		if(pixelAspectRatio != null)
		{
			try
			{
				displayWindow.setPixelAspectRatio(Float.parseFloat(pixelAspectRatio));
			}
			catch(NumberFormatException nfe)
			{
			}
		}
	}

	/**
	 * Builds a Master System. With MasterSystemBIOS unset the built-in BIOS is used; a set path
	 * that fails to load falls back to the built-in BIOS unless the value is NO_BIOS, which fails
	 * to load and leaves no BIOS. A missing file is not logged, other read errors are.
	 */
	private static void createMasterSystem()
	{
		system = new MasterSystem(Boolean.parseBoolean(properties.getProperty("SMSPAL")), createSMSDisplayWindow(), createSMSSoundOutput(1), properties.getInt("SMSVolumeLevels"), Boolean.parseBoolean(properties.getProperty("EmulateVDPconstraints")), Boolean.parseBoolean(properties.getProperty("SMSFM")));

		MasterSystem masterSystem = ((MasterSystem)system);

		if(properties.getProperty("MasterSystemBIOS") != null)
		{
			try
			{
				masterSystem.setBIOS(new SMSCartridge(properties.getProperty("MasterSystemBIOS"), null));
			}
			catch(IOException x)
			{
				if(!(x instanceof FileNotFoundException))
				{
					x.printStackTrace();
				}
				
				if(!"NO_BIOS".equals(properties.getProperty("MasterSystemBIOS")))
				{
					masterSystem.setBIOS(MasterSystem.createEmuliciousBIOS());
				}
			}
		}
		else
		{
			masterSystem.setBIOS(MasterSystem.createEmuliciousBIOS());
		}

		// Console buttons use the third SMS provider slot.
		masterSystem.setButtons(new SMSButtons(smsButtonInputProviders[2]));

		updateInputDevices();
		
		MemoryTracer.create(masterSystem, (SMSCartridge)cartridge);
		MemoryTracer.setEnabled(Boolean.parseBoolean(properties.getProperty("MemoryTracer")));
	}

	/**
	 * Same BIOS rules as createMasterSystem for the Game Gear; Master System mode comes from the
	 * caller or the GameGearSMSmode setting.
	 */
	private static void createGameGear(boolean smsMode) {
		system = new GameGear(createSMSDisplayWindow(), createSMSSoundOutput(2), properties.getInt("GameGearRegion"), smsMode || ((Boolean.parseBoolean(properties.getProperty("GameGearSMSmode")))));

		// Try to load the Game Gear BIOS
		GameGear gameGear = (GameGear)system;
		if (properties.getProperty("GameGearBIOS") != null) {
			try {
				gameGear.setBIOS(new SMSCartridge(properties.getProperty("GameGearBIOS"), null));
			} catch (IOException e) {
				if (!(e instanceof FileNotFoundException)) {
					e.printStackTrace();
				}
				// Fall back to the built-in BIOS unless the BIOS is disabled
				if (!"NO_BIOS".equals(properties.getProperty("GameGearBIOS"))) {
					gameGear.setBIOS(GameGear.createEmuliciousBIOS()); // If the BIOS is unavailable, at least show logo
				}
			}
		} else {
			gameGear.setBIOS(GameGear.createEmuliciousBIOS()); // Show logo by default
		}
		// Console buttons come from the third provider slot, as on the Master System.
		gameGear.setButtons(new SMSButtons(smsButtonInputProviders[2]));

		updateInputDevices();
		MemoryTracer.create(gameGear, (SMSCartridge)cartridge);
		MemoryTracer.setEnabled(Boolean.parseBoolean(properties.getProperty("MemoryTracer")));
	}

	private static GBSoundOutput createGBSoundOutput() {
		sound = new GBSoundOutput(properties.getInt("SoundSampleRate", 44100), properties.getInt("SoundBufferMillis", 60));
		sound.setSoundEnabled(!soundMuted);
		sound.setVolume(properties.getInt("Volume"));
		sound.setAudioSync(audioSync);
		SoundViewer.setSoundOutput(sound);
		return (GBSoundOutput)sound;
	}

	/**
	 * Game Boy palette colors and color correction are applied before the machine exists; only
	 * memory editor writes of type 2 reach this display, marking tile address >> 1.
	 */
	private static GBDisplayWindow createGBDisplayWindow() {
		final GBDisplayWindow gbDisplayWindow = new GBDisplayWindow(displayWindow);
		updateDmgColors();
		updateCgbColorCorrection();
		displayWindow.clearLightPhasers(); // Clear light phasers

		MemoryEditor.removeOutputListener(memoryEditorListener);
		MemoryEditor.addOutputListener(memoryEditorListener = new OutputListener() {

			@Override
			public void outputAvailable(int output, int address, int value) {
				if (output == 2) {
					gbDisplayWindow.makeTileDirty(address >> 1);
				}
			}
			
		});
		return gbDisplayWindow;
	}

	/**
	 * Builds a Game Boy with the selected button provider and the network link, makes its display
	 * the viewers' renderer, and loads the boot ROM with the same rules as the BIOS loaders, using
	 * NO_BOOT_ROM as the marker for none.
	 */
	private static void createGameBoy() {
		GBDisplayWindow gbDisplayWindow = createGBDisplayWindow();
		system = new GameBoy(gbDisplayWindow, gbButtonInputProvider, createGBSoundOutput(), network);
		PaletteViewer.setPaletteRenderer(gbDisplayWindow);
		TileViewer.setTilesetRenderer(gbDisplayWindow);
		TilemapViewer.setTilemapRenderer(gbDisplayWindow);
		SpriteViewer.setSpriteRenderer(gbDisplayWindow);

		// Try to load the Game Boy boot ROM
		GameBoy gameBoy = (GameBoy)system;
		if (properties.getProperty("GameBoyBootROM") != null) {
			try {
				gameBoy.setBootROM(new GBCartridge(properties.getProperty("GameBoyBootROM"), null) {

					@Override
					public int getType() {
						return 0;
					}
					
				});
			} catch (IOException e) {
				if (!(e instanceof FileNotFoundException)) {
					e.printStackTrace();
				}
				// Fall back to the built-in boot ROM unless the boot ROM is disabled
				if (!"NO_BOOT_ROM".equals(properties.getProperty("GameBoyBootROM"))) {
					gameBoy.setBootROM(GameBoy.createEmuliciousBootROM()); // If boot ROM is unavailable, at least show logo
				}
			}
		} else {
			gameBoy.setBootROM(GameBoy.createEmuliciousBootROM()); // Show logo by default
		}
		
		MemoryTracer.create(gameBoy, (GBCartridge)cartridge);
		MemoryTracer.setEnabled(Boolean.parseBoolean(properties.getProperty("MemoryTracer")));
	}

	/**
	 * Same as createGameBoy for the Game Boy Color and its own boot ROM setting.
	 */
	private static void createGameBoyColor() {
		GBDisplayWindow gbDisplayWindow = createGBDisplayWindow();
		system = new GameBoyColor(gbDisplayWindow, gbButtonInputProvider, createGBSoundOutput(), network);
		PaletteViewer.setPaletteRenderer(gbDisplayWindow);
		TileViewer.setTilesetRenderer(gbDisplayWindow);
		TilemapViewer.setTilemapRenderer(gbDisplayWindow);
		SpriteViewer.setSpriteRenderer(gbDisplayWindow);

		// Try to load the Game Boy Color boot ROM
		GameBoyColor gameBoyColor = (GameBoyColor)system;
		if (properties.getProperty("GameBoyColorBootROM") != null) {
			try {
				gameBoyColor.setBootROM(new GBCartridge(properties.getProperty("GameBoyColorBootROM"), null));
			} catch (IOException e) {
				if (!(e instanceof FileNotFoundException)) {
					e.printStackTrace();
				}
				// Fall back to the built-in boot ROM unless the boot ROM is disabled
				if (!"NO_BOOT_ROM".equals(properties.getProperty("GameBoyColorBootROM"))) {
					gameBoyColor.setBootROM(GameBoyColor.createEmuliciousBootROM()); // If boot ROM is unavailable, at least show logo
				}
			}
		} else {
			gameBoyColor.setBootROM(GameBoyColor.createEmuliciousBootROM()); // Show logo by default
		}

		MemoryTracer.create(gameBoyColor, (GBCartridge)cartridge);
		MemoryTracer.setEnabled(Boolean.parseBoolean(properties.getProperty("MemoryTracer")));
	}

	/**
	 * Builds the device for a port from its code (see INPUT_DEVICE_SMS_*). Light phaser and
	 * graphic board take their buttons from either the pad provider or the pointer provider, whose
	 * cast requires the pointer provider to also be a ButtonInputProvider.
	 */
	private static SMSInputDevice createSMSInputDevice(int port, int deviceType) {
		switch (deviceType) {
		case 0:
			return SMSInputDevice.NULL_DEVICE;
		case 1:
			return new SMSJoypad(port, smsButtonInputProviders[port]);
		case 2:
			return new MDJoypad3(port, smsButtonInputProviders[port]);
		case 3:
			return new MDJoypad6(port, smsButtonInputProviders[port]);
		case 4:
			return new SMSLightPhaser(port, new ButtonOrInputProvider(smsButtonInputProviders[port], (ButtonInputProvider)smsPointerInputProviders[port]), smsPointerInputProviders[port]);
		case 5:
			return new SegaGraphicBoard(port, new ButtonOrInputProvider(smsButtonInputProviders[port], (ButtonInputProvider)smsPointerInputProviders[port]), smsPointerInputProviders[port]);
		}
		return SMSInputDevice.NULL_DEVICE;
	}

	/**
	 * A missing file is ignored silently, so loading an empty slot does nothing; setState also
	 * ignores the null returned for machines without save states.
	 */
	private static void loadState(File file) {
		try {
			setState(loadSaveState(file));
		} catch (FileNotFoundException e) {
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the running state: the tracer is paused and emulation stopped, the current state is
	 * kept as the undo backup (marked as not from a file), the new state is applied keeping game
	 * saves or not per SaveStateKeepSRAM, and emulation and tracer are resumed. Emulation runs
	 * afterwards even if it was paused.
	 */
	private static void setState(SaveState saveStateFile) {
		if (saveStateFile == null) {
			return;
		}
		boolean tracerEnabled = MemoryTracer.isEnabled();
		MemoryTracer.setEnabled(false); // Disable MemoryTracer while the state is replaced
		stop();
		try {
			// If taking the backup fails the state is still applied, and the previous undo record
			// is left as it was.
			savestateBackup = createSaveState();
			savestateBackupFile = null;
			savestateUndone = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		system.setState(saveStateFile.getState(), Boolean.parseBoolean(properties.getProperty("SaveStateKeepSRAM")));
		start();
		MemoryTracer.setEnabled(tracerEnabled);
	}

	/**
	 * Stops the machine for a consistent snapshot and restarts it only if it was running before.
	 */
	private static SaveState getSystemState() {
		boolean wasRunning = running;
		stop();
		SaveState ssf = createSaveState();
		if (wasRunning) {
			start();
		}
		return ssf;
	}

	/**
	 * Snapshot of the loaded machine in its family's format; the Master System format records the
	 * cartridge CRC32, the Game Boy one the ROM file and MD5. null for other machines.
	 */
	private static SaveState createSaveState() {
		EmulatableSystem emuSystem = getEmulatedSystem();
		if (emuSystem instanceof MasterSystem) {
			return new MekaSaveState((MasterSystem)emuSystem, cartridge.calcCRC32());
		}
		if (emuSystem instanceof GameBoy) {
			return new BGBSaveState((GameBoy)emuSystem, getROMfile(), cartridge.calcMD5());
		}
		return null;
	}

	/**
	 * Reads a state file in the format of the loaded machine; the Game Boy reader also receives
	 * the ROM file. null for a null file or other machines.
	 */
	private static SaveState loadSaveState(File file) throws IOException {
		if (file == null) {
			return null;
		}
		EmulatableSystem emuSystem = getEmulatedSystem();
		if (emuSystem instanceof MasterSystem) {
			return new MekaSaveState(file);
		}
		if (emuSystem instanceof GameBoy) {
			return GBSaveState.from(file, getROMfile());
		}
		return null;
	}

	private static boolean canSaveState() {
		if (!((getEmulatedSystem() instanceof MasterSystem) || (getEmulatedSystem() instanceof GameBoy))) {
			// Cannot save states
			return false;
		}
		return true;
	}

	/**
	 * Writes the current state to a file. First the file's present contents become the undo backup
	 * so the overwrite can be undone; if reading throws, e.g. because the file does not exist yet,
	 * those assignments are skipped and the previous undo record stays.
	 */
	private static void saveState(File ssname) {

		// Store for undo
		try {
			SaveState ssFile = loadSaveState(ssname); // Creates the SaveStateFile from a file
			savestateBackup = ssFile; // May be null
			savestateUndone = false;
			savestateBackupFile = ssname;
		} catch (FileNotFoundException e) {
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Nothing is written when the machine has no save-state format.
			SaveState saveStateFile = getSystemState();
			if (saveStateFile != null) {
				saveStateFile.writeToFile(ssname);
			}
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(window, "Failed to save state: " + e.getMessage(), "Error saving state", JOptionPane.ERROR_MESSAGE);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(window, "An error occured while saving the state: " + e.getMessage(), "Error saving state", JOptionPane.ERROR_MESSAGE);
		}
	}

	private static File getSaveStateDirectory() {
		return getHomeDirectory("sstates");
	}

	private static File getScreenshotsDirectory() {
		return getHomeDirectory("screenshots");
	}

	public static File getProjectsDirectory() {
		return getHomeDirectory("projects");
	}

	/**
	 * Resolves a data folder: the name relative to the working directory, then under the home
	 * directory, created there if possible, then under the XDG data home, and finally the home
	 * directory path even if creating it failed. Only the second step creates folders.
	 */
	private static File getHomeDirectory(String directoryName) {
		File result = new File(directoryName);
		
		if (result.exists()) {
			return result;
		}
		else {
			result = new File(getHomeDirectory(), directoryName);
			if (result.exists()) {
				return result;
			}
			else if (result.mkdirs()) {
				return result;
			}
		}

		File xdgDir = getXdgDataHome();
		if (xdgDir != null) {
			return new File(xdgDir, directoryName);
		}
		else {
			return new File(getHomeDirectory(), directoryName);				
		}
	}

	/**
	 * Slot file for the current ROM: the ROM name without extension plus ".sn<slot>" for a Game
	 * Boy (slot 3 gives "game.sn3", 99 gives "game.sn99") or ".S<two digits>" otherwise (slot 3
	 * gives "game.S03"). A file next to the ROM is preferred; otherwise the path in the state
	 * folder is returned whether or not it exists. null with no ROM.
	 */
	private static File getStateFile(int saveSlot) {

		// Get the name of the save state file including path
		File romFile = getROMfile();
		
		if (romFile == null) {
			return null;
		}
		
		// Extract the filename and remove any extension
		String fileName = romFile.getName();
		// Cut at the last dot, so a zipped ROM "pack.zip" gives state names starting with "pack".
		fileName = fileName.substring(0, fileName.lastIndexOf('.'));
		
		// Add the extension for saving
		EmulatableSystem system = getEmulatedSystem();
		if (system instanceof GameBoy) {
			fileName += String.format(".sn%d", saveSlot);
		}
		else {
			fileName += String.format(".S%02d", saveSlot);
		}

		File stateFile = new File(romFile.getParentFile(), fileName);

		// Also check in the state directory:
		// The ROM's directory takes priority though
		if (stateFile.exists()) {
			return stateFile;
		}
		else {
			// Otherwise use the save state directory
			return new File(getSaveStateDirectory(), fileName);
		}
	}

	/**
	 * Creates the state folder first, since the slot path may point there.
	 */
	static void saveState(int saveSlot) {

		File dir = getSaveStateDirectory();
		dir.mkdirs();
		saveState(getStateFile(saveSlot));
	}

	static void loadState(int saveSlot) {
		loadState(getStateFile(saveSlot));
	}

	static boolean canUndoSavestateAction() {
		if (savestateBackup!=null && !savestateUndone) {
			return true;
		}
		else {
			return false;
		}
	}

	static void undoSavestateAction() {
		if (canUndoSavestateAction()) {
			try {
				// A backup that came from overwriting a slot file is written back to that file, and
				// the contents it replaces become the backup for a redo. It is not loaded into the
				// running system.
				if (savestateBackupFile != null) {
					SaveState overwritten = loadSaveState(savestateBackupFile);
					savestateBackup.writeToFile(savestateBackupFile);
					savestateBackup = overwritten;
				}
				else {
					// setState stores the state it replaces as the new backup and clears the flag;
					// the line below sets it again, so Redo brings back the state from before the
					// undo.
					setState(savestateBackup);
				}
				savestateUndone = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	static boolean canRedoSavestateAction() {
		if (savestateBackup!=null && savestateUndone) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Mirror of undo: the backup is written or applied again and the state it replaces becomes the
	 * backup for the next undo.
	 */
	static void redoSavestateAction() {
		if (canRedoSavestateAction()) {
			try {
				if (savestateBackupFile != null) {
					SaveState overwritten = loadSaveState(savestateBackupFile);
					savestateBackup.writeToFile(savestateBackupFile);
					savestateBackup = overwritten;
				}
				else {
					setState(savestateBackup);
				}
				savestateUndone = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	static boolean canLoadMostRecentState() {
		if (getMostRecentState()>=0) {
			return true;
		}
		else {
			return false;
		}
	}

	static void loadMostRecentState() {
		int mostRecent = getMostRecentState();
		if (mostRecent>=0) {
			loadState(mostRecent);
		}
	}

	private static int getMostRecentState() {
		int mostRecent = -1;
		long mostRecentTime = 0;
		// Slots 0 to 9, then slot 99
		for (int i=0; i<11; i++) {
			// At index 10 i jumps to 99, so after that pass i++ gives 100 and the loop ends. The
			// strict comparison keeps the lower slot when times are equal.
			if (i>=10) i=99;
			File stateFile = getStateFile(i);
			// stateFile is null with no ROM loaded, so the result stays -1.
			if (stateFile != null && stateFile.exists()) {
				long stateTime = stateFile.lastModified();
				if (stateTime-mostRecentTime > 0) {
					mostRecent = i;
					mostRecentTime = stateTime;
				}
			}
		}
		return mostRecent;
	}

	/**
	 * Writes the screen to a PNG named after the ROM in the screenshots folder, adding -1, -2, …
	 * until the name is unused, e.g. "game.png", then "game-1.png".
	 */
	static void takeScreenshot() {
		if (displayWindow==null || getROMfile()==null) return;
		String fileName = getROMfile().getName();
		fileName = fileName.substring(0, fileName.lastIndexOf('.'));

		getScreenshotsDirectory().mkdirs();
		File file = new File(getScreenshotsDirectory(), fileName + ".png");
		int i=1;
		while (file.exists()) {
			file = new File(file.getParentFile(), fileName + "-" + i + ".png"); 
			i++;
		}

		displayWindow.writeScreenToFile(file);
	}

	/**
	 * Tries to patch the loaded cartridge in place; when that is not possible it offers to reopen
	 * the ROM with the patch, otherwise it tells the debugger which patch was applied.
	 */
	private static void applyPatch(File ipsFile) {
		try {
			IPS patch = new IPS(ipsFile);
			if (!cartridge.applyPatch(patch, true)) {
				// Only Yes reopens; otherwise the ROM stays unpatched.
				if (JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply the patch.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					openFile(getROMfile(), patch);
				}
			}
			else {
				// Report
				Debugger.patchApplied(patch);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Persists window bounds, recent lists, patch ROM pairs, scale and audio sync, then writes all
	 * properties to the config file. Called by exit and by the shutdown hook.
	 */
	static void saveSettings() {
		try {
			if (window != null) {
				// Window keys use the class name, the same way the constructor reads them.
				properties.setProperty("Window" + window.getClass().getSimpleName() + "X", window.getX() + "");
				properties.setProperty("Window" + window.getClass().getSimpleName() + "Y", window.getY() + "");
				properties.setProperty("Window" + window.getClass().getSimpleName() + "Width", window.getWidth() + "");
				properties.setProperty("Window" + window.getClass().getSimpleName() + "Height", window.getHeight() + "");
			}
			int i=0;
			for (File file : recentFiles) {
				// RecentPatchROM<i> is written for the i-th recent entry when it is a patch with a
				// known ROM and removed otherwise, so no stale pairing survives; loadSettings
				// pairs it back by the same index with Recent<i>.
				if (file.getName().toLowerCase().endsWith(".ips")) {
					File romFile = patchROMs.get(file.getName());
					if (romFile!=null) {
						properties.setProperty("RecentPatchROM" + i, romFile.getAbsolutePath());
					}
					else {
						properties.remove("RecentPatchROM" + i);
					}
				}
				else {
					properties.remove("RecentPatchROM" + i);
				}
				i++;
			}
			recentFiles.save(properties);
			recentMasterSystemBIOSfiles.save(properties);
			recentGameGearBIOSfiles.save(properties);
			recentXTerminatorOSfiles.save(properties);
			recentGameBoyBootROMfiles.save(properties);
			recentGameBoyColorBootROMfiles.save(properties);
			recentMasterEverdriveOSfiles.save(properties);
			recentMasterEverdriveFontFiles.save(properties);
			recentMSXBIOSfiles.save(properties);
			recentMSXdiskROMfiles.save(properties);
			recentMSXdiskBfiles.save(properties);
			if (displayWindow != null && !isFullscreen()) {
				// Rounded down to a quarter, e.g. 2.6 gives (int)10.4 / 4 = 2.5; not saved while
				// fullscreen.
				float scale = ((int)(displayWindow.getScale()*4))/4f; // Round down to a multiple of .25
				if (scale == 1f) {
					properties.remove("Scale"); // Default value
				}
				else {
					properties.setProperty("Scale", scale + "");
				}
			}
			// Written on every save rather than by its menu actions.
			properties.setProperty("AudioSync", audioSync+"");

			FileOutputStream out = new FileOutputStream(getConfigFile());
			properties.store(out, TITLE + " settings file");
			out.close();
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(window, "Failed to save settings: " + e.getMessage(), "Error saving settings", JOptionPane.ERROR_MESSAGE);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(window, "An error occured while saving the settings: " + e.getMessage(), "Error saving settings", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Reads the config file over the defaults; a missing file is normal on first start. Afterwards
	 * it sets runtime fields, converts the old VolumeShift setting, rebuilds the patch ROM pairs
	 * and drops file settings whose files are gone.
	 */
	private static void loadSettings() {
		try {
			FileInputStream in = new FileInputStream(getConfigFile());
			properties.load(in);
			in.close();
		} catch (FileNotFoundException e) {
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		// J2D_D3D_NO_HWCHECK is set by RESTART_RUNNABLE for a relaunch with acceleration
		// requested; if acceleration is still missing then, it is marked unsupported, which makes
		// supportsHardwareAcceleration return false.
		if (System.getenv("J2D_D3D_NO_HWCHECK") != null) {
        	if (!isHardwareAccelerated()) {
        		// The hardware check is disabled but hardware acceleration is not available
        		properties.put("HardwareAccelerationUnsupported", "true");
        	} 
    	}
		throttleTurbo = properties.getInt("ThrottleTurbo");
		// Applies the saved audio sync before any sound output exists; setAudioSync handles the
		// null sound output.
		setAudioSync(Boolean.parseBoolean(properties.getProperty("AudioSync")));
		soundMuted = Boolean.parseBoolean(properties.getProperty("SoundMuted"));
		String shift = properties.getProperty("VolumeShift");
		if (shift!=null) {
			// Old volume as a right shift of 100, e.g. shift 1 gives 50 and shift 2 gives 25;
			// converted once and removed.
			properties.setProperty("Volume", Integer.toString(100>>Integer.parseInt(shift)));
			properties.remove("VolumeShift");
		}
		// Patch pairs are rebuilt from the raw properties by the same index saveSettings used.
		for (int i=0; i<10; i++) {
			if (properties.getProperty("Recent" + i) != null
				&& properties.getProperty("Recent" + i).toLowerCase().endsWith(".ips")
				&& properties.getProperty("RecentPatchROM" + i) !=null) {
					patchROMs.put(new File(properties.getProperty("Recent" + i)).getName(), new File(properties.getProperty("RecentPatchROM" + i)));
			}
		}
		recentFiles.load(properties);
		recentMasterSystemBIOSfiles.load(properties);
		recentGameGearBIOSfiles.load(properties);
		recentXTerminatorOSfiles.load(properties);
		recentGameBoyBootROMfiles.load(properties);
		recentGameBoyColorBootROMfiles.load(properties);
		recentMasterEverdriveOSfiles.load(properties);
		recentMasterEverdriveFontFiles.load(properties);
		recentMSXBIOSfiles.load(properties);
		recentMSXdiskROMfiles.load(properties);
		recentMSXdiskBfiles.load(properties);
		// BIOS and boot ROM paths that no longer exist are removed so the built-in ones are used,
		// except the NO_BIOS and NO_BOOT_ROM markers; the OS and font settings have no marker and
		// are removed whenever their file is missing.
		if (properties.getProperty("MasterSystemBIOS") != null) {
			if (!"NO_BIOS".equals(properties.getProperty("MasterSystemBIOS"))
				&& !new File(properties.getProperty("MasterSystemBIOS")).exists()) {
					// Remove non-existent BIOS
					properties.remove("MasterSystemBIOS");
			}
		}
		if (properties.getProperty("GameGearBIOS") != null) {
			if (!"NO_BIOS".equals(properties.getProperty("GameGearBIOS"))
				&& !new File(properties.getProperty("GameGearBIOS")).exists()) {
					// Remove non-existent BIOS
					properties.remove("GameGearBIOS");
			}
		}
		if (properties.getProperty("XTerminatorOS") != null) {
			if (!new File(properties.getProperty("XTerminatorOS")).exists()) {
					// Remove non-existent OS
					properties.remove("XTerminatorOS");
			}
		}
		if (properties.getProperty("GameBoyBootROM") != null) {
			if (!"NO_BOOT_ROM".equals(properties.getProperty("GameBoyBootROM"))
				&& !new File(properties.getProperty("GameBoyBootROM")).exists()) {
					// Remove non-existent boot ROM
					properties.remove("GameBoyBootROM");
			}
		}
		if (properties.getProperty("GameBoyColorBootROM") != null) {
			if (!"NO_BOOT_ROM".equals(properties.getProperty("GameBoyColorBootROM"))
				&& !new File(properties.getProperty("GameBoyColorBootROM")).exists()) {
					// Remove non-existent boot ROM
					properties.remove("GameBoyColorBootROM");
			}
		}
		if (properties.getProperty("MasterEverdriveOS") != null) {
			if (!new File(properties.getProperty("MasterEverdriveOS")).exists()) {
					// Remove non-existent OS
					properties.remove("MasterEverdriveOS");
			}
		}
		if (properties.getProperty("MasterEverdriveFont") != null) {
			if (!new File(properties.getProperty("MasterEverdriveFont")).exists()) {
					// Remove non-existent font
					properties.remove("MasterEverdriveFont");
			}
		}
	}

	/**
	 * Turns the arguments into a map. Flags get empty values; -link, -scale, -throttle, -log and
	 * -disassemble take the next argument; any other argument not starting with '-' is the ROM,
	 * the last one winning.
	 */
	private final static HashMap<String,String> parseArgs(String[] args) {
		String[] restartArgs = RestartRunnable.parseArgs();
		if (restartArgs.length > 0) {
			// Arguments saved by RestartRunnable replace the given ones and also replace args, so
			// a later restart passes them on.
			Emulicious.args = args = restartArgs;
		}
		HashMap<String,String> argMap = new HashMap<String,String>();
		for (int i = 0; i < args.length; ++i) {
			if ("-muted".equalsIgnoreCase(args[i])) {
				argMap.put("muted", "");
			} else if ("-nojoy".equalsIgnoreCase(args[i])) {
				argMap.put("nojoy", "");
			} else if ("-link".equalsIgnoreCase(args[i])) {
				argMap.put("link", args[++i]);
			} else if ("-scale".equalsIgnoreCase(args[i])) {
				argMap.put("scale", args[++i]);
			} else if ("-throttle".equalsIgnoreCase(args[i])) {
				argMap.put("throttle", args[++i]);
			} else if ("-log".equalsIgnoreCase(args[i])) {
				argMap.put("log", args[++i]);
			} else if ("-disassemble".equalsIgnoreCase(args[i])) {
				argMap.put("disassemble", args[++i]);
			} else if ("-hardwareAccelerationFailed".equals(args[i])) {
				argMap.put("hardwareAccelerationFailed", "");
			} else if (!args[i].isEmpty() && args[i].charAt(0) != '-') {
				// Attempt to fix for reading mapped files from Windows Subsystem for Linux
				if (args[i].startsWith("/mnt/") && !new File(args[i]).exists()) {
					// A path like "/mnt/c/games/x.gb" that does not exist is tried as
					// "c:/games/x.gb" and used if that exists.
					String winPath = args[i].replaceFirst("/mnt/(.)/","$1:/");
					if (new File(winPath).exists()) {
						args[i] = winPath;
					}
				}
				argMap.put("rom", args[i]);
			}
		}
		return argMap;
	}

	@Override
	public String getApplicationTitle() {
		return TITLE;
	}

	/**
	 * Downloads and installs an update in a background worker with a progress dialog, then
	 * restarts. UpdateVersion records the version that started an update: when, after a restart,
	 * the server still reports an update while UpdateVersion equals the current version,
	 * installing is skipped, so the same update is not repeated; main clears UpdateVersion once it
	 * differs from the running version.
	 */
	@Override
	public void checkUpdates(boolean autoInstall, boolean checkAfterUpdate) {
		final ProgressMonitor monitor = new ProgressMonitor(window, "Updating "+TITLE+"...", "", 0, 100);
		SwingWorker<Boolean,Void> swingWorker = new SwingWorker<Boolean,Void>() {

			private boolean update;

			@Override
			protected Boolean doInBackground() throws Exception {
				setProgress(0);
				if (isUpdateAvailable()) {
					if (!autoInstall) {
						update = JOptionPane.showConfirmDialog(window, "An update for "+TITLE+" is available!\nInstall now?", TITLE+" update available!", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
					} else {
						update = true;
					}
				} else {
					properties.remove("UpdateVersion");
				}
				if (update) {
					if (checkAfterUpdate && "0.7831".equals(properties.getProperty("UpdateVersion"))) {
						return false;
					}
					File current = getJARfile();
					if (current == null || !current.exists()) {
						return false;
					}
					properties.setProperty("UpdateVersion", "0.7831");
					setProgress(1);

					exit();

					try {
						byte[] data = new byte[8192];
						ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream((new URL("https://updates.example/?wpdmact=process&did=My5ob3RsaW5r")).openStream()));
						for (ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry()) {
							File homeDirectory = getHomeDirectory();
							File newFile = new File(homeDirectory, entry.getName());
							// skip entries that would end up outside of the home directory
							if (homeDirectory != null && !newFile.getCanonicalPath().startsWith(homeDirectory.getCanonicalPath()+File.separator)) {
								continue;
							}
							if (newFile.getParentFile()!=null) {
								newFile.getParentFile().mkdirs();
							}
							FileOutputStream fileOutputStream = new FileOutputStream(newFile);

							long size = entry.getSize();
							int read;
							int total = 0;
							read = zipInputStream.read(data);
							while (read > 0) {
								fileOutputStream.write(data, 0, read);
								if (size>data.length) {
									total +=read;
									setProgress(1+(int)((total*99)/size));
								}
								read = zipInputStream.read(data);
							}

							fileOutputStream.close();
						}
						zipInputStream.close();

						return true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return false;
			}

			@Override
			protected void done() {
				if (!update) {
					return;
				}

				try {
					if (get()) {
						JOptionPane.showMessageDialog(window, "Update successful!");
						restart();
					} else {
						monitor.close();
						JOptionPane.showMessageDialog(window, "Update failed!\nYou can manually update "+TITLE+"\nby overwriting the files with the most recent version found on\nhttps://www.updates.example", TITLE+" update failed!", JOptionPane.OK_OPTION);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		swingWorker.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if ("progress".equals(evt.getPropertyName())) {
					int progress = (Integer) evt.getNewValue();
					monitor.setProgress(progress);
					String message = "Completed "+progress+"%";
					monitor.setNote(message);
				}
			}
		});
		swingWorker.execute();
	}

	@Override
	public boolean isUpdateAvailable() throws IOException {
		HttpURLConnection con = (HttpURLConnection) (new URL("https://www.updates.example/update.php?version=0.7831")).openConnection();
		con.setRequestMethod("GET");
		if (con.getResponseCode() == 410) {
			return true;
		} else if (con.getResponseCode() == 200) {
			return false;
		} else {
			throw new RuntimeException("Failed to connect to update server: "+con.getResponseMessage());
		}
	}

	private static void restart() {
		Runtime.getRuntime().addShutdownHook(new Thread(RESTART_RUNNABLE));
        System.exit(0);
	}

	public static Properties getProperties() {
		return properties;
	}

	private static void restoreMenuAccelerators() {
		menuItemTurbo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
		menuItemIncreaseThrottle.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
		menuItemDecreaseThrottle.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
		menuItemIncreaseScale.setAccelerator(keySettings.getKeyStroke("IncreaseScale"));
		menuItemDecreaseScale.setAccelerator(keySettings.getKeyStroke("DecreaseScale"));
		menuItemNoFrameskip.setAccelerator(keySettings.getKeyStroke("NoFrameskip"));
		menuItemIncreaseFrameskip.setAccelerator(keySettings.getKeyStroke("IncreaseFrameskip"));
		menuItemDecreaseFrameskip.setAccelerator(keySettings.getKeyStroke("DecreaseFrameskip"));
		menuItemOriginalSize.setAccelerator(keySettings.getKeyStroke("OriginalSize"));
		menuItemMute.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.ALT_DOWN_MASK));
		menuItemIncreaseVolume.setAccelerator(KeyStroke.getKeyStroke(521, InputEvent.ALT_DOWN_MASK));
		menuItemDecreaseVolume.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.ALT_DOWN_MASK));
		menuItemDebugger.setAccelerator(keySettings.getKeyStroke("OpenDebugger"));
		menuItemMemory.setAccelerator(keySettings.getKeyStroke("OpenMemoryEditor"));
		menuItemTilemap.setAccelerator(keySettings.getKeyStroke("OpenTilemapViewer"));
		menuItemTile.setAccelerator(keySettings.getKeyStroke("OpenTileViewer"));
		menuItemScreenshot.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));
	}

	private static void closeTools() {
		PaletteViewer.close();
		TileViewer.close();
		TilemapViewer.close();
		SpriteViewer.close();
		VideoViewer.close();
		MemoryEditor.close();
		MemoryTracerWindow.close();
		SoundViewer.close();
		Debugger.close();
	}

	private static void reopenTools(boolean fullscreen) {
		if (!isFullscreen()) {
			if (Boolean.parseBoolean(properties.getProperty("Window"+MemoryEditor.class.getSimpleName()+"Open"))) {
				MemoryEditor.open(Emulicious.window, memoryEditorModel, true);
			}
			if (Boolean.parseBoolean(properties.getProperty("Window"+VideoViewer.class.getSimpleName()+"Open"))) {
				VideoViewer.open(window, true);
			}
			if (canOpenPaletteViewer() && Boolean.parseBoolean(properties.getProperty("Window"+PaletteViewer.class.getSimpleName()+"Open"))) {
				PaletteViewer.open(window, true);
			}
			if (canOpenTileViewer() && Boolean.parseBoolean(properties.getProperty("Window"+TileViewer.class.getSimpleName()+"Open"))) {
				TileViewer.open(window, true);
			}
			if (canOpenTilemapViewer() && Boolean.parseBoolean(properties.getProperty("Window"+TilemapViewer.class.getSimpleName()+"Open"))) {
				TilemapViewer.open(window, true);
			}
			if (canOpenSpriteViewer() && Boolean.parseBoolean(properties.getProperty("Window"+SpriteViewer.class.getSimpleName()+"Open"))) {
				SpriteViewer.open(window, true);
			}
			if (canOpenMemoryTracer() && Boolean.parseBoolean(properties.getProperty("Window"+MemoryTracerWindow.class.getSimpleName()+"Open"))) {
				openMemoryTracer(true);
			}
			if (Boolean.parseBoolean(properties.getProperty("Window"+SoundViewer.class.getSimpleName()+"Open"))) {
				SoundViewer.open(window, true);
			}
			if (!fullscreen && canOpenDebugger()) {
				if (Boolean.parseBoolean(properties.getProperty("Window"+Debugger.class.getSimpleName()+"Open"))) {
					openDebugger(true);
				}
			}
			window.setVisible(true);
		}
	}

	private static void systemUpdated(boolean debugger) {
		MemoryEditor.systemUpdated();
		if (debugger) {
			Debugger.updateDebugger(enableDebugger(), cartridge.getRom());
		}
	}

	public static void openDebugger(boolean includeOpenWindows) {
		if (canOpenDebugger()) {
			Debugger.open(window, enableDebugger(), cartridge.getRom(), includeOpenWindows);
		}
	}

	public static void openDebugger(int breakPoint) {
		if (canOpenDebugger()) {
			Debugger.open(window, enableDebugger(), cartridge.getRom(), breakPoint);
		}
	}

	public static void openMemoryTracer() {
		openMemoryTracer(false);
	}

	private static void openMemoryTracer(boolean afterRestart) {
		if (canOpenMemoryTracer()) {
			MemoryTracerWindow.open(window, memoryEditorModel, afterRestart);
		}
	}

	public static void openMemoryEditorROM(int address) {
		MemoryEditor.openROMaddress(window, memoryEditorModel, address, address);
	}

	public static void openMemoryEditorRAM(int address) {
		MemoryEditor.openRAMaddress(window, memoryEditorModel, address, address);
	}

	public static void openMemoryEditorSRAM(int address) {
		MemoryEditor.openSRAMaddress(window, memoryEditorModel, address, address);
	}

	public static void openMemoryEditorVRAM(int address) {
		MemoryEditor.openVRAMaddress(window, memoryEditorModel, address, address);
	}

	public static void openMemoryEditor(String regionId, int address) {
		MemoryEditor.openAddressAdditionalMemory(window, memoryEditorModel, regionId, address, address);
	}

	private static boolean canOpenDebugger() {
		if (isFullscreen()) {
			return false;
		}
		EmulatableSystem emuSys = getEmulatedSystem();
		if ((emuSys instanceof MasterSystem) || (emuSys instanceof GameBoy) || (emuSys instanceof MSX)) {
			return true;
		}
		return false;
	}

	private static boolean canOpenPaletteViewer() {
		if (isFullscreen()) {
			return false;
		}
		EmulatableSystem emuSys = getEmulatedSystem();
		if ((emuSys instanceof MasterSystem) || (emuSys instanceof GameBoy) || (emuSys instanceof MSX)) {
			return true;
		}
		return false;
	}

	private static boolean canOpenTileViewer() {
		if (isFullscreen()) {
			return false;
		}
		EmulatableSystem emuSys = getEmulatedSystem();
		if ((emuSys instanceof MasterSystem) || (emuSys instanceof GameBoy) || (emuSys instanceof MSX)) {
			return true;
		}
		return false;
	}

	private static boolean canOpenTilemapViewer() {
		if (isFullscreen()) {
			return false;
		}
		EmulatableSystem emuSys = getEmulatedSystem();
		if ((emuSys instanceof MasterSystem) || (emuSys instanceof GameBoy) || (emuSys instanceof MSX)) {
			return true;
		}
		return false;
	}

	private static boolean canOpenSpriteViewer() {
		if (isFullscreen()) {
			return false;
		}
		EmulatableSystem emuSys = getEmulatedSystem();
		if ((emuSys instanceof MasterSystem) || (emuSys instanceof GameBoy) || (emuSys instanceof MSX)) {
			return true;
		}
		return false;
	}

	private static boolean canOpenMemoryTracer() {
		if (isFullscreen()) {
			return false;
		}
		EmulatableSystem emuSys = getEmulatedSystem();
		if ((emuSys instanceof MasterSystem) || (emuSys instanceof GameBoy) || (emuSys instanceof MSX)) {
			return true;
		}
		return false;
	}

	private static boolean canOpenSoundViewer() {
		if (isFullscreen()) {
			return false;
		}
		EmulatableSystem emuSys = getEmulatedSystem();
		if ((emuSys instanceof MasterSystem) || (emuSys instanceof GameBoy) || (emuSys instanceof MSX)) {
			return true;
		}
		return false;
	}

	public static void exit() {
		try {
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		} catch (IllegalStateException e) {

		}
		stop();
		if (Boolean.parseBoolean(properties.getProperty("SaveStateOnExit"))) {
			saveState(99);
		}
		closeTools();
		saveSettings();
		DAPDebugger.dispose();
		MidiNoteInputProvider.close();
	}

	public static void setMemoryTracerEnabled(MemoryTracer memoryTracer, boolean enabled) {
		if (memoryTracer == null) {
			return;
		}
		if (system instanceof SystemDebugger) {
			SystemDebugger systemDebugger = (SystemDebugger) system;
			if (enabled) {
				systemDebugger.setSystem(memoryTracer);
			} else {
				if (systemDebugger.getSystem() instanceof MemoryTracer) {
					systemDebugger.setSystem(memoryTracer.getSystem());
				}
			}
		} else if (system instanceof DebuggableSystem) {
			DebuggableSystem debuggableSystem = (DebuggableSystem) system;
			if (enabled) {
				debuggableSystem.setDebugger(memoryTracer);
				system = memoryTracer;
			} else {
				debuggableSystem.setDebugger(memoryTracer.getSystem());
				system = memoryTracer.getSystem();
			}
		}
	}

	private static SystemDebugger enableDebugger() {
		if ((system instanceof DebuggableSystem) && !(system instanceof SystemDebugger)) {
			system = new SystemDebugger((DebuggableSystem) system);
		}
		return (SystemDebugger) Emulicious.system;
	}

	public static void disableDebugger() {
		if (system instanceof SystemDebugger) {
			SystemDebugger systemDebugger = (SystemDebugger) system;
			systemDebugger.setDebugger(systemDebugger.getSystem());
			system = systemDebugger.getSystem();
		}
	}

	public static void disassemble(String romFile, PrintStream printStream) {
		disassemble(romFile, false, printStream);
	}

	private static void disassemble(String romFile, boolean open) {
		disassemble(romFile, open, null);
	}

	private static boolean supportsHardwareAcceleration() {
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

		try {
			MacUtilities.setDockIconImage(image);
		} catch (Exception e) {
			// Ignore
		}
	}

	static void startSleepThread() {
		new Thread("Sleep Thread") {

			{  // Initializer
				setDaemon(true);

				start();
			}

			@SuppressWarnings("SleepWhileInLoop")
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(Long.MAX_VALUE);
					}
					catch (InterruptedException e) {
						// Ignore
					}
				}
			}
		};
	}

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
		if (xdgConfigHome != null && xdgConfigHome.exists()) {
			return new File(xdgConfigHome, TITLE + ".ini");
		}

		try {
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
		if (argsMap.containsKey("hardwareAccelerationFailed")) {
			properties.remove("HardwareAcceleration");
		}
		if (Boolean.parseBoolean(properties.getProperty("HardwareAcceleration")) && !isHardwareAccelerated() && supportsHardwareAcceleration()) {
			restart();
		}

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
				if (argsMap.containsKey("disassemble")) {
					disassemble(argsMap.get("disassemble"), true);

					return;
				}

				window = new Emulicious(TITLE);
				updateKeys();

				// Open the most recent existing file if no ROM was given
				if (!argsMap.containsKey("rom") && Boolean.parseBoolean(properties.getProperty("OpenMostRecentOnStartup"))) {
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
				buttonInputProviders = new ButtonInputProvider[1 + controllerNames.length];
				pointerInputProviders = new PointerInputProvider[buttonInputProviders.length];
				for (int i = 0; i < controllerNames.length; ++i) {
					GamepadInput gamepadInput = new GamepadInput(displayWindow, i);
					buttonInputProviders[1 + i] = gamepadInput;
					pointerInputProviders[1 + i] = gamepadInput;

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
					menuItemMute.setSelected(true);
				}
				if (argsMap.containsKey("link")) {
					network.connect(argsMap.get("link"), port, true);
				}
				if (argsMap.containsKey("scale")) {
					int scale = Integer.parseInt(argsMap.get("scale"));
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
					throttle = Math.max(10, Integer.parseInt(argsMap.get("throttle")));
					if (throttle >= 10000) {
						displayWindow.setFrameskip(9);
					}
				}
				if (argsMap.containsKey("log")) {
					try {
						PrintStream log = new PrintStream(new FileOutputStream(new File(argsMap.get("log"))));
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
								ZipFile zip = new ZipFile(new File(dir, name));
								Enumeration<? extends ZipEntry> entries = zip.entries();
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
				String romName = rom.getName();
				ZipInputStream zip = null;
				if (romName.toLowerCase().endsWith(".zip")) {
					// A zip is read from its first entry with a ROM extension, which the directory
					// filter looked for.
					zip = new ZipInputStream(new FileInputStream(rom));
					for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
						if (entry.getName().toLowerCase().matches(".*\\.(gb|gbc|sms|gg)")) {
							romName = entry.getName();
							break;
						}
					}
				}
				util.map.Map ports = Debugger.loadPortNames(new File(romName.endsWith(".gg") ? "GameGear.ports" : "MasterSystem.ports"));

				out.println("Disassembling " + rom.getPath() + "...");

				byte[] romBytes = IOUtilities.toByteArray(zip != null ? zip : new FileInputStream(rom));
				int[] romData = new int[romBytes.length];
				for (int i = 0; i < romBytes.length; ++i) {
					romData[i] = romBytes[i] & 0xFF;
				}

				if (romName.toLowerCase().endsWith(".gb") || romName.toLowerCase().endsWith(".gbc")) {
					LR35902Disassembler.createInstance();
				}
				else {
					Z80Disassembler.createInstance(false);
				}

				RGBDSSectionProvider sectionProvider;
				if (Symbols.isRGBDSMapSymbols(symbolFile)) {
					sectionProvider = new RGBDSSectionProvider(RGBDSMapFile.parse(symbolFile));
				}
				else {
					sectionProvider = null;
				}

				List blocks = Z80Disassembler.analyze(romData, new File(configPath), Boolean.parseBoolean(getProperties().getProperty("DisassemblerAllowCallsToUnknownRAM")), symbols, ports, sectionProvider, Integer.parseInt(getProperties().getProperty("MaxDataBlockSize")), getProperties().getInt("DisassemblerDsbBlockSize"), Boolean.parseBoolean(getProperties().getProperty("DisassemblerCreateLinkFile")), getProperties().getProperty("DisassemblerFormatCodeLabel"), getProperties().getProperty("DisassemblerFormatDataLabel"), getProperties().getProperty("DisassemblerFormatRAMlabel"), getProperties().getProperty("DisassemblerFormatSRAMlabel"), properties.getProperty("DisassemblerFormatPortLabel"), Boolean.parseBoolean(getProperties().getProperty("DisassemblerUseAnonymousLabels")), Boolean.parseBoolean(getProperties().getProperty("DisassemblerUseUpperCaseMnemonics")), Boolean.parseBoolean(getProperties().getProperty("DisassemblerVerbose")));

				if (autoName) {
					File output = new File(new File(getProperties().getProperty("AsmDir")), rom.getName() + ".asm");

					Z80Disassembler.writeToFile(romData, blocks, output.getPath(), symbols);
				}

				Z80Disassembler.cleanUp();

				System.gc();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

}
