package hexeditor;

import java.awt.Color;

/**
 * Gives every cell the editor's own colours.
 */
public class DefaultHexEditorColorModel implements HexEditorColorModel {
	@Override
	public Color getForegroundAt(int row, int column) {
		// Null makes HexEditor use its own foreground.
		return null;
	}

	@Override
	public Color getBackgroundAt(int row, int column) {
		// Null leaves the cell on the editor's background.
		return null;
	}
}
