package output;

import java.awt.Dimension;

import platform.viewers.ViewerWindow;

/**
 * Gives the palette view what it needs to draw the palettes and to relate each colour entry to
 * its position in the view and to its hardware value.
 */
public interface PaletteRenderer {
	
	/**
	 * Returns the size needed to draw the palettes, so a viewer can size its window first.
	 */
	public Dimension getPaletteDimension(ViewerWindow g);
	
	/** Returns the width and height in pixels of one colour entry. */
	public int getColorEntrySize();
	
	/**
	 * Returns the index of the colour entry drawn at this position of the view.
	 */
	public int getColorAt(int x, int y, ViewerWindow g);
	
	/**
	 * Returns true if there is a colour entry with this index.
	 */
	public boolean isColorValid(int index);
	
	/** Returns the x position in the view of the colour entry with this index. */
	public int getColorX(int index, ViewerWindow g);
	
	/** Returns the y position in the view of the colour entry with this index. */
	public int getColorY(int index, ViewerWindow g);
	
	/** Returns the hardware value of the colour entry with this index. */
	public int getColor(int index);
	
	/**
	 * Returns the red component of the colour entry with this index.
	 */
	public int getRed(int index);
	
	/**
	 * Returns the green component of the colour entry with this index.
	 */
	public int getGreen(int index);
	
	/**
	 * Returns the blue component of the colour entry with this index.
	 */
	public int getBlue(int index);
	
	/** Returns true if the view should not show the index of a colour entry. */
	public boolean hideColorIndex();
	
	/** Draws all colour entries onto the viewer window. */
	public void renderPalettes(ViewerWindow g);
}
