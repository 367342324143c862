package platform.debugger;
import common.Properties;
import disassembler.Z80Disassembler;

import highlighting.ConTEXTHighlighter;
import highlighting.Highlighter;
import highlighting.NotepadPlusPlusHighlighter;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import platform.Emulicious;
import util.map.HashIntBiMap;
import util.map.HashIntMap;
import util.map.IntBiMap;
import util.map.IntMap;
import util.queue.CyclicIntBuffer;

@SuppressWarnings("serial")
public class Debugger extends JDialog implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener {
	
	private final static List<Z80Disassembler.SourceLine> DISASSEMBLING = Arrays.asList(Z80Disassembler.SourceLine.DISASSEMBLING);
	static final Color[] COLORS_TRACE = new Color[98];
	
	private final JTable table;
	private SystemDebugger systemDebugger;
	private int[] tableRows;
	private IntBiMap tableRAMrows = new HashIntBiMap();
	private IntBiMap tableSRAMrows = new HashIntBiMap();
	private IntBiMap tablePortRows = new HashIntBiMap();

	private final JLabel overviewRuler;
	private List<Z80Disassembler.SourceLine> lines = DISASSEMBLING;
	private boolean highlighting_2;
	private File highlighterFile;
	private Highlighter highlighter;
	private final Properties properties;
	/**
	 * -2 means there is no current address.
	 */
	private int address = -2;
	private int addressToHighlight = -2;
	private int selectedWordStart = -1, selectedWordEnd = -1;

	private JLabel createRuler(final JTable table) {
		final IntBiMap tableRAMrows = this.tableRAMrows;
		final IntBiMap tableSRAMrows = this.tableSRAMrows;
		final IntBiMap tablePortRows = this.tablePortRows;
		return new JLabel() {
			{
				addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						// Only even click counts (2, 4, ...) toggle, so a single click or a triple
						// click never toggles a breakpoint.
						if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 0 && (e.getClickCount() & 1) == 0) {
							int row = e.getY() / table.getRowHeight();
							toggleBreakpoint(row);
						}
					}
					@Override
					public void mousePressed(MouseEvent e) {
						// The popup is checked on both press and release because the popup trigger
						// arrives on different events on different platforms.
						if (e.isPopupTrigger()) {
							Component component = (Component)e.getSource();
							showBreakpointPopupMenu(component, e.getPoint());
						}
					}
					@Override
					public void mouseReleased(MouseEvent e) {
						if (e.isPopupTrigger()) {
							Component component = (Component)e.getSource();
							showBreakpointPopupMenu(component, e.getPoint());
						}
					}
					@Override
					public void mouseExited(MouseEvent e) {
						setCursor(Cursor.getDefaultCursor());
					}
				});
				addMouseMotionListener(new MouseMotionAdapter() {
					@Override
					public void mouseMoved(MouseEvent e) {
						if (getBreakpointAt(e.getPoint()) != null) {
							setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
						} else {
							setCursor(Cursor.getDefaultCursor());
						}
					}
				});
			}
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// Nothing is marked while the placeholder disassembly is shown; this test is an
				// identity comparison against that shared list.
				if (lines == DISASSEMBLING) {
					return;
				}
				for (Breakpoint bp : getBreakpoints()) {
					if (isROMbreakpoint(bp)) {
						if (bp instanceof Watchpoint) {
							g.setColor(Color.GREEN);
						} else {
							g.setColor(Color.RED);
						}
						try {
							// A failed lookup for one breakpoint is swallowed so the remaining
							// breakpoints still get painted. When the end lies past tableRows, a
							// single marker is drawn at row1.
							int row1 = tableRows[bp.getAddress()];
							int row2 = bp.getEnd() < tableRows.length ? tableRows[bp.getEnd()] : row1;
							paintBreakpoint(g, bp.isEnabled(), row1, row2);
						} catch (Exception ex) {
							// ignore
						}
					} else {
						g.setColor(Color.GREEN);
						try {
							if (isRAMbreakpoint(bp)) {
								int row1 = ((IntMap)tableRAMrows).get(bp.getAddress());
								// The map returns Integer.MIN_VALUE for an absent key. A missing
								// start becomes row -1, and a missing end collapses the range to
								// its start row.
								if (row1 == Integer.MIN_VALUE) {
									row1 = -1;
								}
								int row2 = row1;
								if (bp.getEnd() < tableRows.length) {
									row2 = ((IntMap)tableRAMrows).get(bp.getEnd());
									if (row2 == Integer.MIN_VALUE) {
										row2 = row1;
									}
								}
								paintBreakpoint(g, bp.isEnabled(), row1, row2);
							} else if (isSRAMbreakpoint(bp)) {
								int row1 = ((IntMap)tableSRAMrows).get(bp.getAddress());
								if (row1 == Integer.MIN_VALUE) {
									row1 = -1;
								}
								int row2 = row1;
								if (bp.getEnd() < tableRows.length) {
									row2 = ((IntMap)tableSRAMrows).get(bp.getEnd());
									if (row2 == Integer.MIN_VALUE) {
										row2 = row1;
									}
								}
								paintBreakpoint(g, bp.isEnabled(), row1, row2);
							} else if (isPortBreakpoint(bp)) {
								int row1 = ((IntMap)tablePortRows).get(bp.getAddress());
								if (row1 == Integer.MIN_VALUE) {
									row1 = -1;
								}
								int row2 = row1;
								if (bp.getEnd() < tableRows.length) {
									row2 = ((IntMap)tablePortRows).get(bp.getEnd());
									if (row2 == Integer.MIN_VALUE) {
										row2 = row1;
									}
								}
								paintBreakpoint(g, bp.isEnabled(), row1, row2);
							}
						} catch (Exception e) {
							// ignore
						}
					}
				}
				Z80Disassembler.SourceLine line = getSourceLine(address);
				// The arrow is drawn only when the address falls inside the line's bytes. A line
				// at 0x100 with size 3 covers 0x100 through 0x102.
				if (line != null && address >= line.getAddress() && address < line.getAddress() + line.getSize()) {
					// The marker size is 60% of the smaller of row height and ruler width. For
					// example, a height of 16 and a width of 20 give 9.
					int width = (int)(Math.min(table.getRowHeight(), getWidth()) * 0.6f);
					Rectangle bounds = g.getClipBounds();
					int xPos = Math.max(0, getWidth() / 2 - width / 2);
					int row = tableRows[address];
					if (systemDebugger.isBreakpointHit()) {
						g.setColor(Color.RED);
					} else if (highlighting_2 && highlighter != null) {
						g.setColor(highlighter.getCurrentLineBackground());
					} else {
						g.setColor(Color.CYAN);
					}
					// This is the row centre. For row 3 at height 16: (int)(16 * 3.5 + 0.5) - 1 =
					// 55.
					int yPos = (int)(table.getRowHeight() * (row + .5f) + .5f) - 1;
					if (yPos + width / 2 < bounds.y || yPos - width / 2 >= bounds.y + bounds.height) {
						return;
					}
					g.fillPolygon(new int[] { xPos, xPos, xPos + width }, new int[] { yPos - width / 2, yPos + width / 2, yPos }, 3);
				}
			}
			private void paintBreakpoint(Graphics g, boolean isEnabled, int row1, int row2) {
				int width = (int)(Math.min(table.getRowHeight(), getWidth()) * 0.6f);
				Rectangle bounds = g.getClipBounds();
				int xPos = Math.max(0, getWidth() / 2 - width / 2);
				int yPos = (int)(table.getRowHeight() * (row1 + 0.5f) + 0.5f) - 1;
				// The clip test extends downward by the range height, so a range that starts above
				// the clip but reaches into it is still drawn.
				if (yPos + width / 2 + table.getRowHeight() * (row2 - row1) < bounds.y || yPos - width / 2 >= bounds.y + bounds.height) {
					return;
				}
				// Filled marks mean armed, outlines mean disabled or skipped, and a diagonal
				// stroke is added whenever breakpoints are skipped.
				if (!isSkipBreakpoints() && isEnabled) {
					g.fillOval(xPos, yPos - width / 2, width, width);
					if (row2 != row1) {
						g.fillRect(xPos + width / 2,  yPos, 3, table.getRowHeight() * (row2 - row1));
					}
				} else {
					g.drawOval(xPos, yPos - width / 2, width, width);
					if (row2 != row1) {
						g.drawRect(xPos + width / 2,  yPos, 3, table.getRowHeight() * (row2 - row1));
					}
				}
				if (isSkipBreakpoints()) {
					g.drawLine(xPos, yPos - width / 2, xPos + width, yPos + width / 2);
				}
			}
			@Override
			public Dimension getPreferredSize() {
				// The ruler width equals the row height, so breakpoint marks fit a square per row.
				return new Dimension(table.getRowHeight(), table.getPreferredSize().height);
			}
		};
	}
	
	private JLabel createOverviewRuler(final JScrollBar scroll, final JTable table, final JLabel ruler) {
		final Properties properties = this.properties;

		return new JLabel() {
			private final HashIntMap traceCache = new HashIntMap();
			{
				addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						if (!SwingUtilities.isLeftMouseButton(e)) {
							return;
						}
						int row = rowAt(e.getY());
						if (row < 0) {
							return;
						}
						// The hovered ruler row is tried first, then the row above, then the row
						// below, so one-pixel marks are easier to hit. A click that finds none of
						// these jumps to the proportional table row.
						row = findAnnotation(row);
						if (row < 0) {
							row = findAnnotation(rowAt(e.getY()) - 1);
						}
						if (row < 0) {
							row = findAnnotation(rowAt(e.getY()) + 1);
						}
						if (row < 0) {
							row = toTableRow(rowAt(e.getY()));
						}
						if (row >= 0) {
							table.getSelectionModel().setSelectionInterval(row, row);
							scrollRowToVisible(row);
						}
					}
					@Override
					public void mouseExited(MouseEvent e) {
						setCursor(Cursor.getDefaultCursor());
					}
				});
				addMouseMotionListener(new MouseMotionAdapter() {
					@Override
					public void mouseMoved(MouseEvent e) {
						int row = rowAt(e.getY());
						if (row < 0) {
							setCursor(Cursor.getDefaultCursor());
							return;
						}
						row = findAnnotation(row);
						if (row < 0) {
							row = findAnnotation(rowAt(e.getY()) - 1);
						}
						if (row < 0) {
							row = findAnnotation(rowAt(e.getY()) + 1);
						}
						if (row >= 0) {
							setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
						} else {
							setCursor(Cursor.getDefaultCursor());
						}
					}
				});
			}
			
			private int getRowCount() {
				// Each pixel of the scrollbar track is one ruler row. The two arrow buttons are
				// taken as squares of the bar's width.
				return scroll.getHeight() - scroll.getWidth() * 2;
			}
	
			private int rowAt(int y) {
				Rectangle bounds = scroll.getBounds();
				// With the bar at y=0, height 400 and width 16, y values 16 through 383 map to
				// rows 0 through 367, and all other y values give -1.
				if (y < bounds.y + bounds.width || y >= bounds.y + bounds.height - bounds.width) {
					return -1;
				} else {
					return y - (bounds.y + bounds.width);
				}
			}
			
			private int toTableRow(int y) { // ruler row to table row
				if (y < 0) {
					return -1;
				}
				// For 2000 table rows over 368 ruler rows, ruler row 10 maps to table row 54.
				return (int)(y * (table.getRowCount() / (float)getRowCount()));
			}
			
			private int toRulerRow(int y) { // table row to ruler row
				if (y < 0) {
					return -1;
				}
				return (int)(y / (table.getRowCount() / (float)getRowCount()));
			}

			private void paintRow(Graphics g, int row, Color color) {
				Rectangle bounds = scroll.getBounds();
				g.setColor(color);
				g.fillRect(1, row + bounds.y + bounds.width, getWidth() - 1, 1);		
			}
			
			private void fillTraceCache() {
				// A negative address ends the walk. When several trace addresses land on the same
				// ruler row, the first one seen keeps that row.
				for (Iterator iterator = getTrace().iterator(); iterator.hasNext();) {
					int traceAddress = (Integer)iterator.next();
					if (traceAddress < 0) {
						break;
					}
					if (traceAddress < tableRows.length) {
						int tableRow = tableRows[traceAddress];
						int rulerRow = toRulerRow(tableRow);
						if (!traceCache.containsKey(rulerRow)) {
							traceCache.put(rulerRow, tableRow);
						}
					}
				}
			}
			
			// Returns a table row within this ruler row's span. Priority is the current address
			// first, then trace, then coverage; -1 means none.
			private int findAnnotation(int rulerRow) {
				int y1 = toTableRow(rulerRow);
				int y2 = toTableRow(rulerRow + 1);
				if (address >= 0 && address < tableRows.length) {
					int row = tableRows[address];
					if (row >= y1 && row < y2) {
						return row; // pc
					}
				}
				if (systemDebugger.isSuspended() && Boolean.parseBoolean(properties.getProperty("DebuggerHighlightTrace"))) {
					// The cache is cleared at the start of every paint and rebuilt on the first
					// lookup after that.
					if (traceCache.isEmpty()) {
						fillTraceCache();
					}
					int row = traceCache.get(rulerRow);
					if (row != Integer.MIN_VALUE) {
						return row; // trace
					}
				}
				if (systemDebugger.hasCoverageData() && Boolean.parseBoolean(properties.getProperty("DebuggerShowCoverage"))) {
					for (int row = y1; row < y2; row++) {
						if (getCoverageColor(row) != null) {
							return row; // coverage
						}
					}
				}
				return -1;
			}

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				boolean traceHighlighted = systemDebugger.isSuspended() && Boolean.parseBoolean(properties.getProperty("DebuggerHighlightTrace"));
				boolean showCoverage = systemDebugger.hasCoverageData() && Boolean.parseBoolean(properties.getProperty("DebuggerShowCoverage"));
				traceCache.clear();
				for (int rulerRow = 0; rulerRow < getRowCount(); rulerRow++) {
					int row = findAnnotation(rulerRow);
					if (row >= 0) {
						Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine)table.getValueAt(row, 1);
						if (address >= line.getAddress() && address < line.getAddress() + line.getSize()) {
							if (highlighting_2 && highlighter != null) {
								paintRow(g, rulerRow, highlighter.getCurrentLineBackground());
							} else {
								paintRow(g, rulerRow, Color.CYAN);
							}
						} else if (traceHighlighted) {
							CyclicIntBuffer buffer = getTrace();
							int traceIndex = buffer.indexOf(line.getAddress());
							int traceSize = buffer.size();
							if (traceIndex >= 0) {
								// The trace index is scaled onto the 98 trace colours, 0 through
								// 97. With 50 entries, index 49 maps to 97.
								paintRow(g, rulerRow, getColorTrace(traceIndex * (COLORS_TRACE.length - 1) / (traceSize - 1)));
							} else if (showCoverage) {
								Color color = getCoverageColor(row);
								if (color != null) {
									paintRow(g, rulerRow, color);
								}
							}
						} else if (showCoverage) {
							Color color = getCoverageColor(row);
							if (color != null) {
								paintRow(g, rulerRow, color);
							}
						}
					}
				}
			}
			
			@Override
			public Dimension getPreferredSize() {
				// The width matches the breakpoint ruler and the height follows the scrollbar, so
				// rows line up with its track.
				return new Dimension(ruler.getPreferredSize().width, scroll.getHeight());
			}
			@Override
			public Dimension getMaximumSize() {
				return getPreferredSize();
			}
		};
	}
	
	private CyclicIntBuffer getTrace() {
		// The tracer window's buffer is used only while tracing and only when entries 0/1, 1/2 and
		// 3/4 each differ. Otherwise the system debugger's trace is used.
		if (TracerWindow.isTracing()) {
			CyclicIntBuffer addresses = TracerWindow.getAddresses();
			if (addresses.get(0) != addresses.get(1)
				&& addresses.get(1) != addresses.get(2)
				&& addresses.get(3) != addresses.get(4)) {
				return addresses;
			}
		}
		return systemDebugger.getTrace();
	}
	
	void updateHighlighter() {
		File file = Emulicious.getSelectedHighlighter();
		// The highlighter is reloaded and the table repainted only when the selected file changes.
		if (!highlighting_2 || file == null) {
			highlighter = null;
			highlighterFile = null;
		} else if (!file.equals(highlighterFile)) {
			highlighterFile = file;
			try {
				String filename = highlighterFile.getName().toLowerCase();
				if (filename.endsWith(".chl")) {
					highlighter = ConTEXTHighlighter.loadFromFile(highlighterFile);
				} else if (filename.endsWith(".xml")) {
					highlighter = NotepadPlusPlusHighlighter.loadFromFile(highlighterFile);
				}
			} catch (FileNotFoundException e) {
				// ignore
			}
			table.repaint();
		}
	}

	private void clearAddressToHighlight() {
		setAddressToHighlight(-2);
	}

	/**
	 * -2 means no highlight. Both the old and the new row are repainted across the full table
	 * width, and an unchanged address triggers no repaint.
	 */
	private void setAddressToHighlight(int address) {
		if (address == addressToHighlight) {
			return;
		}
		if (addressToHighlight >= 0 && addressToHighlight < tableRows.length) {
			Rectangle cellRect = table.getCellRect(tableRows[addressToHighlight], 0, false);
			cellRect.x = 0;
			cellRect.width = table.getWidth();
			table.repaint(cellRect);
		}
		addressToHighlight = address;
		if (address >= 0 && address < tableRows.length) {
			Rectangle cellRect = table.getCellRect(tableRows[addressToHighlight], 0, false);
			cellRect.x = 0;
			cellRect.width = table.getWidth();
			table.repaint(cellRect);
		}
	}
	
	private void packDisassemblerTable() {
		final JTable table = this.table;
		final JLabel overviewRuler = this.overviewRuler;
		// The visible address is captured before the deferred resize so that the view can be
		// scrolled back to it afterwards.
		final int address = getVisibleAddress();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// automatic packing
				int colWidth1 = 1, rowHeight = 1, colWidth2 = 1;
				// highlighting_2 stays false while rows are measured and is restored from the
				// "Highlighting" property afterwards.
				highlighting_2 = false;
				TableCellRenderer renderer = table.getCellRenderer(0, 0);
				int lastRow = -1;
				// At most the first 513 addresses are sampled. Row 0 and repeats of the same row,
				// where several addresses share one line, are skipped.
				for (int a = 0; a <= 512 && a < tableRows.length; a++) {
					int row = tableRows[a];
					if (row == 0 || row == lastRow) {
						continue;
					}
					Dimension left = renderer.getTableCellRendererComponent(table, table.getValueAt(row, 0), false, false, row, 0).getPreferredSize();
					// The address column gets 5% slack, so 80 pixels becomes 84.
					colWidth1 = Math.max(colWidth1, (int)(left.width * 1.05f));
					Dimension dimension = renderer.getTableCellRendererComponent(table, table.getValueAt(row, 1), false, false, row, 1).getPreferredSize();
					colWidth2 = Math.max(colWidth2, dimension.width);
					rowHeight = Math.max(rowHeight, dimension.height);
					lastRow = row;
				}
				// The source column is at least wide enough to fill what remains of the table.
				colWidth2 = Math.max(colWidth2, table.getWidth() - colWidth1);
				highlighting_2 = Boolean.parseBoolean(properties.getProperty("Highlighting"));
				table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
				if (rowHeight > 0) {
					TableColumn column1 = table.getColumnModel().getColumn(0);
					TableColumn column2 = table.getColumnModel().getColumn(1);
					column1.setMaxWidth(colWidth1);
					column1.setMinWidth(colWidth1);
					column1.setPreferredWidth(colWidth1);
					column2.setPreferredWidth(colWidth2);
					table.setRowHeight(rowHeight);
					if (overviewRuler != null) {
						overviewRuler.revalidate();
					}
					if (address >= 0) {
						Debugger.this.scrollToVisible(address);
					}
				}
			}
		});
	}
	
	private void resizeColumn(int column, Dimension size) {
		TableColumn tableColumn = table.getColumnModel().getColumn(column);
		int width = size.width + table.getIntercellSpacing().width;
		// Only the address column gets a fixed width. Intercell spacing is included in every
		// width.
		if (column == 0) { 
			tableColumn.setMaxWidth(width);
			tableColumn.setMinWidth(width);
		}
		tableColumn.setPreferredWidth(width);
	}
	
	private boolean isWordSelected() {
		if (selectedWordEnd > selectedWordStart) {
			return true;
		}
		return false;
	}
	
	void selectWordAt(Point point) {
		int row = table.rowAtPoint(point);
		Rectangle cellRect = table.getCellRect(row, 1, true);
		// The column is derived from the width of 'A', which assumes a fixed-width font.
		selectWordAt(row, (point.x - cellRect.x) / table.getFontMetrics(table.getFont()).charWidth('A'));
	}
	
	private boolean isRowSelected(int row) {
		for (int r : table.getSelectedRows()) {
			if (r == row) {
				return true;
			}
		}
		return false;
	}
	
	private void selectWordAt(int tableRow, int charOffset) {
		// Any previous word selection is cleared first, so a miss leaves no word selected. A hit
		// narrows the row selection to this single row.
		selectedWordStart = -1;
		selectedWordEnd = -1;
		if (!isRowSelected(tableRow)) {
			table.getSelectionModel().setSelectionInterval(tableRow, tableRow);
		}
		
		int[] wordPosition = getWordBoundariesAt(tableRow, charOffset);
		if (wordPosition == null) {
			repaintRow(tableRow);
			return;
		}
		
		table.getSelectionModel().setSelectionInterval(tableRow, tableRow);
		selectedWordStart = wordPosition[0];
		selectedWordEnd = wordPosition[1];
		repaintRow(tableRow);
	}
	
	/**
	 * A word must start after the line's leading indentation and be at least 3 characters long, or
	 * null is returned. For "    ld hl,label", a click in "label" gives {10, 15}, while "ld"
	 * (starts at the indentation) and "hl" (2 characters) give null.
	 */
	private int[] getWordBoundariesAt(int tableRow, int charOffset) {
		if (tableRow < 0 || tableRow >= table.getRowCount()) {
			return null;
		}
		if (charOffset < 0) {
			return null;
		}
		String line = ((Z80Disassembler.SourceLine)table.getModel().getValueAt(tableRow, 1)).toString();
		// Tabs become four spaces so that the character offset computed from pixels lines up with
		// the text, and anything after ';' is left out of word search.
		line = line.replace("\t", "    ");
		if (line.indexOf(';') >= 0) {
			line = line.substring(0, line.indexOf(';'));
		}
		// '.' cannot start a click target, but it is not a separator inside a word, so the word
		// runs across dots.
		String spaces = "()[],. +-<>";
		String spacesInWord = "()[], +-<>";
		int leftBoundMin = 0;
		while (leftBoundMin < line.length() && line.charAt(leftBoundMin) == ' ') {
			leftBoundMin++;
		}
		if (charOffset >= line.length() || spaces.indexOf(line.charAt(charOffset)) >= 0) {
			return null;
		}
		while (charOffset > leftBoundMin && spacesInWord.indexOf(line.charAt(charOffset - 1)) < 0) {
			charOffset--;
		}
		if (charOffset <= leftBoundMin) {
			return null;
		}
		int rightBound = charOffset;
		while (rightBound < line.length() && spacesInWord.indexOf(line.charAt(rightBound)) < 0) {
			rightBound++;
		}
		if (rightBound - charOffset < 3) {
			return null;
		}
		if (charOffset < 0) {
			throw new IllegalStateException();
		}
		return new int[] {charOffset, rightBound};
	}
}
