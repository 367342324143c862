/*
 * Extends SMSDisplayWindow with a renderer for 80-column tilemaps and a color table whose entries
 * palette writes can override. setMode picks that renderer for mode 0x9, ignores other modes that
 * have bit 0x08 set, and otherwise resizes the window before deferring to the parent. The tilemap
 * inspection methods read the 80-column map straight out of VRAM.
 */
package output;

import java.awt.Dimension;
import java.util.Arrays;

import platform.DisplayWindow;

public class MSXDisplayWindow extends SMSDisplayWindow {

	private static final int[] TMS_COLORS = new int[] {
			DisplayWindow.toPlatformColor(0x00, 0x00, 0x00), DisplayWindow.toPlatformColor(0x00, 0x00, 0x00),
			DisplayWindow.toPlatformColor(0x21, 0xc8, 0x42), DisplayWindow.toPlatformColor(0x5e, 0xdc, 0x78),
			DisplayWindow.toPlatformColor(0x54, 0x55, 0xed), DisplayWindow.toPlatformColor(0x7d, 0x76, 0xfc),
			DisplayWindow.toPlatformColor(0xd4, 0x52, 0x4d), DisplayWindow.toPlatformColor(0x42, 0xeb, 0xf5),
			DisplayWindow.toPlatformColor(0xfc, 0x55, 0x54), DisplayWindow.toPlatformColor(0xff, 0x79, 0x78),
			DisplayWindow.toPlatformColor(0xd4, 0xc1, 0x54), DisplayWindow.toPlatformColor(0xe6, 0xce, 0x80),
			DisplayWindow.toPlatformColor(0x21, 0xb0, 0x3b), DisplayWindow.toPlatformColor(0xc9, 0x5b, 0xba),
			DisplayWindow.toPlatformColor(0xcc, 0xcc, 0xcc), DisplayWindow.toPlatformColor(0xff, 0xff, 0xff), };

	/**
	 * -1 marks an entry with no override, in which case getTmsColor falls back to TMS_COLORS.
	 */
	private int[] paletteOverride = new int[TMS_COLORS.length];
	private boolean hideBorders = false;

	public MSXDisplayWindow(DisplayWindow displayWindow) {
		super(displayWindow, 0, false, false);
		Arrays.fill(paletteOverride, -1);
	}

	@Override
	public Dimension getTilemapDimension(boolean wide) {
		// With the wide renderer the width is 480, or 559 in wide form. In wide form the height
		// also grows by one per 8 lines after the first, so 192 lines become 192 + 23 = 215.
		if (renderer instanceof Mode1wideRenderer)
			return new Dimension(wide ? 512 + 47 : 480, wide ? vdp
					.getScreenHeight()
					+ (vdp.getScreenHeight() - 1) / 8 : vdp.getScreenHeight());
		else
			return super.getTilemapDimension(wide);
	}

	@Override
	public boolean isDisplayOn(int index) {
		// Indices past 1023 are clamped, so they read entry 1023; getHorizontalScroll does the
		// same.
		return super.isDisplayOn(Math.min(1023, index));
	}

	@Override
	public int getHorizontalScroll(int index) {
		return super.getHorizontalScroll(Math.min(1023, index));
	}

	@Override
	public int[] getTilemapData(int index) {
		if (renderer instanceof Mode1wideRenderer) {
			int[] vram = vdp.getVRAM();
			int[] tilemap = new int[80 * 24];
			// A negative index selects the current screen map. Otherwise the index picks a
			// 2048-entry block counted down from the top, so index 0 gives 7 << 11 = 0x3800 and
			// index 7 gives 0.
			int vramOffset = index < 0 ? vdp.getScreenMapBaseAddress(0)
					: ((index ^ 7) << 11);
			// Copies 80 * 24 = 1920 entries, or fewer if VRAM ends first, in which case the rest
			// stays zero.
			System.arraycopy(vram, vramOffset, tilemap, 0,
					Math.min(vram.length - vramOffset, tilemap.length));
			return tilemap;
		} else {
			return super.getTilemapData(index);
		}
	}

	@Override
	public void setMode(int mode) {
		// Side borders total 28 pixels unless they are hidden.
		int sideBorders = hideBorders ? 0 : 14 * 2;
		if ((mode & 0x08) != 0) {
			switch (mode) {
			case 0x8:
			case 0xa:
			case 0xb:
			case 0xc:
			case 0xd:
			case 0xe:
			case 0xf:
				// These modes leave the renderer and the window dimensions as they were.
				return;
			case 0x9:
				renderer = new Mode1wideRenderer();
				// Double width plus borders gives 540, the same width renderBlankLine fills.
				displayWindow.setDimensions(256 * 2 + sideBorders, vdp
						.getScreenHeight()
						+ vdp.getLinesTopBorder() + vdp.getLinesBottomBorder());
				spriteBuffer = new int[0];
				return;
			}
		}

		displayWindow.setDimensions(256 + sideBorders, vdp.getScreenHeight()
				+ vdp.getLinesTopBorder() + vdp.getLinesBottomBorder());
		super.setMode(mode);
	}

	@Override
	public String getModeName() {
		if (renderer instanceof Mode1wideRenderer)
			return "M1-80";
		else
			return super.getModeName();
	}

	@Override
	public void updateColor(int index) {
		updateColor(index, 0, true);
	}

	@Override
	public void updateColor(int index, int palette, boolean redraw) {
		// Each CRAM entry gives three 3-bit components, taken from bits 4-6, 8-10 and 0-2 in
		// argument order, each scaled to 0-255. For example, 7 gives 255 and 3 gives 109.
		int color = vdp.getCRAM()[index];

		paletteOverride[index] = DisplayWindow.toPlatformColor((color >> 4 & 0x7) * 255 / 7,
				(color >> 8 & 0x7) * 255 / 7, (color & 0x7) * 255 / 7);
	}

	@Override
	protected int getTmsColor(int index) {
		int override = paletteOverride[index];
		return override < 0 ? TMS_COLORS[index] : override;
	}

	@Override
	public int getColor(int index) {
		return vdp.getColor(index);
	}

	class Mode1wideRenderer extends Mode1Renderer {

		public Mode1wideRenderer() {
			super(80);
		}

		@Override
		protected void renderBlankLine(int line) {
			// The line is 540 pixels wide with borders and 512 without.
			int width = hideBorders ? 512 : 540;
			displayWindow.setColorDirect(0, line, width, getColor(vdp
					.getBackDropColor()));
		}

		@Override
		protected void renderVerticalBorders() {
			int color = getColor(vdp.getBackDropColor());

			// Sixteen backdrop pixels are pushed through setNextColor before the border spans are
			// filled.
			for (int k = 0; k < 16; k++)
				displayWindow.setNextColor(color);

			if (!hideBorders) {
				int line = LINES_TOP_BORDER + vdp.getLine();
				// With borders shown, x 525 to 539 and x 0 to 12 are filled on the current line,
				// so the right span ends at the 540-pixel width.
				displayWindow.setColorDirect(525, line, 15,
						color);
				displayWindow.setColorDirect(0, line, 13, color);
			}
		}
	}

}
