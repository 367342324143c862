package hexeditor;

/**
 * The bytes a HexEditor shows, as rows of cells. Only the last row may hold fewer cells than the
 * first. Values are 0 to 255.
 */
public interface HexEditorModel {
	public int getRowCount();

	/**
	 * Matches getColumnCount(0) for every row except possibly the last, which may be shorter.
	 */
	public int getColumnCount(int row);

	public int getValueAt(int row, int column);

	/**
	 * value must be 0 to 255.
	 */
	public void setValueAt(int value, int row, int column);

	/**
	 * The text shown for a cell in the text column.
	 */
	public String getSymbolAt(int row, int column);
}
