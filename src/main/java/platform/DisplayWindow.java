/*
 * Holds an emulated frame in an off-screen image, lets callers write pixels into it through a
 * moving cursor, and presents it scaled to the window through a double-buffered strategy. init
 * must run before any pixel write or renderFrame, because it creates the back buffer, the pixel
 * buffer and the buffer strategy. renderFrame can blend with the previous frame, expand rows into
 * darkened scanlines and draw light-phaser crosshairs, then draws the viewport into the strategy
 * and shows it; paint repeats the scaling from the last image for AWT repaints. Resizes run at
 * once in pack when no frame came in the last 50 ms, and are otherwise deferred to the next
 * renderFrame through shouldPack and willPack. The toScreen and toWindow helpers convert between
 * window and frame pixels using the same scale and centring.
 */
package platform;

import components.input.PointerInputProvider;
import components.input.SMSLightPhaser;

import java.awt.AlphaComposite;
import java.awt.BufferCapabilities;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

public final class DisplayWindow extends Canvas {
	/**
	 * Alpha byte masked off so these match the 0xRRGGBB form that toPlatformColor builds.
	 */
	public static final int COLOR_WHITE = Color.WHITE.getRGB() & 0xFFFFFF; 
	public static final int COLOR_LIGHT_GRAY = Color.LIGHT_GRAY.getRGB() & 0xFFFFFF; 
	public static final int COLOR_GRAY = Color.GRAY.getRGB() & 0xFFFFFF; 
	public static final int COLOR_DARK_GRAY = Color.DARK_GRAY.getRGB() & 0xFFFFFF; 
	public static final int COLOR_BLACK = Color.BLACK.getRGB() & 0xFFFFFF;
	private Cursor invisibleCursor;
	private int width;
	private int height;
	private int viewportX;
	private int viewportY;
	private int viewportW;
	private int viewportH;
	/**
	 * Border offsets that setColor and setCursor add, so callers address the frame without the
	 * border region.
	 */
	private int pixelsTopBorder;
	private int pixelsLeftBorder;
	private PixelBuffer pixelBuffer;
	private int[] scanlinesPixels;
	/**
	 * Linear index of the last pixel written; setNextColor pre-increments it, so it sits one
	 * before the next write.
	 */
	private int cursor;
	private boolean filterEnabled;
	private boolean scanlines;
	private int frameskip;
	/**
	 * Counts down the frames still to drop; reloaded from frameskip after every presented frame.
	 */
	private int framesToSkip;  
	/**
	 * Effective scale computed from the window size, while desiredScale is the target that pack
	 * resizes the window to.
	 */
	private float scale;
	private float desiredScale = 1.0f;
	private float pixelAspectRatio = 1;
	/**
	 * Volatile because the queued resize clears them on the Swing event thread while renderFrame
	 * reads them on the caller's thread.
	 */
	private volatile boolean shouldPack;
	private volatile boolean willPack;
	private boolean stretch;
	private boolean integerScaling;
	private boolean frameBlendingDisabled;
	/**
	 * Whether the previous presented frame was blended; the blended image is shown only when this
	 * was set, because prevBackBuffer is refreshed only on blended frames.
	 */
	private boolean wasBlend;
	private int frames;
	private BufferStrategy buffer;
	private BufferedImage backBuffer;
	private BufferedImage prevBackBuffer;
	private BufferedImage blendBackBuffer;
	private BufferedImage scanlinesBackBuffer;
	private boolean hardwareAccelerated;
	/**
	 * Slots 0 and 1 hold the pointer providers of two light phasers, drawn white and green
	 * respectively.
	 */
	private final PointerInputProvider[] crosshair = new PointerInputProvider[2];
	private final int[] crosshairRadius = new int[2];
	private boolean hasSelectionCursor;
	private int selectionCursorX; 
	private int selectionCursorY; 
	private int selectionCursorW; 
	private int selectionCursorH; 
	/**
	 * Time of the last presented frame; zero until the first one, which keeps pack and paint on
	 * their deferred paths.
	 */
	private long lastFrameMillis;

	public DisplayWindow() {
		setFocusable(false);
		setBackground(Color.BLACK); 
		BufferCapabilities bufferCapabilities = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBufferCapabilities();
		// Hardware acceleration here means page flipping in a window; renderFrame asks for
		// bilinear filtering only when this holds.
		hardwareAccelerated = bufferCapabilities.isPageFlipping() && !bufferCapabilities.isFullScreenRequired();
	}
	
	/**
	 * Resets the borders and the viewport to the whole frame; the canvas must already be
	 * displayable, since createBufferStrategy needs a peer.
	 */
	public void init(int width, int height) {
		this.width = width;
		this.height = height;
		pixelsLeftBorder = 0;
		pixelsTopBorder = 0;
		viewportX = 0;
		viewportY = 0;
		viewportW = width;
		viewportH = height;
		// Floor of 1 keeps the coordinate helpers from multiplying by zero before the first frame
		// computes a real scale.
		if (scale < 1) scale = 1;
		pack();
		createBufferStrategy(2);
		buffer = getBufferStrategy();
		backBuffer = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(width, height, Transparency.OPAQUE);
		pixelBuffer = createPixelBuffer(backBuffer);
	}

	/**
	 * An int-backed raster gets direct array access, and any other raster goes through the
	 * image-based buffer.
	 */
	private static PixelBuffer createPixelBuffer(BufferedImage image) {
		DataBuffer dataBuffer = image.getRaster().getDataBuffer();
		if (dataBuffer instanceof DataBufferInt) {
			return new IntPixelBuffer((DataBufferInt) dataBuffer);
		} else {
			return new CompatiblePixelBuffer(image);
		}
	}
	
	public void setBorders(int pixelsLeftBorder, int pixelsTopBorder) {
		this.pixelsLeftBorder = pixelsLeftBorder;
		this.pixelsTopBorder = pixelsTopBorder;
	}
	
	public boolean isHardwareAccelerated() {
		return hardwareAccelerated;
	}
	
	/**
	 * A null phaser empties the slot; the system cursor is hidden whenever either slot is
	 * mouse-driven, so only the drawn crosshair marks the aim.
	 */
	public void setLightPhaser(int index, SMSLightPhaser phaser, int radius) {
		crosshair[index] = phaser == null ? null : phaser.getPointerInputProvider();
		crosshairRadius[index] = radius;
		if (crosshair[0] instanceof MouseInput || crosshair[1] instanceof MouseInput) {
			setCursor(getInvisibleCursor());
		} else {
			setCursor(null);
		}
	}
	
	public void clearLightPhasers() {
		crosshair[0] = null;
		crosshair[1] = null;
		setCursor(null);
	}
	
	private Cursor getInvisibleCursor() {
		if (invisibleCursor == null) {
			invisibleCursor = Toolkit.getDefaultToolkit().createCustomCursor(
					new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB),
					new Point(0, 0),
					"Invisible");
		}
		return invisibleCursor;
	}
	
	/**
	 * Unhiding restores the cursor only when no phaser is set, so a phaser's hidden cursor is not
	 * undone here.
	 */
	public void setHideCursor(boolean hide) {
		if (hide) {
			setCursor(getInvisibleCursor());
		} else if (crosshair[0] == null && crosshair[1] == null) {
			setCursor(null);
		}
	}
	
	public void eraseSelectionCursor() {
		setSelectionCursor(-1, -1, 0, 0);
	}
	
	public void setSelectionCursor(int x, int y, int w, int h) {
		// Acts only on a change, so repeated calls with the same rectangle cost nothing.
		if (x != selectionCursorX || y != selectionCursorY || w != selectionCursorW || h != selectionCursorH) {
			// Visible only with positive size and some part right of and below the origin; x = -5,
			// w = 5 gives x + w = 0 and hides it.
			hasSelectionCursor = w > 0 && h > 0 && x + w > 0 && y + h > 0;
			selectionCursorX = x;
			selectionCursorY = y;
			selectionCursorW = w;
			selectionCursorH = h;
			// Redraws at once when rendering has been idle over 50 ms, such as while paused, so
			// the rectangle still tracks the caller.
			if (System.currentTimeMillis() - lastFrameMillis > 50) {
				renderFrame(false); 
			}
		}
	}
	
	/**
	 * No clamping: a component above 255 spills into the next channel. Example: 255, 128, 0 gives
	 * 0xFF8000.
	 */
	public static int toPlatformColor(int r, int g, int b) {
		return r << 16 | g << 8 | b;
	}
	
	public void setWidth(int width) {
		setDimensions(width, height);
	}
	
	public void setHeight(int height) {
		setDimensions(width, height);
	}
	
	/**
	 * Recreating the image drops its old contents; the viewport width and height reset to the
	 * frame, but its x and y stay as they were.
	 */
	public void setDimensions(int width, int height) {
		if (this.width != width || this.height != height) {
			backBuffer = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(width, height, Transparency.OPAQUE);
			pixelBuffer = createPixelBuffer(backBuffer);
			this.width = this.viewportW = width;
			this.height = this.viewportH = height;
			pack();
		}
	}
	
	/**
	 * Inverse of toWindowX. Without stretch, with width 256, scale 2, ratio 1, window 600 and
	 * viewportX equal to the left border, the image is 512 wide and centred at 44, so window x 144
	 * gives (144 - 44) / 2 = 50.
	 */
	public int toScreenX(int x) {
		if (stretch) {
			return (int) ((x / getScaleX()) + (viewportX - pixelsLeftBorder));
		} else {
			int w = (int) (width * getScale() * pixelAspectRatio);
			// The double negation adds the scaled viewport offset and subtracts the centring
			// margin.
			x -= -(int) ((viewportX - pixelsLeftBorder) * getScale() * pixelAspectRatio) + Math.max(0,  getWidth() - w) / 2;
			return (int) (x / getScale());
		}
	}
	
	/**
	 * Same as toScreenX but vertical, so the pixel aspect ratio is left out.
	 */
	public int toScreenY(int y) {
		if (stretch) {
			return (int) ((y / getScaleY()) + (viewportY - pixelsTopBorder));
		} else {
			int h = (int) (height * getScale());
			y -= -(int) ((viewportY - pixelsTopBorder) * getScale()) + Math.max(0,  getHeight() - h) / 2;
			return (int) (y / getScale());
		}
	}
	
	/**
	 * Maps a frame x to a window x; with the numbers from toScreenX, 50 * 2 + 44 = 144.
	 */
	public int toWindowX(int x) {
		if (stretch) {
			return (int) ((x - (viewportX - pixelsLeftBorder)) * getScaleX());
		} else {
			int w = (int) (width * getScale() * pixelAspectRatio);
			int o = -(int) ((viewportX - pixelsLeftBorder) * getScale() * pixelAspectRatio) + Math.max(0,  getWidth() - w) / 2;
			return (int) (x * getScale()) + o;
		}
	}
	
	public int toWindowY(int y) {
		if (stretch) {
			return (int) ((y - (viewportY - pixelsTopBorder)) * getScaleY());
		} else {
			int h = (int) (height * getScale());
			int o = -(int) ((viewportY - pixelsTopBorder) * getScale()) + Math.max(0,  getHeight() - h) / 2;
			return (int) (y * getScale()) + o;
		}
	}
	
	/**
	 * Window pixels per viewport pixel; a zero viewport width falls back to getScale so there is
	 * no division by zero.
	 */
	private float getScaleX() {
		if (viewportW == 0) {
			return getScale();
		} else {
			return (float) getWidth() / viewportW;
		}
	}
	
	private float getScaleY() {
		if (viewportH == 0) {
			return getScale();
		} else {
			return (float) getHeight() / viewportH;
		}
	}

	/**
	 * Lets the caller skip producing pixels for frames that renderFrame will drop anyway.
	 */
	public boolean shouldSkipFrame() {
		if (framesToSkip > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setColor(int x, int y, int color) {
		setColorDirect(pixelsLeftBorder + x, pixelsTopBorder + y, color);
	}
	
	/**
	 * Leaves the cursor on this pixel, so a following setNextColor writes at x + 1.
	 */
	public void setColorDirect(int x, int y, int color) {
		cursor = y * width + x; 
		pixelBuffer.setPixel(cursor, color);
	}
	
	/**
	 * Indexes the frame linearly as y * width + x with no bounds check here.
	 */
	public int getColorDirect(int x, int y) {
		return pixelBuffer.getPixel(y * width + x);
	}
	
	/**
	 * The index is linear, so past the last column writing continues at the start of the next row.
	 */
	public void setNextColor(int color) {
		pixelBuffer.setPixel(++cursor, color);
	}
	
	public void skipNextColor() {
		cursor++;
	}
	
	public void setCursor(int x, int y) {
		setCursorDirect(pixelsLeftBorder + x, pixelsTopBorder + y);
	}
	
	public void setCursorDirect(int x, int y) {
		// Set one before (x, y) so the next setNextColor writes exactly at (x, y).
		cursor = x + y * width - 1; 
	}
	
	public void setColor(int x, int y, int length, int color) {
		setColorDirect(pixelsLeftBorder + x, pixelsTopBorder + y, length, color);
	}
	
	public void setColorDirect(int x, int y, int length, int color) {
		// The cursor ends at start + length - 1, so a following setNextColor writes at start +
		// length.
		pixelBuffer.fill(x + y * width, cursor = x + y * width + length, color);
		cursor--;
	}
	
	/**
	 * The viewport is the source rectangle of the back buffer that gets shown; pack resizes the
	 * window to match it.
	 */
	public void setViewport(int x, int y, int w, int h) {
		this.viewportX = x;
		this.viewportY = y;
		this.viewportW = w;
		this.viewportH = h;
		pack();
	}
	
	public void fill(int color) {
		pixelBuffer.fill(color); 
	}
	
	public void clear() {
		fill(0);
		repaint();
	}
	
	/**
	 * Scales each channel and truncates. Example: 0xFF8000 at 0.8 gives 204, 102, 0, that is
	 * 0xCC6600.
	 */
	private static int darken(int color, double scale) {
		return DisplayWindow.toPlatformColor((int) (((color >> 16) & 0xFF) * scale), (int) (((color >> 8) & 0xFF) * scale), (int) ((color & 0xFF) * scale));
	}
	
	public void renderFrame(boolean _blend) {
		// A dropped frame only decrements the counter; nothing is drawn and lastFrameMillis stays
		// unchanged.
		if (framesToSkip > 0) {
			framesToSkip--;
		} else {
			if (stretch) {
				// In stretch mode the window size is not driven from here, so pending resizes are
				// discarded.
				shouldPack = false;
				willPack = false;
			}
			// An empty viewport draws nothing, counts no frame and does not reload the skip
			// counter.
			if (viewportW <= 0 || viewportH <= 0) {
				
			} else {
				if (!isValid()) validate();
				
				// The resize runs on the Swing event thread; willPack stops a second one being
				// queued before the first has run.
				if (shouldPack && !willPack) {
					willPack = true;
					SwingUtilities.invokeLater(new Runnable() { 
						public void run() { 
							setSize((int) Math.ceil(viewportW * desiredScale * pixelAspectRatio), (int) Math.ceil(viewportH * desiredScale));
							willPack = false;
							shouldPack = false;
						} 
					});
				}
				
				final GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
				if (frameBlendingDisabled) _blend = false;
				BufferedImage backBuffer = this.backBuffer;
				// Blending needs frameskip 0; the current frame and prevBackBuffer are composited
				// at 0.5 alpha into blendBackBuffer, recreated whenever the frame size changes.
				if (_blend && frameskip <= 0) {
					if (blendBackBuffer == null || blendBackBuffer.getWidth() != backBuffer.getWidth() || blendBackBuffer.getHeight() != backBuffer.getHeight()) {
						blendBackBuffer = gc.createCompatibleImage(width, height, Transparency.OPAQUE);
					}
					Graphics2D g = blendBackBuffer.createGraphics();
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN, 0.5f));
					g.drawImage(backBuffer, 0, 0, null);
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
					g.drawImage(prevBackBuffer, 0, 0, null);
					g.dispose();
					if (wasBlend) {
						backBuffer = blendBackBuffer;
					}
				}
				wasBlend = _blend && frameskip <= 0;
				// The smaller axis scale keeps the whole viewport inside the window. Example:
				// window 600x450 and viewport 256x192 give 2.34, and with scanlines it is
				// truncated to 2.
				float scale = Math.min(getScaleX(), getScaleY());
				if (scanlines && scale > 1) {
					this.scale = (int) scale;
				} else {
					this.scale = scale;
				}
				if (integerScaling) {
					this.scale = Math.max(1, (int) this.scale);
				}
				// While no resize is pending, desiredScale follows the window so a later pack
				// keeps the current size.
				if (!shouldPack) {
					desiredScale = this.scale;
				}
				scale = this.scale;
				int viewportY = this.viewportY;
				int viewportH = this.viewportH;
				// Each source row becomes _scale rows, capped at 5: at 2 the row then 2/3
				// brightness; at 3 the row, 0.8 and 0.6; at 4 the row, 0.8, 0.8 and 0.6; at 5 the
				// row, 0.8, 0.8, 0.6 and 0.6.
				if (scanlines && this.scale >= 2) {
					int[] srcPixels = pixelBuffer.getPixels();
					int w = this.width;
					int h = this.height;
					this.scale = (int) this.scale;
					int _scale = (int) this.scale; 
					if (_scale >= 6) { 
						_scale = 5;
					}
					int scaledHeight = h * _scale;
					if (scanlinesBackBuffer == null || scanlinesBackBuffer.getHeight() != scaledHeight || scanlinesBackBuffer.getWidth() != this.width) {
						scanlinesBackBuffer = gc.createCompatibleImage(width, scaledHeight, Transparency.OPAQUE);
					}
					backBuffer = scanlinesBackBuffer;
					int[] dstPixels = scanlinesPixels != null && scanlinesPixels.length == scaledHeight * w ? scanlinesPixels : new int[scaledHeight * w];
					scanlinesPixels = dstPixels;
					for (int y = 0; y < height; y++) {
						int src = y * w;
						int dst = _scale * y * w;
						System.arraycopy(srcPixels, src, dstPixels, dst, w);
						if (_scale >= 5) {
							int dst1 = dst + w;
							int dst2 = dst1 + w + w;
							for (int x = 0; x < w; x++, src++) {
								dstPixels[dst1++] = darken(srcPixels[src], 0.8);
								dstPixels[dst2++] = darken(srcPixels[src], 0.6);
							}
							// Duplicates the 0.8 row into the third row and the 0.6 row into the
							// fifth.
							System.arraycopy(dstPixels, dst + w, dstPixels, dst1, w);
							System.arraycopy(dstPixels, dst + 3 * w, dstPixels, dst2, w);
						} else if (_scale >= 4) {
							int dst1 = dst + w;
							int dst2 = dst1 + w + w;
							for (int x = 0; x < w; x++, src++) {
								dstPixels[dst1++] = darken(srcPixels[src], 0.8);
								dstPixels[dst2++] = darken(srcPixels[src], 0.6);
							}
							System.arraycopy(dstPixels, dst + w, dstPixels, dst1, w);
						} else if (_scale >= 3) {
							int dst1 = dst + w;
							int dst2 = dst1 + w;
							for (int x = 0; x < w; x++, src++) {
								dstPixels[dst1++] = darken(srcPixels[src], 0.8);
								dstPixels[dst2++] = darken(srcPixels[src], 0.6);
							}
						} else if (_scale >= 2) {
							int dst1 = dst + w;
							for (int x = 0; x < w; x++, src++) {
								dstPixels[dst1++] = darken(srcPixels[src], 2.0 / 3.0);
							}
						}
					} 
					// The image is now _scale times taller, so the vertical scale shrinks and the
					// source rows grow by the same factor. Example: scale 3 and viewportH 192 give
					// 576 source rows drawn at scale 1, still 576 window rows.
					scale /= _scale;
					viewportH *= _scale;
					viewportY *= _scale;
					System.arraycopy(dstPixels, 0, ((DataBufferInt) backBuffer.getRaster().getDataBuffer()).getData(), 0, dstPixels.length); 
				} 
				// Crosshairs go into whichever image is presented, which is the frame image itself
				// when neither blending nor scanlines apply; this.scale / scale equals _scale in
				// scanline mode and 1 otherwise, stretching y to the taller image.
				if (crosshair[0] != null || crosshair[1] != null) {
					if (crosshair[0] != null && crosshair[0].isOnScreen()) {
						Graphics2D g = backBuffer.createGraphics();
						int x = crosshair[0].getX() + pixelsLeftBorder;
						int y = crosshair[0].getY() + pixelsTopBorder;
						g.setColor(Color.WHITE);
						g.drawOval(x - crosshairRadius[0], (int) ((y - crosshairRadius[0]) * this.scale / scale), crosshairRadius[0] * 2, (int) (crosshairRadius[0] * 2 * this.scale / scale));
						g.dispose();
					}
					if (crosshair[1] != null && crosshair[1].isOnScreen()) {
						Graphics2D g = backBuffer.createGraphics();
						int x = crosshair[1].getX() + pixelsLeftBorder;
						int y = crosshair[1].getY() + pixelsTopBorder;
						g.setColor(Color.GREEN);
						g.drawOval(x - crosshairRadius[1], (int) ((y - crosshairRadius[1]) * this.scale / scale), crosshairRadius[1] * 2, (int) (crosshairRadius[1] * 2 * this.scale / scale));
						g.dispose();
					}
				}
				// Repeats the draw while the strategy reports restored contents, as the
				// BufferStrategy loop requires.
				do {
					Graphics _g = buffer.getDrawGraphics(); 
					if (isFilterEnabled() && isHardwareAccelerated()) {
						((Graphics2D) _g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					}
					// Width uses the full scale with the aspect ratio, and height uses the local
					// scale, reduced in scanline mode to match the taller source; both are centred
					// in the window.
					int w = (int) (viewportW * this.scale * pixelAspectRatio);
					int h = (int) (viewportH * scale);
					int x = (getWidth() - w) / 2;
					int y = (getHeight() - h) / 2;
					_g.setColor(getBackground());
					_g.fillRect(0, 0, getWidth(), getHeight());
					if (stretch) {
						// In stretch mode with scanlines only the width fills the window; the
						// height stays a whole multiple of the rows.
						if (scanlines && this.scale >= 2) {
							_g.drawImage(backBuffer, 0, y, getWidth(), y + h, viewportX, viewportY, viewportX + viewportW, viewportY + viewportH, null);
						} else {
							_g.drawImage(backBuffer, 0, 0, getWidth(), getHeight(), viewportX, viewportY, viewportX + viewportW, viewportY + viewportH, null);
						}
					} else {
						_g.drawImage(backBuffer, x, y, x + w, y + h, viewportX, viewportY, viewportX + viewportW, viewportY + viewportH, null);
					}
					if (hasSelectionCursor) {
						// XOR drawing keeps the rectangle visible over any background colour.
						_g.setXORMode(Color.WHITE);
						_g.drawRect(toWindowX(selectionCursorX), toWindowY(selectionCursorY), (int) (selectionCursorW * (stretch ? getScaleX() : this.scale) * pixelAspectRatio), (int) (selectionCursorH * scale));
					}
					_g.dispose();
				} while (buffer.contentsRestored()); 
				// Keeps the unblended frame so the next blended frame can mix with it.
				if (_blend && frameskip <= 0) {
					if (prevBackBuffer == null || prevBackBuffer.getWidth() != this.backBuffer.getWidth() || prevBackBuffer.getHeight() != this.backBuffer.getHeight()) {
						prevBackBuffer = gc.createCompatibleImage(this.backBuffer.getWidth(), this.backBuffer.getHeight(), Transparency.OPAQUE);
					}
					this.backBuffer.copyData(prevBackBuffer.getRaster());
				}
				// A lost surface is not shown; sync flushes the drawing to the display.
				if (!buffer.contentsLost()) {
					buffer.show();
					Toolkit.getDefaultToolkit().sync();
				} 
				frames++;
				// Drops the next frameskip frames after this one.
				framesToSkip = frameskip;
				lastFrameMillis = System.currentTimeMillis();
			}
		}
	}
	
	public void pack() {
		// Resizes at once only after a first frame, with the canvas valid and idle over 50 ms;
		// otherwise renderFrame applies it later. Example: viewport 256x192, desiredScale 2 and
		// ratio 1.2 give setSize(615, 384).
		if (lastFrameMillis > 0 && isValid() && System.currentTimeMillis() - lastFrameMillis > 50) {
			if (viewportW > 0 && viewportH > 0 && !stretch) {
				setSize((int) Math.ceil(viewportW * desiredScale * pixelAspectRatio), (int) Math.ceil(viewportH * desiredScale));
			}
			scale = desiredScale;
		} else {
			shouldPack = true;
		}
	}
	
	/**
	 * Stretch and integer scaling exclude each other; enabling one turns the other off.
	 */
	public void setStretch(boolean stretch) {
		this.stretch = stretch;
		if (stretch) {
			integerScaling = false;
		}
		repaint();
	}
	
	public boolean isStretch() {
		return stretch;
	}
	
	public void setFrameBlendingDisabled(boolean frameBlendingDisabled) {
		this.frameBlendingDisabled = frameBlendingDisabled;
	}
	
	public boolean isFrameBlendingDisabled() {
		return frameBlendingDisabled;
	}
	
	public void setScale(float scale) {
		if (scale < 1) {
			scale = 1;
		}
		desiredScale = scale;
		pack();
	}
	
	public float getScale() {
		// While a resize is pending or no scale has been computed, reports the target scale, so
		// coordinate conversion matches the size the window is about to get.
		return scale >= 1 && !shouldPack && !willPack ? scale : desiredScale;
	}
	
	public void setPixelAspectRatio(float pixelAspectRatio) {
		this.pixelAspectRatio = pixelAspectRatio;
		pack();
	}

	public float getPixelAspectRatio() {
		return pixelAspectRatio;
	}
	
	public void setIntegerScaling(boolean integerScaling) {
		this.integerScaling = integerScaling;
		if (integerScaling) {
			stretch = false;
		}
		repaint();
	}

	public boolean isIntegerScaling() {
		return integerScaling;
	}

	/**
	 * 0 presents every frame; n presents one then drops n, and any value above 0 also turns off
	 * frame blending.
	 */
	public void setFrameskip(int frameskip) {
		this.frameskip = frameskip;
	}
	
	public int getFrameskip() {
		return frameskip;
	}
	
	public void increaseFrameskip() {
		frameskip++;
	}
	
	public void decreaseFrameskip() {
		if (frameskip > 0) {
			frameskip--;
		}
	}
	
	/**
	 * Returns the frames presented since the previous call and resets the count, as for a
	 * frames-per-second display.
	 */
	public int getFrameCount() {
		int current = frames;
		frames = 0;
		return current;
	}
	
	public void setFilterEnabled(boolean filterEnabled) {
		this.filterEnabled = filterEnabled;
	}
	
	public boolean isFilterEnabled() {
		return filterEnabled;
	}

	/**
	 * Enabling truncates to a whole scale; disabling takes the smaller axis fit when it differs by
	 * more than 0.01. Example: current 2 with fits 2.34 and 2.5 gives 2.34.
	 */
	public void setScanlinesEnabled(boolean enable) {
		this.scanlines = enable;
		if (enable) {
			scale = (int) scale;
		} else {
			float x = getScaleX();
			float y = getScaleY();
			float scale = getScale();
			if (x < y) {
				if (Math.abs(x - scale) > 0.01f) {
					scale = x; 
				}
			} else {
				if (Math.abs(y - scale) > 0.01f) {
					scale = y; 
				}
			}
			this.scale = scale;
		}
	}

	public boolean isScanlinesEnabled() {
		return scanlines;
	}
	
	/**
	 * The ratio becomes a fraction so the image keeps it with whole sizes. Example: 1.2 becomes
	 * 6/5, and a 256x192 viewport gives 1536x960; the raw frame is used, without scanlines or
	 * blending.
	 */
	public BufferedImage getCurrentImage(float pixelAspectRatio) {
		int[] fraction = asFraction(pixelAspectRatio); 
		int width = viewportW * fraction[0];
		int height = viewportH * fraction[1];
		BufferedImage image = new BufferedImage(width, height, backBuffer.getType());  
		Graphics2D g = image.createGraphics();
		g.drawImage(backBuffer, 0, 0, width, height, viewportX, viewportY, viewportX + viewportW, viewportY + viewportH, null);
		g.dispose();
		return image;
	}

	/**
	 * Write errors are printed and not passed to the caller.
	 */
	public void writeScreenToFile(File file) {
		try {
			ImageIO.write(getCurrentImage(pixelAspectRatio), "png", file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Continued-fraction approximation of n as numerator/denominator
	private static int[] asFraction(float n) {
		// A negative value negates both parts, so the sign cancels in the quotient.
		if (n < 0) {
			int[] fraction = asFraction(-n);
			fraction[0] = -fraction[0];
			fraction[1] = -fraction[1];
			return fraction;
		} else {
			// c / d is the current convergent and a / b the one before it, seeded as 1/0 and 0/1.
			double c = 1, a = 0, d = 0, b = 1, temp;

			double z = n;

			// Stops within 0.1 percent of n. Example: 1.2 gives 1/1, then 5/4, then 6/5; 1.0 stops
			// at 1/1 and 0 at 0/1.
			do {
				double whole = Math.floor(z);
				temp = c;
				c = whole * c + a;
				a = temp;
				temp = d;
				d = whole * d + b;
				b = temp;
				z = 1.0 / (z - whole);
			} while (Math.abs(n - c / d) > (n * 0.001));

			return new int[] { (int) c, (int) d };
		}
	}
	
	/**
	 * Redraws the last image for AWT repaints, recomputing the scale only under the same idle
	 * conditions pack uses for a direct resize.
	 */
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (viewportW > 0 && viewportH > 0 && !stretch && isValid() && lastFrameMillis > 0 && System.currentTimeMillis() - lastFrameMillis > 50) {
			float scale = Math.min(getScaleX(), getScaleY());
			if (scanlines && scale > 1) {
				this.scale = (int) scale;
			} else {
				this.scale = scale;
			}
			if (integerScaling) {
				this.scale = Math.max(1, (int) this.scale);
			}
		}
		float s = scale * pixelAspectRatio;
		float s2 = scale;
		int viewportH = this.viewportH;
		int viewportY = this.viewportY;
		BufferedImage backBuffer = this.backBuffer;
		// The scanline image is used only when its height still matches the current whole scale;
		// otherwise the raw frame is drawn.
		if (scanlines && scanlinesBackBuffer != null && this.scale >= 2 && (scanlinesBackBuffer.getHeight() / height) == (int) this.scale) {
			backBuffer = scanlinesBackBuffer;
			s2 = s2 / this.scale;
			viewportH *= this.scale;
			viewportY *= this.scale;
		}
		if (backBuffer != null) {
			int w = (int) (viewportW * s);
			int h = (int) (viewportH * s2);
			int x = (getWidth() - w) / 2;
			int y = (getHeight() - h) / 2;
			if (stretch) {
				if (scanlines && this.scale >= 2) {
					g.drawImage(backBuffer, 0, y, getWidth(), y + h, viewportX, viewportY, viewportX + viewportW, viewportY + viewportH, null);
				} else {
					g.drawImage(backBuffer, 0, 0, getWidth(), getHeight(), viewportX, viewportY, viewportX + viewportW, viewportY + viewportH, null);
				}
			} else {
				g.drawImage(backBuffer, x, y, x + w, y + h, viewportX, viewportY, viewportX + viewportW, viewportY + viewportH, null);
			}
		}
	}
}
