/*
 * Builds the Game Boy Color boot ROM submenu on every selection, reading "GameBoyColorBootROM"
 * from Emulicious.properties to decide which fixed choice is marked. Its items mirror the Game Boy
 * menu: a file chooser, a separator, a default choice that removes the key, a "NO_BOOT_ROM" choice
 * that stores the marker, then the generated recent-file items.
 */
package platform;

import common.MenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class EmuliciousClosure110 implements MenuListener {

	EmuliciousClosure110(JMenu menu) {
		this.menu = menu;
	}

	@Override
	public void menuSelected(MenuEvent event) {
		// Without this reset each opening would append another full copy of the items.
		menu.removeAll();

		MenuItem item = new MenuItem("Select File...", 115);
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				Emulicious.showGameBoyColorBootROMfileChooser(Emulicious.window);
			}
		});
		menu.add(item);

		menu.addSeparator();

		{
			// Default is expressed by absence of the key, so removing it in the listener below is
			// how the default is restored.
			JRadioButtonMenuItem boot = new JRadioButtonMenuItem("Emulicious Boot ROM (high compatibility)", Emulicious.properties.getProperty("GameBoyColorBootROM") == null);
			boot.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					Emulicious.properties.remove("GameBoyColorBootROM");
				}
			});
			menu.add(boot);
		}

		{
			// Only the literal marker value checks this item; equals on the constant also copes
			// with a null property.
			JRadioButtonMenuItem boot = new JRadioButtonMenuItem("No Boot ROM (low compatibility)", "NO_BOOT_ROM".equals(Emulicious.properties.getProperty("GameBoyColorBootROM")));
			boot.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					Emulicious.properties.setProperty("GameBoyColorBootROM", "NO_BOOT_ROM");
				}
			});
			menu.add(boot);
		}

		for (JRadioButtonMenuItem item_i : Emulicious.recentGameBoyColorBootROMfiles.generateMenuItems()) {
			menu.add(item_i);
		}
	}

	@Override
	public void menuDeselected(MenuEvent event) {}

	@Override
	public void menuCanceled(MenuEvent event) {}

	private final JMenu menu;

}
