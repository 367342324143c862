package platform.debugger;

import assembler.SourceMap;
import common.MenuItem;
import common.Properties;
import disassembler.Symbols;
import disassembler.Z80Disassembler;
import expressions.ParseException;
import expressions.UnknownVariableException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import util.map.HashIntBiMap;
import util.map.IntBiMap;

public class Debugger extends JDialog implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener {

	private static final List<Z80Disassembler.SourceLine> DISASSEMBLING = Arrays.asList(Z80Disassembler.SourceLine.DISASSEMBLING);

	private final JTable table;
	private JTable expressionsTable;
	private SystemDebugger systemDebugger;
	private final DefaultTableModel expressionsTableModel;
	private int[] tableRows; // row of each ROM address
	private IntBiMap tableRAMrows = new HashIntBiMap(), tableSRAMrows = new HashIntBiMap(), tablePortRows = new HashIntBiMap();

	private List<Z80Disassembler.SourceLine> lines = DISASSEMBLING;
	private Map<String, List<Symbols.Symbol>> symbols = new HashMap<String, List<Symbols.Symbol>>();

	private List<Symbols.Symbol> ramSymbols = Collections.emptyList();

	private final Properties properties;
	private int address = -2;
	private int selectedWordStart = -1, selectedWordEnd = -1;

	private volatile boolean updatingDisassembly;

	private void showExpressionsPopupMenu(Point point) {
		// getValue or the size parse can throw for an invalid row; the catch then drops the menu
		// entirely.
		try {
			int clickedRow = expressionsTable.rowAtPoint(point);
			if (!expressionsTable.isRowSelected(clickedRow))
				expressionsTable.getSelectionModel().setSelectionInterval(clickedRow, clickedRow);

			Expression expression = (Expression) expressionsTable.getValueAt(expressionsTable.getSelectedRow(), 0);
			final int address = expression.getValue();
			final int size = Integer.parseInt((String) expressionsTable.getValueAt(expressionsTable.getSelectedRow(), 1));

			JPopupMenu menu = new JPopupMenu();

			if (size > 0 && expressionsTable.getSelectedRowCount() == 1) {
				{
					MenuItem item = new MenuItem("Toggle Watchpoint");
					menu.add(item);
					item.setAction(new AbstractAction(item.getText()) {
						@Override
						public void actionPerformed(ActionEvent e) {
							toggleRAMbreakpoint(address, size);
						}
					});
				}
				if (systemDebugger.isRAMaddress(address)) {
					{
						MenuItem item = new MenuItem("Select in Memory Editor");
						menu.add(item);
						item.setAction(new AbstractAction(item.getText()) {
							@Override
							public void actionPerformed(ActionEvent e) {
								openRAMaddressInMemoryEditor(address, address);
							}
						});
					}
					{
						MenuItem item = new MenuItem("Watch");
						menu.add(item);
						item.setAction(new AbstractAction(item.getText()) {
							@Override
							public void actionPerformed(ActionEvent e) {
								RAMWatchWindow.open(Debugger.this, expression.wrapInRead(), false);
							}
						});
					}
				}
			}

			{
				MenuItem item = new MenuItem("Remove");
				menu.add(item);
				item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
				item.setAction(new AbstractAction(item.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						TableCellEditor editor = expressionsTable.getCellEditor();
						if (editor != null)
							editor.cancelCellEditing();
						// Rows are removed from the highest index down, so earlier removals do not
						// shift the rows still to be removed.
						int[] rows = expressionsTable.getSelectedRows();
						// the last row is the empty entry row and is never removed
						for (int j = rows.length - 1; j >= 0; j--)
							if (rows[j] < expressionsTable.getRowCount() - 1) {
								expressionsTableModel.removeRow(rows[j]);
							}
					}
				});
			}

			menu.show(expressionsTable, point.x, point.y);
		}
		catch (Exception e) {
		}
	}

	private boolean loadExpressions(File file) {
		// The table is cleared first and rows are only added after the whole file is read, so a
		// read failure leaves it empty.
		expressionsTableModel.setRowCount(0);
		ArrayList<String[]> rows = new ArrayList<String[]>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				try {
					String[] fields = line.split(" ");
					// Line format is "expression size format", with spaces and '=' in the
					// expression escaped as %20 and %3d by saveExpressions. The value column
					// starts blank.
					if (fields.length >= 3)
						rows.add(new String[] {
								fields[0].replace("%20", " ").replace("%3d", "="),
								fields[1],
								fields[2],
								""
						});
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			in.close();
			for (String[] cols : rows) {
				expressionsTableModel.addRow(cols);
			}
			return true;
		}
		catch (FileNotFoundException e) {
			return false;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void saveExpressions(File file) {
		// Number of visible rows: a 160 px viewport with 16 px rows gives 159 / 16 + 1 = 10.
		properties.setProperty("ExpressionLines", String.valueOf((expressionsTable.getParent().getHeight() - 1) / expressionsTable.getRowHeight() + 1));
		if (expressionsTable.getRowCount() > 1) {
			try {
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
				// The last row is the empty entry row and the last column is the computed value;
				// neither is written.
				for (int i = 0; i < expressionsTable.getRowCount() - 1; i++) {
					out.print(expressionsTable.getValueAt(i, 0).toString().replace(" ", "%20").replace("=", "%3d"));
					for (int j = 1; j < expressionsTable.getColumnCount() - 1; j++) {
						out.print(" " + expressionsTable.getValueAt(i, j));
					}
					out.println();
				}
				out.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			// Only the entry row is left, so no file is kept.
			file.delete();
		}
	}

	private void importSymbolExpressions() {
		Set<Object> set = new HashSet<Object>();
		for (int i = 0; i < expressionsTable.getRowCount(); i++)
			set.add(expressionsTable.getValueAt(i, 0));

		for (Symbols.Symbol symbol : ramSymbols)
			if (!set.contains(symbol.getLabel()))
				expressionsTableModel.addRow(new Object[] { symbol.getLabel(), "1", "Hexadecimal", "" });

		if (Boolean.parseBoolean(properties.getProperty("AutoInferExpressionSizes"))) {
			inferExpressionSizes();
		}
	}

	/**
	 * Each symbol's size is the gap to the next symbol in ramSymbols order. For example, 0xC000
	 * followed by 0xC004 gives 4. The last symbol and gaps not below the RAM length get no size. A
	 * gap of 0 or less becomes 1.
	 */
	private void inferExpressionSizes() {
		HashMap<String, Integer> sizes = new HashMap<String, Integer>();
		for (int i = 0; i < ramSymbols.size(); i++) {
			Symbols.Symbol sym = ramSymbols.get(i);
			Symbols.Symbol next = null;
			if (i + 1 < ramSymbols.size())
				next = ramSymbols.get(i + 1);

			if (next != null && next.getAddress() - sym.getAddress() < systemDebugger.getRAMlength())
				sizes.put(sym.getLabel(), Math.max(1, next.getAddress() - sym.getAddress()));
		}

		for (int i = 0; i < expressionsTable.getRowCount(); i++) {
			Integer size = sizes.get(expressionsTable.getValueAt(i, 0).toString());
			if (size != null) {
				// Sizes above 4 are shown as arrays.
				if (size > 4)
					expressionsTable.setValueAt("Array", i, 2);
				expressionsTable.setValueAt(size.toString(), i, 1);
			}
		}
	}

	/**
	 * Returns -1 with no selection. On a data line with a word selected, it returns that item's
	 * address rather than the line's.
	 */
	int getSelectedAddress() {
		if (table.getSelectedRow() < 0)
			return -1;
		Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getModel().getValueAt(table.getSelectedRow(), 1);
		if (line == null)
			return -1;
		if (isWordSelected() && line.getInstruction() == null) {
			final int selectedWordStart = this.selectedWordStart;
			final String text = line.toString().trim().replace('\t', ' ');
			if (selectedWordStart < text.length()) {
				final int n = Debugger.getDataSize(line);
				final String s = text.substring(0, selectedWordStart);
				// m is the index of the data item the selection starts in: spaces before it, minus
				// the one after the directive. For "db 01 02 03" with the selection on "03", s is
				// "db 01 02 ", which has 3 spaces, so m is 2 and the address is line address + 2 *
				// n.
				final int m = s.length() - s.replace(" ", "").length() - 1;
				return line.getAddress() + m * n;
			}
			// The word selection no longer fits this line's text and is cleared.
			this.selectedWordStart = -1;
			this.selectedWordEnd = -1;
		}
		return line.getAddress();
	}

	static int getDataSize(Z80Disassembler.SourceLine line) {
		if (line == null)
			return 0;
		final String text = line.toString().trim().replace('\t', ' ');
		// The space count equals the item count only when items are single-space separated after
		// one directive word. For example, "dw 1234 5678" with size 4 has m = 2, giving 2 bytes
		// per item. A line with no space yields 0.
		int m = text.length() - text.replace(" ", "").length();
		if (m == 0)
			return 0;
		final int n = line.getSize() / m;
		return n;
	}

	void setSelectedRow(int row) {
		if (row >= 0 && row < this.table.getRowCount()) {
			table.getSelectionModel().setSelectionInterval(row, row);
			final Rectangle rect = table.getCellRect(row, 1, true);
			final Rectangle visible = table.getVisibleRect();
			// The target rectangle is half the viewport high, starting a quarter viewport above
			// the row, so the row lands near the middle.
			rect.width = visible.width;
			rect.x = visible.x;
			rect.height = visible.height / 2;
			rect.y -= rect.height / 2;
			table.scrollRectToVisible(rect);
		}
	}

	void setSelectedAddress(String label) {
		setSelectedAddress(getLabelAddress(label));
	}

	void setSelectedAddress(int address) {
		setSelectedAddress(address, true);
	}

	void setSelectedAddress(int address, boolean navigate) {
		setSelectedAddress(address, navigate, true);
	}

	void goTo(int address, int bank) {
		// With DebuggerDisplayOffsets set, bank 0 addresses are taken as table addresses unmapped.
		if (Boolean.parseBoolean(properties.getProperty("DebuggerDisplayOffsets")) && bank == 0)
			setSelectedAddress(address, false);
		else
			setSelectedAddress(systemDebugger.mapAddress(address, bank), false);
	}

	void setSelectedAddress(int address, boolean navigate, boolean scrollToVisible) {
		// Addresses outside the ROM row table are ignored.
		if (address >= 0 && address < tableRows.length) {
			int row = tableRows[address];

			if (navigate)
				createNavigationAnchor();

			table.getSelectionModel().setSelectionInterval(row, row);

			selectedWordStart = -1;
			selectedWordEnd = -1;
			Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getModel().getValueAt(row, 1);
			if (line != null) {
				if (line.getInstruction() != null) {
					// start is the byte offset of the first operand byte: one opcode byte, plus
					// one for a prefix, plus one for a displacement. Addresses inside the opcode
					// bytes select no word.
					int start = 1;
					if (line.getInstruction().getPrefix() > 0) {
						start++;
						if (line.getInstruction().hasDisplacement())
							start++;
					}
					if (address - line.getAddress() >= start) {
						String s = line.toString().replace("\t", "    ");
						final String delim = "()[], +-<>";
						// Masking with 0xFFFF turns a missing match (-1) into 65535, so Math.min
						// picks whichever of ',' or " (" is present. If neither is present, i
						// starts past the end of the text, j - i stays 0 and no word is selected.
						int i = Math.min(s.indexOf(',') & 0xFFFF, s.indexOf(" (") & 0xFFFF);
						while (i < s.length() && delim.indexOf(s.charAt(i)) >= 0)
							i++;
						int j = i;
						while (j < s.length() && delim.indexOf(s.charAt(j)) < 0)
							j++;
						// A word is selected only if it is at least 3 characters long and does not
						// start with '.'.
						if (j - i >= 3 && '.' != s.charAt(i)) {
							selectedWordStart = i;
							selectedWordEnd = j;
							if (selectedWordStart < 0)
								throw new IllegalStateException();
						}
					}
				}
				else {
					String s = line.toString().replace('\t', ' ');
					String t = s.trim();
					if (t.isEmpty())
						return;
					// d is the indent that trim removed, added back so the word bounds index into
					// the untrimmed line.
					int d = s.indexOf(t.charAt(0));
					final int n = Debugger.getDataSize(line);
					int i = 1 + t.indexOf(' ');
					if (n > 0) {
						// p is the index of the item holding address. The loop skips p spaces to
						// reach that item's start.
						int p = (address - line.getAddress()) / n;
						while (p > 0 && i >= 0) {
							i = 1 + t.indexOf(' ', i);
							p--;
						}
					}
					final String delim = "()[], -";
					int j = i;
					while (j < t.length() && delim.indexOf(t.charAt(j)) < 0)
						j++;
					if (j - i >= 3 && '.' != s.charAt(i)) {
						selectedWordStart = i + d;
						selectedWordEnd = j + d;
						if (selectedWordStart < 0)
							throw new IllegalStateException();
					}
				}
				repaintRow(row);
			}

			if (scrollToVisible)
				scrollToVisible(address);
		}
	}

	void setSelectedRAMaddress(int address) {
		// Keys in tableRAMrows carry the 0xC000 bits, so an offset and the full address find the
		// same row. Integer.MIN_VALUE means no row.
		int row = tableRAMrows.get(0xC000 | address);
		if (row == Integer.MIN_VALUE)
			return;
		createNavigationAnchor();
		table.getSelectionModel().setSelectionInterval(row, row);
		repaintRow(row);
		scrollRowToVisible(row);
	}

	void setSelectedSRAMaddress(int address) {
		// Keys in tableSRAMrows carry the 0x8000 bits, in the same way as the RAM rows.
		int row = tableSRAMrows.get(0x8000 | address);
		if (row == Integer.MIN_VALUE)
			return;
		createNavigationAnchor();
		table.getSelectionModel().setSelectionInterval(row, row);
		repaintRow(row);
		scrollRowToVisible(row);
	}

	void setSelectedPort(int port) {
		int row = tablePortRows.get(port);
		if (row == Integer.MIN_VALUE)
			return;
		createNavigationAnchor();
		table.getSelectionModel().setSelectionInterval(row, row);
		repaintRow(row);
		scrollRowToVisible(row);
	}

	void setSelection(Breakpoint bp) {
		// Anything that is neither a ROM breakpoint nor a RAM address is treated as a port.
		if (systemDebugger.isROMbreakpoint(bp))
			setSelectedAddress(bp.getAddress());
		else if (bp != null && systemDebugger.isRAMaddress(bp.getAddress()))
			setSelectedRAMaddress(bp.getAddress());
		else if (bp != null)
			setSelectedPort(bp.getAddress());
	}

	void resume() {
		systemDebugger.resume();
	}

	void suspend() {
		systemDebugger.suspend();
	}

	String getSymbol(int address) {
		if (systemDebugger.isRAMaddress(address)) {
			// With no symbol at address, a symbol one byte below is reported as "label + 1".
			Symbols.Symbol sym = Symbols.findRAMSymbol(address, getLoadedSymbols());
			if (sym == null) {
				sym = Symbols.findRAMSymbol(address - 1, getLoadedSymbols());
				if (sym != null)
					return sym.getLabel() + " + 1";
			}
			return sym == null ? null : sym.getLabel();
		}
		else {
			Symbols.Symbol sym = Symbols.findSymbol(address, getLoadedSymbols());
			if (sym == null) {
				sym = Symbols.findSymbol(address - 1, getLoadedSymbols());
				if (sym != null)
					return sym.getLabel() + " + 1";
			}
			return sym == null ? null : sym.getLabel();
		}
	}

	String linesToString() {
		// the wait and the retries share one budget of 50 attempts
		int i;
		// Waits at most 50 * 100 ms = 5 s for a disassembly to finish. DISASSEMBLING is compared
		// by identity as the placeholder list.
		for (i = 0; i < 50 && (updatingDisassembly || lines == DISASSEMBLING); i++) {
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e) {
			}
		}
		while (i < 50) {
			try {
				StringBuilder sb = new StringBuilder();
				for (Z80Disassembler.SourceLine line : lines)
					sb.append(line).append('\n');
				return sb.toString();
			}
			catch (ConcurrentModificationException e) {
				i++;
			}
		}
		return "";
	}

	boolean isExecutingInterrupt() {
		return systemDebugger.isExecutingInterrupt();
	}

	boolean isROMbreakpoint(Breakpoint bp) {
		return systemDebugger.isROMbreakpoint(bp);
	}

	boolean isRAMbreakpoint(Breakpoint bp) {
		return systemDebugger.isRAMbreakpoint(bp);
	}

	boolean isVRAMbreakpoint(Breakpoint bp) {
		return systemDebugger.isVRAMbreakpoint(bp);
	}

	boolean isSRAMbreakpoint(Breakpoint bp) {
		return systemDebugger.isSRAMbreakpoint(bp);
	}

	boolean isPortBreakpoint(Breakpoint bp) {
		return systemDebugger.isPortBreakpoint(bp);
	}

	boolean isMemoryLocationBreakpoint(Breakpoint bp) {
		return systemDebugger.isMemoryLocationBreakpoint(bp);
	}

	int mapLineNumberToRow(File file, int line) {
		// Without a file, line is already a row. -1 means no source map or an address outside the
		// ROM rows.
		if (file == null)
			return line;
		SourceMap m = Z80Disassembler.getSourceMap();
		if (m == null)
			return -1;
		int addr = m.getAddressROM(file, line);
		return (addr < 0 || addr >= tableRows.length) ? -1 : tableRows[addr];
	}

	boolean addBreakpoint(File file, int line) {
		return addBreakpoint(mapLineNumberToRow(file, line));
	}

	private boolean addBreakpoint(int address) {
		return addBreakpoint(address, null, null);
	}

	boolean addBreakpoint(File file, int line, String expression, String message) {
		return addBreakpoint(mapLineNumberToRow(file, line), expression, message);
	}

	private boolean addBreakpoint(int address, String expression, String message) {
		if (address < 0 || address >= lines.size())
			return false;

		// The condition and message are only set when toggling leaves a breakpoint on the row.
		toggleBreakpoint(address);

		Breakpoint bp = getBreakpoint(address);
		if (bp == null)
			return false;
		bp.setCondition(expression);
		bp.setMessage(message);

		repaintRuler();
		BreakpointWindow.update();
		return true;
	}

	Breakpoint addBreakpoint(String expression, String message) throws ParseException, UnknownVariableException {
		List<Symbols.Symbol> list = symbols.get(expression.trim());
		// Only the first symbol with that name is used. A banked symbol outside ROM becomes a
		// watchpoint.
		Symbols.Symbol sym = list != null ? list.get(0) : null;
		Breakpoint bp;
		if (sym != null) {

			if (sym.getBank() >= 0 && !systemDebugger.isROMaddress(sym.getAddress()))
				bp = systemDebugger.addWatchpoint(expression, message);
			else
				bp = systemDebugger.addROMbreakpoint(expression, message);
		}
		else {
			// The Expression constructor's ParseException propagates. An expression that evaluates
			// now becomes a ROM breakpoint; one that throws on evaluation becomes a watchpoint.
			Expression x = new Expression(systemDebugger, expression);
			try {
				x.getValue();
				bp = systemDebugger.addROMbreakpoint(expression, message);
			}
			catch (Exception e) {
				bp = systemDebugger.addWatchpoint(expression, message);
			}
		}
		repaintRuler();
		BreakpointWindow.update();
		return bp;
	}

	void removeBreakpoint(Breakpoint bp) {
		systemDebugger.removeBreakpoint(bp);
		repaintRuler();
	}

	Breakpoint setBreakpointAddress(Breakpoint bp, String address, String condition) throws ParseException, UnknownVariableException {
		Breakpoint z80bp = systemDebugger.setBreakpointAddress(bp, address, condition);
		BreakpointWindow.update();
		repaintRuler();
		return z80bp;
	}

	void setBreakpointCondition(Breakpoint bp, String expression) throws ParseException, UnknownVariableException, IsConstantException {
		systemDebugger.setBreakpointCondition(bp, expression);
	}

	void setBreakpointMessage(Breakpoint bp, String message) throws ParseException, UnknownVariableException {
		systemDebugger.setBreakpointMessage(bp, message);
	}

	boolean canToggleBreakpoint(int row) {
		if (row < 0 || row >= lines.size())
			return false;
		Z80Disassembler.SourceLine line = lines.get(row);
		// Rows without an address follow the same order as toggleBreakpoint: a label row before an
		// addressed line, then a RAM row, then a port row. Keep both methods in step.
		if (line == null || line.getAddress() < 0) {
			if (row + 1 < lines.size()) {
				line = lines.get(row + 1);
				if (line != null && line.getAddress() >= 0 && getLabel(line.getAddress()) != null)
					return true;
			}
			if (getRamAddressAtRow(row) >= 0)
				return true;
			if (getPortAtRow(row) >= 0)
				return true;
			return false;
		}
		return true;
	}

	void toggleBreakpoint(int row) {
		if (row < 0 || row >= lines.size())
			return;
		Z80Disassembler.SourceLine line = lines.get(row);
		if (line == null || line.getAddress() < 0) {
			if (row + 1 < lines.size()) {
				line = lines.get(row + 1);
				if (line != null && line.getAddress() >= 0 && getLabel(line.getAddress()) != null) {
					toggleBreakpoint(row + 1);
					return;
				}
			}
			final int addr = getRamAddressAtRow(row);
			if (addr >= 0) {
				// RAM-table rows whose address is not RAM belong to SRAM.
				if (systemDebugger.isRAMaddress(addr)) {
					toggleBreakpoint(addr, 1);
				}
				else
					toggleSRAMbreakpoint(addr, 1);
			}
			else {
				final int port = getPortAtRow(row);
				if (port >= 0)
					togglePortBreakpoint(port);
			}
			return;
		}
		if (line.getInstruction() == null) {
			// On a data line with a word selected inside it, only that item is covered, using the
			// item size.
			int a = getSelectedAddress();
			if (isWordSelected() && a >= line.getAddress() && a < line.getAddress() + line.getSize())
				toggleROMbreakpoint(a, getDataSize(line));
			else
				toggleROMbreakpoint(line.getAddress(), line.getSize());
		}
		else
			toggleROMbreakpoint(line.getAddress(), line.getSize());
	}

	void togglePortBreakpoint(int address) {
		systemDebugger.togglePortBreakpoint(address, 1);
		repaintRuler();
		BreakpointWindow.update();
	}
}
