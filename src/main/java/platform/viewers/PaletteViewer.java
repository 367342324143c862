/*
 * Shows the emulated palette in a dialog and reports the colour under the pointer or the colour
 * last clicked. One instance at a time lives in the static viewer field, and the static methods
 * act on it. A static PaletteRenderer supplies the layout, the colour values and the drawing.
 * refresh pulls colour sources from MemoryTracer, redraws the ViewerWindow and rewrites the
 * labels; it runs from the Refresh button, from open, and every 50 ms while Auto Refresh is
 * ticked. close saves the geometry and the auto-refresh choice, then drops the instance so the
 * next open builds a new one.
 */
package platform.viewers;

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
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import output.PaletteRenderer;

import platform.Emulicious;
import platform.MemoryTracer;
import platform.MemoryTracerWindow;

public class PaletteViewer extends JDialog
{
	/**
	 * Shared by every instance; hit testing, drawing and the info panel layout all go through it,
	 * and the constructor already reads it.
	 */
	private static PaletteRenderer paletteRenderer;
	private static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	private static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();
	
	private final ViewerWindow window;
	
	private final JCheckBox autoRefresh;
	private final JLabel index;
	private final JLabel byte2;
	private final JLabel redGreenBlue;
	private final MemoryTracerWindow.SourceLabel source;
	
	private final JPanel infoPanel;
	
	private final JButton refreshButton;
	
	/**
	 * Index of the clicked colour, or -1 before any click; the labels fall back to it when the
	 * pointer leaves the palette.
	 */
	private int selectedIndex;
	/**
	 * Indexed by colour index; null until the first refresh, and an index past its end shows
	 * source 0.
	 */
	private long[] sources;
	private static PaletteViewer viewer;
	
	private final Timer refreshTimer;
	
	/**
	 * Both callers build a viewer only while viewer is still null, so the saved-geometry branch
	 * below is always taken.
	 */
	private PaletteViewer(Window parent)
	{
		super();
		window = new ViewerWindow();
		autoRefresh = new JCheckBox("Auto Refresh");
		// The initial text keeps the "number space" form that refresh parses back, so a refresh
		// before any hover or click reads index 0.
		index = new JLabel("0 ($0)");
		byte2 = new JLabel();
		redGreenBlue = new JLabel();
		source = MemoryTracerWindow.createSourceLabel();
		
		infoPanel = new JPanel();
		
		refreshButton = createRefreshButton();
		
		selectedIndex = -1;
		
		refreshTimer = new Timer(50, new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				refresh();
			}
		});
		
		setTitle(Emulicious.TITLE + " - Palette Viewer");
		setIconImages(parent.getIconImages());
		setLayout(new BorderLayout());
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(window, BorderLayout.CENTER);
		panel.setBorder(BorderFactory.createLoweredBevelBorder());
		
		add(panel, BorderLayout.CENTER);
		
		infoPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		add(infoPanel, BorderLayout.SOUTH);
		
		updateInfoPanel();
		
		window.setBackground(getBackground());
		window.addMouseMotionListener(new MouseMotionAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				Dimension d = paletteRenderer.getPaletteDimension(window);
				// The pointer position is mapped through the window's toScreenX and toScreenY
				// before the renderer turns it into a palette index.
				int x = window.toScreenX(e.getX());
				int y = window.toScreenY(e.getY());
				
				int size = paletteRenderer.getColorEntrySize();
				int color = paletteRenderer.getColorAt(x, y, window);
				
				// There is no upper bound on y; a point below the last row is rejected only
				// through isColorValid on what getColorAt returns.
				if (x >= 0 && x < d.getWidth() && y >= 0 && paletteRenderer.isColorValid(color))
				{
					window.setHighlightCursor(paletteRenderer.getColorX(color, window), paletteRenderer.getColorY(color, window), size, size);
					updateLabels(color);
					window.setCursor(HAND_CURSOR);
				}
				else
				{
					window.setCursor(DEFAULT_CURSOR);
					window.hideHighlightCursor();
					// Off the palette, the labels return to the clicked colour; hovering moves
					// only the highlight, while a press also moves the selection.
					updateLabels(selectedIndex);
				}
			}
		});
		window.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				Dimension d = paletteRenderer.getPaletteDimension(window);
				int x = window.toScreenX(e.getX());
				int y = window.toScreenY(e.getY());
				int size = paletteRenderer.getColorEntrySize();
				int color = paletteRenderer.getColorAt(x, y, window);
				
				if (x >= 0 && x < d.getWidth() && y >= 0 && paletteRenderer.isColorValid(color))
				{
					window.setSelectionCursor(paletteRenderer.getColorX(color, window), paletteRenderer.getColorY(color, window), size, size);
					updateLabels(color);
					selectedIndex = color;
					window.setCursor(HAND_CURSOR);
				}
				else
				{
					window.setCursor(DEFAULT_CURSOR);
				}
			}
			
			@Override
			public void mouseExited(MouseEvent e)
			{
				window.setCursor(DEFAULT_CURSOR);
				window.hideHighlightCursor();
				updateLabels(selectedIndex);
			}
		});
		
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				// Closing from the title bar only stops the timer; the instance stays in viewer
				// with its state until close.
				refreshTimer.stop();
			}
		});
		autoRefresh.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if (((JCheckBox)e.getSource()).isSelected())
				{
					refreshTimer.restart();
				}
				else
				{
					refreshTimer.stop();
				}
			}
		});
		
		if (paletteRenderer != null)
		{
			window.setDimensions(paletteRenderer.getPaletteDimension(window));
		}
		window.setScale(1.0f);
		// Packing at scale 1 first makes the one-to-one palette size the minimum, before a saved
		// or tripled size is applied.
		pack();
		setMinimumSize(getSize());
		
		if (viewer == null || viewer.isVisible() == false)
		{
			try
			{
				// These keys, built from the class's simple name, are the ones close writes; when
				// getInt throws NumberFormatException, the dialog is placed relative to the
				// parent, or shown at triple scale for a missing size.
				setLocation(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"), Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
			}
			catch (NumberFormatException e)
			{
				setLocationRelativeTo(parent);
			}
			try
			{
				setSize(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"), Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
			}
			catch (NumberFormatException e)
			{
				window.setScale(3.0f);
				pack();
			}
		}
		// A restored position that lies on no current screen is dropped in favour of placement
		// relative to the parent.
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null)
		{
			setLocationRelativeTo(parent);
		}
	}
	
	/**
	 * Rewrites all labels for a colour index, but only when the renderer accepts it; a rejected
	 * index leaves the previous text in place.
	 */
	void updateLabels(int color)
	{
		if (paletteRenderer.isColorValid(color))
		{
			index.setText(String.format("%d ($%X)", color, color));
			byte2.setText(String.format("%02X", paletteRenderer.getColor(color)));
			redGreenBlue.setText("" + paletteRenderer.getRed(color) + " / " + paletteRenderer.getGreen(color) + " / " + paletteRenderer.getBlue(color));
			// Without sources, or for an index past the array's end, the source resets to 0 rather
			// than keeping a stale value.
			if (sources != null && color < sources.length)
			{
				source.setSource(sources[color]);
			}
			else
			{
				source.setSource(0L);
			}
		}
	}
	
	private void updateInfoPanel()
	{
		infoPanel.removeAll();
		// Two columns; 4 rows without the Index row and 5 with it, the last row holding the
		// checkbox and the Refresh button.
		infoPanel.setLayout(new GridLayout(paletteRenderer.hideColorIndex() ? 4 : 5, 2));
		
		if (!paletteRenderer.hideColorIndex())
		{
			infoPanel.add(new JLabel("Index: "));
			infoPanel.add(index);
		}
		infoPanel.add(new JLabel("Color: "));
		infoPanel.add(byte2);
		infoPanel.add(new JLabel("Red / Green / Blue: "));
		infoPanel.add(redGreenBlue);
		infoPanel.add(new JLabel("Source: "));
		infoPanel.add(source);
		infoPanel.add(autoRefresh);
		infoPanel.add(refreshButton);
	}
	
	private static JButton createRefreshButton()
	{
		JButton b = new JButton("Refresh");
		
		b.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				refresh();
			}
		});
		return b;
	}
	
	/**
	 * A negative index falls back to the selected colour; an index the renderer rejects hides the
	 * highlight but still goes through updateLabels.
	 */
	static void setHighlightedColor(int color)
	{
		if (viewer != null && paletteRenderer != null)
		{
			if (color < 0)
			{
				color = viewer.selectedIndex;
			}
			int size = paletteRenderer.getColorEntrySize();
			
			if (paletteRenderer.isColorValid(color))
			{
				int x = paletteRenderer.getColorX(color, viewer.window);
				int y = paletteRenderer.getColorY(color, viewer.window);
				
				viewer.window.setHighlightCursor(x, y, size, size);
			}
			else
			{
				viewer.window.hideHighlightCursor();
			}
			viewer.updateLabels(color);
		}
	}
	
	/**
	 * An index the renderer rejects leaves the current selection untouched.
	 */
	static void setSelectedColor(int color)
	{
		if (viewer != null && paletteRenderer != null)
		{
			if (paletteRenderer.isColorValid(color))
			{
				int size = paletteRenderer.getColorEntrySize();
				viewer.selectedIndex = color;
				int x = paletteRenderer.getColorX(color, viewer.window);
				int y = paletteRenderer.getColorY(color, viewer.window);
				
				viewer.window.setSelectionCursor(x, y, size, size);
				viewer.updateLabels(color);
			}
		}
	}
	
	public static boolean isOpen()
	{
		if (viewer != null && viewer.isVisible())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * When VideoViewer is combined, the whole call goes to it; otherwise notViewer true leaves an
	 * existing hidden dialog hidden.
	 */
	public static void open(Window parent, final boolean notViewer)
	{
		if (VideoViewer.isCombined())
		{
			VideoViewer.open(parent, notViewer);
		}
		else
		{
			if (viewer == null)
			{
				viewer = new PaletteViewer(parent);
				viewer.setVisible(true);
			}
			else if (notViewer == false)
			{
				viewer.setVisible(true);
			}
			// setSelected fires the item listener only when the state changes, so the explicit
			// restart covers a box that was already ticked.
			viewer.autoRefresh.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("AutoRefresh" + viewer.getClass().getSimpleName())));
			if (viewer.autoRefresh.isSelected())
			{
				viewer.refreshTimer.restart();
			}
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
	 * The dialog is disposed but viewer stays set, so refresh and the timer keep drawing into the
	 * returned pane wherever the caller places it.
	 */
	static Container stealContentPane(Window parent)
	{
		if (viewer == null)
		{
			viewer = new PaletteViewer(parent);
		}
		viewer.autoRefresh.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("AutoRefresh" + viewer.getClass().getSimpleName())));
		if (viewer.autoRefresh.isSelected())
		{
			viewer.refreshTimer.restart();
		}
		
		Container pane = viewer.getContentPane();
		
		viewer.dispose();
		return pane;
	}
	
	/**
	 * The info panel is rebuilt because the new renderer may show or hide the Index row.
	 */
	public static void setPaletteRenderer(PaletteRenderer renderer)
	{
		paletteRenderer = renderer;
		if (viewer != null)
		{
			viewer.updateInfoPanel();
		}
	}
	
	public static void close()
	{
		if (viewer != null)
		{
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Open", "" + viewer.isVisible());
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "X", "" + viewer.getX());
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Y", "" + viewer.getY());
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Width", "" + viewer.getWidth());
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Height", "" + viewer.getHeight());
			
			// Auto refresh is stored only when off: the key is removed when on, so the default,
			// true, is read back.
			if (viewer.autoRefresh.isSelected())
			{
				Emulicious.getProperties().remove("AutoRefresh" + viewer.getClass().getSimpleName());
			}
			else
			{
				Emulicious.getProperties().setProperty("AutoRefresh" + viewer.getClass().getSimpleName(), "false");
			}
			
			viewer.refreshTimer.stop();
			// Unticking runs the item listener, which stops the timer again; nulling viewer makes
			// the next open start fresh.
			viewer.autoRefresh.setSelected(false);
			viewer.dispose();
			viewer = null;
		}
	}
	
	static void refresh()
	{
		if (viewer != null)
		{
			// Sources are fetched first so the final updateLabels shows them for this frame; the
			// palette size is taken again each time before the window is cleared and repainted.
			viewer.sources = MemoryTracer.getColorSources(viewer.sources);
			viewer.window.setDimensions(paletteRenderer.getPaletteDimension(viewer.window));
			viewer.window.fill(viewer.window.getBackgroundRGB());
			paletteRenderer.renderPalettes(viewer.window);
			viewer.window.repaint();
			// The index is parsed back from the label up to its first space, e.g. "12 ($C)" gives
			// 12, so the labels track the colour last shown.
			viewer.updateLabels(Integer.parseInt(viewer.index.getText().substring(0, viewer.index.getText().indexOf(' '))));
		}
	}
}
