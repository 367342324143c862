package hexeditor;

import java.awt.Color;

/**
 * Colours of single cells. null stands for the editor's own colour.
 */
public interface HexEditorColorModel {
	/**
	 * Either method may return null to keep the editor's colour.
	 */
	public Color getForegroundAt(int row, int column);

	public Color getBackgroundAt(int row, int column);
}
