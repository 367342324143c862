/*
 * Rebuilds the Master Everdrive submenu on each selection from Emulicious.properties. A checkbox
 * toggles "MasterEverdriveEnabled", followed by an OS file chooser with its recent OS files, then
 * a font file chooser, a "Derive from system font" choice tied to an absent "MasterEverdriveFont"
 * key, and the recent font files. Separators divide the enable, OS and font groups.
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

class EmuliciousClosure112 implements MenuListener {

	EmuliciousClosure112(JMenu menu) {
		this.menu = menu;
	}

	@Override
	public void menuSelected(MenuEvent event) {
		// Every item is recreated below, so clearing avoids duplicates and refreshes the enabled
		// and checked states.
		menu.removeAll();

		{
			// Boolean.parseBoolean returns false for a missing key, so a fresh configuration
			// starts unchecked.
			final CheckBoxMenuItem item = new CheckBoxMenuItem("Run games via Master Everdrive", Boolean.parseBoolean(Emulicious.properties.getProperty("MasterEverdriveEnabled")));
			// Sampled only when the menu opens; the enabled state does not change while the menu
			// stays open.
			item.setEnabled(Emulicious.canEnableMasterEverdrive());
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Unchecking deletes the key rather than storing "false", so the property
					// exists only while the option is on; checking stores "true".
					if (!item.isSelected()) {
						Emulicious.properties.remove("MasterEverdriveEnabled");
					}
					else {
						Emulicious.properties.setProperty("MasterEverdriveEnabled", item.isSelected() + "");
					}
				}
			});
			menu.add(item);
		}

		// This local is separate from the checkbox above, whose name was scoped to the preceding
		// block.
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
			// The only fixed font choice is the default, represented by a missing key; there is no
			// explicit "none" option here.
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
