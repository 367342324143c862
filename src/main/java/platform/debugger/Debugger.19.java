package platform.debugger;

import assembler.SourceMap;
import assembler.Z80Instruction;
import common.Properties;
import disassembler.Z80Disassembler;
import highlighting.Highlighter;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.io.File;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import platform.Emulicious;
import platform.MemoryEditor;
import util.queue.CyclicIntBuffer;

public class Debugger extends JDialog implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener {

	static final Color[] COLORS_TRACE = new Color[98];
	static final Color COLOR_HIGHLIGHT = new Color(1086373888, true);
	private final JTable table;
	private SystemDebugger systemDebugger;
	private int[] tableRows;
	private int[] memory;
	private boolean highlighting;
	private boolean highlightWhileRunning;
	private Highlighter highlighter;
	private boolean reduceSpacing;
	private final Properties properties;
	private int address = -2;
	private int addressToHighlight = -2;
	private int selectedWordStart = -1;
	private int selectedWordEnd = -1;
	static Debugger debugger;
	private static boolean dapDebugging;
	private static FindDialog findDialog;

	class DisassemblerCellRenderer extends DefaultTableCellRenderer {

		private final util.map.HashMap<String> ADDRESS_STRINGS = new util.map.HashMap<>();
		private final int digits;
		private boolean prevDisplayOffsets;

		DisassemblerCellRenderer() {
			// Count the hex digits needed for the highest memory index. For example, 0x10000 bytes
			// gives 0xFFFF and 4 digits, and 0x400000 bytes gives 6 digits. A memory of one byte
			// gives 0 digits and an empty address.
			int i = memory.length - 1;
			int d = 0;
			while (i > 0) {
				i = i / 16;
				d++;
			}
			this.digits = d;
		}

		private String getAddressString(int address) {
			boolean displayOffsets = Boolean.parseBoolean(properties.getProperty("DebuggerDisplayOffsets"));

			// Cached strings depend on this setting, so the whole cache is dropped whenever it
			// flips.
			if (displayOffsets != prevDisplayOffsets) {
				prevDisplayOffsets = displayOffsets;
				ADDRESS_STRINGS.clear();
			}
			String string = ADDRESS_STRINGS.get(address);
			if (string == null) {
				if (displayOffsets) {
					string = "";
					int a = address;
					int d = digits;
					// Digits are built from the low end in groups of 4, 2 and finally 1. For
					// example, 0x12345 with 5 digits gives "2345", then "1", making "12345".
					while (d > 0) {
						if (d >= 4) {
							string = getHexStringWord(a & 0xFFFF) + string;
							a = a >> 16;
							d -= 4;
						} else if (d >= 2) {
							string = getHexStringByte(a & 0xFF) + string;
							a = a >> 8;
							d -= 2;
						} else {
							// Only reached with exactly one digit left, so the address is not
							// shifted again.
							string = getHexStringByte(a & 0xF).substring(1) + string;
							d--;
						}
					}
				} else {
					string = systemDebugger.romAddressToString(address);
				}
				// The cache stores the padded form, so the two spaces on each side are added only
				// once per address.
				ADDRESS_STRINGS.put(address, string = "  " + string + "  ");
			}
			return string;
		}

		private void showCoverage(Component comp, int row) {
			Color color = getCoverageColor(row);
			if (color != null) {
				comp.setBackground(color);
			}
		}

		private void highlightSelectedWord(JLabel label, boolean highlightEnabled) {
			String selectedText = label.getText();
			String ltext = "";
			if (highlightEnabled && highlighter != null) {
				// copy leading tags unchanged
				while (!selectedText.isEmpty() && '<' == selectedText.charAt(0)) {
					ltext += selectedText.substring(0, selectedText.indexOf('>') + 1);
					selectedText = selectedText.substring(selectedText.indexOf('>') + 1);
				}
				// advance to the selection start; an entity counts as one character, tags count as none
				int pos = 0;
				// Stops once no tag remains in the text. Any rest of the distance is left to the
				// end-of-selection step.
				while (pos < selectedWordStart && selectedText.indexOf('<') >= 0) {
					// indexOf returns -1 when the character is absent, and "& 0xFFFF" turns that
					// into 65535, so a missing '&' or '<' never wins the min.
					int l = Math.min(selectedWordStart - pos, Math.min(selectedText.indexOf('&') & 0xFFFF, selectedText.indexOf('<') & 0xFFFF));
					pos += l;
					ltext += selectedText.substring(0, l);
					selectedText = selectedText.substring(l);
					while (!selectedText.isEmpty() && ('&' == selectedText.charAt(0) || '<' == selectedText.charAt(0))) {
						if ('&' == selectedText.charAt(0)) {
							ltext += selectedText.substring(0, selectedText.indexOf(';') + 1);
							selectedText = selectedText.substring(selectedText.indexOf(';') + 1);
							pos++;
						} else if ('<' == selectedText.charAt(0)) {
							ltext += selectedText.substring(0, selectedText.indexOf('>') + 1);
							selectedText = selectedText.substring(selectedText.indexOf('>') + 1);
						}
					}
				}
			} else {
				// Without highlighting, spaces become &nbsp; so the HTML label keeps the column
				// alignment.
				ltext = selectedText.substring(0, selectedWordStart).replace(" ", "&nbsp;");
				selectedText = selectedText.substring(selectedWordStart).replace(" ", "&nbsp;");
			}

			// the selection ends at the next tag at the latest
			int l = Math.min(selectedWordEnd - selectedWordStart, selectedText.indexOf('<') & 0xFFFF);
			String rtext = "";
			// If the selection runs past the text, nothing is marked, but the text is still
			// wrapped in html below.
			if (l <= selectedText.length()) {
				rtext = selectedText.substring(l);
				selectedText = selectedText.substring(0, l);
				selectedText = "<font color =\"white\" style=\"background-color:blue\">" + selectedText + "</font>";
				selectedText = ltext + selectedText + rtext;
			}
			if (!selectedText.startsWith("<html>")) {
				selectedText = "<html>" + selectedText + "</html>";
			}
			label.setText(selectedText);
		}

		private void showDisplacement(Z80Instruction instruction, JLabel component) {
			if (!instruction.hasDisplacement()) {
				return;
			}
			String offsetString = "";
			// A zero displacement adds no offset text, so the note reads "ix = ..." style without
			// "+0".
			if ((instruction.getDisplacement() > 0)) {
				offsetString = "+" + Integer.toString(instruction.getDisplacement());
			} else if ((instruction.getDisplacement() < 0)) {
				offsetString = Integer.toString(instruction.getDisplacement());
			}
			// Wraps the effective address to 16 bits. For example, 0xFFF0 + 0x20 gives 0x0010. The
			// same index also picks the register name shown below.
			int offsetAddress = (systemDebugger.getRegisterValue((instruction.getPrefix() >> 5) & 5)
					+ instruction.getDisplacement()) & 0xFFFF;
			String text = null;
			if (systemDebugger.isRAMaddress(offsetAddress)) {
				text = getRamLabel(offsetAddress);
			} else if (systemDebugger.isROMaddress(offsetAddress)) {
				text = getLabel(offsetAddress);
			}
			if (text != null) {
				component
						.setText(component.getText() + "\t; " + systemDebugger.getRegisterNames()[(instruction.getPrefix() >> 5) & 5].toLowerCase() + offsetString + " = "
								+ text);
			} else {
				component
						.setText(component.getText() + "\t; " + systemDebugger.getRegisterNames()[(instruction.getPrefix() >> 5) & 5].toLowerCase() + offsetString + " = $"
								+ Integer.toHexString(offsetAddress).toUpperCase());
			}
		}

		/**
		 * Byte code is shown only for lines with an instruction. Bold with gray uses GRAY, and
		 * gray alone uses DARK_GRAY.
		 */
		private void showAddressAndByteCode(Z80Disassembler.SourceLine sourceLine, JLabel label) {
			boolean addresses = Boolean.parseBoolean(properties.getProperty("DebuggerShowAddresses"));
			if (sourceLine.getInstruction() != null && Boolean.parseBoolean(properties.getProperty("DebuggerShowByteCode"))) {
				if (Boolean.parseBoolean(properties.getProperty("DebuggerBoldAddressAndByteCode"))) {
					label.setFont(getFont().deriveFont(Font.BOLD));
					if (Boolean.parseBoolean(properties.getProperty("DebuggerGrayAddressAndByteCode"))) {
						label.setForeground(Color.GRAY);
					}
				} else if (Boolean.parseBoolean(properties.getProperty("DebuggerGrayAddressAndByteCode"))) {
					label.setForeground(Color.DARK_GRAY);
				}
				StringBuilder text = new StringBuilder();
				if (addresses) {
					text.append(getAddressString(sourceLine.getAddress()));
				}
				for (int ii = 0; ii < sourceLine.getSize(); ii++) {
					text.append(' ').append(getHexStringByte(memory[sourceLine.getAddress() + ii]));
				}
				text.append("  ");
				label.setText(text.toString());
			} else if (addresses) {
				if (Boolean.parseBoolean(properties.getProperty("DebuggerBoldAddressAndByteCode"))) {
					label.setFont(getFont().deriveFont(Font.BOLD));
					if (Boolean.parseBoolean(properties.getProperty("DebuggerGrayAddressAndByteCode"))) {
						label.setForeground(Color.GRAY);
					}
				} else if (Boolean.parseBoolean(properties.getProperty("DebuggerGrayAddressAndByteCode"))) {
					label.setForeground(Color.DARK_GRAY);
				}
				label.setText(getAddressString(sourceLine.getAddress()));
			}
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			JComponent c = comp instanceof JComponent ? (JComponent) comp : null;
			if (reduceSpacing && c != null) {
				c.setBorder(null);
			}
			// Rows whose column 1 holds no SourceLine keep the default rendering.
			if (!(table.getValueAt(row, 1) instanceof Z80Disassembler.SourceLine)) {
				return comp;
			}
			Z80Disassembler.SourceLine sl = (Z80Disassembler.SourceLine) table.getValueAt(row, 1);
			// Syntax colours apply only while the system is suspended, unless highlighting while
			// running is enabled.
			boolean highlightEnabled = highlighting && (highlightWhileRunning || systemDebugger.isSuspended());
			if (highlightEnabled && highlighter != null) {
				comp.setForeground(isSelected ? highlighter.getSelectionForeground() : table.getForeground());
				comp.setBackground(isSelected ? highlighter.getSelectionBackground() : table.getBackground());
			} else {
				comp.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
				comp.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			}
			if (sl == null) {
				return comp;
			}
			// The highlight address takes precedence over selection, current line, trace and
			// coverage colours.
			if (addressToHighlight == sl.getAddress()) {
				comp.setForeground(Color.BLACK);
				comp.setBackground(COLOR_HIGHLIGHT);
			} else if (!isSelected) {
				// The current address counts as this line if it falls anywhere within the
				// instruction's bytes.
				if (address >= sl.getAddress() && address < sl.getAddress() + sl.getSize()) {
					if (highlightEnabled && highlighter != null) {
						comp.setForeground(highlighter.getCurrentLineForeground());
						comp.setBackground(highlighter.getCurrentLineBackground());
					} else {
						comp.setBackground(Color.CYAN);
					}
				} else if (systemDebugger.isSuspended() && Boolean.parseBoolean(properties.getProperty("DebuggerHighlightTrace"))) {
					CyclicIntBuffer trace = getTrace();
					int index = trace.indexOf(sl.getAddress());
					int traceSize = trace.size();
					if (index >= 0) {
						// Scales the trace position onto the colour table. With 50 trace entries,
						// index 0 maps to 0 and index 49 maps to 97. A single entry divides by 1
						// and maps to 0.
						comp.setBackground(getColorTrace(index * (COLORS_TRACE.length - 1) / Math.max(traceSize - 1, 1)));
					} else if (Boolean.parseBoolean(properties.getProperty("DebuggerShowCoverage"))) {
						showCoverage(comp, row);
					}
				} else if (Boolean.parseBoolean(properties.getProperty("DebuggerShowCoverage"))) {
					showCoverage(comp, row);
				}
			}
			if (comp instanceof JLabel) {
				JLabel label = (JLabel) comp;
				// Code text goes to column 1 and above, and also to lines without an address.
				// Column 0 of addressed lines shows the address and byte code.
				if (column >= 1 || sl.getAddress() < 0) {
					if (value instanceof Z80Disassembler.SourceLine) {
						Z80Instruction instruction = ((Z80Disassembler.SourceLine) value).getInstruction();
						// Conditions and breakpoint messages are annotated only on lines starting
						// within 8 bytes from the current address, evaluated against the current
						// registers.
						if (sl.getAddress() >= address && sl.getAddress() - address < 8) {
							if (instruction != null && instruction.isConditional()) {
								if (highlightEnabled && highlighter != null) {
									label.setText(label.getText()
											+ (systemDebugger.isConditionMet(instruction.getCondition()) ? "\t; condition <font color=\"green\">met</font>"
													: "\t; condition <font color=\"red\">unmet</font>"));
								} else {
									label.setText(label.getText() + (systemDebugger.isConditionMet(instruction.getCondition()) ? "\t; condition met" : "\t; condition unmet"));
								}
							}
							if (address >= sl.getAddress() && address < sl.getAddress() + sl.getSize() && systemDebugger.isBreakpointHit()
									&& systemDebugger.getBreakpointMessage() != null) {
								if (highlightEnabled && highlighter != null) {
									label.setText(label.getText() + "\t; <font color=\"red\">" + systemDebugger.getBreakpointMessage() + "</font>");
								} else {
									label.setText(label.getText() + "\t; " + systemDebugger.getBreakpointMessage());
								}
							}
						}

						if (instruction != null && instruction.getPrefix() > 0) {
							showDisplacement(instruction, label);
						}
					}
					// Annotations are appended before highlighting so they pass through the
					// highlighter. Selection marking runs afterwards because it walks the tags
					// produced here.
					if (value instanceof Z80Disassembler.SourceLine && highlightEnabled && highlighter != null) {
						label.setText(highlighter.highlight(label.getText()));
					} else {
						label.setText(label.getText().replace("\t", "    "));
					}
					if (isSelected && isWordSelected()) {
						highlightSelectedWord(label, highlightEnabled);
					}
				} else {
					showAddressAndByteCode(sl, label);
				}
			}
			// Content wider than the column widens it. The exception is addressless lines outside
			// the code column, which get a tooltip instead.
			if (comp instanceof JComponent && comp.getPreferredSize().width > table.getColumnModel().getColumn(column).getWidth()) {
				if (sl.getAddress() < 0 && column != 1) {
					// lines without an address show their full text as a tooltip outside the code column
					((JComponent) comp).setToolTipText(value.toString());
				} else {
					resizeColumn(column, comp.getPreferredSize());
				}
			} else {
				((JComponent) comp).setToolTipText(null);
			}
			return comp;
		}
	}

	interface StackFrame {

		String getName();

		int getBegin();

		int getEnd();

		int getAddress();

		int size();

		int getAddress(int ii);

		int getValue(int ii);

		int getSource(int ii);

		File getFile();

		int getLineNumber();
	}

	private class DebugStackFrame implements StackFrame {

		private final String name;
		private final int address;
		private final int begin;
		private final int end;

		DebugStackFrame(String name, int address, int begin, int end) {
			this.name = name;
			this.begin = begin;
			this.end = end;
			// A negative address means the frame belongs to the current address.
			this.address = address < 0 ? systemDebugger.getAddress() : address;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public int getBegin() {
			return begin;
		}

		@Override
		public int getEnd() {
			return end;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public int getAddress(int ii) {
			// Slot ii lies 2 bytes above end, so end is the lowest stack address of the frame.
			return getEnd() + ii * 2;
		}

		@Override
		public int getValue(int ii) {
			// Little-endian: the byte at +1 is the high byte. For example, 0x34 at end and 0x12 at
			// end+1 gives 0x1234.
			return systemDebugger.getByte(getEnd() + ii * 2 + 1) << 8 | systemDebugger.getByte(getEnd() + ii * 2);
		}

		@Override
		public int getSource(int ii) {
			// Returns -1 when the slot has no known source. It returns the register count when the
			// source instruction is not recognised.
			int register = -1;
			int registers = systemDebugger.getRegisterNames().length;
			int address = getAddress(ii);
			int stackSourceAddress = systemDebugger.getStackSource(address);
			if (stackSourceAddress >= 0) {
				register = registers;
				Z80Instruction instruction = getInstruction(stackSourceAddress);
				if (instruction != null) {
					// Bits 4 and 5 of a push opcode select the pair. Slot 2 is the HL pair.
					if ((instruction.getOpCode() & 0xCF) == 0xC5) {
						// push: the register pair comes from the opcode, a prefix replaces the HL slot
						int hlRegister = instruction.getPrefix() != 0 ? (instruction.getPrefix() >> 5) & 5 : 2;
						register = instruction.getOpCode() >> 4 & 3;
						if (register == 2) {
							register = hlRegister;
						}
					} else if (instruction.getOpCode() == 0xE3) {
						register = 2;
						if (instruction.getPrefix() > 0) {
							register = (instruction.getPrefix() >> 5) & 5;
						}
					} else if (instruction.isCall()) {
						register = systemDebugger.indexOfPC();
					}
				}
				// A labelled stack slot whose register is unknown is treated as a return address.
				if (getStackLabel(address) != null) {
					if (register >= registers) {
						register = systemDebugger.indexOfPC();
					}
				}
			}
			return register;
		}

		@Override
		public int size() {
			// Equal bounds mean an empty frame. Otherwise the count rounds up, so begin - end = 3
			// gives 2 slots.
			if (begin == end) {
				return 0;
			}
			return (begin - end - 1) / 2 + 1;
		}

		@Override
		public File getFile() {
			SourceMap sourceMap = Z80Disassembler.getSourceMap();
			if (sourceMap != null) {
				return sourceMap.getFileROM(address);
			}
			return null;
		}

		@Override
		public int getLineNumber() {
			SourceMap sourceMap = Z80Disassembler.getSourceMap();
			// Prefers the source map line, then the disassembly row for the address, else -1.
			if (sourceMap != null && getFile() != null) {
				return sourceMap.getLineNumberROM(address);
			}
			if (address >= 0 && address < tableRows.length) {
				return tableRows[address];
			}
			return -1;
		}
	}

	/**
	 * Saves the debugger state and closes the debugger and its tool windows.
	 */
	public static void close() {
		// Does nothing when no debugger is open.
		if (debugger != null) {
			// Disassembly is aborted before the state is written out.
			Z80Disassembler.abort();
			// write out breakpoints, coverage, profilers and expressions
			debugger.systemDebugger.saveBreakpoints(debugger.bpsFile);
			debugger.systemDebugger.saveCoverage(debugger.cvgFile);
			ProfilerWindow.saveProfilers(debugger.prfFile);
			debugger.saveExpressions(debugger.expFile);

			// Listeners and the key dispatcher are removed so the closing dialog receives no
			// further events.
			debugger.systemDebugger.removeSystemListener(debugger);
			debugger.systemDebugger.removeBreakpointListener(debugger);
			MemoryEditor.removeOutputListener(debugger.memoryEditorListener);
			BreakpointWindow.unregisterBreakpointListener(debugger.systemDebugger);
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(debugger.keyEventDispatcher);

			Emulicious.disableDebugger();

			// Layout is read while the dialog still exists, before dispose.
			Emulicious.getProperties().setProperty("OutlineWidth", debugger.horizontalSplitPaneWest.getDividerLocation() + "");
			Emulicious.getProperties().setProperty("StackWidth", debugger.horizontalSplitPaneEast.getDividerLocation() + "");
			Emulicious.getProperties().setProperty("Window" + debugger.getClass().getSimpleName() + "Open", debugger.isVisible() + "");
			Emulicious.getProperties().setProperty("Window" + debugger.getClass().getSimpleName() + "X", debugger.getX() + "");
			Emulicious.getProperties().setProperty("Window" + debugger.getClass().getSimpleName() + "Y", debugger.getY() + "");
			Emulicious.getProperties().setProperty("Window" + debugger.getClass().getSimpleName() + "Width", debugger.getWidth() + "");
			Emulicious.getProperties().setProperty("Window" + debugger.getClass().getSimpleName() + "Height", debugger.getHeight() + "");

			Emulicious.getProperties().setProperty("InterruptBreakpointEnabled", debugger.systemDebugger.isInterruptBreakpointEnabled() + "");
			Emulicious.getProperties().setProperty("InterruptBreakpointCondition", debugger.systemDebugger.getInterruptBreakpointCondition());
			Emulicious.getProperties().setProperty("UninitializedMemoryBreakpointEnabled", debugger.systemDebugger.isUninitializedMemoryBreakpointEnabled() + "");
			Emulicious.getProperties().setProperty("UninitializedMemoryBreakpointCondition", debugger.systemDebugger.getUninitializedMemoryBreakpointCondition());
			Emulicious.getProperties().setProperty("DataExecutionBreakpointEnabled", debugger.systemDebugger.isDataExecutionBreakpointEnabled() + "");
			Emulicious.getProperties().setProperty("DataExecutionBreakpointCondition", debugger.systemDebugger.getDataExecutionBreakpointCondition());

			if (findDialog != null) {
				findDialog.saveState(Emulicious.getProperties());
			}

			// Each window closes in its own try, so one failure does not keep the others open.
			try {
				TracerWindow.close();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			try {
				BreakpointWindow.close();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			try {
				ProfilerWindow.close();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			try {
				CoverageWindow.close();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			try {
				ReferenceHierarchyWindow.close();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			try {
				RAMSearchWindow.close();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			try {
				PlotterWindow.close();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			try {
				RAMWatchWindow.close();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}

			debugger.cleanUp();
			debugger.dispose();
			// Cleared last, so any later call to close() does nothing.
			debugger = null;

			// The DAP session is detached together with the debugger.
			dapDebugging = false;
			DAPDebugger.setDebugger(null, null);
		}
	}

}
