/*
 * Shows a tilemap in a single dialog, drawn by a shared static TilemapRenderer into a
 * ViewerWindow, with labels describing one tilemap entry below it. The static open method creates
 * the one instance kept in viewer, or hands the work to VideoViewer when the viewers are combined.
 * The static refresh method pulls tilemap data and VRAM sources, redraws the window and updates
 * the labels. Mouse moves and clicks turn window coordinates into an entry index, update the
 * labels and tell TileViewer which tile to highlight or select. Window geometry, grid, integer
 * scaling and auto refresh settings live in Emulicious properties, and close writes them and
 * clears the instance.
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
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import output.TilemapRenderer;

import platform.DisplayWindow;
import platform.Emulicious;
import platform.MemoryTracer;
import platform.MemoryTracerWindow;

/** Displays the current tilemap and the details of each tilemap entry. */
public class TilemapViewer extends JDialog
{

   /**
    * Shared by every instance and read by the static methods; the constructor reads base address
    * names from it at once, so setTilemapRenderer must have been called before the first instance
    * is built.
    */
   private static TilemapRenderer tilemapRenderer;

   private static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR),
         DEFAULT_CURSOR = Cursor.getDefaultCursor();

   private final Window owner;
   private final ViewerWindow window;
   private final JCheckBox autoRefresh;
   private final JComboBox<String> baseAddressSelection;
   private final JLabel displayOnMode, scrollHscrollV;
   private final ClickableJLabel index;
   private final JLabel tile;
   private final JLabel attributes;
   private final MemoryTracerWindow.SourceLabel sourceTile, sourceAttributes;
   /**
    * Tilemap size from the last mouse event that landed on the tilemap; mouseExited passes it to
    * updateLabels, which skips the entry details while it is still null.
    */
   private Dimension dimension;
   /**
    * selectedIndex is the last clicked entry, shown again when the mouse leaves the tilemap;
    * scrollH keeps the scroll of the last described entry, so the scroll label still has a value
    * when updateLabels skips its detail block.
    */
   private int selectedIndex, scrollH;
   private boolean displayOn;
   /**
    * Entry data from the last refresh; null until the first refresh, and updateLabels describes no
    * entry until then.
    */
   private int[] tilemapData;
   /**
    * Source values indexed by VRAM address; the previous array is handed back to
    * MemoryTracer.getVRAMSources on each refresh.
    */
   private long[] sources;

   /**
    * The single instance, null while closed; open and stealContentPane create it, and close clears
    * it.
    */
   private static TilemapViewer viewer;

   /** Auto Refresh timer for the Tilemap Viewer. */
   private final Timer refreshTimer = new Timer(50, new ActionListener()
   {
      @Override
      public void actionPerformed(ActionEvent e)
      {
         refresh();
      }
   });

   /** Creates a new Tilemap Viewer. */
   private TilemapViewer(Window owner)
   {
      super();
      this.owner = owner;
      window = new ViewerWindow();
      autoRefresh = new JCheckBox("Auto Refresh");
      scrollH = 0;
      displayOn = false;

      setTitle(Emulicious.TITLE + " - Tilemap Viewer");
      setIconImages(owner.getIconImages());

      JPanel southPanel = new JPanel(new BorderLayout());
      JPanel leftSouthPanel = new JPanel(new BorderLayout());
      // Eight rows each side: seven label pairs plus the auto refresh box and the refresh button;
      // the base address pair sits above the grid in the NORTH slot.
      JPanel leftSouthGridPanel = new JPanel(new GridLayout(8, 1));
      leftSouthPanel.add(leftSouthGridPanel, BorderLayout.SOUTH);
      southPanel.add(leftSouthPanel, BorderLayout.WEST);
      JPanel centerSouthPanel = new JPanel(new BorderLayout());
      JPanel centerSouthGridPanel = new JPanel(new GridLayout(8, 1));
      centerSouthPanel.add(centerSouthGridPanel, BorderLayout.SOUTH);
      southPanel.add(centerSouthPanel, BorderLayout.CENTER);
      southPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

      // Dereferences the static renderer, which is why it must be set before construction.
      baseAddressSelection = new JComboBox<String>(tilemapRenderer.getBaseAddressNames());
      displayOnMode = new JLabel();
      scrollHscrollV = new JLabel();
      // The text must begin with the decimal entry index followed by a space, because getIndex
      // parses that prefix back out.
      index = new ClickableJLabel("0 ($0)")
      {
         @Override
         protected boolean canClick(int button)
         {
            return true;
         }

         @Override
         protected void indexClicked(int button)
         {
            // A click opens the memory editor at the VRAM address of the entry shown in this
            // label, under the selected base address.
            Emulicious.openMemoryEditorVRAM(tilemapRenderer.getVRAMAddressOfTilemapEntry(getIndex(), getSelectedBaseAddress()));
         }
      };
      tile = new JLabel();
      attributes = new JLabel();
      sourceTile = MemoryTracerWindow.createSourceLabel();
      sourceAttributes = MemoryTracerWindow.createSourceLabel();

      setLayout(new BorderLayout());
      JPanel windowContainer = new JPanel(new BorderLayout());
      windowContainer.add(window, BorderLayout.CENTER);
      windowContainer.setBorder(BorderFactory.createLoweredBevelBorder());
      add(windowContainer, BorderLayout.CENTER);
      add(southPanel, BorderLayout.SOUTH);

      leftSouthPanel.add(new JLabel("Base Address: "), BorderLayout.NORTH);
      centerSouthPanel.add(baseAddressSelection, BorderLayout.NORTH);
      leftSouthGridPanel.add(new JLabel("Display / Mode: "));
      centerSouthGridPanel.add(displayOnMode);
      leftSouthGridPanel.add(new JLabel("Horiz. / Vert. scroll: "));
      centerSouthGridPanel.add(scrollHscrollV);
      leftSouthGridPanel.add(new JLabel("Index: "));
      centerSouthGridPanel.add(index);
      leftSouthGridPanel.add(new JLabel("Tile Index: "));
      centerSouthGridPanel.add(tile);
      leftSouthGridPanel.add(new JLabel("Attributes: "));
      centerSouthGridPanel.add(attributes);
      leftSouthGridPanel.add(new JLabel("Source Tile Index: "));
      centerSouthGridPanel.add(sourceTile);
      leftSouthGridPanel.add(new JLabel("Source Attributes: "));
      centerSouthGridPanel.add(sourceAttributes);
      leftSouthGridPanel.add(autoRefresh);
      centerSouthGridPanel.add(createRefreshButton());

      window.setBackground(this.getBackground());
      window.setIntegerScaling(Boolean.parseBoolean(Emulicious.getProperties().getProperty("TilemapViewerIntegerScaling")));

      window.addMouseMotionListener(new MouseMotionAdapter()
      {
         @Override
         public void mouseMoved(MouseEvent e)
         {
            // Sizes are read again on each event because the grid setting can change between
            // events and alters the tile cell size.
            Dimension screenSize = tilemapRenderer.getTilemapDimension(isShowGrid());
            int tileWidth = tilemapRenderer.getTilemapTileWidth(isShowGrid());
            int tileHeight = tilemapRenderer.getTilemapTileHeight(isShowGrid());
            int screenX = window.toScreenX(e.getX());
            int screenY = window.toScreenY(e.getY());

            if (screenX >= 0 && screenX < screenSize.width && screenY >= 0 && screenY < screenSize.height)
            {
               // Columns are the width divided by the tile width, rounded up; with width 256 and 8
               // pixel tiles that is 32, so a point at (20, 17) gives row 2, column 2 and entry 2
               // * 32 + 2 = 66.
               int entryIndex = screenY / tileHeight * ((screenSize.width - 1) / tileWidth + 1) + screenX / tileWidth;
               // The highlight starts at the cell origin, (16, 16) in that example, and is one
               // pixel narrower and shorter when the grid is on, so the grid line stays uncovered.
               window.setHighlightCursor(screenX - screenX % tileWidth, screenY - screenY % tileHeight, tileWidth - (isShowGrid() ? 1 : 0), tileHeight
                     - (isShowGrid() ? 1 : 0));
               updateLabels(entryIndex, screenSize);
               window.setCursor(HAND_CURSOR);
               // Remembered so mouseExited can redescribe the selected entry with a known size.
               dimension = screenSize;
               TileViewer.setHighlightedTile(tilemapRenderer.getTilemapEntryTile(entryIndex, tilemapData));
            } else
            {
               window.setCursor(DEFAULT_CURSOR);
               window.hideHighlightCursor();
               // Off the tilemap, the labels fall back to the clicked entry and the TileViewer
               // highlight is cleared with -1.
               updateLabels(selectedIndex, screenSize);
               TileViewer.setHighlightedTile(-1);
            }
         }
      });

      window.addMouseListener(new MouseAdapter()
      {
         @Override
         public void mousePressed(MouseEvent e)
         {
            Dimension screenSize = tilemapRenderer.getTilemapDimension(isShowGrid());
            int tileWidth = tilemapRenderer.getTilemapTileWidth(isShowGrid());
            int tileHeight = tilemapRenderer.getTilemapTileHeight(isShowGrid());
            int screenX = window.toScreenX(e.getX());
            int screenY = window.toScreenY(e.getY());

            if (screenX >= 0 && screenX < screenSize.width && screenY >= 0 && screenY < screenSize.height)
            {
               // Same index mapping as mouseMoved; a press additionally makes the entry the
               // selection and draws the selection cursor instead of the highlight.
               int entryIndex = screenY / tileHeight * ((screenSize.width - 1) / tileWidth + 1) + screenX / tileWidth;
               window.setSelectionCursor(screenX - screenX % tileWidth, screenY - screenY % tileHeight, tileWidth - (isShowGrid() ? 1 : 0),
                     tileHeight - (isShowGrid() ? 1 : 0));
               updateLabels(entryIndex, screenSize);
               window.setCursor(HAND_CURSOR);
               selectedIndex = entryIndex;
               dimension = screenSize;
               TileViewer.setSelectedTile(tilemapRenderer.getTilemapEntryTile(entryIndex, tilemapData));
            } else
            {
               window.setCursor(DEFAULT_CURSOR);
               window.hideHighlightCursor();
               updateLabels(selectedIndex, screenSize);
               // A press outside the tilemap clears TileViewer's selected tile but keeps
               // selectedIndex, so the labels still describe the earlier selection.
               TileViewer.setSelectedTile(-1);
            }
         }

         @Override
         public void mouseExited(MouseEvent e)
         {
            window.setCursor(DEFAULT_CURSOR);
            window.hideHighlightCursor();
            updateLabels(selectedIndex, dimension);
            TileViewer.setHighlightedTile(-1);
         }
      });

      this.addWindowListener(new WindowAdapter()
      {

         @Override
         public void windowClosing(WindowEvent e)
         {
            // Only the timer is stopped; the instance stays in viewer and can be shown again by
            // open.
            refreshTimer.stop();
         }

      });

      autoRefresh.addItemListener(new ItemListener()
      {
         @Override
         public void itemStateChanged(ItemEvent e)
         {
            // The timer runs only while the box is ticked.
            if (((JCheckBox) e.getSource()).isSelected())
               refreshTimer.restart();
            else
               refreshTimer.stop();
         }
      });

      JMenuBar menuBar = new JMenuBar();
      setJMenuBar(menuBar);
      JMenu viewMenu = makeMenuView();
      menuBar.add(viewMenu);

      // Packing at scale 1 and taking that as the minimum size keeps the window from shrinking
      // below one-to-one.
      if (tilemapRenderer != null)
         window.setDimensions(tilemapRenderer.getTilemapDimension(isShowGrid()));
      window.setScale(1);
      pack();
      setMinimumSize(getSize());

      // Set Location and Size
      if (viewer == null || !viewer.isVisible())
      {
         // Stored geometry is applied only when no visible instance exists; if reading the stored
         // position throws NumberFormatException, the dialog is placed relative to the owner
         // instead.
         try
         {
            this.setLocation(Emulicious.getProperties().getInt(
                  "Window" + this.getClass().getSimpleName() + "X"),
                  Emulicious.getProperties().getInt(
                        "Window" + this.getClass().getSimpleName()
                              + "Y"));
         } catch (NumberFormatException e)
         {
            this.setLocationRelativeTo(owner);
         }
         try
         {
            this.setSize(Emulicious.getProperties().getInt(
                  "Window" + this.getClass().getSimpleName()
                        + "Width"),
                  Emulicious.getProperties().getInt(
                        "Window" + this.getClass().getSimpleName()
                              + "Height"));
         } catch (NumberFormatException e)
         {
            // Without a stored size the tilemap is shown at scale 1.5 and the dialog packed around
            // it.
            window.setScale(1.5f);
            pack();
         }
      }

      // A stored position that lies on no screen is replaced by one relative to the owner.
      if (ScreenUtilities.getScreenAt(this.getX(), this.getY()) == null)
         this.setLocationRelativeTo(owner);

   }

   private JMenu makeMenuView()
   {
      JMenu menuView = new JMenu("View");
      menuView.setMnemonic('v');
      final CheckBoxMenuItem menuItemIntegerScaling;
      // The action goes through the static setIntegerScaling, which applies to the instance in
      // viewer and stores the setting.
      menuItemIntegerScaling = new CheckBoxMenuItem("Always Scale to Integer Multiples", window.isIntegerScaling());
      menuItemIntegerScaling.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            setIntegerScaling(menuItemIntegerScaling.isSelected());
         }
      });
      menuView.add(menuItemIntegerScaling);
      final CheckBoxMenuItem menuItemShowGrid;
      menuItemShowGrid = new CheckBoxMenuItem("Show Grid", isShowGrid());
      menuItemShowGrid.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            // The property is stored and the view redrawn, as mouse events read it back at once.
            Emulicious.getProperties().setProperty("TilemapViewerShowGrid", Boolean.toString(menuItemShowGrid.isSelected()));
            TilemapViewer.refresh();
         }
      });
      menuView.add(menuItemShowGrid);

      menuView.addSeparator();

      JMenuItem combineWithVideoViewerMenuItem = new JMenuItem("Combine Video Viewers");
      combineWithVideoViewerMenuItem.addActionListener(new ActionListener()
      {
		
         @Override
         public void actionPerformed(ActionEvent e)
         {
            // Opens the combined video viewer with updateOnly false, so it is shown.
            VideoViewer.open(owner, false);
         }
      });
      menuView.add(combineWithVideoViewerMenuItem);

      return menuView;
   }

   /**
    * Entry details are updated only when a size and tilemap data are present and the entry lies
    * inside the data; otherwise only the display, mode and scroll lines are rewritten, from the
    * cached displayOn and scrollH.
    */
   void updateLabels(int entry, Dimension screenSize)
   {
      if (screenSize != null && tilemapData != null && entry < tilemapData.length)
      {
         displayOn = tilemapRenderer.isDisplayOn(entry);
         scrollH = tilemapRenderer.getHorizontalScroll(entry);
         int vram = tilemapRenderer.getVRAMAddressOfTilemapEntry(entry, getSelectedBaseAddress());
         int vramAttributes = tilemapRenderer.getVRAMAddressOfTilemapEntryAttributes(entry, getSelectedBaseAddress());
         int tileWidth = tilemapRenderer.getTilemapTileWidth(isShowGrid());
         String cpuA = tilemapRenderer.getCPUAddressOfTilemapEntry(entry, getSelectedBaseAddress());
         // Same column count as the mouse handlers, so entry 66 with 32 columns shows row 2,
         // column 2.
         int columns = (screenSize.width - 1) / tileWidth + 1;
         // The renderer's CPU address text is preferred; without it the VRAM address is printed as
         // four hex digits, such as "66 ($42) @ VRAM 1000 | row: 2 | column: 2".
         if (cpuA != null)
            index.setText(String.format("%d ($%X) @ VRAM %s | row: %d | column: %d", entry, entry, cpuA, entry / columns, entry % columns));
         else
            index.setText(String.format("%d ($%X) @ VRAM %04X | row: %d | column: %d", entry, entry, vram, entry / columns, entry % columns));
         // The same tile number is shown in decimal and three-digit hex, such as "300 ($12C)".
         tile.setText(String.format("%d ($%03X)", tilemapRenderer.getTilemapEntryTile(entry, tilemapData), tilemapRenderer.getTilemapEntryTile(
               entry,
               tilemapData)));
         attributes.setText(tilemapRenderer.getTilemapEntryAttributes(entry, tilemapData));
         // Sources are looked up by VRAM address; a missing array or an address past its end shows
         // source 0.
         if (sources != null && vram < sources.length)
            sourceTile.setSource(sources[vram]);
         else
            sourceTile.setSource(0);
         if (sources != null && vramAttributes < sources.length)
            sourceAttributes.setSource(sources[vramAttributes]);
         else
            sourceAttributes.setSource(0);
      }
      // The mode part is left out when the renderer gives no mode name, giving just "on" or "off".
      String modeName = tilemapRenderer.getModeName();
      displayOnMode.setText((displayOn ? "on" : "off") + (modeName != null ? " / " + modeName : ""));
      // Scrolls are shown in hex then decimal, so 16 and 0 give "$10 / $00 | 16 / 0".
      scrollHscrollV.setText(String.format("$%02X / $%02X | %d / %d", scrollH, tilemapRenderer.getVerticalScroll(), scrollH,
            tilemapRenderer.getVerticalScroll()));
   }

   /**
    * Rebuilds the combo from the renderer's names and keeps the previous position when it is still
    * within the new list.
    */
   private void updateBaseAddresseNames()
   {
      int index = baseAddressSelection.getSelectedIndex();
      baseAddressSelection.setModel(new DefaultComboBoxModel<String>(tilemapRenderer.getBaseAddressNames()));
      if (index < baseAddressSelection.getItemCount())
         baseAddressSelection.setSelectedIndex(index);
   }

   /**
    * The base address is identified by its position in the combo, and that position is what the
    * renderer receives.
    */
   private int getSelectedBaseAddress()
   {
      return baseAddressSelection.getSelectedIndex();
   }

   /** Creates a new refresh button. */
   private JButton createRefreshButton()
   {
      JButton refreshButton = new JButton("Refresh")
      {
         @Override
         public Dimension getPreferredSize()
         {
            // Matching the checkbox's preferred size keeps the button from enlarging the last grid
            // row when the dialog is packed.
            return autoRefresh.getPreferredSize();
         }
      };
      refreshButton.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            refresh();
         }
      });
      return refreshButton;
   }

   /** @return Index of the tilemap entry currently shown in the index label. */
   private int getIndex()
   {
      // The initial text "0 ($0)" gives 0; refresh uses this to redescribe whichever entry the
      // label shows, hovered or selected.
      return Integer.parseInt((index.getText().substring(0, index.getText().indexOf(' '))));
   }

   // ===============
   // STATIC METHODS
   // ===============

   /** Stores the Show Grid setting. */
   static void setShowGrid(boolean state)
   {
      // Only stores the setting; nothing is redrawn until the next refresh.
      Emulicious.getProperties().setProperty("TilemapViewerShowGrid", Boolean.toString(state));
   }

   /** @return Current state of the Show Grid setting. */
   static boolean isShowGrid()
   {
      return Boolean.parseBoolean(Emulicious.getProperties().getProperty("TilemapViewerShowGrid"));
   }

   /** Updates the Integer Scaling of the Tilemap Viewer window. */
   static void setIntegerScaling(boolean state)
   {
      // Does nothing, not even storing the setting, when no instance exists.
      if (viewer != null)
      {
         viewer.window.setIntegerScaling(state);
         Emulicious.getProperties().setProperty("TilemapViewerIntegerScaling", Boolean.toString(state));
      }
   }

   /** @return Returns Integer Scaling state selected. */
   static boolean isIntegerScaling()
   {
      return Boolean.parseBoolean(Emulicious.getProperties().getProperty("TilemapViewerIntegerScaling"));
   }

   /** @return true if the Tilemap Viewer is open. */
   public static boolean isOpen()
   {
      if (viewer != null && viewer.isVisible())
      {
         return true;
      } else
      {
         return false;
      }
   }

   /** Opens the Tilemap Viewer. */
   public static void open(Window owner, boolean updateOnly)
   {
      // When combined, the whole request is passed to VideoViewer and no instance here is created.
      if (VideoViewer.isCombined())
      {
         VideoViewer.open(owner, updateOnly);
      } else
      {
         // A new instance is always shown; with updateOnly an existing hidden one stays hidden but
         // still gets the timer and refresh below.
         if (viewer == null)
         {
            viewer = new TilemapViewer(owner);
            viewer.setVisible(true);
         } else if (!updateOnly)
         {
            viewer.setVisible(true);
         }
         // A missing AutoRefresh property reads as the default, true, here.
         viewer.autoRefresh.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty(
               "AutoRefresh" + viewer.getClass().getSimpleName())));
         // setSelected fires the item listener only when the state changes, so the timer is also
         // restarted here for a box that was already ticked.
         if (viewer.autoRefresh.isSelected())
            viewer.refreshTimer.restart();
         // Queued on the event thread, so the first redraw runs after open returns and the dialog
         // has been shown.
         SwingUtilities.invokeLater(new Runnable()
         {
            @Override
            public void run()
            {
               refresh();
            }
         });
      }
   }

   /**
    * Creates the viewer if needed, restores its auto refresh setting, disposes
    * the dialog and returns its content pane.
    */
   static Container stealContentPane(Window owner)
   {
      // The instance and its static reference are kept after dispose, so refresh, the timer and
      // the mouse listeners keep working on the returned pane wherever the caller places it.
      if (viewer == null)
         viewer = new TilemapViewer(owner);
      viewer.autoRefresh.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty(
            "AutoRefresh" + viewer.getClass().getSimpleName())));
      if (viewer.autoRefresh.isSelected())
         viewer.refreshTimer.restart();

      Container contentPane = viewer.getContentPane();
      viewer.dispose();
      return contentPane;
   }

   /**
    * Every later render, label and refresh uses the new renderer; an existing instance also
    * reloads its base address names.
    */
   public static void setTilemapRenderer(TilemapRenderer tilemapRenderer)
   {
      TilemapViewer.tilemapRenderer = tilemapRenderer;
      if (viewer != null)
         viewer.updateBaseAddresseNames();
   }

   /** Closes (and saves current location/perferences of) the Tilemap Viewer. */
   public static void close()
   {
      // Saves the open flag and geometry, which the next constructor reads back, then stops the
      // timer, unticks the box, disposes the dialog and clears viewer so the next open builds a
      // fresh instance.
      if (viewer != null)
      {
         Emulicious.getProperties().setProperty(
               "Window" + viewer.getClass().getSimpleName() + "Open",
               viewer.isVisible() + "");
         Emulicious.getProperties().setProperty(
               "Window" + viewer.getClass().getSimpleName() + "X",
               viewer.getX() + "");
         Emulicious.getProperties().setProperty(
               "Window" + viewer.getClass().getSimpleName() + "Y",
               viewer.getY() + "");
         Emulicious.getProperties().setProperty(
               "Window" + viewer.getClass().getSimpleName()
                     + "Width",
               viewer.getWidth() + "");
         Emulicious.getProperties().setProperty(
               "Window" + viewer.getClass().getSimpleName()
                     + "Height",
               viewer.getHeight() + "");
         // An enabled auto refresh is stored by removing the key, so the default, true, is read
         // back; a disabled one as "false".
         if (viewer.autoRefresh.isSelected())
            Emulicious.getProperties().remove(
                  "AutoRefresh" + viewer.getClass().getSimpleName());
         else
            Emulicious.getProperties().setProperty(
                  "AutoRefresh" + viewer.getClass().getSimpleName(),
                  "false");
         viewer.refreshTimer.stop();
         viewer.autoRefresh.setSelected(false);
         viewer.dispose();
         viewer = null;
      }
   }

   /** Forces a refresh of the Tilemap Viewer window. */
   static void refresh()
   {
      // Data and sources are fetched first because updateLabels reads them; dimensions are set
      // before filling and rendering so the image matches the current grid setting, and the labels
      // come last.
      if (viewer != null)
      {
         viewer.tilemapData = tilemapRenderer.getTilemapData(viewer.getSelectedBaseAddress());
         viewer.sources = MemoryTracer.getVRAMSources(viewer.sources);
         Dimension screenSize = tilemapRenderer.getTilemapDimension(isShowGrid());
         viewer.window.setDimensions(screenSize);
         viewer.window.fill(DisplayWindow.COLOR_GRAY);
         tilemapRenderer.renderTilemap(viewer.window, viewer.getSelectedBaseAddress(), isShowGrid());
         viewer.window.repaint();
         viewer.updateLabels(viewer.getIndex(), screenSize);
      }
   }

}
