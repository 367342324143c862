/*
 * Keeps an anchor cell and a lead cell and orders them by row, then column, so the first and last
 * getters give the selection's bounds whichever way it was extended. Every change goes through
 * set, which ignores an unchanged selection and otherwise notifies each listener with the new
 * first cell.
 */
package hexeditor;

import java.util.ArrayList;
import java.util.List;

/**
 * A contiguous selection of cells, running in reading order from the anchor cell (where it was
 * started) to the lead cell (where it was extended to). The anchor row is -1 when nothing is
 * selected.
 */
public class HexEditorSelectionModel {
	private final List<HexEditorSelectionListener> listeners = new ArrayList<HexEditorSelectionListener>();
	private int anchorRow = -1;
	private int anchorColumn = -1;
	private int leadRow = -1;
	private int leadColumn = -1;

	public void addHexEditorSelectionListener(HexEditorSelectionListener listener) {
		listeners.add(listener);
	}

	public void setSelection(int row, int column) {
		set(row, column, row, column);
	}

	/**
	 * Moves the lead cell. With nothing selected, the cell alone is selected.
	 */
	public void setSelectionEnd(int row, int column) {
		// With no anchor there is nothing to extend, so the cell starts a new one-cell selection.
		if(isSelectionEmpty()) {
			setSelection(row, column);
		} else {
			set(anchorRow, anchorColumn, row, column);
		}
	}

	public void clearSelection() {
		set(-1, -1, -1, -1);
	}

	public boolean isSelectionEmpty() {
		return anchorRow < 0;
	}

	public boolean isSelected(int row, int column) {
		if(isSelectionEmpty()) {
			return false;
		}
		// Both ends are included, and rows compare before columns: with first (1,14) and last
		// (2,3), the cells (1,15) and (2,0) are selected but (2,4) is not.
		return compare(row, column, getFirstRow(), getFirstColumn()) >= 0 && compare(row, column, getLastRow(), getLastColumn()) <= 0;
	}

	public int getLeadRow() {
		return leadRow;
	}

	public int getLeadColumn() {
		return leadColumn;
	}

	public int getFirstRow() {
		return anchorBeforeLead() ? anchorRow : leadRow;
	}

	public int getFirstColumn() {
		return anchorBeforeLead() ? anchorColumn : leadColumn;
	}

	public int getLastRow() {
		return anchorBeforeLead() ? leadRow : anchorRow;
	}

	public int getLastColumn() {
		return anchorBeforeLead() ? leadColumn : anchorColumn;
	}

	private boolean anchorBeforeLead() {
		// A tie counts as anchor first, so a one-cell selection gives the same cell as first and
		// last.
		return compare(anchorRow, anchorColumn, leadRow, leadColumn) <= 0;
	}

	private static int compare(int row1, int column1, int row2, int column2) {
		return row1 != row2 ? Integer.compare(row1, row2) : Integer.compare(column1, column2);
	}

	private void set(int anchorRow, int anchorColumn, int leadRow, int leadColumn) {
		// Repeated calls with the same cells notify no one.
		if(this.anchorRow == anchorRow && this.anchorColumn == anchorColumn && this.leadRow == leadRow && this.leadColumn == leadColumn) {
			return;
		}
		this.anchorRow = anchorRow;
		this.anchorColumn = anchorColumn;
		this.leadRow = leadRow;
		this.leadColumn = leadColumn;
		// The event is built only after all four fields are stored, so getFirstRow sees the new
		// order; after clearSelection it carries -1, -1.
		HexEditorSelectionEvent event = new HexEditorSelectionEvent(this, getFirstRow(), getFirstColumn());
		for(HexEditorSelectionListener listener : listeners) {
			listener.valueChanged(event);
		}
	}
}
