package platform;

import common.CheckBoxMenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Emulicious$23$1 implements ActionListener {

  final EmuliciousClosure23 outer;
  private final CheckBoxMenuItem menuItem;

  Emulicious$23$1(EmuliciousClosure23 outer, CheckBoxMenuItem menuItem) {
    this.outer = outer;
    this.menuItem = menuItem;
  }

  /**
   * The property exists only while enabled; unchecking removes it rather than storing "false".
   */
  public void actionPerformed(ActionEvent event) {
    if (this.menuItem.isSelected()) {
      Emulicious.properties.setProperty("OpenMostRecentOnStartup", "true");
    } else {
      Emulicious.properties.remove("OpenMostRecentOnStartup");
    }

  }
}
