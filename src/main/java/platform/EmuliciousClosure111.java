/*
 * Regenerates the Master System BIOS submenu whenever it is selected, marking choices from the
 * "MasterSystemBIOS" entry in Emulicious.properties. It offers a file chooser, then a default
 * choice that deletes the key and a "NO_BIOS" choice that stores that marker, followed by the
 * recent BIOS file items.
 */
package platform;

import common.MenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class EmuliciousClosure111 implements MenuListener {

	EmuliciousClosure111(JMenu menu) {
		this.menu = menu;
	}

	@Override
	public void menuSelected(MenuEvent event) {
		// Rebuilding from scratch lets the check marks pick up any change made since the last
		// opening.
		menu.removeAll();

		MenuItem item = new MenuItem("Select File...", 115);
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				Emulicious.showMasterSystemBIOSfileChooser(Emulicious.window);
			}
		});
		menu.add(item);

		menu.addSeparator();

		{
			// Checked only while the key is absent, which is the default state.
			JRadioButtonMenuItem boot = new JRadioButtonMenuItem("Emulicious BIOS (high compatibility)", Emulicious.properties.getProperty("MasterSystemBIOS") == null);
			boot.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					Emulicious.properties.remove("MasterSystemBIOS");
				}
			});
			menu.add(boot);
		}

		{
			// A stored file path matches neither fixed item, so both stay unchecked in that case.
			JRadioButtonMenuItem boot = new JRadioButtonMenuItem("No BIOS (low compatibility)", "NO_BIOS".equals(Emulicious.properties.getProperty("MasterSystemBIOS")));
			boot.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					Emulicious.properties.setProperty("MasterSystemBIOS", "NO_BIOS");
				}
			});
			menu.add(boot);
		}

		for (JRadioButtonMenuItem item_i : Emulicious.recentMasterSystemBIOSfiles.generateMenuItems()) {
			menu.add(item_i);
		}
	}

	@Override
	public void menuDeselected(MenuEvent event) {}

	@Override
	public void menuCanceled(MenuEvent event) {}

	private final JMenu menu;

}
