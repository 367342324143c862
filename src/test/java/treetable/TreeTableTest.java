/*
 * Drives a TreeTable over a small two-level call tree on the event thread: a press on a row's
 * handle expands it, and paths saved before a structure change can be reopened after it.
 */
package treetable;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/**
 * A call tree as the Profiler window shows it: column 0 is the tree and holds the node itself.
 */
class TreeTableTest {

	/**
	 * Each row names a parent, then its children in order; a node with no row of its own is a
	 * leaf.
	 */
	private static final String[][] CHILDREN = {{"root", "main", "vblank"}, {"main", "init", "loop"}};

	private final AbstractTreeTableModel model = new AbstractTreeTableModel("root") {
		private String[] children(Object parent) {
			for (String[] children : CHILDREN) {
				if (children[0].equals(parent)) {
					return children;
				}
			}
			// A one-element array gives a child count of 1 - 1 = 0, so any unlisted node is a
			// leaf.
			return new String[1];
		}

		@Override
		public int getChildCount(Object parent) {
			return children(parent).length - 1;
		}

		@Override
		public Object getChild(Object parent, int index) {
			return children(parent)[index + 1];
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int column) {
			return column == 0 ? "Procedure" : "Cycles";
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return Long.class;
		}

		@Override
		public Object getValueAt(Object node, int column) {
			// Cycles is the length of the node's name, so "loop" at row 2 gives 4L once main is
			// open.
			return column == 0 ? "name" : (long) node.toString().length();
		}

		@Override
		public boolean isCellEditable(Object node, int column) {
			return false;
		}

		@Override
		public void setValueAt(Object value, Object node, int column) {
		}
	};

	@Test
	void clickOnHandleExpandsNode() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			TreeTable table = new TreeTable(model);
			table.setSize(400, 200);
			table.doLayout();
			// The root stays hidden, so only main and vblank show as rows.
			assertEquals(2, table.getRowCount());
			assertEquals("main", table.getValueAt(0, 0));

			Rectangle cell = table.getCellRect(0, 0, true);
			// The press lands two pixels into column 0, on main's handle, and it also selects that
			// row.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, cell.x + 2, cell.y + cell.height / 2, 1, false, MouseEvent.BUTTON1));

			assertEquals(4, table.getRowCount());
			assertEquals("init", table.getValueAt(1, 0));
			assertEquals(4L, table.getValueAt(2, 1));
			assertEquals("vblank", table.getValueAt(3, 0));
			assertEquals(0, table.getSelectedRow());

			// the Profiler keeps the expanded nodes over a structure change
			List<TreePath> expanded = table.getExpandedPaths();
			// A structure change on the root collapses the tree back to its two top rows.
			model.fireTreeStructureChanged(model, new Object[]{"root"}, null, null);
			assertEquals(2, table.getRowCount());
			table.expandPaths(expanded);
			assertEquals(4, table.getRowCount());
		});
	}
}
