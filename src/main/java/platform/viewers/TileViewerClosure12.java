/*
 * Builds the column-layout menu afresh each time it opens, from the stored TileViewerColumns
 * property and the layouts the tileset renderer accepts; choosing an item stores its column count
 * and refreshes the viewer.
 */
package platform.viewers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import platform.Emulicious;

/**
 * Rebuilds the Tile Viewer's column layouts each time the menu opens, offering the layouts from 8
 * to 32 columns that the current renderer supports.
 */
class TileViewerClosure12 implements MenuListener {

   private final JMenu menu;

   TileViewerClosure12(JMenu menu) {
      this.menu = menu;
   }

   @Override
   public void menuSelected(MenuEvent event) {
      // Clears the items of the previous opening; without this, each opening would append another
      // full set.
      menu.removeAll();

      int selectedColumns = Emulicious.getProperties().getInt("TileViewerColumns", 32);

      // i runs from 0 to 24, so columns covers 8 to 32 inclusive; with nothing stored, the 32 item
      // is the one marked.
      for (int i = 0; i <= 24; i++) {
         final int columns = 8 + i;
         if (TileViewer.tilesetRenderer.isLayoutSupported(columns) == false) {
            continue;
         }
         final JRadioButtonMenuItem item = new JRadioButtonMenuItem(columns + " column layout", columns == selectedColumns);
         item.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
               // Stored as text, so the next opening reads it back at the getInt above and marks
               // this item.
               Emulicious.getProperties().setProperty("TileViewerColumns", Integer.toString(columns));
               TileViewer.refresh();
            }
         });
         menu.add(item);
      }
   }

   @Override
   public void menuDeselected(MenuEvent event) {
   }

   @Override
   public void menuCanceled(MenuEvent event) {
   }
}
