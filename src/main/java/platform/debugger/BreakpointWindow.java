/*
 * Shows one dialog for listing and editing the debugger's breakpoints, with a log of breakpoint
 * hits below them. The table model keeps no rows of its own: each read and write goes by row index
 * into the debugger's breakpoint list, and one extra last row serves as an "Add Breakpoint" row.
 * The errors array holds a parse message per row, which the description column and the red
 * renderer both use. A panel above the table holds the fixed and per-error-code break toggles with
 * their conditions. A panel below it shows read/write toggles for a selected watchpoint. Static
 * methods open, refresh, select in and close the one window, and close saves the bounds that the
 * constructor restores.
 */
package platform.debugger;

import common.ScreenUtilities;

import disassembler.Symbols;

import expressions.ParseException;
import expressions.UnknownVariableException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.BadLocationException;

import platform.Emulicious;

/**
 * Only one instance exists at a time, held in window, because the constructor is private and only
 * open calls it; outside code uses the static methods.
 */
@SuppressWarnings("serial")
class BreakpointWindow extends JDialog implements SystemDebugger.BreakpointListener
{
	/**
	 * Upper bound on console lines; breakpointHit drops the oldest lines once the count goes above
	 * it.
	 */
	private static final int MAX_LINES = 10000;
	/**
	 * The open window, or null before open and after close; every static method checks it before
	 * use.
	 */
	private static BreakpointWindow window;
	
	private final Debugger debugger;
	
	/**
	 * Read-only log of breakpoint hits, four rows by 80 columns to start with; the Clear Log
	 * button empties it.
	 */
	private final JTextArea console = new JTextArea(4, 80);
	/**
	 * Rebuilt by updateErrorBreakpoints, which pairs each checkbox with a condition field for the
	 * three fixed checks and for each labelled error code.
	 */
	private final JPanel errorBreakpoints = new JPanel();
	private JCheckBox interruptBreakpoint, uninitializedMemoryBreakpoint, dataExecutionBreakpoint;
	private JTextField interruptBreakpointCondition, uninitializedMemoryBreakpointCondition, dataExecutionBreakpointCondition;
	
	/**
	 * Error text per table row, indexed like the rows and grown on demand with Arrays.copyOf; a
	 * null or missing entry means the row has no error.
	 */
	private String[] errors = new String[0];
	private final DefaultTableModel tableModel;
	private final JTable table;
	/**
	 * Panel under the table for per-breakpoint options; its preferred height never drops below the
	 * largest seen, so moving from a watchpoint with checkboxes to a row with blank labels keeps
	 * the layout still.
	 */
	private final JPanel breakpointProperties = new JPanel()
	{
		private int minHeight = 0;
		
		public Dimension getPreferredSize()
		{
			Dimension d = super.getPreferredSize();
			// Example: heights 30 then 20 both report 30; a later 40 raises the floor to 40.
			if (d.height > this.minHeight)
				this.minHeight = d.height;
			else
				d.height = this.minHeight;
			return d;
		}
	};
	
	
	/**
	 * Builds the layout: the skip toggle and error checks on top, the table with the properties
	 * panel under it, then a split with the log below. Saved bounds are read only when no window
	 * is showing.
	 */
	private BreakpointWindow(final Debugger debugger)
	{
		super();
		final JTextArea console = this.console;
		this.setTitle(Emulicious.TITLE + " - Breakpoints");
		this.setIconImage(debugger.getIconImages().get(0));
		this.debugger = debugger;
		
		this.breakpointProperties.setLayout(new GridLayout(1, 2, 10, 10));
		this.breakpointProperties.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
		this.errorBreakpoints.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		this.tableModel = this.createBreakpointsTableModel();
		final JTable table = this.table = this.createBreakpointsTable(this.tableModel);
		
		final JPanel topPanel = new JPanel(new BorderLayout());
		
		final JPanel topDiv = new JPanel();
		// Starts from the debugger's current setting; toggling it also disables the table, and the
		// renderer greys each cell from table.isEnabled().
		final JCheckBox skipBreakpoints = new JCheckBox("Skip All Breakpoints", debugger.isSkipBreakpoints());
		topDiv.add(skipBreakpoints);
		skipBreakpoints.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				debugger.setSkipBreakpoints(skipBreakpoints.isSelected());
				table.setEnabled(!skipBreakpoints.isSelected());
			}
		});
		topPanel.add(topDiv, BorderLayout.NORTH);
		
		topPanel.add(this.errorBreakpoints, BorderLayout.CENTER);
		this.updateErrorBreakpoints();
		
		final JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.add(topPanel, BorderLayout.NORTH);
		tablePanel.add(BreakpointWindow.createBreakpointTableScrollPane(table), BorderLayout.CENTER);
		tablePanel.add(this.breakpointProperties, BorderLayout.SOUTH);
		// Selecting row 0 fires the selection listener, so the properties panel is filled before
		// the dialog shows; with no breakpoints, row 0 is the add row and gets the empty layout.
		table.getSelectionModel().setSelectionInterval(0, 0);
		table.setEnabled(!skipBreakpoints.isSelected());
			
		console.setEditable(false);
		// Shares the monospaced font set in createBreakpointsTable.
		console.setFont(table.getFont());
		
		final JPanel consolePanel = new JPanel(new BorderLayout());
		consolePanel.add(new JScrollPane(console), BorderLayout.CENTER);
		final JButton clearButton = new JButton("Clear Log");
		clearButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				console.setText("");
			}
		});
		JPanel topPanel2 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		topPanel2.add(clearButton);
		consolePanel.add(topPanel2, BorderLayout.NORTH);
		final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tablePanel, consolePanel);
		// Gives 80% of any extra height to the table side.
		splitPane.setResizeWeight(0.8f);
		this.add(splitPane, BorderLayout.CENTER);
		
		debugger.installRunActions(this.getRootPane());
		
		final JMenuBar menuBar = new JMenuBar();
		this.setJMenuBar(menuBar);
		menuBar.add(this.makeMenuAdd());
		
		// Restores bounds saved by close under the keys Window<SimpleName>X, Y, Width and Height;
		// when getInt throws NumberFormatException, the dialog centres on the debugger or packs
		// instead.
		if (BreakpointWindow.window == null || !BreakpointWindow.window.isVisible())
		{
			try
			{
				this.setLocation(Emulicious.getProperties().getInt("Window" + this.getClass().getSimpleName() + "X"), Emulicious.getProperties().getInt("Window" + this.getClass().getSimpleName() + "Y"));
			}
			catch (NumberFormatException e)
			{
				this.setLocationRelativeTo(debugger);
			}
			try
			{
				this.setSize(Emulicious.getProperties().getInt("Window" + this.getClass().getSimpleName() + "Width"), Emulicious.getProperties().getInt("Window" + this.getClass().getSimpleName() + "Height"));
			}
			catch (NumberFormatException e)
			{
				this.pack();
			}
		}
		// Saved coordinates can lie on no screen; when getScreenAt returns null for the top-left
		// corner, the dialog is recentred on the debugger.
		if (ScreenUtilities.getScreenAt(this.getX(), this.getY()) == null)
			this.setLocationRelativeTo(debugger);
	}

	private JMenu makeMenuAdd()
	{
		final JMenu add = new JMenu("Add");
		add.setMnemonic('a');
		
		final JMenuItem addBreakpoint = new JMenuItem("Add Watchpoint", 'a');
		add.add(addBreakpoint);
		addBreakpoint.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Stops any cell edit in progress, so its value goes through setValueAt before the
				// dialog opens.
				TableCellEditor editor = table.getCellEditor();
				if (editor != null)
					editor.stopCellEditing();
				// Passes the static window, which open has already set to this instance by the
				// time the user can pick the menu item.
				new AddBreakpointDialog(BreakpointWindow.window, debugger);
				table.requestFocus();
			}
		});
		
		return add;
	}
	
	/**
	 * The model stores no data: values come from getBreakpointAt by row, and there is one row more
	 * than there are breakpoints.
	 */
	private DefaultTableModel createBreakpointsTableModel()
	{
		final Debugger debugger = this.debugger;
		return new DefaultTableModel(new Object[] { "", "Suspend", "Address", "Condition", "Message", "Description" }, 0)
		{
			@Override
			public boolean isCellEditable(int row, int column)
			{
				// Add row: only the address cell takes input, and typing an address there creates
				// a breakpoint.
				if (row == this.getRowCount() - 1)
				{
					if (column == 2)
						return true;
					return false;
				}
				Breakpoint b = BreakpointWindow.this.getBreakpointAt(row);
				// A breakpoint whose address failed to resolve can only have its address typed
				// again.
				if (b instanceof InvalidBreakpoint)
				{
					if (column == 2)
						return true;
					return false;
				}
				// Enabled, suspend, address, condition and message can be edited; the description
				// column never can.
				if (column <= 4)
					return true;
				return false;
			}
			
			@Override
			public void setValueAt(Object aValue, int row, int column)
			{
				// b is null for the add row, so each case below either skips it or creates a new
				// breakpoint.
				Breakpoint b = BreakpointWindow.this.getBreakpointAt(row);
				switch(column)
				{
					case 0:
						// Columns 0 and 1 are Boolean (see getColumnClass), so the checkbox editor
						// passes a Boolean; the ruler is repainted to show the new state.
						if (b != null)
						{
							b.setEnabled((Boolean)aValue);
							debugger.repaintRuler();
						}
						break;
					case 1:
						if (b != null)
						{
							b.setSuspend((Boolean)aValue);
							debugger.repaintRuler();
						}
						break;
					case 2:
						// Clearing the address text deletes the row's breakpoint.
						if (aValue.toString().isEmpty())
						{
							debugger.removeBreakpoint(b);
							this.fireTableRowsDeleted(row, row);
						}
						else
						{
							// Address text is START or START..END; example: "v1000..v10FF" splits
							// into "v1000" and "v10FF".
							String[] splitted = aValue.toString().split("\\.\\.");
							
							// valid means that every character of START after the first is hex,
							// which fits a one-character prefix; "v1000" passes through "1000", a
							// name like "main" fails, and a plain "1234" passes with no prefix
							// matched.
							boolean valid = false;
							try
							{
								Long.parseLong(splitted[0].substring(1), 16);
								valid = true;
							}
							catch (NumberFormatException e)
							{
							}
							
							// The first character picks the kind: p for port, 0 for ROM, v for
							// VRAM, s for SRAM, while $ is only stripped and leaves a plain
							// address. Any valid START that begins with 0, such as "0100", is read
							// as ROM.
							boolean portBreakpoint = valid && splitted[0].charAt(0) == 'p';
							boolean romBreakpoint = valid && splitted[0].charAt(0) == '0';
							boolean vramBreakpoint = valid && splitted[0].charAt(0) == 'v';
							boolean sramBreakpoint = valid && splitted[0].charAt(0) == 's';
							boolean removedBreakpoint = valid && splitted[0].charAt(0) == '$';
							
							int address = -1;
							int end = -1;
							
							if (valid)
							{
								if (romBreakpoint)
								{
									// Only the first character is cut, which keeps the zeros
									// inside the number; END loses a leading 0 only when it is
									// longer than one character. Example: "01234..01300" becomes
									// "1234" and "1300".
									splitted[0] = splitted[0].substring(1);
									if (splitted.length > 1 && splitted[1].length() > 1 && splitted[1].charAt(0) == '0')
										splitted[1] = splitted[1].substring(1);
								}
								if (portBreakpoint)
								{
									// Example: "p7E..p7F" becomes "7E" and "7F".
									splitted[0] = splitted[0].replaceAll("p", "");
									if (splitted.length > 1)
										splitted[1] = splitted[1].replaceAll("p", "");
								}
								if (vramBreakpoint)
								{
									splitted[0] = splitted[0].replaceAll("v", "");
									if (splitted.length > 1)
										splitted[1] = splitted[1].replaceAll("v", "");
								}
								if (sramBreakpoint)
								{
									splitted[0] = splitted[0].replaceAll("s", "");
									if (splitted.length > 1)
										splitted[1] = splitted[1].replaceAll("s", "");
								}
								if (removedBreakpoint)
								{
									splitted[0] = splitted[0].replace("$", "");
									if (splitted.length > 1)
										splitted[1] = splitted[1].replace("$", "");
								}
							}
							
							try
							{
								// The mask keeps the result non-negative, so address >= 0 marks a
								// hex START; any other START leaves address at -1 and is passed on
								// as text below. Example: "FFFFFFFF" gives 0x7FFFFFFF.
								address = (int)(Long.parseLong(splitted[0], 16) & 0x7FFFFFFF);
							}
							catch (NumberFormatException e)
							{
							}
							if (splitted.length > 1)
							{
								// END is looked up first as a symbol name, using the address of
								// the first match, and only then parsed as hex; an END that fails
								// both, or no END at all, leaves end at -1.
								List<Symbols.Symbol> syms = debugger.getSymbols().get(splitted[1]);
								Symbols.Symbol sym = syms != null ? syms.get(0) : null;
								if (sym == null)
								{
									try
									{
										end = (int)(Long.parseLong(splitted[1], 16) & 0x7FFFFFFF);
									}
									catch (NumberFormatException e)
									{
									}
								}
								else
									end = debugger.getSymbolAddress(sym);
							}
							
							if (address >= 0)
							{
								if (b != null)
								{
									// An existing breakpoint that is not a memory-location
									// breakpoint and whose port, VRAM, SRAM or ROM kind differs
									// from the typed prefix (the XOR is true) is removed and
									// recreated as the new kind, and its stale row error is
									// cleared.
									if (!debugger.isMemoryLocationBreakpoint(b) && (
											(portBreakpoint ^ debugger.isPortBreakpoint(b)) ||
											(vramBreakpoint ^ debugger.isVRAMbreakpoint(b)) ||
											(sramBreakpoint ^ debugger.isSRAMbreakpoint(b)) ||
											(romBreakpoint ^ debugger.isROMbreakpoint(b))))
									{
										if (row < BreakpointWindow.this.errors.length)
											BreakpointWindow.this.errors[row] = null;
										debugger.removeBreakpoint(b);
										if (portBreakpoint)
											b = debugger.addPortBreakpoint(address, end);
										else if (vramBreakpoint)
											b = debugger.addVRAMbreakpoint(address, end);
										else if (sramBreakpoint)
											b = debugger.addSRAMbreakpoint(address, end);
										else if (romBreakpoint)
											b = debugger.addROMbreakpoint(address, end);
										else
											b = debugger.addBreakpoint(address, end);
									}
									else
									{
										try
										{
											// Otherwise the breakpoint is re-addressed from the
											// raw strings, with "-1" for no END; a parse or
											// unknown-name error is stored for the row and shown
											// in red instead of being thrown.
											b = debugger.setBreakpointAddress(b, splitted[0], splitted.length > 1 ? splitted[1] : "-1");
										}
										catch (ParseException pex)
										{
											if (BreakpointWindow.this.errors.length <= row)
												BreakpointWindow.this.errors = Arrays.copyOf(BreakpointWindow.this.errors, row + 1);
											BreakpointWindow.this.errors[row] = pex.getMessage();
											this.fireTableRowsUpdated(row, row);
										}
										catch (UnknownVariableException uvex)
										{
											if (BreakpointWindow.this.errors.length <= row)
												BreakpointWindow.this.errors = Arrays.copyOf(BreakpointWindow.this.errors, row + 1);
											BreakpointWindow.this.errors[row] = uvex.getMessage();
											this.fireTableRowsUpdated(row, row);
										}
									}
								}
								else
								{
									// Add row with a hex address: creates a breakpoint of the
									// prefix's kind, or a plain one when there is no prefix.
									if (portBreakpoint)
										b = debugger.addPortBreakpoint(address, end);
									else if (vramBreakpoint)
										b = debugger.addVRAMbreakpoint(address, end);
									else if (sramBreakpoint)
										b = debugger.addSRAMbreakpoint(address, end);
									else if (romBreakpoint)
										b = debugger.addROMbreakpoint(address, end);
									else
										b = debugger.addBreakpoint(address, end);
								}
							}
							else
							{
								// START is not hex, for example a symbol or an expression: the
								// debugger resolves the strings, and a failure here stores no row
								// error.
								if (b != null && !(b instanceof InvalidBreakpoint))
								{
									try
									{
										b = debugger.setBreakpointAddress(b, splitted[0], splitted.length > 1 ? splitted[1] : "-1");
									}
									catch (ParseException | UnknownVariableException ex)
									{
									}
								}
								else
								{
									// An InvalidBreakpoint is removed and added again from the new
									// strings.
									if (b != null)
										debugger.removeBreakpoint(b);
									try
									{
										b = debugger.addBreakpoint(splitted[0], splitted.length > 1 ? splitted[1] : "-1");
									}
									catch (ParseException | UnknownVariableException ex)
									{
									}
								}
							}
							// b may now be a new object at a different index, so its row is found
							// again and selected.
							BreakpointWindow.selectBreakpoint(b);
						}
						break;
					case 3:
						// A new condition first clears the row's old error, then records any error
						// from parsing it; IsConstantException also counts as an error.
						if (row < BreakpointWindow.this.errors.length)
						{
							BreakpointWindow.this.errors[row] = null;
							this.fireTableRowsUpdated(row, row);
						}
						if (b != null)
						{
							try
							{
								debugger.setBreakpointCondition(b, aValue.toString());
							}
							catch (ParseException pex)
							{
								if (BreakpointWindow.this.errors.length <= row)
									BreakpointWindow.this.errors = Arrays.copyOf(BreakpointWindow.this.errors, row + 1);
								BreakpointWindow.this.errors[row] = pex.getMessage();
								this.fireTableRowsUpdated(row, row);
							}
							catch (UnknownVariableException uvex)
							{
								if (BreakpointWindow.this.errors.length <= row)
									BreakpointWindow.this.errors = Arrays.copyOf(BreakpointWindow.this.errors, row + 1);
								BreakpointWindow.this.errors[row] = uvex.getMessage();
								this.fireTableRowsUpdated(row, row);
							}
							catch (IsConstantException icex)
							{
								if (BreakpointWindow.this.errors.length <= row)
									BreakpointWindow.this.errors = Arrays.copyOf(BreakpointWindow.this.errors, row + 1);
								BreakpointWindow.this.errors[row] = icex.getMessage();
								this.fireTableRowsUpdated(row, row);
							}
						}
						break;
					case 4:
						// Same pattern as the condition: clear the old error, then store any parse
						// or unknown-name error from the new message.
						if (row < BreakpointWindow.this.errors.length)
						{
							BreakpointWindow.this.errors[row] = null;
							this.fireTableRowsUpdated(row, row);
						}
						if (b != null)
						{
							try
							{
								debugger.setBreakpointMessage(b, aValue.toString());
							}
							catch (ParseException pex)
							{
								if (BreakpointWindow.this.errors.length <= row)
									BreakpointWindow.this.errors = Arrays.copyOf(BreakpointWindow.this.errors, row + 1);
								BreakpointWindow.this.errors[row] = pex.getMessage();
								this.fireTableRowsUpdated(row, row);
							}
							catch (UnknownVariableException uvex)
							{
								if (BreakpointWindow.this.errors.length <= row)
									BreakpointWindow.this.errors = Arrays.copyOf(BreakpointWindow.this.errors, row + 1);
								BreakpointWindow.this.errors[row] = uvex.getMessage();
								this.fireTableRowsUpdated(row, row);
							}
						}
						break;
				}
			}
			
			@Override
			public Object getValueAt(int row, int column)
			{
				// The add row returns null in every column; the renderer supplies its label.
				if (row < this.getRowCount() - 1)
				{
					Breakpoint b = BreakpointWindow.this.getBreakpointAt(row);
					if (b != null)
						switch(column)
						{
							case 0:
								return b.isEnabled();
							case 1:
								return b.isSuspend();
							case 2:
								// A range shows as START..END when end is above address. The
								// prefix is added back only when both strings parse as hex, so a
								// symbolic address prints as stored. Example: a VRAM watchpoint
								// with strings "1000" and "10FF" shows "v1000..v10FF".
								if (b.getEnd() > b.getAddress())
								{
									try
									{
										Integer.parseInt(b.getAddressString(), 16);
										Integer.parseInt(b.getEndString(), 16);
										if (debugger.isPortBreakpoint(b))
											return String.format("p%s..p%s", b.getAddressString(), b.getEndString());
										else if (debugger.isROMbreakpoint(b))
											return String.format("0%s..0%s", b.getAddressString(), b.getEndString());
										else if (debugger.isVRAMbreakpoint(b))
											return String.format("v%s..v%s", b.getAddressString(), b.getEndString());
										else if (debugger.isSRAMbreakpoint(b))
											return String.format("s%s..s%s", b.getAddressString(), b.getEndString());
									}
									catch (NumberFormatException ex)
									{
									}
									// Reached for a plain breakpoint or a non-hex string: no
									// prefix.
									return String.format("%s..%s", b.getAddressString(), b.getEndString());
								}
								else
								{
									try
									{
										Integer.parseInt(b.getAddressString(), 16);
										if (debugger.isPortBreakpoint(b))
											return String.format("p%s", b.getAddressString());
										else if (debugger.isROMbreakpoint(b))
											return String.format("0%s", b.getAddressString());
										else if (debugger.isVRAMbreakpoint(b))
											return String.format("v%s", b.getAddressString());
										else if (debugger.isSRAMbreakpoint(b))
											return String.format("s%s", b.getAddressString());
									}
									catch (NumberFormatException ex)
									{
									}
									return String.format("%s", b.getAddressString());
								}
							case 3:
								return b.getCondition();
							case 4:
								return b.getMessage();
							case 5:
								// Order of the description: the stored row error, then the cause
								// of an InvalidBreakpoint, then a watchpoint summary such as "...
								// Watchpoint: Read and Write", and otherwise the source line at
								// the address.
								if (row < BreakpointWindow.this.errors.length && BreakpointWindow.this.errors[row] != null)
									return BreakpointWindow.this.errors[row];
								if (b instanceof InvalidBreakpoint)
									return ((InvalidBreakpoint)b).getCause().getMessage();
								if (b instanceof Watchpoint)
								{
									Watchpoint w = (Watchpoint)b;
									return debugger.locationToString(b).toUpperCase() + " Watchpoint:" + (w.isRead() ? " Read" : "") + (w.isRead() && w.isWrite() ? " and" : "") + (w.isWrite() ? " Write" : "");
								}
								return "Line Breakpoint: " + debugger.getLine(b.getAddress());
							default:
								return null;
						}
				}
				return null;
			}
			
			@Override
			public Class<?> getColumnClass(int columnIndex)
			{
				// Boolean makes JTable use checkbox renderers and editors for the enabled and
				// suspend columns.
				if (columnIndex <= 1)
					return Boolean.class;
				return super.getColumnClass(columnIndex);
			}
			
			@Override
			public int getRowCount()
			{
				// The extra row is the add row, so the table always has at least one row.
				return debugger.getNumberOfBreakpoints() + 1;
			}
		};
	}
	
	/**
	 * Wires selection to the properties panel, paints the hit and error rows, moves the debugger's
	 * selection on a double click, and removes selected rows on Delete or Backspace.
	 */
	private JTable createBreakpointsTable(DefaultTableModel model)
	{
		final Debugger debugger = this.debugger;
		final JTable table = new JTable();
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting())
				{
					// With more than one row selected, the panel shows no options; a selection on
					// the add row also passes null.
					if (table.getSelectedRowCount() > 1)
						BreakpointWindow.this.updateBreakpointProperties(null);
					else
						BreakpointWindow.this.updateBreakpointProperties(BreakpointWindow.this.getBreakpointAt(table.getSelectedRow()));
				}
			}
		});
		// Monospaced font in the default style and size.
		table.setFont(new Font(Font.MONOSPACED, table.getFont().getStyle(), table.getFont().getSize()));
		table.setModel(model);
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer()
		{
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				final Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// Follows the table's enabled state, so Skip All Breakpoints greys every cell.
				c.setEnabled(table.isEnabled());
				// The row of the breakpoint the debugger reports as hit is painted white on red,
				// unless that row has an error.
				if (row < table.getRowCount() - 1 && BreakpointWindow.this.getBreakpointAt(row) == debugger.getBreakpointHit() && !this.hasError(row))
				{
					c.setForeground(Color.WHITE);
					c.setBackground(Color.RED);
				}
				else
				{
					c.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
					c.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
				}
				// The add row shows its placeholder text in the address column, since getValueAt
				// returns null there.
				if (column == 2 && row == table.getRowCount() - 1)
				{
					if (c instanceof JLabel)
						((JLabel) c).setText("Add Breakpoint");
				}
				else if (column >= 3 && this.hasError(row) && c instanceof JLabel && value != null)
					((JLabel) c).setText("<html><font color=\"red\">" + value.toString().replace("<", "&lt;").replace(">", "&gt;") + "</font></html>");
				return c;
			}
			
			private boolean hasError(int row)
			{
				if (row < BreakpointWindow.this.errors.length && BreakpointWindow.this.errors[row] != null)
					return true;
				if (BreakpointWindow.this.getBreakpointAt(row) instanceof InvalidBreakpoint)
					return true;
				return false;
			}
		});
		((DefaultCellEditor) table.getDefaultEditor(Object.class)).setClickCountToStart(1);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Even click counts (2, 4, ...) count as double clicks and move the debugger's
				// selection to that breakpoint.
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 0 && (e.getClickCount() & 1) == 0)
				{
					Breakpoint selected = BreakpointWindow.this.getBreakpointAt(table.getSelectedRow());
					if (selected != null)
						debugger.setSelection(selected);
				}
			}
		});
		table.getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "delete");
		table.getInputMap().put(KeyStroke.getKeyStroke("BACK_SPACE"), "delete");
		table.getActionMap().put("delete", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Removes the lowest selected breakpoint again and again; each
				// fireTableRowsDeleted shifts the selection up, so the loop ends when nothing is
				// selected or the lowest selected row has no breakpoint.
				while (table.getSelectedRow() >= 0)
				{
					Breakpoint b = BreakpointWindow.this.getBreakpointAt(table.getSelectedRow());
					if (b != null)
					{
						debugger.removeBreakpoint(b);
						if (table.getSelectedRow() < BreakpointWindow.this.errors.length)
							BreakpointWindow.this.errors[table.getSelectedRow()] = null;
						model.fireTableRowsDeleted(table.getSelectedRow(), table.getSelectedRow());
					}
					else
						break;
				}
			}
		});
		return table;
	}
	
	/**
	 * Sizes the fixed columns from their rendered content, then gives the description column
	 * whatever remains of the scroll pane's preferred width.
	 */
	private static JScrollPane createBreakpointTableScrollPane(final JTable table)
	{
		int staticColumnWidths = 0;
		//Column 0: Breakpoint enabled or disabled
		int width = table.getCellRenderer(0, 0).getTableCellRendererComponent(table, table.getValueAt(0, 0), false, false, 0, 0).getPreferredSize().width;
		TableColumn tC = table.getColumnModel().getColumn(0);
		tC.setPreferredWidth(width);
		tC.setMaxWidth(width);
		staticColumnWidths += width;
		
		//Column 1: Suspend
		tC = table.getColumnModel().getColumn(1);
		TableCellRenderer headerRenderer = tC.getHeaderRenderer();
		if (headerRenderer == null)
			headerRenderer = table.getTableHeader().getDefaultRenderer();
		// Suspend is exactly as wide as its header text plus cell spacing, set as both minimum and
		// maximum.
		width = headerRenderer.getTableCellRendererComponent(table, tC.getHeaderValue(), false, false, -1, 1).getPreferredSize().width;
		tC.setMinWidth(width + table.getIntercellSpacing().width);
		tC.setMaxWidth(width + table.getIntercellSpacing().width);
		staticColumnWidths += width;
		
		//Column 2: Address
		tC = table.getColumnModel().getColumn(2);
		// The address column is at least as wide as the "Add Breakpoint" text, and that label's
		// height sets the row height.
		Dimension d = table.getCellRenderer(table.getRowCount() - 1, 2).getTableCellRendererComponent(table, "Add Breakpoint", false, false, table.getRowCount() - 1, 2).getPreferredSize();
		width = d.width;
		tC.setMinWidth(width + table.getIntercellSpacing().width);
		staticColumnWidths += width;
		
		table.setRowHeight(d.height);
		
		final JScrollPane scrollPane = new JScrollPane(table);
		
		//Column 5 (description): fill remaining length
		table.getColumnModel().getColumn(5).setPreferredWidth(scrollPane.getPreferredSize().width - staticColumnWidths);
		return scrollPane;
	}
	
	/**
	 * Rebuilds the panel from the debugger's current settings, so updateModel can call it again.
	 * Checkboxes write through at once, while condition fields write only when they lose focus.
	 */
	private void updateErrorBreakpoints()
	{
		this.errorBreakpoints.removeAll();
		this.interruptBreakpoint = new JCheckBox("Break on inconsistent state after interrupt", this.debugger.isInterruptBreakpointEnabled());
		this.interruptBreakpoint.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				final JCheckBox checkBox = (JCheckBox) e.getSource();
				BreakpointWindow.this.debugger.setInterruptBreakpointEnabled(checkBox.isSelected());
			}
		});
		this.errorBreakpoints.add(interruptBreakpoint);
		this.interruptBreakpointCondition = new JTextField(this.debugger.getInterruptBreakpointCondition(), 20);
		this.interruptBreakpointCondition.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{			
				final JTextField tf = (JTextField) e.getSource();
				BreakpointWindow.this.debugger.setInterruptBreakpointCondition(tf.getText());
			}
		});
		final JPanel condContainerInterrupt = new JPanel(new BorderLayout());
		condContainerInterrupt.add(new JLabel("Condition: "), BorderLayout.WEST);
		condContainerInterrupt.add(this.interruptBreakpointCondition, BorderLayout.CENTER);
		this.errorBreakpoints.add(condContainerInterrupt);
		
		this.uninitializedMemoryBreakpoint = new JCheckBox("Break on access of uninitialized memory", this.debugger.isUninitializedMemoryBreakpointEnabled());
		this.uninitializedMemoryBreakpoint.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				final JCheckBox checkBox = (JCheckBox) e.getSource();
				BreakpointWindow.this.debugger.setUninitializedMemoryBreakpointEnabled(checkBox.isSelected());
			}
		});
		this.errorBreakpoints.add(this.uninitializedMemoryBreakpoint);
		
		this.uninitializedMemoryBreakpointCondition = new JTextField(this.debugger.getUninitializedMemoryBreakpointCondition(), 20);
		this.uninitializedMemoryBreakpointCondition.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{			
				final JTextField tf = (JTextField) e.getSource();
				BreakpointWindow.this.debugger.setUninitializedMemoryBreakpointCondition(tf.getText());
			}
		});
		final JPanel condContainerUninitializedMemory = new JPanel(new BorderLayout());
		condContainerUninitializedMemory.add(new JLabel("Condition: "), BorderLayout.WEST);
		condContainerUninitializedMemory.add(this.uninitializedMemoryBreakpointCondition, BorderLayout.CENTER);
		this.errorBreakpoints.add(condContainerUninitializedMemory);
		
		this.dataExecutionBreakpoint = new JCheckBox("Break on execution of data", this.debugger.isDataExecutionBreakpointEnabled());
		this.dataExecutionBreakpoint.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				final JCheckBox checkBox = (JCheckBox) e.getSource();
				BreakpointWindow.this.debugger.setDataExecutionBreakpointEnabled(checkBox.isSelected());
			}
		});
		this.errorBreakpoints.add(this.dataExecutionBreakpoint);
		
		this.dataExecutionBreakpointCondition = new JTextField(this.debugger.getDataExecutionBreakpointCondition(), 20);
		this.dataExecutionBreakpointCondition.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{			
				final JTextField tf = (JTextField) e.getSource();
				BreakpointWindow.this.debugger.setDataExecutionBreakpointCondition(tf.getText());
			}
		});
		final JPanel condContainerDataExecution = new JPanel(new BorderLayout());
		condContainerDataExecution.add(new JLabel("Condition: "), BorderLayout.WEST);
		condContainerDataExecution.add(this.dataExecutionBreakpointCondition, BorderLayout.CENTER);
		this.errorBreakpoints.add(condContainerDataExecution);
		
		int usedErrorCodes = 0;
		for (int i = 0; i < this.debugger.getNumberOfErrorCodes(); i++)
		{
			// Error codes without a label get no controls; errorIndex is a fresh variable each
			// pass, so each listener keeps its own index.
			int errorIndex = i;
			if (this.debugger.getErrorBreakpointLabel(errorIndex) == null)
				continue;
			JCheckBox checkBox = new JCheckBox(this.debugger.getErrorBreakpointLabel(errorIndex), this.debugger.isErrorBreakpointEnabled(errorIndex));
			checkBox.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					BreakpointWindow.this.debugger.setErrorBreakpointEnabled(errorIndex, checkBox.isSelected());
				}
			});
			this.errorBreakpoints.add(checkBox);
			JTextField tf = new JTextField(this.debugger.getErrorBreakpointCondition(errorIndex), 20);
			tf.addFocusListener(new FocusAdapter()
			{
				@Override
				public void focusLost(FocusEvent e)
				{			
					final JTextField tf = (JTextField) e.getSource();
					BreakpointWindow.this.debugger.setErrorBreakpointCondition(errorIndex, tf.getText());
				}
			});
			final JPanel condContainer = new JPanel(new BorderLayout());
			condContainer.add(new JLabel("Condition: "), BorderLayout.WEST);
			condContainer.add(tf, BorderLayout.CENTER);
			this.errorBreakpoints.add(condContainer);
			usedErrorCodes++;
		}
		// Two columns pair each checkbox with its condition; three fixed rows plus one per
		// labelled code, so two labelled codes give five rows.
		this.errorBreakpoints.setLayout(new GridLayout(3 + usedErrorCodes, 2, 0, 1));
		
		// Components were swapped after layout, so the layout has to be redone.
		this.revalidate();
	}
	
	/**
	 * Watchpoints get Write and Read toggles that change the object directly and refresh the
	 * selected row's description; every case adds two blank labels, so a non-watchpoint shows an
	 * empty row.
	 */
	private void updateBreakpointProperties(Breakpoint breakpoint)
	{
		final JTable table = this.table;
		final DefaultTableModel tableModel = this.tableModel;
		this.breakpointProperties.setVisible(false);
		this.breakpointProperties.removeAll();
		if (breakpoint instanceof Watchpoint)
		{
			final Watchpoint watchpoint = (Watchpoint)breakpoint;
			final JCheckBox write = new JCheckBox("Write", watchpoint.isWrite());
			write.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					watchpoint.setWrite(write.isSelected());
					tableModel.fireTableRowsUpdated(table.getSelectedRow(), table.getSelectedRow());
				}
			});
			this.breakpointProperties.add(write);
			final JCheckBox read = new JCheckBox("Read", watchpoint.isRead());
			read.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					watchpoint.setRead(read.isSelected());
					tableModel.fireTableRowsUpdated(table.getSelectedRow(), table.getSelectedRow());
				}
			});
			this.breakpointProperties.add(read);
		}
		this.breakpointProperties.add(new JLabel());
		this.breakpointProperties.add(new JLabel());
		this.breakpointProperties.setVisible(true);
	}
	
	/**
	 * Returns null for the add row, for -1 when nothing is selected, and for any other index out
	 * of range.
	 */
	private Breakpoint getBreakpointAt(int index)
	{
		if (index >= 0 && index < this.debugger.getBreakpoints().size())
			return this.debugger.getBreakpoints().get(index);
		return null;
	}

	@Override
	public void breakpointHit(int pc, String message)
	{
		// Logs a hit as ADDRESS: message in the debugger's address format, or the message alone
		// when pc is negative.
		if (pc >= 0)
			this.console.append(String.format(this.debugger.getAddressFormat(), pc) + ": " + message + "\n");
		else
			this.console.append(message + "\n");
		int lineCount = this.console.getLineCount();
		// Past MAX_LINES, deletes from the start up to the start of line lineCount - MAX_LINES -
		// 1; example: 10003 lines removes the first two.
		if (lineCount > MAX_LINES)
			try
			{
				this.console.replaceRange("", 0, this.console.getLineStartOffset(lineCount - MAX_LINES - 1));
			}
			catch (BadLocationException e)
			{
			}
		// Keeps the newest entry in view.
		this.console.setCaretPosition(this.console.getDocument().getLength());
		// The repaint lets the renderer mark the hit row in red.
		this.table.repaint();
	}
	
	@Override
	public void breakpointHitCleared()
	{
		// Repainting removes the red mark, because the renderer checks the hit breakpoint on each
		// paint.
		this.table.repaint();
	}
	
	@Override
	public void breakpointsCleared()
	{
		// Reloads every row because the breakpoint list was emptied.
		BreakpointWindow.update();
	}

	/**
	 * Finds b by identity in the debugger's list, where the list index equals the table row; a b
	 * that is not in the list leaves the selection as it was.
	 */
	public static void selectBreakpoint(Breakpoint b)
	{
		if (BreakpointWindow.window == null)
			return;
		if (b == null)
		{
			BreakpointWindow.window.table.getSelectionModel().setSelectionInterval(-1, -1);
			return;
		}
		int i = 0;
		for (Breakpoint ci : BreakpointWindow.window.debugger.getBreakpoints())
		{
			if (ci == b)
			{
				BreakpointWindow.window.table.getSelectionModel().setSelectionInterval(i, i);
				BreakpointWindow.window.scrollRowToVisible(i);
				break;
			}
			i++;
		}
	}
	
	/**Scrolls the table so that the row lies near the middle of the view.
	 * Returns whether the view was moved.
	 */
	private boolean scrollRowToVisible(final int row)
    {
        Rectangle rect = this.table.getCellRect(row, 0, true);
        final Rectangle visR = this.table.getVisibleRect();
        rect.x = visR.x;
        rect.width = visR.width;
        
        // Example: a view 400 pixels high asks for a 200-pixel band that starts 100 pixels above
        // the row, so the scroll stops with the row away from the edge.
        rect.height = visR.height / 2;
        rect.y -= (rect.height / 2);
        
        this.table.scrollRectToVisible(rect);
        // Compares the top of the view before and after scrolling to report whether it moved.
        if (this.table.getVisibleRect().y != visR.y)
        	return true;
        return false;
    }
	
	public static void update()
	{
		if (BreakpointWindow.window != null)
		{
			// fireTableDataChanged drops the selection, so the row index is kept and restored
			// afterwards; that index may now hold a different breakpoint.
			final int selectedRow = BreakpointWindow.window.table.getSelectedRow();
			BreakpointWindow.window.tableModel.fireTableDataChanged();
			BreakpointWindow.window.table.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
		}
	}
	
	public static void registerBreakpointListener(SystemDebugger b)
	{
		// Does nothing when no window is open, so the window must be opened before it can receive
		// hits from b.
		if (BreakpointWindow.window != null)
			b.addBreakpointListener(BreakpointWindow.window);
	}
	
	public static void unregisterBreakpointListener(SystemDebugger b)
	{
		if (BreakpointWindow.window != null)
			b.removeBreakpointListener(BreakpointWindow.window);
	}
	
	public static void open(Debugger debugger, boolean isInitializing)
	{
		// The first call creates and shows the window even while initializing; later calls show it
		// again only when not initializing.
		if (BreakpointWindow.window == null)
		{
			BreakpointWindow.window = new BreakpointWindow(debugger);
			BreakpointWindow.window.setVisible(true);
		}
		else if (!isInitializing)
			BreakpointWindow.window.setVisible(true);
	}
	
	public static void updateModel()
	{
		// Rebuilds the error-break toggles from the debugger's current settings.
		if (BreakpointWindow.window != null)
			BreakpointWindow.window.updateErrorBreakpoints();
	}
	
	public static void close()
	{
		// Saves visibility and bounds under the keys the constructor reads, then disposes the
		// window and clears the field, so the next open builds a new one.
		if (BreakpointWindow.window != null)
		{
			Emulicious.getProperties().setProperty("Window" + BreakpointWindow.window.getClass().getSimpleName() + "Open", "" + BreakpointWindow.window.isVisible());
			Emulicious.getProperties().setProperty("Window" + BreakpointWindow.window.getClass().getSimpleName() + "X", "" + BreakpointWindow.window.getX());
			Emulicious.getProperties().setProperty("Window" + BreakpointWindow.window.getClass().getSimpleName() + "Y", "" + BreakpointWindow.window.getY());
			Emulicious.getProperties().setProperty("Window" + BreakpointWindow.window.getClass().getSimpleName() + "Width", "" + BreakpointWindow.window.getWidth());
			Emulicious.getProperties().setProperty("Window" + BreakpointWindow.window.getClass().getSimpleName() + "Height", "" + BreakpointWindow.window.getHeight());
			BreakpointWindow.window.dispose();
			BreakpointWindow.window = null;
		}
	}
}
