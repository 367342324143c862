package hexeditor;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * A HexEditor over 40 bytes (two rows of 16 and a short row of 8), joined to its model the way
 * the memory editor joins it: each write records whether it went to the first selected cell and
 * how many cells were selected then, which is what the memory editor's undo snapshots.
 */
class HexEditorTest {
	/**
	 * Forty bytes make two full rows of 16 and a last row of 8.
	 */
	private final int[] bytes = new int[40];
	private final List<String> writes = new ArrayList<String>();
	private HexEditor editor;

	private void create() throws Exception {
		for(int i = 0; i < bytes.length; i++) {
			// Each byte holds three times its index, so a logged value shows which byte it came
			// from: byte 2 holds 0x06 and byte 15 holds 0x2D.
			bytes[i] = i * 3;
		}
		SwingUtilities.invokeAndWait(() -> {
			editor = new HexEditor(new AbstractHexEditorModel() {
				@Override
				public int getRowCount() {
					// Rounds up, so a part row counts as a row: (40 + 15) / 16 = 3.
					return (bytes.length + 15) / 16;
				}
				@Override
				public int getColumnCount(int row) {
					// The last row holds 40 % 16 = 8 columns; a length that is a multiple of 16
					// gives a full last row.
					return row == getRowCount() - 1 && bytes.length % 16 != 0 ? bytes.length % 16 : 16;
				}
				@Override
				public int getValueAt(int row, int column) {
					return bytes[row * 16 + column];
				}
				@Override
				public void setValueAt(int value, int row, int column) {
					// This is read before the byte changes, so the log shows the selection as it
					// stood at the time of the write.
					boolean first = row == editor.getFirstSelectedRow() && column == editor.getFirstSelectedColumn();
					writes.add(String.format("%d:%02X%s", row * 16 + column, value, first ? "*" + editor.getSelectedBytes().length : ""));
					bytes[row * 16 + column] = value;
				}
			});
			new JScrollPane(editor).setSize(600, 200);
		});
	}

	private void onEdt(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
	}

	/** Hands key events to the editor's key listeners, as the focus manager does when it has the focus */
	private void key(int id, int modifiers, int keyCode, char c) {
		KeyEvent event = new KeyEvent(editor, id, 0, modifiers, keyCode, c);
		for(KeyListener listener : editor.getKeyListeners()) {
			if(id == KeyEvent.KEY_TYPED) {
				listener.keyTyped(event);
			} else {
				listener.keyPressed(event);
			}
		}
	}

	private void type(char c) {
		key(KeyEvent.KEY_TYPED, 0, KeyEvent.VK_UNDEFINED, c);
	}

	private void mouse(int id, int row, int column, int modifiers) {
		// The 2 pixels keep the point inside the cell rather than on its edge.
		int x = editor.getColumnWidth() / 3 + column * editor.getColumnWidth() + 2;
		int y = row * editor.getRowHeight() + 2;
		// The button mask makes a MOUSE_DRAGGED count as a drag with the left button held.
		editor.dispatchEvent(new MouseEvent(editor, id, 0, modifiers | InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	void typingHexDigitsOverwritesBytesThroughTheModel() throws Exception {
		create();
		onEdt(() -> {
			editor.setSelection(0, 14);
			// The selection runs from byte 14 to byte 18.
			editor.setSelectionEnd(1, 2);
			type('a');
			type('5');
			// 'x' is not a hex digit, so it adds nothing to the log.
			type('x');
			// Byte 15 holds 0x2D; '0' replaces its high nibble, which gives 0x0D.
			type('0');
		});
		// The selection shrinks to its first cell, both nibbles go to it, then the caret moves on
		assertEquals(List.of("14:AA*1", "14:A5*1", "15:0D*1"), writes);
		assertEquals(0xA5, bytes[14]);
		assertEquals(0x0D, bytes[15]);
		assertEquals(0, editor.getFirstSelectedRow());
		assertEquals(15, editor.getFirstSelectedColumn());
	}

	@Test
	void selectionEventsFollowTheRange() throws Exception {
		create();
		List<int[]> events = new ArrayList<int[]>();
		onEdt(() -> {
			// The event carries only the first cell, so the last cell is read from the editor.
			editor.getSelectionModel().addHexEditorSelectionListener(e -> events.add(new int[] {e.getFirstRow(), e.getFirstColumn(), editor.getLastSelectedRow(), editor.getLastSelectedColumn()}));
			mouse(MouseEvent.MOUSE_PRESSED, 1, 3, 0);
			// Dragging above the anchor makes (0, 9) the first cell, while the anchor (1, 3)
			// becomes the last.
			mouse(MouseEvent.MOUSE_DRAGGED, 0, 9, 0);
			// Shift+Down moves the dragged end from (0, 9) to (1, 9), which is now after the
			// anchor.
			key(KeyEvent.KEY_PRESSED, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
			// Without Shift, the selection collapses into a single cell one row down.
			key(KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
		});
		assertEquals(4, events.size());
		assertArrayEquals(new int[] {1, 3, 1, 3}, events.get(0));
		assertArrayEquals(new int[] {0, 9, 1, 3}, events.get(1));
		assertArrayEquals(new int[] {1, 3, 1, 9}, events.get(2));
		// Moving down from the middle row into the short last row stops at its last byte
		assertArrayEquals(new int[] {2, 7, 2, 7}, events.get(3));
		assertTrue(editor.getSelectionModel().isSelected(2, 7));
		assertFalse(editor.getSelectionModel().isSelected(2, 6));
	}

	@Test
	void copyThenPasteMovesBytes() throws Exception {
		create();
		onEdt(() -> {
			editor.setSelection(0, 1);
			// This copies bytes 1 to 4, whose values are 03 06 09 0C.
			editor.setSelectionEnd(0, 4);
			editor.copyToClipboard();
			// Byte 38 is row 2, column 6, so only two bytes fit before the end.
			editor.setSelection(2, 6);
			assertTrue(editor.canPasteFromClipboard());
			editor.pasteFromClipboard();
		});
		// The paste stops at the end of the model; the range it writes is selected before the first write
		assertEquals(List.of("38:03*2", "39:06"), writes);
		assertEquals(2, editor.getLastSelectedRow());
		assertEquals(7, editor.getLastSelectedColumn());
	}
}
