/*
 * Rebuilds the X-Terminator submenu on each selection: a checkbox bound to "XTerminatorGGenabled",
 * the component returned by makeMenuXTerminatorGGactionMode, an OS file chooser, a separator and
 * the recent X-Terminator OS files. Unlike the Everdrive menus it has no font section.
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

class EmuliciousClosure115 implements MenuListener {

	EmuliciousClosure115(JMenu menu) {
		this.menu = menu;
	}

	@Override
	public void menuSelected(MenuEvent event) {
		// Reset first because every item, including the action mode component, is added again
		// below.
		menu.removeAll();

		{
			// parseBoolean yields false for a missing key, so an unset option shows unchecked.
			final CheckBoxMenuItem item = new CheckBoxMenuItem("Run games via X-Terminator", Boolean.parseBoolean(Emulicious.properties.getProperty("XTerminatorGGenabled")));
			// Available only while the X-Terminator OS file exists.
			item.setEnabled(Emulicious.canEnableXTerminator());
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Unchecking deletes the key rather than storing "false"; checking stores
					// "true".
					if (!item.isSelected()) {
						Emulicious.properties.remove("XTerminatorGGenabled");
					}
					else {
						Emulicious.properties.setProperty("XTerminatorGGenabled", item.isSelected() + "");
					}
				}
			});
			menu.add(item);
		}

		// Called anew on every opening and placed between the checkbox and the OS file chooser.
		menu.add(Emulicious.makeMenuXTerminatorGGactionMode());

		MenuItem item = new MenuItem("Select OS File...", 98);
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				Emulicious.showXTerminatorOSfileChooser(Emulicious.window);
			}
		});
		menu.add(item);
		menu.addSeparator();
		for (JRadioButtonMenuItem item_i : Emulicious.recentXTerminatorOSfiles.generateMenuItems()) {
			menu.add(item_i);
		}
	}

	@Override
	public void menuDeselected(MenuEvent event) {}

	@Override
	public void menuCanceled(MenuEvent event) {}

	private final JMenu menu;

}
