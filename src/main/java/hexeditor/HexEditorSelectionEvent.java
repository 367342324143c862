package hexeditor;

import java.util.EventObject;

/**
 * Sent by a HexEditorSelectionModel when its selection changes. It carries the first cell of
 * the new selection; the row is -1 when nothing is selected.
 */
public class HexEditorSelectionEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * In reading order this is the earlier of anchor and lead, which is not necessarily the
	 * anchor.
	 */
	private final int firstRow;
	private final int firstColumn;

	public HexEditorSelectionEvent(HexEditorSelectionModel source, int firstRow, int firstColumn) {
		super(source);
		this.firstRow = firstRow;
		this.firstColumn = firstColumn;
	}

	public int getFirstRow() {
		return firstRow;
	}

	public int getFirstColumn() {
		return firstColumn;
	}
}
