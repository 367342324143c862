/*
 * With false for both, HexEditor paints each cell in its plain font without underline.
 */
package hexeditor;

/**
 * Shows every cell plain.
 */
public class DefaultHexEditorStyleModel implements HexEditorStyleModel {
	@Override
	public boolean isUnderlined(int row, int column) {
		return false;
	}

	@Override
	public boolean isBold(int row, int column) {
		return false;
	}
}
