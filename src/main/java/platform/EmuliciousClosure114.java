/*
 * Rebuilds the Everdrive GG submenu on every selection. Its checkbox toggles "EverdriveGGenabled",
 * but its enabling check, OS and font choosers, and recent-file lists are the same calls the
 * Master Everdrive menu makes, and its font default clears the same "MasterEverdriveFont" key.
 * Separators split the enable, OS and font groups.
 */
package platform;

import common.CheckBoxMenuItem;
import common.MenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class EmuliciousClosure114 implements MenuListener {

	EmuliciousClosure114(JMenu menu) {
		this.menu = menu;
	}

	@Override
	public void menuSelected(MenuEvent event) {
		// All items are recreated below, so clearing keeps them from piling up across openings.
		menu.removeAll();

		{
			// A missing key parses as false, so the box starts unchecked until the option is first
			// turned on.
			final CheckBoxMenuItem item = new CheckBoxMenuItem("Run games via Everdrive GG", Boolean.parseBoolean(Emulicious.properties.getProperty("EverdriveGGenabled")));
			// Evaluated once per opening; the enabled state stays fixed until the menu is rebuilt.
			item.setEnabled(Emulicious.canEnableMasterEverdrive());
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Turning the option off removes the key instead of writing "false", so the
					// key is present only while it is on.
					if (!item.isSelected()) {
						Emulicious.properties.remove("EverdriveGGenabled");
					}
					else {
						Emulicious.properties.setProperty("EverdriveGGenabled", item.isSelected() + "");
					}
				}
			});
			menu.add(item);
		}

		MenuItem item = new MenuItem("Select OS File...", 98);
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				Emulicious.showMasterEverdriveOSfileChooser(Emulicious.window);
			}
		});
		menu.add(item);
		menu.addSeparator();
		for (JRadioButtonMenuItem item_i : Emulicious.recentMasterEverdriveOSfiles.generateMenuItems()) {
			menu.add(item_i);
		}

		menu.addSeparator();
		//		FontSet

		{
			MenuItem item_font = new MenuItem("Select Font File...", 102);
			item_font.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					Emulicious.showMasterEverdriveFontFileChooser(Emulicious.window);
				}
			});
			menu.add(item_font);

			menu.addSeparator();
		}
		{
			// Shares its key with the Master Everdrive menu, so choosing the default here also
			// affects that menu's marks.
			JRadioButtonMenuItem boot = new JRadioButtonMenuItem("Derive from system font", Emulicious.properties.getProperty("MasterEverdriveFont") == null);
			boot.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					Emulicious.properties.remove("MasterEverdriveFont");
				}
			});
			menu.add(boot);
		}

		for (JRadioButtonMenuItem item_i : Emulicious.recentMasterEverdriveFontFiles.generateMenuItems()) {
			menu.add(item_i);
		}
	}

	@Override
	public void menuDeselected(MenuEvent event) {}

	@Override
	public void menuCanceled(MenuEvent event) {}

	private final JMenu menu;

}
