package platform;

import common.MenuItem;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Rebuilds the drive B submenu on each opening; unlike the ROM menus, picking a recent disk also
 * inserts it immediately.
 */
class EmuliciousClosure131 implements MenuListener {

  private final JMenu menu;

  EmuliciousClosure131(JMenu menu) {
    this.menu = menu;
  }

  public void menuSelected(MenuEvent event) {
    // Clearing prevents duplicate items and stacked listeners across openings.
    this.menu.removeAll();
    MenuItem selectFileItem = new MenuItem("Select File...", 115);
    selectFileItem.addActionListener(new Emulicious$131$1(this));
    this.menu.add(selectFileItem);
    this.menu.addSeparator();
    JRadioButtonMenuItem noDiskItem = new JRadioButtonMenuItem("No Disk", Emulicious.properties.getProperty("MSXDiskB") == null);
    noDiskItem.addActionListener(new Emulicious$131$2(this));
    this.menu.add(noDiskItem);
    for (JRadioButtonMenuItem recentItem : Emulicious.recentMSXdiskBfiles.generateMenuItems()) {
      this.menu.add(recentItem);
      // Added after the item's own listeners, so it runs once MSXDiskB holds the chosen path.
      recentItem.addActionListener(new Emulicious$131$3(this));
    }

  }

  public void menuDeselected(MenuEvent event) {
  }

  public void menuCanceled(MenuEvent event) {
  }
}
