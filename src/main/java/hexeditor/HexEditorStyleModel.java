package hexeditor;

/**
 * Font style of single cells.
 */
public interface HexEditorStyleModel {
	/**
	 * The styles combine, so one cell may be both bold and underlined.
	 */
	public boolean isUnderlined(int row, int column);

	public boolean isBold(int row, int column);
}
