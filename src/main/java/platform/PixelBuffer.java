/*
 * Pixel store of ARGB ints addressed by flat offset, with whole or ranged fills.
 */
package platform;

public interface PixelBuffer {
	public void fill(int argb);

	public int[] getPixels();

	public void setPixel(int offset, int argb);

	public int getPixel(int offset);

	public void fill(int argb, int offset, int length);
}
