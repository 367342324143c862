package output;

import java.awt.Dimension;

import platform.viewers.ViewerWindow;

/**
 * Gives the tile views what they need to draw the tiles and to relate each tile and pixel to VRAM
 * and CPU addresses and to palette entries.
 */
public interface TilesetRenderer {
	
	/**
	 * Returns the names of the palettes the tiles can be drawn with. The index of a name is the
	 * palette argument of the other methods.
	 */
	public String[] getPaletteNames();
	
	/**
	 * Returns the size needed to draw all tiles in the given number of columns, as pairs of 8x16
	 * tiles or not, with or without a grid between them.
	 */
	public Dimension getTilesetDimension(int cols, boolean _8x16, boolean grid);
	
	/** Returns the tile drawn at this position of the tileset. */
	public int getTileAt(int x, int y, int cols, boolean _8x16, boolean grid);
	
	/**
	 * Returns true if there is a tile with this index, so a value from getTileAt can be checked
	 * before it is used.
	 */
	public boolean isTileValid(int tile);
	
	/** Returns the x position in the tileset of this tile. */
	public int getTileX(int tile, int cols, boolean _8x16, boolean grid);
	
	/** Returns the y position in the tileset of this tile. */
	public int getTileY(int tile, int cols, boolean _8x16, boolean grid);
	
	/**
	 * Returns the width of one tile; the x and y positions of the other methods are in the same
	 * units as the dimension.
	 */
	public int getTileWidth();
	
	/**
	 * Returns the index of the colour entry (as the palette view numbers them) of a pixel of a
	 * tile drawn with the given palette, or -1 if there is none.
	 */
	public int getTilePixelColor(int tile, int pixel, int palette);
	
	/** Returns the offset from the tile's VRAM address to the data of this pixel. */
	public int getTilePixelOffset(int pixel);
	
	/**
	 * Returns the VRAM address of the tile's data; getTilePixelOffset counts from this address.
	 */
	public int getTileVRAMaddress(int tile);
	
	/**
	 * Returns the address where this tile is found in CPU address space, or null if it isn't
	 * addressable there.
	 */
	public String getTileCPUaddress(int tile);
	
	/** Returns true if tiles can be shown as pairs forming 8x16 tiles. */
	public boolean is8x16supported();
	
	/** Returns true if the tiles can be laid out in this number of columns. */
	public boolean isLayoutSupported(int cols);
	
	/** Draws one tile (or 8x16 pair) at the top left of the viewer window. */
	public void renderTile(ViewerWindow g, int tile, int palette, boolean _8x16, boolean grid);
	
	/** Draws all tiles onto the viewer window. */
	public void renderTileset(ViewerWindow g, int palette, int cols, boolean _8x16, boolean grid);
}
