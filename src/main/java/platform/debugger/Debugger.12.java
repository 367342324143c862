package platform.debugger;
import disassembler.Symbols;
import disassembler.Z80Disassembler;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicTableUI;
import system.RamRomMap;
import util.map.HashIntBiMap;
import util.map.IntBiMap;
import util.map.IntMap;

public class Debugger extends JDialog implements
        SystemDebugger.SystemListener,
        SystemDebugger.BreakpointListener {
    
    private final JTable table;
    
    private final OutlineTree outline;

    private SystemDebugger systemDebugger;

    private IntBiMap tableSRAMrows = new HashIntBiMap();

    private List<Z80Disassembler.SourceLine> lines = Debugger.DISASSEMBLING;

    private File prfFile;

    private int address = -2;

    private int selectedWordStart = -1;

    private int selectedWordEnd = -1;

    /**
     * Builds the listing table: merged painting for empty lines, hover tooltips, click navigation
     * and keyboard actions.
     */
    private JTable createDisassemblerTable() {
        // Captured once, so the listeners keep the map that is current when the table is built.
        final IntBiMap tableSRAMrows = this.tableSRAMrows;
        JTable table = new JTable(new DisassemblerTableModel()) {

            {
                // The UI swaps in its own renderer pane so rows whose second column is EMPTY_LINE
                // paint as one wide first cell.
                setUI(new BasicTableUI() {
                    @Override
                    public void installUI(JComponent c) {
                        super.installUI(c);

                        // super.installUI has already added the default pane; removing it first
                        // keeps only one pane in the table.
                        table.remove(rendererPane);

                        // empty lines span the first two columns
                        rendererPane = new CellRendererPane() {
                            public void paintComponent(Graphics g, Component c,
                                    Container p, int x, int y, int w, int h,
                                    boolean shouldValidate) {
                                Point pt = new Point(x, y);
                                int row = rowAtPoint(pt);

                                if (getValueAt(row, 1) == Z80Disassembler.SourceLine.EMPTY_LINE) {
                                    // Only the first cell of the row is drawn. For example, with
                                    // columns 80 and 200 wide, the cell at x=0 paints 280 wide and
                                    // the cell at x=80 paints 0 wide.
                                    if(pt.x>=getColumnModel().getColumn(0).getWidth()) {
                                        w=0;
                                    } else {
                                        w += getColumnModel().getColumn(1).getWidth();
                                    }
                                }
                                super.paintComponent(g, c, p, x, y, w, h,
                                        shouldValidate);
                            }
                        };

                        table.add(rendererPane);
                    }
                });

                // Zero spacing makes cell rectangles touch, so the widened first cell leaves no
                // gap where the second column begins.
                setIntercellSpacing(new Dimension(0, 0));
            }

            // Must match the painting above: on empty lines column 0 grows by column 1's width,
            // and column 1 collapses to zero width at its right edge. With widths 80 and 200,
            // column 0 becomes x=0, w=280 and column 1 becomes x=280, w=0.
            public Rectangle getCellRect(int row, int column,
                    boolean includeSpacing) {
                if (getValueAt(row, 1) == Z80Disassembler.SourceLine.EMPTY_LINE) {
                    Rectangle r = super.getCellRect(row, column, includeSpacing);
                    int w = getColumnModel().getColumn(1).getWidth();
                    if (column == 1) {
                        r.x += w;
                        r.width = 0;
                    } else {
                        r.width += w;
                    }
                    return r;
                } else {
                    return super.getCellRect(row, column, includeSpacing);
                }
            }
            
            @Override
            public int getScrollableBlockIncrement(final Rectangle visibleRect,
                    final int orientation, final int direction) {
                // 1 is SwingConstants.VERTICAL, so horizontal scrolling uses the same row-based
                // increment as vertical scrolling.
                return super.getScrollableBlockIncrement(visibleRect, 1, direction);
            }
            
            @Override
            public int getScrollableUnitIncrement(final Rectangle visibleRect,
                    final int orientation, final int direction) {
                // Forced to vertical for the same reason as the block increment.
                return super.getScrollableUnitIncrement(visibleRect, 1, direction);
            }
            
            @Override
            public String getToolTipText(final MouseEvent e) {
                // mouseMoved resets the text to "" when nothing applies, and an empty text shows
                // no tooltip.
                if (getToolTipText().length() <= 0) {
                    return null;
                } else {
                    return super.getToolTipText(e);
                }
            }

            // while painting, no column is reported at any point
            private boolean painting;
            
            @Override
            public int columnAtPoint(final Point p) {
                // BasicTableUI falls back to painting every column when this returns -1. A repaint
                // clipped to column 1 then still paints column 0, whose cell covers column 1 on
                // empty lines.
                if (painting) {
                    return -1;
                } else {
                    return super.columnAtPoint(p);
                }
            }

            @Override
            public void paint(final Graphics g) {
                painting = true;
                super.paint(g);
                painting = false;
            }

        };
        
        // Keeps the status bar in step with the selected row.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateStatusBar();
            }
        });

        // Dragging selects words, so the table must not scroll on its own during a drag.
        table.setAutoscrolls(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        table.setFont(new Font(Font.MONOSPACED, table.getFont().getStyle(),
                table.getFont().getSize()));

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Platforms differ on whether press or release is the popup trigger, so both are
                // checked.
                if (e.isPopupTrigger()) {
                    selectWordAt(e.getPoint());
                    showPopupMenu(table, e.getPoint());
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    selectWordAt(e.getPoint());
                    showPopupMenu(table, e.getPoint());
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                RamRomMap map = systemDebugger.getRamRomMap();
                int row = table.rowAtPoint(e.getPoint());
                selectWordAt(e.getPoint());

                // Menu-shortcut + left click follows the instruction's target. A label at the
                // destination wins, then a RAM address, then an SRAM row, and otherwise the
                // argument is treated as a port.
                if (SwingUtilities.isLeftMouseButton(e)
                        && (e.getModifiers() & Toolkit
                                .getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
                    Z80Disassembler.SourceLine l = (Z80Disassembler.SourceLine) table.getModel().getValueAt(row, 1);
                    if (l.getInstruction() != null) {
                        if(l.getInstruction().hasDestination()) {
                            table.getSelectionModel().setSelectionInterval(row, row);
                            if (hasLabel (Z80Disassembler.getDestination(l.getAddress(), map))) {
                                setSelectedAddress(Z80Disassembler.getDestination(l.getAddress(), map));
                            } else if (systemDebugger.isRAMaddress(l.getInstruction().getArg())) {
                                setSelectedRAMaddress(l.getInstruction().getArg());
                            } else if (((IntMap) tableSRAMrows).containsKey(l.getInstruction().getArg())) {
                                setSelectedSRAMaddress(l.getInstruction().getArg());
                            } else {
                                // Only the low byte is used as the port, e.g. an argument of
                                // 0x12BE selects port 0xBE.
                                setSelectedPort(l.getInstruction().getArg()&0xff);
                            }
                        }
                    } else {
                        // A data line holding 16-bit words is followed through the word stored at
                        // the selected address.
                        if (getDataSize(l) == 2 && getSelectedAddress() >= 0) {
                            table.getSelectionModel().setSelectionInterval(row, row);
                            int a = getSelectedAddress();
                            int n = READ_WORD(a);
                            if (hasLabel (Z80Disassembler.getDestination(a, map, n))) {
                                setSelectedAddress(Z80Disassembler.getDestination(a, map, n));
                            } else if (systemDebugger.isRAMaddress(n)) {
                                setSelectedRAMaddress(n);
                            } else if (((IntMap) tableSRAMrows).containsKey(n)) {
                                setSelectedSRAMaddress(n);
                            }
                        }
                    }
                } else if (SwingUtilities.isLeftMouseButton(e)
                        && e.getClickCount() > 0 && (e.getClickCount() & 1) == 0) {
                    // a double click toggles the breakpoint on the clicked row
                    toggleBreakpoint(row);
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Leaving the table drops any hover highlight.
                clearAddressToHighlight();
            }
        });

        table.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        // A new selection always drops the word selection, even while the
                        // selection is still adjusting.
                        selectedWordStart = -1;
                        selectedWordEnd = -1;
                        // The outline is synced only once the selection settles.
                        if (e.getValueIsAdjusting())
                            return;
                        int a = getSelectedAddress();
                        if (a >= 0) {
                            // The outline node for the label found for this address is preferred.
                            // Otherwise the node is matched by row.
                            int b = findLabelAddress(a);
                            if (b >= 0) {
                                outline.selectNodeByAddress(b);
                            } else {
                                outline.selectNodeByRow(table.getSelectedRow());
                            }
                        } else {
                            outline.selectNodeByRow(table.getSelectedRow());
                        }
                    }
                });

        table.addMouseMotionListener(new MouseMotionAdapter() {

            @Override
            public void mouseMoved(MouseEvent e) {
                // No hover handling while the listing has at most one line.
                if (lines.size() <= 1) {
                    return;
                }
                RamRomMap ram = systemDebugger.getRamRomMap();
                final int row = table.rowAtPoint(e.getPoint());
                final int col = table.columnAtPoint(e.getPoint());
                Z80Disassembler.SourceLine l = (Z80Disassembler.SourceLine) table.getModel().getValueAt(row, col);
                // -2 means no target, and it is what setAddressToHighlight gets when nothing below
                // matches.
                int addr = -2;
                // Reset on every move so a stale tooltip never shows over another word.
                table.setToolTipText("");
                if (l.getInstruction() != null) {
                    if(l.getInstruction().hasDestination()) {
                        if (hasLabel (Z80Disassembler.getDestination(l.getAddress(), ram))) {
                            addr = Z80Disassembler.getDestination(l.getAddress(), ram);
                            table.setToolTipText(String.format(
                                    "%s = $%04X", getLabel(addr), addr));
                        } else if (systemDebugger.isRAMaddress(l.getInstruction().getArg())) {
                            table.setToolTipText(String.format("@$%04X = $%02X",
                                    l.getInstruction().getArg(),
                                    systemDebugger.getByte(l.getInstruction().getArg())));
                        } else  {
                            String q = getWordAt(e.getPoint());
                            // Only symbolic words get a tooltip here. Plain "$" hex words already
                            // show their address.
                            if (q!=null && !q.isEmpty() && q.charAt(0) != '$') {
                                table.setToolTipText(String.format("@%s = $%02X",
                                        q, systemDebugger.getByte(l.getInstruction().getDestination(l.getAddress(), l.getAddress()/0x4000))));
                            }
                        }
                    }
                } else {
                    if (getDataSize(l) == 2 && getAddressAt(e.getPoint()) >= 0) {
                        int a = getAddressAt(e.getPoint());
                        // The word stored at the hovered address is resolved like a jump target.
                        addr = Z80Disassembler.getDestination(a, ram, READ_WORD(a));
                        if (hasLabel (addr)) {
                            table.setToolTipText(String.format(
                                    "%s = $%04X", getLabel(addr), addr));
                        }
                    }
                }
                setAddressToHighlight(addr);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // Word selection by dragging applies only while at most one row is selected.
                if (table.getSelectedRowCount() <= 1) {
                    selectWordAt(e.getPoint());
                }
            }

        });

        // drop the default actions bound to F8 and menu-shortcut + LEFT/RIGHT
        for (Object actionID : table.getActionMap().getParent().keys()) {
            // These come from the parent map of UI defaults, so the table's own bindings below are
            // left intact.
            Action action = table.getActionMap().getParent().get(actionID);
            if (action.equals(table.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0)))
                || action.equals(table.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())))
                || action.equals(table.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())))) {
                table.getActionMap().getParent().remove(actionID);
            }
        }
        
        // Page keys move the view by one visible height and leave the selection unchanged.
        table.getInputMap().put(KeyStroke.getKeyStroke("PAGE_UP"), "scrollPageUp");
        table.getActionMap().put("scrollPageUp", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Rectangle scrollRectToVisible = table.getVisibleRect();
                scrollRectToVisible.y -= scrollRectToVisible.height;
                table.scrollRectToVisible(scrollRectToVisible);
            }
        });
        table.getInputMap().put(KeyStroke.getKeyStroke("PAGE_DOWN"), "scrollPageDown");
        table.getActionMap().put("scrollPageDown", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Rectangle scrollRectToVisible = table.getVisibleRect();
                scrollRectToVisible.y+=scrollRectToVisible.height;
                table.scrollRectToVisible(scrollRectToVisible);
            }
        });
        
        table.getInputMap().put(KeyStroke.getKeyStroke("UP"), "selectPreviousLine");
        table.getActionMap().put("selectPreviousLine",
            new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int row = table.getSelectedRow();
                    // With no selection, UP only scrolls the view by one row, measured from row 0.
                    if (row < 0) {
                        Rectangle scrollRectToVisible = table.getVisibleRect();
                        scrollRectToVisible.y-=table.getCellRect(0, 0, true).height;
                        table.scrollRectToVisible(scrollRectToVisible);
                    } else if (--row >= 0) {
                        table.getSelectionModel().setSelectionInterval(row, row);
                        table.scrollRectToVisible(table.getCellRect(row, 0, true));
                    }
                }
            });
        table.getInputMap().put(KeyStroke.getKeyStroke("DOWN"), "selectNextLine");
        table.getActionMap().put("selectNextLine",
            new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int row = table.getSelectedRow();
                    if (row < 0) {
                        Rectangle scrollRectToVisible = table.getVisibleRect();
                        scrollRectToVisible.y+=table.getCellRect(0, 0, true).height;
                        table.scrollRectToVisible(scrollRectToVisible);
                    } else if (++row < table.getRowCount()) {
                        table.getSelectionModel().setSelectionInterval(row, row);
                        table.scrollRectToVisible(table.getCellRect(row, 0, true));
                    }
                }
            });
        table.getInputMap().put(KeyStroke.getKeyStroke("LEFT"), "selectPreviousByte");
        table.getActionMap().put("selectPreviousByte",
            new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int a = getSelectedAddress();
                    // Never moves below address 0.
                    if (a > 0) {
                        setSelectedAddress(a - 1);
                    }
                }
            });
        table.getInputMap().put(KeyStroke.getKeyStroke("RIGHT"), "selectNextByte");
        table.getActionMap().put("selectNextByte",
            new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int a = getSelectedAddress();
                    if (a >= 0) {
                        setSelectedAddress(a + 1);
                    }
                }
            });
        // These actions are registered by name only; no keystroke is mapped to them here.
        table.getActionMap().put("profileFromLine",
            new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int a = getSelectedAddress();
                    if (a >= 0) {
                        Symbols.Symbol sym = Symbols.findSymbol(a, getLoadedSymbols());
                        if(sym!=null) {
                            ProfilerWindow.addProfiler(Debugger.this, prfFile, sym.getLabel());
                        } else {
                            // Without a symbol the start is plain hex with no "$", unlike
                            // traceFromLine.
                            ProfilerWindow.addProfiler(Debugger.this, prfFile, Integer.toHexString(a));
                        }
                    }
                }
            });
        table.getActionMap().put("profileToNextLine",
            new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Profiles just the selected line: the end is address + size, e.g. 0x1234 with
                    // size 3 gives "1237".
                    Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getModel().getValueAt(table.getSelectedRow(), 1);
                    if (line != null) {
                        int address = line.getAddress();
                        if (address >= 0) {
                            Symbols.Symbol sym = Symbols.findSymbol(address, getLoadedSymbols());
                            if(sym!=null) {
                                ProfilerWindow.addProfiler(Debugger.this, prfFile, sym.getLabel(), Integer.toHexString(address + line.getSize()));
                            } else {
                                ProfilerWindow.addProfiler(Debugger.this, prfFile, Integer.toHexString(address), Integer.toHexString(address + line.getSize()));
                            }
                        }
                    }
                }
            });
        table.getActionMap().put("traceFromLine",
            new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int a = getSelectedAddress();
                    if (a >= 0) {
                        Symbols.Symbol sym = Symbols.findSymbol(a, getLoadedSymbols());
                        if(sym!=null) {
                            TracerWindow.startTracing(Debugger.this, systemDebugger, sym.getLabel());
                        } else {
                            // The tracer gets "$"-prefixed hex when no symbol covers the address.
                            TracerWindow.startTracing(Debugger.this, systemDebugger, "$"+Integer.toHexString(a));
                        }
                    }
                }
            });

        table.getTableHeader().setEnabled(false);
        table.setShowGrid(false);
        return table;
    }

}
