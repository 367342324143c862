package plotting;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import platform.plotting.ArrayPlotModel;

/**
 * The Plotter window's job: a memory range given to an ArrayPlotModel is drawn by a Plot.
 */
class PlotTest {

	@Test
	void paintsArrayPlotModelSeries() {
		// Address i holds 4 * i, so address 14 holds 56 and address 24 holds 96.
		int[] memory = new int[32];
		for (int i = 0; i < memory.length; i++) {
			memory[i] = 4 * i;
		}
		ArrayPlotModel model = new ArrayPlotModel(memory);
		Plot plot = new Plot(model);
		// Series 0 covers addresses 8 to 20. Address 24 lies past its end, so that point stays
		// unpainted.
		model.add(8, 20);
		plot.setMinX(0);
		plot.setMaxX(31);
		plot.setMinY(0);
		// 127 leaves room above the largest value, 4 * 31 = 124.
		plot.setMaxY(127);
		BufferedImage image = paintInWindow(plot);

		Color series = new DefaultPlotColorModel().getColor(0);
		// on the line: address 14 holds 56; the line ends at address 20
		assertEquals(series.getRGB(), image.getRGB(plot.toPlotX(14), plot.toPlotY(56)));
		assertNotEquals(series.getRGB(), image.getRGB(plot.toPlotX(24), plot.toPlotY(96)));
		assertNotEquals(series.getRGB(), image.getRGB(plot.toPlotX(14), plot.toPlotY(100)));
	}

	@Test
	void leftMarginFitsYLabelsWiderThanXLabels() {
		Plot plot = new Plot(new ArrayPlotModel(new int[2]));
		plot.setMinX(0);
		plot.setMaxX(1);
		plot.setMinY(0);
		// With this range the widest Y label, 1000000, is far wider than the X labels 0 and 1.
		plot.setMaxY(1000000);
		paintInWindow(plot);

		// the label 1000000 is drawn left of the plot area, which starts at x = 0
		assertTrue(plot.toPlotX(0) > plot.getFontMetrics(plot.getFont()).stringWidth("1000000"));
	}

	// placed as the Plotter window places it, which gives it its font and colours
	private static BufferedImage paintInWindow(Plot plot) {
		JPanel window = new JPanel(new BorderLayout());
		window.add(plot, BorderLayout.CENTER);
		// This is the same size as the image below. doLayout gives the plot its bounds before it
		// paints.
		window.setSize(320, 240);
		window.doLayout();

		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		plot.paint(g);
		g.dispose();
		return image;
	}

	@Test
	void arrayPlotModelReadsStepsAndDataTypes() {
		// With step 2 the 6 bytes give 3 values, at addresses 0, 2 and 4.
		int[] memory = {0x34, 0x12, 0xFE, 0xFF, 0x80, 0x00};
		ArrayPlotModel model = new ArrayPlotModel(memory);
		model.add(0, 100);
		model.setStepSize(0, 2);
		model.add(null, 4);

		// the range is cut at the array's end; a series without a start is empty
		assertEquals(3, model.getValueCount(0));
		assertEquals(0, model.getValueCount(1));
		assertEquals(4.0, model.getX(0, 2));
		// The default type reads $80 as a signed byte, -128. Type 1 reads the same byte as
		// unsigned.
		assertEquals(-128.0, model.getY(0, 2));
		model.setDataType(0, 1);
		assertEquals(128.0, model.getY(0, 2));
		model.setDataType(0, 2);
		// Type 2 reads two bytes low first, so $34, $12 gives $1234.
		assertEquals(0x1234, model.getY(0, 0));
		model.setDataType(0, 130);
		// Type 130 reads $FE, $FF at address 2 as -2. The value count keeps following the step,
		// not the width.
		assertEquals(-2.0, model.getY(0, 1));
		assertEquals(3, model.getValueCount(0));
	}
}
