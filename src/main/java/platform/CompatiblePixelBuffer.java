/*
 * Wraps a BufferedImage as a PixelBuffer addressed by linear position, where pos maps to row pos /
 * width and column pos % width; single pixels go through getRGB and setRGB, and fills through a
 * Graphics2D that is disposed after each use.
 */
package platform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;

public class CompatiblePixelBuffer implements PixelBuffer {
	
	private final BufferedImage image;
	
	public CompatiblePixelBuffer(BufferedImage image) {
		this.image = image;
	}
	
	@Override
	public void fill(int color) {
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(color));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
	}
	
	@Override
	public int[] getPixels() {
		int[] colors = new int[image.getHeight() * image.getWidth()];
		DataBuffer buffer = image.getRaster().getDataBuffer();
		for (int i = 0; i < colors.length; i++)
			colors[i] = buffer.getElem(i);
		return colors;
	}
	
	@Override
	public int getPixel(int pos) {
		// With width 256, pos 600 gives y 2 and x 88.
		int y = pos / image.getWidth();
		int x = pos % image.getWidth();
		return image.getRGB(x, y);
	}
	
	@Override
	public void setPixel(int pos, int color) {
		int y = pos / image.getWidth();
		int x = pos % image.getWidth();
		image.setRGB(x, y, color);
	}
	
	@Override
	public void fill(int startPos, int endPos, int color) {
		int y = startPos / image.getWidth();
		int x = startPos % image.getWidth();
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(color));
		// Draws one row of endPos - startPos pixels starting at startPos, so endPos is exclusive
		// and the run does not wrap onto the next row.
		g.fillRect(x, y, endPos - startPos, 1);
		g.dispose();
	}
	
}
