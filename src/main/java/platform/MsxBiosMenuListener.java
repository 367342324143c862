/*
 * Rebuilds the MSX BIOS menu each time it opens. It adds a file chooser entry, a C-BIOS radio item
 * and the recent BIOS files, and wires the first two to EmuliciousClosure129x1 and
 * EmuliciousClosure129x2.
 */
package platform;

import common.MenuItem;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class MsxBiosMenuListener implements MenuListener {

  private final JMenu menu;

  MsxBiosMenuListener(JMenu menu) {
    this.menu = menu;
  }

  public void menuSelected(MenuEvent event) {
    // Clearing first stops repeated openings from duplicating entries.
    this.menu.removeAll();
    MenuItem selectFileItem = new MenuItem("Select File...", 115);
    selectFileItem.addActionListener(new EmuliciousClosure129x1(this));
    this.menu.add(selectFileItem);
    this.menu.addSeparator();
    // Shown as selected while no MSXBIOS property is set.
    JRadioButtonMenuItem cBiosItem = new JRadioButtonMenuItem("C-BIOS (only cartridges supported)", Emulicious.properties.getProperty("MSXBIOS") == null);
    cBiosItem.addActionListener(new EmuliciousClosure129x2(this));
    this.menu.add(cBiosItem);
    for (JRadioButtonMenuItem recentItem : Emulicious.recentMSXBIOSfiles.generateMenuItems()) {
      this.menu.add(recentItem);
    }

  }

  public void menuDeselected(MenuEvent event) {
  }

  public void menuCanceled(MenuEvent event) {
  }
}
