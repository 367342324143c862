/*
 * Plots recent amplitude samples of each sound channel in a grid, one titled panel per channel
 * with a Muted checkbox. A static SoundOutput supplies channel names and value ranges, and a
 * shared listener pushes each sample into the current viewer's per-channel cyclic buffer. A 75 ms
 * timer repaints the plots built over those buffers. setSoundOutput and open may come in either
 * order: whichever runs second attaches the listener, and a new output rebuilds the plots of an
 * open viewer.
 */
package platform.viewers;

import common.ScreenUtilities;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import output.SoundAmplitudeListener;

import platform.Emulicious;
import platform.SoundOutput;
import platform.plotting.DynamicPlotModel;

import plotting.Plot;

import util.queue.CyclicIntBuffer;

public class SoundViewer extends JDialog
{
	private static SoundOutput soundOutput;
	/**
	 * Empty until an output is set, giving a viewer with no plots; the min and max arrays are
	 * indexed alongside it.
	 */
	private static String[] channelNames = new String[0];
	private static int[] channelMin;
	private static int[] channelMax;
	/**
	 * Volatile, so a new array assigned by layoutPlots is seen by any thread calling the amplitude
	 * listener.
	 */
	private volatile CyclicIntBuffer[] amplitudes = new CyclicIntBuffer[0];
	private DynamicPlotModel[] models = new DynamicPlotModel[0];
	private Plot[] plots = new Plot[0];
	
	private static SoundViewer viewer;
	
	private final Timer refreshTimer;
	
	private static final SoundAmplitudeListener AMPLITUDE_LISTENER = new SoundAmplitudeListener()
	{
		@Override
		public void amplitude(int channel, int amplitude)
		{
			// Samples arriving while no viewer is open, or for channels beyond the current
			// buffers, are dropped.
			if (viewer != null && channel < viewer.amplitudes.length)
			{
				viewer.amplitudes[channel].add(amplitude);
			}
		}
	};
	
	private SoundViewer(JFrame parent)
	{
		super();
		// The timer runs from construction until close, with no auto-refresh option.
		refreshTimer = new Timer(75, new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				refresh();
			}
		});
		
		setTitle(Emulicious.TITLE + " - Sound Viewer");
		setIconImages(parent.getIconImages());
		
		layoutPlots();
		
		refreshTimer.start();
		
		setVisible(true);
		
		// Only open builds this dialog, and only while viewer is null, so the saved geometry is
		// always looked up; an unreadable value falls back to placement relative to the parent or
		// to the packed size.
		if (viewer == null || viewer.isVisible() == false)
		{
			try
			{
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
				pack();
			}
		}
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null)
		{
			setLocationRelativeTo(parent);
		}
	}
	
	private void layoutPlots()
	{
		getContentPane().removeAll();
		
		plots = new Plot[channelNames.length];
		// The new buffers fill a local array that is published only at the end, so the listener
		// never sees an array with empty slots.
		final CyclicIntBuffer[] newAmplitudes = new CyclicIntBuffer[plots.length];
		models = new DynamicPlotModel[plots.length];
		
		// Rows are the channel count divided by three, rounded up, and columns the count divided
		// by rows, rounded up: 4 channels give 2 by 2, 5 give 2 by 3, and 0 gives 1 row and 0
		// columns, which GridLayout accepts.
		int rows = ((plots.length - 1) / 3) + 1;
		int columns = ((plots.length - 1) / rows) + 1;
		
		setLayout(new GridLayout(rows, columns));
		
		for (int i = 0; i < plots.length; i++)
		{
			final int index = i;
			JPanel p = new JPanel(new BorderLayout());
			p.setBorder(BorderFactory.createTitledBorder(channelNames[i]));
			
			newAmplitudes[i] = new CyclicIntBuffer(2048);
			models[i] = new DynamicPlotModel(newAmplitudes[i], 130);
			plots[i] = new Plot(models[i]);
			plots[i].setMinX(0);
			plots[i].setMaxX(newAmplitudes[i].size());
			// The y range is fixed to the channel's minimum and maximum, and zoom and pan are
			// turned off.
			plots[i].setMinY(channelMin[i]);
			plots[i].setMaxY(channelMax[i]);
			plots[i].setZoomEnabled(false);
			plots[i].setPanEnabled(false);
			
			p.add(plots[i], BorderLayout.CENTER);
			
			final JCheckBox muted = new JCheckBox("Muted");
			muted.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Mutes by channel index on whichever output is current when clicked.
					soundOutput.setChannelMuted(index, muted.isSelected());
				}
			});
			p.add(muted, BorderLayout.SOUTH);
			
			add(p);
		}
		amplitudes = newAmplitudes;
		validate();
		repaint();
	}
	
	/**
	 * The listener is detached from the old output first so it stops feeding buffers; a null
	 * output keeps the previous channel lists.
	 */
	public static void setSoundOutput(SoundOutput output)
	{
		if (soundOutput != null)
		{
			soundOutput.setAmplitudeListener(null);
		}
		soundOutput = output;
		
		if (output != null)
		{
			channelNames = output.getChannelNames();
			channelMin = output.getChannelMinValues();
			channelMax = output.getChannelMaxValues();
			
			if (viewer != null)
			{
				// Only an open viewer gets the listener and new plots here; otherwise open
				// attaches the listener later.
				output.setAmplitudeListener(AMPLITUDE_LISTENER);
				viewer.layoutPlots();
			}
		}
	}
	
	public static void open(JFrame parent, boolean notViewer)
	{
		if (viewer == null)
		{
			viewer = new SoundViewer(parent);
			if (soundOutput != null)
			{
				soundOutput.setAmplitudeListener(AMPLITUDE_LISTENER);
			}
			viewer.setVisible(true);
		}
		else if (notViewer == false)
		{
			viewer.setVisible(true);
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
	
	/**
	 * Bounds are saved under the same keys the constructor reads; the listener stays attached to
	 * the output but drops samples once viewer is null.
	 */
	public static void close()
	{
		if (viewer != null)
		{
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Open", "" + viewer.isVisible());
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "X", "" + viewer.getX());
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Y", "" + viewer.getY());
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Width", "" + viewer.getWidth());
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Height", "" + viewer.getHeight());
			
			viewer.refreshTimer.stop();
			viewer.dispose();
			viewer = null;
		}
	}
	
	static void refresh()
	{
		if (viewer != null)
		{
			// Only repaints; the plots' models were built over the buffers the listener fills.
			viewer.repaint();
		}
	}
}
