package hexeditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Shows the bytes of a HexEditorModel in two columns: the values as hex digits and their symbols
 * as text. The selection runs from the cell where it was started to the lead cell, which is also
 * where typing goes. Typing hex digits in the hex column overwrites the high and then the low
 * nibble of a byte; typing a character in the text column overwrites the byte with its code.
 * Every write goes through the model's setValueAt, with the written cell selected first.
 */
public class HexEditor extends JComponent implements Scrollable {
	private static final long serialVersionUID = 1L;

	/**
	 * Height, in rows, of the preferred viewport.
	 */
	private static final int VISIBLE_ROWS = 16;

	private final HexEditorModel model;
	/**
	 * Created here and never replaced, so the listener added in the constructor follows it for the
	 * editor's whole life.
	 */
	private final HexEditorSelectionModel selectionModel = new HexEditorSelectionModel();
	private HexEditorColorModel colorModel = new DefaultHexEditorColorModel();
	private HexEditorStyleModel styleModel = new DefaultHexEditorStyleModel();
	private HexEditorAnnotationModel annotationModel = new DefaultHexEditorAnnotationModel();

	// Width of the widest symbol, 0 for one character
	private int symbolWidth;
	// Whether typing edits the text column rather than the hex column
	private boolean editingText;
	// Whether the high nibble of the lead cell has been typed and the low one is next
	private boolean lowNibble;
	// Whether the selection is being changed by the keyboard or the mouse, which scroll to the lead cell themselves
	private boolean navigating;

	public HexEditor(HexEditorModel model) {
		this.model = model;
		setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		setForeground(UIManager.getColor("TextArea.foreground"));
		setBackground(UIManager.getColor("TextArea.background"));
		setOpaque(true);
		setFocusable(true);
		setAutoscrolls(true);
		selectionModel.addHexEditorSelectionListener(new HexEditorSelectionListener() {
			@Override
			public void valueChanged(HexEditorSelectionEvent event) {
				// Any selection change, including one made from outside, makes the next hex digit
				// go to the high nibble.
				lowNibble = false;
				// navigateTo scrolls after making its own change. Here only other changes scroll,
				// and only when the event's first row is not negative.
				if(!navigating && event.getFirstRow() >= 0) {
					scrollRectToVisible(getCellRect(event.getFirstRow(), event.getFirstColumn(), editingText));
				}
				repaint();
			}
		});
		MouseAdapter mouseHandler = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
				if(!SwingUtilities.isLeftMouseButton(e)) {
					return;
				}
				int row = rowAtPoint(e.getPoint());
				int column = columnAtPoint(e.getPoint());
				// Clicks beside or below the cells are ignored, but the editor still takes focus.
				if(row < 0 || column < 0) {
					return;
				}
				// Which column was clicked decides what typing edits; dragging stays in this
				// column.
				editingText = e.getX() >= getTextX();
				// Index in reading order. This relies on every row except the last having
				// getColumns cells.
				navigateTo(row * getColumns() + column, e.isShiftDown());
			}
			@Override
			public void mouseDragged(MouseEvent e) {
				// With nothing selected, for example after a press outside the cells, a drag does
				// nothing.
				if(!SwingUtilities.isLeftMouseButton(e) || selectionModel.isSelectionEmpty()) {
					return;
				}
				// A drag outside the cells is clamped to the nearest row and column, so the
				// selection reaches the edge instead of stopping.
				int row = Math.max(0, Math.min(model.getRowCount() - 1, e.getY() / getRowHeight()));
				int x = editingText ? e.getX() - getTextX() : e.getX() - getHexX();
				int column = Math.max(0, Math.min(model.getColumnCount(row) - 1, x / (editingText ? getSymbolWidth() : getColumnWidth())));
				navigateTo(row * getColumns() + column, true);
			}
		};
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				handleKeyPressed(e);
			}
			@Override
			public void keyTyped(KeyEvent e) {
				handleKeyTyped(e);
			}
		});
	}

	public HexEditorModel getModel() {
		return model;
	}

	public HexEditorSelectionModel getSelectionModel() {
		return selectionModel;
	}

	public void setColorModel(HexEditorColorModel colorModel) {
		this.colorModel = colorModel;
		repaint();
	}

	public void setStyleModel(HexEditorStyleModel styleModel) {
		this.styleModel = styleModel;
		repaint();
	}

	public void setAnnotationModel(HexEditorAnnotationModel annotationModel) {
		this.annotationModel = annotationModel;
		repaint();
	}

	// ##### Selection #####

	/**
	 * The first selected row, or -1 when nothing is selected.
	 */
	public int getSelectedRow() {
		return selectionModel.getFirstRow();
	}

	public int getFirstSelectedRow() {
		return selectionModel.getFirstRow();
	}

	public int getFirstSelectedColumn() {
		return selectionModel.getFirstColumn();
	}

	public int getLastSelectedRow() {
		return selectionModel.getLastRow();
	}

	public int getLastSelectedColumn() {
		return selectionModel.getLastColumn();
	}

	/**
	 * Selects the single cell. A cell outside the model leaves the selection as it is.
	 */
	public void setSelection(int row, int column) {
		if(isCell(row, column)) {
			selectionModel.setSelection(row, column);
		}
	}

	/**
	 * Extends the selection from where it was started to the cell.
	 */
	public void setSelectionEnd(int row, int column) {
		if(isCell(row, column)) {
			selectionModel.setSelectionEnd(row, column);
		}
	}

	public void clearSelection() {
		selectionModel.clearSelection();
	}

	/**
	 * The values of the selected cells in order; empty when nothing is selected.
	 */
	public int[] getSelectedBytes() {
		if(selectionModel.isSelectionEmpty()) {
			return new int[0];
		}
		int columns = getColumns();
		// For example, with 16 columns, (1,14) to (2,1) is indices 30 to 33, so 4 bytes.
		int first = getFirstSelectedRow() * columns + getFirstSelectedColumn();
		int[] bytes = new int[getLastSelectedRow() * columns + getLastSelectedColumn() - first + 1];
		for(int i = 0; i < bytes.length; i++) {
			bytes[i] = model.getValueAt((first + i) / columns, (first + i) % columns);
		}
		return bytes;
	}

	// ##### Clipboard #####

	public boolean canCopyToClipboard() {
		return !selectionModel.isSelectionEmpty();
	}

	/**
	 * Copies the selected bytes as hex digits, separated by spaces.
	 */
	public void copyToClipboard() {
		int[] bytes = getSelectedBytes();
		if(bytes.length == 0) {
			return;
		}
		StringBuilder text = new StringBuilder();
		for(int i = 0; i < bytes.length; i++) {
			if(i != 0) {
				text.append(' ');
			}
			// Values are 0 to 255, so each becomes two uppercase digits; for example, 10 becomes
			// "0A".
			text.append(String.format("%02X", bytes[i]));
		}
		setClipboardText(text.toString());
	}

	/**
	 * Copies the symbols of the selected bytes, as the text column shows them.
	 */
	public void copyTextToClipboard() {
		if(selectionModel.isSelectionEmpty()) {
			return;
		}
		int columns = getColumns();
		int first = getFirstSelectedRow() * columns + getFirstSelectedColumn();
		int last = getLastSelectedRow() * columns + getLastSelectedColumn();
		StringBuilder text = new StringBuilder();
		for(int i = first; i <= last; i++) {
			text.append(model.getSymbolAt(i / columns, i % columns));
		}
		setClipboardText(text.toString());
	}

	public boolean canPasteFromClipboard() {
		// Reads the system clipboard on every call.
		return !selectionModel.isSelectionEmpty() && getClipboardBytes() != null;
	}

	/**
	 * Writes the hex bytes on the clipboard from the first selected cell on, as far as the model
	 * reaches. The range written is selected before the first write.
	 */
	public void pasteFromClipboard() {
		int[] bytes = getClipboardBytes();
		if(bytes == null || selectionModel.isSelectionEmpty()) {
			return;
		}
		int columns = getColumns();
		int first = getFirstSelectedRow() * columns + getFirstSelectedColumn();
		// Bytes past the end of the model are dropped. For example, with length 100, a paste of 4
		// bytes at 98 writes only 98 and 99.
		int last = Math.min(first + bytes.length, getLength()) - 1;
		// The whole written range is selected before the first setValueAt, and this also resets
		// the nibble.
		selectionModel.setSelection(first / columns, first % columns);
		selectionModel.setSelectionEnd(last / columns, last % columns);
		for(int i = first; i <= last; i++) {
			model.setValueAt(bytes[i - first], i / columns, i % columns);
		}
		repaint();
	}

	private static void setClipboardText(String text) {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
	}

	/**
	 * The clipboard's text read as hex bytes (whitespace ignored), or null when it holds none.
	 */
	private static int[] getClipboardBytes() {
		String text;
		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			if(!clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				return null;
			}
			text = (String)clipboard.getData(DataFlavor.stringFlavor);
		} catch(Exception e) {
			return null;
		}
		StringBuilder digits = new StringBuilder();
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if(Character.digit(c, 16) >= 0) {
				digits.append(c);
			} else if(!Character.isWhitespace(c)) {
				return null;
			}
		}
		// Whitespace may split a byte, so "A B" is the single byte 0xAB. An odd digit count is
		// rejected.
		if(digits.length() == 0 || digits.length() % 2 != 0) {
			return null;
		}
		int[] bytes = new int[digits.length() / 2];
		for(int i = 0; i < bytes.length; i++) {
			bytes[i] = Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	// ##### Keyboard #####

	private void handleKeyPressed(KeyEvent e) {
		int columns = getColumns();
		int length = getLength();
		// On an empty model no key is handled or consumed.
		if(length == 0) {
			return;
		}
		// With nothing selected, moves start from cell 0, so Right selects cell 1.
		int lead = selectionModel.isSelectionEmpty() ? 0 : selectionModel.getLeadRow() * columns + selectionModel.getLeadColumn();
		// One row fewer than fit in view, so one row stays visible; at least 1. For example, 320
		// pixels at 18 pixels per row gives 16.
		int pageRows = Math.max(1, getVisibleRect().height / getRowHeight() - 1);
		int target;
		switch(e.getKeyCode()) {
		case KeyEvent.VK_LEFT:
			target = lead - 1;
			break;
		case KeyEvent.VK_RIGHT:
			target = lead + 1;
			break;
		case KeyEvent.VK_UP:
			target = lead - columns;
			break;
		case KeyEvent.VK_DOWN:
			target = lead + columns;
			break;
		case KeyEvent.VK_PAGE_UP:
			target = lead - pageRows * columns;
			break;
		case KeyEvent.VK_PAGE_DOWN:
			target = lead + pageRows * columns;
			break;
		case KeyEvent.VK_HOME:
			// Home goes to the start of the lead's row, and Ctrl+Home to the first byte.
			target = e.isControlDown() ? 0 : lead - lead % columns;
			break;
		case KeyEvent.VK_END:
			// On a short last row this passes the end, and the clamp below stops it at the last
			// byte.
			target = e.isControlDown() ? length - 1 : lead - lead % columns + columns - 1;
			break;
		default:
			return;
		}
		// A move past either end stops at the first or last byte
		target = Math.max(0, Math.min(length - 1, target));
		navigateTo(target, e.isShiftDown());
		// Only navigation keys are consumed; others pass on to other listeners.
		e.consume();
	}

	private void handleKeyTyped(KeyEvent e) {
		// Keystrokes with modifiers, such as Ctrl+C, are not typed as data.
		if(e.isControlDown() || e.isAltDown() || e.isMetaDown() || selectionModel.isSelectionEmpty()) {
			return;
		}
		char c = e.getKeyChar();
		int value;
		if(editingText) {
			// Only codes 0x20 to 0xFF except DEL are accepted; higher characters do not fit in a
			// byte.
			if(c < 0x20 || c == 0x7F || c > 0xFF) {
				return;
			}
			value = c;
		} else {
			int digit = Character.digit(c, 16);
			if(digit < 0) {
				return;
			}
			value = digit;
		}
		// Typing goes to a single cell: a longer selection shrinks to its first cell
		if(getFirstSelectedRow() != getLastSelectedRow() || getFirstSelectedColumn() != getLastSelectedColumn()) {
			// Changing the selection clears lowNibble, so typing into a longer selection starts at
			// the high nibble.
			selectionModel.setSelection(getFirstSelectedRow(), getFirstSelectedColumn());
		}
		int row = getFirstSelectedRow();
		int column = getFirstSelectedColumn();
		boolean next = true;
		if(!editingText) {
			int old = model.getValueAt(row, column);
			// For example, on 0x3C typing 'A' gives 0xAC, and then typing '5' gives 0xA5.
			if(lowNibble) {
				value = (old & 0xF0) | value;
			} else {
				value = (value << 4) | (old & 0x0F);
				// The lead stays on this cell so the low nibble can be typed next.
				next = false;
			}
		}
		model.setValueAt(value, row, column);
		// Set after the write, because any selection change before this point clears the flag.
		lowNibble = !next;
		if(next) {
			int index = row * getColumns() + column + 1;
			// At the last byte the lead stays, and the next character overwrites the same byte
			// again.
			if(index < getLength()) {
				navigateTo(index, false);
			}
		}
		repaint();
		e.consume();
	}

	/**
	 * Moves the lead cell to the cell at index, counted in reading order, and scrolls it into
	 * view. extend keeps the start of the selection.
	 */
	private void navigateTo(int index, boolean extend) {
		int columns = getColumns();
		// Stops the selection listener from scrolling as well. The finally block restores the flag
		// even if a listener throws.
		navigating = true;
		try {
			if(extend) {
				selectionModel.setSelectionEnd(index / columns, index % columns);
			} else {
				selectionModel.setSelection(index / columns, index % columns);
			}
		} finally {
			navigating = false;
		}
		// Scrolls in the column being edited.
		scrollRectToVisible(getCellRect(index / columns, index % columns, editingText));
	}

	// ##### Layout #####

	/**
	 * Cells per full row.
	 */
	private int getColumns() {
		// An empty model still gets 16 columns, so the layout has a width.
		return model.getRowCount() > 0 ? model.getColumnCount(0) : 16;
	}

	/**
	 * Number of cells; only the last row may be short.
	 */
	private int getLength() {
		int rows = model.getRowCount();
		// For example, 3 rows of 16 with 5 cells in the last row gives 37.
		return rows == 0 ? 0 : (rows - 1) * getColumns() + model.getColumnCount(rows - 1);
	}

	private boolean isCell(int row, int column) {
		return row >= 0 && row < model.getRowCount() && column >= 0 && column < model.getColumnCount(row);
	}

	private FontMetrics getMetrics() {
		return getFontMetrics(getFont());
	}

	private int getCharWidth() {
		return getMetrics().charWidth('0');
	}

	public int getRowHeight() {
		// Two spare pixels leave room below the text for the underline and the caret bar.
		return getMetrics().getHeight() + 2;
	}

	/**
	 * Width of one cell of the hex column: two digits and a space.
	 */
	public int getColumnWidth() {
		return 3 * getCharWidth();
	}

	private int getSymbolWidth() {
		// symbolWidth is 0 until updateSymbolWidth sets it, so this is at least one character
		// wide.
		return Math.max(symbolWidth, getCharWidth());
	}

	/**
	 * Widens the cells of the text column to the widest of the symbols.
	 */
	public void updateSymbolWidth(Collection<String> symbols) {
		FontMetrics metrics = getMetrics();
		int width = 0;
		for(String symbol : symbols) {
			if(symbol != null) {
				width = Math.max(width, metrics.stringWidth(symbol));
			}
		}
		// Replaces the old width, so narrower symbols narrow the column again. Empty or all-null
		// symbols give 0.
		symbolWidth = width;
		// The preferred width depends on the symbol width, so the layout must be redone.
		revalidate();
		repaint();
	}

	private int getHexX() {
		// Leaves one character of margin on the left.
		return getCharWidth();
	}

	private int getTextX() {
		// For example, with 7-pixel characters and 16 columns: 7 + 16 * 21 + 7 = 350.
		return getHexX() + getColumns() * getColumnWidth() + getCharWidth();
	}

	private Rectangle getCellRect(int row, int column, boolean text) {
		if(text) {
			return new Rectangle(getTextX() + column * getSymbolWidth(), row * getRowHeight(), getSymbolWidth(), getRowHeight());
		} else {
			return new Rectangle(getHexX() + column * getColumnWidth(), row * getRowHeight(), getColumnWidth(), getRowHeight());
		}
	}

	/**
	 * The row under the point, or -1 outside the rows.
	 */
	public int rowAtPoint(Point point) {
		if(point.y < 0) {
			return -1;
		}
		int row = point.y / getRowHeight();
		return row < model.getRowCount() ? row : -1;
	}

	/**
	 * The column of the cell under the point, in the hex or the text column, or -1 outside them.
	 */
	public int columnAtPoint(Point point) {
		int row = rowAtPoint(point);
		if(row < 0) {
			return -1;
		}
		int column;
		if(point.x >= getTextX()) {
			column = (point.x - getTextX()) / getSymbolWidth();
		} else if(point.x >= getHexX()) {
			column = (point.x - getHexX()) / getColumnWidth();
		} else {
			return -1;
		}
		// Checked against this row's own count, so points past a short last row give -1.
		return column < model.getColumnCount(row) ? column : -1;
	}

	@Override
	public Dimension getPreferredSize() {
		if(isPreferredSizeSet()) {
			return super.getPreferredSize();
		}
		// Leaves one character of margin on the right.
		return new Dimension(getTextX() + getColumns() * getSymbolWidth() + getCharWidth(), model.getRowCount() * getRowHeight());
	}

	// ##### Painting #####

	@Override
	protected void paintComponent(Graphics g) {
		Rectangle clip = g.getClipBounds();
		if(clip == null) {
			clip = new Rectangle(0, 0, getWidth(), getHeight());
		}
		g.setColor(getBackground());
		g.fillRect(clip.x, clip.y, clip.width, clip.height);
		int rowHeight = getRowHeight();
		// Only rows that meet the clip are painted. An empty model makes lastRow -1, so nothing is
		// drawn.
		int firstRow = Math.max(0, clip.y / rowHeight);
		int lastRow = Math.min(model.getRowCount() - 1, (clip.y + clip.height) / rowHeight);
		Font font = getFont();
		Font boldFont = font.deriveFont(Font.BOLD);
		Font annotationFont = font.deriveFont(font.getSize2D() * 0.6f);
		Color selectionBackground = UIManager.getColor("TextArea.selectionBackground");
		// The extra pixel moves the text down by one of the row's two spare pixels.
		int ascent = getMetrics().getAscent() + 1;
		for(int row = firstRow; row <= lastRow; row++) {
			int columns = model.getColumnCount(row);
			for(int column = 0; column < columns; column++) {
				int value = model.getValueAt(row, column);
				Color foreground = colorModel.getForegroundAt(row, column);
				// The selection colour overrides the colour model's background.
				Color background = selectionModel.isSelected(row, column) ? selectionBackground : colorModel.getBackgroundAt(row, column);
				boolean underlined = styleModel.isUnderlined(row, column);
				g.setFont(styleModel.isBold(row, column) ? boldFont : font);
				Rectangle hex = getCellRect(row, column, false);
				Rectangle text = getCellRect(row, column, true);
				// With no background the cell keeps the fill made above.
				if(background != null) {
					g.setColor(background);
					g.fillRect(hex.x, hex.y, hex.width, hex.height);
					g.fillRect(text.x, text.y, text.width, text.height);
				}
				g.setColor(foreground != null ? foreground : getForeground());
				String digits = String.format("%02X", value);
				int digitsWidth = g.getFontMetrics().stringWidth(digits);
				g.drawString(digits, hex.x, hex.y + ascent);
				String symbol = model.getSymbolAt(row, column);
				// This local variable is the width of the drawn symbol, used for the underline,
				// not the field.
				int symbolWidth = g.getFontMetrics().stringWidth(symbol);
				g.drawString(symbol, text.x, text.y + ascent);
				if(underlined) {
					g.drawLine(hex.x, hex.y + ascent + 1, hex.x + digitsWidth - 1, hex.y + ascent + 1);
					g.drawLine(text.x, text.y + ascent + 1, text.x + symbolWidth - 1, text.y + ascent + 1);
				}
				String annotation = annotationModel.getAnnotation(row, column);
				if(annotation != null) {
					g.setFont(annotationFont);
					FontMetrics metrics = g.getFontMetrics();
					int width = metrics.stringWidth(annotation);
					// The annotation is right-aligned in the hex cell, drawn over the digits in a
					// smaller font.
					int x = hex.x + hex.width - width;
					g.setColor(Color.YELLOW);
					g.fillRect(x, hex.y, width, metrics.getAscent());
					g.setColor(Color.RED);
					g.drawString(annotation, x, hex.y + metrics.getAscent() - 1);
				}
			}
		}
		// Painted last, so the caret frame lies over the cell backgrounds.
		paintCaret(g);
	}

	/**
	 * Frames the lead cell: in the column being edited with the foreground colour, with the digit
	 * that typing goes to underlined, and in the other column in grey.
	 */
	private void paintCaret(Graphics g) {
		int row = selectionModel.getLeadRow();
		int column = selectionModel.getLeadColumn();
		// Draws nothing unless the lead is a cell of the model.
		if(!isCell(row, column)) {
			return;
		}
		Rectangle active = getCellRect(row, column, editingText);
		Rectangle other = getCellRect(row, column, !editingText);
		g.setColor(Color.GRAY);
		g.drawRect(other.x, other.y, other.width - 1, other.height - 1);
		g.setColor(getForeground());
		g.drawRect(active.x, active.y, active.width - 1, active.height - 1);
		if(!editingText) {
			int charWidth = getCharWidth();
			// The bar lies under the first digit for the high nibble and under the second for the
			// low one.
			int x = active.x + (lowNibble ? charWidth : 0);
			g.fillRect(x, active.y + active.height - 2, charWidth, 2);
		}
	}

	// ##### Interface Scrollable #####

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return new Dimension(getPreferredSize().width, VISIBLE_ROWS * getRowHeight());
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		if(orientation == SwingConstants.HORIZONTAL) {
			return getCharWidth();
		}
		// Scrolling by a row lines the top row up with the view
		int rowHeight = getRowHeight();
		// For example, with 18-pixel rows at y = 40 the offset is 4, so up scrolls 4 to y = 36 and
		// down scrolls 14 to y = 54.
		int offset = visibleRect.y % rowHeight;
		if(direction < 0) {
			return offset == 0 ? rowHeight : offset;
		} else {
			return rowHeight - offset;
		}
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		if(orientation == SwingConstants.HORIZONTAL) {
			return visibleRect.width;
		}
		int rowHeight = getRowHeight();
		// A page keeps one row of overlap and is at least one row; for example, a 320-pixel view
		// scrolls 288 pixels.
		return Math.max(rowHeight, (visibleRect.height / rowHeight - 1) * rowHeight);
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		// The columns keep their width and a horizontal scroll bar appears, rather than the
		// content being squeezed.
		return false;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		return false;
	}
}
