package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import system.EmulatableSystem;
import system.MSX;

class Emulicious$131$3 implements ActionListener {

  final EmuliciousClosure131 outer;

  Emulicious$131$3(EmuliciousClosure131 outer) {
    this.outer = outer;
  }

  /**
   * Re-inserts the disk now stored under MSXDiskB into drive index 1 of a running MSX.
   */
  public void actionPerformed(ActionEvent event) {
    EmulatableSystem emulatedSystem = Emulicious.getEmulatedSystem();
    // Reads the property at click time, after the recent item's own listener has stored the chosen
    // file.
    if (Emulicious.getEmulatedSystem() instanceof MSX) {
      ((MSX)emulatedSystem).insertDisk(1, Emulicious.properties.getProperty("MSXDiskB"));
    }

  }
}
