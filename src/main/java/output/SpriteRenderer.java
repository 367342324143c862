package output;

import java.awt.Dimension;

import platform.viewers.ViewerWindow;

/**
 * Gives the sprite views what they need to draw sprites and to relate each sprite's bytes to VRAM
 * and CPU addresses.
 */
public interface SpriteRenderer {
	
	/**
	 * Returns the VRAM address of the byte with this sprite's y-position,
	 * or -1 if this sprite doesn't have it.
	 */
	public int getAddressOfSpriteVpos(int index);
	
	/**
	 * Returns the VRAM address of the byte with this sprite's x-position,
	 * or -1 if this sprite doesn't have it.
	 */
	public int getAddressOfSpriteHpos(int index);
	
	/**
	 * Returns the VRAM address of the byte with this sprite's tile-index,
	 * or -1 if this sprite doesn't have it.
	 */
	public int getAddressOfSpriteTile(int index);
	
	/**
	 * Returns the VRAM address of the byte with this sprite's attributes,
	 * or -1 if this sprite doesn't have it.
	 */
	public int getAddressOfSpriteAttributes(int index);
	
	/**
	 * Returns the address where this sprite is found in CPU address space.
	 * Returns an empty string if this sprite isn't addressable in CPU address space.
	 */
	public String getCPUAddressOfSprite(int index);
	
	
	/******** sprite attribute info *******************************************/
	
	/**
	 * Returns true if the system has sprite attributes (like x- and
	 * y-coordinates, which must be set before image can be rendered), or
	 * false if there are no sprite attributes.
	 */
	public boolean hasSpriteAttributes();
	
	/**
	 * Returns the name of the sprite location (like Sprite or Pattern),
	 * or an empty string if there are no sprites.
	 */
	public String getNameOfSpriteLocation();
	
	/**
	 * Retrieves sprite tile data at this index into the tileData array
	 * and returns the value of that address in the sprite map.
	 */
	public int getSpriteTile(int index, int[][] tileData);
	
	/**
	 * Returns the attributes of the sprite with the given index,
	 * or an empty string if there are no attributes of this sprite.
	 */
	public String getSpriteAttributes(int index);
	
	/** Returns the height of this sprite. */
	public int getSpriteHeight(int index);
	
	
	/**
	 * Returns the size needed to draw the sprites, so a viewer can size its window before calling
	 * renderSprites with the same flags.
	 */
	public Dimension getSpritesDimension(boolean includeBorder, boolean drawAll);
	
	/**
	 * Draws the sprites.
	 * 
	 * @param g  the viewer window to draw on
	 * @param border  true to draw a grid under and a rectangle around the sprites
	 * @param large  true to draw them large, false to draw them small
	 */
	public void renderSprites(ViewerWindow g, boolean border, boolean large);
	
	/**
	 * Draws the sprites, highlighting one in particular.
	 * 
	 * @param g  the viewer window to draw on
	 * @param border  true to draw a grid under and a rectangle around the sprites
	 * @param highlight  index of the sprite that you want to highlight, or -1
	 * @param large  true to draw them large, false to draw them small 
	 */
	public void renderSprites(ViewerWindow g, boolean border, int highlight, boolean large);
	
	
	/**
	 * Reports whether sprites are currently in large mode, which changes their drawn size.
	 */
	public boolean isLargeSprites();
	
	
	/**
	 * Reports whether sprites are currently in wide mode, which changes their drawn width.
	 */
	public boolean isWideSprites();
	
	
	/**
	 * Returns the sprite data used for rendering, one inner array per sprite.
	 */
	public int[][] getSpriteData();
	
	
	/**
	 * Selects the sprite to highlight on the next render.
	 */
	public void setSpriteToHighlight(int index);
}
