/*
 * Runs a Master System whose ROM sends six bytes to the PSG while the Sound Viewer dialog is open,
 * then gathers every Plot in that dialog and checks how many there are and which ones carry sound.
 * The machine, the viewer and the component search all run inside one invokeAndWait, so the plots
 * list is complete before the assertions read it. close() then shuts the viewer and disposes the
 * frame on the event thread after each test.
 */
package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import components.cartridge.SMSCartridge;
import output.SMSSoundOutput;
import platform.viewers.SoundViewer;
import plotting.Plot;
import plotting.PlotModel;
import system.MasterSystem;

/**
 * Tools > Sound Viewer while a Master System program plays a tone on the first PSG channel and
 * keeps the others silent.
 */
class SoundViewerTest {
	/**
	 * Created on the event thread by the test and disposed by close(), which JUnit runs after each
	 * test.
	 */
	private JFrame frame;

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			SoundViewer.close();
			frame.dispose();
		});
	}

	@Test
	void soundViewerPlotsTheAmplitudesOfEachChannel() throws Exception {
		int[] rom = new int[0x8000];
		// ld bc,$067F puts the count 6 in B and the port $7F in C, so otir writes the six bytes
		// starting at $0040 to that port before the program spins on jr $.
		int[] code = {
			0xF3,                   // di
			0x21, 0x40, 0x00,       // ld hl,PSG writes
			0x01, 0x7F, 0x06,       // ld bc,$067F
			0xED, 0xB3,             // otir
			0x18, 0xFE,             // jr $
		};
		System.arraycopy(code, 0, rom, 0, code.length);
		// channel 0: tone $0FE, volume 0 (loudest); channels 1 and 2: volume 15 (off)
		System.arraycopy(new int[] {0x8E, 0x0F, 0x90, 0xBF, 0xDF, 0xFF}, 0, rom, 0x40, 6);

		List<Plot> plots = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			SMSSoundOutput sound = new SMSSoundOutput(44100, 100, 1);
			MasterSystem system = MemoryTracerTest.createMasterSystem(frame, new SMSCartridge(rom), sound);
			SoundViewer.setSoundOutput(sound);
			SoundViewer.open(frame, false);
			for (int i = 0; i < 3; i++) system.execute(system.getCyclesPerFrame());
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof java.awt.Dialog && ((java.awt.Dialog) window).getTitle().endsWith("Sound Viewer")) {
					find(window, plots);
				}
			}
		});
		assertEquals(5, plots.size());
		assertTrue(max(plots.get(0).getModel()) > 0);
		assertEquals(0, max(plots.get(1).getModel()));
	}

	/**
	 * Starts from 0, so an empty series, or one with only negative values, yields 0; Y values are
	 * truncated to int.
	 */
	private static int max(PlotModel model) {
		int max = 0;
		for (int i = 0; i < model.getValueCount(0); i++) max = Math.max(max, (int) model.getY(0, i));
		return max;
	}

	private static void find(Container container, List<Plot> plots) {
		for (Component component : container.getComponents()) {
			if (component instanceof Plot) plots.add((Plot) component);
			else if (component instanceof Container) find((Container) component, plots);
		}
	}
}
