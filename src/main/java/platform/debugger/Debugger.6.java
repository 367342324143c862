package platform.debugger;
import common.KeySettings;
import common.MenuItem;
import common.Properties;
import disassembler.Z80Disassembler;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.table.DefaultTableModel;
import platform.Emulicious;
import platform.MemoryEditor;

/**
 * Debugger dialog that listens to the system debugger for system and breakpoint events. The static
 * helpers below act on the instance held in debugger and do nothing while it is null.
 */
public class Debugger extends JDialog implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener {

	private final JTable table;

	private SystemDebugger systemDebugger;

	private final JMenu menuRun;
	private final MenuItem menuItemBreakpoints = new MenuItem("Breakpoints", 98);
	private final MenuItem menuItemTracer = new MenuItem("Tracer", 116);
	private final MenuItem menuItemProfiler = new MenuItem("Profiler", 112);
	private final MenuItem menuItemCoverage = new MenuItem("Coverage", 103);

	private final MenuItem menuItemPlotter = new MenuItem("Plotter", 111);

	private final MenuItem menuItemRamWatch = new MenuItem("RAM Watch", 119);
	private final MenuItem menuItemRamSearch = new MenuItem("RAM Search", 101);

	private final DefaultTableModel expressionsTableModel;

	private int[] memory;

	private util.map.Map<String> portNames;

	private boolean highlighting_2;
	private boolean highlightWhileRunning;
	private File highlighterFile;

	private File prfFile;

	private final Properties properties;
	private final KeySettings keySettings;

	private JMenu makeMenuSyntaxHighlighting() {
		final Properties properties = this.properties;
		final JMenu menu = new JMenu("Syntax Highlighting");
		menu.setMnemonic('h');
		menu.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				// The menu is rebuilt on every open, so the check states and the highlighter list
				// follow the current properties and the files in the highlighters directory.
				menu.removeAll();
				final JCheckBoxMenuItem menuItemEnabled = new JCheckBoxMenuItem("Enabled", Boolean.parseBoolean(properties.getProperty("Highlighting")));
				menu.add(menuItemEnabled);
				menuItemEnabled.setAction(new AbstractAction(menuItemEnabled.getText()) {

					@Override
					public void actionPerformed(ActionEvent e) {
						highlighting_2 = menuItemEnabled.isSelected();
						if (highlighting_2)
							properties.remove("Highlighting");
						else
							properties.setProperty("Highlighting", "" + highlighting_2);
						updateHighlighter();
					}
				});

				// The check box shows the inverse of highlightWhileRunning. HighlightWhileRunning
				// is stored only when true, so an absent property means highlighting is disabled
				// while running.
				final JCheckBoxMenuItem menuItemDisableWhileRunning = new JCheckBoxMenuItem("Disable While Running", !highlightWhileRunning);
				menu.add(menuItemDisableWhileRunning);
				menuItemDisableWhileRunning.setAction(new AbstractAction(menuItemDisableWhileRunning.getText()) {

					@Override
					public void actionPerformed(ActionEvent e) {
						highlightWhileRunning = !menuItemDisableWhileRunning.isSelected();
						if (highlightWhileRunning)
							properties.setProperty("HighlightWhileRunning", "" + highlightWhileRunning);
						else
							properties.remove("HighlightWhileRunning");
					}
				});

				menu.addSeparator();

				// one entry per highlighter base name, whichever of .chl/.xml comes first
				final HashSet<String> set = new HashSet<>();
				// listFiles returns null if the directory is missing or cannot be read; the list
				// then stays empty and the placeholder item is shown.
				final File[] files = Emulicious.getHighlightersDir().listFiles();
				if (files != null) {
					for (final File file : files) {
						final String name = file.getName().toLowerCase();
						if (name.endsWith(".chl") || name.endsWith(".xml")) {
							// The last extension is cut from the unlowered name, e.g.
							// "my.theme.xml" gives "my.theme". lastIndexOf cannot return -1 here
							// because the name ends in .chl or .xml.
							final String baseName = file.getName().substring(0, file.getName().lastIndexOf('.'));
							// The set is case sensitive and listFiles gives no order, so which of
							// two files with the same base name is listed depends on directory
							// order. Only the listed file is compared with highlighterFile.
							if (!set.contains(baseName)) {
								set.add(baseName);
								final JCheckBoxMenuItem fileItem = new JCheckBoxMenuItem(baseName, file.equals(highlighterFile));
								menu.add(fileItem);
								fileItem.setAction(new AbstractAction(fileItem.getText()) {

									@Override
									public void actionPerformed(ActionEvent e) {
										Emulicious.setHighlighter(file);
										updateHighlighter();
									}
								});
							}
						}
					}
				}

				if (set.isEmpty()) {
					menu.add(new MenuItem("No highlighters found!"));
				}
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});

		return menu;
	}

	private JMenu makeMenuExpressions() {
		final Properties properties = this.properties;
		final DefaultTableModel expressionsTableModel = this.expressionsTableModel;
		final JMenu menu = new JMenu("Expressions");
		menu.setMnemonic('e');

		final MenuItem clearItem = new MenuItem("Clear Expressions", 99);
		menu.add(clearItem);
		clearItem.setAction(new AbstractAction(clearItem.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Setting the row count to 0 removes every expression row.
				expressionsTableModel.setRowCount(0);
			}
		});

		menu.addSeparator();

		final MenuItem importItem = new MenuItem("Import from Symbol File", 105);
		menu.add(importItem);
		importItem.setAction(new AbstractAction(importItem.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				importSymbolExpressions();
			}
		});

		// An absent property parses as false; enabling stores "true" and disabling removes the
		// key.
		final JCheckBoxMenuItem checkBoxMenuItem = new JCheckBoxMenuItem("Automatically import from Symbol File", Boolean.parseBoolean(properties.getProperty("AutoImportSymbolExpressions")));
		menu.add(checkBoxMenuItem);
		checkBoxMenuItem.setAction(new AbstractAction(checkBoxMenuItem.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (checkBoxMenuItem.isSelected())
					properties.setProperty("AutoImportSymbolExpressions", "true");
				else
					properties.remove("AutoImportSymbolExpressions");
			}
		});

		menu.addSeparator();

		final MenuItem inferItem = new MenuItem("Infer sizes from address distances", 110);
		menu.add(inferItem);
		inferItem.setAction(new AbstractAction(inferItem.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				inferExpressionSizes();
			}
		});

		final JCheckBoxMenuItem checkBoxMenuItemSize = new JCheckBoxMenuItem("Automatically infer sizes from address distances", Boolean.parseBoolean(properties.getProperty("AutoInferExpressionSizes")));
		menu.add(checkBoxMenuItemSize);
		checkBoxMenuItemSize.setAction(new AbstractAction(checkBoxMenuItemSize.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (checkBoxMenuItemSize.isSelected())
					properties.setProperty("AutoInferExpressionSizes", "true");
				else
					properties.remove("AutoInferExpressionSizes");
			}
		});

		return menu;
	}

	private JMenu makeMenuTools() {
		final Properties properties = this.properties;

		final JMenu menu = new JMenu("Tools");
		menu.setMnemonic('t');

		menu.add(menuItemBreakpoints);
		menuItemBreakpoints.setAction(new AbstractAction(menuItemBreakpoints.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				openBreakpointWindow();
			}
		});

		menu.add(menuItemTracer);
		menuItemTracer.setAction(new AbstractAction(menuItemTracer.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				TracerWindow.open(Debugger.this, systemDebugger, false);
			}
		});

		menu.add(menuItemProfiler);
		menuItemProfiler.setAction(new AbstractAction(menuItemProfiler.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				ProfilerWindow.open(Debugger.this, prfFile, false);
			}
		});

		menu.add(menuItemCoverage);
		menuItemCoverage.setAction(new AbstractAction(menuItemCoverage.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				CoverageWindow.open(Debugger.this, false);
			}
		});

		menu.add(menuItemPlotter);
		menuItemPlotter.setAction(new AbstractAction(menuItemPlotter.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				PlotterWindow.open(Debugger.this, memory, false);
			}
		});

		menu.add(menuItemRamWatch);
		menuItemRamWatch.setAction(new AbstractAction(menuItemRamWatch.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				RAMWatchWindow.open(Debugger.this, false);
			}
		});

		menu.add(menuItemRamSearch);
		menuItemRamSearch.setAction(new AbstractAction(menuItemRamSearch.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				RAMSearchWindow.open(Debugger.this, false);
			}
		});

		menu.addSeparator();

		final JCheckBoxMenuItem menuItemEnableAssembler = new JCheckBoxMenuItem("Open Assembler When Typing");
		menu.add(menuItemEnableAssembler);
		menuItemEnableAssembler.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Stored as "true" or "false"; the menu listener below reloads the check state
				// from this property each time the menu opens.
				properties.setProperty("EnableAssembler", menuItemEnableAssembler.isSelected() + "");
				if (menuItemEnableAssembler.isSelected())
					table.addKeyListener(assemblerKeyListener);
				else
					table.removeKeyListener(assemblerKeyListener);
			}
		});

		final MenuItem settingsItem = new MenuItem("Disassembler Settings...", 115);
		menu.add(settingsItem);
		settingsItem.setAction(new AbstractAction(settingsItem.getText()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				// This is read before the dialog is created, so a change the dialog makes to the
				// call setting can be detected afterwards.
				final boolean oldCallsToUnknown = Boolean.parseBoolean(properties.getProperty("DisassemblerAllowCallsToUnknownRAM"));
				final DisassemblerSettingsDialog dialog = new DisassemblerSettingsDialog(Debugger.this);
				if (dialog.getResult()) {
					// a changed call setting needs a full disassembly, other settings only the lines
					if (Boolean.parseBoolean(properties.getProperty("DisassemblerAllowCallsToUnknownRAM")) != oldCallsToUnknown) {
						updateDisassembly();
					} else {
						updateDisassemblyLines();
					}
					updateHighlighter();
				}
			}
		});

		menu.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				menuItemEnableAssembler.setSelected(Boolean.parseBoolean(properties.getProperty("EnableAssembler")));
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});

		return menu;
	}

	/**
	 * True for a selected code row that has a label, holds a 2-byte data item, or has an
	 * instruction whose destination is labelled, whose argument is a RAM address, or which has a
	 * port hierarchy. Because && binds tighter than ||, the instruction null check guards both the
	 * destination and the port tests. A row with a negative address defers to the row after it, if
	 * there is one.
	 */
	private boolean canOpenReferenceHierarchy() {
		if (table.getSelectedRow() >= 0) {
			// Column 1 of the table holds the SourceLine of each row.
			final Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow(), 1);
			if (line.getAddress() >= 0) {
				if (hasLabel(line) || Debugger.getDataSize(line) == 2 || line.getInstruction() != null && (line.getInstruction().hasDestination() && (hasLabel(Z80Disassembler.getDestination(line.getAddress(), systemDebugger.getRamRomMap())) || systemDebugger.isRAMaddress(line.getInstruction().getArg())) || Z80Disassembler.getPortReferenceHierarchy(line, portNames) != null)) {
					return true;
				}
			} else if (table.getSelectedRow() + 1 < table.getRowCount()) {
				final Z80Disassembler.SourceLine nextLine = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow() + 1, 1);
				if (nextLine.getInstruction() != null || hasLabel(nextLine)) {
					return true;
				}
			}
		}
		return false;
	}

	void installRunActions(JComponent component) {
		if (component.getActionMap() == null || component.getInputMap() == null) {
			return;
		}
		// Each run menu item's accelerator serves as both the input-map key and the action-map
		// key. Components that are not MenuItem, such as separators, are skipped.
		for (final Component menuComponent : menuRun.getMenuComponents()) {
			if (menuComponent instanceof MenuItem) {
				final MenuItem item = (MenuItem) menuComponent;
				component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(item.getAccelerator(), item.getAccelerator());
				component.getActionMap().put(item.getAccelerator(), item.getAction());
			}
		}
	}

	static Debugger debugger;

	public static void removeAction(KeyStroke key) {
		if (debugger != null && key != null) {
			final InputMap map = debugger.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			// The command bound to the key must be looked up before the binding is removed,
			// because afterwards it can no longer be found to drop its action.
			final Object command = map.get(key);
			debugger.getRootPane().getActionMap().remove(command);
			map.remove(key);
		}
	}

	public static void addAction(String name, KeyStroke key, Action action) {
		if (debugger != null && name != null && key != null && action != null) {
			// The window-wide input map lets the shortcut fire whichever child has focus. Any null
			// argument makes the call do nothing.
			debugger.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, name);
			debugger.getRootPane().getActionMap().put(name, action);
		}
	}

	void openROMaddressInMemoryEditor(int address, int endAddress) {
		MemoryEditor.openROMaddress(debugger, Emulicious.memoryEditorModel, address, endAddress);
	}

	void openRAMaddressInMemoryEditor(int address, int endAddress) {
		MemoryEditor.openRAMaddress(debugger, Emulicious.memoryEditorModel, systemDebugger.mapAddress(address), systemDebugger.mapAddress(endAddress));
	}

	void openSRAMaddressInMemoryEditor(int address, int endAddress) {
		MemoryEditor.openSRAMaddress(debugger, Emulicious.memoryEditorModel, systemDebugger.mapAddress(address), systemDebugger.mapAddress(endAddress));
	}

	void openEnumAddressInMemoryEditor(int address, int endAddress) {
		if (systemDebugger.isRAMaddress(address))
			openRAMaddressInMemoryEditor(systemDebugger.mapAddress(address), systemDebugger.mapAddress(endAddress));
		else
			openSRAMaddressInMemoryEditor(address, endAddress);
	}

	private static void openBreakpointWindow() {
		openBreakpointWindow(false);
	}

	/**
	 * The debugger's breakpoint listener is registered again each time the window is opened.
	 */
	private static void openBreakpointWindow(boolean focus) {
		if (debugger != null) {
			BreakpointWindow.open(debugger, focus);
			BreakpointWindow.registerBreakpointListener(debugger.systemDebugger);
		}
	}

	Breakpoint getBreakpointAt(Point point) {
		// The row comes from dividing the y position by one fixed row height, e.g. y=45 with
		// height 16 gives row 2. That view row is then read directly from the model.
		final int row = point.y / table.getRowHeight();
		final Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getModel().getValueAt(row, 1);

		// Order of lookup: the code address of the line first, then a RAM address, then a port.
		// Each is looked up only when the ones before it are absent.
		final int ramAddress = line.getAddress() < 0 ? getRamAddressAtRow(row) : -1;
		final int portAddress = line.getAddress() < 0 && ramAddress < 0 ? getPortAtRow(row) : -1;

		// Rows with no address, RAM address or port have no breakpoint.
		if (line.getAddress() < 0 && ramAddress < 0 && portAddress < 0) {
			return null;
		}
		Breakpoint breakpoint;
		if (line.getAddress() >= 0) {
			breakpoint = getBreakpoint(row);
		} else if (ramAddress >= 0) {
			if (systemDebugger.isRAMaddress(ramAddress))
				breakpoint = getRAMbreakpoint(ramAddress);
			else
				breakpoint = getSRAMbreakpoint(ramAddress);
		} else if (portAddress >= 0) {
			breakpoint = getPortBreakpoint(portAddress);
		} else {
			breakpoint = null;
		}
		return breakpoint;
	}

	void showBreakpointPopupMenu(Component component, final Point point) {
		final SystemDebugger systemDebugger = this.systemDebugger;
		final JPopupMenu menu = new JPopupMenu();

		final int row = point.y / table.getRowHeight();
		final Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getModel().getValueAt(row, 1);

		// Only rows with an address and an instruction get a breakpoint; data and memory rows get
		// a watchpoint.
		final String kind = line.getAddress() >= 0 && line.getInstruction() != null ? "Breakpoint" : "Watchpoint";

		final int ramAddress = line.getAddress() < 0 ? getRamAddressAtRow(row) : -1;
		final int portAddress = line.getAddress() < 0 && ramAddress < 0 ? getPortAtRow(row) : -1;

		// No popup is shown for rows with nothing to break on.
		if (line.getAddress() < 0 && ramAddress < 0 && portAddress < 0) {
			return;
		}

		final MenuItem toggleItem = new MenuItem("Toggle " + kind);
		menu.add(toggleItem);
		toggleItem.setAction(new AbstractAction(toggleItem.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleBreakpoint(row);
			}
		});
		// The accelerator is only shown as a key hint here; the shortcut itself is bound
		// elsewhere.
		toggleItem.setAccelerator(keySettings.getKeyStroke("ToggleBreakpoint"));

		Breakpoint breakpoint;
		if (line.getAddress() >= 0) {
			breakpoint = getBreakpoint(row);
		} else if (ramAddress >= 0) {
			if (systemDebugger.isRAMaddress(ramAddress))
				breakpoint = getRAMbreakpoint(ramAddress);
			else
				breakpoint = getSRAMbreakpoint(ramAddress);
		} else if (portAddress >= 0) {
			breakpoint = getPortBreakpoint(portAddress);
		} else {
			breakpoint = null;
		}

		// With no breakpoint the text reads "Disable", but the item is greyed out below.
		final MenuItem enableItem = new MenuItem((breakpoint == null || breakpoint.isEnabled() ? "Disable " : "Enable ") + kind);
		menu.add(enableItem);
		enableItem.setAction(new AbstractAction(enableItem.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (breakpoint == null)
					return;
				breakpoint.setEnabled(!breakpoint.isEnabled());
				repaintRuler();
				BreakpointWindow.update();
			}
		});
		enableItem.setEnabled(breakpoint != null);

		final MenuItem propertiesItem = new MenuItem(kind + " Properties...");
		menu.add(propertiesItem);
		propertiesItem.setAction(new AbstractAction(propertiesItem.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The window is opened first so that the breakpoint can be selected in it.
				openBreakpointWindow();
				BreakpointWindow.selectBreakpoint(breakpoint);
			}
		});
		propertiesItem.setEnabled(breakpoint != null);

		menu.show(component, point.x, point.y);
	}
}
