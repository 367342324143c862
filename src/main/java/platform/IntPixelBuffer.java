/*
 * Implements `PixelBuffer` directly on the int array inside a `DataBufferInt`, so every fill and
 * set writes straight into the image's own pixel storage.
 */
package platform;

import java.awt.image.DataBufferInt;
import java.util.Arrays;

public class IntPixelBuffer implements PixelBuffer{
    private final int[] pixels;

    public IntPixelBuffer(DataBufferInt data) {
        this.pixels = data.getData();
    }
    
    @Override
    public void fill(int rgba) {
        Arrays.fill(pixels, rgba);
    }

    @Override
    public int[] getPixels() {
        return pixels;
    }

    @Override
    public int getPixel(int i) {
        return pixels[i];
    }

    @Override
    public void setPixel(int i, int rgba) {
        pixels[i] = rgba;
    }

    /**
     * `from` is inclusive and `to` exclusive, so `fill(0, 4, c)` sets pixels 0 through 3.
     */
    @Override
    public void fill(int from, int to, int rgba) {
        Arrays.fill(pixels, from, to, rgba);
    }
}
