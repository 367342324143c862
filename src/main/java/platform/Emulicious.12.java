package platform;

import common.CheckBoxMenuItem;
import common.KeySettings;
import common.MenuItem;
import common.Properties;
import common.RestartRunnable;
import common.UpdatableApplication;
import components.cartridge.Cartridge;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import platform.debugger.DAPDebugger;
import platform.debugger.Debugger;
import platform.debugger.SystemDebugger;
import platform.viewers.PaletteViewer;
import platform.viewers.SoundViewer;
import platform.viewers.SpriteViewer;
import platform.viewers.TileViewer;
import platform.viewers.TilemapViewer;
import platform.viewers.VideoViewer;

import system.DebuggableSystem;
import system.EmulatableSystem;
import system.GameBoy;
import system.MSX;
import system.MasterSystem;

public class Emulicious extends JFrame implements UpdatableApplication {
	public static final String TITLE;

	private static String[] args;

	static EmulatableSystem system;
	static Cartridge cartridge;

	private static final KeySettings keySettings;
	static Emulicious window;
	public static final MemoryEditorModel memoryEditorModel;

	static final Properties properties;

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
	private static MenuItem menuItemDebugger;
	private static MenuItem menuItemMemory;
	private static MenuItem menuItemTilemap;
	private static MenuItem menuItemTile;
	private static MenuItem menuItemScreenshot;

	private static final Thread shutdownHook;

	private final static HashMap<String,String> parseArgs(String[] args) {
		String[] restartArgs = RestartRunnable.parseArgs();
		if (restartArgs.length > 0) {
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

	private static final Runnable RESTART_RUNNABLE;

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
}
