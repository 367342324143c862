/*
 * Renders a fixed-size off-screen RGB image scaled to fit the component, with a text overlay and
 * two rectangular cursors drawn over it. Pixels are written through a PixelBuffer using linear
 * indexes (x + y * width). Text goes to a separate ARGB image already sized to the displayed
 * scale. paintComponent recalculates the scale on every paint, centres the image, draws the text
 * overlay on top, and then XOR-draws the highlight and selection rectangles. The toScreen and
 * toWindow methods convert between component coordinates and image pixels. setDimensions must run
 * before any pixel or text method, because image and pixelBuffer start out null.
 */
package platform.viewers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;

import javax.swing.JComponent;
import javax.swing.JLabel;

import platform.CompatiblePixelBuffer;
import platform.IntPixelBuffer;
import platform.PixelBuffer;

public class ViewerWindow extends JComponent {

    private static final Insets INSETS = new Insets(0, 0, 0, 0);

    private BufferedImage image;
    /**
     * Text overlay at display scale; null until drawString creates it, and cleared whenever the
     * font or the image size changes.
     */
    private BufferedImage fontImage;
    private Font derivedFont;
    private PixelBuffer pixelBuffer;
    /**
     * Overwritten by paintComponent on each paint, so a value from setScale lasts only until the
     * next paint.
     */
    private float scale = 1f;
    private boolean integerScaling;
    private boolean hasHighlightCursor, hasSelectionCursor;
    private int highlightCursorX, highlightCursorY;
    private int highlightCursorW, highlightCursorH;
    private int selectionCursorX, selectionCursorY;
    private int selectionCursorW, selectionCursorH;

    /**
     * Linear pixel index for setNextColor, set by setCursor.
     */
    private int cursor;

    public ViewerWindow() {
        setFont(new JLabel().getFont());
    }

    @Override
    public void setFont(Font font) {
        // Clearing the overlay and the derived font makes the next drawString rebuild both with
        // the new font.
        super.setFont(font);
        fontImage = null;
        derivedFont = null;
    }

    public int getBackgroundRGB() {
        return getBackground().getRGB();
    }

    public int getFontHeight() {
        return getFontMetrics(getFont()).getHeight();
    }

    public int getCharWidth(char c) {
        return getFontMetrics(getFont()).charWidth(c);
    }

    public int getStringWidth(String s) {
        return getFontMetrics(getFont()).stringWidth(s);
    }

    public void fill(int value) {
        pixelBuffer.fill(value);
    }

    public void setCursor(int x, int y) {
        // With width 256, (3, 2) gives index 3 + 2 * 256 = 515.
        cursor = x + y * image.getWidth();
    }

    public void setNextColor(int rgb) {
        // The index advances after each write, so consecutive calls fill a row and wrap onto the
        // next one.
        pixelBuffer.setPixel(cursor++, rgb);
    }

    public void setColor(int x, int y, int w, int rgb) {
        // Passes the start index and start + w to fill, so one call covers a horizontal run of w
        // pixels.
        pixelBuffer.fill(x + y * image.getWidth(), x + y * image.getWidth() + w, rgb);
    }

    public void xorColor(int x, int y, int rgb) {
        xorColor(x, y, 1, rgb);
    }

    /**
     * Each of the w pixels is read back and XORed with rgb, so applying the same call twice
     * restores the original colours.
     */
    public void xorColor(int x, int y, int w, int rgb) {
        int d = x + y * image.getWidth();
        for (int i = 0; i < w; i++) {
            pixelBuffer.setPixel(d + i, pixelBuffer.getPixel(d + i) ^ rgb);
        }
    }

    /**
     * x and y are image pixels, and y is the top of the text line because the ascent is added. The
     * text is scaled into the overlay using the scale from the last paint. Nothing here clears the
     * overlay, so text builds up until the overlay is discarded.
     */
    public void drawString(String s, int x, int y) {
        int imageWidth = (int) (image.getWidth() * scale);
        int imageHeight = (int) (image.getHeight() * scale);
        if (fontImage == null || fontImage.getWidth() != imageWidth || fontImage.getHeight() != imageHeight) {
            derivedFont = getFont().deriveFont(getFont().getSize2D() * scale);
            fontImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
        }
        Graphics2D fg = fontImage.createGraphics();
        fg.setColor(getForeground());
        fg.setFont(derivedFont);
        fg.drawString(s, x * scale, (getFontMetrics(getFont()).getAscent() + y) * scale);
        fg.dispose();
    }

    public void drawLine(int x0, int y0, int x1, int y1, Color color) {
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.drawLine(x0, y0, x1, y1);
        g.dispose();
    }

    /**
     * Explicit repaint, because setHighlightCursor skips repainting when the cursor is already all
     * zeros.
     */
    public void hideHighlightCursor() {
        setHighlightCursor(0, 0, 0, 0);
        repaint();
    }

    public void setHighlightCursor(int x, int y, int w, int h) {
        if (x != highlightCursorX || y != highlightCursorY || w != highlightCursorW || h != highlightCursorH) {
            // The cursor counts as visible only with a positive size and some part right of and
            // below the origin; for example, x = -8 with w = 8 gives x + w = 0, so it is hidden.
            hasHighlightCursor = w > 0 && h > 0 && x + w > 0 && y + h > 0;
            highlightCursorX = x;
            highlightCursorY = y;
            highlightCursorW = w;
            highlightCursorH = h;
            repaint();
        }
    }

    public void setSelectionCursor(int x, int y, int w, int h) {
        if (x != selectionCursorX || y != selectionCursorY || w != selectionCursorW || h != selectionCursorH) {
            hasSelectionCursor = w > 0 && h > 0 && x + w > 0 && y + h > 0;
            selectionCursorX = x;
            selectionCursorY = y;
            selectionCursorW = w;
            selectionCursorH = h;
            repaint();
        }
    }

    /**
     * Rebuilds only when the size changes. That drops the overlay and the highlight cursor, but
     * the selection cursor is kept.
     */
    private void setDimensions(int w, int h) {
        if (image == null || w != image.getWidth() || h != image.getHeight()) {
            image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            pixelBuffer = createPixelBuffer(image);
            hasHighlightCursor = false;
            fontImage = null;
        }
    }

    public void setDimensions(Dimension size) {
        setDimensions((int) size.getWidth(), (int) size.getHeight());
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void setIntegerScaling(boolean integerScaling) {
        this.integerScaling = integerScaling;
    }

    public boolean isIntegerScaling() {
        return integerScaling;
    }

    /**
     * Content size divided by image size; paintComponent takes the smaller of the X and Y ratios
     * so the image keeps its aspect ratio.
     */
    private float getScaleX() {
        return (float) getContentWidth() / image.getWidth();
    }

    private float getScaleY() {
        return (float) getContentHeight() / image.getHeight();
    }

    private int getContentWidth() {
        Insets insets = getInsets(INSETS);
        return getWidth() - insets.left - insets.right;
    }

    private int getContentHeight() {
        Insets insets = getInsets(INSETS);
        return getHeight() - insets.top - insets.bottom;
    }

    /**
     * Maps a component x to an image pixel by removing the inset and the centring offset and then
     * dividing by the scale. With scale 2 and offset -1, the shift gives -3, and -3 / 2 = -1.5
     * truncates to -1. Without the shift, -0.5 would truncate to 0 and a point left of the image
     * would land on pixel 0.
     */
    public int toScreenX(int x) {
        if (image == null) {
            return 0;
        }
        Insets insets = getInsets(INSETS);
        int imageWidth = (int) (image.getWidth() * getScale());
        int offsetX = x - Math.max(0, getContentWidth() - imageWidth) / 2 - insets.left;
        if (offsetX < 0) {
            // Shift negative offsets so the division does not round them towards zero
            offsetX -= getScale();
        }
        return (int) (offsetX / getScale());
    }

    public int toScreenY(int y) {
        if (image == null) {
            return 0;
        }
        Insets insets = getInsets(INSETS);
        int imageHeight = (int) (image.getHeight() * getScale());
        int offsetY = y - Math.max(0, getContentHeight() - imageHeight) / 2 - insets.top;
        if (offsetY < 0) {
            // Shift negative offsets so the division does not round them towards zero
            offsetY -= getScale();
        }
        return (int) (offsetY / getScale());
    }

    /**
     * Inverse of toScreenX. With no inset, content width 600, image width 256 and scale 2, the
     * centring offset is (600 - 512) / 2 = 44, so pixel 10 maps to 64.
     */
    public int toWindowX(int x) {
        if (image == null) {
            return 0;
        }
        Insets insets = getInsets(INSETS);
        int imageWidth = (int) (image.getWidth() * getScale());
        int offsetX = Math.max(0, getContentWidth() - imageWidth) / 2;
        return insets.left + (int) (x * getScale()) + offsetX;
    }

    public int toWindowY(int y) {
        if (image == null) {
            return 0;
        }
        Insets insets = getInsets(INSETS);
        int imageHeight = (int) (image.getHeight() * getScale());
        int offsetY = Math.max(0, getContentHeight() - imageHeight) / 2;
        return insets.top + (int) (y * getScale()) + offsetY;
    }

    private static PixelBuffer createPixelBuffer(BufferedImage image) {
        DataBuffer dataBuffer = image.getRaster().getDataBuffer();
        // A TYPE_INT_RGB raster is normally backed by ints and gets the direct IntPixelBuffer; any
        // other buffer uses the image-based fallback.
        if (dataBuffer instanceof DataBufferInt) {
            return new IntPixelBuffer((DataBufferInt) dataBuffer);
        } else {
            return new CompatiblePixelBuffer(image);
        }
    }

    @Override
    public Dimension getMinimumSize() {
        if (image == null) {
            return super.getMinimumSize();
        }
        // The minimum is the unscaled image size, while the preferred size applies the current
        // scale.
        return new Dimension(image.getWidth(), image.getHeight());
    }

    @Override
    public Dimension getPreferredSize() {
        if (image == null) {
            return super.getPreferredSize();
        }
        return new Dimension((int) (image.getWidth() * scale), (int) (image.getHeight() * scale));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image != null) {
            // With integer scaling a ratio of 2.7 becomes 2, and a ratio below 1 becomes 1, so an
            // integer-scaled image may overflow a small component.
            scale = Math.min(getScaleX(), getScaleY());
            if (integerScaling) {
                scale = Math.max(1, (int) scale);
            }
            Insets insets = getInsets(INSETS);
            int imageWidth = (int) (image.getWidth() * scale);
            int imageHeight = (int) (image.getHeight() * scale);
            int x0 = insets.left + Math.max(0, getContentWidth() - imageWidth) / 2;
            int y0 = insets.top + Math.max(0, getContentHeight() - imageHeight) / 2;
            g.drawImage(image, x0, y0, x0 + imageWidth, y0 + imageHeight, 0, 0, image.getWidth(), image.getHeight(), null);
            if (fontImage != null) {
                // The overlay is already at display scale, so it is drawn at the image origin
                // without scaling.
                g.drawImage(fontImage, x0, y0, null);
            }
            if (hasHighlightCursor) {
                // XOR with white keeps the rectangle visible on any background. The selection
                // cursor uses a 2-pixel stroke to tell it apart from the highlight.
                g.setXORMode(Color.WHITE);
                g.drawRect(toWindowX(highlightCursorX), toWindowY(highlightCursorY), (int) (highlightCursorW * scale), (int) (highlightCursorH * scale));
                g.setPaintMode();
            }
            if (hasSelectionCursor) {
                ((Graphics2D) g).setStroke(new BasicStroke(2));
                g.setXORMode(Color.WHITE);
                g.drawRect(toWindowX(selectionCursorX), toWindowY(selectionCursorY), (int) (selectionCursorW * scale), (int) (selectionCursorH * scale));
                g.setPaintMode();
            }
        }
    }
}
