package output;

import java.awt.Dimension;

import platform.viewers.ViewerWindow;

/**
 * Gives the tilemap views what they need to draw the tile map and to relate each entry to VRAM and
 * CPU addresses.
 */
public interface TilemapRenderer {
	
	/**
	 * Returns the size needed to draw the tile map, with or without the border, so a viewer can
	 * size its window first.
	 */
	public Dimension getTilemapDimension(boolean border);
	
	/**
	 * Draws the entire tile map onto the viewer window,
	 * highlighting one tile.
	 * 
	 * @param g  the viewer window to draw on
	 * @param highlightTile  the tile index you want to be highlighted
	 * @param tileCache   set this to true if the tiles don't change location,
	 *      which  would make caching them in a different image easy.
	 */
	public void renderTilemap(ViewerWindow g, int highlightTile, boolean tileCache);
	
	
	/**
	 * The screen argument selects one of the tilemaps named by getBaseAddressNames.
	 */
	public boolean isDisplayOn(int screen);
	
	
	public int getHorizontalScroll(int screen);
	
	
	public int getVerticalScroll();
	
	
	public int[] getTilemapData(int screen);
	
	
	public String getModeName();
	
	
	/**
	 * Returns an array of names of memory addresses,
	 * one for each tilemap.
	 */
	public String[] getBaseAddressNames();
	
	
	/**
	 * Returns the VRAM address of this entry's tile byte in the given screen's tilemap.
	 */
	public int getVRAMAddressOfTilemapEntry(int screen, int index);
	
	
	/**
	 * Returns the VRAM address of this entry's attribute byte in the given screen's tilemap.
	 */
	public int getVRAMAddressOfTilemapEntryAttributes(int screen, int index);
	
	
	/**
	 * Returns the address where this entry is found in CPU address space.
	 * Returns an empty string if this entry isn't addressable in CPU address space.
	 */
	public String getCPUAddressOfTilemapEntry(int screen, int index);
	
	
	public int getTilemapTileWidth(boolean border);
	
	
	public int getTilemapTileHeight(boolean border);
	
	
	/**
	 * Copies the entry's tile data into tileData and returns the tile value stored in the map.
	 */
	public int getTilemapEntryTile(int index, int[] tileData);
	
	
	public String getTilemapEntryAttributes(int index, int[] tileData);

}
