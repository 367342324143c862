package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import system.EmulatableSystem;
import system.MSX;

class Emulicious$131$2 implements ActionListener {

  final EmuliciousClosure131 outer;

  Emulicious$131$2(EmuliciousClosure131 outer) {
    this.outer = outer;
  }

  /**
   * Clears the stored drive B disk and, if an MSX is running, ejects the disk from drive index 1.
   */
  public void actionPerformed(ActionEvent event) {
    Emulicious.properties.remove("MSXDiskB");
    EmulatableSystem emulatedSystem = Emulicious.getEmulatedSystem();
    // Other systems have no disk drive, so only the stored property changes.
    if (Emulicious.getEmulatedSystem() instanceof MSX) {
      ((MSX)emulatedSystem).insertDisk(1, null);
    }

  }
}
