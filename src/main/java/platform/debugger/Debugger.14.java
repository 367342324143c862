package platform.debugger;

import assembler.Z80Instruction;
import disassembler.Z80Disassembler.SourceLine;
import highlighting.Highlighter;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

@SuppressWarnings("serial")
public class Debugger extends JDialog implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener {
    // Disassembly table
    private final JTable table;

    // Registers table
    private JTable registers;

    // Flags checkboxes
    private JCheckBox flags[];
    private final JPanel flagsPanel = new JPanel();

    private SystemDebugger systemDebugger;

    private int[] tableRows;

    private boolean highlighting_2;
    private Highlighter highlighter;

    private int selectedWordStart = -1;

    private String getWordAt(Point location) {
        int row = table.rowAtPoint(location);
        Rectangle r = table.getCellRect(row, 1, true);
        // The pixel offset is turned into a character column using the width of 'A'. This only
        // works with a monospaced font.
        int col = (location.x - r.x) / table.getFontMetrics(table.getFont()).charWidth('A');
        return getWordAt(row, col);
    }

    private String getWordAt(int row, int col) {
        int[] range = getWordBoundariesAt(row, col);
        if (range == null)
            return null;
        // Tabs are expanded to four spaces so columns match the rendered text. Text after ';' is
        // dropped, so words inside a comment are never returned.
        String statement = ((SourceLine) table.getModel().getValueAt(row, 1)).toString().replace("\t", "    ");
        if (statement.indexOf(';') >= 0)
            statement = statement.substring(0, statement.indexOf(';'));
        return statement.substring(range[0], range[1]);
    }

    private int getAddressAt(Point location) {
        int row = table.rowAtPoint(location);
        SourceLine sourceLine = (SourceLine) table.getValueAt(row, 1);
        Rectangle r = table.getCellRect(row, 1, true);
        int xPos = location.x - r.x;
        if (xPos < 0)
            return -1;
        String statement = sourceLine.toString();
        if (statement.indexOf(';') >= 0)
            statement = statement.substring(0, statement.indexOf(';'));
        statement = statement.trim();
        int col = xPos / table.getFontMetrics(table.getFont()).charWidth('A');
        if (col >= statement.length())
            return -1;
        int dataSize = getDataSize(sourceLine);
        String partialArguments = sourceLine.toString().trim().substring(0, col);
        // The first space separates the mnemonic from the arguments, so the argument index is the
        // number of spaces before the column minus one. In "db 1 2 3" with the column on "3",
        // there are three spaces, so the index is 2 and the result is address + 2 * dataSize.
        int argumentIndex = partialArguments.length() - partialArguments.replace(" ", "").length() - 1;
        if (argumentIndex < 0)
            return -1;
        return sourceLine.getAddress() + argumentIndex * dataSize;
    }

    private boolean scrollSelectedWordToVisible() {
        if (!isWordSelected())
            return scrollRowToVisible(table.getSelectedRow());
        int charWidth = table.getFontMetrics(table.getFont()).charWidth('A');
        int hpos = selectedWordStart * charWidth;
        Rectangle r = table.getCellRect(table.getSelectedRow(), 1, true);
        r.x += hpos;
        Rectangle currentVisible = table.getVisibleRect();
        // The target is half the viewport wide and high and centered on the word, so the word ends
        // up near the middle of the view. The method returns true only if the view actually moved.
        r.width = currentVisible.width / 2;
        r.x -= r.width / 2;
        r.height = currentVisible.height / 2;
        r.y -= r.height / 2;
        table.scrollRectToVisible(r);
        if ((table.getVisibleRect().x != currentVisible.x) || (table.getVisibleRect().y != currentVisible.y))
            return true;
        else
            return false;
    }

    private int getVisibleAddress() {
        Rectangle visibleRect = table.getVisibleRect();
        int fromRow = table.rowAtPoint(new Point(visibleRect.x, visibleRect.y));
        int toRow = table.rowAtPoint(new Point(visibleRect.x, visibleRect.y + visibleRect.height));
        int centerRow = table.rowAtPoint(new Point(visibleRect.x, visibleRect.y + visibleRect.height / 2));
        // Searches outward from the center row for the nearest line with an address. Rows with a
        // negative address are skipped, and -1 is returned if no visible row has one.
        for (int i = 0; i < (toRow - fromRow + 1) / 2; i++) {
            SourceLine sourceLine = (SourceLine) table.getValueAt(centerRow - i, 1);
            if (sourceLine.getAddress() >= 0)
                return sourceLine.getAddress();
            sourceLine = (SourceLine) table.getValueAt(centerRow + i, 1);
            if (sourceLine.getAddress() >= 0)
                return sourceLine.getAddress();
        }
        return -1;
    }

    boolean scrollToVisible(int address) {
        if (address < 0 || address >= tableRows.length)
            return false;
        int row = tableRows[address];
        SourceLine sourceLine = (SourceLine) table.getValueAt(row, 1);
        if (sourceLine.getInstruction() != null || sourceLine.getAddress() < 0)
            return scrollRowToVisible(row);
        String statement = sourceLine.toString();
        int dataSize = getDataSize(sourceLine);
        int pos = statement.indexOf(' ') + 1;
        if (dataSize > 0) {
            // For a data line, the caret skips one argument per dataSize bytes past the line's
            // address. A line at 0x100 with dataSize 2 and address 0x104 skips two arguments
            // beyond the first.
            int count = (address - sourceLine.getAddress()) / dataSize;
            while (count > 0 && pos >= 0) {
                pos = statement.indexOf(' ', pos) + 1;
                count--;
            }
        }
        int charWidth = table.getFontMetrics(table.getFont()).charWidth('A');
        int hpos = pos * charWidth;
        Rectangle r = table.getCellRect(row, 1, true);
        r.x += hpos;
        Rectangle currentVisible = table.getVisibleRect();
        r.width = currentVisible.width / 2;
        r.x -= r.width / 2;
        r.height = currentVisible.height / 2;
        r.y -= r.height / 2;
        table.scrollRectToVisible(r);
        if ((table.getVisibleRect().x != currentVisible.x) || (table.getVisibleRect().y != currentVisible.y))
            return true;
        else
            return false;
    }

    private boolean scrollRowToVisible(int row) {
        Rectangle r = table.getCellRect(row, 0, true);
        Rectangle currentVisible = table.getVisibleRect();
        // The x position is pinned to 0, so this also scrolls fully left. The result reports
        // vertical movement only.
        r.x = 0;
        r.width = currentVisible.width;
        r.height = currentVisible.height / 2;
        r.y -= r.height / 2;
        table.scrollRectToVisible(r);
        if (table.getVisibleRect().y != currentVisible.y)
            return true;
        else
            return false;
    }

    private boolean updateFlags() {
        boolean change = false;
        for (int i = 0; i < flags.length; i++) {
            // Only differing checkboxes are updated. The result tells whether any flag changed.
            if (flags[i].isSelected() != systemDebugger.isFlagSet(i)) {
                change = true;
                flags[i].setSelected(systemDebugger.isFlagSet(i));
            }
        }
        return change;
    }

    private void updateFlagsPanel() {
        final String[] flagNames = systemDebugger.getFlagNames();
        final JCheckBox[] flags = new JCheckBox[flagNames.length];
        this.flags = flags;
        flagsPanel.removeAll();
        flagsPanel.setLayout(new GridLayout(flagNames.length, 1));
        // The highest-index flag is added first, so it appears at the top of the panel. Each
        // action reads the local array, not the field, so listeners from an earlier rebuild keep
        // their own checkboxes.
        for (int i = flagNames.length - 1; i >= 0; i--) {
            final int flag = i;
            flags[i] = new JCheckBox(flagNames[i], systemDebugger.isFlagSet(flag));
            flags[i].setMargin(new Insets(0, 0, 0, 0));
            flags[i].setBorder(BorderFactory.createEmptyBorder());
            flags[i].setAction(new AbstractAction(flagNames[i]) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    systemDebugger.setFlagSet(flag, flags[flag].isSelected());
                }
            });
            flagsPanel.add(flags[i]);
        }
    }

    private JTable createRegistersTable() {
        registers = new JTable() {
            @Override
            public boolean editCellAt(int row, int column, EventObject e) {
                int keyCode = KeyEvent.VK_UNDEFINED;
                if (e instanceof KeyEvent) {
                    keyCode = ((KeyEvent) e).getKeyCode();
                    // F5 to F9 never start editing a register cell.
                    if (keyCode == KeyEvent.VK_F5 || keyCode == KeyEvent.VK_F6 ||
                            keyCode == KeyEvent.VK_F7 || keyCode == KeyEvent.VK_F8 ||
                            keyCode == KeyEvent.VK_F9)
                        return false;
                }
                return super.editCellAt(row, column, e);
            }
        };
        registers.setFont(new Font(Font.MONOSPACED, table.getFont().getStyle(), table.getFont().getSize()));
        registers.setShowGrid(false);
        registers.setTableHeader(null);
        registers.setRowSelectionAllowed(false);
        registers.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        return registers;
    }

    private void updateRegistersTable() {
        final RegisterTableModel model = new RegisterTableModel();
        registers.setModel(model);
        // Row height is taken from the renderer's preferred height for cell (0, 0). The model must
        // therefore have at least one row.
        int rowHeight = registers.getCellRenderer(0, 0).getTableCellRendererComponent(registers, registers.getValueAt(0, 0), false, false, 0, 0).getPreferredSize().height;
        registers.setRowHeight(rowHeight);
        registers.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (c instanceof JComponent) {
                    JComponent jc = (JComponent) c;
                    // Indices at or past the regular register count are additional registers.
                    // Their descriptions become HTML tooltips, with line breaks and non-breaking
                    // spaces keeping the layout.
                    int additionalRegisterIndex = model.getRegisterIndex(row, column) - model.getNumberOfRegularRegisters();
                    if (additionalRegisterIndex >= 0) {
                        String description = systemDebugger.getAdditionalRegisterDescription(additionalRegisterIndex);
                        jc.setToolTipText(description != null ? "<html>" + description.replace("\n", "<br />").replace(" ", "&nbsp;") + "</html>" : null);
                    } else
                        jc.setToolTipText(null);
                }
                return c;
            }
        });
        Vector<String> registerNames = new Vector<>();
        int i = 0;
        for (String name : systemDebugger.getRegisterNames())
            if (!systemDebugger.isAdditionalRegister(i++))
                registerNames.add(name);
        // Additional names are read until a null. Empty names are skipped without ending the list.
        for (i = 0; systemDebugger.getAdditionalRegisterName(i) != null; i++)
            if (!systemDebugger.getAdditionalRegisterName(i).isEmpty())
                registerNames.add(systemDebugger.getAdditionalRegisterName(i));
        // One combo editor is shared by columns 0 and 2.
        final DefaultCellEditor editor = new DefaultCellEditor(new JComboBox<>(registerNames));
        registers.getColumnModel().getColumn(0).setCellEditor(editor);
        ((DefaultCellEditor) registers.getDefaultEditor(Object.class)).setClickCountToStart(1);
        registers.getColumnModel().getColumn(2).setCellEditor(editor);
        ((DefaultCellEditor) registers.getDefaultEditor(Object.class)).setClickCountToStart(1);
    }

    private JList<Object> createStackList(final JTable table) {
        final JList<Object> stack = new JList<>();
        stack.setFont(new Font(Font.MONOSPACED, table.getFont().getStyle(), table.getFont().getSize()));
        // Use highlight colors for selected cells in the stack
        stack.setCellRenderer(new DefaultListCellRenderer() {
            // Both borders take the list foreground at the time the renderer is created.
            final Border stackFrameBottomLine = BorderFactory.createMatteBorder(0, 0, 1, 0, stack.getForeground());
            final Border stackFrameTopLine = BorderFactory.createMatteBorder(1, 0, 0, 0, stack.getForeground());

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // The stack is empty when SP points one past its last byte.
                boolean stackEmpty = systemDebugger.getSP() == systemDebugger.getStackStart() + systemDebugger.getStackLength();
                // The top-of-stack row is (stackLength - 1 - (SP - stackStart)) masked with
                // stackLength - 1, then halved, because each row holds two bytes. With length 256
                // and SP at stackStart + 250, that is 5 & 255 = 5, so row 2. The mask wraps
                // correctly only when the stack length is a power of two.
                if (!stackEmpty && index == (systemDebugger.getStackLength() - 1 - (systemDebugger.getSP() - systemDebugger.getStackStart()) & systemDebugger.getStackLength() - 1) / 2) {
                    if (highlighting_2 && highlighter != null) {
                        comp.setForeground(isSelected ? highlighter.getSelectionForeground() : highlighter.getCurrentLineForeground());
                        comp.setBackground(isSelected ? highlighter.getSelectionBackground() : highlighter.getCurrentLineBackground());
                    } else {
                        comp.setForeground(isSelected ? stack.getSelectionForeground() : stack.getForeground());
                        comp.setBackground(isSelected ? stack.getSelectionBackground() : Color.CYAN);
                    }
                    if (comp instanceof JLabel)
                        ((JLabel) comp).setBorder(stackFrameBottomLine);
                } else {
                    if (highlighting_2 && highlighter != null) {
                        comp.setForeground(isSelected ? highlighter.getSelectionForeground() : stack.getForeground());
                        comp.setBackground(isSelected ? highlighter.getSelectionBackground() : stack.getBackground());
                    } else {
                        comp.setForeground(isSelected ? stack.getSelectionForeground() : stack.getForeground());
                        comp.setBackground(isSelected ? stack.getSelectionBackground() : stack.getBackground());
                    }
                    if (comp instanceof JLabel) {
                        JLabel label = (JLabel) comp;
                        // Maps a list row to its stack address. The last row sits at stackStart,
                        // and SP & 1 keeps the words aligned to SP's parity. With 128 rows, row
                        // 127 gives stackStart + (SP & 1), and row 0 gives stackStart + 254 + (SP
                        // & 1).
                        int stackEntry = systemDebugger.getStackStart() + 2 * (stack.getModel().getSize() - index - 1) + (systemDebugger.getSP() & 1);
                        if (systemDebugger.getStackSource(stackEntry) >= 0) {
                            // Mark the start of a labeled stack entry with a top border
                            if (getStackLabel(stackEntry) != null)
                                label.setBorder(stackFrameTopLine);
                            else
                                label.setBorder(null);
                        } else if (stackEmpty || index != 0) {
                            label.setBorder(null);
                        } else
                            label.setBorder(BorderFactory.createMatteBorder(3, 0, 0, 0, Color.CYAN));
                    }
                }
                // A tooltip is shown only when the text is wider than the list.
                if (comp instanceof JComponent && comp.getPreferredSize().width > stack.getWidth())
                    ((JComponent) comp).setToolTipText(value.toString());
                else
                    ((JComponent) comp).setToolTipText(null);
                return comp;
            }
        });
        // Double-clicking a return address or labeled stack entry selects the source line before the stored address
        stack.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only even click counts act, so a triple click does nothing and a quadruple click
                // acts like a double click.
                if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() <= 0 || (e.getClickCount() & 1) != 0)
                    return;
                int stackEntry = systemDebugger.getStackStart() + 2 * (stack.getModel().getSize() - stack.getSelectedIndex() - 1) + (systemDebugger.getSP() & 1);
                int instructionAddress = systemDebugger.getStackSource(stackEntry);
                if (instructionAddress < 0)
                    return;
                // This starts one past the last register index, so it matches no register. Then
                // only a labeled entry can trigger a jump.
                int registerIndex = systemDebugger.getRegisterNames().length;
                // Address 0 skips decoding, so only a labeled entry can jump.
                if (instructionAddress > 0) {
                    Z80Instruction i = getInstruction(instructionAddress);
                    // Masking with 0xCF matches the four Z80 PUSH opcodes 0xC5, 0xD5, 0xE5 and
                    // 0xF5. Bits 4 and 5 pick the pair as 0 to 3, and 2 is replaced by the
                    // prefix-derived index: 0xDD gives 4, 0xFD gives 5, and no prefix keeps 2.
                    if (i != null && (i.getOpCode() & 0xCF) == 0xC5) {
                        int defaultRegisterIndex = i.getPrefix() != 0 ? i.getPrefix() >> 5 & 5 : 2;
                        registerIndex = i.getOpCode() >> 4 & 3;
                        if (registerIndex == 2)
                            registerIndex = defaultRegisterIndex;
                    } else if (i != null && i.getOpCode() == 0xE3) {
                        registerIndex = 2;
                        if (i.getPrefix() > 0)
                            registerIndex = i.getPrefix() >> 5 & 5;
                    } else if (i != null && i.isCall()) {
                        registerIndex = systemDebugger.indexOfPC();
                    }
                }
                if (registerIndex == systemDebugger.indexOfPC() || getStackLabel(stackEntry) != null) {
                    // Stack words are little-endian, with the high byte at stackEntry + 1.
                    // Subtracting one from the return address lands inside the instruction that
                    // pushed it, so that instruction's line is selected.
                    int returnAddress = systemDebugger.mapToRomAddress(systemDebugger.getByte(stackEntry + 1) << 8 | systemDebugger.getByte(stackEntry));
                    setSelectedAddress(getSourceLine(returnAddress - 1).getAddress());
                }
            }
        });
        // Remove the shortcut-modified Left and Right key bindings from the list
        Object[] actionKeyStrokes = stack.getActionMap().getParent().keys();
        for (Object key : actionKeyStrokes) {
            Action action = stack.getActionMap().getParent().get(key);
            if (action.equals(stack.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()))) ||
                    action.equals(stack.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()))))
                stack.getActionMap().getParent().remove(key);
        }
        return stack;
    }
}
