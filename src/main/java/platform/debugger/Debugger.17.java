package platform.debugger;
import common.KeySettings;
import common.MenuItem;
import common.Properties;
import disassembler.SectionProvider;
import disassembler.Symbols;
import disassembler.Z80Disassembler;
import highlighting.Highlighter;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;

import patching.IPS;

import platform.AnonymousLabelRejector;
import platform.LabelProvider;
import platform.LabelProviderUtilities;
import system.RamRomMap;
import util.map.HashIntBiMap;
import util.map.IntBiMap;
import util.queue.CyclicIntBuffer;

public class Debugger extends JDialog implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener {

    static final String[] HEX_STRINGS_WORD = new String[0x10000];
    static final String[] HEX_STRINGS_BYTE = new String[0x100];
    /**
     * One cached colour per trace index, 0 to 97.
     */
    static final Color[] COLORS_TRACE = new Color[97 + 1];
    private SystemDebugger systemDebugger;
    private IntBiMap tableRAMrows = new HashIntBiMap();
    private boolean determineSections = true;

    private int[] memory;

    private List<Z80Disassembler.SourceLine> lines = DISASSEMBLING;
    private SectionProvider sectionProvider;
    private util.map.Map<String> portNames;
    private util.map.HashMap<List<String>> labels = new util.map.HashMap<>();
    private boolean highlighting;
    private Highlighter highlighter;
    private File sourceFile;

    private final Properties properties;
    private final KeySettings keySettings;

    // highlighting
    private int address = -2;

    /**
     * The single open debugger that the static hooks act on. It is null when none is open, and
     * every hook checks for that.
     */
    static Debugger debugger;

    /**
     * Memory is only changed while the emulation is suspended. A running system is paused for the
     * update and resumed afterwards, while one that was already suspended stays suspended.
     */
    public static void patchApplied(IPS ips) {
        if (debugger != null) {
            if (debugger.systemDebugger.isSuspended()) {
                debugger.memoryUpdated(ips.getAffectedLocations());
            } else {
                debugger.systemDebugger.suspend();
                debugger.memoryUpdated(ips.getAffectedLocations());
                debugger.systemDebugger.resume(null);
            }
        }
    }

    private void memoryUpdated(final int[] addresses) {
        // Without a readable source file the listing comes from the disassembly and is patched in
        // place. With a source file, the update is left to the assembly reread timer.
        if (sourceFile == null || !sourceFile.exists()) {
            // Capture the view position before the rows are rebuilt, so it can be restored once
            // the row layout changes.
            final int visibleAddress = getVisibleAddress();
            final int selectedAddress = getSelectedAddress();

            final RamRomMap map = systemDebugger.getRamRomMap();

            boolean updated = false;
            for (int address : addresses) {
                try {
                    if (Z80Disassembler.updateLines(lines, memory, map, address,
                            getLoadedSymbols(), portNames, sectionProvider)) {
                        updated = true;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    updated = true;
                }
            }
            if (updated) {
                updateRows(lines);
                updateOutline(determineSections);
                // This must run after updateRows, because the selection and scroll position are
                // looked up against the new rows.
                setSelectedAddress(selectedAddress, false, false);
                scrollToVisible(visibleAddress);
                repaint();
            }
            // The plotter is refreshed after every patch on this path, even when no line changed.
            PlotterWindow.update();
        } else {
            updateReadAssemblyTimer.restart();
        }
    }

    /**
     * Little endian: the low byte is at address and the high byte at address + 1. For example,
     * 0x34 then 0x12 reads as 0x1234. Address + 1 must be inside memory, and entries are combined
     * without masking.
     */
    private final int READ_WORD(int address) {
        return ((memory[address + 1] << 8) | memory[address]);
    }

    public static LabelProvider getLabelProvider() {
        return labelProvider;
    }

    public static LabelProvider getLabelProviderRAM() {
        return labelProviderRAM;
    }

    public static LabelProvider getLabelProviderSRAM() {
        return labelProviderSRAM;
    }

    private static final LabelProvider labelProviderSRAM = new LabelProvider() {

        @Override
        public boolean hasLabel(int address) {
            return Z80Disassembler.hasSRAMlabel(address);
        }

        @Override
        public List<String> getLabels(int address) {
            return Arrays.asList(getSramLabel(address));
        }

    };

    int getLabelAddress(String label) {
        // The first symbol registered under the name wins. If there is none, the memory scan below
        // finds the lowest address carrying the label, and -1 means it was not found anywhere.
        List<Symbols.Symbol> symbols = getSymbols().get(label);
        Symbols.Symbol symbol = symbols != null ? symbols.get(0) : null;
        if (symbol != null) {
            return getSymbolAddress(symbol);
        }
        for (int i = 0; i < memory.length; i++) {
            List<String> labels = labelProvider.getLabels(i);
            if (labels != null) {
                for (String l : labels) {
                    if (label.equals(l)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    int getSymbolAddress(Symbols.Symbol symbol) {
        // RAM addresses are never banked, so they are returned as they are.
        if (systemDebugger.isRAMaddress(symbol.getAddress())) {
            return symbol.getAddress();
        }
        // A bank 0 symbol keeps its plain address only when the label provider has that same label
        // there. Otherwise it falls through to the bank arithmetic below.
        if (symbol.getBank() == 0) {
            List<String> labels = labelProvider.getLabels(symbol.getAddress());
            if (labels != null) {
                for (String label : labels) {
                    if (symbol.getLabel().equals(label)) {
                        return symbol.getAddress();
                    }
                }
            }
        }
        // A negative bank means the address is used unchanged.
        if (symbol.getBank() < 0) {
            return symbol.getAddress();
        }
        // Banked symbols map to a flat offset of 0x4000-byte banks, using only the low 14 bits of
        // the address. For example, bank 2 with address 0x4123 gives 0x8000 + 0x0123 = 0x8123.
        return symbol.getBank() * 0x4000 + (symbol.getAddress() & 0x3FFF);
    }

    /**
     * Anonymous labels are rejected, so only named labels across all of memory are listed.
     */
    List<String> getAllLabels() {
        return LabelProviderUtilities.getAllLabels(getLabelProvider(), memory.length,
                AnonymousLabelRejector.getInstance());
    }

    String romAddressToString(int address) {
        // When the offsets setting is on, the raw offset is shown instead of the system's own
        // address form.
        if (Boolean.parseBoolean(properties.getProperty("DebuggerDisplayOffsets"))) {
            return String.format(getAddressFormat(), address);
        } else {
            return systemDebugger.romAddressToString(address);
        }
    }

    String ramAddressToString(int address) {
        return systemDebugger.ramAddressToString(address);
    }

    /**
     * Priority order: breakpoints and watchpoints, then the current line, then the execution
     * trace, then coverage. Null means no highlight.
     */
    private Color getHightlightingColor(int address, boolean ramAddress) {
        // breakpoints/watchpoints
        if (ramAddress && getRAMbreakpoint(address) != null) {
            return Color.GREEN;
        }
        if (!ramAddress) {
            Breakpoint breakpoint = getROMbreakpoint(address);
            // A watchpoint shows green and a breakpoint red. The check order matters if Watchpoint
            // is a kind of Breakpoint.
            if (breakpoint instanceof Watchpoint) {
                return Color.GREEN;
            } else if (breakpoint != null) {
                return Color.RED;
            }
        }

        // The current line is highlighted only in ROM. The initial value of -2 matches no address.
        if (!ramAddress && address == this.address) {
            if (highlighting && highlighter != null) {
                return highlighter.getCurrentLineBackground();
            } else {
                return Color.CYAN;
            }
        }

        // The trace is only coloured while the system is suspended and the setting is on.
        // parseBoolean treats a missing property as false.
        if (!ramAddress && systemDebugger.isSuspended() && Boolean.parseBoolean(properties.getProperty("DebuggerHighlightTrace"))) {
            CyclicIntBuffer trace = getTrace();
            int pos = trace.indexOf(address);
            int size = trace.size();
            if (pos >= 0) {
                // Scales the trace position onto the 98 cached colours, 0 to 97. For example, with
                // 50 entries, position 0 maps to 0 and position 49 maps to 49 * 97 / 49 = 97.
                int index = pos * (COLORS_TRACE.length - 1) / (size - 1);
                return getColorTrace(index);
            }
        }

        if (Boolean.parseBoolean(properties.getProperty("DebuggerShowCoverage"))) {
            return getCoverageColor(address, ramAddress);
        }

        return null;
    }

    static Color getColorTrace(int index) {
        Color color = COLORS_TRACE[index];
        if (color != null) {
            return color;
        } else {
            // Cyan whose alpha falls by one per index, from 0x80 at index 0 to 0x1F at index 97
            // (0x8000FFFF - 0x61000000 = 0x1F00FFFF). Since index stays below 0x80, the
            // subtraction only touches the alpha byte.
            COLORS_TRACE[index] = new Color(0x8000FFFF - (index << 24), true);
            return COLORS_TRACE[index];
        }
    }

    /**
     * Results are filled lazily and kept for reuse. The value is masked first, so 0x12345 yields
     * "2345" and negative values wrap.
     */
    static String getHexStringWord(int value) {
        value &= 0xFFFF;
        String hexString = HEX_STRINGS_WORD[value];
        if (hexString != null) {
            return hexString;
        } else {
            HEX_STRINGS_WORD[value] = String.format("%04X", value);
            return HEX_STRINGS_WORD[value];
        }
    }

    static String getHexStringByte(int value) {
        value &= 0xFF;
        String hexString = HEX_STRINGS_BYTE[value];
        if (hexString != null) {
            return hexString;
        } else {
            // The byte form is the last two digits of the word form. For example, 0x0A gives
            // "000A" and then "0A".
            HEX_STRINGS_BYTE[value] = getHexStringWord(value).substring(2);
            return HEX_STRINGS_BYTE[value];
        }
    }

    /**
     * The static colour lookups return null, meaning no highlight, while no debugger is open.
     */
    public static Color getBackgroundROM(int address) {
        if (debugger == null) {
            return null;
        }
        return debugger.getHightlightingColor(address, false);
    }

    public static Color getBackgroundRAM(int address) {
        if (debugger == null) {
            return null;
        }
        return debugger.getHightlightingColor(address, true);
    }

    public static Color getBackgroundVRAM(int address) {
        if (debugger == null) {
            return null;
        }
        Breakpoint breakpoint = debugger.getVRAMbreakpoint(address);
        return breakpoint != null ? Color.GREEN : null;
    }

    public static Color getBackgroundSRAM(int address) {
        if (debugger == null) {
            return null;
        }
        Breakpoint breakpoint = debugger.getSRAMbreakpoint(address);
        return breakpoint != null ? Color.GREEN : null;
    }

    public static Color getBackgroundAdditionalMemoryModel(String model, int address) {
        if (debugger == null) {
            return null;
        }
        Breakpoint breakpoint = debugger.getMemoryLocationBreakpoint(model, address);
        return breakpoint != null ? Color.GREEN : null;
    }

    private JPopupMenu getPopupMenuROM(int start, int end) {
        // The menu actions capture this array, so Plot works on the memory as it was when the menu
        // was built.
        final int[] memory = this.memory;

        JPopupMenu menuPopup = new JPopupMenu();
        // A negative start gives an empty menu.
        if (start >= 0) {
            // An address with no decoded instruction is treated as data, so it offers plotting and
            // a watchpoint instead of a breakpoint.
            if (getInstruction(start) == null) {
                MenuItem menuItem = new MenuItem("Plot Selected Data");
                menuPopup.add(menuItem);
                menuItem.setAction(new AbstractAction(menuItem.getText()) {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        PlotterWindow.open(Debugger.this, memory, start, end, false);
                    }
                });
                menuPopup.addSeparator();
                menuItem = new MenuItem("Toggle Watchpoint");
                menuPopup.add(menuItem);
                menuItem.setAction(new AbstractAction(menuItem.getText()) {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        // The range length is inclusive of both ends. For example, start 0x100 and
                        // end 0x103 give 4.
                        toggleROMbreakpoint(start, end - start + 1);
                    }
                });
                menuItem.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
            } else {
                MenuItem menuItem = new MenuItem("Toggle Breakpoint");
                menuPopup.add(menuItem);
                menuItem.setAction(new AbstractAction(menuItem.getText()) {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        toggleROMbreakpoint(start, end - start + 1);
                    }
                });
                menuItem.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
                // The breakpoint at start is read once here. The enable toggle and the properties
                // item both act on this object, and they are disabled when it is null.
                Breakpoint breakpoint = getROMbreakpoint(start);
                menuItem = new MenuItem((breakpoint != null && breakpoint.isEnabled() ? "Disable" : "Enable") + " Breakpoint");
                menuPopup.add(menuItem);
                menuItem.setAction(new AbstractAction(menuItem.getText()) {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        // This guard repeats the disabled state of the item, so a stray action
                        // does nothing.
                        if (breakpoint == null) {
                            return;
                        }
                        breakpoint.setEnabled(!breakpoint.isEnabled());
                        repaintRuler();
                        BreakpointWindow.update();
                    }
                });
                menuItem.setEnabled(breakpoint != null);
                menuItem = new MenuItem("Breakpoint Properties...");
                menuPopup.add(menuItem);
                menuItem.setAction(new AbstractAction(menuItem.getText()) {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        openBreakpointWindow();
                        BreakpointWindow.selectBreakpoint(breakpoint);
                    }
                });
                menuItem.setEnabled(breakpoint != null);
            }
            menuPopup.addSeparator();
            MenuItem menuItem = new MenuItem("Select in Debugger");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    setSelectedAddress(start);
                }
            });
        }
        return menuPopup;
    }

    private JPopupMenu getPopupMenuRAM(int start, int end) {
        JPopupMenu menuPopup = new JPopupMenu();
        if (start >= 0) {
            MenuItem menuItem = new MenuItem("Toggle Watchpoint");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    toggleRAMbreakpoint(start, end - start + 1);
                }
            });
            menuItem.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
            Breakpoint breakpoint = getRAMbreakpoint(start);
            menuItem = new MenuItem((breakpoint != null && breakpoint.isEnabled() ? "Disable" : "Enable") + " Watchpoint");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    if (breakpoint == null) {
                        return;
                    }
                    breakpoint.setEnabled(!breakpoint.isEnabled());
                    repaintRuler();
                    BreakpointWindow.update();
                }
            });
            menuItem.setEnabled(breakpoint != null);
            menuItem = new MenuItem("Watchpoint Properties...");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    openBreakpointWindow();
                    BreakpointWindow.selectBreakpoint(breakpoint);
                }
            });
            menuItem.setEnabled(breakpoint != null);
            menuPopup.addSeparator();
            menuItem = new MenuItem("Watch");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    if (start < 0) {
                        RAMWatchWindow.open(Debugger.this, asExpression(getSelectedRamAddress()).wrapInRead(), false);
                    } else {
                        // ORs 0xC000 into the offset. For example, 0x0123 becomes 0xC123.
                        RAMWatchWindow.open(Debugger.this, asExpression(0xC000 | start).wrapInRead(), false);
                    }
                }
            });
            menuItem.setAccelerator(keySettings.getKeyStroke("Watch"));
            menuPopup.addSeparator();
            menuItem = new MenuItem("Select in Debugger");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    setSelectedRAMaddress(start);
                }
            });
            // Selection only works for a labelled RAM address that already has a row in the RAM
            // table.
            menuItem.setEnabled(labelProviderRAM.hasLabel(start) && tableRAMrows.containsKey(start));
        }
        return menuPopup;
    }

    private JPopupMenu getPopupMenuVRAM(int start, int end) {
        JPopupMenu menuPopup = new JPopupMenu();
        if (start >= 0) {
            MenuItem menuItem = new MenuItem("Toggle Watchpoint");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    toggleVRAMbreakpoint(start, end - start + 1);
                }
            });
            menuItem.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
            Breakpoint breakpoint = getVRAMbreakpoint(start);
            menuItem = new MenuItem((breakpoint != null && breakpoint.isEnabled() ? "Disable" : "Enable") + " Watchpoint");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    if (breakpoint == null) {
                        return;
                    }
                    breakpoint.setEnabled(!breakpoint.isEnabled());
                    repaintRuler();
                    BreakpointWindow.update();
                }
            });
            menuItem.setEnabled(breakpoint != null);
            menuItem = new MenuItem("Watchpoint Properties...");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    openBreakpointWindow();
                    BreakpointWindow.selectBreakpoint(breakpoint);
                }
            });
            menuItem.setEnabled(breakpoint != null);
        }
        return menuPopup;
    }

    private JPopupMenu getPopupMenuSRAM(int start, int end) {
        JPopupMenu menuPopup = new JPopupMenu();
        if (start >= 0) {
            MenuItem menuItem = new MenuItem("Toggle Watchpoint");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    toggleSRAMbreakpoint(start, end - start + 1);
                }
            });
            menuItem.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
            Breakpoint breakpoint = getSRAMbreakpoint(start);
            menuItem = new MenuItem((breakpoint != null && breakpoint.isEnabled() ? "Disable" : "Enable") + " Watchpoint");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    if (breakpoint == null) {
                        return;
                    }
                    breakpoint.setEnabled(!breakpoint.isEnabled());
                    repaintRuler();
                    BreakpointWindow.update();
                }
            });
            menuItem.setEnabled(breakpoint != null);
            menuItem = new MenuItem("Watchpoint Properties...");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    openBreakpointWindow();
                    BreakpointWindow.selectBreakpoint(breakpoint);
                }
            });
            menuItem.setEnabled(breakpoint != null);
        }
        return menuPopup;
    }

    private JPopupMenu getPopupMenuMemoryLocation(String model, int start, int end) {
        JPopupMenu menuPopup = new JPopupMenu();
        if (start >= 0) {
            MenuItem menuItem = new MenuItem("Toggle Watchpoint");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    toggleMemoryLocationBreakpoint(model, start, end - start + 1);
                }
            });
            menuItem.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
            Breakpoint breakpoint = getMemoryLocationBreakpoint(model, start);
            menuItem = new MenuItem((breakpoint != null && breakpoint.isEnabled() ? "Disable" : "Enable") + " Watchpoint");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    if (breakpoint == null) {
                        return;
                    }
                    breakpoint.setEnabled(!breakpoint.isEnabled());
                    repaintRuler();
                    BreakpointWindow.update();
                }
            });
            menuItem.setEnabled(breakpoint != null);
            menuItem = new MenuItem("Watchpoint Properties...");
            menuPopup.add(menuItem);
            menuItem.setAction(new AbstractAction(menuItem.getText()) {

                @Override
                public void actionPerformed(ActionEvent event) {
                    openBreakpointWindow();
                    BreakpointWindow.selectBreakpoint(breakpoint);
                }
            });
            menuItem.setEnabled(breakpoint != null);
        }
        return menuPopup;
    }

    /**
     * Does nothing while no debugger is open.
     */
    public static void updateKeys() {
        if (debugger != null) {
            debugger.doUpdateKeys();
        }
    }

}
