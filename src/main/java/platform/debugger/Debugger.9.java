package platform.debugger;
import assembler.Z80Instruction;
import disassembler.Symbols;
import disassembler.Z80Disassembler;

import expressions.ConcatenatedExpression;
import expressions.ParseException;
import expressions.UnknownVariableException;
import expressions.VariableProvider;
import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import platform.Emulicious;
import util.map.HashIntBiMap;
import util.map.HashIntMap;
import util.map.IntBiMap;
import util.map.IntMap;

public class Debugger extends JDialog implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener {

    static Debugger debugger;
    private SystemDebugger systemDebugger;
    private final JTable table;
    private int[] tableRows;
    
    private IntBiMap tableRAMrows = new HashIntBiMap();
    private IntBiMap tableSRAMrows = new HashIntBiMap();

    private final JLabel ruler;
    private List<Z80Disassembler.SourceLine> lines = DISASSEMBLING;
    private Map<String, List<Symbols.Symbol>> symbols = new HashMap<>();
    private util.map.Map<String> portNames;

    private boolean disableBringToTopUponSuspend = false;

    private static boolean forceLoadSources;

    /**
     * Adds a ROM breakpoint.
     *
     * @param start breakpoint start address
     * @param end breakpoint end address
     * @return new breakpoint
     */
    Breakpoint addROMbreakpoint(int start, int end) {
        // Returns null without adding anything when the address is not covered by a source line.
        Z80Disassembler.SourceLine l = getSourceLine(start);
        if (l == null) {
            return null;
        }

        Breakpoint b;
        // An explicit end is inclusive, so start == end gives a one-byte breakpoint.
        if (end >= 0) {
            b = systemDebugger.addROMbreakpoint(start, end - start + 1);
        } else if (l.getInstruction() == null) {
            b = systemDebugger.addROMbreakpoint(start, l.getSize() - (start - l.getAddress()));
        } else {
            // An instruction line always gets the whole instruction, wherever inside it start
            // points.
            b = systemDebugger.addROMbreakpoint(l.getAddress(), l.getSize());
        }
        repaintRuler();
        BreakpointWindow.update();
        return b;
    }

    /**
     * Adds a video RAM breakpoint.
     *
     * @param start breakpoint start address
     * @param end breakpoint end address
     * @return new breakpoint
     */
    Breakpoint addVRAMbreakpoint(int start, int end) {
        // End is inclusive here and in the other add methods: the length is end - start + 1.
        Breakpoint b = systemDebugger.addVRAMbreakpoint(start, end - start + 1);
        BreakpointWindow.update();
        return b;
    }

    /**
     * Adds a static RAM breakpoint.
     *
     * @param start breakpoint start address
     * @param end breakpoint end address
     * @return new breakpoint
     */
    Breakpoint addSRAMbreakpoint(int start, int end) {
        Breakpoint b = systemDebugger.addSRAMbreakpoint(start, end - start + 1);
        BreakpointWindow.update();
        return b;
    }

    /**
     * Adds a port breakpoint.
     *
     * @param start first port
     * @param end last port
     * @return new breakpoint
     */
    Breakpoint addPortBreakpoint(int start, int end) {
        Breakpoint b = systemDebugger.addPortBreakpoint(start, end - start + 1);
        repaintRuler();
        BreakpointWindow.update();
        return b;
    }

    /**
     * Adds a memory location breakpoint.
     *
     * @param memoryLocation memory location of the breakpoint
     * @param start breakpoint start address
     * @param end breakpoint end address
     * @return new breakpoint
     */
    Breakpoint addMemoryLocationBreakpoint(String memoryLocation, int start, int end) {
        Breakpoint b = systemDebugger.addMemoryLocationBreakpoint(memoryLocation, start, end - start + 1);
        repaintRuler();
        BreakpointWindow.update();
        return b;
    }

    /**
     * Adds new watchpoint.
     *
     * @param start watchpoint start address
     * @param expression watch expression
     * @param condition watch condition
     * @param notification console message
     * @param memoryLocation memory location of the watchpoint
     * @param enabled true if the watchpoint is enabled
     * @param onRead watch reads, otherwise watch writes
     * @return new watchpoint
     * @throws expressions.ParseException
     * @throws expressions.UnknownVariableException
     */
    Breakpoint addWatchpoint(int start, String expression, String condition, String notification,
            String memoryLocation, boolean enabled, boolean onRead)
            throws expressions.ParseException, expressions.UnknownVariableException {
        Breakpoint w = systemDebugger.addWatchpoint(start, expression, condition, notification, memoryLocation,
                enabled, onRead);
        repaintRuler();
        BreakpointWindow.update();
        BreakpointWindow.selectBreakpoint(w);
        return w;
    }

    /**
     * Toggles ROM execution breakpoint for specified address range.
     *
     * @param start breakpoint start address
     * @param end breakpoint end address
     */
    void toggleROMbreakpoint(int start, int end) {
        systemDebugger.toggleROMbreakpoint(start, end);
        repaintRuler();
        BreakpointWindow.update();
        BreakpointWindow.selectBreakpoint(getROMbreakpoint(start));
    }

    /**
     * Toggles RAM execution breakpoint for specified address range.
     *
     * @param start breakpoint start address
     * @param end breakpoint end address
     */
    void toggleRAMbreakpoint(int start, int end) {
        systemDebugger.toggleRAMbreakpoint(start, end);
        repaintRuler();
        BreakpointWindow.update();
        BreakpointWindow.selectBreakpoint(getRAMbreakpoint(start));
    }

    /**
     * Toggles video RAM breakpoint for specified address range.
     *
     * @param start breakpoint start address
     * @param end breakpoint end address
     */
    void toggleVRAMbreakpoint(int start, int end) {
        systemDebugger.toggleVRAMbreakpoint(start, end);
        repaintRuler();
        BreakpointWindow.update();
        BreakpointWindow.selectBreakpoint(getVRAMbreakpoint(start));
    }

    /**
     * Toggles static RAM breakpoint for specified address range.
     *
     * @param start breakpoint start address
     * @param end breakpoint end address
     */
    void toggleSRAMbreakpoint(int start, int end) {
        systemDebugger.toggleSRAMbreakpoint(start, end);
        repaintRuler();
        BreakpointWindow.update();
        BreakpointWindow.selectBreakpoint(getSRAMbreakpoint(start));
    }

    /**
     * Toggles memory location breakpoint for specified address range.
     *
     * @param memoryLocation memory location of the breakpoint
     * @param start breakpoint start address
     * @param end breakpoint end address
     */
    void toggleMemoryLocationBreakpoint(String memoryLocation, int start, int end) {
        systemDebugger.toggleMemoryLocationBreakpoint(memoryLocation, start, end);
        repaintRuler();
        BreakpointWindow.update();
        BreakpointWindow.selectBreakpoint(getMemoryLocationBreakpoint(memoryLocation, start));
    }

    /**
     * Adds new CPU breakpoint.
     * 
     * @param start breakpoint start address
     * @param end breakpoint end address
     * @return new breakpoint
     */
    Breakpoint addBreakpoint(int start, int end) {
        // A CPU breakpoint is a memory location breakpoint on the "cpu" location.
        Breakpoint b = systemDebugger.addMemoryLocationBreakpoint("cpu", start, end - start + 1);
        repaintRuler();
        BreakpointWindow.update();
        return b;
    }

    /**
     * Toggles ROM or RAM execution breakpoint for specified address range.
     *
     * @param start breakpoint start address
     * @param end breakpoint end address
     */
    void toggleBreakpoint(int start, int end) {
        // ROM or RAM is chosen by the start address alone.
        if (systemDebugger.isROMaddress(start)) {
            systemDebugger.toggleROMbreakpoint(start, end);
        } else {
            systemDebugger.toggleRAMbreakpoint(start, end);
        }
        repaintRuler();
        BreakpointWindow.update();
    }

    /**
     * Returns last breakpoint hit or null.
     *
     * @return last breakpoint hit or null
     */
    Breakpoint getBreakpointHit() {
        return systemDebugger.getBreakpointHit();
    }

    /**
     * Returns the number of breakpoints for the current system.
     *
     * @return the number of breakpoints
     */
    int getNumberOfBreakpoints() {
        return systemDebugger.getNumberOfBreakpoints();
    }

    /**
     * Returns an array with names of breakpoint locations for the current
     * system.
     *
     * @return an array with names of breakpoint locations
     */
    String[] getBreakpointLocationNames() {
        return systemDebugger.getBreakpointLocationNames();
    }

    /**
     * Returns a list with breakpoints of the current system.
     *
     * @return a list with breakpoints of the current system
     */
    List<Breakpoint> getBreakpoints() {
        return systemDebugger.getBreakpoints();
    }

    /**
     * Sets if breakpoints should be skipped or not.
     *
     * @param skip true if breakpoints should be skipped.
     */
    void setSkipBreakpoints(boolean skip) {
        systemDebugger.setSkipBreakpoints(skip);
        ruler.repaint();
    }

    /**
     * Sets if bringing the debugger to the top upon suspend is disabled.
     *
     * @param disableBringToTopUponSuspend is debugger to be kept in background
     * when suspended
     */
    public void setDisableBringToTopUponSuspend(boolean disableBringToTopUponSuspend) {
        this.disableBringToTopUponSuspend = disableBringToTopUponSuspend;
    }

    public static void setForceLoadSources(boolean forceLoadSources) {
        Debugger.forceLoadSources = forceLoadSources;
    }

    private static boolean dapDebugging;

    public static void setDAPdebugging(boolean dapDebugging) {
        Debugger.dapDebugging = dapDebugging;
        // Ending a DAP session closes a debugger that is not on screen. While DAP is active, a
        // hidden debugger is kept open.
        if (!dapDebugging && debugger != null && !debugger.isVisible()) {
            close();
        }
    }

    /**
     * Returns if breakpoints should be skipped or not.
     *
     * @return should breakpoints be skipped or not.
     */
    boolean isSkipBreakpoints() {
        return systemDebugger.isSkipBreakpoints();
    }

    /**
     * Returns the first breakpoint for the source line.
     *
     * @param row source line row
     * @return breakpoint or null
     */
    Breakpoint getBreakpoint(int row) {
        Breakpoint[] b = getBreakpoints(row);
        return b.length > 0 ? b[0] : null;
    }

    /**
     * Returns breakpoints for the source line.
     *
     * @param row source line row
     * @return breakpoints, empty if there are none
     */
    Breakpoint[] getBreakpoints(int row) {
        // Here row is an index into lines, not a CPU address.
        if (row < 0 || row >= lines.size()) {
            return new Breakpoint[0];
        }

        Z80Disassembler.SourceLine l = lines.get(row);
        // Lines without a CPU address are tried as RAM or SRAM first, then as a port. If neither
        // matches, the ROM lookup below is done with the negative address.
        if (l.getAddress() < 0) { // RAM, SRAM or port line
            int a = getRamAddressAtRow(row);
            if (a >= 0) {
                // Any RAM-mapped row that is not a CPU RAM address is taken as SRAM.
                if (systemDebugger.isRAMaddress(a)) {
                    return systemDebugger.getRAMbreakpoints(a);
                }
                return systemDebugger.getSRAMbreakpoints(a);
            }

            int p = getPortAtRow(row);
            if (p >= 0) {
                return systemDebugger.getPortBreakpoints(p);
            }
        }

        return systemDebugger.getROMbreakpoints(l.getAddress());
    }

    /**
     * Return RAM execution breakpoint for the specified address.
     *
     * @param address breakpoint address
     * @return breakpoint or null
     */
    Breakpoint getRAMbreakpoint(int address) {
        Breakpoint[] b = systemDebugger.getRAMbreakpoints(address);
        return b.length > 0 ? b[0] : null;
    }

    /**
     * Return video RAM breakpoint for the specified address.
     *
     * @param address breakpoint address
     * @return breakpoint or null
     */
    Breakpoint getVRAMbreakpoint(int address) {
        Breakpoint[] b = systemDebugger.getVRAMbreakpoints(address);
        return b.length > 0 ? b[0] : null;
    }

    /**
     * Return static RAM breakpoint for the specified address.
     *
     * @param address breakpoint address
     * @return breakpoint or null
     */
    Breakpoint getSRAMbreakpoint(int address) {
        Breakpoint[] b = systemDebugger.getSRAMbreakpoints(address);
        return b.length > 0 ? b[0] : null;
    }

    /**
     * Returns breakpoint set for port.
     *
     * @param port
     * @return breakpoint set for port or null
     */
    Breakpoint getPortBreakpoint(int port) {
        Breakpoint[] b = systemDebugger.getPortBreakpoints(port);
        return b.length > 0 ? b[0] : null;
    }

    /**
     * Returns memory location breakpoint for the specified location and
     * address.
     *
     * @param memoryLocation
     * @param address breakpoint address
     * @return memory location breakpoint or null
     */
    Breakpoint getMemoryLocationBreakpoint(String memoryLocation, int address) {
        Breakpoint[] b = systemDebugger.getMemoryLocationBreakpoints(memoryLocation, address);
        return b.length > 0 ? b[0] : null;
    }

    /**
     * Returns a string representation of the location of the given breakpoint.
     *
     * @param breakpoint
     * @return a string representation of the given breakpoint
     */
    String locationToString(Breakpoint breakpoint) {
        return systemDebugger.locationToString(breakpoint);
    }

    /**
     * Return ROM execution breakpoint for the specified address.
     *
     * @param address breakpoint address
     * @return breakpoint or null
     */
    Breakpoint getROMbreakpoint(int address) {
        Breakpoint[] b = systemDebugger.getROMbreakpoints(address);
        return b.length > 0 ? b[0] : null;
    }

    /**
     * Returns if interrupt breakpoint is enabled or not.
     *
     * @return true if interrupt breakpoint is enabled
     */
    boolean isInterruptBreakpointEnabled() {
        return systemDebugger.isInterruptBreakpointEnabled();
    }

    /**
     * Sets interrupt breakpoint enabled or not.
     *
     * @param interruptBreakpointEnabled
     */
    void setInterruptBreakpointEnabled(boolean interruptBreakpointEnabled) {
        systemDebugger.setInterruptBreakpointEnabled(interruptBreakpointEnabled);
    }

    /**
     * Returns condition for the interrupt breakpoint.
     *
     * @return condition for the interrupt breakpoint
     */
    String getInterruptBreakpointCondition() {
        return systemDebugger.getInterruptBreakpointCondition();
    }

    /**
     * Sets condition for the interrupt breakpoint.
     *
     * @param interruptBreakpointCondition
     */
    void setInterruptBreakpointCondition(String interruptBreakpointCondition) {
        systemDebugger.setInterruptBreakpointCondition(interruptBreakpointCondition);
    }

    boolean isUninitializedMemoryBreakpointEnabled() {
        return systemDebugger.isUninitializedMemoryBreakpointEnabled();
    }

    void setUninitializedMemoryBreakpointEnabled(boolean enabled) {
        systemDebugger.setUninitializedMemoryBreakpointEnabled(enabled);
    }

    String getUninitializedMemoryBreakpointCondition() {
        return systemDebugger.getUninitializedMemoryBreakpointCondition();
    }

    void setUninitializedMemoryBreakpointCondition(String condition) {
        systemDebugger.setUninitializedMemoryBreakpointCondition(condition);
    }

    boolean isDataExecutionBreakpointEnabled() {
        return systemDebugger.isDataExecutionBreakpointEnabled();
    }

    void setDataExecutionBreakpointEnabled(boolean enabled) {
        systemDebugger.setDataExecutionBreakpointEnabled(enabled);
    }

    String getDataExecutionBreakpointCondition() {
        return systemDebugger.getDataExecutionBreakpointCondition();
    }

    void setDataExecutionBreakpointCondition(String condition) {
        systemDebugger.setDataExecutionBreakpointCondition(condition);
    }

    /**
     * Returns number of available error breakpoints.
     *
     * @return number of available error breakpoints
     */
    int getNumberOfErrorCodes() {
        return systemDebugger.getErrorCodes().length;
    }

    String getErrorBreakpointLabel(int error) {
        return Emulicious.getErrorBreakpointLabel(systemDebugger.getDecoratedSystem(), error);
    }

    /**
     * Returns true if error breakpoint is enabled.
     *
     * @param error
     * @return true if error breakpoint is enabled
     */
    boolean isErrorBreakpointEnabled(int error) {
        return systemDebugger.isErrorBreakpointEnabled(error);
    }

    /**
     * Sets if error breakpoint is enabled
     *
     * @param error
     * @param enabled
     */
    void setErrorBreakpointEnabled(int error, boolean enabled) {
        systemDebugger.setErrorBreakpointEnabled(error, enabled);
    }

    /**
     * Returns condition for the error breakpoint.
     *
     * @param error breakpoint error
     * @return condition for the error breakpoint
     */
    String getErrorBreakpointCondition(int error) {
        return systemDebugger.getErrorBreakpointCondition(error);
    }

    /**
     * Sets condition for the error breakpoint.
     *
     * @param error breakpoint error
     * @param condition
     */
    void setErrorBreakpointCondition(int error, String condition) {
        systemDebugger.setErrorBreakpointCondition(error, condition);
    }

    /**
     * Returns variable provider for the debugged system
     *
     * @return variable provider for the debugged system
     */
    VariableProvider getVariables() {
        return systemDebugger.getVariables();
    }

    /**
     * Returns values of the requested variables.
     *
     * @param vars names of variables
     * @return map with values or null if vars is null
     */
    HashMap<String, Integer> getVariableValues(Set<String> vars) throws UnknownVariableException {
        // A null set gives null rather than an empty map. An unknown name aborts the whole lookup.
        if (vars == null) {
            return null;
        }

        HashMap<String, Integer> ret = new HashMap<>(vars.size());
        for (String v : vars) {
            ret.put(v, systemDebugger.getVariables().getValue(v));
        }
        return ret;
    }

    /**
     * Returns value of RAM.
     *
     * @param address
     * @param size
     * @return value of RAM
     */
    int getRAMvalue(int address, int size) {
        // Values are composed little-endian: bytes 0x34, 0x12 at address and address+1 give
        // 0x1234. Sizes 3 and 4 put the upper part above the lower 16 bits, and only sizes up to 4
        // fit an int.
        if (size <= 1) {
            return systemDebugger.getRAMvalue(address);
        }
        if (size == 2) {
            return (getRAMvalue(address + 1, 1) << 8) | getRAMvalue(address, 1);
        }
        return (getRAMvalue(address + 2, size - 2) << 16) | getRAMvalue(address, 2);
    }

    /**
     * Keys are the evaluated expression values, so expressions with the same value share one
     * entry. Null input gives null.
     */
    IntMap readValues(Set<Expression> requiredValues) throws UnknownVariableException {
        if (requiredValues == null) {
            return null;
        }
        IntMap values = new HashIntMap(requiredValues.size());
        for (Expression v : requiredValues) {
            int a = v.getValue();
            values.put(a, systemDebugger.getVariables().readValue(a));
        }
        return values;
    }

    /**
     * Parse expression against active system.
     *
     * @param expression
     * @return parsed expression
     * @throws ParseException if expression could not be parsed
     */
    Expression parseExpression(String expression) throws ParseException {
        Expression exp = new Expression(systemDebugger, expression);

        // Optimization is best effort: any failure returns the unoptimized expression. Only a
        // ParseException from construction reaches the caller.
        try {
            return exp.optimize();
        } catch (Exception ex) {
        }

        return exp;
    }

    Expression parseConcatenatedExpression(String expression) throws ParseException {
        Expression exp = new Expression(systemDebugger, expression, new ConcatenatedExpression(expression, SystemDebugger.getTokenizer()));

        // Only UnknownVariableException is swallowed here. Other optimize failures propagate,
        // unlike in parseExpression.
        try {
            return exp.optimize();
        } catch (UnknownVariableException ex) {
        }
        return exp;
    }

    /**
     * Returns CPU address as expression.
     *
     * @param address
     * @return CPU address as expression
     */
    Expression asExpression(int address) {
        try {
            // "$" marks the hex address literal. Null is returned if it cannot be parsed.
            return parseExpression("$" + Integer.toHexString(address));
        } catch (ParseException ex) {
            return null;
        }
    }

    void repaintRuler() {
        ruler.repaint();
    }

    /**
     * Returns table content at row.
     *
     * @param row
     * @return table content at row
     */
    Object getLine(int row) {
        // tableRows is indexed by CPU address and gives the table row, whose column 1 holds the
        // line.
        if (row < 0 || row >= tableRows.length) {
            return null;
        }
        return table.getValueAt(tableRows[row], 1);
    }

    /**
     * Returns source line at the specified row in the assembler window.
     *
     * @param row
     * @return source line at the specified row in the assembler window
     */
    Z80Disassembler.SourceLine getSourceLine(int row) {
        // Entry 0 of tableRows is treated as "no row mapped". The line found must also actually
        // cover the address; otherwise the address lies inside a line mapped to a different start.
        if (row < 0 || row >= tableRows.length || tableRows[row] == 0 || tableRows[row] >= lines.size()) {
            return null;
        }
        Z80Disassembler.SourceLine l = lines.get(tableRows[row]);
        if (l == null) {
            return null;
        }
        if (row < l.getAddress() || row >= l.getAddress() + l.getSize()) {
            return null;
        }
        return l;
    }

    Z80Disassembler.SourceLine getRAMsourceLine(int ramAddress) {
        int row = tableRAMrows.get(ramAddress);
        // Integer.MIN_VALUE is treated as "no row mapped" for this RAM address.
        if (row == Integer.MIN_VALUE) {
            return null;
        }
        return lines.get(row);
    }

    Z80Disassembler.SourceLine getSRAMsourceLine(int ramAddress) {
        // Integer.MIN_VALUE is treated as "no row mapped" for this SRAM address.
        int row = tableSRAMrows.get(ramAddress);
        if (row == Integer.MIN_VALUE) {
            return null;
        }
        return lines.get(row);
    }

    /**
     * Returns Z80 instruction at the specified row in the assembler window.
     *
     * @param row
     * @return Z80 instruction at the specified row in the assembler window
     */
    Z80Instruction getInstruction(int row) {
        Z80Disassembler.SourceLine l = getSourceLine(row);
        if (l == null) {
            return null;
        }
        return l.getInstruction();
    }

    Z80Instruction getCurrentInstruction() {
        // The CPU address is used directly as the tableRows index.
        return getInstruction(systemDebugger.getAddress());
    }

    /**
     * Returns the number of cycles executed in one second.
     *
     * @return the number of cycles executed in one second
     */
    int getCyclesPerSecond() {
        return systemDebugger.getCyclesPerSecond();
    }

    int getExecutedCycles() {
        return systemDebugger.getExecutedCycles();
    }

    int getExecutedInstructions() {
        return systemDebugger.getExecutedInstructions();
    }

    int getExecutedScanlines() {
        return systemDebugger.getExecutedScanlines();
    }

    /**
     * Return coverage color for the specific row.
     *
     * @param row
     * @return coverage color or null
     */
    Color getCoverageColor(int row) {
        if (!systemDebugger.hasCoverageData()) {
            return null;
        }

        // Column 1 holds the source line. Lines without a CPU address are rated by RAM coverage of
        // the RAM address mapped to the row.
        Z80Disassembler.SourceLine l = (Z80Disassembler.SourceLine) table.getValueAt(row, 1);
        if (l.getAddress() >= 0) {
            return getCoverageColor(l.getAddress(), false);
        }

        return getCoverageColor(getRamAddressAtRow(row), true);
    }

    /**
     * Return coverage color for the specific address.
     *
     * @param address
     * @param isRam
     * @return coverage color or null
     */
    Color getCoverageColor(int address, boolean isRam) {
        long focus = isRam ? systemDebugger.getRamCoverage(address) : systemDebugger.getCoverage(address);
        long normal = isRam ? systemDebugger.getAverageRamCoverage() : systemDebugger.getAverageCoverage();
        long hot = isRam ? systemDebugger.getMaxRamCoverage() : systemDebugger.getMaxCoverage();

        // Never-executed addresses get no color, which also keeps the factor from being zero.
        if (focus <= 0) {
            return null;
        }

        float factor = ((float) focus) / normal;
        // Above 4x the average, the factor is rescaled as focus * normal / hot. With normal 10,
        // hot 200 and focus 100, the raw factor 10 becomes 5 and val becomes 0.9.
        if (factor > 4) {
            factor = focus / (((float) hot) / normal);
        }
        // val = factor * 0.1 + 0.4, so factor below 1 (under average) gives green, 1 to 4 gives
        // yellow, and above 4 gives red. With average 10 and focus 10, factor 1 gives val 0.5, the
        // first yellow value.
        float val = factor * 0.3f / 3 + 0.4f;

        // rarely executed addresses are kept in the lower ranges
        if (focus <= 1 && val >= 0.5f) {
            val = 0;
        } else if (focus <= 2 && val >= 0.8f) {
            val = 0.5f;
        }

        // Green runs from 0.75 brightness (val 0, the forced value for single hits) up to 1.0.
        // Each band then ramps its own channels from 0.75 to a cap of 1.0.
        if (val < 0.5f) {
            return new Color(0, Math.min(0.75f + val / 0.5f * 0.25f, 1f), 0);
        }
        if (val < 0.8f) {
            return new Color(Math.min(0.75f + (val - 0.5f) / 0.3f * 0.25f, 1f), Math.min(0.75f + (val - 0.5f) / 0.3f * 0.25f, 1f), 0);
        }
        return new Color(Math.min(0.75f + (val - 0.8f) / 0.2f * 0.25f, 1f), 0, 0);
    }

    /**
     * Returns format string for ROM addresses.
     *
     * @return format string for ROM addresses
     */
    String getAddressFormat() {
        // One hex digit per 4 bits of the highest ROM address: a 0x8000-byte ROM gives max 0x7FFF
        // and "%04X", and 0x100000 gives "%05X".
        int max = systemDebugger.getROMsize() - 1;
        int l = 0;
        while (max > 0) {
            max /= 16;
            l++;
        }
        return "%0" + l + "X";
    }

    /**
     * Returns a map with symbol names as keys and lists of symbols as values.
     *
     * @return a map with symbol names as keys and lists of symbols as values
     */
    Map<String, List<Symbols.Symbol>> getSymbols() {
        return symbols;
    }

    /**
     * Returns label for RAM address from symbols or a generic label if symbol
     * not present. If address is not RAM address, it returns null.
     *
     * @param address
     * @return label for RAM address from symbols or a generic label if symbol
     * not present
     */
    String getRamLabel(int address) {
        if (!systemDebugger.isRAMaddress(address)) {
            return null;
        }

        // A loaded symbol wins over the generic label, and non-RAM addresses give null.
        Symbols.Symbol s = Symbols.findRAMSymbol(address, getLoadedSymbols());
        if (s != null) {
            return s.getLabel();
        }
        return Z80Disassembler.getFormattedRAMlabel(address);
    }

    /**
     * Returns a generic label for SRAM address, or null if the address has no
     * SRAM label.
     *
     * @param address
     * @return generic label for SRAM address, else null
     */
    static String getSramLabel(int address) {
        if (!Z80Disassembler.hasSRAMlabel(address)) {
            return null;
        }
        return Z80Disassembler.getFormattedSRAMlabel(address);
    }

    /**
     * Returns name of the port.
     *
     * @param port
     * @return name of the port
     */
    String getPortLabel(int port) {
        // A named port wins over the generic port label.
        String r = portNames.get(port);
        if (r != null) {
            return r;
        }
        return Z80Disassembler.getFormattedPortLabel(port);
    }

    private static final List<String> NO_LABELS = Collections.emptyList();

    private util.map.HashMap<List<String>> labels = new util.map.HashMap<>();

    /**
     * Returns true if the address of the line has a label.
     *
     * @param l
     * @return true if the address of the line has a label
     */
    private boolean hasLabel(Z80Disassembler.SourceLine l) {
        return hasLabel(l.getAddress());
    }

    /**
     * Returns true if the address has a label.
     *
     * @param address
     * @return true if the point has a label
     */
    boolean hasLabel(int address) {
        return !getLabels(address).isEmpty();
    }

    /**
     * Returns the innermost label, which is the last element of getLabels, or null when there is
     * none.
     */
    String getLabel(int address) {
        List<String> ls = getLabels(address);
        if (ls.isEmpty()) {
            return null;
        }
        return ls.get(ls.size() - 1);
    }

    /**
     * Returns list of labels for the point.
     *
     * @param row
     * @return hierarchy of labels for the point
     */
    List<String> getLabels(int row) {
        if (row < 0 || row >= tableRows.length) {
            return NO_LABELS;
        }

        List<String> ret = labels.get(row);
        if (ret != null) {
            return ret;
        }

        LinkedList<String> found = new LinkedList<>();
        boolean aNonLabel = false;
        // Walks lines backwards from the address's own line. It stops at a missing line, at code
        // for a lower address, at the start of a disassembly, or at index 0, which is never
        // examined.
        for (int a = tableRows[row]; a < lines.size() && a > 0; a--) {
            Z80Disassembler.SourceLine l = lines.get(a);
            if (l == null || l.getAddress() >= 0 && l.getAddress() < row || isBeginningOfDisassembly(l)) {
                break;
            }

            String label = parseLabel(l); // null, empty or a label
            if (label == null) {
                continue;
            }

            int address = l.getAddress();
            // An empty label inside the address's own line is just the instruction itself. Any
            // other empty label is a scope boundary.
            if (label.isEmpty()) {
                if (row >= address && row < address + l.getSize()) {
                    continue;
                } else {
                    break;
                }
            } else {
                // A label written with a colon sets aNonLabel. After that, a label line without a
                // colon past the label text ends the walk.
                String s = l.toString();
                if (s.length() > label.length()) {
                    if (s.indexOf(':', label.length()) >= 0) {
                        aNonLabel = true;
                    } else if (aNonLabel) {
                        break;
                    }
                } else if (aNonLabel) {
                    break;
                }
            }

            String cl = resolveChildLabel(a);
            // Labels are prepended, so the list runs from outermost to innermost. A resolved child
            // label name is used in place of the raw one when one exists.
            found.addFirst(cl != null ? cl : label);
        }

        labels.put(row, found.isEmpty() ? NO_LABELS : found);
        return found;
    }

    /**
     * Returns null for a line that carries no label and should be skipped, "" for a line that ends
     * a label scope, or else the label text. Lines with an address never yield null.
     */
    private static String parseLabel(Z80Disassembler.SourceLine line) {
        if (line == null) {
            return "";
        }

        if (line.getAddress() >= 0) {
            String s = line.toString();
            int a = s.indexOf(':');
            // Masking with 0x7fffffff turns a missing quote or semicolon (-1) into
            // Integer.MAX_VALUE, so "not found" always counts as coming after the colon.
            int c = s.indexOf('"') & 0x7fffffff;
            int sl = s.indexOf(';') & 0x7fffffff;
            // A colon only marks a label when it directly follows an identifier character, '+' or
            // '-', and comes before any comment or string.
            if (a > 0
                    && (Character.isJavaIdentifierPart(s.charAt(a - 1)) || "+-".indexOf(s.charAt(a - 1)) >= 0)
                    // colon before any semicolon or quote
                    && a < sl && a < c) {
                return s.substring(0, a).trim();
            }
            return "";
        }

        String l = line.toString();
        if (l.isEmpty()) {
            return null;
        }
        boolean t = l.charAt(0) > ' ';
        // comment lines
        if ((l.charAt(0) == ';' || l.endsWith("*/"))) {
            return null;
        }
        // dot directives other than .S, .O and .D when dot is not the child label char
        if (l.length() > 1 && Z80Disassembler.getDialect().getChildLabelChar() != '.' && l.charAt(0) == '.' && "SOD".indexOf(Character.toUpperCase(l.charAt(1))) < 0) {
            return null;
        }
        // Any ".D" directive ends the scope, except .DSTRUCT, whose second whitespace-separated
        // token is taken as the label.
        if (l.charAt(0) == '.' && Character.toUpperCase(l.charAt(1)) == 'D') {
            if (l.toUpperCase().startsWith(".DSTRUCT")) {
                return l.split("\\s+")[1];
            }
            return "";
        }
        // Text up to the first colon before a comment is the label. Hitting whitespace first means
        // an instruction or directive; SECTION and "code page" end the scope, and anything else is
        // skipped.
        for (int p = 0; p < l.length(); p++) {
            char ch = l.charAt(p);
            if (ch == ';' || l.startsWith("/*", p)) {
                break;
            }
            if (ch == ':') {
                return l.substring(0, p).trim();
            }
            if (ch <= ' ') {
                if (Character.toUpperCase(l.charAt(0)) == 'S' && l.toUpperCase().startsWith("SECTION")) {
                    return "";
                }
                if (Character.toLowerCase(l.charAt(0)) == 'c' && l.toLowerCase().startsWith("code page")) {
                    return "";
                }
                return null;
            }
        }

        // A line that reaches here without whitespace or a colon counts as a bare label if it
        // starts with a visible character.
        if (!t) {
            return null;
        }

        return l;
    }

    /**
     * Returns the label parsed from the line at the row.
     *
     * @param row
     * @return label, empty string or null
     */
    private String parseLabel(int row) {
        return parseLabel(lines.get(row));
    }
}
