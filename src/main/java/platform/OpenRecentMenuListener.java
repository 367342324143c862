/*
 * Fills the Open Recent menu with the recent-file items each time it opens, followed by a checkbox
 * for the OpenMostRecentOnStartup property. Emulicious$23$1 holds that checkbox and writes its
 * state back to the properties when it is clicked.
 */
package platform;

import common.CheckBoxMenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class OpenRecentMenuListener implements MenuListener {

  private final JMenu menu;

  OpenRecentMenuListener(JMenu menu) {
    this.menu = menu;
  }

  public void menuSelected(MenuEvent event) {
    this.menu.removeAll();
    for (JRadioButtonMenuItem recentItem : Emulicious.recentFiles.generateMenuItems()) {
      this.menu.add(recentItem);
    }

    this.menu.addSeparator();
    // parseBoolean yields false for a missing key or for any text other than "true" in any letter
    // case, so the box starts unchecked unless the property reads true.
    CheckBoxMenuItem openMostRecentItem = new CheckBoxMenuItem("Open most recent on startup", Boolean.parseBoolean(Emulicious.properties.getProperty("OpenMostRecentOnStartup")));
    openMostRecentItem.addActionListener(new Emulicious$23$1(this, openMostRecentItem));
    this.menu.add(openMostRecentItem);
  }

  public void menuDeselected(MenuEvent event) {
  }

  public void menuCanceled(MenuEvent event) {
  }
}

class Emulicious$23$1 implements ActionListener {

  final OpenRecentMenuListener outer;
  private final CheckBoxMenuItem menuItem;

  Emulicious$23$1(OpenRecentMenuListener outer, CheckBoxMenuItem menuItem) {
    this.outer = outer;
    this.menuItem = menuItem;
  }

  public void actionPerformed(ActionEvent event) {
    if (this.menuItem.isSelected()) {
      Emulicious.properties.setProperty("OpenMostRecentOnStartup", "true");
    } else {
      // Removing the key rather than storing "false" leaves it absent, which the menu reads back
      // as unchecked.
      Emulicious.properties.remove("OpenMostRecentOnStartup");
    }

  }
}
