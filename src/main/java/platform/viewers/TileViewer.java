/*
 * Shows the emulator's tile graphics as a grid in a single shared dialog, with an enlarged view of
 * one tile and details about it. The dialog instance is held in the static viewer field, and the
 * renderer in the static tilesetRenderer field, which must be set before the dialog is built.
 * open, or stealContentPane when hosted by VideoViewer, creates the dialog; refresh redraws the
 * grid and close saves the window settings and discards the instance. Mouse handlers on the grid
 * pick a tile and handlers on the zoom view pick a pixel. Each feeds updateLabels, which redraws
 * the zoom view and labels, and PaletteViewer, which marks the pixel's color.
 */
package platform.viewers;

import common.CheckBoxMenuItem;
import common.ClickableJLabel;
import common.ScreenUtilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import output.TilesetRenderer;

import platform.DisplayWindow;
import platform.Emulicious;
import platform.MemoryTracer;
import platform.MemoryTracerWindow;

/**
 * Only one dialog is in use at a time, held in viewer. The static methods below act on it and
 * return early or do nothing while it is null.
 */
public class TileViewer extends JDialog {

   // The tileset renderer.
   static TilesetRenderer tilesetRenderer;

   // The cursors.
   private static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
   /**
    * A hand cursor is shown over a valid tile or pixel, and the default cursor everywhere else, in
    * both views.
    */
   private static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();

   // The owner window.
   private final Window owner;

   // The tileset area.
   private final ViewerWindow window = new ViewerWindow();

   // The tile area.
   private final ViewerWindow tileWindow = new ViewerWindow();

   // The auto-refresh checkbox.
   private final JCheckBox autoRefresh = new JCheckBox("Auto Refresh");

   // The index.
   private final ClickableJLabel index = new ClickableJLabel("0 ($0)") {

      // The label can always be clicked, whatever value it is given.
      @Override
      protected boolean canClick(int n) {
         return true;
      }

      @Override
      protected void indexClicked(int index) {
         // The tile is taken from the label's own text through getIndex(), not from the parameter,
         // and its VRAM address is opened in the memory editor.
         Emulicious.openMemoryEditorVRAM(tilesetRenderer.getTileVRAMaddress(TileViewer.this.getIndex()));
      }
   };

   // The palette selection.
   private final JComboBox<String> paletteSelection;

   // The 8x8 / 8x16 buttons.
   private final JRadioButton[] buttons8x16 = new JRadioButton[2];

   // The source label.
   private final MemoryTracerWindow.SourceLabel source = MemoryTracerWindow.createSourceLabel();

   // The currently selected tile.
   private int selectedTile;

   // The sources.
   private long[] sources;

   // The hovered-over pixel.
   private int highlightedPixel = -1;

   // The selected pixel.
   private int selectedPixel = -1;

   // The current instance.
   private static TileViewer viewer;

   // The refresh timer.
   private final Timer refreshTimer = new Timer(50, new ActionListener() {

      // Fires every 50 ms while auto-refresh is on. It is started from the checkbox, open and
      // stealContentPane, and stopped when the window closes or by close().
      @Override
      public void actionPerformed(ActionEvent arg0) {
         // Each tick redraws the whole tileset, so whatever VRAM changes the emulator makes show
         // up within about 50 ms.
         refresh();
      }
   });

   /**
    * Constructor.
    * 
    * @param owner The window that owns this.
    */
   private TileViewer(Window owner) {
      super();

      this.owner = owner;

      // Local copies of the fields, which the listeners created below capture.
      ViewerWindow window = this.window;
      ViewerWindow tileWindow = this.tileWindow;
      Timer refreshTimer = this.refreshTimer;

      // Set the window title and icons.
      setTitle(Emulicious.TITLE + " - Tile Viewer");
      // The dialog takes its icons from the owner window, so owner must not be null.
      setIconImages(owner.getIconImages());

      // Create a button group for the 8x8 / 8x16 buttons.
      ButtonGroup group = new ButtonGroup();

      // Create the palette selection combo box.
      JPanel settings = new JPanel();
      settings.setLayout(new BoxLayout(settings, BoxLayout.Y_AXIS));
      // The palette names come from the current renderer, which therefore must be set before the
      // viewer is built. The selected index in this box is the palette number used for every
      // render.
      paletteSelection = new JComboBox<String>(tilesetRenderer.getPaletteNames());
      paletteSelection.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(ActionEvent e) {
            // Choosing another palette redraws the tileset and the labels in that palette.
            refresh();
         }
      });

      // Create the 8x8 / 8x16 buttons.
      JPanel arrangement = new JPanel(new GridLayout(1, 2));
      // The dialog starts in 8x8 mode. The buttons have no listeners of their own: is8x16() reads
      // them on the next refresh or mouse event.
      buttons8x16[0] = new JRadioButton("8x8", true);
      buttons8x16[1] = new JRadioButton("8x16", false);

      // Add the buttons to the button group.
      group.add(buttons8x16[0]);
      group.add(buttons8x16[1]);
      arrangement.add(buttons8x16[0]);
      arrangement.add(buttons8x16[1]);

      // Add the tileset and settings.
      setLayout(new BorderLayout());
      JPanel container = new JPanel(new BorderLayout());
      container.add(window, BorderLayout.CENTER);
      container.setBorder(BorderFactory.createLoweredBevelBorder());
      // The sidebar's preferred size only grows. Each call returns the widest size measured so
      // far, so the layout does not jump narrower when the label text gets shorter.
      JPanel sidebar = new JPanel(new BorderLayout()) {

         private Dimension maxWidthDimension = new Dimension();

         @Override
         public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            // A new size is stored only when it is wider than the last one. Its height is taken
            // from that same measurement.
            if (d.width > maxWidthDimension.width) {
               maxWidthDimension = new Dimension(d.width, d.height);
            }
            return maxWidthDimension;
         }
      };

      sidebar.add(settings, BorderLayout.CENTER);
      add(container, BorderLayout.CENTER);
      add(sidebar, BorderLayout.EAST);

      // Add the individual tile zoom.
      tileWindow.setBorder(BorderFactory.createLoweredBevelBorder());
      JPanel tileContainer = new JPanel(new BorderLayout());
      tileContainer.add(tileWindow, BorderLayout.CENTER);
      tileContainer.setBorder(BorderFactory.createTitledBorder("Tile:"));
      // The enlarged single-tile view sits at the top of the sidebar, with the index and source
      // labels below it.
      settings.add(tileContainer);

      // Add the index and the source information.
      JPanel tileInfo = new JPanel(new GridLayout(2, 1));
      tileContainer.add(tileInfo, BorderLayout.SOUTH);
      index.setBorder(BorderFactory.createTitledBorder("Tile Index:"));
      tileInfo.add(index);
      source.setBorder(BorderFactory.createTitledBorder("Pixel Source:"));
      tileInfo.add(source);

      // Add the arrangement buttons.
      arrangement.setBorder(BorderFactory.createTitledBorder("Arrangement:"));
      settings.add(arrangement);

      // Add the palette selection combo box.
      JPanel palettes = new JPanel();
      palettes.add(paletteSelection);
      palettes.setBorder(BorderFactory.createTitledBorder("Palette:"));
      settings.add(palettes);

      // Create the button panel.
      JPanel buttonPanel = new JPanel();
      sidebar.add(buttonPanel, BorderLayout.SOUTH);

      // Add the buttons.
      buttonPanel.add(autoRefresh);
      buttonPanel.add(createRefreshButton());

      // Set the background color.
      window.setBackground(getBackground());

      // Set scaling.
      window.setIntegerScaling(Boolean.parseBoolean(Emulicious.getProperties().getProperty("TileViewerIntegerScaling")));

      // Handle user input.
      window.addMouseMotionListener(new MouseMotionAdapter() {

         @Override
         public void mouseMoved(MouseEvent e) {
            // Hovering moves the highlight frame over the tile under the pointer. The mouse
            // position is turned into tileset pixel coordinates first, and the tile under them is
            // found next.
            Dimension tilesetDimension = tilesetRenderer.getTilesetDimension(getNumberOfColumns(), is8x16(), isShowGrid());
            int columns = getNumberOfColumns();
            boolean is8x16 = is8x16();
            int xPos = window.toScreenX(e.getX());
            int yPos = window.toScreenY(e.getY());
            int tileHeight = is8x16 ? 16 : 8;
            int tile = tilesetRenderer.getTileAt(xPos, yPos, columns, is8x16, isShowGrid());
            // A tile counts only when the point lies inside the drawn tileset and the renderer
            // reports the tile as valid. This keeps the frame off the gray border and off grid
            // cells with no tile.
            if (xPos >= 0 && xPos < tilesetDimension.width && yPos >= 0 && yPos < tilesetDimension.height
                  && tilesetRenderer.isTileValid(tile)) {
               window.setHighlightCursor(
                     tilesetRenderer.getTileX(tile, columns, is8x16, isShowGrid()),
                     tilesetRenderer.getTileY(tile, columns, is8x16, isShowGrid()),
                     tilesetRenderer.getTileWidth(),
                     tileHeight);

               // Update the labels.
               updateLabels(tile);
               window.setCursor(HAND_CURSOR);
               // The palette viewer highlights the color of the currently selected pixel position
               // within the hovered tile.
               PaletteViewer.setHighlightedColor(tilesetRenderer.getTilePixelColor(tile, selectedPixel, viewer.getSelectedPalette()));
            } else {
               window.setCursor(DEFAULT_CURSOR);
               window.hideHighlightCursor();
               // Off the tileset, the zoom view and labels go back to the selected tile.
               updateLabels(selectedTile);
            }
         };
      });
      window.addMouseListener(new MouseAdapter() {

         @Override
         public void mousePressed(MouseEvent e) {
            Dimension tilesetDimension = tilesetRenderer.getTilesetDimension(getNumberOfColumns(), is8x16(), isShowGrid());
            int columns = getNumberOfColumns();
            boolean is8x16 = is8x16();
            int xPos = window.toScreenX(e.getX());
            int yPos = window.toScreenY(e.getY());
            int tileHeight = is8x16 ? 16 : 8;
            int tile = tilesetRenderer.getTileAt(xPos, yPos, columns, is8x16, isShowGrid());
            if (xPos >= 0 && xPos < tilesetDimension.width && yPos >= 0 && yPos < tilesetDimension.height
                  && tilesetRenderer.isTileValid(tile)) {
               // A press makes the tile under the pointer the selection. The selectedTile value is
               // what the views go back to after hovering ends.
               window.setSelectionCursor(
                     tilesetRenderer.getTileX(tile, columns, is8x16, isShowGrid()),
                     tilesetRenderer.getTileY(tile, columns, is8x16, isShowGrid()),
                     tilesetRenderer.getTileWidth(),
                     tileHeight);

               // Update the labels.
               updateLabels(tile);
               window.setCursor(HAND_CURSOR);
               selectedTile = tile;
               PaletteViewer.setSelectedColor(tilesetRenderer.getTilePixelColor(tile, selectedPixel, viewer.getSelectedPalette()));
            } else {
               window.setCursor(DEFAULT_CURSOR);
               updateLabels(selectedTile);
               window.hideHighlightCursor();
               // A press outside any tile keeps the old selection and sends its color to the
               // palette viewer again.
               PaletteViewer.setSelectedColor(tilesetRenderer.getTilePixelColor(selectedTile, selectedPixel, viewer.getSelectedPalette()));
            }
         }

         @Override
         public void mouseExited(MouseEvent e) {
            // Leaving the grid drops the hover preview and shows the selected tile again.
            window.setCursor(DEFAULT_CURSOR);
            updateLabels(selectedTile);
            window.hideHighlightCursor();
            PaletteViewer.setHighlightedColor(tilesetRenderer.getTilePixelColor(selectedTile, selectedPixel, viewer.getSelectedPalette()));
         }
      });

      // Add the tile window listener.
      tileWindow.addMouseMotionListener(new MouseMotionAdapter() {

         @Override
         public void mouseMoved(MouseEvent e) {
            // Here the pointer position is turned into pixel coordinates within the zoomed tile.
            int xPos = tileWindow.toScreenX(e.getX());
            int yPos = tileWindow.toScreenY(e.getY());
            int tile = getIndex();
            // Rows 8 to 15 count only in 8x16 mode. For example, (3, 12) is inside an 8x16 tile
            // and outside an 8x8 one.
            if (xPos >= 0 && yPos >= 0 && xPos < 8 && (yPos < 8 || (is8x16() && yPos < 16))) {
               // Pixels are numbered row by row, 8 per row. For example, x=3, y=10 gives 10*8+3 =
               // 83.
               highlightedPixel = yPos * 8 + xPos;
               updateLabels(tile);
               tileWindow.setCursor(HAND_CURSOR);
               PaletteViewer.setHighlightedColor(tilesetRenderer.getTilePixelColor(tile, highlightedPixel, viewer.getSelectedPalette()));
            } else {
               tileWindow.setCursor(DEFAULT_CURSOR);
               highlightedPixel = -1;
               updateLabels(tile);
               // -1 tells the palette viewer that no color is highlighted.
               PaletteViewer.setHighlightedColor(-1);
            }
         }
      });
      tileWindow.addMouseListener(new MouseAdapter() {

         @Override
         public void mousePressed(MouseEvent e) {
            int xPos = tileWindow.toScreenX(e.getX());
            int yPos = tileWindow.toScreenY(e.getY());
            int tile = getIndex();
            if (xPos >= 0 && yPos >= 0 && xPos < 8 && (yPos < 8 || (is8x16() && yPos < 16))) {
               // The pixel picked here stays selected across tiles. The grid handlers use
               // selectedPixel to pick a color from whichever tile they show.
               selectedPixel = yPos * 8 + xPos;
               updateLabels(tile);
               tileWindow.setCursor(HAND_CURSOR);
               PaletteViewer.setSelectedColor(tilesetRenderer.getTilePixelColor(tile, selectedPixel, viewer.getSelectedPalette()));
            } else {
               tileWindow.setCursor(DEFAULT_CURSOR);
               // A press outside the tile clears only the hover pixel. The selected pixel is kept
               // while the palette viewer's selection is cleared.
               highlightedPixel = -1;
               updateLabels(tile);
               PaletteViewer.setSelectedColor(-1);
            }
         }

         @Override
         public void mouseExited(MouseEvent e) {
            // The tile is read back from the index label, so the zoom view keeps showing whatever
            // tile was last displayed.
            int tile = getIndex();
            tileWindow.setCursor(DEFAULT_CURSOR);
            highlightedPixel = -1;
            updateLabels(tile);
            PaletteViewer.setHighlightedColor(-1);
         }
      });

      // Add the closing listener.
      addWindowListener(new WindowAdapter() {

         @Override
         public void windowClosing(WindowEvent e) {
            // Stops the timer so that it no longer redraws into a window that has closed.
            refreshTimer.stop();
         }

      });

      // Add the auto refresh listener.
      autoRefresh.addItemListener(new ItemListener() {

         @Override
         public void itemStateChanged(ItemEvent e) {
            // Ticking the box starts refreshing right away, and clearing it stops refreshing.
            if (((JCheckBox)e.getSource()).isSelected()) {
               refreshTimer.restart();
            } else {
               refreshTimer.stop();
            }
         }
      });

      // Create the menu.
      final JMenuBar menu = new JMenuBar();
      // The View menu is the only menu in the menu bar.
      setJMenuBar(menu);

      // Add to the menu.
      menu.add(makeMenuView());

      // Set the window size.
      if (tilesetRenderer != null) {
         int columns = getNumberOfColumns();
         // The tileset area gets the size of the current layout before packing, so pack() can
         // measure it.
         window.setDimensions(tilesetRenderer.getTilesetDimension(columns, is8x16(), isShowGrid()));
      }
      // Packing at scale 1 gives the smallest sensible size, which then becomes the minimum size
      // of the dialog.
      window.setScale(1.0f);
      pack();
      setMinimumSize(getSize());

      // Restore the stored window bounds.
      if ((viewer != null && viewer.isVisible()) == false) {
         try {
            setLocation(
                  Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"),
                  Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
         } catch (NumberFormatException nfe) {
            // With no saved position, the dialog is centered on its owner.
            setLocationRelativeTo(owner);
         }
         try {
            setSize(
                  Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"),
                  Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
         } catch (NumberFormatException nfe) {
            // With no saved size, the dialog is packed around the tileset drawn at double size.
            window.setScale(2.0f);
            pack();
         }
      }

      // If the window is not on any screen, place it relative to the owner.
      if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
         setLocationRelativeTo(owner);
      }
   }

   /**
    * Create the view menu.
    * 
    * @return The view menu.
    */
   private JMenu makeMenuView() {
      final JMenu menu = new JMenu("View");
      menu.setMnemonic('v');
      menu.addMenuListener(new MenuListener() {

         @Override
         public void menuCanceled(MenuEvent arg0) {
         }

         @Override
         public void menuDeselected(MenuEvent arg0) {
         }

         @Override
         public void menuSelected(MenuEvent arg0) {
            // The menu is rebuilt each time it opens, so the radio and check states always match
            // the current properties.
            menu.removeAll();

            // Without a stored value the 32-column layout is marked. A stored layout that the
            // renderer does not support is matched by no item.
            int selectedColumns = Emulicious.getProperties().getInt("TileViewerColumns", 32);

            // Offer every supported layout from 8 to 32 columns.
            for (int i = 0; i <= 24; i++) {
               // i from 0 to 24 gives layouts of 8 to 32 columns. Layouts the renderer rejects are
               // left out.
               final int columns = 8 + i;
               if (tilesetRenderer.isLayoutSupported(columns) == false) {
                  continue;
               }
               final JRadioButtonMenuItem item = new JRadioButtonMenuItem(columns + " column layout", columns == selectedColumns);
               item.addActionListener(new ActionListener() {

                  @Override
                  public void actionPerformed(ActionEvent event) {
                     // The choice is stored only as a property. refresh() reads it back through
                     // getNumberOfColumns().
                     Emulicious.getProperties().setProperty("TileViewerColumns", Integer.toString(columns));
                     TileViewer.refresh();
                  }
               });
               menu.add(item);
            }
            menu.addSeparator();

            final CheckBoxMenuItem integerScaling = new CheckBoxMenuItem("Always Scale to Integer Multiples", window.isIntegerScaling());
            integerScaling.addActionListener(new ActionListener() {

               @Override
               public void actionPerformed(ActionEvent event) {
                  // Goes through the static setter, which also saves the setting.
                  setIntegerScaling(integerScaling.isSelected());
               }
            });
            menu.add(integerScaling);

            final CheckBoxMenuItem showGrid = new CheckBoxMenuItem("Show Grid", isShowGrid());
            showGrid.addActionListener(new ActionListener() {

               @Override
               public void actionPerformed(ActionEvent event) {
                  // Toggling the grid stores the setting and redraws the view.
                  Emulicious.getProperties().setProperty("TileViewerShowGrid", Boolean.toString(showGrid.isSelected()));
                  TileViewer.refresh();
               }
            });
            menu.add(showGrid);
            menu.addSeparator();

            JMenuItem split = new JMenuItem("Combine Video Viewers");
            split.addActionListener(new ActionListener() {

               @Override
               public void actionPerformed(ActionEvent e) {
                  // Moves the viewer into the combined video viewer, using the owner of the
                  // current dialog.
                  VideoViewer.open(viewer.owner, false);
               }
            });
            menu.add(split);
         }
      });
      return menu;
   }
   
   /**
    * Make the Tile Viewer menu.
    * 
    * @return The menu.
    */
   static JMenu makeLayoutMenu() {
      // Uses the same V mnemonic as the View menu. Its items come from the listener added below.
      final JMenu menu = new JMenu("Tile Viewer Layout");
      menu.setMnemonic('v');
      menu.addMenuListener(new TileViewerClosure12(menu));
      return menu;
   }

   /**
    * Refresh the palette names.
    */
   private void updatePaletteNames() {
      // The selected palette number survives a renderer change only if the new list is long
      // enough. Otherwise the new model's default selection applies.
      int count = paletteSelection.getSelectedIndex();
      paletteSelection.setModel(new DefaultComboBoxModel<String>(tilesetRenderer.getPaletteNames()));
      if (count < paletteSelection.getItemCount()) {
         paletteSelection.setSelectedIndex(count);
      }
   }

   /**
    * Update the tile zoom and the labels.
    */
   void updateLabels(int tile) {
      // The tile width comes from the renderer, while the height follows the 8x8 / 8x16 choice.
      int tileWidth = tilesetRenderer.getTileWidth();

      // Update the tile zoom.
      tileWindow.setDimensions(new Dimension(tileWidth, is8x16() ? 16 : 8));
      // The zoom view is cleared to its background before drawing, so no pixels from the previous
      // tile are left behind.
      tileWindow.fill(tileWindow.getBackgroundRGB());
      tilesetRenderer.renderTile(tileWindow, tile, getSelectedPalette(), is8x16(), isShowGrid());
      tileWindow.repaint();

      // Update the highlighted pixel.
      if (highlightedPixel >= 0) {
         // The pixel number is split back into coordinates using the tile width. With width 8,
         // pixel 83 becomes column 83 % 8 = 3 and row 83 / 8 = 10.
         tileWindow.setHighlightCursor(highlightedPixel % tileWidth, highlightedPixel / tileWidth, 1, 1);
      } else {
         tileWindow.hideHighlightCursor();
      }
      if (selectedPixel >= 0) {
         // The selection frame is drawn only when a pixel is selected. It is not hidden otherwise.
         tileWindow.setSelectionCursor(selectedPixel % tileWidth, selectedPixel / tileWidth, 1, 1);
      }

      // Update the labels.
      int vramAddress = tilesetRenderer.getTileVRAMaddress(tile);
      String cpuAddress = tilesetRenderer.getTileCPUaddress(tile);
      if (cpuAddress != null) {
         // The hex part shows only the low byte. Tile 300 is written as "300 ($2C)". The address
         // uses the renderer's CPU-side text when it gives one, and otherwise four hex digits of
         // VRAM. getIndex() relies on the decimal index coming first, followed by a space.
         index.setText(String.format("%d ($%X) @ VRAM %s", tile, tile & 0xFF, cpuAddress));
      } else {
         index.setText(String.format("%d ($%X) @ VRAM %04X", tile, tile & 0xFF, vramAddress));
      }
      // sources holds one entry per VRAM byte, taken from the memory tracer. The entry read is the
      // tile's address plus the offset of the hovered pixel, or the selected pixel when nothing is
      // hovered. A source of 0 is shown when no trace data exists or the address lies outside it.
      if (sources != null && vramAddress < sources.length) {
         long long_ = sources[vramAddress + tilesetRenderer.getTilePixelOffset(highlightedPixel >= 0 ? highlightedPixel : selectedPixel)];
         source.setSource(long_);
      } else {
         source.setSource(0L);
      }
   }

   /**
    * Create the refresh button.
    * 
    * @return The refresh button.
    */
   private static JButton createRefreshButton() {
      JButton button = new JButton("Refresh");
      button.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(ActionEvent e) {
            // The button is static but acts on the current viewer through refresh().
            refresh();
         }
      });
      return button;
   }

   /**
    * Get the selected palette.
    * 
    * @return The selected palette.
    */
   private int getSelectedPalette() {
      // The combo box index is used directly as the palette number, and is -1 when nothing is
      // selected.
      return paletteSelection.getSelectedIndex();
   }

   /**
    * Get if 8x16 tiles are used.
    * 
    * @return If 8x16 tiles are used.
    */
   private boolean is8x16() {
      // 8x16 applies only when the renderer supports it and the 8x16 button is picked. Otherwise
      // tiles are treated as 8x8.
      if (tilesetRenderer.is8x16supported() && buttons8x16[1].isSelected()) {
         return true;
      }
      return false;
   }

   /**
    * Get the number of columns.
    * 
    * @return The number of columns.
    */
   private static int getNumberOfColumns() {
      // A stored column count that the current renderer does not support falls back to 32, as does
      // a missing one.
      int wantedLayout = Emulicious.getProperties().getInt("TileViewerColumns", 32);
      if (tilesetRenderer.isLayoutSupported(wantedLayout)) {
         return wantedLayout;
      }
      return 32;
   }

   /**
    * Get the displayed tile index.
    * 
    * @return The displayed tile index.
    */
   private int getIndex() {
      // The index is parsed from the label text up to its first space. "300 ($2C) @ VRAM 8000"
      // gives 300, and the initial "0 ($0)" gives 0.
      return Integer.parseInt(index.getText().substring(0, index.getText().indexOf(' ')));
   }

   /**
    * Set the show grid.
    * 
    * @param showGrid The new value.
    */
   static void setShowGrid(boolean showGrid) {
      // Only saves the property. The view changes at the next refresh.
      Emulicious.getProperties().setProperty("TileViewerShowGrid", Boolean.toString(showGrid));
   }

   /**
    * Get if the grid is shown.
    * 
    * @return If the grid is shown.
    */
   static boolean isShowGrid() {
      // A missing property reads as false, so the grid is hidden by default.
      return Boolean.parseBoolean(Emulicious.getProperties().getProperty("TileViewerShowGrid"));
   }

   /**
    * Set the highlighted tile.
    * 
    * @param tile The highlighted tile, or a negative value for the selected tile.
    */
   static void setHighlightedTile(int tile) {
      // Calls from other viewers are ignored until both a viewer and a renderer exist.
      if (viewer == null || tilesetRenderer == null) {
         return;
      }
      if (tile < 0) {
         // A negative tile means the highlight goes back to the selected tile.
         tile = viewer.selectedTile;
      }
      if (tilesetRenderer.isTileValid(tile)) {
         int columns = getNumberOfColumns();
         boolean is8x16 = viewer.is8x16();
         int tileHeight = is8x16 ? 16 : 8;

         // The frame width is fixed at 8 here, where the mouse handlers use the renderer's tile
         // width.
         viewer.window.setHighlightCursor(
               tilesetRenderer.getTileX(tile, columns, is8x16, TileViewer.isShowGrid()),
               tilesetRenderer.getTileY(tile, columns, is8x16, TileViewer.isShowGrid()),
               8,
               tileHeight);
         viewer.updateLabels(tile);
         PaletteViewer.setHighlightedColor(tilesetRenderer.getTilePixelColor(tile, viewer.selectedPixel, viewer.getSelectedPalette()));
      } else {
         viewer.window.hideHighlightCursor();
      }
   }

   /**
    * Set the selected tile to display.
    * 
    * @param tile The selected tile.
    */
   static void setSelectedTile(int tile) {
      // Invalid tiles are ignored, so the current selection stays as it is.
      if (viewer == null || tilesetRenderer == null || (tilesetRenderer.isTileValid(tile) == false)) {
         return;
      }
      int columns = getNumberOfColumns();
      boolean is8x16 = viewer.is8x16();
      int tileHeight = is8x16 ? 16 : 8;
      // The value is stored before the labels are updated, so later hover exits go back to this
      // tile.
      viewer.selectedTile = tile;

      viewer.window.setSelectionCursor(
            tilesetRenderer.getTileX(tile, columns, is8x16, TileViewer.isShowGrid()),
            tilesetRenderer.getTileY(tile, columns, is8x16, TileViewer.isShowGrid()),
            8,
            tileHeight);
      viewer.updateLabels(tile);
      PaletteViewer.setSelectedColor(tilesetRenderer.getTilePixelColor(tile, viewer.selectedPixel, viewer.getSelectedPalette()));
   }

   /**
    * Get if the viewer is open.
    * 
    * @return If the viewer is open.
    */
   public static boolean isOpen() {
      // An instance that exists but is hidden counts as closed.
      if (viewer != null && viewer.isVisible()) {
         return true;
      }
      return false;
   }

   /**
    * Open the viewer.
    * 
    * @param owner The window that owns TileViewer.
    * @param noNewWindow If an existing viewer should not be shown again.
    */
   public static void open(Window owner, boolean noNewWindow) {
      // In combined mode the call is handed to VideoViewer, and no separate dialog is used.
      if (VideoViewer.isCombined()) {
         VideoViewer.open(owner, noNewWindow);
      } else {
         // A new viewer is always shown. With noNewWindow set, an existing hidden viewer stays
         // hidden.
         if (viewer == null) {
            viewer = new TileViewer(owner);
            viewer.setVisible(true);
         } else if (noNewWindow == false) {
            viewer.setVisible(true);
         }
         // The auto-refresh state comes from the properties. A missing key reads as false here.
         // Setting the checkbox also fires its listener.
         viewer.autoRefresh.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("AutoRefresh" + viewer.getClass().getSimpleName())));
         if (viewer.autoRefresh.isSelected()) {
            viewer.refreshTimer.restart();
         }
         // The first render is put on the event queue, so it runs after the current event has been
         // handled.
         SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
               refresh();
            }
         });
      }
   }

   /**
    * Steal the content pane for the Video Viewer.
    * 
    * @param owner The window that owns Video Viewer.
    * @return The content pane.
    */
   static Container stealContentPane(Window owner) {
      // Builds the viewer if needed and hands over its content pane. The dialog itself is
      // disposed, but viewer still points to it, so refresh() and the listeners keep driving the
      // moved components.
      if (viewer == null) {
         viewer = new TileViewer(owner);
      }
      viewer.autoRefresh.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("AutoRefresh" + viewer.getClass().getSimpleName())));
      if (viewer.autoRefresh.isSelected()) {
         viewer.refreshTimer.restart();
      }
      Container pane = viewer.getContentPane();
      viewer.dispose();
      return pane;
   }

   /**
    * Set the tileset renderer.
    * 
    * @param tilesetRenderer The tileset renderer.
    */
   public static void setTilesetRenderer(TilesetRenderer tilesetRenderer) {
      // Changing the renderer keeps the open viewer's palette list in step. The tileset itself is
      // redrawn only at the next refresh.
      TileViewer.tilesetRenderer = tilesetRenderer;
      if (viewer != null) {
         viewer.updatePaletteNames();
      }
   }

   /**
    * Set scaling to be integer scaling only.
    * 
    * @param integerScaling The new value.
    */
   static void setIntegerScaling(boolean integerScaling) {
      // Without a viewer the setting is neither applied nor saved.
      if (viewer != null) {
         viewer.window.setIntegerScaling(integerScaling);
         Emulicious.getProperties().setProperty("TileViewerIntegerScaling", Boolean.toString(integerScaling));
      }
   }

   /**
    * Get if integer scaling is used.
    * 
    * @return If integer scaling is used.
    */
   static boolean isIntegerScaling() {
      // Reads the saved setting, not the live window state. A missing key reads as false.
      return Boolean.parseBoolean(Emulicious.getProperties().getProperty("TileViewerIntegerScaling"));
   }

   /**
    * Close the viewer.
    */
   public static void close() {
      if (viewer != null) {
         // The open state, position and size are saved under keys named after the class. The
         // constructor reads the same keys back.
         Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Open", viewer.isVisible() + "");
         Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "X", viewer.getX() + "");
         Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Y", viewer.getY() + "");
         Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Width", viewer.getWidth() + "");
         Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Height", viewer.getHeight() + "");
         if (viewer.autoRefresh.isSelected()) {
            // A selected auto-refresh removes the key rather than storing "true", so the next
            // open reads the default, true.
            Emulicious.getProperties().remove("AutoRefresh" + viewer.getClass().getSimpleName());
         } else {
            Emulicious.getProperties().setProperty("AutoRefresh" + viewer.getClass().getSimpleName(), "false");
         }
         // The timer is stopped before the instance is dropped, so no tick can run on a disposed
         // viewer.
         viewer.refreshTimer.stop();
         viewer.autoRefresh.setSelected(false);

         viewer.dispose();

         // Clearing the field makes the next open() build a new dialog, which restores the saved
         // bounds.
         viewer = null;
      }
   }

   /**
    * Refresh the viewer.
    */
   static void refresh() {
      // The trace data is fetched again on every refresh. The previous array is passed in to the
      // memory tracer.
      if (viewer != null) {
         viewer.sources = MemoryTracer.getVRAMSources(viewer.sources);

         int columns = getNumberOfColumns();
         // The area is resized before drawing, because the column count, the tile height and the
         // grid can all have changed since the last refresh.
         viewer.window.setDimensions(tilesetRenderer.getTilesetDimension(columns, viewer.is8x16(), isShowGrid()));
         // The area is filled gray first, so any space the tileset does not cover shows gray.
         viewer.window.fill(DisplayWindow.COLOR_GRAY);
         tilesetRenderer.renderTileset(viewer.window, viewer.getSelectedPalette(), getNumberOfColumns(), viewer.is8x16(), isShowGrid());
         viewer.window.repaint();
         // The tile currently shown in the zoom view is redrawn as well, so its pixels and source
         // match the new VRAM contents.
         viewer.updateLabels(viewer.getIndex());
      }
   }
}
