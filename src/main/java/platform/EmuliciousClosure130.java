/*
 * Rebuilds the MSX disk ROM menu from scratch each time it opens, so its check marks follow the
 * current properties. menuSelected adds a file chooser entry, a "no disk ROM" radio item and the
 * recent-file items. The two small listener classes handle the first two entries, and each keeps a
 * reference to the menu listener that created it.
 */
package platform;

import common.MenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class EmuliciousClosure130 implements MenuListener {

  private final JMenu menu;

  EmuliciousClosure130(JMenu menu) {
    this.menu = menu;
  }

  public void menuSelected(MenuEvent event) {
    // Clearing first stops repeated openings from stacking duplicate entries.
    this.menu.removeAll();
    MenuItem selectFileItem = new MenuItem("Select File...", 115);
    selectFileItem.addActionListener(new Emulicious$130$1(this));
    this.menu.add(selectFileItem);
    this.menu.addSeparator();
    // Checked only while no MSXDiskROM property is set.
    JRadioButtonMenuItem noDiskRomItem = new JRadioButtonMenuItem("No Disk ROM (Does not support dsk images)", Emulicious.properties.getProperty("MSXDiskROM") == null);
    noDiskRomItem.addActionListener(new Emulicious$130$2(this));
    this.menu.add(noDiskRomItem);
    for (JRadioButtonMenuItem recentItem : Emulicious.recentMSXdiskROMfiles.generateMenuItems()) {
      this.menu.add(recentItem);
    }

  }

  public void menuDeselected(MenuEvent event) {
  }

  public void menuCanceled(MenuEvent event) {
  }
}

class Emulicious$130$1 implements ActionListener {

  final EmuliciousClosure130 outer;

  Emulicious$130$1(EmuliciousClosure130 outer) {
    this.outer = outer;
  }

  public void actionPerformed(ActionEvent event) {
    Emulicious.showMSXDiskROMfileChooser(Emulicious.window);
  }
}

class Emulicious$130$2 implements ActionListener {

  final EmuliciousClosure130 outer;

  Emulicious$130$2(EmuliciousClosure130 outer) {
    this.outer = outer;
  }

  public void actionPerformed(ActionEvent event) {
    // Removing the key makes the no-ROM item show as checked the next time the menu is rebuilt.
    Emulicious.properties.remove("MSXDiskROM");
  }
}
