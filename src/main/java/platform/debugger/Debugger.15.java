package platform.debugger;
import common.Properties;
import expressions.ParseException;
import expressions.UnknownVariableException;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import util.queue.CyclicIntBuffer;

public class Debugger extends JDialog implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener {
	
	/** The disassembled program instructions */
	private final JTable table;
	private int address = -2;
	/** The watched expressions */
	private JTable expressionsTable;
	private int selectedWordStart = -1;
	private int selectedWordEnd = -1;
	/**
	 * Both stacks hold table row indices with the newest entry at the head.
	 */
	private LinkedList<Integer> backwardStack = new LinkedList<>();
	private LinkedList<Integer> forwardStack = new LinkedList<>();
	/** The backend system debugger */
	private SystemDebugger systemDebugger;
	private int lastTraceIndex;
	private int prevAddress;
	/** The global preferences / options */
	private final Properties properties;
	
	///////////////////////// Expressions table /////////////////////////
	
	/**
	 * Creates the watched expressions table
	 * @return the scroll pane holding the expressions table
	 */
	private JScrollPane createExpressionsTable(final DefaultTableModel expressionsTableModel) {
		expressionsTable = new JTable(expressionsTableModel) {
			@Override
			public boolean editCellAt(int row, int column, EventObject event) {
				if (event instanceof KeyEvent) {
					int keyCode = ((KeyEvent)event).getKeyCode();
					// F5-F9 and Escape never start cell editing, so these keys stay available to
					// the other key bindings.
					if ((keyCode >= KeyEvent.VK_F5 && keyCode <= KeyEvent.VK_F9) || keyCode == KeyEvent.VK_ESCAPE) {
						return false;
					}
				}
				return super.editCellAt(row, column, event);
			}
		};
		expressionsTable.setFont(new Font(Font.MONOSPACED, expressionsTable.getFont().getStyle(), expressionsTable.getFont().getSize()));
		// Expression text label with its current value
		expressionsTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (c instanceof JLabel) {
					JLabel label = (JLabel)c;
					if (column == 0) {
						// The last row always shows the prompt, whatever it stores.
						if (row == table.getRowCount() - 1) {
							label.setText("Add new Expression");
						} else if (value instanceof Expression) {
							Expression expression = (Expression)value;
							label.setText(expression + " (" + expression.getValueString() + ")");
						}
					}
				}
				return c;
			}
		});
		expressionsTable.getTableHeader().setReorderingAllowed(false);
		expressionsTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		expressionsTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				// The popup trigger is checked on both press and release, because platforms differ
				// in which event is the trigger.
				if (event.isPopupTrigger()) {
					showExpressionsPopupMenu(event.getPoint());
				}
			}
			@Override
			public void mouseReleased(MouseEvent event) {
				if (event.isPopupTrigger()) {
					showExpressionsPopupMenu(event.getPoint());
				}
			}
		});
		// Delete selected table rows with Delete or Backspace key
		expressionsTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
		expressionsTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "delete");
		expressionsTable.getActionMap().put("delete", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent event) {
				final JTable table = (JTable)event.getSource();
				// The model's removeRow ignores the empty last row, so the loop must stop before
				// it. If the placeholder were selected, the loop would otherwise never end.
				while (table.getSelectedRow() >= 0 && table.getSelectedRow() < table.getRowCount() - 1) {
					expressionsTableModel.removeRow(table.getSelectedRow());
				}
			}
		});
		// Auto-resize rows and columns
		// compute maximum column width and row height
		int rowHeight = 0;
		int columnWidth = 0;
		for (int row = 0; row < expressionsTable.getRowCount(); row++) {
			Dimension cs = expressionsTable.getCellRenderer(row, 0).getTableCellRendererComponent(
					expressionsTable, expressionsTable.getValueAt(row, 0), false, false, row, 0).getPreferredSize();
			int width = cs.width;
			int height = cs.height;
			columnWidth = Math.max(columnWidth, width);
			rowHeight = Math.max(rowHeight, height);
		}
		// apply new sizes
		expressionsTable.getColumnModel().getColumn(0).setPreferredWidth(
				columnWidth + expressionsTable.getIntercellSpacing().width);
		expressionsTable.setRowHeight(rowHeight);
		// The visible height is the row height times the "ExpressionLines" setting.
		expressionsTable.setPreferredScrollableViewportSize(new Dimension(
				expressionsTable.getPreferredSize().width,
				expressionsTable.getRowHeight() * properties.getInt("ExpressionLines")));
		// Fixed size of the second column
		int fixedColumnWidth = columnWidth;
		TableColumn col = expressionsTable.getColumnModel().getColumn(1);
		TableCellRenderer headerRenderer = col.getHeaderRenderer();
		if (headerRenderer == null) {
			headerRenderer = expressionsTable.getTableHeader().getDefaultRenderer();
		}
		// The second column is fixed to the width of its header text.
		int width = headerRenderer.getTableCellRendererComponent(expressionsTable, col.getHeaderValue(), false, false, -1, 1).getPreferredSize().width;
		col.setMinWidth(width + expressionsTable.getIntercellSpacing().width);
		col.setMaxWidth(width + expressionsTable.getIntercellSpacing().width);
		fixedColumnWidth += width;
		// Fixed size of the third column, sized for the longest format name
		col = expressionsTable.getColumnModel().getColumn(2);
		// The third column is fixed to fit the longest format name, measured with padding.
		width = headerRenderer.getTableCellRendererComponent(expressionsTable, "_HEXADECIMAL_", false, false, 0, 2).getPreferredSize().width;
		col.setMinWidth(width + expressionsTable.getIntercellSpacing().width);
		col.setMaxWidth (width + expressionsTable.getIntercellSpacing().width);
		fixedColumnWidth = width;
		// Editing the data format
		col.setCellEditor(new DefaultCellEditor(new JComboBox<Object>(new Object[] {"Hexadecimal", "Decimal", "Unsigned", "Binary", "Array"})));
		((DefaultCellEditor)expressionsTable.getDefaultEditor(Object.class)).setClickCountToStart(1);
		// Create scroll panel
		JScrollPane disassemblyScrollPane = new JScrollPane(expressionsTable);
		// Dynamic fourth column width
		col = expressionsTable.getColumnModel().getColumn(3);
		// The value column takes the scroll pane width left after the fixed columns.
		col.setPreferredWidth(disassemblyScrollPane.getPreferredSize().width - fixedColumnWidth);
		return disassemblyScrollPane;
	}
	
	/** The model for the expressions table; its last row is always an empty row for new expressions. */
	private DefaultTableModel createExpressionsTableModel() {
		return new DefaultTableModel(new Object[] {"Address", "Size", "Format", "Value"}, 0) {
			{ // initialization block
				// The placeholder must go through super.addRow, because the overridden addRow
				// drops rows whose first cell is "".
				super.addRow(new Object[] {"", "", "", ""});
			}
			/*
			 * The value column is editable only outside ROM; the last row only in its first column.
			 */
			@Override
			public boolean isCellEditable(int row, int column) {
				// The value cell is writable only when its expression evaluates to a non-ROM
				// address. Any evaluation failure makes it read-only.
				if (column == 3 && row < getRowCount() - 1) {
					// prevent from writing to ROM areas
					try {
						Expression expression = (Expression)getValueAt(row, 0);
						return !systemDebugger.isROMaddress(expression.getValue());
					} catch (Exception e) {
						return false;
					}
				} else if (row < getRowCount() - 1 || column == 0) {
					return true;
				}
				return false;
			}
			/*
			 * Parse expression with each change into the Expression object model.
			 */
			@Override
			public void addRow(Object[] rowData) {
				Object[] original = rowData;
				// Rows with an empty first cell are ignored. Otherwise the data fills the current
				// placeholder row and a fresh placeholder is appended. The array is copied so the
				// caller's array is left unchanged.
				if (!"".equals(rowData[0])) {
					try {
						rowData = new Object[rowData.length];
						for (int i = 0; i < rowData.length; i++) {
							rowData[i] = original[i];
						}
						rowData[0] = parseExpression(rowData[0].toString());
					} catch (ParseException e) {
						// rowData[0] still holds the raw text here, because the copy was made
						// before parsing. The error text is shown in the value column.
						rowData[3] = e.getMessage();
					}
					int row = getRowCount() - 1;
					for (int i = 0; i < rowData.length; i++) {
						super.setValueAt(rowData[i], row, i);
					}
					super.addRow(new Object[] {"", "", "", ""});
				}
			}
			@Override
			public void removeRow(int row) {
				// empty row can not be removed
				if (row < getRowCount() - 1) {
					super.removeRow(row);
				}
			}
			@Override
			public void setRowCount(int rowCount) {
				super.setRowCount(rowCount);
				// Clearing the model with zero or fewer rows re-adds the placeholder, so an empty
				// row is always present.
				if (rowCount <= 0) {
					super.addRow(new Object[] {"", "", "", ""});
				}
			}
			@Override
			public void setValueAt(Object value, int row, int column) {
				if (column == 0) {
					// first column
					if ("".equals(value)) {
						// Clearing the expression text deletes the row. On the placeholder row
						// this has no effect.
						removeRow(row);
					} else {
						try {
							super.setValueAt(parseExpression(value.toString()), row, column);
						} catch (ParseException e) {
							super.setValueAt(value, row, column);
							super.setValueAt(e.getMessage(), row, 3);
						}
					}
				} else {
					super.setValueAt(value, row, column);
				}
				// Typing into the placeholder's first cell turns it into a real row. It gets the
				// defaults size "1" and format "Hexadecimal", and a new placeholder is appended so
				// the empty row stays last.
				if (column == 0 && row == getRowCount() - 1) {
					if (!"".equals(value)) {
						super.addRow(new Object[] {"", "", "", ""});
						super.setValueAt("1", row, 1);
						super.setValueAt("Hexadecimal", row, 2);
					}
				} else if (column <= 2) {
					// format columns
					expressionsTable.repaint(expressionsTable.getCellRect(row, 3, false));
				} else if (column == 3) {
					// update memory
					try {
						int address = ((Expression)getValueAt(row, 0)).getValue();
						int size = Integer.parseInt((String)getValueAt(row, 1));
						int[] values = new int[size];
						String svalue = (String)value;
						if ("Array".equals(getValueAt(row, 2))) {
							int x = svalue.length();
							// Bytes are read two hex digits at a time in ascending address order.
							// An odd-length string takes its first byte from one digit, e.g. "A0B"
							// gives {0x0A, 0x0B}. Bytes beyond the input stay 0.
							values[0] = Integer.parseInt(svalue.substring(0, 2 - x % 2), 16);
							svalue = svalue.substring(2 - x % 2).trim();
							for (int i = 1; i < values.length && !svalue.isEmpty(); i++) {
								values[i] = Integer.parseInt(svalue.substring(0, 2), 16);
								svalue = svalue.substring(2).trim();
							}
						} else if ("Hexadecimal".equals(getValueAt(row, 2))) {
							int x = svalue.length();
							// The most significant byte is stored at the highest address. For
							// example, size 2 and "1234" give {0x34, 0x12}. Size 2 and "12" give
							// {0x00, 0x12}, i.e. 0x1200.
							values[values.length - 1] = Integer.parseInt(svalue.substring(0, 2 - x % 2), 16);
							svalue = svalue.substring(2 - x % 2);
							for (int i = values.length - 2; i >= 0 && !svalue.isEmpty(); i--) {
								values[i] = Integer.parseInt(svalue.substring(0, 2), 16);
								svalue = svalue.substring(2);
							}
						} else if ("Binary".equals(getValueAt(row, 2))) {
							int x = Integer.parseInt(svalue, 2);
							for (int i = 0; i < size; i++) {
								// The value is split into bytes, lowest byte first. For example,
								// 0x1234 with size 2 gives {0x34, 0x12}.
								values[i] = (x >> (i * 8)) & 0x0ff;
							}
						} else if ("Unsigned".equals(getValueAt(row, 2))) {
							int x = Integer.parseInt(svalue);
							for (int i = 0; i < size; i++) {
								values[i] = (x >> (i * 8)) & 0x0ff;
							}
						} else {
							// Decimal (signed) is default
							int x = Integer.parseInt(svalue);
							for (int i = 0; i < size; i++) {
								// Negative numbers are written in two's complement, e.g. -1 with
								// size 2 gives {0xFF, 0xFF}.
								values[i] = (x >> (i * 8)) & 0x0ff;
							}
						}
						// This is reached only after every byte has parsed, so bad input never
						// writes part of the bytes.
						systemDebugger.setMemoryAt(address, values);
					} catch (Exception e) {
						// invalid input is ignored
					}
				}
			}
			public String getValueAt(int row, int address, int size) {
				if (address < 0 || address >= systemDebugger.getMemoryLength()) {
					return "Address out of range! $" + Integer.toHexString(address) + " > $ffff";
				}
				if (size >= 4) {
					StringBuilder buffer = new StringBuilder();
					if (!"Hexadecimal".equals(getValueAt(row, 2))) {
						// Formats other than hexadecimal can't show four or more bytes as one
						// number. The format cell is therefore switched to "Array" in storage,
						// bypassing the memory-write path.
						super.setValueAt("Array", row, 2);
						for (int i = 0; i < size; i++) {
							if (i > 0) {
								buffer.append(' ');
							}
							buffer.append(getHexStringByte(systemDebugger.getByte(address + i)));
						}
					} else {
						for (int i = size - 1; i >= 0; i--) {
							buffer.append(getHexStringByte(systemDebugger.getByte(address + i)));
						}
					}
					return buffer.toString();
				} else {
					int value = 0;
					for (int i = size - 1; i >= 0; i--) {
						// Memory is read with the byte at the lowest address as least significant,
						// e.g. bytes 34 12 read as 0x1234.
						value = (value << 8) | systemDebugger.getByte(address + i);
					}
					if ("Array".equals(getValueAt(row, 2))) {
						StringBuilder buffer = new StringBuilder();
						for (int i = 0; i < size; i++) {
							if (i > 0) {
								buffer.append(' ');
							}
							buffer.append(getHexStringByte(systemDebugger.getByte(address + i)));
						}
						return buffer.toString();
					} else if ("Hexadecimal".equals(getValueAt(row, 2))) {
						// The value is zero-padded to two digits per byte, e.g. size 2 and 0x3A
						// give "003A".
						return String.format("%0" + (2 * size) + "X", value);
					} else if ("Binary".equals(getValueAt(row, 2))) {
						// The value is padded with zeros to eight bits per byte, e.g. size 1 and 5
						// give "00000101".
						return String.format("%" + (8 * size) + "s", Integer.toBinaryString(value)).replace(' ', '0');
					} else if ("Unsigned".equals(getValueAt(row, 2))) {
						return Integer.toString(value);
					} else {
						// Sign extension
						if ((value & (0x80 << ((size - 1) * 8))) != 0) {
							// -1 shifted right stays -1, so this sets every bit above the value's
							// width. For example, size 1 and 0xFE give -2.
							value |= (-1 >> (size * 8)) << (size * 8);
						}
						return Integer.toString(value);
					}
				}
			}
			@Override
			public Object getValueAt(int row, int column) {
				// Columns 0-2 and the placeholder row come straight from storage. The value column
				// is recomputed from memory on every read.
				if (column != 3 || row >= getRowCount() - 1) {
					return super.getValueAt(row, column);
				}
				// If the first cell failed to parse, column 3 holds the stored parse message.
				if (!(super.getValueAt(row, 0) instanceof Expression)) {
					Object value = super.getValueAt(row, column);
					if (value == null) {
						return "Invalid expression!";
					}
					return value;
				}
				Expression expression = (Expression)getValueAt(row, 0);
				int address;
				try {
					address = expression.getValue();
				} catch (UnknownVariableException e) {
					// The cell is stored back as plain text so later reads take the non-Expression
					// path and show this message without evaluating again.
					super.setValueAt(expression.toString(), row, 0);
					super.setValueAt(e.getMessage(), row, 3);
					return super.getValueAt(row, column);
				} catch (ArrayIndexOutOfBoundsException e) {
					return e.getMessage() + " is outside the ROM.";
				} catch (Exception e) {
					return "Failed to evaluate expression"
						+ (e.getMessage() == null ? "" : ": " + e.getMessage());
				}
				int size;
				try {
					size = Integer.parseInt((String)getValueAt(row, 1));
					// A size of zero or less is rejected like non-numeric text.
					if (size <= 0) {
						throw new NumberFormatException();
					}
				} catch (NumberFormatException e) {
					return "Invalid size!";
				}
				return getValueAt(row, address, size);
			}
		};
	}
	
	
	
	/////////////////////// Control functions ///////////////////////
	
	/**
	 * @return true, if the trace buffer contains any older lines
	 */
	private boolean hasPrevAddress() {
		// indexOf below searches from this index, so it must not be negative.
		if (lastTraceIndex < 0) {
			lastTraceIndex = 0;
		}
		CyclicIntBuffer trace = getTrace();
		return trace.indexOf(getSelectedAddress(), lastTraceIndex) < trace.size() - 1;
	}
	
	/**
	 * Selects the address that is older in the trace than the currently selected address.
	 */
	private void prevAddress() {
		if (!hasPrevAddress()) {
			return;
		}
		CyclicIntBuffer trace = getTrace();
		// update index for next operation
		lastTraceIndex = trace.indexOf(getSelectedAddress(), lastTraceIndex) + 1;
		// jump to the address
		int prevAddress = trace.get(lastTraceIndex);
		setSelectedAddress(prevAddress);
	}
	
	/**
	 * @return true, if the trace buffer contains any newer lines
	 */
	private boolean hasNextAddress() {
		CyclicIntBuffer trace = getTrace();
		// Stepping newer continues from the remembered trace position.
		if (lastTraceIndex > 0 && trace.get(lastTraceIndex) == getSelectedAddress()) {
			// the current address is next in the trace
			return true;
		}
		// any trace
		return trace.indexOf(getSelectedAddress()) > 0;
	}
	
	/**
	 * Selects the disassembly line that is newer compared to the currently selected line address.
	 */
	private void nextAddress() {
		if (!hasNextAddress()) {
			// no more -- return to current address
			setSelectedAddress(address);
		} else {
			CyclicIntBuffer trace = getTrace();
			if (lastTraceIndex > 0 && trace.get(lastTraceIndex) == getSelectedAddress()) {
				setSelectedAddress(trace.get(--lastTraceIndex));
			} else {
				// update index for next operation
				lastTraceIndex = trace.indexOf(getSelectedAddress()) - 1;
				// jump to next address
				setSelectedAddress(trace.get(lastTraceIndex));
			}
		}
	}
	
	/**
	 * Registers the current table caret line into the navigation history.
	 */
	private void createNavigationAnchor() {
		// An anchor is added only for a selected row that differs from the top of the stack. A new
		// anchor discards the forward history. The back history keeps at most 32 rows, dropping
		// the oldest.
		if (table.getSelectedRow() >= 0 && (backwardStack.isEmpty() || backwardStack.peek() != table.getSelectedRow())) {
			backwardStack.push(table.getSelectedRow());
			forwardStack.clear();
			if (backwardStack.size() > 32) {
				backwardStack.removeLast();
			}
		}
	}
	
	/**
	 * @return true, if {@link #navigateBack()} can be performed.
	 */
	private boolean canNavigateBack() {
		return !backwardStack.isEmpty();
	}
	
	private void navigateBack() {
		if (!canNavigateBack()) {
			return;
		}
		forwardStack.push(table.getSelectedRow());
		int row = backwardStack.pop();
		scrollRowToVisible(row);
		table.getSelectionModel().setSelectionInterval(row, row);
	}
	
	/**
	 * @return true, if {@link #navigateForward()} can be performed.
	 */
	private boolean canNavigateForward() {
		return !forwardStack.isEmpty();
	}
	
	private void navigateForward() {
		if (!canNavigateForward()) {
			return;
		}
		backwardStack.push(table.getSelectedRow());
		int row = forwardStack.pop();
		scrollRowToVisible(row);
		table.getSelectionModel().setSelectionInterval(row, row);
	}
	
	
	
	/////////////////////// Text / find functions ///////////////////////
	
	/**
	 * @param text The whole text where to search in
	 * @param textToSearch The text to find
	 * @param caseSensitive
	 * @param wholeWord Include \b to mark the word-boundaries, only if regEx == false.
	 * 			If regEx == true and wholeWord == true, simply add \b around the search string to treat it as word.
	 * @param regEx The textToSearch is a regular expression
	 * @return index of the letter where the text was found, -1 of not found.
	 */
	private static int indexOfRegEx(String text, String textToSearch, boolean caseSensitive, boolean wholeWord,
			boolean regEx) {
		// Tabs are expanded exactly as in the find methods. This keeps returned indices in the
		// same coordinates as selectedWordStart and selectedWordEnd.
		text = text.replace("\t", "    "); // tab-size = 4 spaces
		if (!wholeWord && !regEx) {
			return text.indexOf(textToSearch);
		}
		if (!regEx) {
			// Plain text is quoted so regex metacharacters match literally.
			textToSearch = "\\b" + Pattern.quote(textToSearch) + "\\b";
		} else if (wholeWord) {
			// Both branches are the same. Case for regular expressions is handled by the compile
			// flag below.
			if (caseSensitive) {
				textToSearch = "\\b" + textToSearch + "\\b";
			} else {
				textToSearch = "\\b" + textToSearch + "\\b";
			}
		}
		Pattern pattern;
		if (regEx) {
			if (caseSensitive) {
				pattern = Pattern.compile(textToSearch);
			} else {
				pattern = Pattern.compile(textToSearch, Pattern.CASE_INSENSITIVE);
			}
		} else {
			// No case flag is used here. For plain text, callers upper-case both the text and the
			// search string instead.
			pattern = Pattern.compile(textToSearch);
		}
	    Matcher matcher = pattern.matcher(text);
        boolean found = matcher.find();
        if (!found) {
            return -1;
        } else {
            return matcher.start();
        }
	}
	
	/**
	 * @param text The whole text where to search in
	 * @param textToSearch The text to find
	 * @param caseSensitive
	 * @param wholeWord Include \b to mark the word-boundaries, only if regEx == false.
	 * 			If regEx == true and wholeWord == true, simply add \b around the search string to treat it as word.
	 * @param regEx The textToSearch is a regular expression
	 * @return index of the letter where the last match was found, -1 of not found.
	 */
	private static int lastIndexOfRegEx(String text, String textToSearch, boolean caseSensitive, boolean wholeWord,
			boolean regEx) {
		text = text.replace("\t", "    "); // tab-size = 4 spaces
		if (!wholeWord && !regEx) {
			return text.lastIndexOf(textToSearch);
		}
		if (!regEx) {
			textToSearch = "\\b" + Pattern.quote(textToSearch) + "\\b";
		} else if (wholeWord) {
			if (caseSensitive) {
				textToSearch = "\\b" + textToSearch + "\\b";
			} else {
				textToSearch = "\\b" + textToSearch + "\\b";
			}
		}
		Pattern pattern;
		if (regEx) {
			if (caseSensitive) {
				pattern = Pattern.compile(textToSearch);
			} else {
				pattern = Pattern.compile(textToSearch, Pattern.CASE_INSENSITIVE);
			}
		} else {
			pattern = Pattern.compile(textToSearch);
		}
		int index = -1;
	    Matcher matcher = pattern.matcher(text);
		// Matches are non-overlapping, so searching "aa" in "aaa" returns 0, not 1.
		while (matcher.find()) {
			index = matcher.start();
		}
        return index;
	}
	
	/**
	 * Finds the previous line that contains textToFind and selects the line (but doesn't set its address)
	 * @param textToFind
	 * @param caseSensitive Whether textToFind is case-sensitive
	 * @param wrap Whether to continue from the end if not found up to the beginning
	 * @param wholeWord whether the text is placed in word-boundaries (="hi" matches "hi" but not "highlight")
	 * @param regEx whether the textToFind is a regular expression
	 * @return the message, empty message on success
	 */
	private String findPrev(String textToFind, boolean caseSensitive, boolean wrap, boolean wholeWord,
			boolean regEx) {
		try {
			if (isWordSelected()) {
				String text = table.getModel().getValueAt(table.getSelectedRow(), 1).toString();
				text = text.replace("\t", "    "); // tab-size = 4 spaces
				// Only text left of the selected word is searched, so repeated searches move
				// leftwards.
				text = text.substring(0, selectedWordStart);
				if (!caseSensitive && !regEx) {
					text = text.toUpperCase();
					textToFind = textToFind.toUpperCase();
				}
				int index = lastIndexOfRegEx(text, textToFind, caseSensitive, wholeWord, regEx);
				// found before the selected word on the same line
				if (index >= 0) {
					createNavigationAnchor();
					selectWordAt(table.getSelectedRow(), index);
					scrollSelectedWordToVisible();
					return "";
				}
			}
			// starting from the current caret line
			if (findPrev(textToFind, caseSensitive, wholeWord, regEx, table.getSelectedRow())) {
				// found
				return "";
			} else if (!wrap || !findPrev(textToFind, caseSensitive, wholeWord, regEx, table.getRowCount() - 1)) {
				// not found
				return "Not Found";
			} else {
				// found after wrapping around to the last line
				return "Wrapped search";
			}
		} catch (PatternSyntaxException e) {
			// An invalid regular expression is reported as the message instead of being thrown.
			return e.getMessage();
		}
	}
	
	/**
	 * Finds the previous line that contains textToFind and selects the line (but doesn't
	 * set its address)
	 * 
	 * @param textToFind
	 * @param caseSensitive Whether textToFind is case-sensitive
	 * @param wholeWord Whether the text is placed in word-boundaries (="hi" matches "hi" but not "highlight")
	 * @param regEx Whether the textToFind is a regular expression
	 * @param atRowStart the row to start searching backwards from
	 * @return true, if found.
	 */
	private boolean findPrev(String textToFind, boolean caseSensitive, boolean wholeWord, boolean regEx, int atRowStart) {
		int index;
		if (!caseSensitive && !regEx) {
			textToFind = textToFind.toUpperCase();
		}
		int selRow = table.getSelectedRow();
		for (int i = atRowStart; i >= 0; i--) {
			String address = table.getModel().getValueAt(i, 0).toString();
			String text = table.getModel().getValueAt(i, 1).toString();
			text = text.replace("\t", "    "); // tab-size = 4 spaces
			if (i == selRow && isWordSelected()) {
				// on the selected line only search before the selected word
				text = text.substring(0, selectedWordStart);
			}
			if (!caseSensitive && !regEx) {
				address = address.toUpperCase();
				text = text.toUpperCase();
			}
			// A match in the address column also counts, but the word selection is always made in
			// the text column.
			index = indexOfRegEx(address, textToFind, caseSensitive, wholeWord, regEx);
			if (index >= 0 || (index = indexOfRegEx(text, textToFind, caseSensitive, wholeWord, regEx)) >= 0) {
				createNavigationAnchor();
				index = lastIndexOfRegEx(text, textToFind, caseSensitive, wholeWord, regEx);
				while (index >= 0) {
					selectWordAt(i, index);
					// If no word ends up selected at this match on the current row, the next
					// earlier match is tried.
					if (i == selRow && !isWordSelected()) {
						// no word selected at this match, try an earlier one
						text = text.substring(0, index);
						index = lastIndexOfRegEx(text, textToFind, caseSensitive, wholeWord, regEx);
					} else {
						scrollSelectedWordToVisible();
						return true;
					}
				}
				// The row matched only in its address, or no word could be selected, so the row is
				// selected without a word. On the current row the search moves on upwards instead.
				if (i != selRow) {
					selectWordAt(i, -1);
					scrollSelectedWordToVisible();
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Finds the next line that contains textToFind and selects the line (but doesn't
	 * set its address)
	 * @param textToFind
	 * @param caseSensitive Whether textToFind is case-sensitive
	 * @param wrap Whether to search from the beginning if not found to the end
	 * @param wholeWord whether the text is placed in word-boundaries (="hi" matches "hi" but not "highlight")
	 * @param regEx whether the textToFind is a regular expression
	 * @param addressChange whether the search includes the selected word itself, without creating a navigation anchor
	 * @return the message, empty message on success
	 */
	private String findNext(String textToFind, boolean caseSensitive, boolean wrap, boolean wholeWord,
			boolean regEx, boolean addressChange) {
		try {
			if (isWordSelected()) {
				// search the rest of the selected line first
				String text = table.getModel().getValueAt(table.getSelectedRow(), 1).toString();
				text = text.replace("\t", "    "); // tab-size = 4 spaces
				// With addressChange the selected word itself is searched again. Otherwise the
				// search starts after it.
				text = text.substring(addressChange ? selectedWordStart : selectedWordEnd);
				if (!caseSensitive && !regEx) {
					text = text.toUpperCase();
					textToFind = textToFind.toUpperCase();
				}
				int index = indexOfRegEx(text, textToFind, caseSensitive, wholeWord, regEx);
				if (index >= 0) {
					if (!addressChange) {
						createNavigationAnchor();
					}
					// The index is relative to the substring, so its start offset is added back.
					selectWordAt(table.getSelectedRow(), (addressChange ? selectedWordStart : selectedWordEnd) + index);
					scrollSelectedWordToVisible();
					return "";
				}
			}
			// With addressChange the search starts on the current row, otherwise on the next row.
			if (findNext(textToFind, caseSensitive, wholeWord, regEx, addressChange,
					table.getSelectedRow() + (addressChange ? 0 : 1))) {
				// found
				return "";
			} else if (!wrap || !findNext(textToFind, caseSensitive, wholeWord, regEx, addressChange, 0)) {
				// not found
				return "Not Found";
			} else {
				// found after wrapping around to the first line
				return "Wrapped search";
			}
		} catch (PatternSyntaxException e) {
			return e.getMessage();
		}
	}
	
}
