package platform;

import common.CheckBoxMenuItem;
import common.FileChangeWatcher;
import common.MenuItem;
import common.Properties;
import common.RecentFilesList;
import common.UpdatableApplication;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.cartridge.GBCartridge;
import components.cartridge.GGXTerminator;
import components.cartridge.MSXCartridge;
import components.cartridge.MasterEverdrive;
import components.cartridge.SMSCartridge;
import components.input.ButtonInputProvider;
import components.input.KeyInputProvider;
import components.input.SMSButtons;
import components.sound.MSXAudioMidiInterface;
import components.video.GGVDP;
import disassembler.Z80Disassembler;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import msx.MSXDisk;
import msx.MSXKeyboard;

import network.Network;
import output.MSXDisplayWindow;
import output.MSXSoundOutput;
import output.SMSDisplayWindow;
import output.SMSSoundOutput;

import patching.IPS;
import platform.debugger.SystemDebugger;
import platform.viewers.PaletteViewer;
import platform.viewers.SoundViewer;
import platform.viewers.SpriteViewer;
import platform.viewers.TileViewer;
import platform.viewers.TilemapViewer;
import sstates.SaveState;
import system.EmulatableSystem;
import system.MSX;
import system.MasterSystem;

/**
 * All emulator state is static and shared by a single main window.
 */
public class Emulicious extends JFrame implements UpdatableApplication
{
	private static enum EmulationSystem {AUTOMATIC, GAME_BOY, GAME_BOY_COLOR, MASTER_SYSTEM, GAME_GEAR, MSX};

	public static final String TITLE;
	
	private static boolean audioSync;
	private static boolean soundMuted;	
	private static DisplayWindow displayWindow;
	private static KeyInputProvider keyInputProvider;
	private static ButtonInputProvider[] smsButtonInputProviders;
	
	private static SoundOutput sound;

	private static final Network network;
	
	static EmulatableSystem emulatedSystem;
	static Cartridge cartridge;
	private static String path;
	static Emulicious window;

	static final RecentFilesList recentFiles;
		
	private static final HashMap<String, File> patchROMs;
	static final Properties properties;
	private static FileChangeWatcher romFileChangeWatcher;
	
	// menu items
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
	private static MenuItem menuItemDebugger;
	private static MenuItem menuItemMemory;
	private static MenuItem menuItemTilemap;
	private static MenuItem menuItemTile;
	private static MenuItem menuItemSprite;
	private static MenuItem menuItemPalette;
	private static MenuItem menuItemMemoryTracer;
	private static MenuItem menuItemSoundViewer;
	private static MenuItem menuItemScreenshot;

	private static SaveState savestateBackup;
	private static boolean savestateUndone;
	
	private static OutputListener memoryEditorListener;

	static void openFile(File file, IPS ips, boolean paused, boolean memoryEditor, boolean romFileChangeWatcher)
	{
		if(file == null)
		{
			return;
		}
		
		// && binds tighter than ||, so the watcher is kept only when this call asks for one and
		// the existing watcher holds this same File object (compared by reference, not by path);
		// any other call drops it first.
		if(!romFileChangeWatcher || Emulicious.romFileChangeWatcher != null && file != Emulicious.romFileChangeWatcher.getFile())
		{
			removeRomFileChangeWatcher();
		}

		if(file.getName().toLowerCase().endsWith(".ips"))
		{
			// apply patch
			try
			{
				// Patches are remembered by file name only, so two patches with the same name in
				// different folders share one ROM and the chooser is skipped for the second.
				File romFile = patchROMs.get(file.getName());
				
				if(romFile != null)
				{
					openFile(romFile, new IPS(file), paused, memoryEditor);
				}
				else if(showFileChooser(window, new IPS(file)))
				{
					patchROMs.put(file.getName(), getROMfile());
				}
				
				// This overwrites the path set by the inner call, so afterwards path names the
				// patch file rather than the patched ROM.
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
			// Emulation is stopped before path and the system are replaced.
			stop();

			path = file.getAbsolutePath();

			try
			{
				// pick the first supported entry from the zip file
				if(path.toLowerCase().endsWith(".zip"))
				{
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
							// The first matching entry wins, and its name is appended to the
							// archive path, e.g. "C:\roms\pack.zip" plus "game.sms" gives
							// "C:\roms\pack.zip\game.sms".
							path += File.separatorChar + zipEntry.getName();
							break;
						}
					}

					zipFile.close();
					
					// .IPS patch
					if(path.toLowerCase().endsWith(".ips"))
					{
						// A patch inside the archive is reopened as a plain file, then the archive
						// itself is listed in recent files.
						openFile(new File(path));
						recentFiles.add(file);
						return;
					}
					
					// No entry matched, so the path still ends in .zip and the error dialog is
					// shown instead.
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

				savestateBackup = null;
				savestateUndone = false;
				
				// Captured before emulatedSystem is cleared below, because systemUpdated needs to
				// know what the previous system was.
				boolean disassembler = emulatedSystem instanceof SystemDebugger;

				if(emulatedSystem != null)
				{
					MemoryTracer.setEnabled(false);
				
					emulatedSystem.shutdown();
					
					if(Boolean.parseBoolean(properties.getProperty("SaveStateOnExit")))
					{
						saveState(99);
					}

					Z80Disassembler.cleanUp();

					restoreMenuAccelerators();
				}

				emulatedSystem = null;
				
				// valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException for a missing property; neither is caught by the handlers
				// below.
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
							cartridge = new SMSCartridge(path, ips);
						}
						else if(canEnableMasterEverdrive() && ((path.toLowerCase().endsWith(".gg") && Boolean.parseBoolean(properties.getProperty("EverdriveGGenabled"))) || (!path.toLowerCase().endsWith(".gg") && Boolean.parseBoolean(properties.getProperty("MasterEverdriveEnabled")))))
						{
							cartridge = new MasterEverdrive(properties.getProperty("MasterEverdriveOS"), properties.getProperty("MasterEverdriveFont"), path, recentFiles, ips, path.toLowerCase().endsWith(".gg"));
						}
						else if(canEnableXTerminator() && path.toLowerCase().endsWith(".gg") && Boolean.parseBoolean(properties.getProperty("XTerminatorGGenabled")))
						{
							cartridge = new GGXTerminator(properties.getProperty("XTerminatorOS"), path, ips, smsButtonInputProviders[2]);
						}
						else
						{
							cartridge = new SMSCartridge(path, ips);
						}
						
						if(cartridge instanceof SMSCartridge)
						{
							if(path.toLowerCase().endsWith(".gg"))
							{
								// The flag is set only when the path contains "[S]", matched
								// case-sensitively.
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
						
						// In Game Gear mode a .sms file also sets the flag.
						createGameGear(path.contains("[S]") || path.toLowerCase().endsWith(".sms"));
						break;

					case MSX:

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

				// This must run after the system exists, because the stored ratio is looked up by
				// the system's class name.
				updatePixelAspectRatio();

				window.pack();

				if(Boolean.parseBoolean(properties.getProperty("Fullscreen")) != isFullscreen())
				{
					toggleFullscreen();
				}

				// Memory is filled before the cartridge goes in.
				emulatedSystem.uninitializeMemory(properties.getInt("UninitializedMemory"));
				emulatedSystem.insertCartridge(cartridge);

				systemUpdated(disassembler);

				if(cartridge instanceof GBCartridge)
				{
					// The network menu is present only for Game Boy cartridges, at index 3 of the
					// Options menu.
					menuOptions.add(menuNetwork, 3);
				}
				else
				{
					menuOptions.remove(menuNetwork);
				}
				
				menuState.setEnabled(canSaveState());
				
				// With a patch, the .ips branch of the caller does these steps itself after this
				// call returns, so skipping them here avoids running them twice and lists the
				// patch, not the ROM, in recent files.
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
			}
			catch(FileNotFoundException e)
			{
				// On failure the title is reset, but the old system has already been shut down.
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
	
	private static void reloadROM()
	{
		if(canReloadROM())
		{
			openFile(getROMfile());
		}
	}
	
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

		if(emulatedSystem != null)
		{
			MemoryTracer.setEnabled(false);
			
			// Unlike a switch of ROMs, unloading also closes the tool windows.
			closeTools();

			emulatedSystem.shutdown();

			// The exit state is saved to slot 99 after the system has been shut down.
			if(Boolean.parseBoolean(properties.getProperty("SaveStateOnExit")))
			{
				saveState(99);
			}

			Z80Disassembler.cleanUp();

			restoreMenuAccelerators();
		}

		emulatedSystem = null;
		cartridge = null;

		// The title change is queued on the Swing event thread rather than applied immediately.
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
	
	private static void createRomFileChangeWatcher()
	{
		// At most one watcher exists; an existing one is kept as it is.
		if(romFileChangeWatcher == null)
		{
			romFileChangeWatcher = new FileChangeWatcher(getROMfile());
			romFileChangeWatcher.startWatching(1000, new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Reloads only while the file exists, so a deleted or half-replaced file is
					// not reopened.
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

	static boolean canEnableMasterEverdrive()
	{
		// Both the setting and the file it names must exist.
		if(properties.getProperty("MasterEverdriveOS") != null && new File(properties.getProperty("MasterEverdriveOS")).exists())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private static boolean canEnableXTerminator()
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

	private static SMSSoundOutput createSMSSoundOutput(int sampleSize)
	{
		// Falls back to 44100 and 60 when the settings are absent. The new output also replaces
		// the shared sound field.
		sound = new SMSSoundOutput(properties.getInt("SoundSampleRate", 44100), properties.getInt("SoundBufferMillis", 60), sampleSize);
		sound.setSoundEnabled(!soundMuted);
		sound.setVolume(properties.getInt("Volume"));
		sound.setAudioSync(audioSync);

		SoundViewer.setSoundOutput(sound);
		
		return (SMSSoundOutput)sound;
	}

	private static SMSDisplayWindow createSMSDisplayWindow()
	{
		final SMSDisplayWindow smsDisplayWindow = new SMSDisplayWindow(displayWindow, properties.getInt("GGOffscreenArea"), Boolean.parseBoolean(properties.getProperty("SMSHideBorders")), Boolean.parseBoolean(properties.getProperty("EmulateVDPconstraints")));

		// The previous listener is removed first so memory edits reach only the current display.
		MemoryEditor.removeOutputListener(memoryEditorListener);
		MemoryEditor.addOutputListener(memoryEditorListener = new OutputListener()
		{
			@Override
			public void outputAvailable(int outputType, int address, int value)
			{
				if(outputType == 2)
				{
					// Pattern index is the address divided by 4, e.g. address 100 marks pattern
					// 25.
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
		// Requires cartridge to be an MSXCartridge, because MemoryTracer.create casts it. Any
		// other type throws ClassCastException.
		emulatedSystem = new MSX(Boolean.parseBoolean(properties.getProperty("MSXPAL")), createMSXDisplayWindow(), createMSXSoundOutput());

		MSX msx = ((MSX)emulatedSystem);
		
		msx.setBIOS(properties.getProperty("MSXBIOS"));
		
		String diskROM = properties.getProperty("MSXDiskROM");
		
		if(diskROM != null)
		{
			msx.setDiskROM(diskROM);
		}
		
		// Slot 1 takes the second drive's image from the settings.
		msx.insertDisk(1, properties.getProperty("MSXDiskB"));

		msx.plugInInputDevice(0, new MSXKeyboard(Emulicious.keyInputProvider));

		msx.setMSXAudio(new MSXAudioMidiInterface(MidiNoteInputProvider.getInstance()));

		MemoryTracer.create(msx, (MSXCartridge)cartridge);
		MemoryTracer.setEnabled(Boolean.parseBoolean(properties.getProperty("MemoryTracer")));
		
		// On the MSX every listed shortcut is cleared and turbo moves to Alt+PageUp.
		// restoreMenuAccelerators puts them back when the system is shut down.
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

	private static void updatePixelAspectRatio()
	{
		// Reset first so a ratio saved for the previous system does not carry over.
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
	
	private static void createMasterSystem()
	{
		emulatedSystem = new MasterSystem(Boolean.parseBoolean(properties.getProperty("SMSPAL")), createSMSDisplayWindow(), createSMSSoundOutput(1), properties.getInt("SMSVolumeLevels"), Boolean.parseBoolean(properties.getProperty("EmulateVDPconstraints")), Boolean.parseBoolean(properties.getProperty("SMSFM")));

		MasterSystem masterSystem = ((MasterSystem)emulatedSystem);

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
				
				// When the configured BIOS fails to load, the built-in one is used, except when
				// the setting is "NO_BIOS", which leaves no BIOS set. A missing file is not
				// logged.
				if(!"NO_BIOS".equals(properties.getProperty("MasterSystemBIOS")))
				{
					masterSystem.setBIOS(MasterSystem.createEmuliciousBIOS());
				}
			}
		}
		else
		{
			// With no setting at all, the built-in BIOS is used.
			masterSystem.setBIOS(MasterSystem.createEmuliciousBIOS());
		}

		masterSystem.setButtons(new SMSButtons(smsButtonInputProviders[2]));

		updateInputDevices();
		
		// Requires cartridge to be an SMSCartridge, because of this cast.
		MemoryTracer.create(masterSystem, (SMSCartridge)cartridge);
		MemoryTracer.setEnabled(Boolean.parseBoolean(properties.getProperty("MemoryTracer")));
	}
}
