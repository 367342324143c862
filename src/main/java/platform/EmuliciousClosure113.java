/*
 * Recreates the Game Gear BIOS submenu each time it is selected, using the "GameGearBIOS" entry in
 * Emulicious.properties to mark one of two fixed choices. After the file chooser and a separator,
 * the default item deletes the key and the "NO_BIOS" item stores that marker; recent BIOS file
 * items follow.
 */
package platform;

import common.MenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class EmuliciousClosure113 implements MenuListener {

	EmuliciousClosure113(JMenu menu) {
		this.menu = menu;
	}

	@Override
	public void menuSelected(MenuEvent event) {
		// Clearing first keeps reopenings from duplicating items and lets the marks track the
		// current setting.
		menu.removeAll();

		MenuItem item = new MenuItem("Select File...", 115);
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				Emulicious.showGameGearBIOSfileChooser(Emulicious.window);
			}
		});
		menu.add(item);

		menu.addSeparator();

		{
			// Absence of the key is the default, so this is checked only when nothing is stored.
			JRadioButtonMenuItem boot = new JRadioButtonMenuItem("Emulicious BIOS (high compatibility)", Emulicious.properties.getProperty("GameGearBIOS") == null);
			boot.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					Emulicious.properties.remove("GameGearBIOS");
				}
			});
			menu.add(boot);
		}

		{
			// Compared against the exact marker; any stored path leaves this unchecked.
			JRadioButtonMenuItem boot = new JRadioButtonMenuItem("No BIOS (low compatibility)", "NO_BIOS".equals(Emulicious.properties.getProperty("GameGearBIOS")));
			boot.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					Emulicious.properties.setProperty("GameGearBIOS", "NO_BIOS");
				}
			});
			menu.add(boot);
		}

		for (JRadioButtonMenuItem item_i : Emulicious.recentGameGearBIOSfiles.generateMenuItems()) {
			menu.add(item_i);
		}
	}

	@Override
	public void menuDeselected(MenuEvent event) {}

	@Override
	public void menuCanceled(MenuEvent event) {}

	private final JMenu menu;

}
