package platform;
import common.Properties;
import common.UpdatableApplication;
import components.cartridge.Cartridge;
import components.cartridge.GGXTerminator;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import system.EmulatableSystem;
import system.GameGear;
import system.MSX;
import system.MasterSystem;

/**
 * Main frame. The menu builders are static and work on the shared static system, cartridge, window
 * and properties.
 */
public class Emulicious extends JFrame implements UpdatableApplication {
	
	private static DisplayWindow displayWindow;
	
	/**
	 * The reload listeners treat a null system as nothing to reload and store the new setting
	 * without prompting.
	 */
	static EmulatableSystem system;
	/**
	 * Read by the X-Terminator menus to decide whether cartridge-specific entries apply.
	 */
	static Cartridge cartridge;
	static Emulicious window;
	/**
	 * Backing store for every menu setting. Menus read it again each time they open rather than
	 * caching their state.
	 */
	static final Properties properties;

	private static JMenu makeMenuGameGearRegion() {
		JMenu region = new JMenu("Region");
		region.setMnemonic('r');
		ButtonGroup group = new ButtonGroup();
		
		// Export is checked at 0x40, yet choosing it removes the key rather than storing 0x40. The
		// mark then follows only if an absent key reads back as 0x40.
		JRadioButtonMenuItem export = new JRadioButtonMenuItem("Export", properties.getInt("GameGearRegion") == 0x40);
		export.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Shared pattern for settings that need a reload. With no system loaded, i stays
				// NO_OPTION, so the choice is stored without asking and without reloading.
				int i = JOptionPane.NO_OPTION;
				if(system != null) i = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
				// Cancel keeps the old setting. No stores it but leaves the running ROM as it is,
				// so it applies on the next load. Yes stores it and then reloads.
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
				// Swing has already moved the radio check before the dialog, even if the user
				// cancels. Resyncing from the properties each time the menu opens puts the marks
				// back in line with the stored value.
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
					// Hide removes the key, yet it shows checked at 0. The other entries store 6,
					// 7, 2 and 3 explicitly.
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

	/**
	 * Submenus appear in the order they are added here.
	 */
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
					// The value is stored in decimal, so 0xF0 is written as "240" and read back as
					// 0xf0 by getInt.
					properties.setProperty("UninitializedMemory", "240");
					if(i == JOptionPane.YES_OPTION)
						reloadROM();
				}
			}
		});
		uninitializedMemory.add(asF0);
		group.add(asF0);
		
		// Any negative value counts as random. Choosing this entry stores -1.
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
		
		bootROMs.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				// Rebuilt on every open. removeAll comes first so items are not added again each
				// time the menu is shown.
				bootROMs.removeAll();
				String reload = DMGSystem.checkROM();
				// A non-null string from checkROM replaces the ROM list with that text as a single
				// item, and the asterisk in the title flags it.
				if(reload != null) {
					bootROMs.setText("Boot ROMs*");
					bootROMs.add(reload);
				}
				else {
					bootROMs.setText("Boot ROMs");
					JRadioButtonMenuItem[] items = DMGSystem.getROMs();
					// A fresh group each open ties the current items together, so only one boot
					// ROM can be checked.
					ButtonGroup group = new ButtonGroup();
					for(int i = 0; i < items.length; ++i) {
						group.add(items[i]);
						bootROMs.add(items[i]);
					}
				}			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
				
		return bootROMs;
	}

	private static JMenu makeMenuGameBoyColorBootROMs() {
		JMenu bootROMs = new JMenu("Boot ROMs");
		bootROMs.setMnemonic('b');
		
		bootROMs.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				bootROMs.removeAll();
				String reload = GBCSystem.checkROM();
				if(reload != null) {
					bootROMs.setText("Boot ROMs*");
					bootROMs.add(reload);
				}
				else {
					bootROMs.setText("Boot ROMs");
					JRadioButtonMenuItem[] items = GBCSystem.getROMs();
					ButtonGroup group = new ButtonGroup();
					for(int i = 0; i < items.length; ++i) {
						group.add(items[i]);
						bootROMs.add(items[i]);
					}
				}			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
				
		return bootROMs;
	}

	private static JMenu makeMenuMasterSystemBIOSes() {
		JMenu bios = new JMenu("BIOSes");
		bios.setMnemonic('b');

		bios.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				bios.removeAll();
				String reload = MasterSystem.checkBIOS();
				if(reload != null) {
					bios.setText("BIOSes*");
					bios.add(reload);
				}
				else {
					bios.setText("BIOSes");
					JRadioButtonMenuItem[][] emulatorNats = MasterSystem.getROMs();
					// One group spans the top-level items and all submenus, so only one BIOS is
					// checked overall.
					ButtonGroup group = new ButtonGroup();
					// Each row puts its first item directly in the BIOS menu and the rest in a
					// submenu titled S.GAME[i]. S.GAME therefore needs at least as many entries as
					// there are rows, and every row needs at least one item. A row of one item
					// still adds an empty submenu.
					for(int i = 0; i < emulatorNats.length; ++i) {
						group.add(emulatorNats[i][0]);
						bios.add(emulatorNats[i][0]);
						JMenu sub = new JMenu(S.GAME[i]);
						for(int j = 1; j < emulatorNats[i].length; ++j) {
							group.add(emulatorNats[i][j]);
							sub.add(emulatorNats[i][j]);
						}
						bios.add(sub);
					}
				}			
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
				
		return bios;
	}

	private static JMenu makeMenuMasterEverdrive() {
		JMenu master = new JMenu("Master Everdrive");
		master.setMnemonic('e');
		
		master.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				// Cleared on each open so the widget is added at most once. The title is the same
				// in both branches.
				master.removeAll();
				if(MasterEverdrive.isRemoved()) {
					master.setText("Master Everdrive");
				}
				else {
					master.setText("Master Everdrive");
					master.add(MasterEverdrive.getWidget());
				}			
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
				
		return master;
	}



	private static JMenu makeMenuGameGearBIOSes() {
		JMenu bios = new JMenu("BIOSes");
		bios.setMnemonic('b');

		bios.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				bios.removeAll();
				String reload = GameGear.checkBIOS();
				if(reload != null) {
					bios.setText("BIOSes*");
					bios.add(reload);
				}
				else {
					bios.setText("BIOSes");
					// Same layout as the Master System BIOS menu: the first item of each row at
					// top level, the rest in a submenu named from S.GAME[i].
					JRadioButtonMenuItem[][] emulatorNats = GameGear.getROMs();
					ButtonGroup group = new ButtonGroup();
					for(int i = 0; i < emulatorNats.length; ++i) {
						group.add(emulatorNats[i][0]);
						bios.add(emulatorNats[i][0]);
						JMenu sub = new JMenu(S.GAME[i]);
						for(int j = 1; j < emulatorNats[i].length; ++j) {
							group.add(emulatorNats[i][j]);
							sub.add(emulatorNats[i][j]);
						}
						bios.add(sub);
					}
				}			
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
				
		return bios;
	}

	private static JMenu makeMenuEverdriveGG() {
		JMenu gg = new JMenu("Everdrive GG");
		gg.setMnemonic('e');
		
		gg.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				gg.removeAll();
				if(EverdriveGG.isRemoved()) {
					gg.setText("Everdrive GG");
				}
				else {
					gg.setText("Everdrive GG");
					gg.add(EverdriveGG.getWidget());
				}			
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
				
		return gg;
	}



	private static JMenu makeMenuXTerminatorGG() {
		JMenu xterminator = new JMenu("X-Terminator");
		xterminator.setMnemonic('x');
		
		xterminator.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				xterminator.removeAll();
				// Checked against the current cartridge each time the menu opens, so a cartridge
				// loaded later is picked up. The widget is only offered for an X-Terminator
				// cartridge.
				if(cartridge instanceof GGXTerminator) {
					xterminator.setText("X-Terminator");
					xterminator.add(GGXTerminator.getWidget((GGXTerminator)cartridge));
				}
				else {
					xterminator.setText("X-Terminator");
				}			
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
				
		return xterminator;
	}



	/**
	 * Unlike the menus above, this is built once from the cartridge present at call time. The
	 * captured xt does not follow a later cartridge change, so the menu has to be rebuilt when the
	 * cartridge changes.
	 */
	static JMenu makeMenuXTerminatorGGactionMode() {
		JMenu actionMode = new JMenu("Mode Switch");
		actionMode.setMnemonic('s');
		
		// With any other cartridge, or none, the menu is returned disabled and empty.
		actionMode.setEnabled((cartridge instanceof GGXTerminator));
		if(!(cartridge instanceof GGXTerminator))
			return actionMode;
		
		final GGXTerminator xt = (GGXTerminator)cartridge;
		
		// The initial marks follow the cartridge's current mode.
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
	 * Builds a pixel aspect ratio menu stored under the system's simple class name plus "PAR",
	 * e.g. "GameGearPAR". names and parValues must be the same length, because items are sized
	 * from parValues and each one indexes names.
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
					// The first entry is the square default, so picking it removes the key instead
					// of storing "1.0".
					if(index == 0) {
						properties.remove(propertyName);
					}
					else {
						properties.setProperty(propertyName, Float.toString(parValues[index]));
					}
					// Unlike the other settings this one applies live, with no reload. It applies
					// only when the running system is exactly this class, since getClass()
					// equality does not accept subclasses.
					if(getEmulatedSystem().getClass() == systemClass)
						displayWindow.setPixelAspectRatio(parValues[index]);
				}
			});
		}
		pixelAspectRatio.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				for(int i = 0; i < items.length; ++i) {
					// Matching is by string, so the stored text must equal Float.toString of the
					// listed value, e.g. 5f / 4f is stored and compared as "1.25". The default
					// "1.0" is what Float.toString gives for 1.0f, so the first entry shows
					// checked when the key is absent.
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
		
		// Boolean.parseBoolean gives false for a missing key, so NTSC is the default. PAL stores
		// "true" and NTSC removes the key.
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
				// PAL is read from the property and NTSC is set to its complement, so exactly one
				// shows checked when the menu opens.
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
		
		// Both levels are stored explicitly as 0 or 1. Each mark is rechecked against the stored
		// value when the menu opens.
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

}
