package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Emulicious$130$1 implements ActionListener {

  final EmuliciousClosure130 outer;

  Emulicious$130$1(EmuliciousClosure130 outer) {
    this.outer = outer;
  }

  /**
   * Opens the MSX disk ROM file chooser over the main window.
   */
  public void actionPerformed(ActionEvent event) {
    Emulicious.showMSXDiskROMfileChooser(Emulicious.window);
  }
}
