/*
 * Builds the MSX drive B menu each time it opens and keeps a running MSX in step with the choice.
 * menuSelected lists a file chooser entry, a "No Disk" item and the recent files. The helper
 * listeners clear or set the MSXDiskB property and, when the emulated system is an MSX, call
 * insertDisk on drive index 1 with either the stored path or null.
 */
package platform;

import common.MenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import system.EmulatableSystem;
import system.MSX;

class EmuliciousClosure131 implements MenuListener {

  private final JMenu menu;

  EmuliciousClosure131(JMenu menu) {
    this.menu = menu;
  }

  public void menuSelected(MenuEvent event) {
    this.menu.removeAll();
    MenuItem selectFileItem = new MenuItem("Select File...", 115);
    selectFileItem.addActionListener(new Emulicious$131$1(this));
    this.menu.add(selectFileItem);
    this.menu.addSeparator();
    // Checked while MSXDiskB is absent, which the No Disk listener ensures by removing the key.
    JRadioButtonMenuItem noDiskItem = new JRadioButtonMenuItem("No Disk", Emulicious.properties.getProperty("MSXDiskB") == null);
    noDiskItem.addActionListener(new Emulicious$131$2(this));
    this.menu.add(noDiskItem);
    for (JRadioButtonMenuItem recentItem : Emulicious.recentMSXdiskBfiles.generateMenuItems()) {
      this.menu.add(recentItem);
      // Each recent item also gets a listener that loads the chosen file into drive index 1 of a
      // running MSX.
      recentItem.addActionListener(new Emulicious$131$3(this));
    }

  }

  public void menuDeselected(MenuEvent event) {
  }

  public void menuCanceled(MenuEvent event) {
  }
}

class Emulicious$131$1 implements ActionListener {

  final EmuliciousClosure131 outer;

  Emulicious$131$1(EmuliciousClosure131 outer) {
    this.outer = outer;
  }

  public void actionPerformed(ActionEvent event) {
    Emulicious.showMSXDiskBfileChooser(Emulicious.window);
  }
}

class Emulicious$131$2 implements ActionListener {

  final EmuliciousClosure131 outer;

  Emulicious$131$2(EmuliciousClosure131 outer) {
    this.outer = outer;
  }

  public void actionPerformed(ActionEvent event) {
    // The property is cleared first, and then drive index 1 is emptied by passing null to
    // insertDisk.
    Emulicious.properties.remove("MSXDiskB");
    EmulatableSystem emulatedSystem = Emulicious.getEmulatedSystem();
    // The instanceof test guards the cast below, so for any non-MSX system only the property
    // changes.
    if (Emulicious.getEmulatedSystem() instanceof MSX) {
      ((MSX)emulatedSystem).insertDisk(1, null);
    }

  }
}

class Emulicious$131$3 implements ActionListener {

  final EmuliciousClosure131 outer;

  Emulicious$131$3(EmuliciousClosure131 outer) {
    this.outer = outer;
  }

  public void actionPerformed(ActionEvent event) {
    // Swing notifies the listener added last first, so the property is read once the recent
    // item's own listener has stored the chosen file.
    SwingUtilities.invokeLater(() -> {
      EmulatableSystem emulatedSystem = Emulicious.getEmulatedSystem();
      if (Emulicious.getEmulatedSystem() instanceof MSX) {
        ((MSX)emulatedSystem).insertDisk(1, Emulicious.properties.getProperty("MSXDiskB"));
      }
    });
  }
}
