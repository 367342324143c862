package platform.debugger;
import common.MenuItem;
import common.Properties;
import disassembler.Z80Disassembler;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import platform.GoToDialog;
import system.RamRomMap;
import util.map.HashIntBiMap;
import util.map.IntBiMap;
import util.map.IntMap;

/**
 * Disassembly dialog. It receives system and breakpoint events through the SystemDebugger listener
 * interfaces.
 */
public class Debugger extends JDialog implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener
{
	private final JTable table;
	private SystemDebugger systemDebugger;
	private final MenuItem
		menuItemGoTo =
			new MenuItem("Go To",                                            103),
		menuItemGotoCurrentInstruction =
			new MenuItem("Go To Current Instruction",                        99),
		menuItemGoToDestination =
			new MenuItem("Go To Destination",                                100),
		menuItemReferenceHierarchy =
			new MenuItem("Open Reference Hierarchy",                         104),
		menuItemSelectInMemoryEditor =
			new MenuItem("Select in Memory Editor",                          109),
		menuItemWatch =
			new MenuItem("Watch",                                            119),
		menuItemFind =
			new MenuItem("Find...",                                          102),
		menuItemPrevAddress =
			new MenuItem("Previous Address in Trace",                        112),
		menuItemNextAddress =
			new MenuItem("Next Address in Trace",                            110),
		menuItemBack =
			new MenuItem("Back",                                             107),
		menuItemForward =
			new MenuItem("Forward",                                          111);
	/**
	 * Keys are SRAM addresses shown in the table. An address counts as SRAM for navigation only
	 * when it is a key here.
	 */
	private IntBiMap tableSRAMrows = new HashIntBiMap();
	private int prevAddress;
	private util.map.Map<String> portNames;
	private boolean reduceSpacing;
	private final Properties properties;
	/**
	 * Rows to return to on Back. Go To also pops from here when its dialog is cancelled.
	 */
	private LinkedList<Integer> backwardStack = new LinkedList<Integer>();

	private JMenu makeMenuNavigate()
	{
		// The anonymous handlers capture these references as they are when the menu is built.
		// Reassigning the fields later does not reach the handlers; they still use the objects
		// captured here.
		final JTable table = this.table;
		final Properties properties = this.properties;
		final IntBiMap tableSRAMrows = this.tableSRAMrows;
		final util.map.Map portNames = this.portNames;
		JMenu menu = new JMenu("Navigate");
		menu.setMnemonic('n');
		menu.add(menuItemGoTo);
		menuItemGoTo.setAction(new AbstractAction(menuItemGoTo.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				createNavigationAnchor();
				// Navigation happens live on every typed change, not only when the dialog is
				// confirmed.
				if (GoToDialog.open(Debugger.this, "Enter ROM Address (HEX) or label:", getAllLabels(), new DocumentListener()
				{
					private String prevText;

					// Deleting characters never moves the selection; only insertions navigate.
					public void removeUpdate(DocumentEvent e)
					{

					}

					public void insertUpdate(DocumentEvent e)
					{
						Document doc = e.getDocument();
						try
						{
							String text = doc.getText(0, doc.getLength());
							// Skips navigation when the text has not changed since the last event.
							if (!text.equals(prevText))
							{
								try
								{
									// Accepts "page:addr" or "addr" in hex. For example, "3:1A2B"
									// goes to page 3, address 0x1A2B, and "1A2B" uses page 0. More
									// than one colon, or any non-hex part, falls through to a
									// label lookup of the whole text.
									String[] s = text.split(":");
									if (s.length > 2)
										throw new NumberFormatException();
									int page = s.length == 2 ? Integer.parseInt(s[0], 16) : 0;
									int addr = Integer.parseInt(s.length == 2 ? s[1] : text, 16);
									goTo(addr, page);
								}
								catch (NumberFormatException e2)
								{
									setSelectedAddress(getLabelAddress(text), false);
								}
							}
							prevText = text;
						}
						catch (BadLocationException e1)
						{

						}
					}

					public void changedUpdate(DocumentEvent e)
					{

					}
				}) == null)
				{
					// A null result means the dialog was dismissed. The selection returns to the
					// row on top of backwardStack, undoing the moves made while typing.
					if (!backwardStack.isEmpty())
					{
						int row = backwardStack.pop();
						scrollRowToVisible(row);
						table.getSelectionModel().setSelectionInterval(row, row);
					}
				}
			}
		});
		menu.add(menuItemGotoCurrentInstruction);
		menuItemGotoCurrentInstruction.setAction(new AbstractAction(menuItemGotoCurrentInstruction.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				createNavigationAnchor();
				scrollToVisible(systemDebugger.getAddress());
			}
		});
		menu.addSeparator();
		final JCheckBoxMenuItem checkBoxMenuItemFollowCurrentInstruction =
			new JCheckBoxMenuItem("Follow Current Instruction", Boolean.parseBoolean(properties.getProperty("FollowCurrentInstruction")));
		menu.add(checkBoxMenuItemFollowCurrentInstruction);
		checkBoxMenuItemFollowCurrentInstruction.setAction(new AbstractAction(checkBoxMenuItemFollowCurrentInstruction.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				// Checked removes the key and unchecked stores "false", so the two states differ
				// only by whether the key is present.
				if (checkBoxMenuItemFollowCurrentInstruction.isSelected())
					properties.remove("FollowCurrentInstruction");
				else
					properties.setProperty("FollowCurrentInstruction", "false");
			}
		});
		menu.addSeparator();
		menu.add(menuItemGoToDestination);
		menuItemGoToDestination.setAction(new AbstractAction(menuItemGoToDestination.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				RamRomMap ramRomMap = systemDebugger.getRamRomMap();

				int pos = table.getSelectedRow();
				// Column 1 of the table holds the SourceLine for each row.
				Z80Disassembler.SourceLine row = (Z80Disassembler.SourceLine) table.getValueAt(pos, 1);
				if (row.getInstruction() != null)
				{
					if (row.getInstruction().hasDestination())
					{
						// Collapses any multi-row selection to this row before jumping away from
						// it.
						table.getSelectionModel().setSelectionInterval(pos, pos);
						// Resolution order is label, then RAM, then SRAM. An operand matching none
						// of these is taken as a port, keeping only its low byte: 0x12FE selects
						// port 0xFE.
						if (hasLabel(Z80Disassembler.getDestination(row.getAddress(), ramRomMap)))
							setSelectedAddress(Z80Disassembler.getDestination(row.getAddress(), ramRomMap));
						else if (systemDebugger.isRAMaddress(row.getInstruction().getArg()))
							setSelectedRAMaddress(row.getInstruction().getArg());
						else if (((IntMap) tableSRAMrows).containsKey(row.getInstruction().getArg()))
							setSelectedSRAMaddress(row.getInstruction().getArg());
						else
							setSelectedPort(row.getInstruction().getArg() & 0xFF);
					}
				}
				else if (getDataSize(row) == 2 && getSelectedAddress() >= 0)
				{
					table.getSelectionModel().setSelectionInterval(pos, pos);
					int address = getSelectedAddress();
					int dest = READ_WORD(address);
					if (hasLabel(Z80Disassembler.getDestination(address, ramRomMap, dest)))
						setSelectedAddress(Z80Disassembler.getDestination(address, ramRomMap, dest));
					else if (systemDebugger.isRAMaddress(dest))
						setSelectedRAMaddress(dest);
					else if (((IntMap) tableSRAMrows).containsKey(dest))
						setSelectedSRAMaddress(dest);
				}
			}
		});
		menu.add(menuItemReferenceHierarchy);
		menuItemReferenceHierarchy.setAction(new AbstractAction(menuItemReferenceHierarchy.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				if (canOpenReferenceHierarchy())
				{
					Z80Disassembler.SourceLine row = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow(), 1);
					// A negative address means the row has no address of its own, so the row below
					// supplies it. This requires a row to exist below the selection.
					if (row.getAddress() >= 0)
					{
						RamRomMap ramRomMap = systemDebugger.getRamRomMap();

						// With a label on the row and no operand word selected, the hierarchy
						// shows references to that label. Otherwise it shows references to what
						// the operand points at.
						if (hasLabel(row.getAddress()) && !isWordSelected())
							ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getReferenceHierarchy(row.getAddress()));
						else if (row.getInstruction() != null)
						{
							Z80Disassembler.Reference portRef = Z80Disassembler.getPortReferenceHierarchy(row, portNames);
							if (portRef != null)
								ReferenceHierarchyWindow.open(Debugger.this, portRef, row.getAddress());
							else if (systemDebugger.isRAMaddress(row.getInstruction().getArg()))
								ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getRamReferenceHierarchy(row.getInstruction().getArg()), row.getAddress());
							else if (((IntMap) tableSRAMrows).containsKey(row.getInstruction().getArg()))
								ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getSramReferenceHierarchy(row.getInstruction().getArg(), row.getAddress()), row.getAddress());
							else
								ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getReferenceHierarchy(Z80Disassembler.getDestination(row.getAddress(), ramRomMap)), row.getAddress());
						}
						else if (getDataSize(row) == 2)
						{
							int address = getSelectedAddress();
							if (address >= 0)
							{
								int dest = READ_WORD(address);
								if (systemDebugger.isRAMaddress(dest))
									ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getRamReferenceHierarchy(dest), address);
								else if (((IntMap) tableSRAMrows).containsKey(dest))
									ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getSramReferenceHierarchy(dest, address), address);
								else
									ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getReferenceHierarchy(Z80Disassembler.getDestination(address, ramRomMap, dest)), address);
							}
						}
					}
					else
					{
						Z80Disassembler.SourceLine row2 = (Z80Disassembler.SourceLine) table.getValueAt(table.getSelectedRow() + 1, 1);
						ReferenceHierarchyWindow.open(Debugger.this, Z80Disassembler.getReferenceHierarchy(row2.getAddress()));
					}
				}
			}
		});
		menu.add(menuItemSelectInMemoryEditor);
		menuItemSelectInMemoryEditor.setAction(new AbstractAction(menuItemSelectInMemoryEditor.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				int pos = getSelectedAddress();
				if (pos >= 0)
				{
					Z80Disassembler.SourceLine row = getSourceLine(pos);

					// When the operand word is selected, the range starts at the operand instead
					// of the opcode. The start skips the prefix byte, then the displacement byte,
					// then the opcode byte. For example, a prefixed instruction with a
					// displacement at 0x100 starts at 0x103; a plain one starts at 0x101.
					if (isWordSelected() && row.getInstruction() != null)
					{
						if (row.getInstruction().getPrefix() > 0)
						{
							pos++;
							if (row.getInstruction().hasDisplacement())
								pos++;
						}
						pos += 1;
					}

					int[] r = table.getSelectedRows();
					Z80Disassembler.SourceLine row2 = (Z80Disassembler.SourceLine) table.getValueAt(r[r.length - 1], 1);
					// A multi-row selection ends at the last byte of its last row. A single row
					// ends at its start, and the end is never allowed below the start.
					int pos2 = row2.getAddress() + (r.length > 1 ? row2.getSize() - 1 : 0);
					if (pos2 < pos)
						pos2 = pos;
					openROMaddressInMemoryEditor(pos, pos2);
				}
				else
				{
					pos = getSelectedRamAddress();
					if (pos >= 0)
					{
						int[] r = table.getSelectedRows();
						// RAM ranges end at the address of the last selected row, clamped so they
						// never precede the start.
						int pos2 = getRamAddressAtRow(r[r.length - 1]);
						if (pos2 < pos)
							pos2 = pos;
						openEnumAddressInMemoryEditor(pos, pos2);
					}
				}
			}
		});
		menu.add(menuItemWatch);
		menuItemWatch.setAction(new AbstractAction(menuItemWatch.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				int pos = getSelectedRamAddress();
				if (pos >= 0)
					RAMWatchWindow.open(Debugger.this, asExpression(pos).wrapInRead(), false);
			}
		});
		menu.addSeparator();
		menu.add(menuItemFind);
		menuItemFind.setAction(new AbstractAction(menuItemFind.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				FindDialog.open();
			}
		});
		menu.addSeparator();
		menu.add(menuItemPrevAddress);
		menuItemPrevAddress.setAction(new AbstractAction(menuItemPrevAddress.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				prevAddress();
			}
		});
		menu.add(menuItemNextAddress);
		menuItemNextAddress.setAction(new AbstractAction(menuItemNextAddress.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				nextAddress();
			}
		});
		menu.addSeparator();
		menu.add(menuItemBack);
		menuItemBack.setAction(new AbstractAction(menuItemBack.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				navigateBack();
			}
		});
		menu.add(menuItemForward);
		menuItemForward.setAction(new AbstractAction(menuItemForward.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				navigateForward();
			}
		});
		menu.addMenuListener(new MenuListener()
		{
			// Enablement is computed from the selection each time the menu opens.
			public void menuSelected(MenuEvent e)
			{
				menuItemPrevAddress.setEnabled(hasPrevAddress());
				menuItemNextAddress.setEnabled(hasNextAddress());
				menuItemBack.setEnabled(canNavigateBack());
				menuItemForward.setEnabled(canNavigateForward());
				checkBoxMenuItemFollowCurrentInstruction.setSelected(Boolean.parseBoolean(properties.getProperty("FollowCurrentInstruction")));
				menuItemReferenceHierarchy.setEnabled(canOpenReferenceHierarchy());
				menuItemSelectInMemoryEditor.setEnabled(getSelectedAddress() >= 0 || getSelectedRamAddress() >= 0);
				menuItemWatch.setEnabled(systemDebugger.isRAMaddress(getSelectedRamAddress()));
			}

			// Items are re-enabled once the menu closes, so their disabled state applies only
			// while the menu is shown.
			public void menuDeselected(MenuEvent e)
			{
				menuItemPrevAddress.setEnabled(true);
				menuItemNextAddress.setEnabled(true);
				menuItemBack.setEnabled(true);
				menuItemForward.setEnabled(true);
				menuItemReferenceHierarchy.setEnabled(true);
				menuItemSelectInMemoryEditor.setEnabled(true);
				menuItemWatch.setEnabled(true);
			}

			public void menuCanceled(MenuEvent e)
			{

			}
		});
		return menu;
	}

	private JMenu makeMenuView()
	{
		final JTable table = this.table;
		final Properties properties = this.properties;
		JMenu menu = new JMenu("View");
		menu.setMnemonic('v');
		// Address, byte code, offset and spacing changes alter column widths or row heights, so
		// the table is re-packed before repainting.
		menu.add(makeMenuSyntaxHighlighting());
		final JCheckBoxMenuItem checkBoxMenuItemShowAddresses =
			new JCheckBoxMenuItem("Show Addresses");
		menu.add(checkBoxMenuItemShowAddresses);
		checkBoxMenuItemShowAddresses.setAction(new AbstractAction(checkBoxMenuItemShowAddresses.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				if (checkBoxMenuItemShowAddresses.isSelected())
					properties.setProperty("DebuggerShowAddresses", "true");
				else
					properties.remove("DebuggerShowAddresses");
				packDisassemblerTable();
				table.repaint();
			}
		});
		final JCheckBoxMenuItem checkBoxMenuItemShowByteCode =
			new JCheckBoxMenuItem("Show Byte Code");
		menu.add(checkBoxMenuItemShowByteCode);
		checkBoxMenuItemShowByteCode.setAction(new AbstractAction(checkBoxMenuItemShowByteCode.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				if (checkBoxMenuItemShowByteCode.isSelected())
					properties.setProperty("DebuggerShowByteCode", "true");
				else
					properties.remove("DebuggerShowByteCode");
				packDisassemblerTable();
				table.repaint();
			}
		});
		final JCheckBoxMenuItem checkBoxMenuItemGrayAddressAndByteCode =
			new JCheckBoxMenuItem("Use Gray for Address and Byte Code");
		menu.add(checkBoxMenuItemGrayAddressAndByteCode);
		checkBoxMenuItemGrayAddressAndByteCode.setAction(new AbstractAction(checkBoxMenuItemGrayAddressAndByteCode.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				// Gray and bold store an explicit "true" or "false". The other view options remove
				// their key when turned off.
				properties.setProperty("DebuggerGrayAddressAndByteCode", checkBoxMenuItemGrayAddressAndByteCode.isSelected() + "");
				table.repaint();
			}
		});
		final JCheckBoxMenuItem checkBoxMenuItemBoldAddressAndByteCode =
			new JCheckBoxMenuItem("Use Bold Font for Address and Byte Code");
		menu.add(checkBoxMenuItemBoldAddressAndByteCode);
		checkBoxMenuItemBoldAddressAndByteCode.setAction(new AbstractAction(checkBoxMenuItemBoldAddressAndByteCode.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				properties.setProperty("DebuggerBoldAddressAndByteCode", checkBoxMenuItemBoldAddressAndByteCode.isSelected() + "");
				table.repaint();
			}
		});
		menu.addSeparator();
		final JCheckBoxMenuItem checkBoxMenuItemShowCoverage =
			new JCheckBoxMenuItem("Show Coverage");
		menu.add(checkBoxMenuItemShowCoverage);
		checkBoxMenuItemShowCoverage.setAction(new AbstractAction(checkBoxMenuItemShowCoverage.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				if (!checkBoxMenuItemShowCoverage.isSelected())
					properties.setProperty("DebuggerShowCoverage", "false");
				else
					properties.remove("DebuggerShowCoverage");
				table.repaint();
			}
		});
		final JCheckBoxMenuItem checkBoxMenuItemHighlightTrace =
			new JCheckBoxMenuItem("Highlight Trace");
		menu.add(checkBoxMenuItemHighlightTrace);
		checkBoxMenuItemHighlightTrace.setAction(new AbstractAction(checkBoxMenuItemHighlightTrace.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				if (!checkBoxMenuItemHighlightTrace.isSelected())
					properties.setProperty("DebuggerHighlightTrace", "false");
				else
					properties.remove("DebuggerHighlightTrace");
				table.repaint();
			}
		});
		menu.addSeparator();
		final JCheckBoxMenuItem checkBoxMenuItemDisplayOffsets =
			new JCheckBoxMenuItem("Display Addresses as File Offsets");
		menu.add(checkBoxMenuItemDisplayOffsets);
		checkBoxMenuItemDisplayOffsets.setAction(new AbstractAction(checkBoxMenuItemDisplayOffsets.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				if (checkBoxMenuItemDisplayOffsets.isSelected())
					properties.setProperty("DebuggerDisplayOffsets", "true");
				else
					properties.remove("DebuggerDisplayOffsets");
				// The coverage window is refreshed because it also shows addresses.
				CoverageWindow.update();
				packDisassemblerTable();
				table.repaint();
			}
		});
		final JCheckBoxMenuItem checkBoxMenuItemReduceSpacing =
			new JCheckBoxMenuItem("Reduce Row Spacing");
		menu.add(checkBoxMenuItemReduceSpacing);
		checkBoxMenuItemReduceSpacing.setAction(new AbstractAction(checkBoxMenuItemReduceSpacing.getText())
		{
			public void actionPerformed(ActionEvent e)
			{
				// Kept in a field as well as in the properties, and set before packing so the new
				// row spacing is applied.
				reduceSpacing = checkBoxMenuItemReduceSpacing.isSelected();
				properties.setProperty("DebuggerReduceSpacing", reduceSpacing + "");
				packDisassemblerTable();
				table.repaint();
			}
		});
		menu.addMenuListener(new MenuListener()
		{
			// Check states are reloaded from the properties on every open, so changes made
			// elsewhere are reflected here.
			public void menuSelected(MenuEvent e)
			{
				checkBoxMenuItemShowAddresses.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerShowAddresses")));
				checkBoxMenuItemShowByteCode.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerShowByteCode")));
				checkBoxMenuItemHighlightTrace.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerHighlightTrace")));
				checkBoxMenuItemShowCoverage.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerShowCoverage")));
				checkBoxMenuItemDisplayOffsets.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerDisplayOffsets")));
				checkBoxMenuItemReduceSpacing.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerReduceSpacing")));
				checkBoxMenuItemGrayAddressAndByteCode.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerGrayAddressAndByteCode")));
				checkBoxMenuItemBoldAddressAndByteCode.setSelected(Boolean.parseBoolean(properties.getProperty("DebuggerBoldAddressAndByteCode")));
			}

			public void menuDeselected(MenuEvent e)
			{

			}

			public void menuCanceled(MenuEvent e)
			{

			}
		});
		return menu;
	}
}
