package hexeditor;

import java.util.EventObject;

/**
 * Sent by a HexEditorSelectionModel when its selection changes. It carries the new selection,
 * from its first to its last cell; the rows are -1 when nothing is selected.
 */
public class HexEditorSelectionEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final int firstRow;
	private final int firstColumn;
	private final int lastRow;
	private final int lastColumn;

	public HexEditorSelectionEvent(HexEditorSelectionModel source, int firstRow, int firstColumn, int lastRow, int lastColumn) {
		super(source);
		this.firstRow = firstRow;
		this.firstColumn = firstColumn;
		this.lastRow = lastRow;
		this.lastColumn = lastColumn;
	}

	public int getFirstRow() {
		return firstRow;
	}

	public int getFirstColumn() {
		return firstColumn;
	}

	public int getLastRow() {
		return lastRow;
	}

	public int getLastColumn() {
		return lastColumn;
	}
}
