package platform.debugger;
import common.MenuItem;
import common.Properties;
import disassembler.Z80Disassembler;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class Debugger extends JDialog implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener {
    private final MenuItem menuItemAdvanceFrame = new MenuItem("Advance Frame", 102);
    private final MenuItem menuItemJumpToLine = new MenuItem("Jump To Line", 106);
    private final MenuItem menuItemRedo = new MenuItem("Redo");
    private final MenuItem menuItemResume = new MenuItem("Resume", 101);
    private final MenuItem menuItemRunToLine = new MenuItem("Run To Line", 108);
    private final JCheckBoxMenuItem menuItemSuspendOnOpen = new JCheckBoxMenuItem("Suspend On Open");
    private final JCheckBoxMenuItem menuItemBringToTopUponSuspend = new JCheckBoxMenuItem("Bring To Top Upon Suspend");

    /**
     * Builds the Run menu. Each item's action is bound here, and the listener adjusts enabled
     * state and labels as the menu opens and closes.
     */
    private JMenu makeMenuRun() {
        // These values are copied into locals so the anonymous listeners below read them directly.
        Properties properties = this.properties;
        JTable table = this.table;
        JMenu menu = new JMenu("Run");
        menu.setMnemonic('r');
        menu.add(this.menuItemResume);
        // setAction replaces the item's label with the action's name, so the name is taken from
        // the current label to keep it.
        this.menuItemResume.setAction(new AbstractAction(this.menuItemResume.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                Debugger.this.systemDebugger.resume("Resume");
            }
        });
        menu.add(this.menuItemSuspend);
        this.menuItemSuspend.setAction(new AbstractAction(this.menuItemSuspend.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                Debugger.this.suspend();
            }
        });
        menu.add(this.menuItemStepInto);
        this.menuItemStepInto.setAction(new AbstractAction(this.menuItemStepInto.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                Debugger.this.systemDebugger.stepInto();
            }
        });
        menu.add(this.menuItemStepOver);
        this.menuItemStepOver.setAction(new AbstractAction(this.menuItemStepOver.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                Debugger.this.systemDebugger.stepOver();
            }
        });
        menu.add(this.menuItemStepReturn);
        this.menuItemStepReturn.setAction(new AbstractAction(this.menuItemStepReturn.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                Debugger.this.systemDebugger.stepReturn();
            }
        });
        menu.add(this.menuItemAdvanceFrame);
        this.menuItemAdvanceFrame.setAction(new AbstractAction(this.menuItemAdvanceFrame.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                Debugger.this.systemDebugger.advanceFrame();
            }
        });
        menu.add(this.menuItemRunToLine);
        this.menuItemRunToLine.setAction(new AbstractAction(this.menuItemRunToLine.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                // A negative address means the selected row has no usable address, so the action
                // does nothing.
                int selectedAddress = Debugger.this.getSelectedAddress();
                if (selectedAddress >= 0) {
                    Debugger.this.systemDebugger.runToAddress(selectedAddress);
                }
            }
        });
        menu.add(this.menuItemSuspendOnOpen);
        this.menuItemSuspendOnOpen.setAction(new AbstractAction(this.menuItemSuspendOnOpen.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                // The key is stored only while the option is on and is deleted when it is off, so
                // the properties never hold "false" for it.
                if (Debugger.this.menuItemSuspendOnOpen.isSelected()) {
                    properties.setProperty("DebuggerSuspendOnOpen", Boolean.toString(Debugger.this.menuItemSuspendOnOpen.isSelected()));
                    return;
                }
                properties.remove("DebuggerSuspendOnOpen");
            }
        });
        menu.add(this.menuItemBringToTopUponSuspend);
        this.menuItemBringToTopUponSuspend.setAction(new AbstractAction(this.menuItemBringToTopUponSuspend.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                if (Debugger.this.menuItemBringToTopUponSuspend.isSelected()) {
                    properties.setProperty("DebuggerBringToTopUponSuspend", Boolean.toString(Debugger.this.menuItemBringToTopUponSuspend.isSelected()));
                    return;
                }
                properties.remove("DebuggerBringToTopUponSuspend");
            }
        });
        menu.addSeparator();
        menu.add(this.menuItemUndo);
        this.menuItemUndo.setAction(new AbstractAction(this.menuItemUndo.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                Debugger.this.systemDebugger.undo();
            }
        });
        menu.add(this.menuItemRedo);
        this.menuItemRedo.setAction(new AbstractAction(this.menuItemRedo.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                Debugger.this.systemDebugger.redo();
            }
        });
        menu.addSeparator();
        menu.add(this.menuItemJumpToLine);
        this.menuItemJumpToLine.setAction(new AbstractAction(this.menuItemJumpToLine.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                // A negative address means the selected row has no usable address. Without this
                // check, setAddress and getSlot would receive it.
                int selectedAddress = Debugger.this.getSelectedAddress();
                if (selectedAddress >= 0) {
                    // Dividing by 16384 gives the 16 KB page the address falls in, e.g. 40000 /
                    // 16384 = 2, and that page number is passed to getSlot.
                    Debugger.this.systemDebugger.setAddress(selectedAddress, Z80Disassembler.getSlot(selectedAddress / 16384));
                    Debugger.this.update();
                }
            }
        });
        menu.addSeparator();
        menu.add(this.menuItemToggleBreakpoint);
        this.menuItemToggleBreakpoint.setAction(new AbstractAction(this.menuItemToggleBreakpoint.getText()) {
            public void actionPerformed(ActionEvent actionEvent) {
                // The selected row may be -1; the enabled state set in menuSelected comes from
                // canToggleBreakpoint for that same row.
                Debugger.this.toggleBreakpoint(table.getSelectedRow());
            }
        });
        menu.addMenuListener(new MenuListener() {
            public void menuCanceled(MenuEvent menuEvent) {
            }

            // Closing the menu re-enables every item so none stays disabled because of the state
            // when it was last opened. The state checks in menuSelected apply only while the menu
            // is showing.
            public void menuDeselected(MenuEvent menuEvent) {
                Debugger.this.menuItemResume.setEnabled(true);
                Debugger.this.menuItemSuspend.setEnabled(true);
                Debugger.this.menuItemStepInto.setEnabled(true);
                Debugger.this.menuItemStepOver.setEnabled(true);
                Debugger.this.menuItemStepReturn.setEnabled(true);
                Debugger.this.menuItemAdvanceFrame.setEnabled(true);
                Debugger.this.menuItemRunToLine.setEnabled(true);
                Debugger.this.menuItemUndo.setEnabled(true);
                Debugger.this.menuItemRedo.setEnabled(true);
                Debugger.this.menuItemJumpToLine.setEnabled(true);
                Debugger.this.menuItemToggleBreakpoint.setEnabled(true);
            }

            public void menuSelected(MenuEvent menuEvent) {
                // Enablement is recomputed from the live debugger state each time the menu opens,
                // because suspension can change while the menu is closed.
                Debugger.this.menuItemResume.setEnabled(Debugger.this.systemDebugger.isSuspended());
                Debugger.this.menuItemSuspend.setEnabled(!Debugger.this.systemDebugger.isSuspended());
                Debugger.this.menuItemStepInto.setEnabled(Debugger.this.systemDebugger.isSuspended());
                Debugger.this.menuItemStepOver.setEnabled(Debugger.this.systemDebugger.isSuspended());
                Debugger.this.menuItemStepReturn.setEnabled(Debugger.this.systemDebugger.isSuspended());
                Debugger.this.menuItemAdvanceFrame.setEnabled(Debugger.this.systemDebugger.isSuspended());
                Debugger.this.menuItemRunToLine.setEnabled(Debugger.this.systemDebugger.isSuspended() && Debugger.this.getSelectedAddress() >= 0);
                // The check boxes are reloaded from the properties on every opening. A removed
                // property reads as null, which parseBoolean turns into false, so "absent" and
                // "false" look the same here.
                Debugger.this.menuItemSuspendOnOpen.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerSuspendOnOpen")));
                Debugger.this.menuItemBringToTopUponSuspend.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerBringToTopUponSuspend")));
                Debugger.this.menuItemUndo.setEnabled(Debugger.this.systemDebugger.canUndo());
                // setAction took its name from the label at build time, so the undo and redo
                // labels are replaced here each opening to describe the current undo and redo
                // entries.
                Debugger.this.menuItemUndo.setText(Debugger.this.systemDebugger.getUndoText());
                Debugger.this.menuItemRedo.setEnabled(Debugger.this.systemDebugger.canRedo());
                Debugger.this.menuItemRedo.setText(Debugger.this.systemDebugger.getRedoText());
                Debugger.this.menuItemJumpToLine.setEnabled(Debugger.this.systemDebugger.isSuspended() && Debugger.this.getSelectedAddress() >= 0);
                Debugger.this.menuItemToggleBreakpoint.setEnabled(Debugger.this.canToggleBreakpoint(table.getSelectedRow()));
                // With no row selected, getSelectedRow returns -1, so the cast to SourceLine is
                // skipped and the label stays as it was set on the last opening.
                if (table.getSelectedRow() >= 0) {
                    // Lines without an executable instruction take a watchpoint instead of a breakpoint
                    Z80Disassembler.SourceLine sourceLine = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow(), 1);
                    if (sourceLine.getAddress() < 0 || sourceLine.getInstruction() == null) {
                        Debugger.this.menuItemToggleBreakpoint.setText("Toggle Watchpoint");
                    } else {
                        Debugger.this.menuItemToggleBreakpoint.setText("Toggle Breakpoint");
                    }
                }
            }
        });
        return menu;
    }

    private final JTable table;
    private SystemDebugger systemDebugger;
    private final MenuItem menuItemStepInto = new MenuItem("Step Into", 105);
    private final MenuItem menuItemStepOver = new MenuItem("Step Over", 111);
    private final MenuItem menuItemStepReturn = new MenuItem("Step Return", 114);
    private final MenuItem menuItemToggleBreakpoint = new MenuItem("Toggle Breakpoint", 98);
    private final MenuItem menuItemUndo = new MenuItem("Undo");
    private final MenuItem menuItemSuspend = new MenuItem("Suspend", 115);
    private final Properties properties;
}
