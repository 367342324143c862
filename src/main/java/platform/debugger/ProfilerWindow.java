/*
 * Shows a debugger dialog that measures emulated execution in two ways: address-range profilers in
 * a General table, and a procedure call tree with per-procedure Hot Spots totals. A single static
 * instance takes calls from the debugger. update is fed each executed address and advances every
 * active ProfilingData and the cycle counters of nodes on the current stack. procedureEntered,
 * procedureExited and tailCall push and pop call-tree nodes, and each node with a parent adds its
 * self-time child to a name-keyed SummedProcedureProfilingData behind the Hot Spots table.
 * Profilers are loaded from a file when the window is built and written back by saveProfilers, and
 * window geometry and options go to application properties on close.
 */
package platform.debugger;

import common.MenuItem;
import common.ScreenUtilities;

import expressions.ParseException;
import expressions.UnknownVariableException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import platform.Emulicious;

import treetable.AbstractTreeTableModel;
import treetable.TreeTable;

class ProfilerWindow extends JDialog {
	/**
	 * The one instance every static entry point acts on; null while closed, set by open after
	 * construction finishes and cleared by close.
	 */
	private static ProfilerWindow window;
	
	/**
	 * Remembers across close and reopen whether the procedure profiler checkbox was on, so a new
	 * window turns it back on through doClick.
	 */
	private static boolean wasEnabled;
	
	private Debugger debugger;
	
	private JTable table;
	private DefaultTableModel tableModel;
	/**
	 * Latches a caller's permission to refresh the General table until some row actually changes,
	 * so permission given on a step where nothing changed is spent on the next step that does
	 * change a row.
	 */
	private boolean mayUpdateGUI;
	
	private TreeTable treeTable;
	private ProcedureProfilerModel procedureProfilerModel;
	private JTable hotSpotsTable;
	private HotSpotTableModel hotSpotsTableModel;
	
	private final JCheckBox enableProcedureProfiler = new JCheckBox("Enable Procedure Profiler");
	private final JCheckBox profileInterruptsInSeparateRoots = new JCheckBox("Profile interrupts in separate roots", Boolean.parseBoolean(Emulicious.getProperties().getProperty("ProfileInterruptsInSeparateRoots")));
	
	private final JTabbedPane tabbedPane = new JTabbedPane(); 
	/**
	 * One entry per General table row; the table shows one extra trailing row that serves only to
	 * add a new profiler.
	 */
	private final ArrayList<ProfilingData> profilingData = new ArrayList<>();
	
	/**
	 * Nodes whose cycle totals advance on every update; startProfiling adds a node and
	 * stopProfiling removes it. While interrupts get their own roots, this set is swapped with
	 * currentProceduresEx.
	 */
	private HashSet<ProcedureProfilingData> currentProcedures = new HashSet<>();
	/**
	 * Deepest call-tree node now executing; null means the next entered procedure is placed
	 * directly under the root.
	 */
	private ProcedureProfilingData currentProcedure;
	/**
	 * Holds the running set of the interrupted code while an interrupt is profiled in a separate
	 * root, and is otherwise a spare empty set to swap in.
	 */
	private HashSet<ProcedureProfilingData> currentProceduresEx = new HashSet<>();
	/**
	 * Node that was current when an interrupt began, restored when the interrupt ends.
	 */
	private ProcedureProfilingData currentProcedureEx;
	
	/**
	 * One summed entry per procedure name in insertion order. It is guarded by synchronizing on
	 * the map itself, because nodes are created on the emulation side while the Hot Spots model
	 * reads on the event thread.
	 */
	private LinkedHashMap<String, SummedProcedureProfilingData> hotSpots = new LinkedHashMap<>();
	
	private boolean profiling;
	/**
	 * Set when the procedure profiler is switched on during an interrupt with separate roots;
	 * update then waits for the interrupt to end before it resets and starts profiling.
	 */
	private boolean enableAfterInterrupt;
	/**
	 * Interrupt state seen at the last handleInterrupts call; a change between calls triggers the
	 * root swap.
	 */
	private boolean wasExecutingInterrupt;
	/**
	 * Set by a tail call so that the next entered procedure is marked to close its caller too when
	 * it exits.
	 */
	private boolean shouldMergeNext;
	/**
	 * Volatile guard so at most one resort of the Hot Spots table is queued on the event thread at
	 * a time.
	 */
	private volatile boolean sortingHotspotsTable;
	
	/**
	 * Executed-cycle count at the last accounting step; each update adds only the difference since
	 * this value.
	 */
	private int prevCycles;
	/**
	 * Cycles counted while profiling since the last reset; every percentage bar divides by this.
	 */
	private long totalCycles;

	/**
	 * Builds the dialog and restores its tab and geometry; a stored coordinate or size that fails
	 * to parse as a number falls back to centering on the debugger or to pack.
	 */
	private ProfilerWindow(Debugger debugger, File file) {
		setTitle(Emulicious.TITLE + " - Profiler");
		setIconImages(debugger.getIconImages());
		this.debugger = debugger;
		
		// Must follow the debugger assignment, because each loaded ProfilingData resolves its
		// address text through the debugger; loading before the table is built also lets the Start
		// column width fit the loaded texts.
		loadProfilers(file);
		
		tabbedPane.add("General", createProfilerTable());
		tabbedPane.add("Procedures", createProcedureProfilerPanel());
		
		add(tabbedPane, BorderLayout.CENTER);
		// Procedures becomes the selected tab only when the saved property reads true;
		// parseBoolean of a missing value gives false, so the default is General.
		tabbedPane.setSelectedIndex(1);
		if(!Boolean.parseBoolean(Emulicious.getProperties().getProperty("Window" + this.getClass().getSimpleName() + "ProcedureProfiler"))) {
			tabbedPane.setSelectedIndex(0);
		}

		debugger.installRunActions(getRootPane());
		
		// Geometry is restored only when no visible window exists yet, so it is not moved onto an
		// already showing position.
		if(window == null || !window.isVisible()) {
			try {
				setLocation(Emulicious.getProperties().getInt("Window" + this.getClass().getSimpleName() + "X"), Emulicious.getProperties().getInt("Window" + this.getClass().getSimpleName() + "Y"));
			} catch(NumberFormatException e) {
				setLocationRelativeTo(debugger);
			}
			try {
				setSize(Emulicious.getProperties().getInt("Window" + this.getClass().getSimpleName() + "Width"), Emulicious.getProperties().getInt("Window" + this.getClass().getSimpleName() + "Height"));
			} catch(NumberFormatException e) {
				pack();
			}
		}
		
		// Check that the window isn't offscreen
		if(ScreenUtilities.getScreenAt(getX(), getY()) == null) {
			setLocationRelativeTo(debugger);
		}
	}
	
	/**
	 * Index 1 is the Procedures tab, added second in the constructor; close stores this choice.
	 */
	private boolean isProcedureProfilerSelected() {
		if(tabbedPane.getSelectedIndex() == 1) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Builds the General table over profilingData plus a trailing placeholder row, then sizes its
	 * columns from rendered sample text and sums their widths into the scroll pane's preferred
	 * width.
	 */
	private JScrollPane createProfilerTable() {
		tableModel = new DefaultTableModel(new Object[]{"", "Start", "End", "Measurements", "Cycles", "Instructions", "Scanlines"}, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				// Real rows allow editing the enabled flag, start and end; the placeholder row
				// allows only its Start cell, where typing an address creates a profiler.
				if(row < getRowCount() - 1) {
					if(column <= 2) return true;
					return false;
				} else {
					if(column == 1) return true;
					return false;
				}
			}
			
			@Override
			public void setValueAt(Object aValue, int row, int column) {
				if(row < getRowCount() - 1) {
					if(column == 0) {
						profilingData.get(row).active = Boolean.parseBoolean(aValue.toString());
					} else if(column == 1) {
						ProfilingData old = profilingData.get(row);
						try {
							ProfilingData pd = new ProfilingData(aValue.toString(), old.endText);
							if(!pd.equals(old)) {
								profilingData.set(row, pd);
								fireTableRowsUpdated(row, row);
							}
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
					} else if(column == 2) {
						ProfilingData old = profilingData.get(row);
						try {
							ProfilingData pd = new ProfilingData(old.startText, aValue.toString());
							if(!pd.equals(old)) {
								profilingData.set(row, pd);
								fireTableRowsUpdated(row, row);
							}
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
					}
				}
				else if(column == 1) {
					try {
						profilingData.add(new ProfilingData(aValue.toString(), null));
						table.clearSelection();
						fireTableRowsInserted(row, row);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public Object getValueAt(int row, int column) {
				if(row < getRowCount() - 1) {
					ProfilingData pd = profilingData.get(row);
					switch(column) {
						case 0: return pd.active;
						case 1: return pd.startText;
						case 2: return pd.endText;
						case 3: return pd.getMeasurements();
						case 4: return String.format("%d/%d/%.1f", pd.getMinCycles(), pd.getMaxCycles(), pd.getAvgCycles());
						case 5: return String.format("%d/%d/%.1f", pd.getMinInstructions(), pd.getMaxInstructions(), pd.getAvgInstructions());
						case 6: return String.format("%d/%d/%.1f", pd.getMinScanlines(), pd.getMaxScanlines(), pd.getAvgScanlines());
					}
				}
				
				return null;
			}
			
			@Override
			public int getRowCount() {
				// The extra row is the "Add Profiler" placeholder.
				return profilingData.size() + 1;
			}
			
			@Override
			public Class<?> getColumnClass(int column) {
				// Reporting Boolean for column 0 makes JTable render and edit it as a checkbox.
				if(column <= 0) return Boolean.class;
				return super.getColumnClass(column);
			}
		};
		
		table = new JTable();
		table.setFont(new Font(Font.MONOSPACED, table.getFont().getStyle(), table.getFont().getSize()));
		table.setModel(tableModel);
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				// The renderer component is reused for every cell, so the tooltip is cleared first
				// and set again only for the Cycles column of a real row.
				Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if(result instanceof JComponent) {
					((JComponent)result).setToolTipText(null);
				}

				if(row < table.getRowCount() - 1) {
					if(column == 4) {
						if(result instanceof JComponent) {
							((JComponent)result).setToolTipText(profilingData.get(row).cyclesAsMillis());
						}
					}
				} else if(column == 1) {
					if(result instanceof JLabel) {
						((JLabel)result).setText("Add Profiler");
					}
				}
				
				return result;
			}
		});
		((DefaultCellEditor)table.getDefaultEditor(Object.class)).setClickCountToStart(1);
		// The popup trigger is checked on both press and release because platforms report it on
		// different events; an unselected row under the pointer is selected first so the menu acts
		// on it, and the placeholder row gets no menu.
		table.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if(e.isPopupTrigger()) {
					int row = table.rowAtPoint(e.getPoint());
					if(row < profilingData.size()) {
						if(!table.getSelectionModel().isSelectedIndex(row)) {
							table.getSelectionModel().setSelectionInterval(row, row);
						}
						showPopupMenu(e.getPoint());				
					}
				}
			}
			
			public void mouseReleased(MouseEvent e) {
				if(e.isPopupTrigger()) {
					int row = table.rowAtPoint(e.getPoint());
					if(row < profilingData.size()) {
						if(!table.getSelectionModel().isSelectedIndex(row)) {
							table.getSelectionModel().setSelectionInterval(row, row);
						}
						showPopupMenu(e.getPoint());				
					}
				}
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
				// An even click count (double, quadruple) on a real row moves the debugger to that
				// profiler's resolved start address.
				if(SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 0 && (e.getClickCount() & 1) == 0 && table.getSelectedRow() >= 0 && table.getSelectedRow() < table.getRowCount() - 1) {
					debugger.setSelectedAddress(profilingData.get(table.getSelectedRow()).start);
				}
			}
		});
		table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
		table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "delete");
		// Removes the lowest selected row each pass; the deleted event then shifts the remaining
		// selected indices up, so the loop ends once no real row is selected. The index read again
		// after the removal still names the deleted row, since the selection changes only on that
		// event.
		table.getActionMap().put("delete", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				while(table.getSelectedRow() >= 0 && table.getSelectedRow() < table.getRowCount() - 1) {
					profilingData.remove(table.getSelectedRow());
					tableModel.fireTableRowsDeleted(table.getSelectedRow(), table.getSelectedRow());
				}
			}
		});
		
		// Only column 0 is processed: the checkbox column is fixed to its renderer's preferred
		// width so it never widens.
		for(int i = 0; i < 1; i++) {
		    Component c = table.getCellRenderer(0, i).getTableCellRendererComponent(table, table.getValueAt(0, 0), false, false, 0, 0);

		    int width = c.getPreferredSize().width;

		    TableColumn col = table.getColumnModel().getColumn(i);
		    col.setPreferredWidth(width);
		    col.setMaxWidth(width);
		}
		
		// Row height and the Start column's minimum width come from rendering "Add Profiler",
		// widened by any longer start text among the rows present now.
		Dimension size_start = table.getCellRenderer(0, 1).getTableCellRendererComponent(table, "Add Profiler", false, false, 0, 1).getPreferredSize();
		int maxWidth_start = size_start.width;
		
		table.setRowHeight(size_start.height);

	    for (int row = 0; row < table.getRowCount(); row++) {
	        Component comp = table.getCellRenderer(row, 1).getTableCellRendererComponent(table, table.getValueAt(row, 1), false, false, row, 1);
	        maxWidth_start = Math.max(maxWidth_start, comp.getPreferredSize().width);
	    }
	    
	    TableColumn column_start = table.getColumnModel().getColumn(1); 
	    column_start.setMinWidth(maxWidth_start);
	    column_start.setPreferredWidth(maxWidth_start + table.getIntercellSpacing().width);
	    
	 	// totalWidth adds up the preferred column widths so the scroll pane initially shows every
	 	// column.
	 	int totalWidth = maxWidth_start;
	    
		// End gets the same width as Start, since both hold address text of similar length.
		TableColumn column_end = table.getColumnModel().getColumn(2);
	    column_end.setPreferredWidth(maxWidth_start + table.getIntercellSpacing().width);
	    
	    totalWidth += maxWidth_start;
		
	    // The End column's header renderer, or the table header's default when it has none,
	    // measures all four statistic headers.
	    TableCellRenderer renderer = column_end.getHeaderRenderer();
	    if(renderer == null) {
	    	renderer = table.getTableHeader().getDefaultRenderer();
	    }
	    
	    // Each statistic column's minimum width is the widest of the four header labels plus cell
	    // spacing, so none of these headers is cut off.
	    TableColumn column = table.getColumnModel().getColumn(3); 
	    Component c = renderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, 3);
	    int maxHeaderWidth = c.getPreferredSize().width;

	    column = table.getColumnModel().getColumn(4); 
	    c = renderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, 4);
	    int headerWidth = c.getPreferredSize().width;
	    if(headerWidth > maxHeaderWidth) {
	    	maxHeaderWidth = headerWidth;
	    }

	    column = table.getColumnModel().getColumn(5); 
	    c = renderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, 5);
	    headerWidth = c.getPreferredSize().width;
	    if(headerWidth > maxHeaderWidth) {
	    	maxHeaderWidth = headerWidth;
	    }

	    column = table.getColumnModel().getColumn(6); 
	    c = renderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, 6);
	    headerWidth = c.getPreferredSize().width;
	    if(headerWidth > maxHeaderWidth) {
	    	maxHeaderWidth = headerWidth;
	    }
	    
	    maxHeaderWidth += table.getIntercellSpacing().width;
	    
	    // The preferred width of each statistic column is measured from a 30-digit sample string,
	    // enough room for a min/max/avg triple of large values.
	    headerWidth = renderer.getTableCellRendererComponent(table, "214748364721474836472147483647", false, false, -1, 2).getPreferredSize().width; 
	    
	    column = table.getColumnModel().getColumn(3);
	    column.setMinWidth(maxHeaderWidth);
	    column.setPreferredWidth(headerWidth);
	    totalWidth += headerWidth;
	    
	    column = table.getColumnModel().getColumn(4);
	    column.setMinWidth(maxHeaderWidth);
	    column.setPreferredWidth(headerWidth);
	    totalWidth += headerWidth;
	    
	    column = table.getColumnModel().getColumn(5);
	    column.setMinWidth(maxHeaderWidth);
	    column.setPreferredWidth(headerWidth);
	    totalWidth += headerWidth;
	    
	    column = table.getColumnModel().getColumn(6);
	    column.setMinWidth(maxHeaderWidth);
	    column.setPreferredWidth(headerWidth);
	    totalWidth += headerWidth;
		
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(totalWidth, scrollPane.getPreferredSize().height));
		return scrollPane;
	}
	
	/**
	 * Builds the Procedures tab: an options row with the enable checkbox, the separate-roots
	 * option and Reset, above Call Tree and Hot Spots sub-tabs.
	 */
	private JPanel createProcedureProfilerPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		
		JPanel optionsPanel = new JPanel();
		optionsPanel.add(enableProcedureProfiler);
		
		JButton buttonReset = new JButton("Reset");
		
		enableProcedureProfiler.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// Turning the profiler on during an interrupt with separate roots only sets
				// enableAfterInterrupt and leaves profiling off, so update starts it once the
				// interrupt ends; otherwise turning it on resets the tree first and turning it off
				// just stops. Reset is enabled only while the profiler is off.
				enableAfterInterrupt = enableProcedureProfiler.isSelected() && profileInterruptsInSeparateRoots.isSelected() && debugger.isExecutingInterrupt();
				if(!enableAfterInterrupt) {
					if(enableProcedureProfiler.isSelected()) {
						reset();
					}
					profiling = enableProcedureProfiler.isSelected();
				}
				
				buttonReset.setEnabled(!enableProcedureProfiler.isSelected());
			}
		});
		// doClick runs the listener above, so a restored setting takes the same path as a user
		// click. During construction the static window is not assigned yet, so reset returns at
		// once and only profiling is switched on.
		if(wasEnabled) {
			enableProcedureProfiler.doClick(0);
		}
		
		optionsPanel.add(profileInterruptsInSeparateRoots);
		
		optionsPanel.add(buttonReset);
		buttonReset.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent event) {
				// Goes through the static reset, which acts on the current window instance.
				ProfilerWindow.reset();
			}
		});
		
		panel.add(optionsPanel, BorderLayout.NORTH);
		
		JTabbedPane tabs = new JTabbedPane(JTabbedPane.BOTTOM);
		tabs.addTab("Call Tree", createTreeTable());
		tabs.addTab("Hot Spots", createHotSpotsTable());
		panel.add(tabs, BorderLayout.CENTER);
		
		return panel;
	}
	
	/**
	 * Builds the call tree view. It takes its row height from the General table's renderer, so
	 * createProfilerTable must run first.
	 */
	private JScrollPane createTreeTable() {
		procedureProfilerModel = new ProcedureProfilerModel();
		treeTable = new TreeTable(procedureProfilerModel);
		treeTable.setFont(new Font(Font.MONOSPACED, treeTable.getFont().getStyle(), treeTable.getFont().getSize()));
	    Dimension size = table.getCellRenderer(0, 1).getTableCellRendererComponent(treeTable, "_LABEL_0_", false, false, 0, 1).getPreferredSize();
	    treeTable.setRowHeight(size.height);
		
		// Total Cycles (column 2) gets a milliseconds tooltip; the renderer expects column 0 of
		// the tree table to yield the row's node.
		treeTable.setDefaultRenderer(Long.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if(column == 2) {
					if(result instanceof JComponent) {
						ProcedureProfilingData pd = (ProcedureProfilingData)table.getValueAt(row, 0);
						if(pd != null) {
							((JComponent)result).setToolTipText(pd.totalCyclesAsMillis());
						}
					}
				}
				
				return result;
			}
		});
		
		// Procedure Cycles (column 4) gets a min/max/avg milliseconds tooltip from the row's node.
		treeTable.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if(column == 4) {
					if(result instanceof JComponent) {
						ProcedureProfilingData pd = (ProcedureProfilingData)table.getValueAt(row, 0);
						if(pd != null) {
							((JComponent)result).setToolTipText(pd.cyclesAsMillis());
						}
					}
				}
				return result;
			}
		});
		
		// Column 1 is replaced with a label that paints a red bar for the node's share of
		// totalCycles inside a one-pixel inset, centered over a percentage. For a share of 0.256
		// in a 100-pixel cell, the inset width is 98 and the bar is round(25.088) = 25 pixels, and
		// the text is "25.6%". The text turns white once the bar reaches past the text's right
		// edge.
		treeTable.setDefaultRenderer(Double.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, final boolean isSelected, boolean hasFocus, final int row, int column) {
				final Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				
				if(column == 1) {
					JLabel label = new JLabel("", JLabel.CENTER) {
						{
							setFont(result.getFont());
						}
						
						@Override
						protected void paintComponent(Graphics g) {
							ProcedureProfilingData pd = (ProcedureProfilingData)table.getValueAt(row, 0);
							Graphics2D g2 = (Graphics2D)g;
							Rectangle clip = g2.getClipBounds();
							if(isSelected) {
								g2.setColor(table.getSelectionBackground());
								g2.fill(clip);
							}
							
							// A row without a node gets only the selection background, with no bar
							// or text.
							if(pd != null) {
								double percent = pd.cyclesAsPercent();
								clip.x = Math.max(clip.x, 1);
						        clip.width = Math.min(clip.width, getWidth() - clip.x - 1);
								clip.y = Math.max(clip.y, 1);
						        clip.height = Math.min(clip.height, getHeight() - clip.y - 1);
								clip.width = (int)Math.round(clip.width * percent);
								g2.setColor(Color.RED);
								g2.fill(clip);

								String str = String.format("%.1f%%", Math.round(percent * 1000.0F) / 10.0F);
								FontMetrics metrics = getFontMetrics(getFont());
								Rectangle2D bounds = metrics.getStringBounds(str, g);
								int strX = (int)((getWidth() - bounds.getWidth()) / 2.0D);
								if(clip.x + clip.width >= strX + bounds.getWidth()) //When rendered in red that will make the text white
									setForeground(Color.WHITE);
								else
									setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
								setText(str);
								super.paintComponent(g);
							}
						}
					};
					return label;
				}
				
				return result;
			}
		});
		
		treeTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// An even click count on a row moves the debugger to the node's procedure name,
				// passed as the address text.
				if(SwingUtilities.isLeftMouseButton(event) && event.getClickCount() > 0 && (event.getClickCount() & 1) == 0 && treeTable.getSelectedRow() >= 0 && treeTable.getSelectedRow() < treeTable.getRowCount() - 1) {
					ProcedureProfilingData pd = (ProcedureProfilingData) treeTable.getValueAt(treeTable.getSelectedRow(), 0);
					debugger.setSelectedAddress(pd.name);
				}
			}
		});
		
		return new JScrollPane(treeTable);
	}
	
	/**
	 * Builds the Hot Spots table, initially sorted by Self Cycles in descending order. Model
	 * column -1 yields the summed entry itself; JTable passes a negative column index unchanged to
	 * the model while still converting the row through the sorter.
	 */
	private JScrollPane createHotSpotsTable() {
		hotSpotsTableModel = new HotSpotTableModel();
		JTable hotSpotsTable = new JTable(hotSpotsTableModel);
		hotSpotsTable.setAutoCreateRowSorter(true);
		hotSpotsTable.getRowSorter().setSortKeys(Arrays.asList(new RowSorter.SortKey[]{new RowSorter.SortKey(2, SortOrder.DESCENDING)}));
		
		hotSpotsTable.setFont(new Font(Font.MONOSPACED, hotSpotsTable.getFont().getStyle(), hotSpotsTable.getFont().getSize()));
		
		// Same row height as the other tables, so all three match.
		hotSpotsTable.setRowHeight(table.getCellRenderer(0, 1).getTableCellRendererComponent(hotSpotsTable, "_LABEL_0_", false, false, 0, 1).getPreferredSize().height);
		hotSpotsTable.setDefaultRenderer(Long.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// The tooltip is set or cleared on every call, since the renderer component is
				// reused: column 2 shows total milliseconds and column 4 per-invocation
				// min/max/avg milliseconds.
				if(result instanceof JComponent) {
					JComponent component = (JComponent)result;
					if(column == 2) {
						ProcedureProfilingData pd = (ProcedureProfilingData)table.getValueAt(row, -1);
						if(pd != null) component.setToolTipText(pd.totalCyclesAsMillis());
						else component.setToolTipText(null);
					} else if(column == 4) {
						ProcedureProfilingData pd = (ProcedureProfilingData)table.getValueAt(row, -1);
						if(pd != null) component.setToolTipText(pd.cyclesAsMillis());
						else  component.setToolTipText(null);
					} else {
						component.setToolTipText(null);
					}
				}
				
				return result;
			}
		});
		// Same bar as in the call tree, here for the share of all profiled cycles spent in the
		// procedure itself, summed over every call site.
		hotSpotsTable.setDefaultRenderer(Double.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, final boolean isSelected, boolean hasFocus, final int row, int column) {
				final Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				
				if(column == 1) {
					JLabel label = new JLabel("", JLabel.CENTER) {
						{
							setFont(result.getFont());
						}
						
						@Override
						protected void paintComponent(Graphics g) {
							ProcedureProfilingData pd = (ProcedureProfilingData)table.getValueAt(row, -1);
							Graphics2D g2 = (Graphics2D)g;
							Rectangle clip = g2.getClipBounds();
							if(isSelected) {
								g2.setColor(table.getSelectionBackground());
								g2.fill(clip);
							}
							
							if(pd != null) {
								double percent = pd.cyclesAsPercent();
								clip.x = Math.max(clip.x, 1);
						        clip.width = Math.min(clip.width, getWidth() - clip.x - 1);
								clip.y = Math.max(clip.y, 1);
						        clip.height = Math.min(clip.height, getHeight() - clip.y - 1);
								clip.width = (int)Math.round(clip.width * percent);
								g2.setColor(Color.RED);
								g2.fill(clip);

								String str = String.format("%.1f%%", Math.round(percent * 1000.0F) / 10.0F);
								FontMetrics metrics = getFontMetrics(getFont());
								Rectangle2D bounds = metrics.getStringBounds(str, g);
								int strX = (int)((getWidth() - bounds.getWidth()) / 2.0D);
								if(clip.x + clip.width >= strX + bounds.getWidth()) //When rendered in red that will make the text white
									setForeground(Color.WHITE);
								else
									setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
								setText(str);
								super.paintComponent(g);
							}
						}
					};
					return label;
				}
				
				return result;
			}
		});
		hotSpotsTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// An even click count on a row moves the debugger to the summed entry's procedure
				// name.
				if(SwingUtilities.isLeftMouseButton(event) && event.getClickCount() > 0 && (event.getClickCount() & 1) == 0 && hotSpotsTable.getSelectedRow() >= 0 && hotSpotsTable.getSelectedRow() < hotSpotsTable.getRowCount() - 1) {
					ProcedureProfilingData pd = (ProcedureProfilingData) hotSpotsTable.getValueAt(hotSpotsTable.getSelectedRow(), -1);
					debugger.setSelectedAddress(pd.name);
				}
			}
		});
		// The local variable shadows the field; the field is set here so update can repaint and
		// resort the table.
		this.hotSpotsTable = hotSpotsTable;
		
		return new JScrollPane(hotSpotsTable);
	}
	
	/**
	 * Interrupts are checked first, so an entry made inside a newly started interrupt lands under
	 * the root. putChild reuses an existing child of the same name, so repeated calls from the
	 * same caller build up one node, while calls from different callers get separate nodes.
	 */
	private void startProfilingProcedure(String name) {
		handleInterrupts();
		if(currentProcedure == null) {
			currentProcedure = (ProcedureProfilingData) procedureProfilerModel.getRoot();
		}
		currentProcedure = currentProcedure.putChild(name);
		if(shouldMergeNext) {
			currentProcedure.setMerge(true);
			shouldMergeNext = false;
		}
	}
	
	/**
	 * Pops the current node regardless of name. If the popped node was entered right after a tail
	 * call, the caller is popped as well, recursively for chains: A tail-calls B, so exiting B
	 * pops B and then A.
	 */
	private void stopProfilingProcedure(String name) {
		if(currentProcedure != null) {
			boolean merge = currentProcedure.isMerge();
			currentProcedure.stopProfiling();
			currentProcedure = currentProcedure.getParent();
			if(currentProcedure != null && merge) {
				stopProfilingProcedure(currentProcedure.name);
			}
		}
	}
	
	private void handleTailCall() {
		// Takes effect only at the next entered procedure, which startProfilingProcedure marks to
		// merge.
		shouldMergeNext = true;
	}
	
	private void handleInterrupts() {
		boolean inInt = debugger.isExecutingInterrupt();
		
		// With separate roots on, entering an interrupt parks the current node and its running set
		// and starts from the root with the spare empty set. Leaving restores both, clears the
		// interrupt's set, and moves each restored node's measurement start and cycle baseline
		// forward by the time spent in the interrupt. Example: baseline 1000, return at 1300, so
		// startCycles gains 300 and prevCycles becomes 1300.
		if(profileInterruptsInSeparateRoots.isSelected()) {
			if(inInt && !wasExecutingInterrupt) {
				currentProcedureEx = currentProcedure;
				currentProcedure = (ProcedureProfilingData) procedureProfilerModel.getRoot();
				HashSet<ProcedureProfilingData> temp = currentProceduresEx;
				currentProceduresEx = currentProcedures;
				currentProcedures = temp;
			} else if(!inInt && wasExecutingInterrupt) {
				currentProcedure = currentProcedureEx;
				HashSet<ProcedureProfilingData> temp = currentProcedures;
				currentProcedures = currentProceduresEx;
				currentProceduresEx = temp;
				currentProceduresEx.clear();
				for (ProcedureProfilingData pData : currentProcedures) {
					int cycles = debugger.getExecutedCycles() - pData.prevCycles;
					pData.profilingData.startCycles += cycles;
					pData.prevCycles = debugger.getExecutedCycles();
				}
			}
		}
		
		// Recorded even when the option is off, so switching it on later compares against the real
		// last state.
		wasExecutingInterrupt = inInt;
	}
	
	/**
	 * Clears the tree, running sets, counters and hot spots, then enters each label returned by
	 * getCurrentStackLabels in turn, each under the previous one, so profiling resumes from the
	 * current stack. prevCycles becomes the current count, so the next update counts only cycles
	 * after the reset.
	 */
	public static void reset() {
		if(window == null) return;
		window.procedureProfilerModel.clear();
		window.currentProcedure = null;
		window.currentProcedures.clear();
		window.prevCycles = window.debugger.getExecutedCycles();
		window.totalCycles = 0;
		window.wasExecutingInterrupt = false;
		window.currentProcedureEx = null;
		window.currentProceduresEx.clear();
		synchronized (window.hotSpots) {
			window.hotSpots.clear();
		}
		window.enableAfterInterrupt = false;
		
		for (String l : window.debugger.getCurrentStackLabels()) {
			window.startProfilingProcedure(l);
		}
	}
	
	/**
	 * Acts only while the window is visible and profiling, so a hidden or idle window costs only
	 * this check.
	 */
	public static void procedureEntered(String name) {
		if(window != null && window.isVisible() && window.profiling) {
			window.startProfilingProcedure(name);
		}
	}
	
	public static void procedureExited(String name) {
		if(window != null && window.isVisible() && window.profiling) {
			window.stopProfilingProcedure(name);
		}
	}
	
	public static void tailCall() {
		if(window != null && window.isVisible() && window.profiling) {
			window.handleTailCall();
		}
	}
	
	/**
	 * Rebuilds the current path from the debugger's stack without clearing totals; existing nodes
	 * are reused, and each gets another invocation counted and a fresh cycle baseline.
	 */
	public static void resync() {
		if(window != null && window.isVisible() && window.profiling) {
			window.currentProcedure = null;
			window.currentProcedures.clear();
			
			for (String l : window.debugger.getCurrentStackLabels()) {
				window.startProfilingProcedure(l);
			}
		}
	}
	
	/**
	 * Runs on each executed address: advances profilers, refreshes the General table when allowed,
	 * starts a deferred enable, then charges the new cycles to the running nodes. firstRow starts
	 * at the row count and lastRow at 0, so a range exists only if some profiler changed; if rows
	 * 1 and 3 change, rows 1 to 3 are refreshed.
	 */
	public static void update(int address, boolean mayUpdate) {
		if(window == null || !window.isVisible()) return;
		int firstRow = window.tableModel.getRowCount();
		int lastRow = 0;
		for(int i = 0; i < window.profilingData.size(); i++) {
			if(window.profilingData.get(i).update(address)) {
				if(i < firstRow) firstRow = i;
				if(i > lastRow) lastRow = i;
			}
		}
		
		if(mayUpdate) window.mayUpdateGUI = true;
		
		if(window.mayUpdateGUI && firstRow <= lastRow) {
			window.tableModel.fireTableRowsUpdated(firstRow, lastRow);
			window.mayUpdateGUI = false;
		}
		
		// Completes an enable that was requested during an interrupt, now that the interrupt is
		// over.
		if(window.enableAfterInterrupt && !window.debugger.isExecutingInterrupt()) {
			reset();
			window.profiling = true;
		}
		
		if(window.profiling) {
			int cycles = window.debugger.getExecutedCycles();
			// The cycle difference goes to the running total and every running node. Example:
			// prevCycles 5000 and now 5012, so each gains 12. This happens before
			// handleInterrupts, so these cycles go to the set that was running before any swap.
			if(cycles != window.prevCycles) {
				window.totalCycles += cycles - window.prevCycles;
				window.prevCycles = cycles;
				for (ProcedureProfilingData pData : window.currentProcedures) {
					pData.update(cycles);
				}
			}
			window.handleInterrupts();
			
			// Repainting is skipped unless the caller allows it, and Hot Spots is repainted and
			// resorted only while it is showing; the flag keeps at most one resort pending.
			if(mayUpdate) {
				window.treeTable.repaint();
				if(window.hotSpotsTable.isShowing()) {
					window.hotSpotsTable.repaint();
					if(!window.sortingHotspotsTable) {
						window.sortingHotspotsTable = true;
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// Values change without model events, so the sorter is told every
								// row changed in order to reorder them by current totals.
								window.hotSpotsTable.getRowSorter().allRowsChanged();
								window.sortingHotspotsTable = false;
							}
						});
					}
				}
			}
		}
	}
	
	/**
	 * Builds the General table's context menu for the selected rows.
	 */
	private void showPopupMenu(Point p) {
		JPopupMenu menu = new JPopupMenu();
		
		MenuItem reset = new MenuItem("Reset profiler");
		reset.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Replaces each selected row with a fresh ProfilingData from the same texts, which
				// clears its statistics and makes it active again.
				for(int i: table.getSelectedRows()) {
					ProfilingData pd = profilingData.get(i);
					ProfilingData pd2 = new ProfilingData(pd.startText, pd.endText);
					profilingData.set(i, pd2);
					tableModel.fireTableRowsUpdated(i, i);
				}
			}
		});
		menu.add(reset);
		
		MenuItem delete = new MenuItem("Remove profiler");
		delete.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Same removal loop as the Delete key binding; the Backspace accelerator mirrors
				// that table binding.
				while(table.getSelectedRow() >= 0 && table.getSelectedRow() < table.getRowCount() - 1) {
					profilingData.remove(table.getSelectedRow());
					tableModel.fireTableRowsDeleted(table.getSelectedRow(), table.getSelectedRow());
				}
				
			}
		});
		delete.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
		menu.add(delete);
		
		menu.show(table, p.x, p.y);
	}
	
	public void addProfiler(String start) {
		// A start address that cannot be resolved throws IllegalArgumentException to the caller
		// before anything is added.
		profilingData.add(new ProfilingData(start, null));
		tableModel.fireTableRowsInserted(tableModel.getRowCount() - 1, tableModel.getRowCount() - 1);
	}
	
	public void addProfiler(String start, String end) {
		profilingData.add(new ProfilingData(start, end));
		tableModel.fireTableRowsInserted(tableModel.getRowCount() - 1, tableModel.getRowCount() - 1);
	}
	
	/**
	 * Writes one line per profiler in ProfilingData.write's format; with no profilers the file is
	 * deleted instead, which loadProfilers treats as an empty list. Errors are printed and not
	 * passed on.
	 */
	public static void saveProfilers(File sbi) {
		if(window == null) return;
		if(!window.profilingData.isEmpty()) {
			try {
				PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(sbi)));
				for (ProfilingData pd : window.profilingData) {
					pd.write(writer);
				}
				writer.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			sbi.delete();
		}
	}
	
	/**
	 * Reads lines of at least 12 space-separated fields and restores "%20" to spaces. split keeps
	 * inner empty fields, so a profiler saved without an end has an empty second field and gets no
	 * end. A line that fails to parse or resolve is skipped alone. Loaded profilers start
	 * inactive.
	 */
	private void loadProfilers(File sbi) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(sbi)));
			String line = reader.readLine();
			while(line != null) {
				try {
					String[] split = line.split(" ");
					if(split.length >= 12) {
						profilingData.add(new ProfilingData(split[0].replace("%20", " "), split[1].replace("%20", " "), Integer.parseInt(split[2]), Integer.parseInt(split[3]), Double.parseDouble(split[4]), Integer.parseInt(split[5]), Integer.parseInt(split[6]), Double.parseDouble(split[7]), Integer.parseInt(split[8]), Integer.parseInt(split[9]), Double.parseDouble(split[10]), Integer.parseInt(split[11])));
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				line = reader.readLine();
			}
			reader.close();
		} catch(FileNotFoundException e) {
			// No saved profilers yet
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the window if needed, switches to the General tab and appends a profiler with only a
	 * start address.
	 */
	public static void addProfiler(Debugger debugger, File sbi, String debugLabel) {
		ProfilerWindow.open(debugger, sbi, false);
		window.tabbedPane.setSelectedIndex(0);
		window.addProfiler(debugLabel);
	}
	
	/**
	 * Like the other overload, with both start and end addresses.
	 */
	public static void addProfiler(Debugger debugger, File sbi, String startLabel, String endLabel) {
		ProfilerWindow.open(debugger, sbi, false);
		window.tabbedPane.setSelectedIndex(0);
		window.addProfiler(startLabel, endLabel);
	}
	
	/**
	 * Creates and shows the window when none exists. An existing window is shown again only for a
	 * non-secondary open, so a secondary open never brings back a hidden window.
	 */
	public static void open(Debugger debugger, File sbi, boolean secondary) {
		if(window == null) {
			window = new ProfilerWindow(debugger, sbi);
			window.setVisible(true);
		} else if(!secondary) {
			window.setVisible(true);
		}
	}
	
	/**
	 * Saves visibility, geometry, selected tab and the separate-roots option to application
	 * properties, remembers the enable checkbox, then disposes the window and drops the instance,
	 * so the next open builds a new, empty call tree.
	 */
	public static void close() {
		if(window != null) {
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Open", window.isVisible() + "");
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "X", window.getX() + "");
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Y", window.getY() + "");
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Width", window.getWidth() + "");
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Height", window.getHeight() + "");
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "ProcedureProfiler", window.isProcedureProfilerSelected() + "");
			Emulicious.getProperties().setProperty("ProfileInterruptsInSeparateRoots", window.profileInterruptsInSeparateRoots.isSelected() + "");
			wasEnabled = window.enableProcedureProfiler.isSelected();
			window.dispose();
			window = null;
		}
	}
	
	/**
	 * Table model over hotSpots, read through a row-indexed snapshot list because the map has no
	 * index access.
	 */
	private final class HotSpotTableModel extends AbstractTableModel {
		
		private final String COLUMN_NAMES[] = new String[]{"Procedure", "% Self Cycles", "Self Cycles", "Invocations", "Procedure Cycles"};
		
		/**
		 * Snapshot of the map's values by row, rebuilt when the map's size differs from it; only
		 * the event thread touches it.
		 */
		private List<SummedProcedureProfilingData> cache = new ArrayList<>();

		@Override
		public int getRowCount() {
			return hotSpots.size();
		}
		
		@Override
		public String getColumnName(int column) {
			return COLUMN_NAMES[column];
		}

		@Override
		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			if(columnIndex == 1) return Double.class;
			if(columnIndex == 2) return Long.class;
			if(columnIndex == 4) return String.class;
			return Long.class;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Confining reads to the event thread keeps the unsynchronized cache single-threaded.
			if (!SwingUtilities.isEventDispatchThread()) {
				throw new IllegalStateException();
			}

			Collection<SummedProcedureProfilingData> hotSpotValues = hotSpots.values();
			// Size check and copy run under the map's lock, because new entries are inserted under
			// the same lock. A shrink only empties the cache, and the next call then finds more
			// entries than the empty cache and refills it.
			synchronized (hotSpots) {
				if (hotSpotValues.size() < cache.size()) {
					cache.clear();
				} else if (hotSpotValues.size() > cache.size()) {
					cache.clear();
					cache.addAll(hotSpotValues);
				}
			}
			
			if (rowIndex >= cache.size()) return null;
			SummedProcedureProfilingData pData = cache.get(rowIndex);
			if(pData == null) return null;
			
			switch(columnIndex) {
			// Column 1 shows the same total as column 2, but its renderer draws the bar from the
			// entry; column -1 hands renderers and the click handler the entry itself.
			case 0:
				return pData.getName();
			case 1:
				return pData.getTotalCycles();
			case 2:
				return pData.getTotalCycles();
			case 3:
				return pData.getInvocations();
			case 4:
				return pData.getCycles();
			case -1:
				return pData;
			}
			
			return null;
		}
	}
	
	/**
	 * Tree model over ProcedureProfilingData nodes. Its root is a placeholder that refuses to be
	 * started or updated. Children are listed in sortedChildren order, which childUpdated keeps
	 * close to descending total cycles through neighbor swaps.
	 */
	private final class ProcedureProfilerModel extends AbstractTreeTableModel {
		
		private final String COLUMN_NAMES[] = new String[]{"Procedure", "% Total Cycles", "Total Cycles", "Invocations", "Procedure Cycles"};

		public ProcedureProfilerModel() {
			super(new ProcedureProfilingData("root", null) {
				@Override
				public void startProfiling() {
					throw new UnsupportedOperationException("Cannot start profiling root.");
				}
				@Override
				public void update(int cycles) {
					throw new UnsupportedOperationException("Cannot update root.");
				}
			});
		}

		@Override
		public int getChildCount(Object parent) {
			return ((ProcedureProfilingData)parent).sortedChildren.size();
		}

		@Override
		public Object getChild(Object parent, int index) {
			return ((ProcedureProfilingData)parent).sortedChildren.get(index);
		}

		@Override
		public void setValueAt(Object aValue, Object node, int column) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public boolean isCellEditable(Object node, int column) {
			return false;
		}

		@Override
		public Object getValueAt(Object node, int column) {
			// Column 1 stays null because its renderer draws the bar from the row's node.
			if(!(node instanceof ProcedureProfilingData)) return null;
			
			ProcedureProfilingData pd = (ProcedureProfilingData)node;
			switch(column) {
			case 0:
				return pd.getName();
			case 2:
				return pd.getTotalCycles();
			case 3:
				return pd.getInvocations();
			case 4:
				return pd.getCycles();
			}
			
			return null;
		}
		
		@Override
		public String getColumnName(int column) {
			return COLUMN_NAMES[column];
		}

		@Override
		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}
		
		/**
		 * Builds the node array from the root down to pd for tree events.
		 */
		protected Object[] getPathToRoot(ProcedureProfilingData pd) {
			return getPathToRoot(pd, 0);
		}
		
		/**
		 * Recurses up to the root, allocates an array as long as the path, and fills it from the
		 * end on the way back. Example: for C under B under the root, the null parent yields
		 * Object[3], then the root goes to index 0, B to 1 and C to 2.
		 */
		private Object[] getPathToRoot(ProcedureProfilingData pd, int depth) {
			if(pd == null) return new Object[depth];
			else {
				Object[] retNodes = getPathToRoot(pd.getParent(), ++depth);
				retNodes[retNodes.length - depth] = pd;
				return retNodes;
			}
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			if(columnIndex == 1) return Double.class;
			if(columnIndex == 2) return Long.class;
			if(columnIndex == 4) return String.class;
			return Long.class;
		}
		
		public void childAdded(ProcedureProfilingData parent, ProcedureProfilingData pd) {
			// A change under the root fires a structure change, which collapses the tree, so
			// expanded paths are captured first and restored later on the event queue. Deeper
			// additions fire an insert at the last index, where putChild appended the child to
			// both lists.
			if(parent == root) {
				final List expanded = ProfilerWindow.this.treeTable.getExpandedPaths();
				this.fireTreeStructureChanged(this, new Object[]{root}, null, null);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						ProfilerWindow.this.treeTable.expandPaths(expanded);
					}
				});
			} else {
				childrenAdded(parent, new ProcedureProfilingData[]{pd}, new int[]{parent.children.size() - 1});
			}
		}

		public void childrenAdded(ProcedureProfilingData parent, ProcedureProfilingData[] children, int[] childIndices) {
			this.fireTreeNodesInserted(this, getPathToRoot(parent), childIndices, children);
		}
		
		public void childrenRemoved(ProcedureProfilingData parent, ProcedureProfilingData[] children, int[] childIndices) {
			this.fireTreeNodesRemoved(this, getPathToRoot(parent), childIndices, children);
		}

		/**
		 * A swap is sent as removing both nodes and inserting them again at the same two indices
		 * in swapped order; the expansion state is captured first and restored afterwards.
		 */
		public void childrenSwapped(ProcedureProfilingData parent, ProcedureProfilingData child1, ProcedureProfilingData child2, int index1, int index2) {
			ProcedureProfilingData[] chargs = new ProcedureProfilingData[]{child1, child2};
			int[] childIndices = new int[]{index1, index2};
			final List expanded = ProfilerWindow.this.treeTable.getExpandedPaths();
			childrenRemoved(parent, chargs, childIndices);
			chargs[0] = child2;
			chargs[1] = child1;
			childrenAdded(parent, chargs, childIndices);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					ProfilerWindow.this.treeTable.expandPaths(expanded);
				}
			});
		}
		
		/**
		 * The root has no self-time child, so clearing both lists removes every node; the
		 * structure event redraws the empty tree.
		 */
		public void clear() {
			((ProcedureProfilingData)root).children.clear();
			((ProcedureProfilingData)root).sortedChildren.clear();
			fireTreeStructureChanged(this, new Object[]{root}, null, null);
		}
	}
	
	/**
	 * Call-tree node. cycles counts every cycle while the node is in the running set, callees
	 * included, and profilingData records per-invocation durations. Every node with a parent,
	 * except self-time nodes, also owns a self-time child.
	 */
	private class ProcedureProfilingData {
		
		/**
		 * Start text "0" and end text "1" parse as hex addresses 0 and 1, so startProfiling passes
		 * pc 0 to open a measurement and stopProfiling passes pc 1 to close it.
		 */
		private final ProfilingData profilingData = new ProfilingData("0", "1");
		private final String name;
		/**
		 * Children by procedure name, plus the self-time child under the key "%Self Time%";
		 * sortedChildren holds the same nodes in display order.
		 */
		private final HashMap<String, ProcedureProfilingData> children = new HashMap<String, ProcedureProfilingData>();
		private final ArrayList<ProcedureProfilingData> sortedChildren = new ArrayList<>();
		private final ProcedureProfilingData parent;
		/**
		 * Self-time child; null for the root, for self-time nodes and for summed entries.
		 */
		private final ProcedureProfilingData self;
		
		/**
		 * Set on a node entered right after a tail call, so that exiting it also exits its caller.
		 */
		private boolean merge;
		private long invocations;
		/**
		 * Executed-cycle count when this node's total was last advanced.
		 */
		private int prevCycles;
		/**
		 * Cycles accumulated while running, callees included.
		 */
		private long cycles;
		
		/**
		 * A node with a parent that is not itself a self-time node puts a self-time child first in
		 * its lists and registers that child in the hot-spot entry for its name. A new entry
		 * announces itself to the table on the event thread. The instanceof check sees the runtime
		 * class, so self-time children create neither their own self child nor an entry.
		 */
		protected ProcedureProfilingData(String name, ProcedureProfilingData parent) {
			this.name = name;
			this.parent = parent;
			
			if(!(this instanceof SelfTimeProcedureProfilingData) && parent != null) {
				self = new SelfTimeProcedureProfilingData(this);
				children.put("%Self Time%", self);
				sortedChildren.add(self);
				
				SummedProcedureProfilingData hotSpot;
				synchronized (hotSpots) {
					hotSpot = hotSpots.get(name);
					if (hotSpot == null) {
						hotSpot = new SummedProcedureProfilingData(name);
						hotSpots.put(name, hotSpot);
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								hotSpotsTableModel.fireTableDataChanged();
							}
						});
					}
				}
				hotSpot.add(self);
			} else {
				self = null;
			}
		}
		
		public String getName() {
			return name;
		}
		
		public void setMerge(boolean merge) {
			this.merge = merge;
		}
		
		public boolean isMerge() {
			return merge;
		}

		public ProcedureProfilingData getChild(String name) {
			return children.get(name);
		}

		/**
		 * The node is built on the calling thread, but it is linked into the maps and the tree
		 * model on the event thread, through invokeAndWait when called elsewhere, so the call
		 * returns only after the link. Interruption is rethrown as RuntimeException; an
		 * InvocationTargetException is printed and the child is still started and returned.
		 */
		public ProcedureProfilingData putChild(final String name) {
			ProcedureProfilingData child = getChild(name);
			if(child == null) {
				child = new ProcedureProfilingData(name, this);
				try {
					final ProcedureProfilingData newChild = child;
					if(!SwingUtilities.isEventDispatchThread()) {
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								children.put(name, newChild);
								sortedChildren.add(newChild);
								procedureProfilerModel.childAdded(ProcedureProfilingData.this, newChild);
							}
						});
					} else {
						children.put(name, newChild);
						sortedChildren.add(newChild);
						procedureProfilerModel.childAdded(ProcedureProfilingData.this, newChild);
					}
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			
			child.startProfiling();
			
			return child;
		}
		
		/**
		 * Joins the running set, takes the current cycle count as its baseline, opens a
		 * measurement with pc 0 and counts one invocation.
		 */
		public void startProfiling() {
			currentProcedures.add(this);
			prevCycles = debugger.getExecutedCycles();
			profilingData.update(0);
			invocations++;
		}
		
		/**
		 * pc 1 matches the end address, which closes the measurement, and then the node leaves the
		 * running set.
		 */
		public void stopProfiling() {
			profilingData.update(1);
			currentProcedures.remove(this);
		}

		public ProcedureProfilingData getParent() {
			return parent;
		}

		/**
		 * Adds the cycles since the baseline, e.g. 1040 after 1000 adds 40. The current node lets
		 * its self-time child move up, since that derived value grows while no callee runs. The
		 * parent then repositions this node among its siblings.
		 */
		public void update(int cycles) {
			this.cycles += cycles - prevCycles;
			prevCycles = cycles;
			if(this == currentProcedure) childUpdated(self);
			parent.childUpdated(this);
		}
		
		/**
		 * One bubble step: the child swaps with its predecessor only when strictly greater, and
		 * index 0 stays put. Example: [self 50, A 30, B 35] with B updated becomes [self 50, B 35,
		 * A 30]. Nodes climb at most one place per update.
		 */
		public void childUpdated(ProcedureProfilingData child) {
			int index = sortedChildren.indexOf(child);
			if(index > 0) {
				ProcedureProfilingData sibling = sortedChildren.get(index - 1);
				if(child.isTotalCyclesGreaterThan(sibling.getTotalCycles())) {
					sortedChildren.set(index, sibling);
					sortedChildren.set(index - 1, child);
					procedureProfilerModel.childrenSwapped(this, sibling, child, index - 1, index);
				}
			}
		}

		/**
		 * Self-time children override this to stop early instead of computing their full value.
		 */
		public boolean isTotalCyclesGreaterThan(long cycles) {
			return this.cycles > cycles;
		}

		public long getTotalCycles() {
			return cycles;
		}
		
		/**
		 * Per-invocation min/max/avg, or null before the first completed invocation.
		 */
		public String getCycles() {
			if(profilingData.isAvailable()) {
				return String.format("%d/%d/%.1f", profilingData.getMinCycles(), profilingData.getMaxCycles(), profilingData.getAvgCycles());
			}
			
			return null;
		}
		
		public String cyclesAsMillis() {
			if(profilingData.isAvailable()) {
				return profilingData.cyclesAsMillis();
			}
			
			return null;
		}
		
		/**
		 * cyclesPerMs is cycles per second divided by 1000. Example: at 4,000,000 per second,
		 * 10,000 cycles give "2.5ms".
		 */
		public String totalCyclesAsMillis() {
			double cyclesPerMs = debugger.getCyclesPerSecond() / 1000.0;
			return String.format("%.1fms", getTotalCycles() / cyclesPerMs);
		}
		
		/**
		 * Returns a fraction from 0 to 1, not a percentage. With totalCycles at zero, the double
		 * division gives NaN or infinity instead of throwing.
		 */
		public double cyclesAsPercent() {
			return ((double)getTotalCycles()) / totalCycles;
		}
		
		public long getInvocations() {
			return invocations;
		}
		
		public ProfilingData getProfilingData() {
			return profilingData;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Address-range profiler. With an end, it measures from a hit at start to the next hit at end.
	 * Without one, it measures from the first hit at start up to each later step and reports the
	 * averages as per-instruction rates.
	 */
	private final class ProfilingData {
		
		private final String startText, endText;
		/**
		 * Resolved addresses; an end of -1 means no end address.
		 */
		private int start = -1, end = -1;
		private boolean active;
		
		private int minCycles = Integer.MAX_VALUE, maxCycles;
		private double avgCycles;
		private int minInstructions = Integer.MAX_VALUE, maxInstructions;
		private double avgInstructions;
		private int minScanlines = Integer.MAX_VALUE, maxScanlines;
		private double avgScanlines;
		
		/**
		 * startCycles of 0 means no measurement is open.
		 */
		private int startCycles, startInstructions, startScanlines, measurements;

		/**
		 * Text is parsed as hex first, so "1A2B" gives 6699 and a label that is also valid hex is
		 * taken as a number; other text is evaluated as a debugger expression. A start that cannot
		 * be resolved, or a resolved end below 0, throws IllegalArgumentException. A null or empty
		 * end leaves the profiler without an end.
		 */
		public ProfilingData(String startText, String endText) {
			super();
			
			this.startText = startText;
			this.endText = endText;
			
			try {
				start = Integer.parseInt(startText, 16);
			} catch(NumberFormatException e) {
				try {
					start = debugger.parseExpression(startText).getValue();
				} catch (ParseException e1) {
					e1.printStackTrace();
				} catch (UnknownVariableException e1) {
					e1.printStackTrace();
				}
			}
			if(start < 0) throw new IllegalArgumentException("Couldn't resolve start address!");
			
			if(endText != null && !endText.isEmpty()) {
				try {
					end = Integer.parseInt(endText, 16);
				} catch(NumberFormatException e) {
					try {
						end = debugger.parseExpression(endText).getValue();
					} catch (UnknownVariableException e1) {
						e1.printStackTrace();
					} catch (ParseException e1) {
						e1.printStackTrace();
					}
				}
				if(end < 0) throw new IllegalArgumentException("Couldn't resolve end address!");
			}
			
			active = true;
		}
		
		/**
		 * Restores saved statistics but starts inactive, so a loaded profiler measures only after
		 * its checkbox is ticked.
		 */
		public ProfilingData(String startText, String endText, int minCycles, int maxCycles, double avgCycles, int minInstructions, int maxInstructions, double avgInstructions, int minScanlines, int maxScanlines, double avgScanlines, int measurements) {
			this(startText, endText);
			
			this.minCycles = minCycles;
			this.maxCycles = maxCycles;
			this.avgCycles = avgCycles;
			this.minInstructions = minInstructions;
			this.maxInstructions = maxInstructions;
			this.avgInstructions = avgInstructions;
			this.minScanlines = minScanlines;
			this.maxScanlines = maxScanlines;
			this.avgScanlines = avgScanlines;
			this.measurements = measurements;
			
			active = false;
		}

		/**
		 * Returns true when the statistics changed or an open measurement was dropped. When the
		 * end hit is also a start hit, a new measurement opens right away, so equal start and end
		 * addresses measure each loop pass. A cycle count below the start value drops the open
		 * measurement.
		 */
		public boolean update(int pc) {
			if(!active) return false;
			if(startCycles == 0 && pc == start) {
				startCycles = debugger.getExecutedCycles();
				startInstructions = debugger.getExecutedInstructions();
				startScanlines = debugger.getExecutedScanlines();
			}  else if(startCycles != 0 && (end < 0 || pc == end)) {
				int cycles = debugger.getExecutedCycles() - startCycles;
				int instructions = debugger.getExecutedInstructions() - startInstructions;
				int scanlines = debugger.getExecutedScanlines() - startScanlines;
				
				if(cycles < 0) {
					startCycles = 0;
					return true;
				}
				
				if(cycles < minCycles) minCycles = cycles;
				if(cycles > maxCycles) maxCycles = cycles;
				if(instructions < minInstructions) minInstructions = instructions;
				if(instructions > maxInstructions) maxInstructions = instructions;
				if(scanlines < minScanlines) minScanlines = scanlines;
				if(scanlines > maxScanlines) maxScanlines = scanlines;
				
				if(end >= 0) {
					if(pc == start) {
						startCycles = debugger.getExecutedCycles();
						startInstructions = debugger.getExecutedInstructions();
						startScanlines = debugger.getExecutedScanlines();
					}
					else startCycles = 0;
					measurements++;
				} else {
					// Without an end there are no counted measurements. The maxima hold the
					// running span, so the averages become rates: 120 cycles over 30 instructions
					// give avgCycles 4.0, avgInstructions 1.
					measurements = 0;
					avgCycles = ((double)maxCycles) / maxInstructions;
					avgInstructions = 1;
					avgScanlines = ((double)maxScanlines) / maxInstructions;
				}
				
				if(measurements > 0) {
					// Running mean: the new average is (old × (n−1) + x) / n. Example: an average
					// of 10 over 2, then 16, gives (20 + 16) / 3 = 12.
					avgCycles = (avgCycles * (measurements - 1) + cycles) / measurements;
					avgInstructions = (avgInstructions * (measurements - 1) + instructions) / measurements;
					avgScanlines = (avgScanlines * (measurements - 1) + scanlines) / measurements;
				}
				
				return true;
			}
			
			return false;
		}
		
		/**
		 * True once a measurement has brought all three minimums below their Integer.MAX_VALUE
		 * starting value.
		 */
		public boolean isAvailable() {
			if(minCycles < Integer.MAX_VALUE && minInstructions < Integer.MAX_VALUE && minScanlines < Integer.MAX_VALUE) return true;
			return false;
		}
		
		public int getMinCycles() {
			// Before any measurement the MAX_VALUE sentinel is shown as 0.
			if(minCycles < Integer.MAX_VALUE) return minCycles;
			return 0;
		}
		public int getMaxCycles() {
			return maxCycles;
		}
		public double getAvgCycles() {
			return avgCycles;
		}
		public int getMinInstructions() {
			if(minInstructions < Integer.MAX_VALUE) return minInstructions;
			return 0;
		}
		public int getMaxInstructions() {
			return maxInstructions;
		}
		public double getAvgInstructions() {
			return avgInstructions;
		}
		public int getMinScanlines() {
			if(minScanlines < Integer.MAX_VALUE) return minScanlines;
			return 0;
		}
		public int getMaxScanlines() {
			return maxScanlines;
		}
		public double getAvgScanlines() {
			return avgScanlines;
		}
		public int getMeasurements() {
			return measurements;
		}

		/**
		 * Writes 12 space-separated fields in the order loadProfilers reads them. Spaces inside
		 * texts become "%20" so splitting still works, and a null end leaves an empty field
		 * between two spaces. Minimums are written raw, so a profiler with no measurements loads
		 * back as not available.
		 */
		public void write(PrintWriter writer) {
			writer.print(startText.replace(" ", "%20"));
			writer.print(" ");
			if(endText != null) writer.print(endText.replace(" ", "%20"));
			writer.print(" ");
			writer.print(minCycles);
			writer.print(" ");
			writer.print(maxCycles);
			writer.print(" ");
			writer.print(avgCycles);
			writer.print(" ");
			writer.print(minInstructions);
			writer.print(" ");
			writer.print(maxInstructions);
			writer.print(" ");
			writer.print(avgInstructions);
			writer.print(" ");
			writer.print(minScanlines);
			writer.print(" ");
			writer.print(maxScanlines);
			writer.print(" ");
			writer.print(avgScanlines);
			writer.print(" ");
			writer.print(measurements);
			writer.println();
		}
		
		/**
		 * Same conversion as totalCyclesAsMillis, applied to min, max and average.
		 */
		public String cyclesAsMillis() {
			double cyclesPerMs = debugger.getCyclesPerSecond() / 1000.0;
			return String.format("%.1fms/%.1fms/%.1fms", getMinCycles() / cyclesPerMs, getMaxCycles() / cyclesPerMs, getAvgCycles() / cyclesPerMs);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + end;
			result = prime * result + start;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ProfilingData other = (ProfilingData) obj;
			if (end != other.end)
				return false;
			if (start != other.start)
				return false;
			return true;
		}
	}
	
	/**
	 * Leaf child that stands for the parent's cycles not spent in any other child. It cannot be
	 * started, updated or given children, and it borrows per-invocation data and invocations from
	 * its parent.
	 */
	private class SelfTimeProcedureProfilingData extends ProcedureProfilingData {

		private SelfTimeProcedureProfilingData(ProcedureProfilingData parent) {
			super(parent.getName(), parent);
		}
		
		@Override
		public ProcedureProfilingData getChild(String name) {
			return null;
		}

		@Override
		public ProcedureProfilingData putChild(final String name) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void startProfiling() {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void stopProfiling() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void update(int cycles) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void childUpdated(ProcedureProfilingData child) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public long getTotalCycles() {
			long cycles = getParent().getTotalCycles();
			for(ProcedureProfilingData pd : getParent().sortedChildren) {
				if(pd != this) {
					cycles -= pd.getTotalCycles();
				}
			}
			
			return cycles;
		}
		
		@Override
		public boolean isTotalCyclesGreaterThan(long cycles) {
			cycles = getParent().getTotalCycles() - cycles;
			for (ProcedureProfilingData pd : getParent().sortedChildren) {
				if (pd != this) {
					if ((cycles -= pd.getTotalCycles()) <= 0) return false;
				}
			}

			return true;
		}

		@Override
		public String getCycles() {
			return null;
		}
		
		@Override
		public String cyclesAsMillis() {
			return null;
		}
		
		@Override
		public ProfilingData getProfilingData() {
			return getParent().getProfilingData();
		}
		
		@Override
		public long getInvocations() {
			return getParent().getInvocations();
		}
		
		@Override
		public String toString() {
			return "Self Time";
		}
	}
	
	/**
	 * Hot-spot row for one procedure name, aggregating the self-time children of every node with
	 * that name. It is built without a parent, so it has no self child and refuses tree
	 * operations.
	 */
	private class SummedProcedureProfilingData extends ProcedureProfilingData {
		
		private final List<ProcedureProfilingData> procedures = new ArrayList<>();

		public SummedProcedureProfilingData(String name) {
			super(name, null);
		}
		
		/**
		 * Synchronized because nodes are added on the emulation side while the table reads on the
		 * event thread.
		 */
		public synchronized void add(ProcedureProfilingData data) {
			procedures.add(data);
		}
		
		@Override
		public ProcedureProfilingData getChild(String name) {
			throw new UnsupportedOperationException();
		}

		@Override
		public ProcedureProfilingData putChild(final String name) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void startProfiling() {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void stopProfiling() {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public ProcedureProfilingData getParent() {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void update(int cycles) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void childUpdated(ProcedureProfilingData child) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public synchronized long getTotalCycles() {
			long cycles = 0;
			for(ProcedureProfilingData pData : procedures) {
				cycles += pData.getTotalCycles();
			}
			
			return cycles;
		}
		
		@Override
		public synchronized String getCycles() {
			long minCycles = Long.MAX_VALUE;
			long maxCycles = 0;
			double sumAvg = 0;
			int n = 0;
			
			for(ProcedureProfilingData pData : procedures) {
				ProfilingData profilingData = pData.getProfilingData();
				if(!profilingData.isAvailable()) continue;
				
				minCycles = Math.min(minCycles, profilingData.getMinCycles());
				maxCycles = Math.max(maxCycles, profilingData.getMaxCycles());
				sumAvg += profilingData.getAvgCycles() * profilingData.getMeasurements();
				n += profilingData.getMeasurements();
			}
			
			if(n <= 0) return null;
			else return String.format("%d/%d/%.1f", minCycles, maxCycles, sumAvg / n);
		}
		
		@Override
		public synchronized String cyclesAsMillis() {
			long minCycles = Long.MAX_VALUE;
			long maxCycles = 0;
			double sumAvg = 0;
			int n = 0;
			
			for(ProcedureProfilingData pData : procedures) {
				ProfilingData profilingData = pData.getProfilingData();
				if(!profilingData.isAvailable()) continue;
				
				minCycles = Math.min(minCycles, profilingData.getMinCycles());
				maxCycles = Math.max(maxCycles, profilingData.getMaxCycles());
				sumAvg += profilingData.getAvgCycles() * profilingData.getMeasurements();
				n += profilingData.getMeasurements();
			}
			
			if(n <= 0) return null;
			
			double avg = sumAvg / n;
			double cyclesPerMs = debugger.getCyclesPerSecond() / 1000.0;
			return String.format("%.1fms/%.1fms/%.1fms", minCycles / cyclesPerMs, maxCycles / cyclesPerMs, avg / cyclesPerMs);
		}

		@Override
		public synchronized long getInvocations() {
			long invocations = 0;
			for(ProcedureProfilingData pd : procedures) {
				invocations += pd.getInvocations();
			}
			
			return invocations;
		}
	}
}
