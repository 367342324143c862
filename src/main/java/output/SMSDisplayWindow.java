package output;

import components.input.InputDevice;
import components.input.SMSLightPhaser;
import components.video.GGVDP;
import components.video.SMS2VDP;
import components.video.TMS9918A;

import java.awt.Dimension;
import java.util.Arrays;

import platform.DisplayWindow;
import platform.viewers.ViewerWindow;

/**
 * Renders the output of the TMS9918 modes and Mode 4 into a display window, and serves the
 * palette, tileset, tilemap and sprite viewers from the same VRAM and CRAM state.
 */
public class SMSDisplayWindow
		implements PaletteRenderer, TilesetRenderer, TilemapRenderer, SpriteRenderer {

	/**
	 * Index 0 guesses a palette per tile, index 1 shows TMS colors, and 2 and 3 pick CRAM palette
	 * 0 or 1. Callers subtract 2, so "Auto" becomes -2 and "TMS" becomes -1.
	 */
	private static final String[] PALETTE_NAMES = { "Auto", "TMS", "0", "1" };

	/**
	 * Index 0 uses the VDP's current name table base. Index n maps to ((n - 1) ^ 7) << 11, so 1
	 * gives 0x3800 and 8 gives 0x0000, which matches the labels.
	 */
	private static final String[] BASE_ADDRESS_NAMES =
		{ "Auto", "3800", "3000", "2800", "2000", "1800", "1000", "800", "0" };

	/**
	 * These are bit flags for ggShowOffscreenArea and can be combined.
	 */
	public static final int GG_HIDE_LEFT_MOST_COLUMN = 1;
	public static final int GG_SHOW_HORIZONTAL_OFFSCREEN_AREA = 2;
	public static final int GG_SHOW_VERTICAL_OFFSCREEN_AREA = 4;
	/**
	 * Both offscreen bits together show the whole Game Gear frame at 256 pixels by the VDP's
	 * screen height.
	 */
	public static final int GG_SHOW_WHOLE_OFFSCREEN_AREA =
		GG_SHOW_HORIZONTAL_OFFSCREEN_AREA | GG_SHOW_VERTICAL_OFFSCREEN_AREA;

	/**
	 * This is the active display width, and the size of the per-line buffers that are indexed by
	 * pixel.
	 */
	private static final int WIDTH = 256;

	/**
	 * The radius in pixels of the phaser crosshair. It sets the rows it samples and the width of
	 * the trigger window.
	 */
	private static final int CROSSHAIR_RADIUS = 3;

	/**
	 * The display window this class is responsible for.
	 */
	protected final DisplayWindow displayWindow;

	/**
	 * Responsible for rendering the VDP's framebuffer into the display window.
	 */
	protected Renderer renderer;

	/**
	 * The light phasers the emulation is aware of.
	 */
	private final SMSLightPhaser[] lightPhasers = new SMSLightPhaser[2];

	/**
	 * Determines if the emulator has a light phaser.
	 */
	private boolean hasLightPhaser;

	/**
	 * During rendering the Master System's register values can change rapidly. These arrays capture
	 * the information of the Master System's CRAM so the renderers have values that are consistent
	 * throughout the line.
	 */
	private final int[][] colorsBuffers = new int[171][32];

	/**
	 * Stores, for each two pixel slot of the line, the array of color values to be applied. The
	 * unmodified version points every slot at the same buffer. The modified version points each slot
	 * at its own buffer, so CRAM writes during the line only affect the slots after the write.
	 */
	private final int[][] colorsPointersUnmodified = new int[142][];
	/**
	 * Entries 0 to 141 use buffers 0 to 141. The unmodified table uses buffer 170 only, so
	 * per-slot edits never change the shared base.
	 */
	private final int[][] colorsPointersModified = new int[142][];
	/**
	 * This starts with one shared buffer. A CRAM write switches it to per-slot buffers until the
	 * line has been rendered.
	 */
	private int[][] colorsPointers = colorsPointersUnmodified;

	/**
	 * Working buffer that contains the colors to be applied to the current pixel that the rendering
	 * process is writing to. It is a reference to one of the entries of the colorsPointers array.
	 */
	private int[] colors;

	/**
	 * VRAM buffer, represents the VRAM of the VDP.
	 */
	private int[] vram;

	/**
	 * The VDP this class is responsible for.
	 */
	protected TMS9918A vdp;

	/**
	 * Determines if on the Game Gear, whether the left most column or the offscreen areas should be
	 * rendered.
	 */
	private final int ggShowOffscreenArea;

	/**
	 * Determines if the borders need to be hidden on the Master System.
	 */
	private final boolean smsHideBorders;

	/**
	 * Determines if CRAM writes during the line are shown as dots at the position where they happen.
	 */
	private final boolean emulateVDPconstraints;

	/**
	 * Stores the indexes of the sprite entries that are currently affecting the display.
	 */
	protected int[] spriteBuffer = new int[4];

	/**
	 * number of sprites that are going to be shown for the current line that is being rendered.
	 */
	private int spriteCount;

	/**
	 * Stores the sprite to paint a white square around it.
	 */
	private int spriteToHighlight = -1;

	/**
	 * Buffer used to specify what parts of the current line have been written to by a sprite. In
	 * Mode 4 the lowest 6 bits hold the sprite number, bit 6 marks a visible pixel, bit 7 marks a
	 * sprite pixel and the bits from 8 up hold the color index. The TMS modes only store 1 for a
	 * sprite pixel.
	 */
	private final int[] lineBuffer = new int[WIDTH];

	/**
	 * Cached color indexes of each pattern line (8 pixels), with dirty flags so they are regenerated
	 * after VRAM changes.
	 */
	private final int[][] patternData = new int[16384][8];
	/**
	 * Indexes follow the patternData layout: the low 12 bits are tile << 3 | line, bit 0x1000
	 * skips mirroring, and bit 0x2000 reverses the lines. All of them start clean, so setVDP must
	 * be followed by makePatternDirty for any line that holds data.
	 */
	private final boolean[] patternDirty = new boolean[16384];

	/**
	 * Positions and colors of the CRAM writes of the current line, terminated by -1.
	 */
	private final int[] colorWrites = new int[33];

	/**
	 * Register values captured for each rendered line, used by the viewers.
	 */
	private final int[] hScrollValues = new int[WIDTH];
	/**
	 * Indexed by display line. The Mode 4 viewers read these through the scroll-adjusted row, so
	 * every rendered line has to refresh them.
	 */
	private final int[] baseAddressValues = new int[WIDTH];
	private final boolean[] displayOnValues = new boolean[WIDTH];

	/**
	 * Filled by Mode 4 prepareSprites per sprite number. Sprites not seen on any line keep their
	 * previous value.
	 */
	private final boolean[] largeSprites = new boolean[64];

	/**
	 * Bit-reversed value of each byte.
	 */
	private static final int[] MIRRORED_BITS = new int[256];

	/**
	 * Spreads each bit of a byte to the lowest bit of its own nibble, so four bitplanes can be
	 * combined into 8 color indexes of 4 bits.
	 */
	private static final int[] STRETCHED_BITPLANE = new int[256];

	/**
	 * Platform colors of the 16 TMS9918 colors.
	 */
	private static final int[] TMS_COLORS = new int[16];

	/**
	 * Master System color values approximating the TMS9918 colors; index 0 is transparent.
	 */
	private static final int[] TMS_CROM =
		{
				0x00,
				0x00,
				0x08,
				0x0C,
				0x10,
				0x30,
				0x01,
				0x3C,
				0x02,
				0x03,
				0x05,
				0x0F,
				0x04,
				0x33,
				0x15,
				0x3F,
		};
	static {
		// This reverses the 8 bits of k. x counts the bit positions still to shift, so 0x01
		// becomes 0x80 and 0x03 becomes 0xC0.
		for (int k = 0; k < MIRRORED_BITS.length; k++) {
			int i = k;
			int x = 8;
			while (i > 0) {
				MIRRORED_BITS[k] <<= 1;
				MIRRORED_BITS[k] |= i & 1;
				i >>= 1;
				x--;
			}
			MIRRORED_BITS[k] <<= x;
		}

		// Bit n moves to bit 4n. For example, 0b101 becomes 0x101. Shifting plane p left by p and
		// ORing the planes gives one 4-bit color index per nibble.
		for (int i = 0; i < STRETCHED_BITPLANE.length; i++) {
			for (int bit = 0; bit < 8; bit++) {
				if ((i & (1 << bit)) != 0) {
					STRETCHED_BITPLANE[i] |= 1 << (bit << 2);
				}
			}
		}

		// TMS_CROM bits 0-1 are red, 2-3 green and 4-5 blue, each scaled from 0..3 to 0..255. For
		// example, 0x3C gives red 0, green 255, blue 255. Entry 0 stays 0 because it is
		// transparent.
		for (int k = 1; k < TMS_CROM.length; k++) {
			int i = TMS_CROM[k];
			TMS_COLORS[k] = DisplayWindow.toPlatformColor((i & 3) * 255 / 3,
					((i & 0xC) >> 2) * 255 / 3, ((i & 0x30) >> 4) * 255 / 3);
		}
	}

	/**
	 * Class constructor, initializes internal variables.
	 *
	 * @param window
	 *          the display window to be used by Mode4Renderer and TMSRenderer.
	 * @param ggShowOffscreenArea
	 *          determines whether offscreen areas should be rendered.
	 * @param smsHideBorders
	 *          determines whether borders are not rendered for the Master System.
	 * @param emulateVDPconstraints
	 *          emulates the constraints of the VDP.
	 */
	public SMSDisplayWindow(DisplayWindow window, int ggShowOffscreenArea, boolean smsHideBorders,
			boolean emulateVDPconstraints) {
		displayWindow = window;
		this.ggShowOffscreenArea = ggShowOffscreenArea;
		this.smsHideBorders = smsHideBorders;
		this.emulateVDPconstraints = emulateVDPconstraints;

		// The last buffer is the shared line base. The per-slot table never points at it, so the
		// two views never alias.
		colorsPointersUnmodified[0] = colorsBuffers[colorsBuffers.length - 1];
		for (int i = 1; i < colorsPointersUnmodified.length; i++) {
			colorsPointersUnmodified[i] = colorsPointersUnmodified[0];
		}
		for (int i = 0; i < colorsPointersModified.length; i++) {
			colorsPointersModified[i] = colorsBuffers[i];
		}

		colors = colorsPointers[0];
		// -1 is the list terminator, so an all -1 list means no CRAM writes on this line.
		Arrays.fill(colorWrites, -1);
	}

	/**
	 * Marks a pattern line dirty in all of its cached variants. Bit 0x1000 of the index selects the
	 * variant without bit mirroring, bit 0x2000 the variant with the lines in reverse order.
	 *
	 * @param patternNo
	 *          index of the pattern line.
	 */
	public void makePatternDirty(int patternNo) {
		patternDirty[patternNo] = true;
		// Also mark the other variants of the same line
		patternDirty[0x1000 | patternNo] = true;
		// The reversed variants store line L under line 7 - L, which is why the line bits are
		// flipped with ^7.
		patternDirty[0x2000 | (patternNo ^ 0x7)] = true;
		patternDirty[0x3000 | (patternNo ^ 0x7)] = true;
	}

	/**
	 * Updates the cached color indexes of a pattern line if it was made dirty. The four bitplanes are
	 * read from VRAM, mirrored unless bit 0x1000 is set, and combined into 8 color indexes.
	 *
	 * @param index
	 *          a reference index to a pattern line.
	 */
	private void updatePattern(int index) {
		if (patternDirty[index]) {
			// There are 4 bytes per pattern line, one per bitplane. The low 12 bits are tile << 3
			// | line, so the address is index << 2. For example, tile 1 line 2 is index 10, which
			// is address 40.
			int addr = (index & 0xFFF) << 2;
			if ((index & 0x2000) != 0) {
				// Read the line of the pattern in reverse order
				addr ^= 0x1C;
			}

			int p0 = vram[addr];
			int p1 = vram[addr | 1];
			int p2 = vram[addr | 2];
			int p3 = vram[addr | 3];

			// An all-zero line is color 0 everywhere, so the table lookups are skipped.
			if (p0 != 0 || p1 != 0 || p2 != 0 || p3 != 0) {
				if ((index & 0x1000) == 0) {
					// After mirroring, the leftmost pixel (bit 7 in VRAM) is in bit 0. It
					// therefore ends up in nibble 0, which is pixel 0.
					p0 = MIRRORED_BITS[p0];
					p1 = MIRRORED_BITS[p1];
					p2 = MIRRORED_BITS[p2];
					p3 = MIRRORED_BITS[p3];
				}
				// Plane 0 gives color bit 0 and plane 3 gives color bit 3.
				int color = (STRETCHED_BITPLANE[p3] << 3) | (STRETCHED_BITPLANE[p2] << 2)
						| (STRETCHED_BITPLANE[p1] << 1) | STRETCHED_BITPLANE[p0];
				for (int i = 0; i < 8; i++) {
					int c = color & 0xF;
					color >>= 4;
					patternData[index][i] = c;
				}
			} else {
				Arrays.fill(patternData[index], 0);
			}
			patternDirty[index] = false;
		}
	}

	/**
	 * Captures the pattern data of a given pattern line.
	 * It works the same way as updatePattern, but returns a cloned version without storing it.
	 *
	 * @param index
	 *          a reference index to a pattern line.
	 *
	 * @return an array indicating the color indexes for each pixel of the pattern line.
	 */
	private int[] getPatternData(int index) {
		int[] pidx = patternData[index];
		if (patternDirty[index]) {
			// This works on a copy so the viewers never clear the dirty flag or change the cache
			// used by the line renderer.
			pidx = pidx.clone();
			int addr = (index & 0xFFF) << 2;
			if ((index & 0x2000) != 0) addr ^= 0x1C;
			int p0 = vram[addr];
			int p1 = vram[addr | 1];
			int p2 = vram[addr | 2];
			int p3 = vram[addr | 3];

			if (p0 != 0 || p1 != 0 || p2 != 0 || p3 != 0) {
				if ((index & 0x1000) == 0) {
					p0 = MIRRORED_BITS[p0];
					p1 = MIRRORED_BITS[p1];
					p2 = MIRRORED_BITS[p2];
					p3 = MIRRORED_BITS[p3];
				}
				int color = (STRETCHED_BITPLANE[p3] << 3) | (STRETCHED_BITPLANE[p2] << 2)
						| (STRETCHED_BITPLANE[p1] << 1) | STRETCHED_BITPLANE[p0];
				for (int i = 0; i < 8; i++) {
					int c = color & 0xF;
					color >>= 4;
					pidx[i] = c;
				}
				return pidx;
			} else {
				Arrays.fill(pidx, 0);
			}
		}
		return pidx;
	}

	/**
	 * Updates the platform color of a CRAM entry for the whole line.
	 *
	 * @param index
	 *          index CRAM of the SMS.
	 */
	public void updateColor(int index) {
		// With the shared table, the write must start from the shared base buffer rather than from
		// a per-slot buffer left over from earlier.
		if (colorsPointers != colorsPointersModified) {
			colors = colorsPointers[0];
		}
		int b = vdp.getColorBlue(index);
		int g = vdp.getColorGreen(index);
		int r = vdp.getColorRed(index);
		int m = vdp.getColorMaxIntensity();
		colors[index] =
			DisplayWindow.toPlatformColor((r * 255) / m, (g * 255) / m, (b * 255) / m);

		// A write outside a line position applies to every slot. It also refreshes buffers 142 to
		// 170, including the shared base.
		for (int i = 0; i < colorsBuffers.length; i++) {
			System.arraycopy(colors, 0, colorsBuffers[i], 0, colors.length);
		}
		// From here until the line ends, rendering reads per-slot buffers. The renderers switch
		// back to the unmodified table after each line.
		colorsPointers = colorsPointersModified;
	}

	/**
	 * Updates a CRAM entry from a given cycle of the line on.
	 *
	 * @param index
	 *          the CRAM index of a color
	 * @param segmentOverride
	 *          cycle of the line at which the write happened
	 * @param updateBuffers
	 *          determines whether the color buffers of the line are updated.
	 */
	public void updateColor(int index, int segmentOverride, boolean updateBuffers) {
		// This moves the cycle into pixel-slot space and forces it to an odd value. For example,
		// cycle 30 becomes 12, then 13, and with bit 1 set it becomes 15.
		segmentOverride -= 18;
		segmentOverride += ~segmentOverride & 1;

		if (segmentOverride < 254) {
			segmentOverride |= 2;
		}

		// While the display is active, the write is moved to the slots in which the VDP can accept it
		if (!(vdp instanceof GGVDP)) {
			// The last scanline counts as active because it prepares line 0.
			if (vdp.isDisplayOn() && (vdp.getLine() < 192 || vdp.getLine() == vdp.getScanlines() - 1)) {
				if (segmentOverride < 229) {
					// This snaps the write to the next access slot, which comes every 32 cycles at
					// offset 3. For example, 15 becomes ((15 + 28) & ~31) + 3 = 35.
					segmentOverride = ((segmentOverride + 28) & ~0x1F) + 3;
				} else if (segmentOverride < 259) {
					segmentOverride = ((segmentOverride + 28) & ~0x1F) + 3 - 2;
				} else if (segmentOverride >= 265) {
					// Late writes are pushed to 284, which is past the rendered width, so they are
					// not recorded as dots.
					segmentOverride = 284;
				}
			}
		}

		if (updateBuffers) {
			// Each color buffer covers two pixels. For example, a write at 35 gives firstEntry 18,
			// so slots 0 to 17 keep the old color. Negative positions clamp to slot 0.
			int firstEntry = (segmentOverride - 1) / 2;
			firstEntry = Math.max(0, firstEntry + 1);
			if (colorsPointers != colorsPointersModified) {
				colors = colorsPointers[0];
				// Keep the current values for the slots before the write
				for (int i = 0; i < firstEntry && i < colorsBuffers.length; i++) {
					System.arraycopy(colors, 0, colorsBuffers[i], 0, colors.length);
				}
			}

			int b = vdp.getColorBlue(index);
			int g = vdp.getColorGreen(index);
			int r = vdp.getColorRed(index);
			int m = vdp.getColorMaxIntensity();
			colors[index] =
				DisplayWindow.toPlatformColor((r * 255) / m, (g * 255) / m, (b * 255) / m);

			// The loop runs to colorsBuffers.length rather than 142, so the spare buffers and the
			// shared base also get the new color.
			for (int i = firstEntry; i < colorsBuffers.length; i++) {
				System.arraycopy(colors, 0, colorsBuffers[i], 0, colors.length);
			}
			colorsPointers = colorsPointersModified;
		}

		if (emulateVDPconstraints) {
			boolean renderSideBorders = !smsHideBorders && !(vdp instanceof GGVDP);
			if (!renderSideBorders) {
				// Without side borders the 13-pixel left border is not drawn, so positions move
				// left to match screen x.
				segmentOverride -= 13;
			}

			// Only record writes that fall inside the rendered width
			if (segmentOverride >= 0 && (
					(renderSideBorders && segmentOverride < 284)
							|| segmentOverride < WIDTH)) {
				int i = 0;
				while (colorWrites[i] >= 0) i += 2;
				// The list holds at most 16 writes plus the -1 terminator. Writes beyond that are
				// dropped, and the terminator is always rewritten.
				if (i + 2 < colorWrites.length) {
					colorWrites[i++] = segmentOverride;
					colorWrites[i++] = colors[index];
				}
				colorWrites[i] = -1;
			}
		}
	}

	/**
	 * Switches the renderer object to the display functionality corresponding to a specific VDP
	 * mode.
	 *
	 * @param mode
	 *          the mode bits of the VDP.
	 */
	public void setMode(int mode) {
		// 28 rows of 8 lines is 224 lines. Modes 11 and 14 fall through with 32 rows, or 256
		// lines, for the taller name table wrap.
		int rows = 28;
		// Clears any sprites left over from the previous mode so the new renderer does not read
		// stale spriteBuffer indexes.
		spriteCount = 0;
		switch (mode) {
			case 0:
				renderer = new Mode0Renderer();
				spriteBuffer = new int[4];
				break;
			case 1:
				renderer = new Mode1Renderer();
				spriteBuffer = new int[0];
				break;
			case 2:
				renderer = new Mode2Renderer();
				spriteBuffer = new int[4];
				break;
			case 3:
				renderer = new Mode1extRenderer();
				spriteBuffer = new int[0];
				break;
			case 4:
				renderer = new Mode3Renderer();
				spriteBuffer = new int[4];
				break;
			case 5:
			case 7:
				renderer = new ModeInvalidRenderer();
				spriteBuffer = new int[0];
				break;
			case 6:
				renderer = new Mode3extRenderer();
				spriteBuffer = new int[4];
				break;
			case 11:
			case 14:
				rows = 32;
			case 8:
			case 10:
			case 12:
			case 15:
				// The Mode 4 constructor casts the VDP to SMS2VDP, so these modes need an SMS2VDP
				// to be set.
				renderer = new Mode4Renderer(rows);
				// Up to 8 sprites per line
				spriteBuffer = new int[8];
				break;
			case 9:
			case 13:
				renderer = new ModeInvalidTextRenderer();
				spriteBuffer = new int[0];
				break;
			default:
				// An unknown mode keeps the previous renderer and sprite buffer.
				System.err.println("Invalid Mode: " + mode);
		}
	}

	/**
	 * Retrieves the hardware color at a color index.
	 *
	 * @param index
	 *          color index from 0 to 15.
	 *
	 * @return the 32 bit color.
	 */
	protected int getTmsColor(int index) {
		if (vdp instanceof GGVDP) {
			// On the Game Gear, TMS colors come from CRAM entries 16 to 31, because palette 8 is
			// shifted to 16.
			return getColor(index, 8);
		}
		return TMS_COLORS[index];
	}

	/**
	 * Renders the current line of the VDP.
	 */
	public void renderLine() {
		// While sync is enabled the whole window is filled black and the renderer is skipped. The
		// per-line register capture is skipped too.
		if (vdp.isSyncEnabled()) {
			displayWindow.fill(0);
		} else if (!displayWindow.shouldSkipFrame()) {
			renderer.renderLine();

			// hScrollValues has WIDTH entries, so lines from 256 on are not captured.
			if (vdp.getLine() < hScrollValues.length) {
				hScrollValues[vdp.getLine()] = vdp.getHorizontalScroll();
				baseAddressValues[vdp.getLine()] = vdp.getScreenMapBaseAddress(0);
				displayOnValues[vdp.getLine()] = vdp.isDisplayOn();
			}
		}

		if (emulateVDPconstraints) {
			// The CRAM write dots are per line, so the list is cleared after each line whether or
			// not it was drawn.
			colorWrites[0] = -1;
		}

		if (hasLightPhaser) {
			handleLightPhasers();
		}

		if (vdp.getLine() == 192) {
			// The frame is presented once per frame, when line 192 is reached.
			displayWindow.renderFrame(vdp instanceof GGVDP);
		}
	}

	private void handleLightPhasers() {
		handleLightPhaser(lightPhasers[0]);
		handleLightPhaser(lightPhasers[1]);
	}

	/**
	 * Checks whether the light phaser points at a bright area near the current line and, if so, sets
	 * the cycles at which its TH line triggers.
	 *
	 * @param lightPhaser
	 *          the light phaser to check, may be null.
	 */
	private void handleLightPhaser(SMSLightPhaser lightPhaser) {
		// A null phaser means the port has no light phaser connected.
		if (lightPhaser != null && lightPhaser.getPointerInputProvider().isOnScreen()) {
			int y = lightPhaser.getPointerInputProvider().getY();
			int line = vdp.getLine();
			if (!smsHideBorders) {
				// With borders shown, both the pointer y and the beam line are in window
				// coordinates. The modulo wraps the lines after the bottom border back to the top.
				y += vdp.getLinesTopBorder();
				line = (line + vdp.getLinesTopBorder()) % vdp.getScanlines();
			}

			int dy = Math.abs(y - line);
			if (dy <= CROSSHAIR_RADIUS) {
				int c = getAverageRGB(lightPhaser.getPointerInputProvider().getX(),
						lightPhaser.getPointerInputProvider().getY(), dy);
				// Weighted brightness of the averaged color; too dark does not trigger
				int lum = 3 * ((c >> 8) & 0xFF) + 2 * (c >> 16) + (c & 0xFF);
				// At or below 510 the area is too dark and the TH line is not set for this line.
				if (lum <= 255 * 2) {
					return;
				}

				int x = lightPhaser.getPointerInputProvider().getX() + 24;
				// This is the half-width of the crosshair circle at this row. For example, dy = 0
				// gives 3 and dy = 2 gives round(sqrt(5)) = 2.
				int dx = (int) Math.round(Math.sqrt(CROSSHAIR_RADIUS * CROSSHAIR_RADIUS - dy * dy));

				// The cast requires the VDP to be an SMS2VDP whenever a phaser is connected.
				SMS2VDP vdp = (SMS2VDP) this.vdp;
				if (lightPhaser == lightPhasers[0]) {
					vdp.setTH0cycles(x - dx, x + dx + 166);
				} else {
					vdp.setTH1cycles(x - dx, x + dx + 166);
				}
			}
		}
	}

	/**
	 * Retrieves average color across a range of x position.
	 *
	 * @param x
	 *          position in which the color average will be based on.
	 * @param y
	 *          position in which the crosshair is located.
	 * @param dy
	 *          vertical distance from the crosshair center.
	 *
	 * @return the averaged color.
	 */
	private int getAverageRGB(int x, int y, int dy) {
		// ignore above line 1
		if (y < 1) {
			// Rows above 1 return black, so they never reach the trigger threshold.
			return 0;
		}

		int r = 0;
		int g = 0;
		int b = 0;
		int count = 0;
		int e;

		// dy is at most CROSSHAIR_RADIUS here, so dx >= 0 and at least one pixel is summed. count
		// is therefore never 0.
		int dx = (int) Math.round(Math.sqrt(CROSSHAIR_RADIUS * CROSSHAIR_RADIUS - dy * dy));
		for (e = -dx; e <= dx; e++) {
			int c = displayWindow.getColorDirect(x + e, y);
			r += c >> 16;
			g += (c >> 8) & 0xFF;
			b += c & 0xFF;
			count++;
		}
		// The red sum is not masked. It assumes getColorDirect returns colors with no bits above
		// 23.
		return (r / count) << 16 | (g / count) << 8 | (b / count);

	}

	/**
	 * Processes the contents of the VDP's internal RAM to identify the sprite attribute entries
	 * that need to be drawn on the next line.
	 */
	public void prepareSprites() {
		// The sprite line buffer is rebuilt from scratch for each line before the renderer marks
		// sprite pixels.
		Arrays.fill(lineBuffer, 0);
		renderer.prepareSprites();
	}

	/**
	 * Determines whether large sprites are used.
	 *
	 * @return TRUE if large sprites are used, otherwise FALSE.
	 */
	public boolean isLargeSprites() {
		if (vdp == null) return false;
		// Mode 4 always reports large sprites, whatever the VDP flag says.
		if ((renderer instanceof Mode4Renderer) || (vdp.isLargeSpritesEnabled())) {
			return true;
		}
		return false;
	}

	/**
	 * Determines whether the sprites use the TMS9918 layout.
	 *
	 * @return TRUE in the TMS9918 modes, otherwise FALSE.
	 */
	public boolean isWideSprites() {
		if (renderer instanceof TMSRenderer) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the sprite data of all sprites. The TMS9918 modes give Y position, X position, pattern
	 * and the attribute byte; Mode 4 gives Y position, X position and pattern.
	 *
	 * @return attributes of the sprites.
	 */
	public int[][] getSpriteData() {
		int[][] data = new int[0][];
		if (renderer instanceof TMSRenderer) {
			if (spriteBuffer.length == 0) {
				// Mode without sprites
				return data;
			}
			data = new int[32][4];
			for (int i = 0; i < 32; i++) {
				// The TMS attribute table uses 4 bytes per sprite: Y, X, pattern and color/early
				// clock. Y is stored one less than the drawn line, which is why 1 is added.
				int y = vram[vdp.getSpriteAttributeTableAddress(i) | i << 2] + 1;
				int x = vram[vdp.getSpriteAttributeTableAddress(i) | (i << 2) | 1];
				int p = vram[vdp.getSpriteAttributeTableAddress(i) | (i << 2) | 2];
				boolean early = (vram[vdp.getSpriteAttributeTableAddress(i) | (i << 2) | 3] & 0x80) != 0;

				// Y values from 240 on are taken as negative, meaning above the top of the screen.
				if (y >= 240) {
					y -= 256;
				}
				if (early) {
					// With the early clock bit set, the sprite is drawn 32 pixels further left.
					x -= 32;
				}
				data[i][0] = y;
				data[i][1] = x;
				data[i][2] = p;
				data[i][3] = vram[vdp.getSpriteAttributeTableAddress(i) | (i << 2) | 3];
			}
			return data;
		} else if (renderer instanceof Mode4Renderer) {
			SMS2VDP v = (SMS2VDP) vdp;
			data = new int[64][3];
			for (int i = 0; i < 64; i++) {
				// The Mode 4 table holds 64 Y bytes first, then from 0x80 an X and pattern byte
				// pair for each sprite.
				int y = vram[v.getSpriteAttributeTableAddress(i) | i];
				int x = vram[v.getSpriteAttributeTableAddress(i) | 0x80 | (i << 1)]
						- (v.isSpriteShiftEnabled() ? 8 : 0);
				int p = vram[v.getSpriteAttributeTableAddress(i) | 0x80 | (i << 1) | 1];
				if (y >= 240) {
					y -= 256;
				}
				data[i][0] = y;
				data[i][1] = x;
				data[i][2] = p;
			}
			return data;
		}
		return data;
	}

	/**
	 * Lets the plugin know that a sprite is going to be selected and update the selection cursor
	 * accordingly.
	 *
	 * @param id
	 *          number of the sprite to be highlighted. If this value is -1, no selection is going to
	 *          happen.
	 */
	public void setSpriteToHighlight(int id) {
		spriteToHighlight = id;
		highlightSprite(spriteToHighlight);
	}

	private void highlightSprite(int spriteToHighlight) {
		if (spriteToHighlight < 0) {
			displayWindow.eraseSelectionCursor();
			return;
		}
		if (renderer instanceof TMSRenderer) {
			int y = vram[vdp.getSpriteAttributeTableAddress(spriteToHighlight)
					| (spriteToHighlight << 2)] + 1;
			int x = vram[vdp.getSpriteAttributeTableAddress(spriteToHighlight) | (spriteToHighlight << 2)
					| 1];
			boolean early = (vram[vdp.getSpriteAttributeTableAddress(spriteToHighlight)
					| (spriteToHighlight << 2) | 3] & 0x80) != 0;

			// The sprite viewer wraps at 192, while the line renderer wraps at 240. A Y between
			// 192 and 239 is therefore placed differently here.
			if (y >= 192) {
				y -= 256;
			}
			if (early) {
				x -= 32;
			}

			boolean isLargeSprites = vdp.isLargeSpritesEnabled();
			boolean isDoubledSprites = vdp.isDoubledSpritesEnabled();

			int w = 8, h = 8;
			if (isDoubledSprites) {
				h *= 2;
				w *= 2;
			}
			if (isLargeSprites) {
				h *= 2;
			}
			displayWindow.setSelectionCursor(x, y, w, h);
		} else {
			SMS2VDP v = (SMS2VDP) vdp;
			boolean isLargeSprites = v.isLargeSpritesEnabled();
			boolean isDoubledSprites = v.isDoubledSpritesEnabled();

			int y = vram[v.getSpriteAttributeTableAddress(spriteToHighlight) | spriteToHighlight] + 1;
			int x = vram[v.getSpriteAttributeTableAddress(spriteToHighlight) | 0x80
					| (spriteToHighlight << 1)] - (v.isSpriteShiftEnabled() ? 8 : 0);
			if (y >= vdp.getScreenHeight()) {
				y -= 256;
			}

			int w = 8, h = 8;
			if (isDoubledSprites) {
				w *= 2;
				h *= 2;
			}
			if (isLargeSprites) {
				h *= 2;
			}

			displayWindow.setSelectionCursor(x, y, w, h);
		}
	}

	/**
	 * Retrieves the tile of a sprite.
	 *
	 * @param i
	 *          sprite number.
	 *
	 * @return the tile number of the sprite.
	 */
	public int getSpriteTile(int i, int[][] spritesData) {
		if (renderer instanceof Mode2Renderer) {
			// In Mode 2 the sprite tiles follow the three 256-tile background banks in the tileset
			// view, so they are numbered from 0x300.
			return 0x300 | spritesData[i][2];
		}
		return vdp.getSpritePatternAddress() >> 5 | spritesData[i][2];
	}

	/**
	 * Describes the sprite's attributes.
	 *
	 * @param i
	 *          sprite number.
	 *
	 * @return an empty string.
	 */
	public String getSpriteAttributes(int i) {
		return "";
	}

	/**
	 * Retrieves the VRAM address of the vertical position of a sprite.
	 *
	 * @param i
	 *          sprite number.
	 *
	 * @return the address offset.
	 */
	public int getAddressOfSpriteVpos(int i) {
		return vdp.getSpriteAttributeTableAddress(i) | i;
	}

	/**
	 * Retrieves the VRAM address of the horizontal position of a sprite.
	 *
	 * @param i
	 *          sprite number.
	 *
	 * @return the address offset.
	 */
	public int getAddressOfSpriteHpos(int i) {
		return vdp.getSpriteAttributeTableAddress(i) | 0x80 | i << 1;
	}

	/**
	 * Retrieves the VRAM address of the tile of a sprite.
	 *
	 * @param i
	 *          sprite number.
	 *
	 * @return the address offset.
	 */
	public int getAddressOfSpriteTile(int i) {
		return vdp.getSpriteAttributeTableAddress(i) | 0x80 | i << 1 | 1;
	}

	/**
	 * Retrieves a VRAM address of a sprite attributes entry.
	 *
	 * @param i
	 *          sprite number.
	 *
	 * @return always -1, there is no separate attributes entry.
	 */
	public int getAddressOfSpriteAttributes(int i) {
		return -1;
	}

	/**
	 * Gets the CPU address of a sprite entry.
	 *
	 * @param i
	 *          sprite number.
	 *
	 * @return always null.
	 */
	public String getCPUAddressOfSprite(int i) {
		return null;
	}

	public boolean hasSpriteAttributes() {
		return false;
	}

	/**
	 * Gets the region where the sprite position resides.
	 *
	 * @return a string indicating where the sprite is stored.
	 */
	public String getNameOfSpriteLocation() {
		return "VRAM";
	}

	/**
	 * Retrieves the Name table with the offset. The name table is always 32x28 or 32x32 values.
	 *
	 * @param offset
	 *          index of the base address representing the selected base address.
	 *
	 * @return the tile numbers of the name table.
	 */
	public int[] getTilemapData(int offset) {
		offset--;
		int[] tilemap = new int[32 * 32];
		if (renderer instanceof TMSRenderer) {
			// offset is now -1 for "Auto", or 0 to 7 for the fixed bases. For example, 0 gives
			// 0x3800.
			int addr = offset < 0 ? vdp.getScreenMapBaseAddress(0) : ((offset ^ 7) << 11);
			// TMS name tables use one byte per entry. The copy is shortened when the table would
			// run past the end of VRAM.
			System.arraycopy(vram, addr, tilemap, 0, Math.min(vram.length - addr, tilemap.length));
		} else if (renderer instanceof Mode4Renderer) {
			SMS2VDP v = (SMS2VDP) vdp;
			int addr = offset < 0 ? v.getScreenMapBaseAddress(0) : ((offset ^ 7) << 11);
			// There are 32 rows when the screen is taller than 192 lines and 28 otherwise. This
			// matches the 256 or 224 line wrap below.
			for (int y = 0; y < (v.getScreenHeight() > 192 ? 32 : 28); y++) {
				// scrollY is the display line that showed this tilemap row. Its captured base
				// address is used, so mid-frame base changes show up in the view.
				int scrollY = y * 8 - v.getVerticalScroll();
				while (scrollY < 0) {
					scrollY += v.getScreenHeight() > 192 ? 256 : 224;
				}
				int off = (offset < 0 ? baseAddressValues[scrollY] : addr) + y * 64;
				for (int x = 0; x < 32; x++) {
					// Each Mode 4 entry is two bytes, low byte first, at row × 64 + column × 2.
					// The address is kept inside 16 KB and even.
					int addrOffset = (off | ((x & 31) << 1)) & 0x3FFE;
					tilemap[y * 32 + x] = (vram[addrOffset | 1] << 8 | vram[addrOffset]);
				}
			}
			return tilemap;
		}
		return tilemap;
	}

	/**
	 * Retrieves the VRAM address of a Name table entry.
	 *
	 * @param index
	 *          index of the entry to be looked at.
	 * @param offset
	 *          offset of the base address representing the selected base address.
	 *
	 * @return the address offset.
	 */
	public int getVRAMAddressOfTilemapEntry(int index, int offset) {
		if (vdp == null) {
			return 0;
		}
		// Decrementing here also changes offset for the test below, so -1 means "Auto".
		int addr = --offset < 0 ? vdp.getScreenMapBaseAddress(0) : ((offset ^ 7) << 11);
		if (renderer instanceof TMSRenderer) {
			return addr + index;
		}
		SMS2VDP v = (SMS2VDP) vdp;
		int scrollY = index / 32 * 8 - v.getVerticalScroll();
		while (scrollY < 0) {
			scrollY += v.getScreenHeight() > 192 ? 256 : 224;
		}
		// For example, index 33 (row 1, column 1) with base 0x3800 gives 0x3800 + 66.
		return (offset < 0 ? baseAddressValues[scrollY] : addr) + (index << 1);
	}

	/**
	 * Retrieves the VRAM address of the attribute section of a Name table entry.
	 *
	 * @param index
	 *          index of the entry to be looked at.
	 * @param offset
	 *          offset of the base address representing the selected base address.
	 *
	 * @return the address offset.
	 */
	public int getVRAMAddressOfTilemapEntryAttributes(int index, int offset) {
		return getVRAMAddressOfTilemapEntry(index, offset) + 1;
	}

	/**
	 * Gets the address in CPU memory that points to a name table entry address.
	 *
	 * @param index
	 *          index of the entry to be looked at.
	 * @param offset
	 *          offset of the base address representing the selected base address.
	 *
	 * @return always null.
	 */
	public String getCPUAddressOfTilemapEntry(int index, int offset) {
		return null;
	}

	/** String to represent the attribute of the name table entry. */
	public String getTilemapEntryAttributes(int index, int[] tilemap) {
		// The first field is the high byte of the entry. The flag fields then decode its bits 9 to
		// 12.
		return String.format("$%02X", tilemap[index] >> 8)
				+ " | hflip: " + isTilemapEntryHflip(tilemap[index])
				+ " | vflip: " + isTilemapEntryVflip(tilemap[index])
				+ " | palette: " + getTilemapEntryPalette(tilemap[index])
				+ " | priority: " + isTilemapEntryPriority(tilemap[index]);
	}

	/**
	 * Determines whether the tile is horizontally flipped.
	 *
	 * @param e
	 *          the tile entry.
	 *
	 * @return TRUE if it's horizontally flipped, or FALSE otherwise.
	 */
	private static boolean isTilemapEntryHflip(int e) {
		if ((e & 0x200) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Determines whether the tile is vertically flipped.
	 *
	 * @param e
	 *          the tile entry.
	 *
	 * @return TRUE if it's vertically flipped, or FALSE otherwise.
	 */
	private static boolean isTilemapEntryVflip(int e) {
		if ((e & 0x400) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Determines which of the two palettes is in use.
	 *
	 * @param e
	 *          the tile entry.
	 *
	 * @return 0 = first palette, 1 = second palette
	 */
	private static int getTilemapEntryPalette(int e) {
		// Bit 11 selects the palette. getColor expects (e & 0x800) >> 8, which is 8, and this
		// method returns the same choice as 0 or 1.
		return (e & 0x800) >> 11;
	}

	/**
	 * Determines whether the tile is set with hardware priority over the sprites.
	 *
	 * @param e
	 *          the tile entry.
	 *
	 * @return TRUE if it's set with priority, otherwise FALSE.
	 */
	private static boolean isTilemapEntryPriority(int e) {
		if ((e & 0x1000) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Convenience method to let the plugin figure out what is the size of the tilemap it will
	 * represent.
	 *
	 * @param separatePixels
	 *          determines wether it should put a pixel in between the tiles.
	 *
	 * @return a Dimension of the size.
	 */
	public Dimension getTilemapDimension(boolean separatePixels) {
		if (renderer instanceof Mode1Renderer) {
			return new Dimension(
					separatePixels ? 279 : 240,
					separatePixels ? 215 : 192);
		}
		if (renderer instanceof TMSRenderer) {
			return new Dimension(
					separatePixels ? 287 : 256,
					separatePixels ? 215 : 192);
		}
		if (vdp != null && vdp.getScreenHeight() > 192) {
			return new Dimension(
					separatePixels ? 287 : 256,
					separatePixels ? 287 : 256);
		}
		return new Dimension(
				separatePixels ? 287 : 256,
				separatePixels ? 251 : 224);
	}

	/**
	 * Retrieves the VRAM addresses for the name table.
	 *
	 * @return array of offsets.
	 */
	public String[] getBaseAddressNames() {
		return BASE_ADDRESS_NAMES;
	}

	public void renderTilemap(ViewerWindow viewerWindow, int offset, boolean withGaps) {
		if (vdp == null) return;
		offset--;
		// The same offset mapping as getTilemapData, so the index-to-base table must stay in step
		// with BASE_ADDRESS_NAMES.
		int addr = offset < 0 ? vdp.getScreenMapBaseAddress(0) : (offset ^ 0x7) << 11;

		int w = withGaps ? 9 : 8;
		int h = withGaps ? 9 : 8;

		if (renderer instanceof TMSRenderer) {
			for (int y = 0; y < vdp.getScreenHeight(); y++) {
				if (renderer instanceof Mode0Renderer) {
					int offset0 = addr + (y / 8) * 32;
					int colorTable = vdp.getColorTableAddress();
					int pgt = vdp.getPatternGeneratorTableAddress() + (y & 7);
					for (int x = 0; x < 32; x++) {
						int p = vram[offset0 | x];
						// In Mode 0 one color byte covers 8 patterns. The high nibble is the
						// foreground and the low nibble the background, and 0 falls back to the
						// backdrop color.
						int c = vram[colorTable + (p >> 3)];
						int i = vram[pgt + (p << 3)];
						viewerWindow.setCursor(x * w, y + (withGaps ? y / 8 : 0));
						for (int k = 0; k < 8; k++) {
							int cc = ((i >> (k ^ 7)) & 1) != 0 ? c >> 4 : c & 15;
							viewerWindow.setNextColor(cc > 0 ? getTmsColor(cc)
									: getTmsColor(vdp.getBackDropColor()));
						}
					}
					continue;
				}
				if (renderer instanceof Mode1Renderer) {
					// A subclass with another column count gets 80 columns. Only Mode1Renderer
					// itself uses 40.
					int cw = renderer.getClass() == Mode1Renderer.class ? 40 : 80;
					int offset0 = addr + (y / 8) * cw;
					int i = vdp.getPatternGeneratorTableAddress() + (y & 7);
					int colorTable = vdp.getColorTableAddress();
					for (int x = 0; x < cw; x++) {
						int offp = vram[offset0 + x] << 3;
						int is = vram[i + offp];
						viewerWindow.setCursor(x * (withGaps ? 7 : 6),
								y + (withGaps ? y / 8 : 0));
						for (int k = 0; k < 6; k++) {
							int cc = ((is >> (k ^ 7)) & 1) != 0 ? vdp.getTextColor(x, colorTable)
									: vdp.getBackDropColor(x * 6 + k, colorTable);
							viewerWindow.setNextColor(cc > 0 ? getTmsColor(cc)
									: getTmsColor(vdp.getBackDropColor()));
						}
					}
					continue;
				}
				if (renderer instanceof Mode2Renderer) {
					int row = y / 8;
					int offset0 = addr + row * 32;
					// Mode 2 splits the screen into thirds of 8 rows. Each third uses its own 2 KB
					// of pattern and color tables, which the masks then limit.
					int vcolorTable = vdp.getColorTableAddress() + (row / 8 * 256) * 8 + (y & 7);
					int vpattern = vdp.getPatternGeneratorTableAddress() + (row / 8 * 256) * 8
							+ (y & 7);
					for (int x = 0; x < 32; x++) {
						int ptrOff = vram[offset0 | x] << 3;
						int c = vram[vcolorTable + ptrOff & vdp.getColorTableMask()];
						int i = vram[vpattern + ptrOff & vdp.getPatternGeneratorTableMask()];
						viewerWindow.setCursor(x * w, y + (withGaps ? y / 8 : 0));
						for (int k = 0; k < 8; k++) {
							int cc = ((i >> (k ^ 7)) & 1) != 0 ? c >> 4 : c & 15;
							viewerWindow.setNextColor(cc > 0 ? getTmsColor(cc)
									: getTmsColor(vdp.getBackDropColor()));
						}
					}
					continue;
				}
				if (renderer instanceof Mode3Renderer) {
					int offset0 = addr + (y / 8) * 32;
					// In Mode 3 each pattern byte is two 4 × 4 blocks. The row within the group of
					// four and the top or bottom half pick the byte.
					int pgt = vdp.getPatternGeneratorTableAddress() + (y / 8 & 3) * 2
							+ ((y / 4) & 1);
					for (int x = 0; x < 32; x++) {
						int offp = vram[offset0 | x] << 3;
						int is = vram[pgt + offp];
						int ic0 = (is >> 4);
						viewerWindow.setColor(x * w, y, 4,
								ic0 > 0 ? getTmsColor(ic0) : getTmsColor(vdp.getBackDropColor()));
						int ic1 = is & 15;
						viewerWindow.setColor(x * w + 4, y + (withGaps ? y / 8 : 0), 4,
								ic1 > 0 ? getTmsColor(ic1) : getTmsColor(vdp.getBackDropColor()));
					}
					continue;
				}
			}
			return;
		}
		if (renderer instanceof Mode4Renderer) {
			SMS2VDP v = (SMS2VDP) vdp;
			for (int row = 0; row < (v.getScreenHeight() > 192 ? 32 : 28); row++) {
				for (int x = 0; x < 32; x++) {
					for (int line = 0; line < 8; line++) {
						int y = row * 8 + line;
						int scrollY = y - v.getVerticalScroll();
						while (scrollY < 0) {
							scrollY += v.getScreenHeight() > 192 ? 256 : 224;
						}
						int off = (offset < 0 ? baseAddressValues[scrollY] : addr) + row * 64
								| ((x & 31) << 1);
						// Entries past the end of VRAM are skipped, leaving whatever was drawn
						// there before.
						if ((off | 1) >= vram.length) continue;
						int tile = (vram[off | 1] << 8 | vram[off]);
						// (tile & 2047) << 3 | line is the patternData index. It includes the
						// tile's flip bits 9 and 10, so flipped tiles use the matching cached
						// variant.
						int[] patternData = getPatternData((tile & 2047) << 3 | line);
						int dx = x * w;
						viewerWindow.setCursor(dx, row * h + line);
						for (int px = 0; px < patternData.length; px++) {
							// Bit 11 of the entry becomes 8, which selects the second CRAM palette
							// in getColor.
							viewerWindow.setNextColor(getColor(patternData[px], (tile & 0x800) >> 8));
						}
					}
				}
			}
			// Outline the visible area of the screen on the tilemap
			int lines = v instanceof GGVDP ? 144 : v.getScreenHeight();
			for (int y = 0; y < lines; y++) {
				int dy;
				int scrollx;
				int vp;
				if (v instanceof GGVDP) {
					// The Game Gear's 144 visible lines sit centered in the VDP frame, so the
					// offset (height - 144) / 2 is added to the line.
					dy = ((y + getVerticalScroll() + (v.getScreenHeight() - 144) / 2)
							% (v.getScreenHeight() > 192 ? 256 : 224));
					vp = 160;
					// The value 48 places the left edge of the 160-pixel Game Gear window within
					// the 256-pixel scroll.
					scrollx = (48 - hScrollValues[y + (v.getScreenHeight() - 144) / 2]) & 0xFF;
				} else {
					dy = ((y + getVerticalScroll()) % (v.getScreenHeight() > 192 ? 256 : 224));
					vp = v.isLeftColumnBlank() ? 256 - 8 : 256;
					scrollx = (v.isLeftColumnBlank() ? 8 : 0) - hScrollValues[y]
							& 0xFF;
				}
				// This is the right edge of the visible area after wrapping at 256. When ex <
				// scrollx, the area wraps past the tilemap's right edge.
				int ex = (scrollx + vp) & 0xff;
				if (scrollx > 0) {
					viewerWindow.xorColor(toTilemapCoord(scrollx - 1, withGaps),
							toTilemapCoord(dy, withGaps), DisplayWindow.COLOR_WHITE);
				}
				if (ex > 0) {
					viewerWindow.xorColor(toTilemapCoord(ex, withGaps),
							toTilemapCoord(dy, withGaps), DisplayWindow.COLOR_WHITE);
				}
				// On the first and last visible line a horizontal edge is drawn just outside the
				// area. When it wraps, it is drawn in two parts.
				if (y == 0 && dy > 0) {
					if (ex < scrollx) {
						viewerWindow.xorColor(toTilemapCoord(scrollx - 1, withGaps),
								toTilemapCoord(dy - 1, withGaps),
								toTilemapCoord(256 - (scrollx - 1), withGaps), DisplayWindow.COLOR_WHITE);
						if (ex > 0) {
							viewerWindow.xorColor(toTilemapCoord(0, withGaps),
									toTilemapCoord(dy - 1, withGaps), toTilemapCoord(ex + 1, withGaps),
									DisplayWindow.COLOR_WHITE);
						}
					} else {
						viewerWindow.xorColor(toTilemapCoord(Math.max(0, scrollx - 1), withGaps),
								toTilemapCoord(dy - 1, withGaps),
								toTilemapCoord(scrollx > 0 ? vp + 2 : vp + 1, withGaps),
								DisplayWindow.COLOR_WHITE);
					}
				} else if (y == lines - 1 && dy < (v.getScreenHeight() > 192 ? 256 : 224) - 1) {
					if (ex < scrollx) {
						viewerWindow.xorColor(toTilemapCoord(scrollx - 1, withGaps),
								toTilemapCoord(dy + 1, withGaps),
								toTilemapCoord(256 - (scrollx - 1), withGaps), DisplayWindow.COLOR_WHITE);
						if (ex > 0) {
							viewerWindow.xorColor(toTilemapCoord(0, withGaps),
									toTilemapCoord(dy + 1, withGaps), toTilemapCoord(ex + 1, withGaps),
									DisplayWindow.COLOR_WHITE);
						}
					} else {
						viewerWindow.xorColor(toTilemapCoord(Math.max(0, scrollx - 1), withGaps),
								toTilemapCoord(dy + 1, withGaps),
								toTilemapCoord(Math.min(256, scrollx > 0 ? vp + 2 : vp + 1), withGaps),
								DisplayWindow.COLOR_WHITE);
					}
				}
			}
			return;
		}
	}

	/** Generates a coordinate based on whether it inserts pixels in between. */
	private static int toTilemapCoord(int i, boolean separatePixels) {
		// One gap pixel is added after every 8. For example, 17 becomes 19.
		return separatePixels ? i + (i / 8) : i;
	}

	/**
	 * Retrieves the dimension of the tileset which can differ depending on whether the tiles are
	 * separated by a grid or whether the mode uses 8x16 tiles.
	 *
	 * @param cols
	 *          columns of patterns in a row.
	 * @param _8x16
	 *          patterns are arranged in 8x16 format. It contains the first half going down first and
	 *          then the second half next.
	 * @param separatePixels
	 *          determines if the tiles are separated by a pixel.
	 *
	 * @return a Dimension containing the width and height size in pixels of the tileset.
	 */
	public Dimension getTilesetDimension(int cols, boolean _8x16, boolean separatePixels) {
		int factor;
		if (renderer instanceof TMSRenderer) {
			// Mode 2 shows three background banks plus the sprite patterns, which is 4 blocks of
			// 256 tiles. Mode 4 shows 512 tiles, which is 2 blocks.
			factor = renderer instanceof Mode2Renderer ? 4 : 1;
			_8x16 = false;
		} else {
			factor = 2;
		}

		int w = separatePixels ? (getTileWidth() + 1) : getTileWidth();
		int h = _8x16 ? (separatePixels ? 17 : 16)
				: (separatePixels ? 9 : 8);
		// The extra factor - 1 rows are the one-pixel gaps added between 256-tile blocks (i / 256
		// in the layout).
		return new Dimension(w * cols - (separatePixels ? 1 : 0),
				h * (_8x16 ? 128 : 256) * factor / cols + factor - 1 - (separatePixels ? 1 : 0));
	}

	/**
	 * Retrieves the width of a tile in the current mode.
	 *
	 * @return the tile width.
	 */
	public int getTileWidth() {
		return renderer instanceof Mode1Renderer ? 6 : 8;
	}

	/**
	 * Determines if the amount of columns are allowed in the current mode.
	 *
	 * @param cols
	 *          number of columns.
	 *
	 * @return TRUE if it is valid, otherwise FALSE.
	 */
	public boolean isLayoutSupported(int cols) {
		int factor = 1;
		if (renderer instanceof TMSRenderer) {
			factor = 1;
		} else {
			factor = 2;
		}
		// cols must divide the pattern count evenly, 2048 for TMS or 4096 for Mode 4, so every row
		// of the tileset is full.
		return 256 * 8 * factor % cols == 0 ? true : false;
	}

	/**
	 * Determines if tiles in the tileset can draw tiles using 8x16 form in which each (double the
	 * height) tile occupies 2 pattern numbers.
	 *
	 * @return TRUE, it's supported, otherwise FALSE.
	 */
	public boolean is8x16supported() {
		return true;
	}

	/**
	 * Determines the tile number at a pixel of the tileset.
	 *
	 * @param x
	 *          position of the tile x.
	 * @param y
	 *          position of the tile y.
	 * @param cols
	 *          columns of tiles in a row.
	 * @param _8x16
	 *          to determine whether a tile occupies 2 pattern numbers.
	 * @param separatePixels
	 *          determines if the tiles are separated by a pixel.
	 *
	 * @return the tile number.
	 */
	public int getTileAt(int x, int y, int cols, boolean _8x16, boolean separatePixels) {
		int i = y / (_8x16 ? (separatePixels ? 17 : 16)
				: (separatePixels ? 9 : 8)) * cols
				+ x / (separatePixels ? (getTileWidth() + 1) : getTileWidth())
						% cols;
		// In 8x16 layout each cell holds the even tile and the one after it, so the cell number is
		// doubled.
		return _8x16 ? i * 2 : i;
	}

	/**
	 * Determines if a tile number is valid for the current mode.
	 *
	 * @param i
	 *          tile.
	 *
	 * @return TRUE if it's valid, otherwise FALSE.
	 */
	public boolean isTileValid(int i) {
		if (renderer instanceof Mode2Renderer) {
			return i >= 0 && i < 1024 ? true : false;
		}
		return i >= 0 && i < 512 ? true : false;
	}

	/**
	 * Retrieves the tile X position offset in pixels of a tile number.
	 *
	 * @param i
	 *          tile number.
	 * @param cols
	 *          columns of tiles in a row.
	 * @param _8x16
	 *          to determine whether a tile occupies 2 pattern numbers.
	 * @param separatePixels
	 *          determines if the tiles are separated by a pixel.
	 *
	 * @return position in pixels of the tile's X pixel.
	 */
	public int getTileX(int i, int cols, boolean _8x16, boolean separatePixels) {
		return ((_8x16 ? i >> 1 : i) % cols)
				* (separatePixels ? (getTileWidth() + 1) : getTileWidth());
	}

	/**
	 * Retrieves the tile Y position offset in pixels of a tile number.
	 *
	 * @param i
	 *          tile number.
	 * @param cols
	 *          columns of tiles in a row.
	 * @param _8x16
	 *          to determine whether a tile occupies 2 pattern numbers.
	 * @param separatePixels
	 *          determines if the tiles are separated by a pixel.
	 *
	 * @return position in pixels of the tile's Y pixel.
	 */
	public int getTileY(int i, int cols, boolean _8x16, boolean separatePixels) {
		if (_8x16) {
			// The i / 256 term adds the one-pixel gap between 256-tile blocks.
			return (i >> 1) / cols
					* (separatePixels ? 17 : 16)
					+ i / 256;
		}
		return i / cols
				* (separatePixels ? 9 : 8)
				+ i / 256;
	}

	/**
	 * Retrieves the address in VRAM where a tile resides.
	 *
	 * @param index
	 *          the tile number.
	 *
	 * @return the address offset.
	 */
	public int getTileVRAMaddress(int index) {
		if (renderer instanceof TMSRenderer) {
			return 8 * index;
		}
		return 32 * index;
	}

	/**
	 * Extracts the color of a pixel of a given tile.
	 *
	 * @param x
	 *          tile number.
	 * @param y
	 *          index of the pixel in the tile.
	 * @param offset
	 *          palette selection.
	 *
	 * @return the CRAM index of the pixel, or -1.
	 */
	public int getTilePixelColor(int x, int y, int offset) {
		// The return value 0xFFFFFFFF is -1, the "no CRAM index" result. It is also returned in
		// all TMS modes.
		if (x < 0 || y < 0) return 0xFFFFFFFF;
		if (renderer instanceof TMSRenderer) {
			return 0xFFFFFFFF;
		}
		// After the shift, -2 is "Auto" and -1 is "TMS". In both cases the palette is guessed per
		// tile.
		offset -= 2;
		int[] palette = offset < 0 ? guessPalettes() : null;
		int p = palette != null ? palette[x] : offset;
		int yh = y / getTileWidth();
		int xh = y % getTileWidth();
		// Palette 1 sets bit 11. After masking with 2047 the palette bit is dropped, so the
		// pattern index is the tile line without flip variants.
		int ptrnOff = ((((p & 1) << 11) | x) & 2047) << 3 | yh;
		// This returns a CRAM index 0 to 31: 16 per palette plus the pixel's color.
		return 16 * p + getPatternData(ptrnOff)[xh];
	}

	/**
	 * Retrieves the offset in the tile data of the row containing a pixel.
	 *
	 * @param i
	 *          index of the pixel.
	 *
	 * @return the offset.
	 */
	public int getTilePixelOffset(int i) {
		if (renderer instanceof Mode4Renderer) {
			return i / 8 * 4;
		}
		return 0;
	}

	/**
	 * Gets the CPU address of the tile pattern.
	 *
	 * @param i
	 *          tile number.
	 *
	 * @return always null.
	 */
	public String getTileCPUaddress(int i) {
		return null;
	}

	/**
	 * Generates and renders the tileset view.
	 *
	 * @param viewerWindow
	 *          the viewer window in which the tileset is rendered.
	 * @param cursorOffset
	 *          determines the palette to be used.
	 * @param cols
	 *          number of columns.
	 * @param _8x16
	 *          flag that determines whether the tile occupies 2 pattern numbers.
	 * @param separatePixels
	 *          determines if the tiles are separated by a pixel.
	 */
	public void renderTileset(ViewerWindow viewerWindow, int cursorOffset, int cols, boolean _8x16,
			boolean separatePixels) {
		int w = separatePixels ? 9 : 8;
		int h = separatePixels ? 9 : 8;

		if (renderer instanceof TMSRenderer) {
			for (int tile = 0; tile < 256; tile++) {
				if (renderer instanceof Mode0Renderer) {
					int colorTable = vdp.getColorTableAddress();
					for (int k = 0; k < 8; k++) {
						int pgt = vdp.getPatternGeneratorTableAddress() + k;
						int t = tile;
						int c = vram[colorTable + (t >> 3)];
						int i = vram[pgt + (t << 3)];
						viewerWindow.setCursor(((tile % cols) * w), ((tile / cols) * h + k));
						for (int j = 0; j < 8; j++) {
							int cc = ((i >> (j ^ 7)) & 1) != 0 ? c >> 4 : c & 15;
							viewerWindow.setNextColor(cc > 0 ? getTmsColor(cc)
									: getTmsColor(vdp.getBackDropColor()));
						}
					}
				} else if (renderer instanceof Mode1Renderer) {
					int pgt = vdp.getPatternGeneratorTableAddress();
					int colorTable = vdp.getColorTableAddress();
					int ptrnOff = tile << 3;
					for (int y = 0; y < 8; y++) {
						int i = vram[pgt + y + ptrnOff];
						viewerWindow.setCursor((tile % cols) * (w - 2), (tile / cols) * h + y);
						for (int x = 0; x < 6; x++) {
							int c = ((i >> (x ^ 7)) & 1) != 0 ? vdp.getTextColor(y, colorTable)
									: vdp.getBackDropColor();
							viewerWindow.setNextColor(
									c > 0 ? getTmsColor(c) : getTmsColor(vdp.getBackDropColor()));
						}
					}
				} else if (renderer instanceof Mode2Renderer) {
					for (int k = 0; k < 3; k++) {
						int offset = (k * 256);
						for (int y = 0; y < 8; y++) {
							int colorTable = vdp.getColorTableAddress() + (offset * 8) + y;
							int pgt = vdp.getPatternGeneratorTableAddress() + (offset * 8) + y;
							int ptrnOff = tile << 3;
							int c = vram[colorTable + ptrnOff & vdp.getColorTableMask()];
							int i = vram[pgt + ptrnOff & vdp.getPatternGeneratorTableMask()];
							viewerWindow.setCursor(((tile % cols) * w),
									((k * (256 / cols) + tile / cols) * h + y + k));
							for (int j = 0; j < 8; j++) {
								int cc = ((i >> (j ^ 7)) & 1) != 0 ? c >> 4 : c & 15;
								viewerWindow.setNextColor(cc > 0 ? getTmsColor(cc)
										: getTmsColor(vdp.getBackDropColor()));
							}
						}
					}
					// Sprite patterns use the color of a sprite showing them, or of the first visible sprite
					int zc = 0;
					for (int k = 0; k < 32; k++) {
						int t = vram[vdp.getSpriteAttributeTableAddress(k) | (k << 2) | 2];
						int c = vram[vdp.getSpriteAttributeTableAddress(k) | (k << 2) | 3] & 0xF;
						if (c == 0) continue;
						if (t == tile) {
							zc = getTmsColor(c);
							break;
						} else if (zc == 0) {
							zc = getTmsColor(c);
						}
					}
					// The sprite patterns are drawn as a fourth block below the three background
					// banks.
					renderSpriteCharacter(viewerWindow, vdp.getSpritePatternAddress() | tile << 3,
							((tile % cols) * w), ((3 * (256 / cols) + tile / cols) * h + 3),
							zc,
							viewerWindow.getBackgroundRGB());
				} else if (renderer instanceof Mode3Renderer) {
				}
			}
			return;
		} else if (renderer instanceof Mode4Renderer) {
			cursorOffset -= 2;
			if (cursorOffset == -2) {
				int[] palettes = guessPalettes();
				for (int i = 0; i < 512; i++) {
					// Bit 11 carries the guessed palette. renderCharacter turns it into the CRAM
					// half.
					renderCharacter(viewerWindow, ((palettes[i] & 1) << 11) | i,
							(((_8x16 ? i >> 1 : i) % cols) * w),
							(_8x16 ? (((i >> 1) / cols) * (separatePixels ? 17 : 16) + (i & 1) * 8)
									: ((i / cols) * h)) + i / 256,
							false);
				}
			} else {
				for (int i = 0; i < 512; i++) {
					renderCharacter(viewerWindow, ((cursorOffset & 1) << 11) | i,
							(((_8x16 ? i >> 1 : i) % cols) * w),
							(_8x16 ? (((i >> 1) / cols) * (separatePixels ? 17 : 16) + (i & 1) * 8)
									: ((i / cols) * h)) + i / 256,
							cursorOffset < 0);
				}
			}
			return;
		}
	}

	/**
	 * Generates and renders a pattern.
	 *
	 * @param viewerWindow
	 *          the viewer window in which the tile is rendered.
	 * @param tile
	 *          tile number.
	 * @param cursorOffset
	 *          determines the palette to be used.
	 * @param _8x16
	 *          flag that determines whether the tile occupies 2 pattern numbers (8x16).
	 */
	public void renderTile(ViewerWindow viewerWindow, int tile, int cursorOffset, boolean _8x16,
			boolean separatePixels) {
		if (renderer instanceof Mode0Renderer) {
			int colorTable = vdp.getColorTableAddress();
			for (int k = 0; k < 8; k++) {
				int pgt = vdp.getPatternGeneratorTableAddress() + k;
				int t = tile;
				int c = vram[colorTable + (t >> 3)];
				int i = vram[pgt + (t << 3)];
				viewerWindow.setCursor(0, k);
				for (int j = 0; j < 8; j++) {
					int cc = ((i >> (j ^ 7)) & 1) != 0 ? c >> 4 : c & 15;
					viewerWindow.setNextColor(
							cc > 0 ? getTmsColor(cc) : getTmsColor(vdp.getBackDropColor()));
				}
			}
			return;
		} else if (renderer instanceof Mode1Renderer) {
			int pgt = vdp.getPatternGeneratorTableAddress();
			int colorTable = vdp.getColorTableAddress();
			int ptrnOff = tile << 3;
			for (int y = 0; y < 8; y++) {
				int i = vram[pgt + y + ptrnOff];
				viewerWindow.setCursor(0, y);
				for (int x = 0; x < 6; x++) {
					int c = ((i >> (x ^ 7)) & 1) != 0 ? vdp.getTextColor(y, colorTable)
							: vdp.getBackDropColor();
					viewerWindow.setNextColor(
							c > 0 ? getTmsColor(c) : getTmsColor(vdp.getBackDropColor()));
				}
			}
			return;
		} else if (renderer instanceof Mode2Renderer) {
			// Numbers below 0x300 are background tiles in one of the three banks. Numbers from
			// 0x300 on are sprite patterns, and tile << 3 wraps into the sprite table by OR.
			if (tile < 0x300) {
				int offset = tile & ~0xFF;
				int tt = tile & 0xFF;
				for (int y = 0; y < 8; y++) {
					int colorTable = vdp.getColorTableAddress() + (offset * 8) + y;
					int pgt = vdp.getPatternGeneratorTableAddress() + (offset * 8) + y;
					int ptrnOff = tt << 3;
					int c = vram[colorTable + ptrnOff & vdp.getColorTableMask()];
					int i = vram[pgt + ptrnOff & vdp.getPatternGeneratorTableMask()];
					viewerWindow.setCursor(0, y);
					for (int x = 0; x < 8; x++) {
						int cc = ((i >> (x ^ 7)) & 1) != 0 ? c >> 4 : c & 15;
						viewerWindow.setNextColor(cc > 0 ? getTmsColor(cc)
								: getTmsColor(vdp.getBackDropColor()));
					}
				}
				return;
			}
			int zc = 0;
			for (int k = 0; k < 32; k++) {
				int t = vram[vdp.getSpriteAttributeTableAddress(k) | (k << 2) | 2];
				int c = vram[vdp.getSpriteAttributeTableAddress(k) | (k << 2) | 3] & 0xF;
				if (c == 0) continue;
				if (t == tile) {
					zc = getTmsColor(c);
					break;
				} else if (zc == 0) {
					zc = getTmsColor(c);
				}
			}
			renderSpriteCharacter(viewerWindow, vdp.getSpritePatternAddress() | (tile << 3), 0, 0, zc,
					viewerWindow.getBackgroundRGB());
			return;
		} else if (renderer instanceof Mode3Renderer) {
			return;
		} else if (renderer instanceof Mode4Renderer) {
			cursorOffset -= 2;
			if (cursorOffset == -2) {
				int[] palettes = guessPalettes();
				// In 8x16 the even tile of the pair is drawn on top and the odd tile below.
				renderCharacter(viewerWindow, ((palettes[tile] & 1) << 11) | (_8x16 ? tile & ~1 : tile), 0,
						0, false);
				if (_8x16) {
					renderCharacter(viewerWindow, ((palettes[tile] & 1) << 11) | tile | 1, 0, 8, false);
				}
			} else {
				renderCharacter(viewerWindow, ((cursorOffset & 1) << 11) | (_8x16 ? tile & ~1 : tile), 0,
						0, cursorOffset < 0);
				if (_8x16) {
					renderCharacter(viewerWindow, ((cursorOffset & 1) << 11) | tile | 1, 0, 8,
							cursorOffset < 0);
				}
			}
		}
	}

	/**
	 * Guesses the palette used by each tile, from the sprite pattern address and the name table.
	 *
	 * @return the palette (0 or 1) of each of the 512 tiles.
	 */
	private int[] guessPalettes() {
		int[] palettes = new int[512];
		// Bit 13 of the sprite pattern address picks which half of the 512 tiles the sprites use.
		// Those tiles default to palette 1, and the others to palette 0.
		int pgoff = vdp.getSpritePatternAddress() >> 13;
		for (int i = 256; i < 512; i++) {
			palettes[i] = pgoff;
		}
		int ptrnOffset = pgoff ^ 1;
		for (int i = 0; i < 256; i++) {
			palettes[i] = ptrnOffset;
		}
		for (int y = 0; y < (vdp.getScreenHeight() > 192 ? 32 : 28); y++) {
			for (int x = 0; x < 32; x++) {
				for (int line = 0; line < 8; line++) {
					int dy = y * 8 + line;
					int scrollY = dy - vdp.getVerticalScroll();
					while (scrollY < 0) {
						scrollY += vdp.getScreenHeight() > 192 ? 256 : 224;
					}
					int off = baseAddressValues[scrollY] + y * 64 | ((x & 31) << 1);
					if ((off | 1) >= vram.length) continue;
					int tile = (vram[off | 1] << 8 | vram[off]);
					// Name table entries override the default. When a tile appears with both
					// palettes, the last entry scanned wins.
					palettes[tile & 511] = (tile & 0x800) >> 11;
				}
			}
		}
		return palettes;
	}

	/**
	 * Renders a character.
	 *
	 * @param viewerWindow
	 *          the viewer window in which the character is rendered.
	 * @param t
	 *          tile to be rendered.
	 * @param dx
	 *          position x at which the tile starts.
	 * @param dy
	 *          position y at which the tile starts.
	 * @param tmsmode
	 *          flag that determines to render using the TMS9918 colors.
	 */
	private void renderCharacter(ViewerWindow viewerWindow, int t, int dx, int dy, boolean tmsmode) {
		// This gives 0 or 8, which getColor shifts to a CRAM base of 0 or 16.
		int colorTable = (t & 0x800) >> 8;
		int offset = (t & 2047) << 3;
		for (int i = 0; i < 8; i++) {
			int[] patternData = getPatternData(offset++);
			viewerWindow.setCursor(dx, dy + i);
			for (int px = 0; px < patternData.length; px++) {
				viewerWindow.setNextColor(tmsmode ? getTmsColor(patternData[px])
						: getColor(patternData[px], colorTable));
			}
		}
	}

	/**
	 * Gets the palette names.
	 *
	 * @return array of strings.
	 */
	public String[] getPaletteNames() {
		return PALETTE_NAMES;
	}

	/**
	 * Convenience method to let the plugin figure out what is the size of the sprites it will
	 * represent.
	 *
	 * @param largeLayout
	 *          determines whether the sprites are shown as 16x16.
	 * @param separatePixels
	 *          determines wether it should put a pixel in between the tiles.
	 *
	 * @return a Dimension of the size.
	 */
	public Dimension getSpritesDimension(boolean largeLayout, boolean separatePixels) {
		if (renderer instanceof TMSRenderer) {
			return new Dimension(
					largeLayout ? (separatePixels ? 271 : 256) : (separatePixels ? 143 : 128),
					largeLayout ? (separatePixels ? 33 : 32) : (separatePixels ? 17 : 16));
		}
		return new Dimension(
				separatePixels ? 143 : 128,
				separatePixels ? 67 : 64);
	}

	/**
	 * Retrieves the sprite height based on whether it's using large sprites.
	 *
	 * @return the sprite height.
	 */
	public int getSpriteHeight(int spriteIndex) {
		if (renderer instanceof TMSRenderer) {
			return isLargeSprites() ? 16 : 8;
		} else {
			if (spriteIndex < 0 || spriteIndex >= largeSprites.length) return 0;
			return largeSprites[spriteIndex] ? 16 : 8;
		}
	}

	/**
	 * Renders the sprites according to the type of renderer it is using.
	 *
	 * @param viewerWindow
	 *          the viewer window in which the sprites are rendered
	 * @param largeLayout
	 *          determines whether the sprites are shown as 16x16.
	 * @param separatePixels
	 *          determines if the sprites are separated by a pixel.
	 */
	public void renderSprites(ViewerWindow viewerWindow, boolean largeLayout, boolean separatePixels) {
		renderSprites(viewerWindow, largeLayout, false, 0, separatePixels);
	}

	/**
	 * Renders the sprites with backdrop color according to the type of renderer it is using.
	 *
	 * @param viewerWindow
	 *          the viewer window in which the sprites are rendered
	 * @param largeLayout
	 *          determines whether the sprites are shown as 16x16.
	 * @param backdropColor
	 *          Defines the color of transparent pixels or outside pixels.
	 * @param separatePixels
	 *          determines if the sprites are separated by a pixel.
	 */
	public void renderSprites(ViewerWindow viewerWindow, boolean largeLayout, int backdropColor,
			boolean separatePixels) {
		renderSprites(viewerWindow, largeLayout, true, backdropColor, separatePixels);
	}

	/**
	 * Renders the sprites according to the type of renderer it is using.
	 *
	 * @param viewerWindow
	 *          the viewer window in which the sprites are rendered.
	 * @param largeLayout
	 *          determines whether the sprites are shown as 16x16.
	 * @param overrideTransparent
	 *          Determines whether the given color is used instead of the first CRAM color.
	 * @param color
	 *          Defines the color of transparent pixels or outside pixels.
	 * @param separatePixels
	 *          determines if the sprites are separated by a pixel.
	 */
	private void renderSprites(ViewerWindow viewerWindow, boolean largeLayout,
			boolean overrideTransparent, int color, boolean separatePixels) {
		if (!overrideTransparent) {
			// Without an override, empty pixels use sprite palette entry 0 (CRAM 16).
			color = getColor(0, 8);
		}

		int w = separatePixels ? 9 : 8;
		int h = (!largeLayout && !(renderer instanceof Mode4Renderer)) ? (separatePixels ? 9 : 8)
				: (separatePixels ? 17 : 16);

		if (renderer instanceof TMSRenderer) {
			if (spriteBuffer.length > 0) {
				for (int k = 0; k < 32; k++) {
					int t = vram[vdp.getSpriteAttributeTableAddress(k) | (k << 2) | 2];
					int c = vram[vdp.getSpriteAttributeTableAddress(k) | (k << 2) | 3] & 0xF;
					if (c == 0) continue;
					int zc = getTmsColor(c);
					if (largeLayout) {
						// Large TMS sprites use 4 patterns with the low 2 bits cleared. They are
						// laid out as top-left, bottom-left, top-right, bottom-right at +0, +8,
						// +16 and +24 bytes.
						int offset = vdp.getSpritePatternAddress() | (t & 0xFC) << 3;
						renderSpriteCharacter(viewerWindow, offset, ((k % 16) * (separatePixels ? 17 : 16)),
								(k / 16) * h, zc, color);
						renderSpriteCharacter(viewerWindow, offset | 0x10, ((k % 16) * (separatePixels ? 17 : 16)
								+ 8), (k / 16) * h, zc, color);
						renderSpriteCharacter(viewerWindow, offset | 0x8, ((k % 16) * (separatePixels ? 17 : 16)),
								(k / 16) * h + 8,
								zc, color);
						renderSpriteCharacter(viewerWindow, offset | 0x18, ((k % 16) * (separatePixels ? 17 : 16)
								+ 8),
								(k / 16) * h + 8, zc, color);
					} else {
						renderSpriteCharacter(viewerWindow, vdp.getSpritePatternAddress() | (t << 3),
								((k % 16) * w), ((k / 16) * h), zc, color);
					}
				}
			}
		} else if (renderer instanceof Mode4Renderer) {
			for (int k = 0; k < 64; k++) {
				int y = vram[vdp.getSpriteAttributeTableAddress(k) | k];
				int p = vram[vdp.getSpriteAttributeTableAddress(k) | 0x80 | (k << 1) | 1];
				// A Y equal to screen height + 16 ends the list here. The line parser compares
				// after wrapping values from 240 on, so the two tests differ only where Y is at
				// least 240.
				if (y != vdp.getScreenHeight() + 16) {
					// 8x8 sprites fill the unused lower half of their 16-pixel cell with the empty
					// color.
					if (!largeSprites[k]) {
						renderSpriteCharacter(viewerWindow, p, ((k % 16) * w), ((k / 16) * h), color);
						for (int j = 0; j < 8; j++) {
							viewerWindow.setColor(((k % 16) * w), (k / 16) * h + 8 + j, 8, color);
						}
					} else {
						// Large Mode 4 sprites use the even pattern on top and the next odd
						// pattern below.
						renderSpriteCharacter(viewerWindow, p & 0xFE, ((k % 16) * w), ((k / 16) * h), color);
						renderSpriteCharacter(viewerWindow, p | 1, ((k % 16) * w), ((k / 16) * h + 8), color);
					}
				} else {
					// End of the sprite list: mark it and stop
					for (int j = 0; j < 16; j++) {
						viewerWindow.setColor(((k % 16) * w), (k / 16) * (separatePixels ? 17 : 16) + j, 1,
								color ^ DisplayWindow.COLOR_WHITE);
					}
					return;
				}
			}
		}
	}

	private void renderSpriteCharacter(ViewerWindow viewerWindow, int t, int dx, int dy, int color) {
		for (int i = 0; i < 8; i++) {
			// The pattern number is placed inside the sprite pattern base by OR. It assumes the
			// base has no bits set in t << 5.
			int p = vdp.getSpritePatternAddress() | t << 5 | i << 2;
			int i0 = MIRRORED_BITS[vram[p]];
			int i1 = MIRRORED_BITS[vram[p | 1]];
			int i2 = MIRRORED_BITS[vram[p | 2]];
			int i3 = MIRRORED_BITS[vram[p | 3]];
			int color0 = (STRETCHED_BITPLANE[i3] << 3) | (STRETCHED_BITPLANE[i2] << 2)
					| (STRETCHED_BITPLANE[i1] << 1) | STRETCHED_BITPLANE[i0];

			viewerWindow.setCursor(dx, dy + i);
			for (int px = 0; px < 8; px++) {
				int colorIndex = color0 & 0xF;
				color0 >>= 4;
				// Index 0 is transparent, and other indexes use the sprite palette.
				viewerWindow.setNextColor(colorIndex > 0 ? getColor(colorIndex, 8) : color);
			}
		}
	}

	private void renderSpriteCharacter(ViewerWindow viewerWindow, int offset, int dx, int dy, int c,
			int color) {
		for (int i = 0; i < 8; i++) {
			int p = vram[offset | i];
			viewerWindow.setCursor(dx, dy + i);
			for (int j = 0; j < 8; j++) {
				int cc = ((p >> (j ^ 7)) & 1) != 0 ? c : color;
				viewerWindow.setNextColor(cc);
			}
		}
	}

	/**
	 * Convenience method to let the plugin figure out what is the size of the palette it will
	 * represent.
	 *
	 * @param viewerWindow
	 *          the viewer window where the palette is located.
	 * @return a Dimension of the size.
	 */
	public Dimension getPaletteDimension(ViewerWindow viewerWindow) {
		return new Dimension(128,
				(renderer instanceof TMSRenderer) ? 8
						: 16);
	}

	/**
	 * Determines whether color index is hidden from the color entry in the viewer window.
	 *
	 * @return TRUE to disable the view of the color index, defaults to FALSE
	 */
	public boolean hideColorIndex() {
		return false;
	}

	/**
	 * Renders the palettes to the viewer window according to the type of renderer it is using.
	 *
	 * @param viewerWindow
	 *          viewer window in which the palette is shown.
	 */
	public void renderPalettes(ViewerWindow viewerWindow) {
		if (renderer instanceof TMSRenderer) {
			for (int i = 0; i < 16; i++) {
				for (int y = 0; y < 8; y++) {
					viewerWindow.setColor(i * 8, y, 8, getTmsColor(i));
				}
			}
		} else if (renderer instanceof Mode4Renderer) {
			for (int i = 0; i < 32; i++) {
				for (int y = 0; y < 8; y++) {
					viewerWindow.setColor(
							(i % 16) * 8, (i / 16) * 8 + y,
							8, colors[i]);
				}
			}
		}
	}

	/**
	 * Retrieves the blue color value.
	 *
	 * @param index
	 *          color index.
	 *
	 * @return the blue component, or 0 without a VDP.
	 */
	public int getBlue(int index) {
		return vdp != null ? vdp.getColorBlue(index) : 0;
	}

	/**
	 * Retrieves the green color value.
	 *
	 * @param index
	 *          color index.
	 *
	 * @return the green component, or 0 without a VDP.
	 */
	public int getGreen(int index) {
		return vdp != null ? vdp.getColorGreen(index) : 0;
	}

	/**
	 * Retrieves the red color value.
	 *
	 * @param index
	 *          color index.
	 *
	 * @return the red component, or 0 without a VDP.
	 */
	public int getRed(int index) {
		return vdp != null ? vdp.getColorRed(index) : 0;
	}

	/**
	 * Determines whether the color pointed in the given index is valid.
	 *
	 * @param index
	 *          color index.
	 *
	 * @return TRUE if the index is valid, otherwise FALSE.
	 */
	public boolean isColorValid(int index) {
		if (renderer instanceof TMSRenderer) {
			return index >= 0 && index < 16;
		}
		return index >= 0 && index < colors.length;
	}

	/**
	 * Gets the index a color entry by the pixel at the provided position of the palette.
	 *
	 * @param x
	 *          pixel x of the palette.
	 * @param y
	 *          pixel y of the palette.
	 *
	 * @return the color index.
	 */
	public int getColorAt(int x, int y, ViewerWindow viewerWindow) {
		// 16 colors per row, each 8 pixels wide. For example, (24, 9) gives 19.
		return (y / 8) * 16 + (x / 8);
	}

	/**
	 * Retrieves the position of X of a color entry.
	 *
	 * @param index
	 *          the color entry index.
	 *
	 * @return the position in the Viewer window.
	 */
	public int getColorX(int index, ViewerWindow viewerWindow) {
		return (index % 16) * 8;
	}

	/**
	 * Retrieves the position of Y of a color entry.
	 *
	 * @param index
	 *          the color entry index.
	 *
	 * @return the position in the Viewer window.
	 */
	public int getColorY(int index, ViewerWindow viewerWindow) {
		return (index / 16) * 8;
	}

	/**
	 * Retrieves the size of a color entry in pixels.
	 *
	 * @return the size.
	 */
	public int getColorEntrySize() {
		return 8;
	}

	/**
	 * Retrieves the hardware value of a color entry.
	 *
	 * @param index
	 *          color index
	 *
	 * @return the color value.
	 */
	public int getColor(int index) {
		if (renderer instanceof TMSRenderer) {
			if (vdp instanceof GGVDP) {
				// A Game Gear in a TMS mode takes colors from the second CRAM palette.
				return vdp.getColor(0x10 | index);
			}
			if (index < TMS_CROM.length) {
				return TMS_CROM[index];
			}
			return 0;
		} else {
			return vdp != null ? vdp.getColor(index) : 0;
		}
	}

	public boolean isDisplayOn(int x) {
		if (vdp == null) return false;
		// x is a tilemap entry index. It is turned into the display line that showed that row,
		// using the current vertical scroll.
		int scrollY = x / 32 * 8 - vdp.getVerticalScroll();
		while (scrollY < 0) scrollY += vdp.getScreenHeight() > 192 ? 256 : 224;
		return displayOnValues[scrollY];
	}

	public String getModeName() {
		if (vdp == null) return "";
		switch (vdp.getModeBits()) {
			case 0:
				return "M0";
			case 1:
				return "M1";
			case 2:
				return "M2";
			case 3:
				return "M1 extended";
			case 4:
				return "M3";
			case 5:
			case 7:
				return "Invalid mode";
			case 6:
				return "M3 extended";
			case 8:
			case 10:
			case 12:
			case 15:
				return "M4";
			case 9:
			case 13:
				return "Invalid text mode";
			case 11:
				return "M4 (224 lines)";
			case 14:
				return "M4 (240 lines)";
			default:
				return "Invalid: " + vdp.getModeBits();
		}
	}

	public int getHorizontalScroll(int x) {
		if (vdp == null) return 0;
		int scrollY = x / 32 * 8 - vdp.getVerticalScroll();
		while (scrollY < 0) scrollY += vdp.getScreenHeight() > 192 ? 256 : 224;
		return hScrollValues[scrollY];
	}

	public int getVerticalScroll() {
		if (vdp == null) return 0;
		return vdp.getVerticalScroll();
	}

	public int getTilemapTileWidth(boolean spacing) {
		if (renderer instanceof Mode1Renderer) {
			return spacing ? 7 : 6;
		}
		return spacing ? 9 : 8;
	}

	public int getTilemapTileHeight(boolean spacing) {
		return spacing ? 9 : 8;
	}

	public int getTilemapEntryTile(int index, int[] tilemap) {
		// This keeps the 9-bit tile number and drops the flip, palette and priority bits.
		return tilemap != null && index < tilemap.length ? tilemap[index] & 0x1ff : 0;
	}

	private int getColor(int colorIndex, int palette) {
		// palette is 0 or 8, so the base is 0 or 16. colorIndex must stay in 0..15 for the OR to
		// act as an addition.
		return colors[(palette << 1) | colorIndex];
	}

	/**
	 * Connects a Light Phaser to the emulator.
	 *
	 * @param index
	 *          Index of the port. (0 = port 1, 1 = port 2)
	 * @param inputDevice
	 *          The device on the port; anything other than a SMSLightPhaser disconnects the light
	 *          phaser.
	 */
	public void setInputDevice(int index, InputDevice inputDevice) {
		// Only bit 0 of the index is used, so port 2 maps to index 0.
		lightPhasers[index & 1] = inputDevice instanceof SMSLightPhaser ? (SMSLightPhaser) inputDevice
				: null;
		if (lightPhasers[index & 1] != null) {
			// The cast requires the VDP to be set, and to be an SMS2VDP, before a phaser is
			// connected.
			lightPhasers[index & 1].setVDP((SMS2VDP) vdp);
		}
		displayWindow.setLightPhaser(0, lightPhasers[0], CROSSHAIR_RADIUS);
		displayWindow.setLightPhaser(1, lightPhasers[1], CROSSHAIR_RADIUS);
		// Phaser handling runs on each line only while at least one phaser is connected.
		hasLightPhaser = lightPhasers[0] != null || lightPhasers[1] != null;
	}

	/**
	 * Configures a specific VDP to display the video output of.
	 *
	 * @param vdp
	 *          The VDP that is going to be used.
	 */
	public void setVDP(TMS9918A vdp) {
		this.vdp = vdp;
		vram = vdp.getVRAM();
		// Without borders the window is 256 pixels wide. With borders it is 284: 13 pixels on the
		// left, 256 active and 15 on the right.
		if (smsHideBorders || vdp instanceof GGVDP) {
			displayWindow.init(WIDTH, vdp.getScreenHeight());
		} else {
			displayWindow.init(284,
					vdp.getScreenHeight() + vdp.getLinesTopBorder() + vdp.getLinesBottomBorder());
		}
		// Mode0 is forced to be default
		renderer = new Mode0Renderer();
	}

	public TMS9918A getVDP() {
		return vdp;
	}

	/**
	 * Renders the lines of a VDP mode into the display window.
	 */
	private interface Renderer {

		/**
		 * Renders the current line.
		 */
		public void renderLine();

		/**
		 * Prepares the buffers with the sprite data before rendering the line.
		 */
		public void prepareSprites();
	}

	/**
	 * The base class for the TMS9918 modes. The constructor reads the current VDP, so a renderer
	 * must be created after setVDP.
	 */
	private abstract class TMSRenderer implements Renderer {

		protected final int HEIGHT;
		protected final int LINES_TOP_BORDER;

		protected TMSRenderer() {
			HEIGHT = vdp.getScreenHeight();
			if (smsHideBorders || vdp instanceof GGVDP) {
				LINES_TOP_BORDER = 0;
				displayWindow.setHeight(HEIGHT);
			} else {
				LINES_TOP_BORDER = vdp.getLinesTopBorder();
				displayWindow.setBorders(13, LINES_TOP_BORDER);
			}

			if (vdp instanceof GGVDP) {
				GGVDP v = (GGVDP) vdp;
				int w, h, x = 0;
				w = 160;
				h = 144;
				if (v.isSMSmode() || (ggShowOffscreenArea & GG_SHOW_HORIZONTAL_OFFSCREEN_AREA) != 0) {
					w = 256;
					if ((ggShowOffscreenArea & GG_HIDE_LEFT_MOST_COLUMN) != 0) {
						x = 8;
					}
				}
				if (v.isSMSmode() || (ggShowOffscreenArea & GG_SHOW_VERTICAL_OFFSCREEN_AREA) != 0)
					h = HEIGHT;
				// This centers the Game Gear window in the frame. For example, the default 160 ×
				// 144 in a 192-line frame starts at (48, 24).
				displayWindow.setViewport(x + (256 - w) / 2, (HEIGHT - h) / 2, w - x, h);
			}
		}

		protected void parseSpriteAttributeTable() {
			boolean largeSprites = vdp.isLargeSpritesEnabled();
			spriteCount = 0;

			for (int k = 0; k < 32; k++) {
				int y = vram[vdp.getSpriteAttributeTableAddress(k) | (k << 2)];

				if (y >= 240) {
					y -= 256;
				}
				// A Y of 208 (HEIGHT + 16 on a 192-line screen) ends the sprite list.
				if (y == HEIGHT + 16) { // End of the sprite list
					return;
				}

				// The & 0xff makes lines above the sprite into large values, so they fail the
				// range test.
				int py = (vdp.getLine() - (y + 1)) & 0xff;

				if (vdp.isDoubledSpritesEnabled()) {
					py /= 2;
				}
				if ((largeSprites && (py >= 0 && py < 16)) || (!largeSprites && (py >= 0 && py < 8))) {
					if (spriteCount < spriteBuffer.length) {
						spriteBuffer[spriteCount++] = k;
					} else {
						// The buffer is full. The overflow flag is set and the rest of the table
						// is not scanned.
						vdp.setSpriteOverflowFlag(spriteCount);
						return;
					}

				}
			}
		}

		protected int getColor(int colorIndex) {
			return getTmsColor(colorIndex);
		}

		protected void renderVerticalBorders() {
			if (smsHideBorders || vdp instanceof GGVDP) {
				return;
			}

			int colorTable = vdp.getColorTableAddress();
			int y = LINES_TOP_BORDER + vdp.getLine();
			for (int x = 0; x < 15; x++) {
				// The right border covers pixels 269 to 283. Each uses the colors of its two-pixel
				// slot, which gives slots 134 to 141.
				colors = colorsPointers[(269 + x) / 2];
				displayWindow.setColorDirect(269 + x, y,
						getColor(vdp.getBackDropColor(269
								+ x, colorTable)));
			}
			for (int x = 0; x < 13; x++) {
				// The left border pixels 0 to 12 use slots 0 to 6.
				colors = colorsPointers[x / 2];
				displayWindow.setColorDirect(x, y,
						getColor(vdp.getBackDropColor(256
								+ x, colorTable)));
			}
		}

		protected void renderBlankLine(int line) {
			int colorTable = vdp.getColorTableAddress();
			int w = smsHideBorders ? 269 : 284;
			int i = 0;
			// The loop stops at the window width. Each slot's colors apply to two pixels, so
			// mid-line CRAM writes show up in the blank line too.
			for (int k = 0; k < colorsPointers.length && i < w; k++) {
				colors = colorsPointers[k];
				for (int j = 0; j < 2 && i < w; j++, i++) {
					if (smsHideBorders && i >= 13) {
						displayWindow.setColorDirect(i - 13,
								line, getColor(vdp.getBackDropColor(i, colorTable)));
					} else {
						displayWindow.setColorDirect(i, line,
								getColor(vdp.getBackDropColor(i, colorTable)));
					}
				}
			}
			// Afterwards colors points at the last slot's buffer, so later single-color lookups
			// see the colors at the end of the line.
			colors = colorsPointers[colorsPointers.length - 1];
		}

		protected void renderSprites() {
			boolean largeSprites = vdp.isLargeSpritesEnabled();
			// Sprites are drawn from the highest buffer entry down, so lower sprite numbers are
			// painted last and end up on top.
			for (int i = spriteCount - 1; i >= 0; i--) {
				int k = spriteBuffer[i];
				int y = vram[vdp.getSpriteAttributeTableAddress(k) | (k << 2)] + 1;
				int x = vram[vdp.getSpriteAttributeTableAddress(k) | (k << 2) | 1];
				int p = vram[vdp.getSpriteAttributeTableAddress(k) | (k << 2) | 2];
				int c = vram[vdp.getSpriteAttributeTableAddress(k) | (k << 2) | 3] & 0xF;
				boolean early = (vram[vdp.getSpriteAttributeTableAddress(k) | (k << 2) | 3]
						& 0x80) != 0;

				if (y >= 240) {
					y -= 256;
				}
				if (early) {
					x -= 32;
				}
				// Sprites moved left of 0 by the early clock bit are not drawn at all.
				if (x < 0) {
					continue;
				}
				int py = (vdp.getLine() - y) & 0xff;
				if (vdp.isDoubledSpritesEnabled()) {
					py /= 2;
				}
				int zc = getColor(c);
				if (largeSprites) {
					if (py >= 0 && py < 8) {
						// For large sprites, bit 3 of the offset selects the bottom half and 0x10
						// the right pattern pair.
						int offset = vdp.getSpritePatternAddress() | ((p & 0xFC) << 3) | (py & 7);
						if (vdp.isDoubledSpritesEnabled()) {
							renderSpriteCharacterDoubleWidth(vram[offset], c, x, zc);
							renderSpriteCharacterDoubleWidth(vram[offset | 0x10], c, x + 16, zc);
						} else {
							renderSpriteCharacter(vram[offset], c, x, zc);
							renderSpriteCharacter(vram[offset | 0x10], c, x + 8, zc);
						}
					} else if (py >= 8 && py < 16) {
						int offset = vdp.getSpritePatternAddress() | ((p & 0xFC) << 3) | 0x8 | (py & 7);
						if (vdp.isDoubledSpritesEnabled()) {
							renderSpriteCharacterDoubleWidth(vram[offset], c, x, zc);
							renderSpriteCharacterDoubleWidth(vram[offset | 0x10], c, x + 16, zc);
						} else {
							renderSpriteCharacter(vram[offset], c, x, zc);
							renderSpriteCharacter(vram[offset | 0x10], c, x + 8, zc);
						}
					}
				} else {
					if (py >= 0 && py < 8) {
						renderSpriteCharacter(vram[vdp.getSpritePatternAddress() | (p << 3) | (py & 7)], c, x,
								zc);
					}
				}
			}
			if (spriteToHighlight >= 0 && spriteCount > 0) {
				highlightSprite(spriteToHighlight);
			}
		}

		private void highlightSprite(int spriteToHighlight) {
			int y =
					vram[vdp.getSpriteAttributeTableAddress(spriteToHighlight) | (spriteToHighlight << 2)]
							+ 1;
			int x = vram[vdp.getSpriteAttributeTableAddress(spriteToHighlight)
					| (spriteToHighlight << 2) | 1];
			boolean early = (vram[vdp.getSpriteAttributeTableAddress(spriteToHighlight)
					| (spriteToHighlight << 2) | 3] & 0x80) != 0;

			if (y >= 240) {
				y -= 256;
			}
			if (early) {
				x -= 32;
			}
			if (x < 0) {
				return;
			}

			boolean largeSprites = vdp.isLargeSpritesEnabled();
			boolean doubledSprites = vdp.isDoubledSpritesEnabled();
			int py = (vdp.getLine() - y) & 0xff;
			if (doubledSprites) {
				py /= 2;
			}

			int max = largeSprites ? 15 : 7;
			if (py < 0 || py > max) {
				return;
			}

			int s = doubledSprites ? 2 : 1;
			if (py != 0 && py != max) {
				displayWindow.setColor(x, vdp.getLine(), DisplayWindow.COLOR_WHITE);
				displayWindow.setColor(x + 8 * s - 1, vdp.getLine(), DisplayWindow.COLOR_WHITE);
			} else {
				displayWindow.setColor(x, vdp.getLine(), 8 * s, DisplayWindow.COLOR_WHITE);
			}
		}

		private void renderSpriteCharacter(int p, int colorIndex, int dx, int c) {
			// Color 0 is transparent. The pixels are still marked in lineBuffer so collision still
			// sees them.
			if (colorIndex > 0) {
				// Pixels at or past WIDTH are cut off, so sprites near the right edge are clipped.
				for (int k = 0; k < 8 && dx + k < WIDTH; k++) {
					if (((p >> (k ^ 7)) & 1) != 0) {
						displayWindow.setColor(dx + k, vdp.getLine(), c);
						lineBuffer[dx + k] = 1;
					}
				}
			} else {
				for (int k = 0; k < 8 && dx + k < WIDTH; k++) {
					if (((p >> (k ^ 7)) & 1) != 0) {
						lineBuffer[dx + k] = 1;
					}
				}
			}
		}

		private void renderSpriteCharacterDoubleWidth(int p, int colorIndex, int dx, int c) {
			if (colorIndex > 0) {
				for (int k = 0; k < 8 && dx + (k * 2) + 1 < WIDTH; k++) {
					if (((p >> (k ^ 7)) & 1) != 0) {
						displayWindow.setColor(dx + k * 2, vdp.getLine(), c);
						displayWindow.setColor(dx + k * 2 + 1, vdp.getLine(), c);
						lineBuffer[dx + k * 2] = 1;
						lineBuffer[dx + k * 2 + 1] = 1;
					}
				}
			} else {
				for (int k = 0; k < 8 && dx + k * 2 + 1 < WIDTH; k++) {
					if (((p >> (k ^ 7)) & 1) != 0) {
						lineBuffer[dx + k * 2] = 1;
						lineBuffer[dx + k * 2 + 1] = 1;
					}
				}
			}
		}

		@Override
		public void prepareSprites() {
			parseSpriteAttributeTable();
			// The sprite list is scanned even while the display is off, but collisions are only
			// checked while it is on.
			if (!vdp.isDisplayOn()) return;
			boolean largeSprites = vdp.isLargeSpritesEnabled();
			for (int i = spriteCount - 1; i >= 0; i--) {
				int k = spriteBuffer[i];
				int y = vram[vdp.getSpriteAttributeTableAddress(k) | (k << 2)] + 1;
				int x = vram[vdp.getSpriteAttributeTableAddress(k) | (k << 2) | 1];
				int p = vram[vdp.getSpriteAttributeTableAddress(k) | (k << 2) | 2];
				boolean early = (vram[vdp.getSpriteAttributeTableAddress(k) | (k << 2) | 3] & 0x80) != 0;

				if (y >= 240) {
					y -= 256;
				}
				if (early) {
					x -= 32;
				}

				if (x < 0) {
					continue;
				}
				int py = (vdp.getLine() - y) & 0xff;
				if (vdp.isDoubledSpritesEnabled()) {
					py /= 2;
				}
				if (largeSprites) {
					if (py >= 0 && py < 8) {
						int offset = vdp.getSpritePatternAddress() | ((p & 0xFC) << 3) | (py & 7);
						processSpriteCharacter(vram[offset], x);
						processSpriteCharacter(vram[offset | 0x10], x + 8);
					} else if (py >= 8 && py < 16) {
						int offset = vdp.getSpritePatternAddress() | ((p & 0xFC) << 3) | 0x8 | (py & 7);
						processSpriteCharacter(vram[offset], x);
						processSpriteCharacter(vram[offset | 0x10], x + 8);
					}
				} else {
					if (py >= 0 && py < 8) {
						processSpriteCharacter(vram[vdp.getSpritePatternAddress() | (p << 3) | (py & 7)], x);
					}
				}
			}
		}

		private void processSpriteCharacter(int p, int dx) {
			for (int k = 0; k < 8 && dx + k < WIDTH; k++) {
				if (((p >> (k ^ 7)) & 1) != 0) {
					// A pixel already set by another sprite on this line raises the collision flag
					// at its x.
					if (lineBuffer[dx + k] > 0) {
						vdp.setSpriteCollisionX(dx + k);
					}
					lineBuffer[dx + k] = 1;
				}
			}
		}
	}

	class Mode0Renderer extends TMSRenderer {

		@Override
		public void renderLine() {
			if (!vdp.isDisplayOn()) return;
			Arrays.fill(lineBuffer, 0);
			if (vdp.getLine() < HEIGHT) {
				int offset = vdp.getLine() / 8;
				int colorTable = vdp.getColorTableAddress();
				int pgt = vdp.getPatternGeneratorTableAddress() + (vdp.getLine() & 7);
				for (int x = 0; x < 32; x++) {

					// The base is fetched per column, so a VDP that varies it across the line is
					// followed.
					int offset0 = vdp.getScreenMapBaseAddress(x) + offset * 32;
					int p = vram[offset0 | x];
					int c = vram[colorTable + (p >> 3)];
					int i = vram[pgt + (p << 3)];
					for (int j = 0; j < 8; j++) {
						int cc = ((i >> (j ^ 7)) & 1) != 0 ? c >> 4 : c & 15;
						if (cc > 0) {
							displayWindow.setColor(x * 8 + j, vdp.getLine(), getColor(cc));
						} else {
							displayWindow.setColor(x * 8 + j, vdp.getLine(), getColor(vdp.getBackDropColor()));
						}
					}
				}
				renderVerticalBorders();
				renderSprites();
			} else if (!smsHideBorders && !(vdp instanceof GGVDP)) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder()) {
					renderBlankLine(LINES_TOP_BORDER + vdp.getLine());
					// After a border line, CRAM writes from that line no longer apply to later
					// lines.
					colorsPointers = colorsPointersUnmodified;
				} else if (vdp.getLine() >= vdp.getScanlines() - LINES_TOP_BORDER) {
					renderBlankLine(vdp.getLine() - vdp.getScanlines() + LINES_TOP_BORDER);
					colorsPointers = colorsPointersUnmodified;
				}
			}
		}
	}

	class Mode1Renderer extends TMSRenderer {

		private final int columns;

		public Mode1Renderer() {
			this(40);
		}

		protected Mode1Renderer(int columns) {
			this.columns = columns;
		}

		@Override
		public void renderLine() {
			if (!vdp.isDisplayOn()) return;
			if (vdp.getLine() < HEIGHT) {
				int offset = vdp.getLine() / 8;
				int pgt = vdp.getPatternGeneratorTableAddress() + (vdp.getLine() & 7);
				int colorTable = vdp.getColorTableAddress();
				displayWindow.setColor(0, vdp.getLine(), 8,
						getColor(vdp.getBackDropColor(0, colorTable)));

				for (int x = 0; x < columns; x++) {
					// For example, with 40 columns, column 20 asks for the base used at 16 of 32.
					int offset0 = vdp.getScreenMapBaseAddress(x * 32 / columns) + offset * columns;
					int i = vram[offset0 + x] << 3;
					int is = vram[pgt + i];
					int c = vdp.getTextColor(x, colorTable);
					for (int j = 0; j < 6; j++) {
						int cc = (c > 0 && ((is >> (j ^ 7)) & 1) != 0) ? c
								: vdp.getBackDropColor(x * 6 + j, colorTable);
						displayWindow.setNextColor(getColor(cc));
					}
				}

				// The text area is 6 × 40 = 240 pixels wide. The last 8 pixels use the backdrop
				// color so the line fills 256.
				for (int x = 0; x < 8; x++) {
					displayWindow.setNextColor(getColor(vdp.getBackDropColor(columns * 6 + x, colorTable)));
				}
				renderVerticalBorders();
			} else if (!smsHideBorders && !(vdp instanceof GGVDP)) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder()) {
					renderBlankLine(LINES_TOP_BORDER + vdp.getLine());
					colorsPointers = colorsPointersUnmodified;
				} else if (vdp.getLine() >= vdp.getScanlines() - LINES_TOP_BORDER) {
					renderBlankLine(vdp.getLine() - vdp.getScanlines() + LINES_TOP_BORDER);
					colorsPointers = colorsPointersUnmodified;
				}
			}
		}
	}

	class Mode1extRenderer extends TMSRenderer {
		private final int columns;

		public Mode1extRenderer() {
			this(40);
		}

		protected Mode1extRenderer(int columns) {
			this.columns = columns;
		}

		@Override
		public void renderLine() {
			if (!vdp.isDisplayOn()) return;
			if (vdp.getLine() < HEIGHT) {
				int offset = vdp.getLine() / 8;
				int pgt = vdp.getPatternGeneratorTableAddress() + (offset / 8 * 256 * 8)
						+ (vdp.getLine() & 7);
				int colorTable = vdp.getColorTableAddress();
				displayWindow.setColor(0, vdp.getLine(), 8,
						getColor(vdp.getBackDropColor(0, colorTable)));

				for (int x = 0; x < columns; x++) {
					int offset0 = vdp.getScreenMapBaseAddress(x * 32 / columns) + offset * columns;
					int i = vram[offset0 + x] << 3;
					int is = vram[pgt + i & vdp.getPatternGeneratorTableMask()];
					int c = vdp.getTextColor(x, colorTable);
					for (int j = 0; j < 6; j++) {
						int cc = (c > 0 && ((is >> (j ^ 7)) & 1) != 0) ? c
								: vdp.getBackDropColor(x * 6 + j, colorTable);
						displayWindow.setNextColor(getColor(cc));
					}
				}

				for (int x = 0; x < 8; x++) {
					displayWindow.setNextColor(getColor(vdp.getBackDropColor(columns * 6 + x, colorTable)));
				}
				renderVerticalBorders();
			} else if (!smsHideBorders && !(vdp instanceof GGVDP)) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder()) {
					renderBlankLine(LINES_TOP_BORDER + vdp.getLine());
					colorsPointers = colorsPointersUnmodified;
				} else if (vdp.getLine() >= vdp.getScanlines() - LINES_TOP_BORDER) {
					renderBlankLine(vdp.getLine() - vdp.getScanlines() + LINES_TOP_BORDER);
					colorsPointers = colorsPointersUnmodified;
				}
			}
		}
	}

	class Mode2Renderer extends TMSRenderer {

		@Override
		public void renderLine() {
			if (!vdp.isDisplayOn()) return;
			Arrays.fill(lineBuffer, 0);
			if (vdp.getLine() < HEIGHT) {
				int offset = vdp.getLine() / 8;
				int vColorTable =
					vdp.getColorTableAddress() + (offset / 8 * 256 * 8) + (vdp.getLine() & 7);
				int pgt = vdp.getPatternGeneratorTableAddress() + (offset / 8 * 256 * 8)
						+ (vdp.getLine() & 7);
				for (int x = 0; x < 32; x++) {
					int offset0 = vdp.getScreenMapBaseAddress(x) + offset * 32;
					int ptrnOff = vram[offset0 | x] << 3;
					int c =
						vram[vColorTable + ptrnOff & vdp.getColorTableMask()];
					int i =
						vram[pgt + ptrnOff & vdp.getPatternGeneratorTableMask()];
					for (int j = 0; j < 8; j++) {
						int cc = ((i >> (j ^ 7)) & 1) != 0 ? c >> 4 : c & 15;
						if (cc > 0) {
							displayWindow.setColor(x * 8 + j, vdp.getLine(), getColor(cc));
						} else {
							displayWindow.setColor(x * 8 + j, vdp.getLine(), getColor(vdp.getBackDropColor()));
						}
					}
				}
				renderVerticalBorders();
				renderSprites();
			} else if (!smsHideBorders && !(vdp instanceof GGVDP)) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder()) {
					renderBlankLine(LINES_TOP_BORDER + vdp.getLine());
					colorsPointers = colorsPointersUnmodified;
				} else if (vdp.getLine() >= vdp.getScanlines() - LINES_TOP_BORDER) {
					renderBlankLine(vdp.getLine() - vdp.getScanlines() + LINES_TOP_BORDER);
					colorsPointers = colorsPointersUnmodified;
				}
			}
		}
	}

	class Mode3Renderer extends TMSRenderer {

		@Override
		public void renderLine() {
			if (!vdp.isDisplayOn()) return;
			Arrays.fill(lineBuffer, 0);
			if (vdp.getLine() < HEIGHT) {
				int offset = vdp.getLine() / 8;
				int pgt = vdp.getPatternGeneratorTableAddress() + (offset & 3) * 2
						+ ((vdp.getLine() / 4) & 1);
				for (int x = 0; x < 32; x++) {
					int offset0 = vdp.getScreenMapBaseAddress(x) + offset * 32;
					int ptrnOff = vram[offset0 | x] << 3;
					int is = vram[pgt + ptrnOff];

					int color = is >> 4;
					if (color > 0) {
						displayWindow.setColor(x * 8, vdp.getLine(), 4, getColor(color));
					} else {
						displayWindow.setColor(x * 8, vdp.getLine(), 4, getColor(vdp.getBackDropColor()));
					}
					color = is & 15;
					if (color > 0) {
						displayWindow.setColor(x * 8 + 4, vdp.getLine(), 4, getColor(color));
					} else {
						displayWindow.setColor(x * 8 + 4, vdp.getLine(), 4, getColor(vdp.getBackDropColor()));
					}
				}
				renderVerticalBorders();
				renderSprites();
			} else if (!smsHideBorders && !(vdp instanceof GGVDP)) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder()) {
					renderBlankLine(LINES_TOP_BORDER + vdp.getLine());
					colorsPointers = colorsPointersUnmodified;
				} else if (vdp.getLine() >= vdp.getScanlines() - LINES_TOP_BORDER) {
					renderBlankLine(vdp.getLine() - vdp.getScanlines() + LINES_TOP_BORDER);
					colorsPointers = colorsPointersUnmodified;
				}
			}
		}
	}

	class Mode3extRenderer extends TMSRenderer {

		@Override
		public void renderLine() {
			if (!vdp.isDisplayOn()) return;
			Arrays.fill(lineBuffer, 0);
			if (vdp.getLine() < HEIGHT) {
				int offset = vdp.getLine() / 8;
				int pgt = vdp.getPatternGeneratorTableAddress() + (offset / 8 * 256 * 8)
						+ (offset & 3) * 2 + ((vdp.getLine() / 4) & 1);
				for (int x = 0; x < 32; x++) {
					int offset0 = vdp.getScreenMapBaseAddress(x) + offset * 32;
					int ptrnOff = vram[offset0 | x] << 3;
					int is = vram[pgt + ptrnOff & vdp.getPatternGeneratorTableMask()];

					int color = is >> 4;
					if (color > 0) {
						displayWindow.setColor(x * 8, vdp.getLine(), 4, getColor(color));
					} else {
						displayWindow.setColor(x * 8, vdp.getLine(), 4, getColor(vdp.getBackDropColor()));
					}
					color = is & 15;
					if (color > 0) {
						displayWindow.setColor(x * 8 + 4, vdp.getLine(), 4, getColor(color));
					} else {
						displayWindow.setColor(x * 8 + 4, vdp.getLine(), 4, getColor(vdp.getBackDropColor()));
					}
				}
				renderVerticalBorders();
				renderSprites();
			} else if (!smsHideBorders && !(vdp instanceof GGVDP)) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder()) {
					renderBlankLine(LINES_TOP_BORDER + vdp.getLine());
					colorsPointers = colorsPointersUnmodified;
				} else if (vdp.getLine() >= vdp.getScanlines() - LINES_TOP_BORDER) {
					renderBlankLine(vdp.getLine() - vdp.getScanlines() + LINES_TOP_BORDER);
					colorsPointers = colorsPointersUnmodified;
				}
			}
		}
	}

	class ModeInvalidRenderer extends TMSRenderer {

		private final int columns;

		public ModeInvalidRenderer() {
			this(40);
		}

		protected ModeInvalidRenderer(int columns) {
			this.columns = columns;
		}

		@Override
		public void renderLine() {
			if (!vdp.isDisplayOn()) return;
			if (vdp.getLine() < HEIGHT) {
				int colorTable = vdp.getColorTableAddress();
				displayWindow.setColor(0, vdp.getLine(), 8,
						getColor(vdp.getBackDropColor(0, colorTable)));

				for (int x = 0; x < columns; x++) {
					// This draws 4 text-color pixels and 2 backdrop pixels per column. Color 0 is
					// shown as black.
					for (int j = 0; j < 4; j++) {
						int i = vdp.getTextColor(x, colorTable);
						if (i > 0) {
							displayWindow.setNextColor(getColor(i));
						} else {
							displayWindow.setNextColor(DisplayWindow.COLOR_BLACK);
						}
					}
					for (int j = 4; j < 6; j++) {
						int i = vdp.getBackDropColor(columns * 6 + x, colorTable);
						if (i > 0) {
							displayWindow.setNextColor(getColor(i));
						} else {
							displayWindow.setNextColor(DisplayWindow.COLOR_BLACK);
						}
					}
				}

				for (int x = 0; x < 8; x++) {
					displayWindow.setNextColor(getColor(vdp.getBackDropColor(columns * 6 + x, colorTable)));
				}
				renderVerticalBorders();
			} else if (!smsHideBorders && !(vdp instanceof GGVDP)) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder()) {
					renderBlankLine(LINES_TOP_BORDER + vdp.getLine());
					colorsPointers = colorsPointersUnmodified;
				} else if (vdp.getLine() >= vdp.getScanlines() - LINES_TOP_BORDER) {
					renderBlankLine(vdp.getLine() - vdp.getScanlines() + LINES_TOP_BORDER);
					colorsPointers = colorsPointersUnmodified;
				}
			}
		}
	}

	class ModeInvalidTextRenderer extends TMSRenderer {

		private final int columns;

		public ModeInvalidTextRenderer() {
			this(40);
		}

		protected ModeInvalidTextRenderer(int columns) {
			this.columns = columns;
		}

		@Override
		public void renderLine() {
			if (!vdp.isDisplayOn()) return;
			if (vdp.getLine() < HEIGHT) {
				int offset = vdp.getLine() / 8;
				int pgt = vdp.getPatternGeneratorTableAddress() + (vdp.getLine() & 7);
				int colorTable = vdp.getColorTableAddress();
				displayWindow.setColor(0, vdp.getLine(), 8,
						SMSDisplayWindow.this.getColor(vdp.isDisplayOn() ? 0 : vdp.getBackDropColor(0, colorTable), 8));

				for (int x = 0; x < columns; x++) {
					int offset0 = vdp.getScreenMapBaseAddress(x * 32 / columns) + offset * columns;
					int i = vram[offset0 + x] << 3;
					int is = vram[pgt + i];
					for (int j = 0; j < 6; j++) {
						int cc = ((is >> (j ^ 7)) & 1) != 0 ? vdp.getTextColor(x, colorTable)
								: vdp.getBackDropColor(columns * 6 + j, colorTable);
						if (cc > 0) {
							displayWindow.setNextColor(SMSDisplayWindow.this.getColor(cc, 8));
						} else {
							displayWindow.setNextColor(SMSDisplayWindow.this.getColor(
									vdp.isDisplayOn() ? 0 : vdp.getBackDropColor(columns * 6 + j, colorTable), 8));
						}
					}
				}

				for (int x = 0; x < 8; x++) {
					displayWindow
							.setNextColor(
									SMSDisplayWindow.this.getColor(vdp.isDisplayOn() ? 0 : vdp.getBackDropColor(0, colorTable), 8));
				}
				renderVerticalBorders();
			} else if (!smsHideBorders && !(vdp instanceof GGVDP)) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder()) {
					renderBlankLine(LINES_TOP_BORDER + vdp.getLine());
					colorsPointers = colorsPointersUnmodified;
				} else if (vdp.getLine() >= vdp.getScanlines() - LINES_TOP_BORDER) {
					renderBlankLine(vdp.getLine() - vdp.getScanlines() + LINES_TOP_BORDER);
					colorsPointers = colorsPointersUnmodified;
				}
			}
		}
	}

	private class Mode4Renderer implements Renderer {

		private final int ROWS;
		private final int HEIGHT;
		private final int LINES_TOP_BORDER;
		private final SMS2VDP vdp;

		/**
		 * Flag in the buffer to indicate it is part of a sprite pattern data.
		 */
		private static final int FLAG_SPRITE = 0x80;

		/**
		 * Similar to {@link #FLAG_SPRITE} but when it's a visible pixel i.e. non-transparent.
		 */
		private static final int FLAG_VISIBLE_PIXEL = 0x40;

		public Mode4Renderer(int mode4Rows) {
			vdp = (SMS2VDP) SMSDisplayWindow.this.vdp;
			ROWS = mode4Rows;
			HEIGHT = vdp.getScreenHeight();
			if (smsHideBorders || vdp instanceof GGVDP) {
				LINES_TOP_BORDER = 0;
				displayWindow.setHeight(HEIGHT);
			} else {
				LINES_TOP_BORDER = vdp.getLinesTopBorder();
				displayWindow.setBorders(13, LINES_TOP_BORDER);
			}

			if (vdp instanceof GGVDP) {
				GGVDP v = (GGVDP) vdp;
				int w, h, x = 0;
				w = 160;
				h = 144;
				if (v.isSMSmode() || (ggShowOffscreenArea & GG_SHOW_HORIZONTAL_OFFSCREEN_AREA) != 0) {
					w = 256;
					if ((ggShowOffscreenArea & GG_HIDE_LEFT_MOST_COLUMN) != 0) {
						x = 8;
					}
				}
				if (v.isSMSmode() || (ggShowOffscreenArea & GG_SHOW_VERTICAL_OFFSCREEN_AREA) != 0)
					h = HEIGHT;
				displayWindow.setViewport(x + (256 - w) / 2, (HEIGHT - h) / 2, w - x, h);
			}
			// A new Mode 4 renderer starts with no recorded CRAM writes.
			colorWrites[0] = -1;
		}

		@Override
		public void renderLine() {
			if (vdp.getLine() < HEIGHT) {
				// Rendering starts with the first slot's colors. renderBackgroundCharacter then
				// changes them per pixel.
				colors = colorsPointers[0];
				int scrollY = vdp.getVerticalScroll();
				int y = (vdp.getLine() + scrollY) / 8;
				int dx = vdp.getHorizontalScroll() & 7;
				int line = (vdp.getLine() + scrollY) & 7;
				// Coarse scroll is in columns. For example, a scroll of 10 gives dx 2 and offset
				// -1, so the first column comes from column 31.
				int offset = -vdp.getHorizontalScroll() / 8;

				// Pixels before the first scrolled column
				for (int x = 0; x < dx; x++) {
					// The first dx pixels are not covered by a background column. They show the
					// sprite pixel if there is one, or a value taken from sprite data.
					if ((lineBuffer[x] & FLAG_SPRITE) == 0x0) {
						displayWindow.setColor(x, vdp.getLine(), getLeftMostColumnPatternColor(x));
					} else {
						displayWindow.setColor(x, vdp.getLine(), getColor(lineBuffer[x] >> 8, 8));
					}
				}

				if (dx == 0) {
					// When dx is 0, the background columns start at pixel 0, so the write cursor
					// is set here. Otherwise the loop above has left it at dx.
					displayWindow.setCursor(0, vdp.getLine());
				}

				for (int x = 0; x < 24; x++) {
					// The name table wraps vertically at ROWS and horizontally at 32 columns.
					int addr = vdp.getScreenMapBaseAddress(x) + ((y % ROWS) * 64)
							| ((offset & 31) << 1);
					renderBackgroundCharacter(vram[addr | 1] << 8 | vram[addr], dx, line);
					dx += 8;
					offset++;
				}

				// The last 8 columns ignore the vertical scroll when it is inhibited
				if (vdp.isVertScrollInhibited()) {
					// The last 8 columns use the unscrolled line, so they stay fixed when vertical
					// scroll is inhibited.
					y = vdp.getLine() / 8;
					line = vdp.getLine() & 7;
				}

				for (int x = 24; x < 32; x++) {
					int addr = vdp.getScreenMapBaseAddress(x) + ((y % ROWS) * 64)
							| ((offset & 31) << 1);
					renderBackgroundCharacter(vram[addr | 1] << 8 | vram[addr], dx, line);
					dx += 8;
					offset++;
				}

				if (spriteToHighlight >= 0 && spriteCount > 0) {
					highlightSprite(spriteToHighlight);
				}

				if (!smsHideBorders && !(vdp instanceof GGVDP)) {
					// Render side borders using backdrop color
					y = LINES_TOP_BORDER + vdp.getLine();
					for (int x = 0; x < 15; x++) {
						colors = colorsPointers[(269 + x) / 2];
						displayWindow.setColorDirect(269 + x, y,
								getColor(vdp.getBackDropColor(269 + x), 8));
					}
					for (int x = 0; x < 13; x++) {
						colors = colorsPointers[x / 2];
						displayWindow.setColorDirect(x, y, getColor(vdp.getBackDropColor(x), 8));
					}
				}

				// A blanked left column is painted over the first 8 pixels with the backdrop color
				// after the background was drawn.
				if (vdp.isLeftColumnBlank()) {
					colors = colorsPointers[0];
					for (int x = 0; x < 8; x++) {
						displayWindow.setColor(x, vdp.getLine(),
								getColor(vdp.getBackDropColor(x), 8));
					}
				}

				// Per-slot colors end with the line. Later lines start from the shared buffer,
				// which already holds the latest colors.
				colorsPointers = colorsPointersUnmodified;
				colors = colorsPointers[colorsPointers.length - 1];

				// Each recorded CRAM write is shown as a dot in the written color at its position
				// on this line.
				if (emulateVDPconstraints) {
					if (smsHideBorders || vdp instanceof GGVDP) {
						for (int i = 0; colorWrites[i] >= 0; i += 2) {
							displayWindow.setColorDirect(colorWrites[i],
									vdp.getLine(), colorWrites[i + 1]);
						}

					} else {
						final int y0 = LINES_TOP_BORDER + vdp.getLine();
						for (int i = 0; colorWrites[i] >= 0; i += 2) {
							displayWindow.setColorDirect(colorWrites[i],
									y0, colorWrites[i + 1]);
						}
					}
				}

				return;
			} else if (!smsHideBorders && !(vdp instanceof GGVDP)) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder()) {
					// Lines of the bottom border follow the active area in the window.
					int scanline = LINES_TOP_BORDER + vdp.getLine();
					renderBlankLine(scanline);
					colorsPointers = colorsPointersUnmodified;

					if (emulateVDPconstraints) {
						for (int i = 0; colorWrites[i] >= 0; i += 2) {
							displayWindow.setColorDirect(colorWrites[i], scanline, colorWrites[i + 1]);
						}
					}
					return;
				} else if (vdp.getLine() >= vdp.getScanlines() - LINES_TOP_BORDER) {
					// The last lines of the frame are the top border. They are drawn before line
					// 0.
					int scanline = vdp.getLine() - vdp.getScanlines() + LINES_TOP_BORDER;
					renderBlankLine(scanline);
					colorsPointers = colorsPointersUnmodified;

					if (emulateVDPconstraints) {
						for (int i = 0; colorWrites[i] >= 0; i += 2) {
							displayWindow.setColorDirect(colorWrites[i], scanline, colorWrites[i + 1]);
						}
					}
					return;
				}
			}
		}

		private void highlightSprite(int spriteToHighlight) {
			boolean largeSprites = vdp.isLargeSpritesEnabled();
			boolean doubledSprites = vdp.isDoubledSpritesEnabled();
			// The Mode 4 Y byte is one less than the first line of the sprite, which is why 1 is
			// added.
			int y = vram[vdp.getSpriteAttributeTableAddress(spriteToHighlight) | spriteToHighlight] + 1;
			int x = vram[vdp.getSpriteAttributeTableAddress(spriteToHighlight) | 0x80
					| (spriteToHighlight << 1)] - (vdp.isSpriteShiftEnabled() ? 8 : 0);

			int py = (vdp.getLine() - y) & 0xff;
			if (doubledSprites) {
				py /= 2;
			}

			// The cursor is erased on every line, so the outline is redrawn by the lines that
			// cross the sprite.
			displayWindow.eraseSelectionCursor();
			int max = largeSprites ? 15 : 7;
			if (py < 0 || py > max) {
				return;
			}
			int s = doubledSprites ? 2 : 1;
			if (py != 0 && py != max) {
				displayWindow.setColor(x, vdp.getLine(), DisplayWindow.COLOR_WHITE);
				displayWindow.setColor(x + 8 * s - 1, vdp.getLine(), DisplayWindow.COLOR_WHITE);
			} else {
				displayWindow.setColor(x, vdp.getLine(), 8 * s, DisplayWindow.COLOR_WHITE);
			}
		}

		/**
		 * Renders a blank line using the backdrop color, with the colors that apply to each two pixel
		 * slot.
		 *
		 * @param y
		 *          vertical position of the line.
		 */
		private void renderBlankLine(int y) {
			int w = smsHideBorders ? 269 : 284;
			int x = 0;
			for (int k = 0; k < colorsPointers.length && x < w; k++) {
				colors = colorsPointers[k];
				for (int j = 0; j < 2 && x < w; j++, x++) {
					if (smsHideBorders && x >= 13) {
						displayWindow.setColorDirect(x - 13, y,
								getColor(vdp.getBackDropColor(x), 8));
					} else {
						displayWindow.setColorDirect(x, y, getColor(vdp.getBackDropColor(x), 8));
					}
				}
			}
			colors = colorsPointers[colorsPointers.length - 1];
		}

		/**
		 * Collects the sprites that are visible on the current line and sets the overflow flag when
		 * there are more than fit in the sprite buffer.
		 */
		private void parseSpriteAttributeTable() {
			boolean largeSprites = vdp.isLargeSpritesEnabled();
			int scanline = vdp.getLine();
			spriteCount = 0;

			for (int k = 0; k < 64; k++) {
				// Uses the previous sprite table address when scanning for the next line.
				int y = vram[vdp.getPrevSpriteAttributeTableAddress(k) | k];
				// VPOS from 240 on is above the screen
				if (y >= 240) {
					y -= 256;
				}
				// A Y of 208 ends the list on a 192-line screen. For taller screens the test uses
				// HEIGHT + 16 instead.
				if (y == HEIGHT + 16) {
					break;
				}
				int py = (scanline - (y + 1)) & 0xff;

				if (vdp.isDoubledSpritesEnabled()) {
					py /= 2;
				}

				if ((largeSprites && (py >= 0 && py < 16)) || (!largeSprites && (py >= 0 && py < 8))) {
					if (spriteCount < spriteBuffer.length) {
						spriteBuffer[spriteCount++] = k;
					} else {
						// For sprites below 14 the overflow value is (k + 1) / 2, and from 14 on
						// it is k / 2. For example, k = 9 gives 5 and k = 20 gives 10.
						if (k < 14) {
							vdp.setSpriteOverflowFlag((k + 1) >> 1);
							return;
						}
						vdp.setSpriteOverflowFlag(k >> 1);
						return;
					}
				}
			}
		}

		/**
		 * Renders a background 8x1 pixel character pattern.
		 *
		 * @param pt0
		 *          name table entry of the character.
		 * @param x
		 *          screen position of the first pixel.
		 * @param pl
		 *          pattern line to render (0-7).
		 */
		private void renderBackgroundCharacter(int pt0, int x, int pl) {
			boolean priority = (pt0 & 0x1000) != 0;
			int colorTable = (pt0 & 0x800) >> 8;
			// Bits 9 and 10 (flips) stay in the index, so the reversed and unmirrored cached
			// variants are picked.
			int offset = (pt0 & 0x7FF) << 3 | pl;

			// This will indicate how many pixels are going to be written right now
			int r = Math.min(8, 256 - x);
			// The character is treated as displayed only when both points, 8 and 11 pixels to the
			// left, report the display on.
			boolean isDisplayOn = vdp.isDisplayOn(x - 8) && vdp.isDisplayOn(x - (8 + 3));

			// Render background pattern
			updatePattern(offset);
			int[] pattern = patternData[offset];
			if (!isDisplayOn) {
				for (int dx = 0; dx < r; dx++, x++) {
					// The 13 accounts for the left border, so the color slot matches the window
					// position. For example, x = 255 uses slot 134.
					colors = colorsPointers[(x + 13) / 2];
					if (vdp.isDisplayOn(x)) {
						displayWindow.setNextColor(getColor(0, 0));
					} else {
						displayWindow.setNextColor(getColor(vdp.getBackDropColor(x), 8));
					}
				}
			} else {
				for (int dx = 0; dx < r; dx++, x++) {
					colors = colorsPointers[(x + 13) / 2];
					if (!vdp.isDisplayOn(x)) {
						displayWindow.setNextColor(getColor(vdp.getBackDropColor(x), 8));
					} else if (((lineBuffer[x] & FLAG_SPRITE) != 0
							&& (!priority || pattern[dx] <= 0))) {
						displayWindow.setNextColor(getColor(lineBuffer[x] >> 8, 8));
					} else {
						displayWindow.setNextColor(getColor(pattern[dx], colorTable));
					}
				}
			}
		}

		/**
		 * The color of a pixel in the area before the first scrolled column.
		 *
		 * @param x
		 *          position x of a pixel.
		 *
		 * @return a color taken from sprite data.
		 */
		private int getLeftMostColumnPatternColor(int x) {
			int k = 0;
			if (spriteCount <= 0) {
				// With no sprites on the line, this scans up to sprite 62 for the first Y of 0xD0.
				while (k + 1 < 63) {
					if (vram[vdp.getSpriteAttributeTableAddress(k) + k] == 0xD0) {
						break;
					}
					k++;
				}
				// Round up to the next even sprite number
				k = (k + 1) & 0x3E;
			}
			int y = vram[vdp.getSpriteAttributeTableAddress(k) | 0x80 | (k << 1)];
			int p = vram[vdp.getSpriteAttributeTableAddress(k) | 0x80 | (k << 1) | 1];
			int flag =
				vram[vdp.getSpritePatternAddress() | p << 5 | ((vdp.getLine() - y) & 7) << 2 | 1];
			int s;
			// Bit 1 of the fetched byte reverses the bit order used for the column.
			if ((flag & 2) != 0) {
				s = x + 1;
			} else {
				s = 6 - x;
			}
			int c = (vram[vdp.getSpriteAttributeTableAddress(k) + 12] >> s) & 1
					| (((vram[vdp.getSpriteAttributeTableAddress(k) + 13] >> s) & 1) << 1)
					| (((vram[vdp.getSpriteAttributeTableAddress(k) + 14] >> s) & 1) << 2)
					| (((vram[vdp.getSpriteAttributeTableAddress(k) + 15] >> s) & 1) << 3);

			// Bit 3 of the same byte (0 or 8) picks the palette.
			return getColor(c, flag & 0x8);
		}

		@Override
		public void prepareSprites() {
			parseSpriteAttributeTable();
			if (!vdp.isDisplayOn()) return;
			// On line 0, this exact set of attribute values raises the collision flag at x 0x7C
			// before the sprites are processed.
			if (vdp.getLine() == 0
					&& vram[vdp.getSpriteAttributeTableAddress(0)] == 0xF0
					&& vram[vdp.getSpriteAttributeTableAddress(0) | 1] == 0xF0
					&& vram[vdp.getSpriteAttributeTableAddress(0) | 2] == 0xD0
					&& vram[vdp.getSpriteAttributeTableAddress(0) | 0x80] == 0x7C
					&& vram[vdp.getSpriteAttributeTableAddress(0) | 0x80 | 2] == 0x7C
					&& vram[vdp.getSpriteAttributeTableAddress(0) | 0x80 | 1] == 0x41
					&& vram[vdp.getSpriteAttributeTableAddress(0) | 0x80 | 2 | 1] == 0x41) {
				vdp.setSpriteCollisionX(0x7C);
			}
			boolean largeSpritesEnabled = vdp.isLargeSpritesEnabled();
			// The loop runs from the last buffered sprite to the first. The lineBuffer checks then
			// let lower numbers replace higher ones.
			for (int i = spriteCount - 1; i >= 0; i--) {
				int k = spriteBuffer[i];
				int y = vram[vdp.getSpriteAttributeTableAddress(k) | k] + 1;
				int dx = vram[vdp.getSpriteAttributeTableAddress(k) | 0x80 | (k << 1)] - (vdp.isSpriteShiftEnabled() ? 8 : 0);
				int p = vram[vdp.getSpriteAttributeTableAddress(k) | 0x80 | (k << 1) | 1];
				int py = (vdp.getLine() - y) & 0xff;

				if (vdp.isDoubledSpritesEnabled()) {
					py /= 2;
				}

				largeSprites[k] = largeSpritesEnabled;
				if (largeSpritesEnabled) {
					if (py >= 0 && py < 8) {
						// Large sprites use the even pattern for lines 0 to 7 and the next odd
						// pattern for lines 8 to 15.
						prepareSpriteCharacter(k, p & 0xFE, dx, py);
					} else if (py >= 8 && py < 16) {
						prepareSpriteCharacter(k, p | 1, dx, py);
					}
				} else {
					prepareSpriteCharacter(k, p, dx, py);
				}
			}
		}

		private void prepareSpriteCharacter(int k, int p, int dx, int py) {
			// The sprite base in tiles is combined with p by OR, then shifted to a pattern line
			// index. For example, base 0x2000 and p = 3 line 2 gives (256 | 3) << 3 | 2.
			int offset = ((vdp.getSpritePatternAddress() >> 5) | p) << 3 | py;

			// Make sure pattern is ready before using it.
			updatePattern(offset);
			int[] pattern = patternData[offset];

			if (!vdp.isDoubledSpritesEnabled()) {
				int r = Math.min(8, 256 - dx);
				// Pixels left of the screen are skipped by starting at -dx. r cuts off pixels past
				// 255.
				for (int x = dx < 0 ? -dx : 0; x < r; x++) {
					if (pattern[x] > 0) {
						// lineBuffer layout: bits 0-5 are the sprite number, 0x40 a visible pixel,
						// 0x80 a sprite pixel, and from bit 8 the color index.
						if ((lineBuffer[dx + x] & FLAG_SPRITE) != 0) {
							// Collision: another sprite already has a visible pixel here
							if ((lineBuffer[dx + x] & FLAG_VISIBLE_PIXEL) != 0) {
								vdp.setSpriteCollisionX(dx + x);
							}

							// Lower sprite numbers have priority
							if ((lineBuffer[dx + x] & 0x3F) > k) {
								lineBuffer[dx + x] = pattern[x] << 8 | FLAG_SPRITE | FLAG_VISIBLE_PIXEL | k;
							}
						} else if ((lineBuffer[dx + x] & FLAG_VISIBLE_PIXEL) == 0) {
							lineBuffer[dx + x] = pattern[x] << 8 | FLAG_SPRITE | FLAG_VISIBLE_PIXEL | k;
						} else {
							// A visible pixel without the sprite flag is only marked as a sprite
							// pixel. Its color and sprite number are kept.
							lineBuffer[dx + x] |= FLAG_SPRITE;
						}
					}
				}
			} else {
				// Doubled sprites cover twice the width, so only (256 - dx) / 2 pattern pixels
				// fit. For example, dx = 248 allows 4.
				int r = Math.min(8, (256 - dx) / 2);
				for (int x = dx < 0 ? -dx : 0; x < r; x++) {
					if (pattern[x] > 0) {
						// Each pattern pixel covers two screen pixels
						if ((lineBuffer[dx + x * 2 + 1] & FLAG_SPRITE) != 0) {
							if ((lineBuffer[dx + x * 2 + 1] & FLAG_VISIBLE_PIXEL) != 0) {
								vdp.setSpriteCollisionX(dx + x * 2 + 1);
							}
							// Lower sprite numbers have priority
							if ((lineBuffer[dx + x * 2 + 1] & 0x3F) > k) {
								lineBuffer[dx + x * 2 + 1] = pattern[x] << 8 | FLAG_SPRITE | FLAG_VISIBLE_PIXEL | k;
							}
						} else if ((lineBuffer[dx + x * 2 + 1] & FLAG_VISIBLE_PIXEL) == 0) {
							lineBuffer[dx + x * 2 + 1] = pattern[x] << 8 | FLAG_SPRITE | FLAG_VISIBLE_PIXEL | k;
						} else {
							lineBuffer[dx + x * 2 + 1] |= FLAG_SPRITE;
						}

						if ((lineBuffer[dx + x * 2] & FLAG_SPRITE) != 0) {
							// Collision: another sprite already has a visible pixel here
							if ((lineBuffer[dx + x * 2] & FLAG_VISIBLE_PIXEL) != 0) {
								vdp.setSpriteCollisionX(dx + x * 2);
							}

							// Lower sprite numbers have priority
							if ((lineBuffer[dx + x * 2] & 0x3F) > k) {
								lineBuffer[dx + x * 2] = pattern[x] << 8 | FLAG_SPRITE | FLAG_VISIBLE_PIXEL | k;
							}
						} else if ((lineBuffer[dx + x * 2] & FLAG_VISIBLE_PIXEL) == 0) {
							lineBuffer[dx + x * 2] = pattern[x] << 8 | FLAG_SPRITE | FLAG_VISIBLE_PIXEL | k;
						} else {
							lineBuffer[dx + x * 2] |= FLAG_SPRITE;
						}
					}
				}
			}
		}
	}
}
