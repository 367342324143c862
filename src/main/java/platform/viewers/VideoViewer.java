/*
 * Shows one dialog that combines the tile, sprite, tilemap and palette viewers, and lets the user
 * switch between that combined dialog and the separate viewer windows. The dialog's panes come
 * from each viewer's stealContentPane call and are arranged in nested split panes. A single static
 * instance is created by open, hidden and rebuilt by split, and saved and disposed by close.
 * Window geometry and whether the viewers are combined are kept in Emulicious properties, so the
 * chosen layout is restored the next time the dialog opens.
 */
package platform.viewers;

import common.CheckBoxMenuItem;
import common.ScreenUtilities;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;

import platform.Emulicious;

public class VideoViewer extends JDialog {

    /**
     * Window the dialog was built for, used again as the owner when split reopens the separate
     * viewers.
     */
    private final Window owner;
    /**
     * The only combined dialog; null until open creates it and again after close.
     */
    private static VideoViewer viewer;

    private VideoViewer(Window owner) {
        this.owner = owner;
        setTitle(Emulicious.TITLE + " - Video Viewer");
        setIconImages(owner.getIconImages());

        // Left column: tiles above sprites, resized equally when the dialog changes height.
        JSplitPane topSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                true,
                TileViewer.stealContentPane(owner),
                SpriteViewer.stealContentPane(owner)
        );
        topSplit.setResizeWeight(0.5);

        // Right column: the tilemap gets 80% of any extra height and the palette gets 20%.
        JSplitPane bottomSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                true,
                TilemapViewer.stealContentPane(owner),
                PaletteViewer.stealContentPane(owner)
        );
        bottomSplit.setResizeWeight(0.8);

        // With weight 0.4, the left column takes 40% of extra width and the right column takes
        // 60%.
        JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                true, topSplit, bottomSplit);
        mainSplit.setResizeWeight(0.4);

        setContentPane(mainSplit);

        JMenuBar bar = new JMenuBar();
        setJMenuBar(bar);
        bar.add(makeMenuView());

        // Saved geometry is applied only when no combined dialog is showing. If reading a saved
        // value throws NumberFormatException, the fallback is used: centre on the owner, or pack
        // and then enlarge to at least 980x940 (a packed 700x1000 becomes 980x1000).
        if (viewer == null || !viewer.isVisible()) {
            try {
                setLocation(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"),
                        Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
            } catch (NumberFormatException e) {
                setLocationRelativeTo(owner);
            }
        try {
            setSize(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"),
                    Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
        } catch (NumberFormatException e) {
            pack();
            setSize(Math.max(980, getWidth()), Math.max(940, getHeight()));
        }
        }

        // A saved position may lie on a screen that is no longer attached; in that case the dialog
        // is centred on the owner.
        if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
            setLocationRelativeTo(owner);
        }
    }

    private JMenu makeMenuView() {
        JMenu menu = new JMenu("View");
        menu.setMnemonic('v');

        // The initial check state comes from isIntegerScaling, so the box is ticked only if all
        // three image viewers have integer scaling on.
        final CheckBoxMenuItem menuItemIntegerScaling = new CheckBoxMenuItem("Always Scale to Integer Multiples", isIntegerScaling());
        menuItemIntegerScaling.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                setIntegerScaling(menuItemIntegerScaling.isSelected());
            }
        });
        menu.add(menuItemIntegerScaling);

        final CheckBoxMenuItem menuItemShowGrid = new CheckBoxMenuItem("Show Grid", isShowGrid());
        menuItemShowGrid.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                setShowGrid(menuItemShowGrid.isSelected());
            }
        });
        menu.add(menuItemShowGrid);

        menu.addSeparator();

        // The layout choices belong to TileViewer, and only that submenu is offered here.
        menu.add(TileViewer.makeLayoutMenu());

        menu.addSeparator();
        JMenuItem splitItem = new JMenuItem("Split Video Viewers");
        splitItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                split(owner);
            }
        });
        menu.add(splitItem);

        return menu;
    }

    /**
     * Returns true only when the tile, tilemap and sprite viewers all report integer scaling;
     * PaletteViewer is not consulted.
     */
    private static boolean isIntegerScaling() {
        if (!TileViewer.isIntegerScaling()
                || !TilemapViewer.isIntegerScaling()
                || !SpriteViewer.isIntegerScaling()) {
            return false;
        } else {
            return true;
        }
    }

    private static void setIntegerScaling(boolean selected) {
        TileViewer.setIntegerScaling(selected);
        TilemapViewer.setIntegerScaling(selected);
        SpriteViewer.setIntegerScaling(selected);
    }

    private static boolean isShowGrid() {
        if (!TileViewer.isShowGrid()
                || !TilemapViewer.isShowGrid()
                || !SpriteViewer.isShowGrid()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * After changing the grid setting in all three viewers, each one is refreshed so the change
     * shows immediately.
     */
    private static void setShowGrid(boolean selected) {
        TileViewer.setShowGrid(selected);
        TilemapViewer.setShowGrid(selected);
        SpriteViewer.setShowGrid(selected);
        TileViewer.refresh();
        TilemapViewer.refresh();
        SpriteViewer.refresh();
    }

    /**
     * The first call always creates and shows the dialog, whatever skipShow is. Later calls make
     * the dialog visible only when skipShow is false. Every call records that the viewers are
     * combined.
     */
    public static void open(Window window, boolean skipShow) {
        if (viewer == null) {
            viewer = new VideoViewer(window);
            viewer.setVisible(true);
        } else {
            if (!skipShow) {
                viewer.setVisible(true);
            }
        }
        Emulicious.getProperties().setProperty("CombineVideoViewers", "true");
    }

    public static void split(Window window) {
        // Visibility is read before anything is closed, because that is the only record of whether
        // the separate viewers should be reopened.
        boolean wasVisible = viewer != null && viewer.isVisible();
        TileViewer.close();
        TilemapViewer.close();
        SpriteViewer.close();
        PaletteViewer.close();
        if (viewer != null) {
            // Hiding the dialog before close means close saves its Open flag as false.
            viewer.setVisible(false);
        }
        close();
        // Removing the property, together with viewer having just become null, makes isCombined
        // return false.
        Emulicious.getProperties().remove("CombineVideoViewers");
        if (wasVisible) {
            TileViewer.open(window, true);
            TilemapViewer.open(window, true);
            SpriteViewer.open(window, true);
            PaletteViewer.open(window, true);
        }

    }

    /**
     * True while the combined dialog is showing, or when the saved property parses as "true"; a
     * missing property parses as false.
     */
    public static boolean isCombined() {
        if ((viewer != null && viewer.isVisible())
                || Boolean.parseBoolean(Emulicious.getProperties().getProperty("CombineVideoViewers"))) {
            return true;
        }
        return false;
    }

    /**
     * Saves the open flag and geometry under keys such as WindowVideoViewerX, the same keys the
     * constructor reads back. The instance is then disposed and dropped, so the next open builds a
     * new dialog.
     */
    public static void close() {
        if (viewer != null) {
            Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Open", "" + viewer.isVisible());
            Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "X", "" + viewer.getX());
            Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Y", "" + viewer.getY());
            Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Width", "" + viewer.getWidth());
            Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Height", "" + viewer.getHeight());
            viewer.dispose();
            viewer = null;
        }
    }
}
