/*
 * A Swing dialog that draws every sprite through one shared static SpriteRenderer and shows
 * details for the sprite under the mouse or the one clicked: position, tile, attributes and the
 * MemoryTracer source of each sprite byte. One static instance, viewer, is built by open() or
 * stealContentPane() and cleared by close(). refresh() takes a fresh snapshot from the renderer
 * and MemoryTracer, redraws, then rewrites the labels; mouse handlers read that snapshot and
 * forward the hovered or selected tile to TileViewer. setSpriteRenderer must be called before a
 * viewer is built, since the constructor lays out the info panel from the renderer. Grid, scaling,
 * window bounds and auto refresh are kept in Emulicious properties, and a Swing timer drives auto
 * refresh.
 */
package platform.viewers;

import common.CheckBoxMenuItem;
import common.ClickableJLabel;
import common.ScreenUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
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
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import output.SpriteRenderer;

import platform.DisplayWindow;
import platform.Emulicious;
import platform.MemoryTracer;
import platform.MemoryTracerWindow;

public class SpriteViewer extends JDialog {
	/**
	 * Shared by the static methods and the instance; the constructor, mouse handlers and refresh()
	 * all read it, so it has to be set before any of them runs.
	 */
	private static SpriteRenderer spriteRenderer;
	private static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	private static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();
	// States
	private final Window owner;
	// GUI
	private final ViewerWindow window = new ViewerWindow();
	private final JCheckBox autoRefresh = new JCheckBox("Auto Refresh");
	private final ButtonGroup transparency = new ButtonGroup();
	private final JRadioButton transparencyNoColor = new JRadioButton("No Color", true);
	private final JRadioButton transparencyColor16 = new JRadioButton("Color 0");
	private final JRadioButton transparencyColorPink = new JRadioButton("Pink");
	/**
	 * The text always starts with the decimal sprite index and a space, because getIndex() parses
	 * it back out. A click opens the memory editor at the Y position byte of the sprite named in
	 * the label.
	 */
	private final ClickableJLabel index = new ClickableJLabel("0 ($0)") {
		@Override
		protected boolean canClick(int index) {
			return true;
		}

		@Override
		protected void indexClicked(int index) {
			Emulicious.openMemoryEditor(spriteRenderer.getNameOfSpriteLocation(), spriteRenderer.getAddressOfSpriteVpos(SpriteViewer.this.getIndex()));
		}
	};
	private final JLabel vPosHpos = new JLabel();
	private final JLabel tile = new JLabel();
	private final JLabel attributes = new JLabel();
	/**
	 * Each label shows the tracer source recorded for one byte of the sprite; updateLabels sets
	 * all four.
	 */
	private final MemoryTracerWindow.SourceLabel sourceVpos = MemoryTracerWindow.createSourceLabel();
	private final MemoryTracerWindow.SourceLabel sourceHpos = MemoryTracerWindow.createSourceLabel();
	private final MemoryTracerWindow.SourceLabel sourceTile = MemoryTracerWindow.createSourceLabel();
	private final MemoryTracerWindow.SourceLabel sourceAttributes = MemoryTracerWindow.createSourceLabel();
	private final JPanel infoPanel;
	private final JButton refreshButton = createRefreshButton();
	// Interface States
	private int selectedIndex;
	// Renderer States
	private int[][] spriteData;
	private boolean largeSprites;
	/**
	 * Indexed by memory address; it is handed back to MemoryTracer.getSpriteSources on each
	 * refresh.
	 */
	private long[] sources;
	// Static Accessors
	private static SpriteViewer viewer;

	/**
	 * Fires every 50 ms, about 20 redraws per second, but only while Auto Refresh is checked.
	 */
	private final Timer refreshTimer = new Timer(50, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			refresh();
		}
	});

	private SpriteViewer(final Window owner) {
		this.owner = owner;
		final ViewerWindow window = this.window;
		final Timer refreshTimer = this.refreshTimer;
		// GUI
		setTitle(Emulicious.TITLE + " - Sprite Viewer");
		setIconImages(owner.getIconImages());
		infoPanel = new JPanel(new BorderLayout());
		infoPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		setLayout(new BorderLayout());
		JPanel windowPanel = new JPanel(new BorderLayout());
		windowPanel.add(window, BorderLayout.CENTER);
		windowPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		// Must run before the panel is added, and reads spriteRenderer, so a renderer has to be
		// set first.
		updateInfoPanel();
		add(windowPanel, BorderLayout.CENTER);
		add(infoPanel, BorderLayout.SOUTH);
		window.setBackground(getBackground());
		// Interface States
		window.setIntegerScaling(Boolean.parseBoolean(Emulicious.getProperties().getProperty("SpriteViewerIntegerScaling")));
		// Events
		window.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				// Hover maps the component point to sprite-sheet pixels; outside the drawn area
				// the highlight is cleared and the labels fall back to the selected sprite.
				Dimension dim = spriteRenderer.getSpritesDimension(largeSprites, isShowGrid());
				int x = window.toScreenX(e.getX());
				int y = window.toScreenY(e.getY());
				// The sprite dimensions already cover wide and large sprites, so the bounds test
				// matches what was rendered.
				int rx = dim.width;
				int ry = dim.height;
				if (spriteData == null || x < 0 || x >= rx || y < 0 || y >= ry) {
					spriteRenderer.setSpriteToHighlight(-1);
					window.setCursor(DEFAULT_CURSOR);
					window.hideHighlightCursor();
					updateLabels(selectedIndex);
					TileViewer.setHighlightedTile(-1);
				} else {
					// Cell size is 8 or 16 pixels plus one for the grid line: with grid, large and
					// not wide sprites gives w = 9 and h = 17.
					int w = isShowGrid() ? 9 : 8;
					int h = isShowGrid() ? 9 : 8;
					if (largeSprites) {
						h = isShowGrid() ? 17 : 16;
						if (spriteRenderer.isWideSprites()) {
							w = isShowGrid() ? 17 : 16;
						}
					}
					// Rounds up, so a last column without a trailing grid line still counts: width
					// 143 with w = 9 gives 142 / 9 + 1 = 16 columns. Then y = 20, x = 30 with h =
					// 9 picks row 2, column 3, so i = 2 * 16 + 3 = 35.
					int cols = (dim.width - 1) / w + 1;
					int i = (y / h) * cols + (x / w);
					int spritesHeight = spriteRenderer.getSpriteHeight(i);
					// In a partly filled last row i can run past the last sprite; the highlight
					// then keeps its previous state.
					if (i < spriteData.length) {
						// x - x % w snaps to the cell corner, and with the grid the width drops by
						// one so the grid line is not covered.
						window.setHighlightCursor(x - x % w, y - y % h, w - (isShowGrid() ? 1 : 0), spritesHeight);
						spriteRenderer.setSpriteToHighlight(i);
						updateLabels(i);
						window.setCursor(HAND_CURSOR);
						TileViewer.setHighlightedTile(spriteRenderer.getSpriteTile(i, spriteData));
					}
				}
			}
		});
		window.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				Dimension dim = spriteRenderer.getSpritesDimension(largeSprites, isShowGrid());
				int x = window.toScreenX(e.getX());
				int y = window.toScreenY(e.getY());
				int rx = dim.width;
				int ry = dim.height;
				// Same mapping as hover, but a click inside sets the selection cursor and
				// selectedIndex, which hover and mouse exit restore to the labels.
				if (spriteData == null || x < 0 || x >= rx || y < 0 || y >= ry) {
					window.setCursor(DEFAULT_CURSOR);
					window.hideHighlightCursor();
					updateLabels(selectedIndex);
					TileViewer.setSelectedTile(-1);
				} else {
					int w = isShowGrid() ? 9 : 8;
					int h = isShowGrid() ? 9 : 8;
					if (largeSprites) {
						h = isShowGrid() ? 17 : 16;
						if (spriteRenderer.isWideSprites()) {
							w = isShowGrid() ? 17 : 16;
						}
					}
					int cols = (dim.width - 1) / w + 1;
					int i = (y / h) * cols + (x / w);
					int spritesHeight = spriteRenderer.getSpriteHeight(i);
					if (i < spriteData.length) {
						window.setSelectionCursor(x - x % w, y - y % h, w - (isShowGrid() ? 1 : 0), spritesHeight);
						updateLabels(i);
						selectedIndex = i;
						window.setCursor(HAND_CURSOR);
						TileViewer.setSelectedTile(spriteRenderer.getSpriteTile(i, spriteData));
					}
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// Leaving the panel drops the hover state in the renderer, the cursor and
				// TileViewer, and shows the selected sprite again.
				spriteRenderer.setSpriteToHighlight(-1);
				window.setCursor(DEFAULT_CURSOR);
				window.hideHighlightCursor();
				updateLabels(selectedIndex);
				TileViewer.setHighlightedTile(-1);
			}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing stops the timer so refresh() is not called on a hidden dialog, and
				// clears the renderer's highlight so it no longer marks a sprite.
				refreshTimer.stop();
				// Disable sprite renderer highlight
				if (spriteRenderer != null) {
					spriteRenderer.setSpriteToHighlight(-1);
				}
			}
		});
		// Checking the box restarts the timer, so the first tick comes a full delay later;
		// unchecking stops it.
		autoRefresh.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt) {
				JCheckBox cb = (JCheckBox) evt.getSource();
				if (cb.isSelected()) {
					refreshTimer.restart();
				} else {
					refreshTimer.stop();
				}
			}
		});
		// Menu
		JMenuBar bar = new JMenuBar();
		setJMenuBar(bar);
		bar.add(makeMenuView());
		// Properties
		if (spriteRenderer != null) {
			window.setDimensions(spriteRenderer.getSpritesDimension(largeSprites, isShowGrid()));
		}
		// Packed at scale 1 first so the minimum size is the smallest useful layout; saved bounds
		// are applied after.
		window.setScale(1);
		pack();
		// Layout
		setMinimumSize(getSize());
		// Saved bounds are only applied while no other viewer is on screen.
		if (viewer == null || !viewer.isVisible()) {
			try {
				setLocation(
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"),
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException e) {
				setLocationRelativeTo(owner);
			}
			try {
				setSize(
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"),
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException e) {
				// Without parseable saved size values the dialog opens at three times scale
				// instead.
				window.setScale(3);
				pack();
			}
		}
		// Location check
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
			setLocationRelativeTo(owner);
		}
	}

	private JMenu makeMenuView() {
		JMenu menu = new JMenu("View");
		menu.setMnemonic('v');
		{
			CheckBoxMenuItem menuItem = new CheckBoxMenuItem("Always Scale to Integer Multiples", window.isIntegerScaling());
			menuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setIntegerScaling(menuItem.isSelected());
				}
			});
			menu.add(menuItem);
		}
		{
			CheckBoxMenuItem menuItem = new CheckBoxMenuItem("Show Grid", isShowGrid());
			menuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The preference is stored and the view redrawn, as mouse events read it back at once.
					Emulicious.getProperties().setProperty("SpriteViewerShowGrid", Boolean.toString(menuItem.isSelected()));
					// The new grid setting changes cell sizes, so the sprites are redrawn and the
					// sizes re-read at once.
					SpriteViewer.refresh();
				}
			});
			menu.add(menuItem);
		}
		menu.addSeparator();
		{
			JMenuItem menuItem = new JMenuItem("Combine Video Viewers");
			menuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Switches to the combined video viewer, which takes this viewer's content
					// pane through stealContentPane.
					VideoViewer.open(owner, false);
				}
			});
			menu.add(menuItem);
		}
		return menu;
	}

	/*
	 * Updates the layout of the information panel
	 */
	private void updateInfoPanel() {
		// Cleared first because setSpriteRenderer calls this again when the renderer changes. Rows
		// are 8 fixed plus Attributes and Source Attributes when the renderer has attributes,
		// giving 10.
		infoPanel.removeAll();
		boolean hasSpriteAttributes = spriteRenderer.hasSpriteAttributes();
		// Two columns
		JPanel labels = new JPanel(new GridLayout(hasSpriteAttributes ? 10 : 8, 1));
		infoPanel.add(labels, BorderLayout.WEST);
		JPanel values = new JPanel(new GridLayout(hasSpriteAttributes ? 10 : 8, 1));
		infoPanel.add(values, BorderLayout.CENTER);
		// Transparency Panel
		JPanel transparencyPanel = new JPanel(new GridLayout(1, 3));
		transparencyPanel.add(transparencyNoColor);
		transparencyPanel.add(transparencyColor16);
		transparencyPanel.add(transparencyColorPink);
		// The group makes the three transparency choices mutually exclusive; refresh() reads which
		// one is selected.
		transparency.add(transparencyNoColor);
		transparency.add(transparencyColor16);
		transparency.add(transparencyColorPink);
		{
			labels.add(new JLabel("Transparency: "));
			values.add(transparencyPanel);
		}
		{
			labels.add(new JLabel("Index: "));
			values.add(index);
		}
		{
			labels.add(new JLabel("Y / X: "));
			values.add(vPosHpos);
		}
		{
			labels.add(new JLabel("Tile Index: "));
			values.add(tile);
		}
		if (hasSpriteAttributes) {
			labels.add(new JLabel("Attributes: "));
			values.add(attributes);
		}
		{
			labels.add(new JLabel("Source Y: "));
			values.add(sourceVpos);
		}
		{
			labels.add(new JLabel("Source X: "));
			values.add(sourceHpos);
		}
		{
			labels.add(new JLabel("Source Tile Index: "));
			values.add(sourceTile);
		}
		if (hasSpriteAttributes) {
			labels.add(new JLabel("Source Attributes: "));
			values.add(sourceAttributes);
		}
		{
			labels.add(autoRefresh);
			values.add(refreshButton);
		}
	}

	/**
	 * Does nothing when no snapshot exists or i is past the last sprite, so the labels keep their
	 * last text.
	 */
	void updateLabels(int i) {
		// Safety
		if (spriteData != null && i < spriteData.length) {
			boolean hasSpriteAttributes = spriteRenderer.hasSpriteAttributes();
			int address = spriteRenderer.getAddressOfSpriteVpos(i);
			String cpuAddress = spriteRenderer.getCPUAddressOfSprite(i);
			if (cpuAddress != null) {
				// Sprite 26 reads "26 ($1A) @ " followed by the location name and its CPU address,
				// or the 4-digit hex address when the renderer gives none.
				index.setText(String.format("%d ($%X) @ %s %s", i, i, spriteRenderer.getNameOfSpriteLocation(), cpuAddress));
			} else {
				index.setText(String.format("%d ($%X) @ %s %04X", i, i, spriteRenderer.getNameOfSpriteLocation(), address));
			}
			// Y and X are shown both as two hex digits and as decimals.
			vPosHpos.setText(String.format("$%02X / $%02X | %d / %d", spriteData[i][0], spriteData[i][1], spriteData[i][0], spriteData[i][1]));
			int spriteTile = spriteRenderer.getSpriteTile(i, spriteData);
			tile.setText(String.format("%d ($%03X)", spriteTile, spriteTile));
			if (hasSpriteAttributes) {
				attributes.setText(spriteRenderer.getSpriteAttributes(i));
			}
			// sources is indexed by the address of each sprite byte; without trace data every
			// source label is reset to 0.
			if (sources != null) {
				sourceVpos.setSource(sources[spriteRenderer.getAddressOfSpriteVpos(i)]);
				sourceHpos.setSource(sources[spriteRenderer.getAddressOfSpriteHpos(i)]);
				sourceTile.setSource(sources[spriteRenderer.getAddressOfSpriteTile(i)]);
				if (hasSpriteAttributes) {
					sourceAttributes.setSource(sources[spriteRenderer.getAddressOfSpriteAttributes(i)]);
				}
			} else {
				sourceVpos.setSource(0);
				sourceHpos.setSource(0);
				sourceTile.setSource(0);
				sourceAttributes.setSource(0);
			}
		}
	}

	/**
	 * Reads the index back from the label text up to the first space: "26 ($1A) @ ..." gives 26,
	 * the initial "0 ($0)" gives 0.
	 */
	private int getIndex() {
		return Integer.parseInt(index.getText().substring(0, index.getText().indexOf(' ')));
	}

	/**
	 * Static because it runs from a field initializer; the button calls the static refresh(),
	 * which works on whichever viewer is current.
	 */
	private static JButton createRefreshButton() {
		JButton button = new JButton("Refresh");
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		});
		return button;
	}

	/*
	 * Sets the value for the show grid preference
	 */
	static void setShowGrid(boolean showGrid) {
		Emulicious.getProperties().setProperty("SpriteViewerShowGrid", Boolean.toString(showGrid));
	}

	/*
	 * Gets the value for the show grid preference
	 */
	static boolean isShowGrid() {
		return Boolean.parseBoolean(Emulicious.getProperties().getProperty("SpriteViewerShowGrid"));
	}

	/*
	 * Set Integer Scaling
	 */
	static void setIntegerScaling(boolean integerScaling) {
		// With no viewer open nothing is applied and the preference is not stored either.
		if (viewer != null) {
			viewer.window.setIntegerScaling(integerScaling);
			Emulicious.getProperties().setProperty("SpriteViewerIntegerScaling", Boolean.toString(integerScaling));
		}
	}

	/*
	 * Get Integer Scaling
	 */
	static boolean isIntegerScaling() {
		return Boolean.parseBoolean(Emulicious.getProperties().getProperty("SpriteViewerIntegerScaling"));
	}

	// Static Accessors
	/*
	 * Whether the Sprite Viewer is open
	 */
	public static boolean isOpen() {
		if (viewer == null || !viewer.isVisible()) {
			return false;
		} else {
			return true;
		}
	}

	/*
	 * Opens the Sprite Viewer
	 */
	public static void open(Window owner, boolean independant) {
		// When the viewers are combined the call goes to VideoViewer. Otherwise a new viewer is
		// always shown, while an existing one is shown only when independant is false.
		if (VideoViewer.isCombined()) {
			VideoViewer.open(owner, independant);
		} else {
			if (viewer == null) {
				viewer = new SpriteViewer(owner);
				viewer.setVisible(true);
			} else {
				if (!independant) {
					viewer.setVisible(true);
				}
			}
			// The stored auto-refresh flag is read here. A missing flag reads as the default, true,
			// as close() removes the key when auto refresh is on.
			viewer.autoRefresh.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("AutoRefresh" + viewer.getClass().getSimpleName())));
			// The timer is restarted to match the stored Auto Refresh state read just above.
			if (viewer.autoRefresh.isSelected()) {
				viewer.refreshTimer.restart();
			}
			// Automatic refresh on opening
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	}

	/*
	 * Takes the content pane of the Sprite Viewer for the combined viewer
	 */
	static Container stealContentPane(Window owner) {
		// Builds the viewer if needed, hands its content pane to the combined viewer and disposes
		// the empty dialog; viewer stays set, so refresh() keeps drawing into the moved pane.
		if (viewer == null) {
			viewer = new SpriteViewer(owner);
		}
		viewer.autoRefresh.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("AutoRefresh" + viewer.getClass().getSimpleName())));
		if (viewer.autoRefresh.isSelected()) {
			viewer.refreshTimer.restart();
		}
		Container c = viewer.getContentPane();
		viewer.dispose();
		return c;
	}

	/*
	 * Set Sprite Renderer
	 */
	public static void setSpriteRenderer(SpriteRenderer spriteRenderer) {
		// The info panel is rebuilt because its attribute rows depend on the renderer.
		SpriteViewer.spriteRenderer = spriteRenderer;
		if (viewer != null) {
			viewer.updateInfoPanel();
		}
	}

	/*
	 * Closes the Sprite Viewer
	 */
	public static void close() {
		// Saves visibility and bounds under the same property keys the constructor reads back,
		// then stops the timer and drops the instance. Auto Refresh on is recorded by removing its
		// key, off by storing "false".
		if (viewer != null) {
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Open", viewer.isVisible() + "");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "X", viewer.getX() + "");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Y", viewer.getY() + "");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Width", viewer.getWidth() + "");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Height", viewer.getHeight() + "");
			if (viewer.autoRefresh.isSelected()) {
				Emulicious.getProperties().remove("AutoRefresh" + viewer.getClass().getSimpleName());
			} else {
				Emulicious.getProperties().setProperty("AutoRefresh" + viewer.getClass().getSimpleName(), "false");
			}
			viewer.refreshTimer.stop();
			viewer.autoRefresh.setSelected(false);
			viewer.dispose();
			viewer = null;
		}
	}

	/*
	 * Refreshes the graphics for the current screen
	 */
	static void refresh() {
		// The snapshot, sprite size flag and sources are all taken before sizing and drawing, so
		// labels and mouse handlers use the same data as the picture.
		if (viewer != null) {
			viewer.largeSprites = spriteRenderer.isLargeSprites();
			viewer.spriteData = spriteRenderer.getSpriteData();
			viewer.sources = MemoryTracer.getSpriteSources(viewer.sources);
			viewer.window.setDimensions(spriteRenderer.getSpritesDimension(viewer.largeSprites, isShowGrid()));
			viewer.window.fill(DisplayWindow.COLOR_GRAY);
			// Render the sprites
			if (viewer.transparencyNoColor.isSelected()) {
				spriteRenderer.renderSprites(viewer.window, viewer.largeSprites, viewer.getBackground().getRGB(), isShowGrid());
			} else if (viewer.transparencyColorPink.isSelected()) {
				spriteRenderer.renderSprites(viewer.window, viewer.largeSprites, Color.PINK.getRGB(), isShowGrid());
			} else if (viewer.transparencyColor16.isSelected()) {
				spriteRenderer.renderSprites(viewer.window, viewer.largeSprites, isShowGrid());
			}
			viewer.window.repaint();
			// Re-reads the sprite currently named in the index label, hovered or selected, so its
			// values match the new snapshot.
			viewer.updateLabels(viewer.getIndex());
		}
	}
}
