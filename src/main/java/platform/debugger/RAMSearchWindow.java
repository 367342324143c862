/*
 * Provides a dialog that narrows a list of RAM addresses by comparing each address's current
 * reading against one of four targets: its previous reading, a typed constant, another address's
 * reading or its change count. A single static instance is created by open, refreshed from outside
 * by update or updateModel, and torn down by close, which saves its bounds for the next
 * construction. Each search filters the shared entries list in place after pushing a copy onto the
 * undo stack; undo and redo swap whole lists between the two stacks. The table model reads the
 * entries field directly, so every change to it is followed by a table notification and an
 * entry-count refresh. Nested icon classes draw the six comparison operator buttons.
 */
package platform.debugger;

import common.ComponentWrapper;
import common.MenuItem;
import common.ScreenUtilities;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import platform.Emulicious;

public class RAMSearchWindow extends JDialog {
    
    /**
     * The only live instance; null until open constructs it and again after close, and every
     * static method checks it before use.
     */
    private static RAMSearchWindow window;
    private final Debugger debugger;
    /**
     * Candidate addresses that passed every search so far; undo and redo replace the whole list,
     * not its contents.
     */
    private ArrayList<RAMSearchEntry> entries = new ArrayList<>();
    private JTable table;
    private DefaultTableModel tableModel;

    private final JLabel entriesLabel = new JLabel();
    /**
     * Index order matters: getCompareTo returns the selected position and isConstraintSatisfied
     * switches on it, with 0 the old value, 1 a constant, 2 another address and 3 the change
     * count.
     */
    private final JRadioButton[] compareTo = new JRadioButton[]{new JRadioButton("Old Value", true), new JRadioButton("Constant:"), new JRadioButton("Other RAM Value:"), new JRadioButton("Number of Changes:")};
    /**
     * Slot 0 stays null because the old-value option has no input; the other slots hold
     * hexadecimal text.
     */
    private final JTextField[] compareToValues = new JTextField[compareTo.length];
    
    /**
     * Positions 0 to 5 map to ==, !=, <, <=, >, >= in isConstraintSatisfied, so reordering these
     * buttons changes the comparisons.
     */
    private final JToggleButton[] comparisonOperator = new JToggleButton[]{
        new JToggleButton(new EqualsIcon(true), true),
        new JToggleButton(new NotEqualsIcon(true)),
        new JToggleButton(new LessThanIcon(true)),
        new JToggleButton(new LessThanOrEqualsIcon(true)),
        new JToggleButton(new GreaterThanIcon(true)),
        new JToggleButton(new GreaterThanOrEqualsIcon(true))
    };
    private final JCheckBox autoSearch = new JCheckBox("Search automatically");
    /**
     * Byte count passed to the debugger for each reading; changing it affects later reads only,
     * and stored values keep their earlier width.
     */
    private final JComboBox<Integer> size = new JComboBox<>(new Integer[]{1,2,4});
    /**
     * Index 0 leaves readings as returned; any higher index makes getValue sign-extend 1 and 2
     * byte readings.
     */
    private final JComboBox<String> type = new JComboBox<>(new String[]{"Unsigned", "Signed"});

    /**
     * The head of each list is the most recent state; push and pop work at the head, while
     * pushToUndoStack trims from the tail.
     */
    private final LinkedList<java.util.ArrayList<RAMSearchEntry>> undoStack = new LinkedList<>();
    private final LinkedList<java.util.ArrayList<RAMSearchEntry>> redoStack = new LinkedList<>();
    
    private RAMSearchWindow(Debugger debugger) {
        super();
        
        setTitle(Emulicious.TITLE + " - RAM Search");
        setIconImages(debugger.getIconImages());
        this.debugger = debugger;
        
        // Runs before the table is built, so tableModel is still null and clear skips the table
        // notification.
        clear();

        entriesLabel.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
        add(entriesLabel, BorderLayout.NORTH);
        add(createRAMSearchTable(), BorderLayout.WEST);
        
        // Options
        JPanel optionsPanel = new JPanel(new BorderLayout());
        add(optionsPanel, BorderLayout.EAST);

        JPanel topOptionsPanel = new JPanel(new GridLayout(2, 2));
        optionsPanel.add(topOptionsPanel, BorderLayout.NORTH);
        topOptionsPanel.add(new JLabel("Size"));
        topOptionsPanel.add(new JLabel("Type"));
        topOptionsPanel.add(size);
        topOptionsPanel.add(type);
        
        JPanel optionsComparePanel = new JPanel(new BorderLayout());
        optionsPanel.add(optionsComparePanel, BorderLayout.SOUTH);
        
        JPanel compareTypeOptionsPanel = new JPanel(new GridLayout(compareTo.length, 2));
        optionsComparePanel.add(compareTypeOptionsPanel, BorderLayout.NORTH);
        compareTypeOptionsPanel.setBorder(BorderFactory.createTitledBorder("Compare To/By"));
        ButtonGroup compareToGroup = new ButtonGroup();
        for(JRadioButton radio : compareTo) {
            compareToGroup.add(radio);
        }
        // Each grid row pairs a radio button with its input field, or with an empty label for the
        // first option so the two-column grid stays aligned.
        for(int x = 0; x < compareTo.length; x++) {
            compareTypeOptionsPanel.add(compareTo[x]);
            if(x == 0){
                compareTypeOptionsPanel.add(new JLabel());
            }
            else {
                compareTypeOptionsPanel.add(compareToValues[x] = new JTextField(8));
                compareToValues[x].setEnabled(false);
            }
            // Copied to a final local so the listener knows which option it belongs to when it
            // fires.
            final int X = x;
            compareTo[x].addActionListener(new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Starts at 1 because slot 0 has no text field; only the field beside the
                    // chosen option stays editable, and choosing Old Value disables them all.
                    for(int y = 1; y < compareToValues.length; y++) {
                        compareToValues[y].setEnabled(y == X);
                    }
                }
            });
        }
        
        JPanel comparisonOperatorOptionsPanel = new JPanel(new BorderLayout());
        optionsComparePanel.add(comparisonOperatorOptionsPanel, BorderLayout.SOUTH);
        
        JPanel compareOptionsPanel = new JPanel(new GridLayout(compareTo.length, 2));
        comparisonOperatorOptionsPanel.add(compareOptionsPanel, BorderLayout.NORTH);
        compareOptionsPanel.setBorder(BorderFactory.createTitledBorder("Comparison Operator"));
        // Replaces the layout set just above so the six operator buttons sit in three rows of two.
        compareOptionsPanel.setLayout(new GridLayout(comparisonOperator.length / 2, 2));
        ButtonGroup comparisonOperatorButtonGroup = new ButtonGroup();
        for(JToggleButton j : comparisonOperator) {
            comparisonOperatorButtonGroup.add(j);
            compareOptionsPanel.add(j);
        }
        
        JPanel bottomOptionsPanel = new JPanel(new GridLayout(2, 2));
        comparisonOperatorOptionsPanel.add(bottomOptionsPanel, BorderLayout.SOUTH);
        {
            JButton resetButton = new JButton("Reset");
            resetButton.addActionListener(new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Saves a copy before clear empties the live list, so a reset can be undone.
                    pushToUndoStack();
                    clear();
                }
            });
            bottomOptionsPanel.add(ComponentWrapper.wrapComponent(resetButton));
            
            JButton clearChangesButton = new JButton("Clear Change Counts");
            clearChangesButton.addActionListener(new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Change counts are zeroed in place and no undo state is recorded.
                    for(RAMSearchEntry r : entries) {
                        r.resetChanges();
                    }
                    // The model reads entries directly, so the table only shows new counts after
                    // this notification.
                    tableModel.fireTableDataChanged();
                }
            });
            bottomOptionsPanel.add(ComponentWrapper.wrapComponent(clearChangesButton));
            
            JButton search = new JButton("Search");
            search.addActionListener(new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent e) {
                    search();
                }
            });
            bottomOptionsPanel.add(ComponentWrapper.wrapComponent(search));
            bottomOptionsPanel.add(ComponentWrapper.wrapComponent(autoSearch));
        }
        
        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);
        menuBar.add(makeMenuEdit());
        
        debugger.installRunActions(getRootPane());
        
        // window is assigned only after this constructor returns, so on a first open this
        // condition holds and saved bounds are restored.
        if(window == null || !window.isVisible()){
            try {
                // Keys are the simple class name plus a suffix, the same keys close writes; a
                // NumberFormatException here falls back to centring on the debugger window.
                int x = Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X");
                int y = Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y");
                setLocation(x, y);
            }
            catch(NumberFormatException q){
                setLocationRelativeTo(debugger);
            }
            try {
                // Same fallback for size: pack uses the preferred size when no usable width and
                // height are stored.
                int w = Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width");
                int h = Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height");
                setSize(w, h);
            }
            catch(NumberFormatException q){
                pack();
            }
        }
        
        // Recentres when getScreenAt finds no screen at the restored position, so the dialog
        // cannot open off every display.
        if(ScreenUtilities.getScreenAt(getX(), getY()) == null){
            setLocationRelativeTo(debugger);
        }
    }
    
    private JMenu makeMenuEdit() {
        JMenu menuEdit = new JMenu("Edit");
        menuEdit.setMnemonic('e');
        
        MenuItem menuItemUndo = new MenuItem("Undo", 'u');
        menuEdit.add(menuItemUndo);
        menuItemUndo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                undo();
            }
        });
        // Uses the platform menu modifier, so Ctrl+Z on most systems and Command+Z on macOS.
        menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        
        MenuItem menuItemRedo = new MenuItem("Redo", 'r');
        menuEdit.add(menuItemRedo);
        menuItemRedo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                redo();
            }
        });
        menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        
        menuEdit.addMenuListener(new javax.swing.event.MenuListener(){
            @Override
            public void menuSelected(MenuEvent e) {
                // Enabled state reflects the stacks only while the menu is open; undo and redo
                // return early on an empty stack, so the shortcuts do nothing there.
                menuItemUndo.setEnabled(canUndo());
                menuItemRedo.setEnabled(canRedo());
            }

            @Override
            public void menuDeselected(MenuEvent e) {
                // Re-enable so the accelerators keep working while the menu is closed
                menuItemUndo.setEnabled(true);
                menuItemRedo.setEnabled(true);
            }

            @Override
            public void menuCanceled(MenuEvent e) {
                
            }
        });
        
        return menuEdit;
    }
    
    private void clear() {
        // Empties the current list object in place, so any copy for undo must be taken before this
        // call, as the Reset handler does.
        entries.clear();
        
        // One entry per address from 0 to getRAMlength minus one, each read at the selected size
        // and type, with old value equal to current value and no changes.
        for(int x = 0; x < debugger.getRAMlength(); x++){
            entries.add(new RAMSearchEntry(x, getValue(x)));
        }
        
        if(tableModel != null){
            tableModel.fireTableDataChanged();
        }
        
        updateEntriesLabel();
    }

    private void updateEntriesLabel() {
        entriesLabel.setText(entries.size() + " addresses");
    }

    private JScrollPane createRAMSearchTable() {
        // Overrides getValueAt and getRowCount so the model stores no rows itself and always
        // reflects the entries field, including after undo swaps in another list.
        final DefaultTableModel model = tableModel = new DefaultTableModel(
                    new Object[]{"Address", "Value", "Old Value", "Changes"}, 0
        ){
            @Override
            public boolean isCellEditable(int row, int column){
                return false;
            }

            @Override
            public Object getValueAt(int row, int column){
                RAMSearchEntry entry = entries.get(row);

                switch(column){
                    case 0:
                        // Formatting of the address is left to the debugger.
                        return debugger.ramAddressToString(entry.getAddress());
                    case 1:
                        return entry.getValue();
                    case 2:
                        return entry.getOldValue();
                    case 3:
                        return entry.getChanges();
                    default:
                        return null;
                }
            }

            @Override
            public int getRowCount(){
                return entries.size();
            }
        };

        final JTable table = this.table = new JTable();
        table.setFont(new Font("Monospaced", table.getFont().getStyle(), table.getFont().getSize()));
        table.setModel(model);
        
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Checked on both press and release because platforms differ on which event is the
                // popup trigger; the row under the pointer is selected first so the Watch item
                // acts on it.
                if (e.isPopupTrigger()) {
                    int row = table.rowAtPoint(e.getPoint());
                    table.getSelectionModel().setSelectionInterval(row, row);
                    showPopupMenu(e.getPoint());
                }
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    int row = table.rowAtPoint(e.getPoint());
                    table.getSelectionModel().setSelectionInterval(row, row);
                    showPopupMenu(e.getPoint());
                }
            }
        });
        // Delete and Backspace share one action name in the table's focused input map.
        table.getInputMap().put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_DELETE, 0), "delete");
        table.getInputMap().put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_BACK_SPACE, 0), "delete");
        
        table.getActionMap().put("delete", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Removes entries at the selected row one at a time, firing a row deletion for
                // each; these removals record no undo state.
                while(table.getSelectedRow() >= 0 && table.getSelectedRow() < table.getRowCount() - 1){
                    entries.remove(table.getSelectedRow());
                    ((DefaultTableModel)model).fireTableRowsDeleted(
                        table.getSelectedRow(), table.getSelectedRow());
                }
                updateEntriesLabel();
            }
        });
        
        // Row height is the preferred height of the renderer showing "0", so rows fit the
        // monospaced font set above.
        table.setRowHeight(table.getCellRenderer(0, 1).getTableCellRendererComponent(table, "0", false, false, 0, 0).getPreferredSize().height);

        // A column has no header renderer of its own unless one is set, so the header's shared
        // renderer then measures every column.
        TableCellRenderer headerRenderer = table.getColumnModel().getColumn(0).getHeaderRenderer();
        if(headerRenderer == null){
            headerRenderer = table.getTableHeader().getDefaultRenderer();
        }

        // Size columns
        int width;
        {
            // The address column is pinned to exactly its header width.
            TableColumn column = table.getColumnModel().getColumn(0);
            Object value = column.getHeaderValue();
            width = headerRenderer
                .getTableCellRendererComponent(table, value, false, false, -1, 0)
                .getPreferredSize().width;

            column.setMinWidth(width);
            column.setMaxWidth(width);
        }
        {
            // width starts as the address header width and grows to the widest of headers 1 to 3;
            // header widths 50, 40, 70 and 60 give 70 plus intercell spacing as the minimum for
            // columns 1 to 3.
            TableColumn column = table.getColumnModel().getColumn(1);
            Object value = column.getHeaderValue();
            int columnWidth = headerRenderer
                .getTableCellRendererComponent(table, value, false, false, -1, 1)
                .getPreferredSize().width;
            if(columnWidth > width){
                width = columnWidth;
            }
            
            column = table.getColumnModel().getColumn(2);
            value = column.getHeaderValue();
            columnWidth = headerRenderer
                .getTableCellRendererComponent(table, value, false, false, -1, 2)
                .getPreferredSize().width;
            if(columnWidth > width){
                width = columnWidth;
            }
            column = table.getColumnModel().getColumn(3);
            value = column.getHeaderValue();
            columnWidth = headerRenderer
                .getTableCellRendererComponent(table, value, false, false, -1, 3)
                .getPreferredSize().width;
            if(columnWidth > width){
                width = columnWidth;
            }
            
            width += table.getIntercellSpacing().width;
            
            // Preferred width is the rendered width of Integer.MAX_VALUE, ten digits, shared by
            // the three value columns.
            int prefWidth = headerRenderer.getTableCellRendererComponent(table, Integer.MAX_VALUE, false, false, 0, 1)
                .getPreferredSize().width;
            
            column = table.getColumnModel().getColumn(1);
            column.setMinWidth(width);
            column.setPreferredWidth(prefWidth);
            
            column = table.getColumnModel().getColumn(2);
            column.setMinWidth(width);
            column.setPreferredWidth(prefWidth);
            
            column = table.getColumnModel().getColumn(3);
            column.setMinWidth(width);
            column.setPreferredWidth(prefWidth);
        }
        
        return new JScrollPane(table);
    }

    private void showPopupMenu(Point point) {
        // Fields are copied into final locals for the anonymous listener below.
        final Debugger debugger = this.debugger;
        final JTable table = this.table;
        final ArrayList<RAMSearchEntry> entries = this.entries;

        JPopupMenu popupMenu = new JPopupMenu();

        MenuItem watch = new MenuItem("Watch");
        watch.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Uses the current selection, set when the popup opened; a negative row means
                // nothing is selected.
                int row = table.getSelectedRow();
                if(row >= 0){
                    RAMSearchEntry entry = entries.get(row);
            
                    // Opens a watch on a read of the selected entry's CPU address, as shown in the row.
                    RAMWatchWindow.open(debugger,
                        debugger.asExpression(0xC000 | entry.getAddress())
                            .wrapInRead(), false);
                }
            }
        });
        popupMenu.add(watch);
        
        popupMenu.show(table, point.x, point.y);
    }
    
    private boolean canUndo() {
        return !undoStack.isEmpty();
    }
    
    /** Restores the previous entries from the undo stack, keeping the current
    ones on the redo stack. */
    private synchronized void undo(){
        if(!canUndo()){
            return;
        }
        
        // The live list goes onto redo without copying, and the popped list becomes the live one.
        redoStack.push(entries);
        entries = undoStack.pop();
        
        updateEntriesLabel();
        tableModel.fireTableDataChanged();
    }
    
    private boolean canRedo() {
        return !redoStack.isEmpty();
    }
    
    private synchronized void redo(){
        if(!canRedo()){
            return;
        }
        // Mirror of undo: the live list moves to the undo stack and the redo head becomes live.
        undoStack.push(entries);
        entries = redoStack.pop();

        updateEntriesLabel();
        tableModel.fireTableDataChanged();
    }

    /**
     * Saves a copy of the current entries for undo and drops the redo history,
     * discarding the oldest state once the undo stack grows too large.
     */
    private void pushToUndoStack() {
        // A new action makes the redo history unreachable, so it is dropped.
        redoStack.clear();
        // The copy holds the same entry objects, so restoring it brings back which addresses were
        // present, while each entry's value, old value and change count keep following later
        // updates.
        undoStack.push(new ArrayList<>(entries));
        // Checked after pushing, so the stack holds at most 19 states: the push that reaches 20
        // removes the oldest at the tail.
        if(undoStack.size() >= 20) {
            undoStack.removeLast();
        }
    }

    private synchronized void search() {
        try {
            // Undo point is taken before filtering so the pre-search list can be restored.
            pushToUndoStack();
            Iterator<RAMSearchEntry> iterator = entries.iterator();
            while(iterator.hasNext()) {
                RAMSearchEntry entry = iterator.next();
                
                // Read before the constraint check; an entry that passes gets this reading as its
                // new baseline for the next Old Value comparison.
                int value = getValue(entry.getAddress());
                
                if(isConstraintSatisfied(entry)) {
                    entry.setOldValue(value);
                }
                else {
                    // Removing through the iterator keeps the traversal valid while the live list
                    // shrinks.
                    iterator.remove();
                }
                
            }
            updateEntriesLabel();
            tableModel.fireTableDataChanged();
        }
        catch(Exception ex){
            
        }
    }

    private int getValue(int address){
        // The selected Integer is the byte count passed to the debugger.
        int i = debugger.getRAMvalue(address, (Integer)size.getSelectedItem());
        // Signed mode truncates and sign-extends: with size 1 a raw 0xFF becomes -1, with size 2 a
        // raw 0x8000 becomes -32768; size 4 needs no cast because the int already carries the sign
        // bit.
        if(type.getSelectedIndex() > 0){
            switch((Integer)size.getSelectedItem()) {
                case 1:
                    i = (byte) i;
                    break;
                case 2:
                    i = (short) i;
                    break;
            }

        }

        return i;
    }

    private boolean isConstraintSatisfied(RAMSearchEntry entry){
        // Refreshes the entry first, which may raise its change count, so the Number of Changes
        // comparison includes this reading.
        entry.updateValue();
        // Stays -1 when no compare option is selected, and then the current value is compared
        // against -1.
        int i = -1;
        try {
            int entryValue;
            switch(getCompareTo()){
                case 0:
                    entryValue = entry.getValue();
                    i = entry.getOldValue();
                    break;
                case 1:
                    entryValue = entry.getValue();
                    // Typed text is parsed as hexadecimal, so "1F" compares against 31.
                    i = Integer.parseInt(compareToValues[1].getText(), 16);
                    break;
                case 2:
                    entryValue = entry.getValue();
                    // Text names another address in hexadecimal; its reading uses the same size
                    // and type as the entries.
                    i = getValue(Integer.parseInt(compareToValues[2].getText(), 16));
                    break;
                case 3:
                    entryValue = entry.getChanges();
                    // The change target is hexadecimal too, so "10" means sixteen changes.
                    i = Integer.parseInt(compareToValues[3].getText(), 16);
                    break;
                default:
                    entryValue = entry.getValue();
            }
            // The result is entryValue compared to i; with Less Than, a current value of 3 against
            // an old value of 5 keeps the entry.
            switch(getComparisonOperator()) {
                case 0:
                    if(entryValue == i) {
                        return true;
                    }
                    return false;
                case 1:
                    if(entryValue != i) {
                        return true;
                    }
                    return false;
                case 2:
                    if(entryValue < i) {
                        return true;
                    }
                    return false;
                case 3:
                    if(entryValue <= i) {
                        return true;
                    }
                    return false;
                case 4:
                    if(entryValue > i) {
                        return true;
                    }
                    return false;
                case 5:
                    if(entryValue >= i) {
                        return true;
                    }
                    return false;
            }
        }
        catch(Exception ex) {
            // Empty or unparsable input keeps the entry rather than removing it, as does an
            // unselected operator reaching the final return.
            return true;
        }
        return true;
    }

    private int getCompareTo() {
        // Returns the index of the first selected radio button, or -1 when none is selected.
        for(int x = 0; x < compareTo.length; x++) {
            if(compareTo[x].isSelected()) {
                return x;
            }
        }
        return -1;
    }
    
    private int getComparisonOperator() {
        for(int x = 0; x < comparisonOperator.length; x++) {
            if(comparisonOperator[x].isSelected()) {
                return x;
            }
        }
        return -1;
    }

    /**
     * Refreshes readings and change counts without filtering; the table is only repainted, not
     * told that its data changed.
     */
    public synchronized void updateValues() {
        for(RAMSearchEntry entry : entries) {
            entry.updateValue();
        }
        table.repaint();
    }

    /**
     * Does nothing before the window exists; with automatic search ticked, each call filters the
     * list and adds an undo state, otherwise it only refreshes values.
     */
    public static void update(){
        if(window != null){
            if(window.autoSearch.isSelected()) {
                window.search();
            }
            else {
                window.updateValues();
            }
        }
    }

    /**
     * The first call always shows the new window; keepHidden only keeps an existing hidden window
     * from being shown.
     */
    public static void open(Debugger debugger, boolean keepHidden){
        if(window == null){
            window = new RAMSearchWindow(debugger);
            window.setVisible(true);
        }
        else if(!keepHidden){
            window.setVisible(true);
        }
    }

    /**
     * Rebuilds the entry list from the current RAM size without recording an undo state, leaving
     * earlier undo states in place.
     */
    public static void updateModel(){
        if(window != null){
            window.clear();
        }
    }

    public static void close(){
        if(window != null){
            // Saves visibility, position and size under the keys the constructor reads back.
            Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() +
                "Open", window.isVisible() + "");
            Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() +
                "X", window.getX() + "");
            Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() +
                "Y", window.getY() + "");
            Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() +
                "Width", window.getWidth() + "");
            Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() +
                "Height", window.getHeight() + "");
            window.dispose();
            // Clearing the field makes the next open build a fresh window, so entries and undo
            // history are lost.
            window = null;
        }
    }
// ---------------------------------------------------------------------------
    private final class RAMSearchEntry {
        private final int address;
        /**
         * value is the latest reading, oldValue the baseline set at creation and after each passed
         * search, and changes the count of readings that differed from the one before.
         */
        private int value;
        private int oldValue;
        private int changes;

        public RAMSearchEntry(int address, int value){
            this.address = address;
            this.value = value;
            this.oldValue = value;
        }

        public void setOldValue(int oldValue) {
            this.oldValue = oldValue;
        }

        public void updateValue(){
            // Reads through the outer window, so the current size and type settings apply to every
            // refresh.
            int newValue = RAMSearchWindow.this.getValue(getAddress());
            // Counts differing readings, not distinct values: starting at 5, readings 5, 7, 7, 3
            // give two changes.
            if(newValue != value){
                changes++;
            }
            value = newValue;
        }

        public void resetChanges(){
            changes = 0;
        }

        public int getAddress(){
            return address;
        }

        public int getValue(){
            return value;
        }

        public int getOldValue() {
            return oldValue;
        }

        public int getChanges(){
            return changes;
        }
    }
    
// ---------------------------------------------------------------------------
    public static final class EqualsIcon implements Icon {
        /**
         * enabled chooses between the host component's foreground and gray; every button in this
         * window passes true.
         */
        private boolean enabled;
        
        public EqualsIcon(boolean enabled) {
            this.enabled = enabled;
        }
        
        @Override
        public void paintIcon(Component c, java.awt.Graphics g, int x0, int y0) {
            if(enabled) {
                g.setColor(c.getForeground());
            }
            else {
                g.setColor(Color.GRAY);
            }
            // Two 12 by 3 bars six pixels apart form the equals sign.
            g.fillRect(x0 + 2, y0 + 4, 12, 3);
            g.fillRect(x0 + 2, y0 + 10, 12, 3);
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
        
    }
    
    public static final class NotEqualsIcon implements Icon {
        private boolean enabled;
        
        public NotEqualsIcon(boolean enabled) {
            this.enabled = enabled;
        }
        
        @Override
        public void paintIcon(Component c, java.awt.Graphics g, int x0, int y0) {
            if(enabled) {
                g.setColor(c.getForeground());
            }
            else {
                g.setColor(Color.GRAY);
            }
            g.fillRect(x0 + 2, y0 + 4, 12, 3);
            g.fillRect(x0 + 2, y0 + 10, 12, 3);
            ((Graphics2D)g).setStroke(new BasicStroke(3.0f));
            // The slash is drawn with a 3 pixel stroke across both bars, from near top left to
            // near bottom right.
            g.drawLine(x0 + 6, y0 + 2, x0 + 10, y0 + 14);
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
        
    }
    
    public static final class LessThanIcon implements Icon {
        private boolean enabled;
        
        public LessThanIcon(boolean enabled) {
            this.enabled = enabled;
        }
        
        @Override
        public void paintIcon(Component c, java.awt.Graphics g, int x0, int y0) {
            if(enabled) {
                g.setColor(c.getForeground());
            }
            else {
                g.setColor(Color.GRAY);
            }

            // Antialiasing and a 3 pixel stroke are set on the given Graphics; both lines meet at
            // the left point.
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(3.0f));
            g.drawLine(x0 + 3, y0 + 8, x0 + 12, y0 + 4);
            g.drawLine(x0 + 3, y0 + 8, x0 + 12, y0 + 12);
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
        
    }
    
    public static final class LessThanOrEqualsIcon implements Icon {
        private boolean enabled;
        
        public LessThanOrEqualsIcon(boolean enabled) {
            this.enabled = enabled;
        }
        
        @Override
        public void paintIcon(Component c, java.awt.Graphics g, int x0, int y0) {
            if(enabled) {
                g.setColor(c.getForeground());
            }
            else {
                g.setColor(Color.GRAY);
            }

            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(3.0f));
            
            // The chevron is shifted up to leave room for the bar drawn beneath it.
            g.drawLine(x0 + 3, y0 + 6, x0 + 12, y0 + 3);
            g.drawLine(x0 + 3, y0 + 6, x0 + 12, y0 + 9);
            g.fillRect(x0 + 2, y0 + 12, 12, 3);
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
        
    }
    
    public static final class GreaterThanIcon implements Icon {
        private boolean enabled;
        
        public GreaterThanIcon(boolean enabled) {
            this.enabled = enabled;
        }
        
        @Override
        public void paintIcon(Component c, java.awt.Graphics g, int x0, int y0) {
            if(enabled) {
                g.setColor(c.getForeground());
            }
            else {
                g.setColor(Color.GRAY);
            }
            
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(3.0f));

            // Mirror of LessThanIcon, with both lines meeting at the right point.
            g.drawLine(x0 + 3, y0 + 4, x0 + 12, y0 + 8);
            g.drawLine(x0 + 3, y0 + 12, x0 + 12, y0 + 8);
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
        
    }
    
    public static final class GreaterThanOrEqualsIcon implements Icon {
        private boolean enabled;
        
        public GreaterThanOrEqualsIcon(boolean enabled) {
            this.enabled = enabled;
        }
        
        @Override
        public void paintIcon(Component c, java.awt.Graphics g, int x0, int y0) {
            if(enabled) {
                g.setColor(c.getForeground());
            }
            else {
                g.setColor(Color.GRAY);
            }

            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(3.0f));
            
            // Raised chevron pointing right, with the same bottom bar as LessThanOrEqualsIcon.
            g.drawLine(x0 + 3, y0 + 3, x0 + 12, y0 + 6);
            g.drawLine(x0 + 3, y0 + 9, x0 + 12, y0 + 6);
            g.fillRect(x0 + 2, y0 + 12, 12, 3);
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
        
    }
}
