/*
 * Rebuilds a Game Boy boot ROM submenu from the shared Emulicious.properties each time the menu is
 * selected, so the marks reflect the current "GameBoyBootROM" setting. A file chooser item comes
 * first, then a separator, two fixed choices that either delete the key or set it to the
 * "NO_BOOT_ROM" marker, and finally the items the recent-files list generates.
 */
package platform;

import common.MenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class EmuliciousClosure109 implements MenuListener {

	EmuliciousClosure109(JMenu menu) {
		this.menu = menu;
	}

	@Override
	public void menuSelected(MenuEvent event) {
		// Clearing first stops repeated openings from stacking duplicate entries, since every item
		// below is created anew here.
		menu.removeAll();

		MenuItem item = new MenuItem("Select File...", 115);
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				Emulicious.showGameBoyBootROMfileChooser(Emulicious.window);
			}
		});
		menu.add(item);

		menu.addSeparator();

		{
			// A missing key means the default, so this item is checked only when no boot ROM
			// setting is stored at all.
			JRadioButtonMenuItem boot = new JRadioButtonMenuItem("Emulicious Boot ROM (high compatibility)", Emulicious.properties.getProperty("GameBoyBootROM") == null);
			boot.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					Emulicious.properties.remove("GameBoyBootROM");
				}
			});
			menu.add(boot);
		}

		{
			// Checked only for the exact marker string; a stored file path leaves both fixed items
			// unchecked.
			JRadioButtonMenuItem boot = new JRadioButtonMenuItem("No Boot ROM (low compatibility)", "NO_BOOT_ROM".equals(Emulicious.properties.getProperty("GameBoyBootROM")));
			boot.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					Emulicious.properties.setProperty("GameBoyBootROM", "NO_BOOT_ROM");
				}
			});
			menu.add(boot);
		}

		for (JRadioButtonMenuItem item_i : Emulicious.recentGameBoyBootROMfiles.generateMenuItems()) {
			menu.add(item_i);
		}
	}

	@Override
	public void menuDeselected(MenuEvent event) {}

	@Override
	public void menuCanceled(MenuEvent event) {}

	private final JMenu menu;

}
