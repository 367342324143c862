package output;

import components.video.GBLCDController;

import java.awt.Dimension;
import java.util.Arrays;

import platform.DisplayWindow;
import platform.viewers.ViewerWindow;

/**
 * Display for the Game Boy and Game Boy Color LCD controller. It draws each line when the
 * controller leaves mode 3, using the register values the controller latched for the line, and
 * presents the frame after the last visible line. It also draws the tiles, tile maps, sprites and
 * palettes for the viewers.
 * <p>
 * On a Game Boy Color (an LCD controller with 16 KB of VRAM) a non-zero getMode() means CGB mode:
 * the tile map attributes in VRAM bank 1 are used and the colours come from getBGP(slot, palette)
 * and getOBP(palette), each four 15-bit colours packed 16 bits apart, colour 0 lowest. With
 * getMode() 0 (DMG mode) the shades of BGP, OBP0 and OBP1 select colours of CGB palettes 0 and 1.
 */
public class GBDisplayWindow
		implements PaletteRenderer, TilesetRenderer, TilemapRenderer, SpriteRenderer {

	public static final int WIDTH = 160;
	public static final int HEIGHT = 144;

	/**
	 * The shades used when no colour scheme is chosen, lightest first.
	 */
	private static final int[] DEFAULT_DMG_COLORS = { 0xffffff, 0xb6b6b6, 0x676767, 0x000000 };

	private static final String[] DMG_PALETTE_NAMES = { "BGP", "OBP0", "OBP1" };
	private static final String[] CGB_PALETTE_NAMES = { "BG 0", "BG 1", "BG 2", "BG 3", "BG 4",
			"BG 5", "BG 6", "BG 7", "OBJ 0", "OBJ 1", "OBJ 2", "OBJ 3", "OBJ 4", "OBJ 5", "OBJ 6",
			"OBJ 7" };

	/**
	 * Index 0 uses the map LCDC selects for the background.
	 */
	private static final String[] BASE_ADDRESS_NAMES = { "Auto", "9800", "9C00" };

	/**
	 * Tiles per VRAM bank.
	 */
	private static final int TILES = 384;

	/**
	 * Shared by all instances.
	 */
	private static int[] dmgColors = DEFAULT_DMG_COLORS;

	/**
	 * Platform colour of each 15-bit Game Boy Color colour, after colour correction.
	 */
	private static final int[] cgbColors = new int[0x8000];

	static {
		// Fills the table without correction before any instance draws.
		setCgbColorCorrection(null);
	}

	private final DisplayWindow displayWindow;
	private GBLCDController lcd;

	/**
	 * Colour index (0-3) of each pixel of each tile row, 8 per row. Row r holds the two bytes at
	 * VRAM address r * 2, so bank 1 starts at row 0x1000.
	 */
	private final int[] tileRows = new int[0x2000 << 3];
	/**
	 * Every row starts dirty because tileRows holds zeros, not VRAM.
	 */
	private final boolean[] tileRowDirty = new boolean[0x2000];

	/**
	 * The line of the window tile map the window draws next.
	 */
	private int windowLine;

	private final int[] spriteColor = new int[WIDTH];
	private final int[] spriteAttributes = new int[WIDTH];
	private final int[] spriteX = new int[WIDTH];

	public GBDisplayWindow(DisplayWindow displayWindow) {
		this.displayWindow = displayWindow;
		Arrays.fill(tileRowDirty, true);
	}

	/**
	 * Sets the four shades of the Game Boy, lightest first, as 0xRRGGBB values, or null for the
	 * default grey scale.
	 */
	public static void setDmgColors(int[] colors) {
		// The array is cloned, so later changes to the caller's array do not alter the shades. Any
		// length other than 4 falls back to the defaults.
		dmgColors = colors != null && colors.length == 4 ? colors.clone() : DEFAULT_DMG_COLORS;
	}

	/**
	 * Sets the colour correction of the Game Boy Color: a 3x3 matrix, row by row, that mixes the
	 * red, green and blue of a colour into its red, green and blue. Each row is divided by its sum,
	 * so white stays white. A row that sums to 0 (or null or too few values) leaves its component
	 * unchanged.
	 */
	public static void setCgbColorCorrection(int[] matrix) {
		for (int color = 0; color < cgbColors.length; color++) {
			int[] rgb = { color & 0x1f, color >> 5 & 0x1f, color >> 10 & 0x1f };
			int[] out = new int[3];
			for (int i = 0; i < 3; i++) {
				int sum = 0;
				int mixed = 0;
				for (int j = 0; j < 3 && matrix != null && matrix.length >= 9; j++) {
					sum += matrix[i * 3 + j];
					mixed += matrix[i * 3 + j] * rgb[j];
				}
				// Scales 0-31 to 0-255, truncating: 31 gives 255 and 16 gives 131.
				out[i] = (sum != 0 ? mixed / sum : rgb[i]) * 255 / 31;
			}
			cgbColors[color] = DisplayWindow.toPlatformColor(out[0], out[1], out[2]);
		}
	}

	public void setLCD(GBLCDController lcd) {
		this.lcd = lcd;
		displayWindow.init(WIDTH, HEIGHT);
		// A new controller has other VRAM, so every cached row is stale.
		Arrays.fill(tileRowDirty, true);
	}

	/**
	 * Marks a tile row as changed: the two bytes at VRAM address index * 2.
	 */
	public void makeTileDirty(int index) {
		// Masking wraps the index into the two banks.
		tileRowDirty[index & 0x1fff] = true;
	}

	/**
	 * Draws the line the LCD controller is on (called as it leaves mode 3) and presents the frame
	 * after the last visible line.
	 */
	public void drawCurrentLine() {
		int line = lcd.getRegLY();
		if (line >= HEIGHT) {
			return;
		}
		if (line == 0) {
			windowLine = 0;
		}
		// That frame shows lines of the blank colour.
		if (lcd.isFirstFrame()) {
			// the first frame after the LCD is switched on is not shown
			displayWindow.setColor(0, line, WIDTH, getBlankColor());
		} else if (!displayWindow.shouldSkipFrame()) {
			renderLine(line);
		} else if (isWindowOnLine()) {
			windowLine++;
		}
		if (line == HEIGHT - 1) {
			displayWindow.renderFrame(true);
		}
	}

	/**
	 * Presents the frame as it is; VRAM may have been replaced as a whole (a state was loaded), so
	 * the tile rows are read again.
	 */
	public void renderFrame() {
		Arrays.fill(tileRowDirty, true);
		displayWindow.renderFrame(true);
	}

	/**
	 * Shows the blank screen of a switched off LCD.
	 */
	public void renderBlankScreen() {
		displayWindow.fill(getBlankColor());
		displayWindow.renderFrame(true);
	}

	/**
	 * Shows the screen of a stopped Game Boy, which is blank as well.
	 */
	public void renderStopScreen() {
		renderBlankScreen();
	}

	/**
	 * Makes sure the next frame presented is shown and not skipped.
	 */
	public void avoidFrameSkip() {
		while (displayWindow.shouldSkipFrame()) {
			displayWindow.renderFrame(false);
		}
	}

	private int getBlankColor() {
		return isCgb() ? DisplayWindow.COLOR_WHITE : dmgColors[0];
	}

	private boolean isCgb() {
		// More than 8 KB of VRAM means a Game Boy Color.
		return lcd != null && lcd.getVRAM().length > 0x2000;
	}

	private boolean isCgbMode() {
		return isCgb() && lcd.getMode() != 0;
	}

	private boolean isWindowOnLine() {
		// WX up to 166 puts the window's left edge on screen (WX - 7 <= 159). In DMG mode, LCDC
		// bit 0 off hides the window as well.
		return lcd.isWySatisfied() && lcd.isWindowDisplayEnabled(0) && lcd.getRegWX() <= 166
				&& (isCgbMode() || lcd.isBGDisplayEnabled(0));
	}

	/**
	 * Returns the colour index of a pixel of a tile row, reading the row from VRAM again if it
	 * changed.
	 */
	private int getTileRowPixel(int row, int pixel) {
		row &= 0x1fff;
		if (tileRowDirty[row]) {
			tileRowDirty[row] = false;
			int[] vram = lcd.getVRAM();
			int address = row << 1;
			// Rows beyond the VRAM read as colour 0, for example bank 1 on a Game Boy.
			int low = address + 1 < vram.length ? vram[address] : 0;
			int high = address + 1 < vram.length ? vram[address + 1] : 0;
			for (int x = 0; x < 8; x++) {
				// Bit 7 is the leftmost pixel, and the low byte gives bit 0 of the colour. Low
				// 0x80 with high 0x80 makes pixel 0 colour 3.
				tileRows[row << 3 | x] = (low >> (7 - x) & 1) | (high >> (7 - x) & 1) << 1;
			}
		}
		return tileRows[row << 3 | pixel];
	}

	/**
	 * Returns the first tile row of a background tile number, with the tile data area LCDC selects
	 * (dataAddress 0 for 8000-8FFF, 0x800 for 8800-97FF with signed numbers).
	 */
	private static int getBackgroundTileRow(int tileNumber, int dataAddress) {
		// A tile is 16 bytes and a row 2. In signed mode, tile 0x00 gives byte 0x1000 (row 0x800)
		// and tile 0x80 gives byte 0x800 (row 0x400).
		return (dataAddress == 0 ? tileNumber << 4 : 0x800 + ((tileNumber ^ 0x80) << 4)) >> 1;
	}

	private static int getCgbColor(long palette, int index) {
		// Colour 2 lies in bits 32-46.
		return cgbColors[(int) (palette >> (index << 4)) & 0x7fff];
	}

	private static int getShade(int palette, int index) {
		// Two bits per colour index: BGP 0xE4 maps index 1 to shade 1.
		return palette >> (index << 1) & 3;
	}

	private void renderLine(int line) {
		int[] vram = lcd.getVRAM();
		int[] oam = lcd.getOAM();
		boolean cgb = isCgb();
		boolean cgbMode = isCgbMode();
		int scxLow = lcd.getSCXlow();
		boolean window = isWindowOnLine();
		int windowX = lcd.getRegWX() - 7;

		// sprites: the pixel of the sprite that wins at each x, found in the order of OAM
		Arrays.fill(spriteColor, 0);
		if (lcd.isOBJDisplayEnabled()) {
			int height = lcd.getOBJHeight();
			boolean xPriority = lcd.isOBJxBasedPriority();
			for (int i = 0; i < lcd.getSpriteCount(); i++) {
				int entry = lcd.getSpriteBufferIndex(i) << 2;
				int x = lcd.getSpriteBufferX(i);
				// The row within the sprite. OAM Y is 16 above the sprite's top line.
				int y = line - (lcd.getSpriteBufferY(i) - 16);
				int tile = oam[entry | 2];
				int attributes = oam[entry | 3];
				if ((attributes & 0x40) != 0) {
					y = height - 1 - y;
				}
				if (height == 16) {
					// 8x16 sprites ignore tile bit 0. Rows 8-15 run on into the odd tile that
					// follows.
					tile &= 0xfe;
				}
				// Bank 1 (0x1000 rows on) is used only in CGB mode.
				int row = (tile << 3) + y + (cgbMode && (attributes & 0x08) != 0 ? 0x1000 : 0);
				for (int k = 0; k < 8; k++) {
					int dx = x - 8 + k;
					if (dx < 0 || dx >= WIDTH) {
						continue;
					}
					int color = getTileRowPixel(row, (attributes & 0x20) != 0 ? 7 - k : k);
					// a sprite further left wins where priority goes by x, else the first in OAM
					if (color == 0 || spriteColor[dx] != 0 && !(xPriority && x < spriteX[dx])) {
						continue;
					}
					spriteColor[dx] = color;
					spriteAttributes[dx] = attributes;
					spriteX[dx] = x;
				}
			}
		}

		displayWindow.setCursor(0, line);
		boolean windowDrawn = false;
		for (int x = 0; x < WIDTH; x++) {
			// The 8-pixel fetch column, which selects the per-column register values. With scxLow
			// 3, x 5 is slot 1.
			int slot = Math.min((x + scxLow) >> 3, 21);
			int color = 0;
			int attributes = 0;
			// In CGB mode the background is always drawn.
			if (cgbMode || lcd.isBGDisplayEnabled(x)) {
				int mapAddress;
				int y;
				int px;
				if (window && x >= windowX && lcd.isWindowDisplayEnabled(slot)) {
					windowDrawn = true;
					int wx = x - windowX;
					// 32 entries per map row.
					mapAddress = lcd.getWindowTileMapDisplayAddress(slot) + (windowLine >> 3 << 5)
							+ (wx >> 3);
					y = windowLine & 7;
					px = wx & 7;
				} else {
					// The background wraps at 256 lines and at 32 tiles across.
					int bgY = line + lcd.getSCY(slot) & 0xff;
					mapAddress = lcd.getBGTileMapDisplayAddress(slot) + (bgY >> 3 << 5)
							+ ((lcd.getSCX(slot) >> 3) + slot & 31);
					y = bgY & 7;
					px = x + scxLow & 7;
				}
				if (cgbMode) {
					// The attributes sit at the same offset in bank 1.
					attributes = vram[0x2000 | mapAddress];
				}
				if ((attributes & 0x40) != 0) {
					y = 7 - y;
				}
				if ((attributes & 0x20) != 0) {
					px = 7 - px;
				}
				int row = getBackgroundTileRow(vram[mapAddress], lcd.getBGandWindowDataAddress(slot))
						+ y + ((attributes & 0x08) << 9);
				color = getTileRowPixel(row, px);
			}

			int sprite = spriteColor[x];
			// A sprite shows over background colour 0, when neither it (OAM bit 7) nor the map
			// entry (bit 7) asks for background priority, or when the CGB override applies.
			if (sprite != 0 && (color == 0 || cgbMode && lcd.isBGPriorityOverride(x)
					|| (spriteAttributes[x] & 0x80) == 0 && (attributes & 0x80) == 0)) {
				int spriteAttribute = spriteAttributes[x];
				if (cgbMode) {
					displayWindow.setNextColor(getCgbColor(lcd.getOBP(spriteAttribute & 7), sprite));
				} else {
					int obp = (spriteAttribute & 0x10) != 0 ? lcd.getRegOBP1() : lcd.getRegOBP0();
					int shade = getShade(obp, sprite);
					// In DMG mode on a Game Boy Color, the OBP0/OBP1 shade picks a colour of CGB
					// object palette 0 or 1.
					displayWindow.setNextColor(cgb ? getCgbColor(lcd.getOBP(spriteAttribute >> 4 & 1), shade)
							: dmgColors[shade]);
				}
			} else if (cgbMode) {
				displayWindow.setNextColor(getCgbColor(lcd.getBGP(x, attributes & 7), color));
			} else {
				int shade = getShade(lcd.getRegBGP(x), color);
				// In DMG mode on a Game Boy Color, the BGP shade picks a colour of CGB background
				// palette 0.
				displayWindow.setNextColor(cgb ? getCgbColor(lcd.getBGP(x, 0), shade) : dmgColors[shade]);
			}
		}
		// The window line advances only on lines where window pixels were drawn.
		if (windowDrawn) {
			windowLine++;
		}
	}

	/******** palettes ********************************************************/

	private int getPaletteCount() {
		return isCgb() ? 16 : 3;
	}

	/**
	 * Returns the platform colour of a colour of one of the palettes the palette names list.
	 */
	private int getPaletteColor(int palette, int index) {
		if (isCgb()) {
			return getCgbColor(palette < 8 ? lcd.getBGP(0, palette) : lcd.getOBP(palette - 8), index);
		}
		return dmgColors[getShade(getDmgPalette(palette), index)];
	}

	private int getDmgPalette(int palette) {
		return palette == 0 ? lcd.getRegBGP() : palette == 1 ? lcd.getRegOBP0() : lcd.getRegOBP1();
	}

	@Override
	public Dimension getPaletteDimension(ViewerWindow viewerWindow) {
		return new Dimension(4 * getColorEntrySize(), getPaletteCount() * getColorEntrySize());
	}

	@Override
	public int getColorEntrySize() {
		return 16;
	}

	@Override
	public int getColorAt(int x, int y, ViewerWindow viewerWindow) {
		// Four 16-pixel entries per row, so (20, 40) is entry 2 * 4 + 1 = 9.
		return y / getColorEntrySize() * 4 + x / getColorEntrySize();
	}

	@Override
	public boolean isColorValid(int index) {
		return lcd != null && index >= 0 && index < getPaletteCount() * 4;
	}

	@Override
	public int getColorX(int index, ViewerWindow viewerWindow) {
		return index % 4 * getColorEntrySize();
	}

	@Override
	public int getColorY(int index, ViewerWindow viewerWindow) {
		return index / 4 * getColorEntrySize();
	}

	/**
	 * Returns the shade (0-3) a palette register gives the colour, or on the Game Boy Color the
	 * 15-bit colour.
	 */
	@Override
	public int getColor(int index) {
		if (isCgb()) {
			// Indexes 0-31 are BG 0-7 and indexes 32-63 are OBJ 0-7.
			long palette = index < 32 ? lcd.getBGP(0, index >> 2) : lcd.getOBP((index >> 2) - 8);
			return (int) (palette >> ((index & 3) << 4)) & 0x7fff;
		}
		return getShade(getDmgPalette(index >> 2), index & 3);
	}

	@Override
	public int getRed(int index) {
		return isCgb() ? getColor(index) & 0x1f : dmgColors[getColor(index)] >> 16 & 0xff;
	}

	@Override
	public int getGreen(int index) {
		return isCgb() ? getColor(index) >> 5 & 0x1f : dmgColors[getColor(index)] >> 8 & 0xff;
	}

	@Override
	public int getBlue(int index) {
		return isCgb() ? getColor(index) >> 10 & 0x1f : dmgColors[getColor(index)] & 0xff;
	}

	@Override
	public boolean hideColorIndex() {
		return false;
	}

	@Override
	public void renderPalettes(ViewerWindow viewerWindow) {
		int size = getColorEntrySize();
		for (int i = 0; i < getPaletteCount() * 4; i++) {
			for (int y = 0; y < size; y++) {
				viewerWindow.setColor(getColorX(i, viewerWindow), getColorY(i, viewerWindow) + y, size,
						getPaletteColor(i >> 2, i & 3));
			}
		}
	}

	/******** tiles ***********************************************************/

	private int getTileCount() {
		return isCgb() ? 2 * TILES : TILES;
	}

	/**
	 * Returns the first tile row of a tile of the tileset; the tiles of bank 1 follow those of
	 * bank 0.
	 */
	private static int getTileRow(int tile) {
		// Tile 400 is bank 1, row 0x1000 + 16 * 8.
		return tile / TILES * 0x1000 + tile % TILES * 8;
	}

	/**
	 * Draws a tile of the tileset (rows 8 to 15 are those of the next tile), flipped as the
	 * attributes say, and with the given colour instead of colour 0 if overrideTransparent is set.
	 */
	private void renderTile(ViewerWindow viewerWindow, int tile, int rows, int dx, int dy,
			int palette, int attributes, boolean overrideTransparent, int transparent) {
		int first = getTileRow(tile);
		for (int y = 0; y < rows; y++) {
			viewerWindow.setCursor(dx, dy + y);
			int row = first + ((attributes & 0x40) != 0 ? rows - 1 - y : y);
			for (int x = 0; x < 8; x++) {
				int color = getTileRowPixel(row, (attributes & 0x20) != 0 ? 7 - x : x);
				viewerWindow.setNextColor(color == 0 && overrideTransparent ? transparent
						: getPaletteColor(palette, color));
			}
		}
	}

	@Override
	public String[] getPaletteNames() {
		return isCgb() ? CGB_PALETTE_NAMES : DMG_PALETTE_NAMES;
	}

	@Override
	public Dimension getTilesetDimension(int cols, boolean _8x16, boolean grid) {
		int g = grid ? 1 : 0;
		int rows = getTileCount() / (_8x16 ? 2 : 1) / cols;
		// With a grid, a 1-pixel line separates tiles and none follows the last one.
		return new Dimension((8 + g) * cols - g, ((_8x16 ? 16 : 8) + g) * rows - g);
	}

	@Override
	public int getTileAt(int x, int y, int cols, boolean _8x16, boolean grid) {
		int g = grid ? 1 : 0;
		int i = y / ((_8x16 ? 16 : 8) + g) * cols + x / (8 + g) % cols;
		// In 8x16 mode the cell stands for a pair, and the even top tile is returned.
		return _8x16 ? i * 2 : i;
	}

	@Override
	public boolean isTileValid(int tile) {
		return lcd != null && tile >= 0 && tile < getTileCount();
	}

	@Override
	public int getTileX(int tile, int cols, boolean _8x16, boolean grid) {
		return (_8x16 ? tile >> 1 : tile) % cols * (grid ? 9 : 8);
	}

	@Override
	public int getTileY(int tile, int cols, boolean _8x16, boolean grid) {
		if (_8x16) {
			return (tile >> 1) / cols * (grid ? 17 : 16);
		}
		return tile / cols * (grid ? 9 : 8);
	}

	@Override
	public int getTileWidth() {
		return 8;
	}

	@Override
	public int getTilePixelColor(int tile, int pixel, int palette) {
		if (tile < 0 || pixel < 0 || !isTileValid(tile)) {
			return -1;
		}
		return palette * 4 + getTileRowPixel(getTileRow(tile) + pixel / 8, pixel % 8);
	}

	@Override
	public int getTilePixelOffset(int pixel) {
		return pixel / 8 * 2;
	}

	@Override
	public int getTileVRAMaddress(int tile) {
		return getTileRow(tile) << 1;
	}

	@Override
	public String getTileCPUaddress(int tile) {
		// On a Game Boy only the address is printed. On a Game Boy Color, tile 400 prints
		// "1:8100".
		return String.format(isCgb() ? "%d:%04X" : "%2$04X", tile / TILES, 0x8000 + tile % TILES * 16);
	}

	@Override
	public boolean is8x16supported() {
		return true;
	}

	@Override
	public boolean isLayoutSupported(int cols) {
		return TILES % cols == 0;
	}

	@Override
	public void renderTile(ViewerWindow viewerWindow, int tile, int palette, boolean _8x16,
			boolean grid) {
		if (isTileValid(tile)) {
			renderTile(viewerWindow, _8x16 ? tile & ~1 : tile, _8x16 ? 16 : 8, 0, 0, palette, 0, false, 0);
		}
	}

	@Override
	public void renderTileset(ViewerWindow viewerWindow, int palette, int cols, boolean _8x16,
			boolean grid) {
		int tiles = getTileCount();
		for (int tile = 0; tile < tiles; tile += _8x16 ? 2 : 1) {
			renderTile(viewerWindow, tile, _8x16 ? 16 : 8, getTileX(tile, cols, _8x16, grid),
					getTileY(tile, cols, _8x16, grid), palette, 0, false, 0);
		}
	}

	/******** tile maps *******************************************************/

	private int getTilemapAddress(int screen) {
		if (screen <= 0) {
			// Screen 0 follows LCDC bit 3. 0x1800 and 0x1c00 are 9800 and 9C00.
			return (lcd.getRegLCDC() & 0x08) != 0 ? 0x1c00 : 0x1800;
		}
		return screen == 1 ? 0x1800 : 0x1c00;
	}

	/**
	 * Turns a position on the tile map into one on the view, which has a grid line after every 8
	 * pixels.
	 */
	private static int toTilemapCoord(int i, boolean grid) {
		// Pixel 8 moves to 9 and pixel 255 to 286, hence the width of 287.
		return grid ? i + i / 8 : i;
	}

	@Override
	public Dimension getTilemapDimension(boolean grid) {
		return new Dimension(grid ? 287 : 256, grid ? 287 : 256);
	}

	@Override
	public void renderTilemap(ViewerWindow viewerWindow, int screen, boolean grid) {
		if (lcd == null) {
			return;
		}
		int[] tilemap = getTilemapData(screen);
		boolean cgbMode = isCgbMode();
		int size = grid ? 9 : 8;
		for (int i = 0; i < tilemap.length; i++) {
			int attributes = cgbMode ? tilemap[i] >> 8 : 0;
			renderTile(viewerWindow, getTilemapEntryTile(i, tilemap), 8, i % 32 * size, i / 32 * size,
					attributes & 7, attributes, false, 0);
		}
		// outline the part of the map the screen shows
		int scx = lcd.getRegSCX();
		int scy = lcd.getRegSCY();
		for (int x = 0; x < WIDTH; x++) {
			// Drawn by XOR so it shows on any colour. It wraps around the 256-pixel map.
			viewerWindow.xorColor(toTilemapCoord(scx + x & 0xff, grid), toTilemapCoord(scy, grid),
					DisplayWindow.COLOR_WHITE);
			viewerWindow.xorColor(toTilemapCoord(scx + x & 0xff, grid),
					toTilemapCoord(scy + HEIGHT - 1 & 0xff, grid), DisplayWindow.COLOR_WHITE);
		}
		// Starting at 1 and stopping before HEIGHT - 1 keeps the corners from being XORed twice,
		// which would erase them.
		for (int y = 1; y < HEIGHT - 1; y++) {
			viewerWindow.xorColor(toTilemapCoord(scx, grid), toTilemapCoord(scy + y & 0xff, grid),
					DisplayWindow.COLOR_WHITE);
			viewerWindow.xorColor(toTilemapCoord(scx + WIDTH - 1 & 0xff, grid),
					toTilemapCoord(scy + y & 0xff, grid), DisplayWindow.COLOR_WHITE);
		}
	}

	@Override
	public boolean isDisplayOn(int screen) {
		return lcd != null && lcd.isLCDDisplayEnabled();
	}

	@Override
	public int getHorizontalScroll(int screen) {
		return lcd != null ? lcd.getRegSCX() : 0;
	}

	@Override
	public int getVerticalScroll() {
		return lcd != null ? lcd.getRegSCY() : 0;
	}

	/**
	 * Returns the 32x32 entries of a tile map, each the tile number with the attributes of VRAM
	 * bank 1 in bits 8 to 15 on the Game Boy Color.
	 */
	@Override
	public int[] getTilemapData(int screen) {
		int[] tilemap = new int[32 * 32];
		if (lcd == null) {
			return tilemap;
		}
		int[] vram = lcd.getVRAM();
		int address = getTilemapAddress(screen);
		for (int i = 0; i < tilemap.length; i++) {
			// Attributes are added on any Game Boy Color, in DMG mode too.
			tilemap[i] = vram[address + i] | (isCgb() ? vram[0x2000 | address + i] << 8 : 0);
		}
		return tilemap;
	}

	@Override
	public String getModeName() {
		return null;
	}

	@Override
	public String[] getBaseAddressNames() {
		return BASE_ADDRESS_NAMES;
	}

	@Override
	public int getVRAMAddressOfTilemapEntry(int index, int screen) {
		return lcd != null ? getTilemapAddress(screen) + index : 0;
	}

	@Override
	public int getVRAMAddressOfTilemapEntryAttributes(int index, int screen) {
		return getVRAMAddressOfTilemapEntry(index, screen) | (isCgb() ? 0x2000 : 0);
	}

	@Override
	public String getCPUAddressOfTilemapEntry(int index, int screen) {
		return lcd != null ? String.format("%04X", 0x8000 + getVRAMAddressOfTilemapEntry(index, screen)) : null;
	}

	@Override
	public int getTilemapTileWidth(boolean grid) {
		return grid ? 9 : 8;
	}

	@Override
	public int getTilemapTileHeight(boolean grid) {
		return grid ? 9 : 8;
	}

	/**
	 * Returns the tileset number of the entry's tile, with the tile data area LCDC selects.
	 */
	@Override
	public int getTilemapEntryTile(int index, int[] tilemap) {
		if (lcd == null || tilemap == null || index < 0 || index >= tilemap.length) {
			return 0;
		}
		int dataAddress = (lcd.getRegLCDC() & 0x10) != 0 ? 0 : 0x800;
		// The row divided by 8 is the tile number. In signed mode, entry 0x00 is tile 256.
		int tile = getBackgroundTileRow(tilemap[index] & 0xff, dataAddress) >> 3;
		return tile + (isCgbMode() && (tilemap[index] & 0x800) != 0 ? TILES : 0);
	}

	@Override
	public String getTilemapEntryAttributes(int index, int[] tilemap) {
		if (!isCgb() || tilemap == null || index < 0 || index >= tilemap.length) {
			return "";
		}
		int attributes = tilemap[index] >> 8;
		return String.format("$%02X", attributes) + " | palette: " + (attributes & 7) + " | bank: "
				+ (attributes >> 3 & 1) + " | hflip: " + ((attributes & 0x20) != 0) + " | vflip: "
				+ ((attributes & 0x40) != 0) + " | priority: " + ((attributes & 0x80) != 0);
	}

	/******** sprites *********************************************************/

	@Override
	public int getAddressOfSpriteVpos(int index) {
		return index << 2;
	}

	@Override
	public int getAddressOfSpriteHpos(int index) {
		return index << 2 | 1;
	}

	@Override
	public int getAddressOfSpriteTile(int index) {
		return index << 2 | 2;
	}

	@Override
	public int getAddressOfSpriteAttributes(int index) {
		return index << 2 | 3;
	}

	@Override
	public String getCPUAddressOfSprite(int index) {
		return String.format("%04X", 0xfe00 + (index << 2));
	}

	@Override
	public boolean hasSpriteAttributes() {
		return true;
	}

	@Override
	public String getNameOfSpriteLocation() {
		return "OAM";
	}

	/**
	 * Returns the tileset number of the sprite's tile.
	 */
	@Override
	public int getSpriteTile(int index, int[][] tileData) {
		return tileData[index][2] + (isCgbMode() && (tileData[index][3] & 0x08) != 0 ? TILES : 0);
	}

	@Override
	public String getSpriteAttributes(int index) {
		int attributes = lcd.getOAM()[index << 2 | 3];
		return String.format("$%02X", attributes) + " | palette: "
				+ (isCgbMode() ? attributes & 7 : attributes >> 4 & 1)
				+ (isCgbMode() ? " | bank: " + (attributes >> 3 & 1) : "") + " | hflip: "
				+ ((attributes & 0x20) != 0) + " | vflip: " + ((attributes & 0x40) != 0)
				+ " | behind background: " + ((attributes & 0x80) != 0);
	}

	@Override
	public int getSpriteHeight(int index) {
		return lcd != null ? lcd.getOBJHeight() : 8;
	}

	@Override
	public Dimension getSpritesDimension(boolean large, boolean grid) {
		int g = grid ? 1 : 0;
		return new Dimension(8 * (8 + g) - g, 5 * ((large ? 16 : 8) + g) - g);
	}

	/**
	 * Draws the 40 sprites, 8 in a row, as the screen shows them, the colour 0 of their palette
	 * where they are transparent.
	 */
	@Override
	public void renderSprites(ViewerWindow viewerWindow, boolean large, boolean grid) {
		renderSprites(viewerWindow, large, false, 0, grid);
	}

	/**
	 * Draws the 40 sprites, 8 in a row, as the screen shows them, the given colour where they are
	 * transparent.
	 */
	@Override
	public void renderSprites(ViewerWindow viewerWindow, boolean large, int backdropColor,
			boolean grid) {
		renderSprites(viewerWindow, large, true, backdropColor, grid);
	}

	private void renderSprites(ViewerWindow viewerWindow, boolean large,
			boolean overrideTransparent, int backdropColor, boolean grid) {
		if (lcd == null) {
			return;
		}
		int[] oam = lcd.getOAM();
		boolean cgbMode = isCgbMode();
		int w = grid ? 9 : 8;
		int h = (large ? 16 : 8) + (grid ? 1 : 0);
		for (int i = 0; i < 40; i++) {
			int attributes = oam[i << 2 | 3];
			// The numbers follow getPaletteNames: OBJ palettes are 8-15 on a Game Boy Color, and
			// OBP0/OBP1 are 1-2 on a Game Boy. In DMG mode on a Game Boy Color, OBJ 0-1 are the
			// palettes the screen uses.
			int palette = cgbMode ? 8 + (attributes & 7) : (isCgb() ? 8 : 1) + (attributes >> 4 & 1);
			int tile = (large ? oam[i << 2 | 2] & 0xfe : oam[i << 2 | 2])
					+ (cgbMode && (attributes & 0x08) != 0 ? TILES : 0);
			renderTile(viewerWindow, tile, large ? 16 : 8, i % 8 * w, i / 8 * h, palette, attributes,
					overrideTransparent, backdropColor);
		}
	}

	@Override
	public boolean isLargeSprites() {
		return lcd != null && lcd.getOBJHeight() == 16;
	}

	@Override
	public boolean isWideSprites() {
		return false;
	}

	/**
	 * Returns Y, X, tile and attributes of each of the 40 sprites as OAM holds them.
	 */
	@Override
	public int[][] getSpriteData() {
		int[][] data = new int[40][4];
		if (lcd != null) {
			int[] oam = lcd.getOAM();
			for (int i = 0; i < data.length; i++) {
				for (int k = 0; k < 4; k++) {
					data[i][k] = oam[i << 2 | k];
				}
			}
		}
		return data;
	}

	@Override
	public void setSpriteToHighlight(int index) {
		if (index < 0 || index >= 40 || lcd == null) {
			displayWindow.eraseSelectionCursor();
			return;
		}
		int[] oam = lcd.getOAM();
		// OAM X is 8 and OAM Y is 16 beyond the screen position.
		displayWindow.setSelectionCursor(oam[index << 2 | 1] - 8, oam[index << 2] - 16, 8,
				lcd.getOBJHeight());
	}
}
