package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Emulicious$130$2 implements ActionListener {

  final EmuliciousClosure130 outer;

  Emulicious$130$2(EmuliciousClosure130 outer) {
    this.outer = outer;
  }

  public void actionPerformed(ActionEvent event) {
    // With no MSXDiskROM property, the submenu marks "No Disk ROM" as selected.
    Emulicious.properties.remove("MSXDiskROM");
  }
}
