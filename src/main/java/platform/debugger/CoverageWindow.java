/*
 * A single dialog that shows how often each ROM and RAM address has been accessed, with one tab
 * per memory area. Each tab holds a sortable two-column table plus two colour strips: an overview
 * that squeezes the whole address range into its width, and a board that shows one pixel per
 * address from a movable start. The tables, boards and overviews sit in parallel two-slot arrays,
 * where index 0 is ROM and 1 is RAM, and the selected tab index picks the slot. Counts are read
 * live from the Debugger, so the window itself keeps only view state. Other code drives it through
 * open, update and close; update(false) detaches each table's row sorter and update(true)
 * reattaches it and re-sorts.
 */
package platform.debugger;

import common.MenuItem;
import common.ScreenUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import platform.Emulicious;
import platform.GoToDialog;

@SuppressWarnings("serial")
class CoverageWindow extends JDialog {


	/**
	 * The one instance, created lazily by open and set back to null by close; update does nothing
	 * while it is null or hidden.
	 */
	private static CoverageWindow window;

	private final Debugger debugger;

	/**
	 * Index 0 holds the ROM model and index 1 the RAM model, matching tables, overviews, boards
	 * and the tab order.
	 */
	private final AbstractTableModel[] tableModels = new AbstractTableModel[2];
	private final JTable[] tables = new JTable[2];
	private final CoverageOverview[] overviews = new CoverageOverview[2];
	private final CoverageBoard[] boards = new CoverageBoard[2];

	private final JTabbedPane tabbedPane = new JTabbedPane();

	/**
	 * Holds each table's sorter while update(false) has it detached, so update(true) can put the
	 * same sorter back.
	 */
	@SuppressWarnings("unchecked")
	private final RowSorter<? extends TableModel>[] sorters = new RowSorter[2];


	/**
	 * Builds both tabs and the menu, then restores the saved position and size only when no
	 * visible window exists. A stored value that getInt cannot parse raises NumberFormatException,
	 * which falls back to centring over the debugger or to pack().
	 */
	private CoverageWindow(final Debugger debugger) {
		final JButton recordButton = new JButton();

		setTitle(Emulicious.TITLE + " - Coverage");
		setIconImage(debugger.getIconImages().get(0));
		this.debugger = debugger;

		final JPanel panel1 = new JPanel(new BorderLayout());
		add(panel1, BorderLayout.NORTH);
		final JPanel panel2 = new JPanel();
		panel1.add(panel2, BorderLayout.NORTH);

		panel2.add(recordButton);
		recordButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				// Toggles recording first, then reads the state back so the button label always
				// matches what the debugger actually holds.
				debugger.setRecordCoverage(!debugger.isRecordCoverage());
				recordButton.setText(debugger.isRecordCoverage() ? "Stop recording accesses" : "Start recording accesses");
				update();
			}
		});
		recordButton.setText(debugger.isRecordCoverage() ? "Stop recording accesses" : "Start recording accesses");

		final JButton clearButton = new JButton("Clear collected data");
		panel2.add(clearButton);
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				debugger.clearCoverageData();
				update();
			}
		});

		// The tab order must stay ROM then RAM, because the Go To action uses the selected tab
		// index directly as an index into tables.
		tabbedPane.add("ROM", createROMcoveragePanel());
		tabbedPane.add("RAM", createRAMcoveragePanel());
		add(tabbedPane, BorderLayout.CENTER);

		final JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		menuBar.add(makeMenuNavigate());
		debugger.installRunActions(getRootPane());

		// During the first construction the static field is still null, so the saved geometry is
		// always applied then.
		if (window == null || !window.isVisible()) {
			boolean nok = false;
			try {
				setLocation(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"), Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
			}
			catch (NumberFormatException numberFormatException) {
				nok = true;
			}
			if (nok)
				setLocationRelativeTo(debugger);
			nok = false;
			try {
				setSize(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"), Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
			}
			catch (NumberFormatException numberFormatException) {
				nok = true;
			}
			if (nok)
				pack();
		}

		// If the restored corner lies on no attached screen, the window is moved back over the
		// debugger so it cannot open out of sight.
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null)
			setLocationRelativeTo(debugger);
	}

	private JMenu makeMenuNavigate() {
		// Local final copies of the fields, so the anonymous listeners below can capture them.
		final Debugger debugger = this.debugger;
		final JTabbedPane tabbedPane = this.tabbedPane;
		final JTable[] tables = this.tables;
		JMenu menu = new JMenu("Navigate");
		menu.setMnemonic('n');
		MenuItem menuItem1 = new MenuItem("Go To", 'g');
		menu.add(menuItem1);
		menuItem1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				final int panelI = tabbedPane.getSelectedIndex();
				if (panelI < 0)
					return;
				final JTable table = tables[panelI];
				final int panelIactual = panelI;
				// The ROM tab gets a dialog with label lookup and a live preview while typing; the
				// RAM tab gets a plain hex prompt.
				if (panelI == 0) {
					// The current view row is remembered so the selection can be restored if the
					// dialog is cancelled.
					int currentAddr = table.getSelectedRow();
					if (GoToDialog.open(CoverageWindow.this, "Enter ROM Address (HEX) or label:", debugger.getAllLabels(), new DocumentListener() {
						private String prevText;

						public void removeUpdate(DocumentEvent documentEvent) {
						}

						// On each insertion the text is parsed as hex, for example "1A0" gives
						// model row 416, which is converted to its view row, selected and scrolled
						// into view. Text that is not hex is looked up as a label instead.
						// prevText stops the same text from jumping again, and deletions are
						// ignored entirely.
						public void insertUpdate(DocumentEvent documentEvent) {
							int row = -1;
							Document doc = documentEvent.getDocument();
							try {
								String text = doc.getText(0, doc.getLength());
								if (!text.equals(prevText)) {
									try {
										row = Integer.parseInt(text, 16);
									}
									catch (NumberFormatException numberFormatException) {
										if (panelIactual == 0)
											row = debugger.getLabelAddress(text);
									}
									// Only a non-negative address moves the selection, so a failed
									// label lookup leaves the table where it is.
									if (row >= 0) {
										row = table.convertRowIndexToView(row);
										table.getSelectionModel().setSelectionInterval(row, row);
										scrollRowToVisible(table, row);
									}
								}
								prevText = text;
							}
							catch (BadLocationException badLocationException) {
							}
						}

						public void changedUpdate(DocumentEvent documentEvent) {
						}
					}) == null) {
						// A null result means the dialog was cancelled, so the selection and
						// scroll position from before the preview are put back.
						table.getSelectionModel().setSelectionInterval(currentAddr, currentAddr);
						scrollRowToVisible(table, currentAddr);
					}
				}
				else {
					// A RAM address in hex is treated as a model row, for example "C0" selects row
					// 192. Input that does not parse as hex is silently ignored.
					String addrStr = JOptionPane.showInputDialog(CoverageWindow.this, "Enter RAM Address (HEX):");
					if (addrStr != null) {
						int addr = -1;
						try {
							addr = Integer.parseInt(addrStr, 16);
							addr = table.convertRowIndexToView(addr);
							table.getSelectionModel().setSelectionInterval(addr, addr);
							scrollRowToVisible(table, addr);
						}
						catch (NumberFormatException numberFormatException) {
						}
					}
				}
			}
		});
		// Bound to G together with the platform's menu shortcut modifier.
		menuItem1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		return menu;
	}

	/**
	 * Builds a target rectangle as wide as the viewport and half its height, shifted up by a
	 * quarter of the viewport height. For example, with a 400 px viewport and a row at y 1000, the
	 * target covers y 900 to 1100, so the row lands with some context around it rather than at an
	 * edge. It returns whether the view actually scrolled; callers here ignore that result.
	 */
	private static boolean scrollRowToVisible(JTable table, int row) {
		Rectangle cellBounds = table.getCellRect(row, 0, true);
		Rectangle visibleRect = table.getVisibleRect();

		cellBounds.x = 0;
		cellBounds.width = visibleRect.width;

		cellBounds.height = visibleRect.height / 2;
		cellBounds.y -= cellBounds.height / 2;

		table.scrollRectToVisible(cellBounds);

		return table.getVisibleRect().y != visibleRect.y;
	}

	private JPanel createROMcoveragePanel() {
		final Debugger debugger = this.debugger;
		final JTable[] tables = this.tables;
		final JPanel panel = new JPanel(new BorderLayout());
		tables[0] = createROMcoverageTable();
		tables[0].addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent mouseEvent) {
				// An even click count (2, 4, …) counts as a double-click and sends the clicked
				// address to the debugger's code view.
				if (SwingUtilities.isLeftMouseButton(mouseEvent) && mouseEvent.getClickCount() > 0)
					if ((mouseEvent.getClickCount() & 1) == 0)
						debugger.setSelectedAddress(tables[0].convertRowIndexToModel(tables[0].getSelectedRow()));
			}
		});
		// The overview goes on top and the board below it, with a 16 px gap between them.
		final JPanel panel2 = new JPanel(new GridLayout(2, 1, 0, 16));
		// The board must exist first, because the overview's constructor registers itself with the
		// board.
		boards[0] = new CoverageBoard(debugger, tables[0], false);
		panel2.add(overviews[0] = new CoverageOverview(debugger, tables[0], boards[0], false));
		panel2.add(boards[0]);
		panel.add(panel2, BorderLayout.NORTH);
		panel.add(new JScrollPane(tables[0]), BorderLayout.CENTER);
		return panel;
	}

	private JTable createROMcoverageTable() {
		final Debugger debugger = this.debugger;
		// Row index equals ROM address. The model reads names, exclusion state and counts from the
		// debugger on every call, so a repaint is enough to show new data.
		return createCoverageTable(tableModels[0] = new AbstractTableModel() {
			private final String[] COLUMN_NAMES = { "Address", "Accesses" };

			public Object getValueAt(int row, int column) {
				if (row < 0)
					return "0";
				switch (column) {
				case 0:
					// Excluded addresses keep their normal text but gain a visible prefix, so they
					// can still be found and sorted.
					if (debugger.isROMcoverageExcluded(row))
						return "(excluded)" + debugger.romAddressToString(row);
					else
						return debugger.romAddressToString(row);
				default:
					return debugger.getCoverage(row);
				}
			}

			public int getRowCount() {
				return debugger.getROMsize();
			}

			public int getColumnCount() {
				return COLUMN_NAMES.length;
			}

			public String getColumnName(int column) {
				return COLUMN_NAMES[column];
			}

			// Declaring column 1 as Long makes the row sorter compare counts numerically, and the
			// strips rely on it when they cast values to Long.
			public Class<?> getColumnClass(int column) {
				switch (column) {
				case 1:
					return Long.class;
				}
				return super.getColumnClass(column);
			}
		});
	}

	private JPanel createRAMcoveragePanel() {
		final Debugger debugger = this.debugger;
		final JTable[] tables = this.tables;
		final JPanel panel = new JPanel(new BorderLayout());
		tables[1] = createRAMcoverageTable();
		tables[1].addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent mouseEvent) {
				if (SwingUtilities.isLeftMouseButton(mouseEvent) && mouseEvent.getClickCount() > 0)
					if ((mouseEvent.getClickCount() & 1) == 0)
						debugger.setSelectedRAMaddress(tables[1].convertRowIndexToModel(tables[1].getSelectedRow()));
			}
		});
		final JPanel panel2 = new JPanel(new GridLayout(2, 1, 0, 16));
		boards[1] = new CoverageBoard(debugger, tables[1], true);
		panel2.add(overviews[1] = new CoverageOverview(debugger, tables[1], boards[1], true));
		panel2.add(boards[1]);
		panel.add(panel2, BorderLayout.NORTH);
		panel.add(new JScrollPane(tables[1]), BorderLayout.CENTER);
		return panel;
	}

	private JTable createRAMcoverageTable() {
		final Debugger debugger = this.debugger;
		// The RAM counterpart of the ROM model, where the row index is the RAM offset and the row
		// count is the RAM length.
		return createCoverageTable(tableModels[1] = new AbstractTableModel() {
			private final String[] COLUMN_NAMES = { "Address", "Accesses" };

			public Object getValueAt(int row, int column) {
				if (row < 0)
					return "0";
				switch (column) {
				case 0:
					if (debugger.isRAMcoverageExcluded(row))
						return "(excluded)" + debugger.ramAddressToString(row);
					else
						return debugger.ramAddressToString(row);
				default:
					return debugger.getRamCoverage(row);
				}
			}

			public int getRowCount() {
				return debugger.getRAMlength();
			}

			public int getColumnCount() {
				return COLUMN_NAMES.length;
			}

			public String getColumnName(int column) {
				return COLUMN_NAMES[column];
			}

			public Class<?> getColumnClass(int column) {
				switch (column) {
				case 1:
					return Long.class;
				}
				return super.getColumnClass(column);
			}
		});
	}

	/**
	 * A linear scan over the selected rows, used so that a right-click inside an existing
	 * multi-selection keeps that selection.
	 */
	private static boolean isRowSelected(JTable table, int row) {
		for (int selRow : table.getSelectedRows())
			if (selRow == row)
				return true;
		return false;
	}

	/**
	 * Shared setup for both tables: a monospaced font, an automatically created row sorter (the
	 * one update later detaches and reattaches), popup and double-click handling, and sizing.
	 */
	private JTable createCoverageTable(AbstractTableModel model) {
		final JTable table = new JTable();

		table.setFont(new Font(Font.MONOSPACED, table.getFont().getStyle(), table.getFont().getSize()));
		table.setModel(model);
		table.setAutoCreateRowSorter(true);

		table.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent mouseEvent) {
				// The popup trigger is checked on both press and release because platforms differ
				// on which event carries it. Right-clicking an unselected row replaces the
				// selection with that row.
				if (mouseEvent.isPopupTrigger()) {
					int row = table.rowAtPoint(mouseEvent.getPoint());
					if (!isRowSelected(table, row))
						table.getSelectionModel().setSelectionInterval(row, row);
					showPopupMenu(mouseEvent.getPoint(), table);
				}
				else if (SwingUtilities.isLeftMouseButton(mouseEvent) && mouseEvent.getClickCount() > 0)
					if ((mouseEvent.getClickCount() & 1) == 0)
						selectSelectedAddressInDebugger(table);
			}

			public void mouseReleased(MouseEvent mouseEvent) {
				if (mouseEvent.isPopupTrigger()) {
					int row = table.rowAtPoint(mouseEvent.getPoint());
					if (!isRowSelected(table, row))
						table.getSelectionModel().setSelectionInterval(row, row);
					showPopupMenu(mouseEvent.getPoint(), table);
				}
			}
		});

		// The rendered size of the first address cell sets the row height and the width of both
		// columns, so every address string fits.
		Dimension dim = table.getCellRenderer(0, 0).getTableCellRendererComponent(table, table.getValueAt(0, 0), false, false, 0, 0).getPreferredSize();
		int cellWidth = dim.width + table.getIntercellSpacing().width;
		table.setRowHeight(dim.height);

		TableColumn column = table.getColumnModel().getColumn(0);
		column.setMinWidth(cellWidth);
		column.setPreferredWidth(cellWidth + table.getIntercellSpacing().width);

		column = table.getColumnModel().getColumn(1);
		column.setPreferredWidth(cellWidth + table.getIntercellSpacing().width);

		return table;
	}

	/**
	 * Convenience form that re-sorts as well as repainting.
	 */
	public static void update() {
		update(true);
	}

	public static void update(boolean doSort) {
		if (window == null || !window.isVisible())
			return;
		// Reattaches any sorter that update(false) removed and calls allRowsChanged, so rows are
		// re-ordered by the current counts.
		if (doSort) {
			for (int i = 0; i < window.tables.length; i++) {
				JTable table = window.tables[i];
				if (table.getRowSorter() == null) {
					table.setRowSorter(window.sorters[i]);
					window.sorters[i].allRowsChanged();
					table.getTableHeader().repaint();
				}
				table.repaint();
			}
		}
		else {
			// Removes each table's sorter and keeps it in sorters, so rows show in address order,
			// with view index equal to model index, until update(true) is called.
			for (int i = 0; i < window.tables.length; i++) {
				JTable table = window.tables[i];
				if (table.getRowSorter() != null) {
					window.sorters[i] = table.getRowSorter();
					table.setRowSorter(null);
					table.getTableHeader().repaint();
				}
				table.repaint();
			}
		}
		// Both strips of both tabs are repainted, because they read counts straight from the
		// tables.
		for (CoverageOverview overview : window.overviews)
			overview.repaint();
		for (CoverageBoard board : window.boards)
			board.repaint();
	}

	/**
	 * Builds the context menu for the table's lead selected row, converted to a model index, which
	 * is the address. Each action checks which table it belongs to in order to choose the ROM or
	 * RAM call.
	 */
	private void showPopupMenu(Point pt, final JTable table) {
		try {
			final int address = table.convertRowIndexToModel(table.getSelectedRow());
			final Debugger debugger = this.debugger;
			final JTable[] tables = this.tables;
			final CoverageOverview[] overviews = this.overviews;
			final CoverageBoard[] boards = this.boards;
			JPopupMenu menu = new JPopupMenu();
			MenuItem item = new MenuItem("Select in Debugger");
			menu.add(item);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					if (table == tables[0])
						debugger.setSelectedAddress(address);
					else
						debugger.setSelectedRAMaddress(address);
				}
			});
			item = new MenuItem("Select in Memory Editor");
			menu.add(item);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					if (table == tables[0])
						debugger.openROMaddressInMemoryEditor(address, address);
					else
						debugger.openRAMaddressInMemoryEditor(address, address);
				}
			});
			// Reset clears the count for every selected row, not just the clicked one, then
			// repaints that tab's strips and table.
			item = new MenuItem("Reset");
			menu.add(item);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					if (table == tables[0]) {
						for (int row : getSelectedAddresses(table))
							debugger.resetROMcoverage(row);
						overviews[0].repaint();
						boards[0].repaint();
					}
					else {
						for (int row : getSelectedAddresses(table))
							debugger.resetRAMcoverage(row);
						overviews[1].repaint();
						boards[1].repaint();
					}
					table.repaint();
				}
			});
			// The label is chosen from the lead address only, and the action applies its inverse
			// to all selected rows. For example, if the lead address is excluded, every selected
			// row becomes included, so a mixed selection ends up uniform.
			final boolean excluded = table == tables[0] && debugger.isROMcoverageExcluded(address)
					|| table == tables[1] && debugger.isRAMcoverageExcluded(address);
			item = new MenuItem(excluded ? "Include" : "Exclude");
			menu.add(item);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					if (table == tables[0])
						for (int row : getSelectedAddresses(table))
							debugger.setExcludedFromROMcoverage(row, !excluded);
					else
						for (int row : getSelectedAddresses(table))
							debugger.setExcludedFromRAMcoverage(row, !excluded);
					table.repaint();
				}
			});
			// Offered only in the RAM tab. The offset is combined with 0xC000 by bitwise OR, so
			// offset 0x12 gives 0xC012, and that address is wrapped in a read expression for the
			// watch window.
			if (table == tables[1]) {
				item = new MenuItem("Watch");
				menu.add(item);
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						RAMWatchWindow.open(debugger, debugger.asExpression(0xC000 | address).wrapInRead(), false);
					}
				});
			}
			menu.show(table, pt.x, pt.y);
		}
		catch (Exception e) {
			/* errors while building the popup menu are ignored */
		}
	}

	/**
	 * Used by the double-click in mousePressed; the view row is converted to a model row so that
	 * sorting cannot send the wrong address.
	 */
	private void selectSelectedAddressInDebugger(JTable table) {
		int row = table.convertRowIndexToModel(table.getSelectedRow());
		Debugger debugger = this.debugger;
		if (table == tables[0])
			debugger.setSelectedAddress(row);
		else
			debugger.setSelectedRAMaddress(row);
	}

	/**
	 * Converts each selected view row to its model index, which is the address, in place in the
	 * array returned by getSelectedRows.
	 */
	private static int[] getSelectedAddresses(JTable table) {
		int[] addrs = table.getSelectedRows();
		for (int i = 0; i < addrs.length; i++)
			addrs[i] = table.convertRowIndexToModel(addrs[i]);
		return addrs;
	}

	/**
	 * Creates the window on first use. When nopop is true, an already visible window is left as it
	 * is; otherwise setVisible(true) is called.
	 */
	public static void open(Debugger debugger, boolean nopop) {
		if (window == null)
			window = new CoverageWindow(debugger);
		if (!nopop || !window.isVisible())
			window.setVisible(true);
	}

	/**
	 * Saves the open flag and geometry under the same "Window" + class name keys the constructor
	 * reads, then disposes the window and clears the field so the next open builds it again.
	 */
	public static void close() {
		if (window == null)
			return;
		Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Open", Boolean.toString(window.isVisible()));
		Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "X", Integer.toString(window.getX()));
		Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Y", Integer.toString(window.getY()));
		Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Width", Integer.toString(window.getWidth()));
		Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Height", Integer.toString(window.getHeight()));
		window.dispose();
		window = null;
	}

	/**
	 * Draws one pixel column per address, beginning at start. For example, an 800 px wide board
	 * with start 0x1000 shows 0x1000 through 0x131F.
	 */
	private class CoverageBoard extends JPanel {
		private final Debugger debugger;
		private final JTable table;
		private final boolean ram;
		private CoverageOverview overview;
		private int start;

		public CoverageBoard(Debugger debugger, final JTable table, boolean ram) {
			this.debugger = debugger;
			this.table = table;
			this.ram = ram;
			// A one-element array so the anonymous listeners can share a mutable flag. It is set
			// while the board changes the selection itself, so the selection listener does not
			// re-centre the board.
			final boolean adjusting[] = new boolean[1];
			MouseAdapter adapter = new MouseAdapter() {
				public void mouseClicked(MouseEvent mouseEvent) {
					handleMouseEvent(mouseEvent);
				}

				public void mouseDragged(MouseEvent mouseEvent) {
					handleMouseEvent(mouseEvent);
				}

				private void handleMouseEvent(MouseEvent mouseEvent) {
					if (SwingUtilities.isLeftMouseButton(mouseEvent)) {
						int col = columnAt(mouseEvent.getX());
						if (col < 0)
							return;
						// toRow gives a model row, which must be converted to a view row before it
						// is selected in a possibly sorted table.
						int row = table.convertRowIndexToView(toRow(col));
						adjusting[0] = true;
						table.getSelectionModel().setSelectionInterval(row, row);
						adjusting[0] = false;
						table.scrollRectToVisible(table.getCellRect(row, 0, true));
					}
				}
			};
			addMouseListener(adapter);
			addMouseMotionListener(adapter);
			// A selection made outside the board re-centres it on the selected address. For
			// example, address 0x2000 on an 800 px board gives start 0x2000 - 400 = 0x1E70.
			table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent listSelectionEvent) {
					if (table.getSelectedRow() < 0)
						return;
					else if (!adjusting[0])
						setStart(table.convertRowIndexToModel(table.getSelectedRow()) - getWidth() / 2);
					else
						/* selection came from this board */
						repaint();
				}
			});
		}

		public void setOverview(CoverageOverview overview) {
			this.overview = overview;
		}

		/**
		 * Clamps start to the range 0 to rowCount - width. Because the upper clamp runs last,
		 * start becomes negative when the board is wider than the row count.
		 */
		public void setStart(int start) {
			if (start < 0)
				start = 0;
			if ((start + getWidth()) > table.getRowCount())
				start = table.getRowCount() - getWidth();
			this.start = start;
			repaint();
		}

		public int getStart() {
			return start;
		}

		/**
		 * One column per pixel, so the column count is the current width and columnAt maps x to a
		 * column unchanged.
		 */
		public int getColumnCount() {
			return getWidth();
		}

		public int columnAt(int x) {
			return x;
		}

		/**
		 * Column 0 maps to start, and each column to the row after the previous one.
		 */
		public int toRow(int col) {
			if (col < 0)
				return -1;
			return start + col;
		}

		private void paintColumn(Graphics graphics, int col, Color color) {
			if (color == null)
				color = Color.BLACK;
			graphics.setColor(color);
			graphics.fillRect(col, 0, 1, getHeight());
		}

		protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);
			// Re-clamps start here as well, because the width or row count may have changed since
			// setStart. The overview is then repainted, since its band depends on start.
			if ((start + getWidth()) > table.getRowCount()) {
				start = table.getRowCount() - getWidth();
				if (overview != null)
					overview.repaint();
			}
			// Each column covers the rows from toRow(c) up to toRow(c + 1), which is exactly one
			// row here. It is coloured by the row with the highest count, and maxRow stays -1 when
			// all counts are zero.
			for (int c = 0; c < getColumnCount(); c++) {
				int nr = toRow(c + 1);
				long max = 0;
				int maxRow = -1;
				for (int r = toRow(c); r < nr; r++) {
					// The model row is converted to a view row and then read through the table,
					// which maps it back, so the value belongs to address r whatever the sort
					// order.
					long val = (Long)table.getValueAt(table.convertRowIndexToView(r), 1);
					if (val > max) {
						max = val;
						maxRow = r;
					}
				}
				paintColumn(graphics, c, debugger.getCoverageColor(maxRow, ram));
			}
			// The selected address, if it falls inside the visible range, is marked with a mostly
			// opaque white line.
			int row = table.getSelectedRow();
			if (row >= 0) {
				int col = table.convertRowIndexToModel(row) - start;
				if (col >= 0 && col < getWidth()) {
					graphics.setColor(new Color(0xc0ffffff, true));
					graphics.fillRect(col, 0, 1, getHeight());
				}
			}
		}

		/**
		 * Preferred width is one pixel per row, capped at 0x4000 pixels; height is 48 pixels.
		 */
		public Dimension getPreferredSize() {
			return new Dimension(Math.min(table.getRowCount(), 0x4000), 48);
		}
	}

	/**
	 * Spreads the whole address range over its width. For example, with 0x8000 rows and 800 px,
	 * each column covers 40.96 rows, so column 10 covers rows 409 through 449.
	 */
	private class CoverageOverview extends JPanel {
		private final Debugger debugger;
		private final JTable table;
		private final CoverageBoard board;
		private final boolean ram;

		public CoverageOverview(final Debugger debugger, final JTable table, final CoverageBoard board, final boolean ram) {
			this.debugger = debugger;
			this.table = table;
			this.board = board;
			this.ram = ram;
			board.setOverview(this);
			MouseAdapter adapter = new MouseAdapter() {
				public void mouseClicked(MouseEvent mouseEvent) {
					handleMouseEvent(mouseEvent);
				}

				public void mouseDragged(MouseEvent mouseEvent) {
					handleMouseEvent(mouseEvent);
				}

				private void handleMouseEvent(MouseEvent mouseEvent) {
					if (SwingUtilities.isLeftMouseButton(mouseEvent)) {
						int col = columnAt(mouseEvent.getX());
						if (col < 0)
							return;
						// A click or drag moves the board so it starts at the first row of that
						// column, and the board clamps the value.
						board.setStart(toRow(col));
						repaint();
					}
				}
			};
			addMouseListener(adapter);
			addMouseMotionListener(adapter);
		}

		private int getColumnCount() {
			return getWidth();
		}

		public int columnAt(int x) {
			return x;
		}

		public int toRow(int col) {
			if (col < 0)
				return -1;
			// A float ratio is used so that ranges which do not divide evenly still cover every
			// row exactly once.
			return (int)(col * ((float)table.getRowCount() / getColumnCount()));
		}

		/**
		 * The inverse of toRow, used to place the band that marks the board's range.
		 */
		private int toColumn(int row) {
			if (row < 0)
				return -1;
			return (int)(row / ((float)table.getRowCount() / getColumnCount()));
		}

		private void paintColumn(Graphics graphics, int col, Color color) {
			if (color == null)
				color = Color.BLACK;
			graphics.setColor(color);
			graphics.fillRect(col, 0, 1, getHeight());
		}

		protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);
			// Each column takes the highest count in its range of rows, so a single accessed
			// address among many unaccessed ones still shows.
			for (int c = 0; c < getColumnCount(); c++) {
				int nr = toRow(c + 1);
				long max = 0;
				int maxRow = -1;
				for (int r = toRow(c); r < nr; r++) {
					long val = (Long)table.getValueAt(table.convertRowIndexToView(r), 1);
					if (val > max) {
						max = val;
						maxRow = r;
					}
				}
				paintColumn(graphics, c, debugger.getCoverageColor(maxRow, ram));
			}
			// A translucent white band covers the columns the board shows. For example, at 40.96
			// rows per column, a board at start 4096 that is 800 px wide covers columns 100 to
			// 119.
			graphics.setColor(new Color(0x80ffffff, true));
			graphics.fillRect(toColumn(board.getStart()), 1, toColumn(board.getStart() + board.getWidth()) - toColumn(board.getStart()), getHeight() - 1);
		}

		public Dimension getPreferredSize() {
			return new Dimension(Math.min(table.getRowCount(), 0x4000), 48);
		}
	}
}
