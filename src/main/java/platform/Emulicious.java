package platform;

import common.CheckBoxMenuItem;
import common.FileChangeWatcher;
import common.KeySettings;
import common.MenuItem;
import common.Properties;
import common.PropertyBasedKeySettings;
import common.RecentFilesList;
import common.RestartRunnable;
import common.UpdatableApplication;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.input.ButtonInputProvider;
import components.input.KeyInputProvider;
import components.input.PointerInputProvider;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Pattern;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

import network.Network;

import platform.debugger.DAPDebugger;
import platform.debugger.Debugger;

import replay.Bk2ReplayData;
import sstates.SaveState;
import system.EmulatableSystem;

/**
 * Main frame of the emulator.
 */
public class Emulicious extends JFrame implements UpdatableApplication {

	private enum EmulationSystem {

		AUTOMATIC, GAME_BOY, GAME_BOY_COLOR, MASTER_SYSTEM, GAME_GEAR, MSX

	}

	private static class PropertyBasedRecentFilesList extends RecentFilesList {

		public PropertyBasedRecentFilesList(final String propertyName, final int maxLength) {
			// Stored under "Recent" plus the property name, e.g. "RecentMSXBIOS". The entry whose
			// absolute path equals the property value is shown selected, and choosing an entry
			// writes its absolute path to that property.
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

	static class UpdateTitleRunnable implements Runnable {

		private long start;

		@Override
		public void run() {
			// Percent of real-time speed. If the last emulated second took 0.5 s, speed is 100 *
			// 1e9 / 5e8 = 200. The fps figure scales the display window's frame count by that
			// percentage.
			final long speed = Math.round(100. * 1000000000. / (System.nanoTime() - start));
			final boolean running = isRunning();
			// When stopped or suspended, the title shows "suspended" if still running, "paused" if
			// a system is loaded, and otherwise no status. The network state is always appended.
			window.setTitle(TITLE + " - " + (isSuspended() || !running ? running ? "suspended" : system != null ? "paused" : "" : speed + "% (" + displayWindow.getFrameCount() * speed / 100 + " fps" + (turbo ? " - turbo)" : ") ")) + network.getState());
		}

	}

	/**
	 * Values for the SMSInputDeviceA and SMSInputDeviceB properties. Both default to 1, the SMS
	 * joypad.
	 */
	private static final int INPUT_DEVICE_SMS_SMSJOYPAD = 1;
	private static final int INPUT_DEVICE_SMS_MDJOYPAD3 = 2;
	private static final int INPUT_DEVICE_SMS_MDJOYPAD6 = 3;
	private static final int INPUT_DEVICE_SMS_LIGHTPHASER = 4;
	private static final int INPUT_DEVICE_SMS_SEGA_GRAPHICBOARD = 5;

	/**
	 * Parallel to MASTER_SYSTEM_ERROR_MESSAGES, so index i of one matches index i of the other.
	 */
	private static final String[] MASTER_SYSTEM_ERROR_LABELS =
		{"Break on invalid VDP access", "Break on access to mirror RAM",
			"Break on illegal memory setup"};
	private static final String[] MASTER_SYSTEM_ERROR_MESSAGES =
		{"Error Breakpoint Hit: Accessing the VDP too fast",
			"Error Breakpoint Hit: Accessing mirror RAM",
			"Error Breakpoint Hit: Illegal memory setup"};
	private static final String[] GAME_BOY_ERROR_LABELS;
	private static final String[] GAME_BOY_ERROR_MESSAGES;
	static final String PREFIX_KEYS = "Keys";
	public static final String TITLE;
	public static final String VERSION = "0.7831";
	public static final int WIDTH = 300;
	public static final int HEIGHT = 300;
	public static final int DEFAULT_SAMPLE_RATE = 44100;
	public static final int DEFAULT_SOUND_BUFFER_MILLIS = 60;
	private static final int[] DEFAULT_CGB_COLOR_CORRECTION =
		{0x36, 0x07, 0x06, 0x0a, 0x28, 0x17, 0x06, 0x07, 0x36};
	
	/**
	 * Group 1 captures the extension, ".s" plus two digits, e.g. "game.s01".
	 */
	private static final Pattern PATTERN_SMS_SAVESTATE = Pattern.compile(".*(\\.s\\d\\d)$");
	/**
	 * Accepts ".sn" or ".s" followed by a single digit, e.g. ".sn3" or ".s3".
	 */
	private static final Pattern PATTERN_GB_SAVESTATE = Pattern.compile(".*(\\.sn\\d|\\.s\\d)$");
	private static String[] args;
	private static boolean turbo;
	/**
	 * Percent used in turbo. 0 turns throttling off.
	 */
	private static int throttleTurbo;
	/**
	 * Percent of normal speed used outside turbo.
	 */
	private static int throttle = 100;
	private static int frameskip;
	private static boolean audioSync;
	private static boolean soundMuted;
	private static String host = "localhost";
	private static int port = 5887;
	private static DisplayWindow displayWindow;
	private static KeyInputProvider keyInputProvider;
	private static ButtonInputProvider[] buttonInputProviders;
	private static ButtonInputProvider gbButtonInputProvider;
	private static ButtonInputProvider[] smsButtonInputProviders = new ButtonInputProvider[3];
	private static PointerInputProvider[] pointerInputProviders;
	private static PointerInputProvider[] smsPointerInputProviders = new PointerInputProvider[3];
	private static SoundOutput sound;
	private static final Network network = new Network();
	static EmulatableSystem system;
	static Cartridge cartridge;
	private static String path;
	private static final KeySettings keySettings;
	private static Bk2ReplayData replayData;
	static Emulicious window;
	public static final MemoryEditorModel memoryEditorModel = new MemoryEditorModel() {

		@Override
		public File chooseFile() {
			return Emulicious.chooseFile("Save Memory File", ".bin");
		}

	};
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
	 * properties is still null while these static fields are built, because the static block that
	 * assigns it runs later in textual order. Only the callbacks read it.
	 */
	static final RecentFilesList recentMasterEverdriveOSfiles = new PropertyBasedRecentFilesList("MasterEverdriveOS", 10);
	static final RecentFilesList recentMasterEverdriveFontFiles = new PropertyBasedRecentFilesList("MasterEverdriveFont", 10);
	static final RecentFilesList recentMasterSystemBIOSfiles = new PropertyBasedRecentFilesList("MasterSystemBIOS", 10);
	static final RecentFilesList recentGameGearBIOSfiles = new PropertyBasedRecentFilesList("GameGearBIOS", 10);
	static final RecentFilesList recentXTerminatorOSfiles = new PropertyBasedRecentFilesList("GameGearXTerminator", 10);
	static final RecentFilesList recentGameBoyBootROMfiles = new PropertyBasedRecentFilesList("GameBoyBootROM", 10);
	static final RecentFilesList recentGameBoyColorBootROMfiles = new PropertyBasedRecentFilesList("GameBoyColorBootROM", 10);
	static final RecentFilesList recentMSXBIOSfiles = new PropertyBasedRecentFilesList("MSXBIOS", 10);
	static final RecentFilesList recentMSXdiskROMfiles = new PropertyBasedRecentFilesList("MSXDiskROM", 10);
	static final RecentFilesList recentMSXdiskBfiles = new PropertyBasedRecentFilesList("MSXDiskB", 10);
	private static final HashMap<String, File> patchROMs = new HashMap<>();
	static final Properties properties;
	private static FileChangeWatcher romFileChangeWatcher;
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
	private static SaveState savestateBackup;
	private static boolean savestateUndone;
	private static File savestateBackupFile;
	private static OutputListener memoryEditorListener;

	private static final Thread shutdownHook = new Thread(new Runnable() {

		@Override
		public void run() {
			// Slot 99 is written before settings are saved, and only when SaveStateOnExit parses
			// as true.
			if (Boolean.parseBoolean(properties.getProperty("SaveStateOnExit"))) {
				saveState(99);
			}
			saveSettings();
			DAPDebugger.dispose();
			MidiNoteInputProvider.close();
		}

	});

	private static final Runnable RESTART_RUNNABLE = new RestartRunnable() {

		@Override
		protected void prepareDesktopOpen() {
			if (Boolean.parseBoolean(properties.getProperty("HardwareAcceleration"))) {
				// Passes the hardware-acceleration failure flag to the restarted process. args
				// grows by one on each call.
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
			File file = Emulicious.getJARfile();
			if (file == null) {
				// Falls back to Emulicious.jar relative to the working directory.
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
	private static final Runnable runner = new Runnable() {

		@Override
		public void run() {
			running = true;

			long cycles;
			displayWindow.getFrameCount();
			int current;

			while (running) {
				// Turbo settings stay in force until the end of this emulated second if turbo was
				// on when it started. wait is measured from the start of the second, so switching
				// to the normal throttle after running fast would park to make up all the time
				// gained.
				final boolean turboAtStart = turbo;

				// Each outer iteration emulates one second's worth of cycles, executed at most one
				// frame's worth at a time.
				current = system.getCyclesPerSecond();
				final long now = System.nanoTime();

				while (current > 0 && running) {
					final int execute = Math.min(current, system.getCyclesPerFrame());
					try {
						// current changes by the value execute returns minus the chunk size, so it
						// only shrinks while execute returns less than it was given. If execute
						// throws, current is unchanged and the same chunk is run again.
						cycles = system.execute(execute) - execute;
						current += cycles;
					}
					catch (final Exception exception) {
						exception.printStackTrace();
					}

					// Throttle: park until about 2ms before the target time, then yield for the rest
					if (!audioSync && (!(turbo || turboAtStart) || throttleTurbo > 0)) {
						final int throttlingAmount = turbo || turboAtStart ? throttleTurbo : throttle;
						// Real nanoseconds that the cycles run so far in this emulated second
						// should take at 100%. For example, with 4,000,000 cycles per second and
						// current at 1,000,000, wait is 750,000,000 ns.
						final long wait = (system.getCyclesPerSecond() - current)
								* 1000000000L / system.getCyclesPerSecond();

						// Elapsed time is scaled by the throttle percent. At 200 it counts double,
						// so the target is reached in half the real time and the emulation runs at
						// 200%; at 50 it runs at half speed. Dividing by 100 before multiplying
						// drops less than 100 ns.
						long elapsed = (System.nanoTime() - now) / 100 * throttlingAmount;
						while (wait > elapsed + 2000000) {
							final long parkFor = wait - elapsed - 2000000;
							LockSupport.parkNanos(parkFor);
							elapsed = (System.nanoTime() - now) / 100 * throttlingAmount;
						}
						elapsed = (System.nanoTime() - now) / 100 * throttlingAmount;
						// The yield loop stops 0.5 ms short of the target, not at it.
						while (wait > elapsed + 500000) {
							Thread.yield();
							elapsed = (System.nanoTime() - now) / 100 * throttlingAmount;
						}
					}
				}

				// now is the start of the emulated second just finished, so the title measures how
				// long that second took. The 16.67 ms check caps updates at about 60 per real
				// second, which matters under turbo.
				if (now - updateTitle.start > 16666667L) {
					updateTitle.start = now;
					SwingUtilities.invokeLater(updateTitle);
				}
			}
			// Cleared only here, after running has been reset and the loop has ended.
			runnerThread = null;
		}

	};

	private static final Runnable frameRunner = new Runnable() {

		@Override
		public void run() {
			frameRunnerRunning = true;

			int current;

			while (frameRunnerRunning) {
				// Runs exactly one frame's worth of cycles, then blocks until stepped again.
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
				// Cleared before waiting. To step again, set frameRunnerAdvance (or clear
				// frameRunnerRunning) and notify on frameRunner. The flags are re-checked after
				// every wake-up, including interrupts.
				frameRunnerAdvance = false;
				while (frameRunnerRunning && !frameRunnerAdvance) {
					synchronized (Emulicious.frameRunner) {
						try {
							Emulicious.frameRunner.wait();
						}
						catch (final InterruptedException exception) {
							// don't care
						}
					}
				}
			}
			// Cleared only here, after frameRunnerRunning has been reset and the loop has ended.
			frameRunnerThread = null;
		}

	};

	private static Thread runnerThread;
	private static Thread frameRunnerThread;
	/**
	 * Written and read from different threads, hence volatile.
	 */
	private static volatile boolean running;
	private static volatile boolean frameRunnerRunning;
	private static volatile boolean frameRunnerAdvance;

	static {
		// Parallel to GAME_BOY_ERROR_MESSAGES, with 11 entries each. Index 0 has a message but no
		// label.
		GAME_BOY_ERROR_LABELS = new String[] {null, "Break on ld b, b instruction", "Break on execution of VRAM", "Break on execution of OAM", "Break on execution in port address range", "Break on access to unusable address range", "Break on access to mirror RAM", "Break on access to inaccessible VRAM", "Break on access to inaccessible OAM", "Break on turn off of LCD outside Vblank", "Break on trigger of OAM bug"};
		GAME_BOY_ERROR_MESSAGES = new String[] {"Error Breakpoint Hit: Executing illegal instruction", "Software Breakpoint Hit", "Error Breakpoint Hit: Executing code in VRAM", "Error Breakpoint Hit: Executing code in OAM", "Error Breakpoint Hit: Executing code in port address range", "Error Breakpoint Hit: Accessing unusable address range", "Error Breakpoint Hit: Accessing mirror RAM", "Error Breakpoint Hit: Accessing inaccessible VRAM", "Error Breakpoint Hit: Accessing inaccessible OAM", "Error Breakpoint Hit: Turned off lcd outside of Vblank", "Error Breakpoint Hit: Triggered OAM bug"};
		TITLE = Emulicious.class.getSimpleName();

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
		defaults.setProperty("MouseKey10", "0");
		defaults.setProperty("MouseKey12", "0");
		defaults.setProperty("MouseKey18", "0");
		defaults.setProperty("MouseKey9", "1");
		defaults.setProperty("MouseKey8", "2");
		defaults.setProperty("SMSInputDeviceA", "1");
		defaults.setProperty("SMSInputDeviceB", "1");
		defaults.setProperty("RemoteDebuggingPort", Integer.toString(58870));
		defaults.setProperty("RegistersGameBoy", "AF,BC,BC,HL,SP,PC,LCDC,STAT,LY,DIV,IE,IF");
		defaults.setProperty("RegistersMasterSystem", "AF,BC,DE,HL,IX,IY,SP,PC,AF',BC',DE',HL',R,I,VA,Line");
		defaults.setProperty("RegistersMSX", "AF,BC,DE,HL,IX,IY,SP,PC,AF',BC',DE',HL',R,I,VA,Line");
		defaults.setProperty("GameBoyErrorBreakpointEnabled221", "true");
		defaults.setProperty("GameBoyColorErrorBreakpointEnabled221", "true");
		Debugger.loadDefaultKeySettings(defaults);
		loadDefaultKeySettings(defaults);

		// Every default, including both sets of key settings, is set before properties and
		// keySettings are built on them.
		properties = new Properties(defaults);
		keySettings = new PropertyBasedKeySettings(properties, PREFIX_KEYS);
	}

}
