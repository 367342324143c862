package platform.debugger;
import common.KeySettings;
import common.MenuItem;
import disassembler.SectionProvider;
import disassembler.Symbols;
import disassembler.Z80Disassembler;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import system.RamRomMap;
import util.map.HashIntBiMap;
import util.map.IntBiMap;
import util.map.IntMap;

/**
 * This class implements a debugger window.
 */
public class Debugger extends JDialog implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener {

	private final KeySettings keySettings;
	private final JTable table;

	private SystemDebugger systemDebugger;

	/**
	 * This holds the SRAM address-to-row mapping. Membership of an address decides whether it is
	 * treated as SRAM in the menus.
	 */
	private IntBiMap tableSRAMrows = new HashIntBiMap();

	private boolean determineSections = true;
	private int[] memory;
	/**
	 * The list starts as the DISASSEMBLING placeholder until real source lines are set.
	 */
	private List<Z80Disassembler.SourceLine> lines = Debugger.DISASSEMBLING;
	private SectionProvider sectionProvider;
	private util.map.Map<String> portNames;
	private File prfFile;
	private int address = -2;

	// instance of self
	static Debugger debugger;

	
	/**
	 * Shows the popup menu of the disassembly table depending on the position
	 * and the selected row.<br>
	 * 
	 * @param comp
	 *            component the popup is shown on
	 * @param p
	 *            position of the popup inside the component
	 */
	void showPopupMenu(Component comp, Point p) {

		// The fields are copied into locals so each menu action captures the values current when
		// the popup opens. Later reassignment of a field does not reach an open menu's actions.
		SystemDebugger systemDebugger = this.systemDebugger;
		RamRomMap ramRomMap = this.systemDebugger.getRamRomMap();
		JTable table = this.table;
		int[] memory = this.memory;
		IntMap tableSRAMrows = this.tableSRAMrows;
		util.map.Map portNames = this.portNames;
		List lines = this.lines;
		File prfFile = this.prfFile;
		
		// create popup
		JPopupMenu menu = new JPopupMenu();

		// A row must be selected. getSelectedRow gives the first selected row, and column 1 holds
		// its SourceLine.
		final Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow(), 1);
		
		// popup at row or rom/ram/port address?
		if (line.getAddress() >= 0) {
			// popup at row
			if (line.getInstruction() == null) {
				// data
				MenuItem setCode = new MenuItem("Set Code");
				menu.add(setCode);
				setCode.setAction(new AbstractAction(setCode.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The address is kept before the rows are rebuilt, because updateRows
						// replaces the table contents and the selection with them.
						int address = getSelectedAddress();// save for later
						if (Z80Disassembler.setCode(lines, memory, ramRomMap, address, getLoadedSymbols(), portNames, sectionProvider)) {
							// redo disassembling, update table and regenerate invalid breakpoints
							updateRows(lines);
							updateOutline(determineSections);
							// Breakpoints can lose their place when the code/data split changes,
							// so they are recreated after the table and outline are rebuilt.
							systemDebugger.recreateInvalidBreakpoints();
							setSelectedAddress(address);
							repaint();
						}
					}
				});
				menu.addSeparator();
				MenuItem plot = new MenuItem("Plot Selected Data");
				menu.add(plot);
				plot.setAction(new AbstractAction(plot.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						int[] rows = table.getSelectedRows();
						final Z80Disassembler.SourceLine lastLine = (Z80Disassembler.SourceLine) table.getValueAt(rows[rows.length - 1], 1);
						PlotterWindow.open(Debugger.this, memory, Integer.valueOf(line.getAddress()), Integer.valueOf(lastLine.getAddress() + lastLine.getSize() - 1), false);
					}
				});
				menu.addSeparator();
				MenuItem addWatchpointAt = new MenuItem("Toggle Watchpoint");
				menu.add(addWatchpointAt);
				addWatchpointAt.setAction(new AbstractAction(addWatchpointAt.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						int start = getSelectedAddress();
						// In a word selection, the start moves from the instruction's first byte
						// to its operand: one byte for a prefix, one more for a displacement
						// (counted only when prefixed), then one for the opcode. For example, a
						// prefixed instruction with displacement at 0x4000 starts at 0x4003; an
						// unprefixed one starts at 0x4001.
						if (isWordSelected() && line.getInstruction() != null) { // skip prefix, displacement and opcode to the operand
							if (line.getInstruction().getPrefix() > 0) {
								start++;
								if (line.getInstruction().hasDisplacement()) {
									start++;
								}
							}
							start++;
						}
						if (start >= 0) {
							int[] rows = table.getSelectedRows();
							final Z80Disassembler.SourceLine lastLine = (Z80Disassembler.SourceLine) table.getValueAt(rows[rows.length - 1], 1);
							// A single row ends at the line's own address, and a multi-row
							// selection ends at the last byte of the last line. For example, a
							// last line at 0x4010 with size 3 gives an end of 0x4012, so a start
							// of 0x4000 covers 19 bytes.
							int end = lastLine.getAddress() + (rows.length > 1 ? lastLine.getSize() - 1 : 0);
							// After the operand skip, a single-row start can pass the line
							// address. Clamping keeps the length at least 1, so 0x4001..0x4000
							// becomes one byte at 0x4001.
							if (end < start) end = start;
							toggleBreakpoint(start, end - start + 1);
						}
					}
				});
				addWatchpointAt.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));

				// Destination items are offered only for a selected 2-byte data word with a valid
				// address.
				if (isWordSelected() && getDataSize(line) == 2 && getSelectedAddress() >= 0) {
					int selectedAddress = getSelectedAddress();
					menu.addSeparator();
					// goTo
					final int entry = READ_WORD(selectedAddress);
					MenuItem menuItem = new MenuItem("Go To Destination");
					menu.add(menuItem);
					menuItem.setAction(new AbstractAction(menuItem.getText()) {
						@Override
						public void actionPerformed(ActionEvent e) {
							// The checks run in order: a labelled ROM destination wins, then RAM,
							// then SRAM. If none match, the action does nothing.
							if (hasLabel(Z80Disassembler.getDestination(selectedAddress, ramRomMap, entry)))
								setSelectedAddress(Z80Disassembler.getDestination(selectedAddress, ramRomMap, entry));
							else if (systemDebugger.isRAMaddress(entry))
								setSelectedRAMaddress(entry);
							else if (tableSRAMrows.containsKey(entry))
								setSelectedSRAMaddress(entry);
						}
					});
					menuItem.setAccelerator(keySettings.getKeyStroke("GoToDestination"));
					// hierarchy
					if (isWordSelected() && (hasLabel(Z80Disassembler.getDestination(selectedAddress, ramRomMap, entry)) || systemDebugger.isRAMaddress(entry))) {
						menuItem = new MenuItem("Open Reference Hierarchy");
						menu.add(menuItem);
						menuItem.setAction(new AbstractAction(menuItem.getText()) {
							@Override
							public void actionPerformed(ActionEvent e) {
								// Here RAM is checked before SRAM and ROM, the reverse of the Go
								// To order above.
								if (systemDebugger.isRAMaddress(entry))
									ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getRamReferenceHierarchy(entry), selectedAddress);
								else if (tableSRAMrows.containsKey(entry))
									ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getSramReferenceHierarchy(entry, selectedAddress), selectedAddress);
								else
									ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getReferenceHierarchy(Z80Disassembler.getDestination(selectedAddress, ramRomMap, entry)), selectedAddress);
							}
						});
						menuItem.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
					}
				}
			} else {
				// code
				MenuItem addBreakpointAt = new MenuItem("Toggle Breakpoint");
				menu.add(addBreakpointAt);
				addBreakpointAt.setAction(new AbstractAction(addBreakpointAt.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						int start = getSelectedAddress();
						if (isWordSelected() && line.getInstruction() != null) { // skip prefix, displacement and opcode to the operand
							if (line.getInstruction().getPrefix() > 0) {
								start++;
								if (line.getInstruction().hasDisplacement()) {
									start++;
								}
							}
							start++;
						}
						if (start >= 0) {
							int[] rows = table.getSelectedRows();
							final Z80Disassembler.SourceLine lastLine = (Z80Disassembler.SourceLine) table.getValueAt(rows[rows.length - 1], 1);
							int end = lastLine.getAddress() + (rows.length > 1 ? lastLine.getSize() - 1 : 0);
							if (end < start) end = start;
							toggleROMbreakpoint(start, end - start + 1);
						}
					}
				});
				addBreakpointAt.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
				final Breakpoint breakpoint = getBreakpoint(table.getSelectedRow());
				// The label reads "Enable" only for an existing, disabled breakpoint. Otherwise it
				// reads "Disable", and the item is greyed out when no breakpoint exists.
				MenuItem toggle = new MenuItem((breakpoint != null && !breakpoint.isEnabled() ? "Enable" : "Disable") + " Breakpoint");
				menu.add(toggle);
				toggle.setAction(new AbstractAction(toggle.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Return without action if there is no breakpoint at this row.
						if (breakpoint == null) return;
						breakpoint.setEnabled(!breakpoint.isEnabled());
						repaintRuler();
						BreakpointWindow.update();
					}
				});
				toggle.setEnabled(breakpoint != null);
				MenuItem settings = new MenuItem("Breakpoint Properties...");
				menu.add(settings);
				settings.setAction(new AbstractAction(settings.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						openBreakpointWindow(); // open Breakpoints window
						BreakpointWindow.selectBreakpoint(breakpoint); // select the breakpoint
					}
				});
				settings.setEnabled(breakpoint != null);

				// area watch point
				menu.addSeparator();
				// getInstruction is non-null in this branch, because null instructions took the
				// data branch.
				if (line.getInstruction().hasArg()) {
					MenuItem watchpoint = new MenuItem("Toggle Watchpoint");
					// A RAM operand takes precedence over a port access when choosing the
					// watchpoint kind.
					if (systemDebugger.isRAMaddress(line.getInstruction().getArg())) {
						menu.add(watchpoint);
						watchpoint.setAction(new AbstractAction(watchpoint.getText()) {
							@Override
							public void actionPerformed(ActionEvent e) {
								toggleRAMbreakpoint(line.getInstruction().getArg(), 1);
							}
						});
						menu.addSeparator();
					} else if (line.getInstruction().isPortAccess()) {
						menu.add(watchpoint);
						watchpoint.setAction(new AbstractAction(watchpoint.getText()) {
							@Override
							public void actionPerformed(ActionEvent e) {
								togglePortBreakpoint(line.getInstruction().getArg());
							}
						});
						menu.addSeparator();
					}
				}

				MenuItem menuItem = new MenuItem("Run To Line");
				menu.add(menuItem);
				menuItem.setAction(new AbstractAction(menuItem.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						systemDebugger.runToAddress(line.getAddress());
					}
				});
				menuItem.setAccelerator(keySettings.getKeyStroke("RunToLine"));
				menuItem = new MenuItem("Jump To Line");
				menu.add(menuItem);
				menuItem.setAction(new AbstractAction(menuItem.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The slot is looked up by 16 KB page, so 0x8000 / 16384 gives page 2.
						systemDebugger.setAddress(line.getAddress(), Z80Disassembler.getSlot(line.getAddress() / 16384));
						update();
					}
				});
				menuItem.setAccelerator(keySettings.getKeyStroke("JumpToLine"));

				// entry
				boolean needSeparator = true;
				if (line.getInstruction().hasDestination()) {
					final int arg = line.getInstruction().getArg();
					final int destination = Z80Disassembler.getDestination(line.getAddress(), ramRomMap);
					if (hasLabel(destination) || systemDebugger.isRAMaddress(arg) || tableSRAMrows.containsKey(arg) || line.getInstruction().isPortAccess()) {
						menu.addSeparator();
						needSeparator = false;
						menuItem = new MenuItem("Go To Destination");
						menu.add(menuItem);
						menuItem.setAction(new AbstractAction(menuItem.getText()) {
							@Override
							public void actionPerformed(ActionEvent e) {
								if (hasLabel(destination))
									setSelectedAddress(destination);
								else if (systemDebugger.isRAMaddress(arg))
									setSelectedRAMaddress(arg);
								else if (tableSRAMrows.containsKey(arg))
									setSelectedSRAMaddress(arg);
								else
									setSelectedPort(arg & 0xff);
							}
						});
						menuItem.setAccelerator(keySettings.getKeyStroke("GoToDestination"));
					}
					// reference to port
					final Z80Disassembler.Reference portReference = Z80Disassembler.getPortReferenceHierarchy(line, portNames);
					// A port reference takes priority in the action below, ahead of RAM, SRAM and
					// the ROM destination.
					if (isWordSelected() && (portReference != null || tableSRAMrows.containsKey(arg) || systemDebugger.isRAMaddress(arg) || hasLabel(destination))) {
						if (needSeparator) menu.addSeparator();
						menuItem = new MenuItem("Open Reference Hierarchy");
						menu.add(menuItem);
						menuItem.setAction(new AbstractAction(menuItem.getText()) {
							@Override
							public void actionPerformed(ActionEvent e) {
								if (portReference != null)
									ReferenceHierarchyWindow.open(Debugger.this, portReference);
								else if (systemDebugger.isRAMaddress(arg))
									ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getRamReferenceHierarchy(arg), line.getAddress());
								else if (tableSRAMrows.containsKey(arg))
									ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getSramReferenceHierarchy(arg, line.getAddress()), line.getAddress());
								else
									ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getReferenceHierarchy(destination), line.getAddress());
							}
						});
						menuItem.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
					}
				}
				menu.addSeparator();
				menuItem = new MenuItem("Set Data");
				menu.add(menuItem);
				menuItem.setAction(new AbstractAction(menuItem.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						int address = getSelectedAddress();// save for later
						// Unlike Set Code, only the rows are rebuilt here, and the saved address
						// is reselected afterwards.
						if (Z80Disassembler.setData(lines, memory, ramRomMap, line.getAddress(), getLoadedSymbols())) {
							// redo disassembling, update table
							updateRows(lines);
							setSelectedAddress(address);
							repaint();
						}
					}
				});
				menu.addSeparator();
				// profile
				menuItem = new MenuItem("Profile From Line");
				menu.add(menuItem);
				menuItem.setAction(new AbstractAction(menuItem.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						Symbols.Symbol symbol = Symbols.findSymbol(getSelectedAddress(), getLoadedSymbols());
						if (symbol != null) {
							ProfilerWindow.addProfiler(Debugger.this, prfFile, symbol.getLabel());
						} else {
							// The profiler gets a bare hex address, while the tracer below gets
							// the same address with a "$" prefix.
							ProfilerWindow.addProfiler(Debugger.this, prfFile, Integer.toHexString(getSelectedAddress()));
						}
					}
				});
				menuItem.setAccelerator(keySettings.getKeyStroke("ProfileFromLine"));
				menuItem = new MenuItem("Profile To Next Line");
				menu.add(menuItem);
				menuItem.setAction(new AbstractAction(menuItem.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						int address = line.getAddress();
						final Symbols.Symbol symbol = Symbols.findSymbol(address, getLoadedSymbols());
						if (symbol != null) {
							// The end address is the first byte after the line, so a 3-byte line
							// at 0x4000 yields "4003".
							ProfilerWindow.addProfiler(Debugger.this, prfFile, symbol.getLabel(), Integer.toHexString(address + line.getSize()));
						} else {
							ProfilerWindow.addProfiler(Debugger.this, prfFile, Integer.toHexString(address), Integer.toHexString(address + line.getSize()));
						}
					}
				});
				menuItem.setAccelerator(keySettings.getKeyStroke("ProfileToNextLine"));

				// profile range
				if (table.getSelectedRowCount() > 1) {
					int[] selectedRows = table.getSelectedRows();
					final Z80Disassembler.SourceLine firstLine = (Z80Disassembler.SourceLine) table.getValueAt(selectedRows[0], 1);
					final Z80Disassembler.SourceLine lastLine = (Z80Disassembler.SourceLine) table.getValueAt(selectedRows[selectedRows.length - 1], 1);
					if (firstLine.getInstruction() != null && lastLine.getInstruction() != null) {
						menuItem = new MenuItem("Profile Selected Block");
						menuItem.setAction(new AbstractAction(menuItem.getText()) {
							@Override
							public void actionPerformed(ActionEvent e) {
								Symbols.Symbol symbol = Symbols.findSymbol(firstLine.getAddress(), getLoadedSymbols());
								if (symbol != null) {
									ProfilerWindow.addProfiler(Debugger.debugger, prfFile, symbol.getLabel(), Integer.toHexString(lastLine.getAddress() + lastLine.getSize()));
								} else {
									ProfilerWindow.addProfiler(Debugger.debugger, prfFile, Integer.toHexString(firstLine.getAddress()), Integer.toHexString(lastLine.getAddress() + lastLine.getSize()));
								}
							}
						});
						menu.add(menuItem);
					}
				}

				// tracer
				menuItem = new MenuItem("Trace From Line");
				menu.add(menuItem);
				menuItem.setAction(new AbstractAction(menuItem.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						Symbols.Symbol symbol = Symbols.findSymbol(getSelectedAddress(), getLoadedSymbols());
						if (symbol != null) {
							TracerWindow.startTracing(Debugger.this, systemDebugger, symbol.getLabel());
						} else {
							TracerWindow.startTracing(Debugger.this, systemDebugger, "$" + Integer.toHexString(getSelectedAddress()));
						}
					}
				});
				menuItem.setAccelerator(keySettings.getKeyStroke("TraceFromLine"));
			}
			// popup at row with label but no ROM, RAM or port address
			if (hasLabel(line) && !isWordSelected()) {
				menu.addSeparator();
				MenuItem menuItem = new MenuItem("Open Reference Hierarchy");
				menu.add(menuItem);
				menuItem.setAction(new AbstractAction(menuItem.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getReferenceHierarchy(line.getAddress()));
					}
				});
				menuItem.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
			}
			// select in memory editor
			menu.addSeparator();
			MenuItem select = new MenuItem("Select in Memory Editor");
			menu.add(select);
			select.setAction(new AbstractAction(select.getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					int start = getSelectedAddress();
					if (isWordSelected() && line.getInstruction() != null) { // skip prefix, displacement and opcode to the operand
						if (line.getInstruction().getPrefix() > 0) {
							start++;
							if (line.getInstruction().hasDisplacement()) {
								start++;
							}
						}
						start++;
					}
					if (start >= 0) {
						int[] rows = table.getSelectedRows();
						final Z80Disassembler.SourceLine lastLine = (Z80Disassembler.SourceLine) table.getValueAt(rows[rows.length - 1], 1);
						int end = lastLine.getAddress() + (rows.length > 1 ? lastLine.getSize() - 1 : 0);
						if (end < start) end = start;
						openROMaddressInMemoryEditor(start, end);
					}
				}
			});
			select.setAccelerator(keySettings.getKeyStroke("SelectInMemoryEditor"));

			menu.show(comp, p.x, p.y);
		} else if (table.getSelectedRow() + 1 < table.getRowCount()) {
			// popup at address

			// watch point
			int enumAddress = getRamAddressAtRow(table.getSelectedRow());

			if (enumAddress >= 0) {
				// area watch point
				MenuItem watchpoint = new MenuItem("Toggle Watchpoint");
				menu.add(watchpoint);
				watchpoint.setAction(new AbstractAction(watchpoint.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Any non-RAM address reaching this point is treated as SRAM.
						if (systemDebugger.isRAMaddress(enumAddress))
							toggleBreakpoint(enumAddress, 1);
						else
							toggleSRAMbreakpoint(enumAddress, 1);
					}
				});
				watchpoint.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
				final Breakpoint breakpoint = systemDebugger.isRAMaddress(enumAddress) ? getRAMbreakpoint(enumAddress) : getSRAMbreakpoint(enumAddress);
				MenuItem toggle = new MenuItem((breakpoint != null && !breakpoint.isEnabled() ? "Enable" : "Disable") + " Watchpoint");
				menu.add(toggle);
				toggle.setAction(new AbstractAction(toggle.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (breakpoint == null) return;
						breakpoint.setEnabled(!breakpoint.isEnabled());
						repaintRuler();
						BreakpointWindow.update();
					}
				});
				toggle.setEnabled(breakpoint != null);
				MenuItem settings = new MenuItem("Watchpoint Properties...");
				menu.add(settings);
				settings.setAction(new AbstractAction(settings.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						openBreakpointWindow(); // open Breakpoints window
						BreakpointWindow.selectBreakpoint(breakpoint); // select the breakpoint
					}
				});
				settings.setEnabled(breakpoint != null);

				menu.addSeparator();
				// hierarchy
				MenuItem menuItem = new MenuItem("Open Reference Hierarchy");
				menu.add(menuItem);
				menuItem.setAction(new AbstractAction(menuItem.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (systemDebugger.isRAMaddress(enumAddress))
							ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getRamReferenceHierarchy(enumAddress));
						else
							ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getSramReferenceHierarchy(enumAddress, 0));
					}
				});
				menuItem.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
				// select in memory editor
				menu.addSeparator();
				MenuItem select = new MenuItem("Select in Memory Editor");
				menu.add(select);
				select.setAction(new AbstractAction(select.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						int start = getSelectedRamAddress();
						int[] rows = table.getSelectedRows();
						// The end is taken from the last selected row and clamped so that
						// start..end is never reversed.
						int end = getRamAddressAtRow(rows[rows.length - 1]);
						if (end < start) end = start;
						openEnumAddressInMemoryEditor(start, end);
					}
				});
				select.setAccelerator(keySettings.getKeyStroke("SelectInMemoryEditor"));
				if (systemDebugger.isRAMaddress(enumAddress)) {
					menuItem = new MenuItem("Watch");
					menu.add(menuItem);
					menuItem.setAction(new AbstractAction(menuItem.getText()) {
						@Override
						public void actionPerformed(ActionEvent e) {
							RAMWatchWindow.open(Debugger.this, asExpression(getSelectedRamAddress()).wrapInRead(), false);
						}
					});
					menuItem.setAccelerator(keySettings.getKeyStroke("Watch"));
				}
				menu.show(comp, p.x, p.y);
			}

			// Port rows are checked separately from RAM rows, and a negative result means the row
			// is not a port.
			int port = getPortAtRow(table.getSelectedRow());
			if (port >= 0) {
				// watch point
				MenuItem watchpoint = new MenuItem("Toggle Watchpoint");
				menu.add(watchpoint);
				watchpoint.setAction(new AbstractAction(watchpoint.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						togglePortBreakpoint(port);
					}
				});
				watchpoint.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));
				final Breakpoint breakpoint = getPortBreakpoint(port);
				MenuItem toggle = new MenuItem((breakpoint != null && !breakpoint.isEnabled() ? "Enable" : "Disable") + " Watchpoint");
				menu.add(toggle);
				toggle.setAction(new AbstractAction(toggle.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (breakpoint == null) return;
						breakpoint.setEnabled(!breakpoint.isEnabled());
						repaintRuler();
						BreakpointWindow.update();
					}
				});
				toggle.setEnabled(breakpoint != null);
				MenuItem settings = new MenuItem("Watchpoint Properties...");
				menu.add(settings);
				settings.setAction(new AbstractAction(settings.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						openBreakpointWindow(); // open Breakpoints window
						BreakpointWindow.selectBreakpoint(breakpoint); // select the breakpoint
					}
				});
				settings.setEnabled(breakpoint != null);

				menu.addSeparator();
				// hierarchy
				MenuItem menuItem = new MenuItem("Open Reference Hierarchy");
				menu.add(menuItem);
				menuItem.setAction(new AbstractAction(menuItem.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						boolean isInputPort = isInputPortAtRow(table.getSelectedRow());
						// Input and output names are looked up under port and -port and compared
						// by reference. Two absent names also count as the same, so both
						// directions are included.
						boolean sameName = portNames.get(port) == portNames.get(-port); // same name for input and output
						// The first flag selects input references and the second output ones. A
						// shared name turns both on whatever the row direction.
						ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getPortReferenceHierarchy(port, isInputPort || sameName, !isInputPort || sameName));
					}
				});
				menuItem.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
				menu.show(comp, p.x, p.y);
			}
			// The row below an address row may carry a label, and its hierarchy is offered here.
			final Z80Disassembler.SourceLine line2 = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow() + 1, 1);
			if (hasLabel(line2)) {
				MenuItem menuItem = new MenuItem("Open Reference Hierarchy");
				menu.add(menuItem);
				menuItem.setAction(new AbstractAction(menuItem.getText()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getReferenceHierarchy(line2.getAddress()));
					}
				});
				menuItem.setAccelerator(keySettings.getKeyStroke("OpenReferenceHierarchy"));
				menu.show(comp, p.x, p.y);
			}
		}
	}

}
