package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Emulicious$131$1 implements ActionListener {

  final EmuliciousClosure131 outer;

  Emulicious$131$1(EmuliciousClosure131 outer) {
    this.outer = outer;
  }

  /**
   * Opens the file chooser for MSX drive B over the main window.
   */
  public void actionPerformed(ActionEvent event) {
    Emulicious.showMSXDiskBfileChooser(Emulicious.window);
  }
}
