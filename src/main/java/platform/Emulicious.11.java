package platform;
import common.Properties;
import common.RecentFilesList;
import common.UpdatableApplication;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.cartridge.GBCartridge;
import components.cartridge.SMSCartridge;
import components.input.ButtonInputProvider;
import components.input.ButtonOrInputProvider;
import components.input.MDJoypad3;
import components.input.MDJoypad6;
import components.input.PointerInputProvider;
import components.input.SMSButtons;
import components.input.SMSInputDevice;
import components.input.SMSJoypad;
import components.input.SMSLightPhaser;
import components.input.SegaGraphicBoard;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import network.Network;

import output.GBDisplayWindow;
import output.GBSoundOutput;

import patching.IPS;
import platform.debugger.Debugger;
import platform.viewers.PaletteViewer;
import platform.viewers.SoundViewer;
import platform.viewers.SpriteViewer;
import platform.viewers.TileViewer;
import platform.viewers.TilemapViewer;

import sstates.MekaSaveState;
import sstates.SaveState;
import sstates.gameboy.BGBSaveState;
import sstates.gameboy.GBSaveState;
import system.EmulatableSystem;
import system.GameBoy;
import system.GameBoyColor;
import system.GameGear;
import system.MasterSystem;

@SuppressWarnings("serial")
public class Emulicious extends JFrame implements UpdatableApplication {

	public static final String TITLE;

	static final Properties properties;
	private static int throttleTurbo;
	
	private static boolean audioSync;
	private static boolean soundMuted;

	private static DisplayWindow displayWindow;
	private static ButtonInputProvider gbButtonInputProvider;
	private static ButtonInputProvider[] smsButtonInputProviders;
	private static PointerInputProvider[] smsPointerInputProviders;
	private static SoundOutput sound;
	private static final Network network;

	static EmulatableSystem system;
	static Cartridge cartridge;
	static Emulicious window;

	static final RecentFilesList recentFiles;
	static final RecentFilesList recentMasterEverdriveOSfiles;
	static final RecentFilesList recentMasterEverdriveFontFiles;
	static final RecentFilesList recentMasterSystemBIOSfiles;
	static final RecentFilesList recentGameGearBIOSfiles;
	static final RecentFilesList recentXTerminatorOSfiles;
	static final RecentFilesList recentGameBoyBootROMfiles;
	static final RecentFilesList recentGameBoyColorBootROMfiles;
	static final RecentFilesList recentMSXBIOSfiles;
	static final RecentFilesList recentMSXdiskROMfiles;
	static final RecentFilesList recentMSXdiskBfiles;
	private static final HashMap<String, File> patchROMs;
	
	private static SaveState savestateBackup; // Used for Undo Savestate behavior. Can be null
	private static boolean savestateUndone;
	private static File savestateBackupFile; // Only used if backup was loaded
	
	private static OutputListener memoryEditorListener;
	
	private static volatile boolean running;
	
	private static void createGameGear(boolean smsMode) {
		system = new GameGear(createSMSDisplayWindow(), createSMSSoundOutput(2), properties.getInt("GameGearRegion"), smsMode || ((Boolean.parseBoolean(properties.getProperty("GameGearSMSmode")))));

		// Try to load the Game Gear BIOS
		GameGear gameGear = (GameGear)system;
		// A null setting selects the built-in BIOS. Any other value is opened as a path. When that
		// fails, the built-in BIOS is used unless the value is the NO_BIOS sentinel, in which case
		// none is set.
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
		// Port 2 of the SMS button providers drives the Game Gear buttons.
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
	
	private static GBDisplayWindow createGBDisplayWindow() {
		final GBDisplayWindow gbDisplayWindow = new GBDisplayWindow(displayWindow);
		updateDmgColors();
		updateCgbColorCorrection();
		displayWindow.clearLightPhasers(); // Clear light phasers

		MemoryEditor.removeOutputListener(memoryEditorListener);
		// The previous listener is removed first, so a display window from an earlier system stops
		// receiving updates and listeners do not pile up across system switches.
		MemoryEditor.addOutputListener(memoryEditorListener = new OutputListener() {

			@Override
			public void outputAvailable(int output, int address, int value) {
				if (output == 2) {
					// Two consecutive addresses map to one index. For example, 0x20 and 0x21 both
					// mark 0x10.
					gbDisplayWindow.makeTileDirty(address >> 1);
				}
			}
			
		});
		return gbDisplayWindow;
	}
	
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
				// getType is fixed to 0 whatever the file contains.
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
	 * Device types 0 to 5 are known. Any other value gives NULL_DEVICE. port indexes the provider
	 * arrays.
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
			// The pointer provider for this port is cast to ButtonInputProvider, so it must
			// implement both interfaces.
			return new SMSLightPhaser(port, new ButtonOrInputProvider(smsButtonInputProviders[port], (ButtonInputProvider)smsPointerInputProviders[port]), smsPointerInputProviders[port]);
		case 5:
			return new SegaGraphicBoard(port, new ButtonOrInputProvider(smsButtonInputProviders[port], (ButtonInputProvider)smsPointerInputProviders[port]), smsPointerInputProviders[port]);
		}
		return SMSInputDevice.NULL_DEVICE;
	}
	
	private static void loadState(File file) {
		try {
			setState(loadSaveState(file));
		} catch (FileNotFoundException e) {
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A null state does nothing. Emulation is always started afterwards, even if it was stopped
	 * before the call.
	 */
	private static void setState(SaveState saveStateFile) {
		if (saveStateFile == null) {
			return;
		}
		boolean tracerEnabled = MemoryTracer.isEnabled();
		// The tracer is turned off while the whole system state is swapped, then set back to its
		// previous setting.
		MemoryTracer.setEnabled(false); // Disable MemoryTracer while the state is replaced
		stop();
		try {
			// The current state becomes the undo backup before the new one is applied.
			// savestateBackupFile is cleared so undo reloads the state instead of writing a file.
			// For systems without save states this backup is null, so undo stays unavailable.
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
	
	private static SaveState getSystemState() {
		// Emulation is stopped only while the snapshot is taken, and restarted only if it was
		// running before.
		boolean wasRunning = running;
		stop();
		SaveState ssf = createSaveState();
		if (wasRunning) {
			start();
		}
		return ssf;
	}
	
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
	 * The file's current contents are read first so an overwrite can be undone. If reading fails
	 * with FileNotFoundException, the earlier backup fields are left as they were.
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
	 * Lookup order: the directory under the working directory if it exists, then one under the
	 * home directory, which is created if needed. If creating fails, a path under the XDG data
	 * home is returned, or else under the home directory, without being created.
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
	
	private static File getStateFile(int saveSlot) {

		// Get the name of the save state file including path
		File romFile = getROMfile();
		
		if (romFile == null) {
			return null;
		}
		
		// Extract the filename and remove any extension
		String fileName = romFile.getName();
		// Everything from the last dot on is dropped, so the ROM name is expected to have an
		// extension. For example, Tetris.gb with slot 3 gives Tetris.sn3, and Sonic.sms with slot
		// 3 gives Sonic.S03.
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
	
	static void saveState(int saveSlot) {

		File dir = getSaveStateDirectory();
		// The directory is created first because getStateFile may return a path inside it.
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
				// A backup that came from overwriting a slot file is written back to that file. It
				// is not loaded into the running system.
				if (savestateBackupFile != null) {
					savestateBackup.writeToFile(savestateBackupFile);
				}
				else {
					// setState stores the state from just before the undo as the new backup and
					// clears savestateUndone. That is why the flag is set only after it returns,
					// and why a later redo returns to the undone state.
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
	
	static void redoSavestateAction() {
		if (canRedoSavestateAction()) {
			try {
				if (savestateBackupFile != null) {
					savestateBackup.writeToFile(savestateBackupFile);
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
			// Slots are scanned in the order 0 to 9, then 99. When i reaches 10 it is set to 99,
			// and the loop's i++ makes it 100, which ends the loop.
			if (i>=10) i=99;
			File stateFile = getStateFile(i);
			if (stateFile != null && stateFile.exists()) {
				long stateTime = stateFile.lastModified();
				// The comparison is strict, so on equal timestamps the lower slot wins. A file
				// whose lastModified is 0 is never picked. The result is -1 when no state file
				// exists.
				if (stateTime-mostRecentTime > 0) {
					mostRecent = i;
					mostRecentTime = stateTime;
				}
			}
		}
		return mostRecent;
	}

	
	static void takeScreenshot() {
		if (displayWindow==null || getROMfile()==null) return;
		String fileName = getROMfile().getName();
		fileName = fileName.substring(0, fileName.lastIndexOf('.'));

		getScreenshotsDirectory().mkdirs();
		File file = new File(getScreenshotsDirectory(), fileName + ".png");
		int i=1;
		// Existing screenshots are not overwritten. The names used are game.png, then game-1.png,
		// game-2.png and so on.
		while (file.exists()) {
			file = new File(file.getParentFile(), fileName + "-" + i + ".png"); 
			i++;
		}

		displayWindow.writeScreenToFile(file);
	}
	
	private static void applyPatch(File ipsFile) {
		try {
			IPS patch = new IPS(ipsFile);
			// If the patch cannot be applied to the loaded cartridge, the user may reload the ROM
			// with the patch applied during loading.
			if (!cartridge.applyPatch(patch, true)) {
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
	
	static void saveSettings() {
		try {
			if (window != null) {
				// The keys use the class's simple name, for example WindowEmuliciousX.
				properties.setProperty("Window" + window.getClass().getSimpleName() + "X", window.getX() + "");
				properties.setProperty("Window" + window.getClass().getSimpleName() + "Y", window.getY() + "");
				properties.setProperty("Window" + window.getClass().getSimpleName() + "Width", window.getWidth() + "");
				properties.setProperty("Window" + window.getClass().getSimpleName() + "Height", window.getHeight() + "");
			}
			int i=0;
			// RecentPatchROM i pairs with the i-th entry of recentFiles. Keys for entries that are
			// not patches are removed so a stale ROM path cannot pair with a different entry.
			for (File file : recentFiles) {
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
				// The scale is rounded down to a multiple of 0.25, for example 1.6 becomes 6.4,
				// then 6, then 1.5. 1 is the default, so it is not stored. Nothing is stored while
				// in fullscreen.
				float scale = ((int)(displayWindow.getScale()*4))/4f; // Round down to a multiple of .25
				if (scale == 1f) {
					properties.remove("Scale"); // Default value
				}
				else {
					properties.setProperty("Scale", scale + "");
				}
			}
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
	
	private static void loadSettings() {
		try {
			FileInputStream in = new FileInputStream(getConfigFile());
			properties.load(in);
			in.close();
		} catch (FileNotFoundException e) {
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The flag is recorded only when the variable is set and acceleration is not available.
		if (System.getenv("J2D_D3D_NO_HWCHECK") != null) {
        	if (!isHardwareAccelerated()) {
        		// The hardware check is disabled but hardware acceleration is not available
        		properties.put("HardwareAccelerationUnsupported", "true");
        	} 
    	}
		throttleTurbo = properties.getInt("ThrottleTurbo");
		setAudioSync(Boolean.parseBoolean(properties.getProperty("AudioSync")));
		soundMuted = Boolean.parseBoolean(properties.getProperty("SoundMuted"));
		String shift = properties.getProperty("VolumeShift");
		if (shift!=null) {
			// This converts the old shift setting once, for example shift 1 gives volume 50 and
			// shift 2 gives 25. The old key is then removed.
			properties.setProperty("Volume", Integer.toString(100>>Integer.parseInt(shift)));
			properties.remove("VolumeShift");
		}
		// The patch-to-ROM map is keyed by the patch file name only, read from the raw Recent0 to
		// Recent9 entries.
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
		// Paths to files that no longer exist are dropped so the create methods fall back to their
		// defaults. The NO_BIOS and NO_BOOT_ROM sentinels are kept. The OS and font settings have
		// no sentinel.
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

}
