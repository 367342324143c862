/*
 * Builds the menus that list boot ROMs and BIOSes and that show flash-cartridge widgets. Each
 * factory returns a JMenu that stays empty until it is opened. Its MenuListener then clears and
 * refills it on every menuSelected, so the contents reflect whatever the queried classes report at
 * that moment. The ROM and BIOS menus first call a check method: a non-null string replaces the
 * list with a single plain item and marks the title with an asterisk; otherwise the returned radio
 * items are put in one ButtonGroup. The cartridge menus add a widget only when the device or
 * cartridge is present.
 */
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
 * Every factory shown is static and uses no frame instance, so each can be called without
 * constructing the window.
 */
public class Emulicious extends JFrame implements UpdatableApplication {

	private static JMenu makeMenuGameBoyBootROMs() {
		JMenu bootROMs = new JMenu("Boot ROMs");
		bootROMs.setMnemonic('b');
		
		// Refilling on each open, rather than once at creation, lets the items track the current
		// result of checkROM and getROMs.
		bootROMs.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				// Clearing first stops items from piling up; without it, each opening would append
				// another full copy of the list.
				bootROMs.removeAll();
				String reload = DMGSystem.checkROM();
				// A non-null result takes the place of the whole list. add(String) wraps it in a
				// plain JMenuItem, and the asterisk flags this state in the title.
				if(reload != null) {
					bootROMs.setText("Boot ROMs*");
					bootROMs.add(reload);
				}
				else {
					bootROMs.setText("Boot ROMs");
					JRadioButtonMenuItem[] items = DMGSystem.getROMs();
					// A fresh group on each opening makes the radio items mutually exclusive, so
					// choosing one clears the previously selected one.
					ButtonGroup group = new ButtonGroup();
					for(int i = 0; i < items.length; ++i) {
						group.add(items[i]);
						bootROMs.add(items[i]);
					}
				}			}

			// Closing needs no cleanup because the next opening rebuilds everything.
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
				// Same rebuild as the first boot-ROM menu, but queries GBCSystem.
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
					// Element 0 of each row goes on the top level, and elements 1 onward go into a
					// submenu titled S.GAME[i]. A row of length 1 gives an empty submenu, and a
					// row of length 0 throws. S.GAME needs at least as many entries as there are
					// rows.
					JRadioButtonMenuItem[][] emulatorNats = MasterSystem.getROMs();
					// One group spans the top-level items and all submenu items, so at most one
					// item is selected across the whole menu.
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

	private static JMenu makeMenuMasterEverdrive() {
		JMenu master = new JMenu("Master Everdrive");
		master.setMnemonic('e');
		
		master.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				master.removeAll();
				// Both branches set the same title and differ only in whether the widget is added,
				// so a removed device leaves the menu empty.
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
				// Same two-level layout and S.GAME length requirement as the Master System BIOS
				// menu.
				String reload = GameGear.checkBIOS();
				if(reload != null) {
					bios.setText("BIOSes*");
					bios.add(reload);
				}
				else {
					bios.setText("BIOSes");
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
				// As with the Master Everdrive menu, the widget is fetched fresh on each opening
				// and only while the device is not removed.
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
				// cartridge is read at open time, so the menu follows cartridge changes.
				// instanceof is false for null or any other cartridge type, which leaves the menu
				// empty, and the cast runs only after that check.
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

}
