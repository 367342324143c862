package platform.debugger;

import assembler.SourceMap;
import assembler.Z80Instruction;
import common.Properties;
import disassembler.SectionProvider;
import disassembler.Z80Disassembler;
import java.awt.Component;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import platform.Emulicious;
import util.deque.ArrayIntDeque;
import util.map.HashIntBiMap;
import util.map.IntBiMap;
import util.queue.CyclicIntBuffer;
import util.string.StringUtilities;

public class Debugger extends JDialog implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener {
	interface StackFrame {
		public String getName();
		public int getBegin();
		public int getEnd();
		public int getAddress();
		public int size();
		public int getAddress(int index);
		public int getValue(int index);
		public int getSource(int index);
		public File getFile();
		public int getLineNumber();
	}
	private final JTable table;
	private SystemDebugger systemDebugger;
	private DebuggerTestCaseExecutor testCaseExecutor;
	private int[] tableRows;
	private IntBiMap tableRAMrows = new HashIntBiMap();
	private IntBiMap tableSRAMrows = new HashIntBiMap();
	private IntBiMap tablePortRows = new HashIntBiMap();
	private String currentLabel;
	private String[] stackLabels;
	private boolean interruptJustTaken;
	/** Keep track to detect direct use of updated return addresses */
	private List<String> poppedStackLabels = new ArrayList<>();
	/** Keep track to detect direct use of updated return addresses */
	private List<Integer> poppedReturnAddresses = new ArrayList<>();
	private List<String> exPoppedStackLabels = new ArrayList<>();
	private List<Integer> exPoppedReturnAddresses = new ArrayList<>();
	/** Previous Program Counter, stored to detect changes of procedures */
	private int prevAddress;
	/** Previous Stack Pointer, stored to detect bad stack alignment */
	private int prevSP;
	private final JLabel ruler;
	private final CyclicIntBuffer cpuUsage = new CyclicIntBuffer(180);
	private int[] memory;
	private List<Z80Disassembler.SourceLine> lines = DISASSEMBLING;
	private SectionProvider sectionProvider;
	private util.map.Map<String> portNames;
	private util.map.HashMap<List<String>> labels = new util.map.HashMap<>();
	private boolean disableBringToTopUponSuspend = false;
	private final Properties properties;
	private boolean wasSuspended;
	private LinkedList<Integer> backwardStack = new LinkedList<>();
	private LinkedList<Integer> forwardStack = new LinkedList<>();
	private boolean outlineDirty;
	private volatile boolean updatingDisassembly;
	static Debugger debugger;

	private boolean findNext(String text, boolean matchCase, boolean matchWord, boolean regEx, boolean ignoreNavigation, final int startRow) {
		if (!matchCase && !regEx) {
			text = text.toUpperCase();
		}
		int row = startRow;
		String label;
		while (true) {
			if (row < table.getRowCount()) {
				String address = table.getModel().getValueAt(row, 0).toString();
				label = table.getModel().getValueAt(row, 1).toString();
				if (!matchCase && !regEx) {
					address = address.toUpperCase();
					label = label.toUpperCase();
				}
				if (indexOfRegEx(address, text, matchCase, matchWord, regEx) >= 0 || indexOfRegEx(label, text, matchCase, matchWord, regEx) >= 0) {
					break;
				}
			} else {
				return false;
			}
			++row;
		}
		if (!ignoreNavigation) {
			createNavigationAnchor();
		}
		selectWordAt(row, indexOfRegEx(label, text, matchCase, matchWord, regEx));
		scrollSelectedWordToVisible();
		return true;
	}

	/**
	 * Update the table based on the disassembler output.
	 *
	 * @param lines new line information
	 */
	void updateRows(List<Z80Disassembler.SourceLine> lines) {
		tablePortRows.clear();
		tableRAMrows.clear();
		tableSRAMrows.clear();
		boolean ramMap = false;
		boolean ports = false;
		boolean readingData = false;
		int nextRAM = 0;
		boolean isSRAM = false;
		int index = 0;
		int beginIndex = Z80Disassembler.findBeginningOfDisassembly(lines);
		for (Z80Disassembler.SourceLine line : lines) {
			boolean begun = index >= beginIndex;
			String text = line.toString();
			if (line.getAddress() >= 0) {
				if (begun) {
					// After the first addressed line past the beginning, header parsing of RAM and
					// port definitions stops for all later lines.
					ramMap = true;
				}
				// Every byte of the line maps to its row; a line at 0x0100 with size 3 fills
				// entries 0x0100 to 0x0102.
				Arrays.fill(tableRows, line.getAddress(), line.getAddress() + line.getSize(), index);
			} else if (begun && !ramMap) {
				if (text.startsWith(".enum") || text.startsWith("\tmap") || (text.startsWith("SECTION") && text.contains("RAM"))) {
					String[] spl = text.split("\\s+");
					if (spl.length == 3) {
						try {
							if (text.charAt(0) == '.') {
								// The second token minus its first character is read as hex.
								nextRAM = Integer.parseInt(spl[1].substring(1), 16);
							} else if (text.charAt(0) == '\t') {
								// The leading tab makes the first token empty, so spl[2] is the
								// operand after map; its first two characters are skipped before
								// reading hex.
								nextRAM = Integer.parseInt(spl[2].substring(2), 16);
							} else {
								int bp = spl[2].indexOf('[');
								if (bp > 0) { // if -1 then 0, we don't want that
									// For `SECTION "vars" WRAM0[$C000]`, '[' is at 5 and the text
									// between "[$" and "]" gives 0xC000.
									nextRAM = Integer.parseInt(spl[2].substring(bp + 2, spl[2].length() - 1), 16);
								}
							}

							readingData = true;
							// The block's first address decides whether all its entries go to the
							// SRAM or the RAM map.
							isSRAM = !systemDebugger.isRAMaddress(nextRAM);
						} catch (NumberFormatException ex) {
							// DO NOTHING
						}
					}
				} else if (".ende".equals(text)) {
					readingData = false;
				} else if (text.length() > 0 && text.charAt(0) == ';') { // Comments
					// A comment line mentioning Ports starts port mode; any other comment ends
					// both port and data mode.
					if (text.contains("Ports")) {
						ports = true;
						readingData = false;
					} else {
						ports = false;
						readingData = false;
					}
				} else if (readingData) {
					try {
						String[] spl = text.split("\\s+");
						int length = 0;
						if (spl.length >= 2) {
							// db takes 1 byte, dw 2, dsb its count in hex after '$' or in decimal,
							// and a "#0x" token its hex length.
							if ("db".equals(spl[1])) {
								length = 1;
							} else if ("dw".equals(spl[1])) {
								length = 2;
							} else if (spl.length >= 3 && "dsb".equals(spl[1])) {
								if (spl[2].charAt(0) == '$') {
									length = Integer.parseInt(spl[2].substring(1), 16);
								} else {
									length = Integer.parseInt(spl[2]);
								}
							} else if (spl[1].startsWith("#0x")) {
								length = Integer.parseInt(spl[1].substring("#0x".length()), 16);
							}
						}
						// Unrecognised lines keep length 0, add nothing and leave nextRAM
						// unchanged; recognised ones map consecutive addresses to this row.
						if (isSRAM) {
							while (length-- > 0) {
								tableSRAMrows.put(nextRAM++, index);
							}
						} else {
							while (length-- > 0) {
								tableRAMrows.put(nextRAM++, index);
							}
						}
					} catch (NumberFormatException ex) {
						ex.printStackTrace();
					}
				} else if (ports && (text.startsWith(".define") || StringUtilities.containsIgnoreCase(text, "EQU"))) {
					String[] spl = text.split("\\s+");
					if (spl.length == 3 && spl[2].length() > 1) {
						try {
							// For `.define PORT $BE`, the third token minus its first character
							// gives 0xBE.
							int address = Integer.parseInt(spl[2].substring(1), 16);
							tablePortRows.put(address, index);
						} catch (NumberFormatException ex) {
							// DO NOTHING
						}
					}
				}
			}
			index++;
		}
		this.lines = lines;
		table.invalidate();
		// Row indices change with the rebuild, so stored navigation positions are dropped.
		backwardStack.clear();
		forwardStack.clear();
		labels.clear();
		outlineDirty = true;
	}

	private void repaintRow(final int row) {
		Rectangle cellRect = table.getCellRect(row, 0, false);
		cellRect.width = table.getWidth();
		table.repaint(cellRect);
		ruler.repaint(cellRect);
	}

	void update() {
		final boolean isSuspended = systemDebugger.isSuspended();
		if (isSuspended && !wasSuspended) {
			suspended();
		}
		wasSuspended = isSuspended;
		// The row of the previous address is repainted before the address is replaced.
		if (address >= 0 && address < tableRows.length) {
			repaintRow(tableRows[address]);
		}
		address = systemDebugger.getAddress();
		ensureIsDisassembled(address);
		SwingUtilities.invokeLater(UPDATE_RUNNABLE);
	}

	/**
	 * -2 lies outside tableRows, so the first update repaints no previous row.
	 */
	private int address = -2;
	@Override
	public void reset() {
		currentLabel = null;
		Arrays.fill(stackLabels, null);
		ProfilerWindow.reset();
		// Treating reset as suspended keeps the next update from running the suspend handling.
		wasSuspended = true;
	}

	private static boolean isTailCall(final int address, final int prevAddress) {
		return DAPDebugger.isTailCall(address, prevAddress);
	}

	@Override
	public void changeOccurred(boolean isSuspended) {
		final int address = systemDebugger.getAddress();
		if (!isSuspended) {
			ensureIsDisassembled(address);
			if (currentLabel != null && prevAddress >= 0 && prevAddress < memory.length) {
				final int opcode = memory[prevAddress];
				// 0xE9 is JP (HL); jumping to the most recently popped return address counts as
				// returning from the current procedure.
				if (opcode == 0xE9 && !poppedReturnAddresses.isEmpty() && poppedReturnAddresses.get(poppedReturnAddresses.size() - 1) == address) {
					procedureExited(currentLabel);
					poppedStackLabels.clear();
					poppedReturnAddresses.clear();
				} else if ((opcode == 0xE9 && currentLabel.equals(getStackLabel(systemDebugger.getSP()))) || (opcode == 0xC3 && isTailCall(address, prevAddress))) {
					ProfilerWindow.tailCall();
					currentLabel = null;
				}
			}
			if (currentLabel == null) {
				if (address < 0) {
					// When PC-1 is an interrupt address, the label is built from PC-1 instead of
					// PC.
					int pcAddress = systemDebugger.isInterruptAddress(systemDebugger.getPC() - 1) ? (systemDebugger.getPC() - 1) : systemDebugger.getPC();
					int mapAddress = systemDebugger.mapAddress(pcAddress);
					if (systemDebugger.isRAMaddress(pcAddress)) {
						currentLabel = String.format(properties.getProperty("DisassemblerFormatRAMlabel"), mapAddress);
					} else if (systemDebugger.isSRAMaddress(pcAddress)) {
						currentLabel = String.format(properties.getProperty("DisassemblerFormatSRAMlabel"), mapAddress);
					} else {
						currentLabel = String.format("_UNKNOWN_%04X_", pcAddress);
					}
				} else {
					currentLabel = getLabel(address);
				}
				if (interruptJustTaken && currentLabel == null) {
					currentLabel = String.format("_INTERRUPT_%04X_", systemDebugger.isInterruptAddress(systemDebugger.getPC() - 1) ? (systemDebugger.getPC() - 1) : systemDebugger.getPC());
				}
				if (currentLabel != null) {
					procedureEntered(currentLabel);
				}
				// The interrupt flag applies only to the first label chosen after the interrupt.
				interruptJustTaken = false;
			}
			prevAddress = address;
		}
		ProfilerWindow.update(address, isSuspended);
		if (isSuspended) {
			update();
		} else {
			if (TracerWindow.isTracing()) {
				updateTracerWindow(address);
			}
		}
	}

	private void suspended() {
		if (!disableBringToTopUponSuspend && Boolean.parseBoolean(properties.getProperty("DebuggerBringToTopUponSuspend"))) {
			toTop();
		}
	}


	int getCurrentLineNumber() {
		final int currentAddress = systemDebugger.getAddress();
		final SourceMap sm = Z80Disassembler.getSourceMap();
		if (sm != null && getCurrentFile() != null) {
			return sm.getLineNumberROM(currentAddress);
		}
		if (currentAddress >= 0 && currentAddress < tableRows.length) {
			return tableRows[currentAddress];
		}
		return -1;
	}

	File getCurrentFile() {
		final SourceMap sm = Z80Disassembler.getSourceMap();
		if (sm != null) {
			return sm.getFileROM(systemDebugger.getAddress());
		}
		return null;
	}


	/**
	 * Return list of stacklabels, with the current label at the back and the deepest at the front.
	 *
	 * @return stacklabels
	 */
	final Deque<String> getCurrentStackLabels() {
		Deque<String> list = new ArrayDeque<>();
		final int stackEnd = systemDebugger.getStackStart() + systemDebugger.getStackLength();
		for (int address = systemDebugger.getSP(); address < stackEnd; address++) {
			String label = getStackLabel(address);
			if (label != null) {
				// Scanning upward from SP and pushing to the front leaves the innermost label at
				// the back.
				list.push(label);
			}
		}
		// With no label on the stack, the current label alone is reported.
		if (list.isEmpty() && currentLabel != null) {
			list.push(currentLabel);
		}
		return list;
	}

	/**
	 * Return the stack frames, with the current frame at the back and the deepest at the front.
	 *
	 * @return stack frames
	 */
	final Deque<StackFrame> getCurrentStackFrames() {
		Deque<StackFrame> list = new ArrayDeque<>();
		final int stackEnd = systemDebugger.getStackStart() + systemDebugger.getStackLength();
		int labelPosition = systemDebugger.getSP(); //starting with SP
		int frameStart = -1;
		for (int address = systemDebugger.getSP(); address < stackEnd; address++) {
			String label = getStackLabel(address);
			if (label != null) {
				// frameStart still holds the call site taken from the previous labelled slot,
				// which lies inside this frame's procedure; the innermost frame gets -1.
				list.push(new DebugStackFrame(label, frameStart, address, labelPosition));
				labelPosition = address;
				int stackSource = systemDebugger.getStackSource(address);
				if (stackSource >= 0) {
					// Defaults to one past the last register index, meaning the value came from no
					// named register.
					int sourceIndex = systemDebugger.getRegisterNames().length;
					if (stackSource > 0) {
						Z80Instruction instruction = getInstruction(stackSource);
						if (instruction != null && (instruction.getOpCode() & 0xCF) == 0xC5) {
							// PUSH so use the RegisterNames index of the register pushed
							// with a DD/FD prefix the HL slot refers to IX or IY
							int hlIndex;
							if (instruction.getPrefix() != 0) {
								// The prefix selects the register index: 0xDD >> 5 is 6 and 0xFD
								// >> 5 is 7, and masking with 0x05 gives 4 for DD and 5 for FD.
								hlIndex = (instruction.getPrefix() >> 5) & 0x05;
							} else {
								hlIndex = 2;
							}
							// Bits 4-5 of PUSH give the pair: C5→0, D5→1, E5→2, F5→3; only 2, the
							// HL slot, is replaced by the prefixed index.
							sourceIndex = instruction.getOpCode() >> 4 & 0x03;
							if (sourceIndex == 2) {
								sourceIndex = hlIndex;
							}
						} else if (instruction != null && instruction.getOpCode() == 0xE3) {
							// EX (SP),HL or, with a prefix, EX (SP),IX/IY
							sourceIndex = 2;
							if (instruction.getPrefix() > 0) {
								sourceIndex = (instruction.getPrefix() >> 5) & 0x05;
							}
						} else if (instruction != null && instruction.isCall()) {
							sourceIndex = systemDebugger.indexOfPC();
						}
					}
					if (sourceIndex == systemDebugger.indexOfPC() || getStackLabel(address) != null) {
						// The return address is stored little-endian, so bytes 0x34 at address and
						// 0x12 at address+1 give 0x1234.
						frameStart = systemDebugger.mapToRomAddress(systemDebugger.getByte(address + 1) << 8 | systemDebugger.getByte(address));
						// The return address points past the call, so one byte earlier lands
						// inside the calling instruction's line.
						Z80Disassembler.SourceLine sl = getSourceLine(frameStart - 1);
						if (sl != null) {
							frameStart = sl.getAddress();
							// frame start is pointing to the instruction that pushes the PC
							// walk back to the nearest address that maps to a source file
							SourceMap sm = Z80Disassembler.getSourceMap();
							if (sm != null) {
								// Stops at -1 if no address at or below the start maps to a file.
								while (frameStart >= 0 && sm.getFileROM(frameStart) == null) {
									frameStart--;
								}
							}
						}
					}
				}
			}
		}
		if (list.isEmpty() && currentLabel != null) {
			list.push(new DebugStackFrame(currentLabel, frameStart, labelPosition, labelPosition));
		}
		return list;
	}

	/**
	 * Checks for the SDCC frame pointer setup at the given address:
	 * " push ix" = DD E5
	 * " ld ix, #0x0000" = DD 21 00 00
	 * " add ix, sp" = DD 39
	 *
	 * @param address start address in memory
	 * @return whether the sequence is found
	 */
	final boolean isSDCCsaveFramePointer(final int address) {
		// All eight bytes of the sequence must lie inside memory.
		if (address + 7 < memory.length
				&& memory[address] == 0xDD
				&& memory[address + 1] == 0xE5
				&& memory[address + 2] == 0xDD
				&& memory[address + 3] == 0x21
				&& memory[address + 4] == 0
				&& memory[address + 5] == 0
				&& memory[address + 6] == 0xDD
				&& memory[address + 7] == 0x39) {
			return true;
		} else {
			return false;
		}
	}


	private final void procedureEntered(final String currentLabel2) {
		setStackLabel(systemDebugger.getSP(), currentLabel2);
		// Leftover labels below SP would otherwise be read as frames after later pushes.
		setStackLabel(systemDebugger.getSP() - 1, null); // clear a stale label just below the stack pointer
		if (systemDebugger.isCartridgeEnabled()) {
			ProfilerWindow.procedureEntered(currentLabel2);
		}
	}

	private final static void procedureExited(String lastLabel) {
		ProfilerWindow.procedureExited(lastLabel);

	}

	private final void setStackLabel(int address, String newLabel) {
		if (address >= 0) {
			// Negative addresses are ignored since Java's % would give a negative index.
			stackLabels[address % stackLabels.length] = newLabel;
		}
	}

	private final void removeStackLabel(int address) {
		if (address >= 0) {
			stackLabels[address % stackLabels.length] = null;
		}
	}

	/**
	 * Expects a non-negative address.
	 */
	private final String getStackLabel(int address) {
		return stackLabels[address % stackLabels.length];
	}

	private final void ensureIsDisassembled(final int address) {
		// Disassemble code as it is executed
		if (updatingDisassembly || address < 0 || Z80Disassembler.isCode(address) || !Emulicious.isRunning()) {
			return;
		}
		updatingDisassembly = true;
		// The selection is saved as an address because row indices change when rows are rebuilt.
		int oldSelAddr = getSelectedAddress();
		int pcAddress = systemDebugger.isInterruptAddress(address) ? (systemDebugger.getPC() - 1) : systemDebugger.getPC();
		if (systemDebugger.mapToRomAddress(pcAddress) >= 0
				&& Z80Disassembler.setCode(lines, memory, systemDebugger.getRamRomMap(), pcAddress, systemDebugger.getBank0(), systemDebugger.getBank1(), systemDebugger.getBank2(), systemDebugger.isSRAMenabled(), systemDebugger.getSRAMbank(), getLoadedSymbols(), portNames, sectionProvider)) {
			updateRows(lines);
			systemDebugger.recreateInvalidBreakpoints();
			setSelectedAddress(oldSelAddr);
		}
		systemDebugger.handleDataExecution(pcAddress);
		updatingDisassembly = false;
	}

	private final void updateTracerWindow(final int address) {
		if (systemDebugger.isROMaddress(systemDebugger.getPC()) && address >= 0) {
			Z80Disassembler.SourceLine sl = lines.get(tableRows[address]);
			if (sl.getInstruction() != null) {
				String code = sl.toString();
				if (code.indexOf(';') >= 1) {
					// Requires ';' at index 1 or more; the character just before the comment is
					// cut as well.
					code = code.substring(0, code.indexOf(';') - 1);
				}

				TracerWindow.append(address, address, true, false, false, code, sl.getInstruction()
						.isBranch(),
						systemDebugger.getRegValues());
			} else {

				Z80Instruction instr = Z80Disassembler.disassemble(memory, address);
				if (instr != null) {
					TracerWindow.append(address, address, true, false, false, "\t" + instr.toString(), instr.isBranch(),
							systemDebugger.getRegValues());
				} else {
					TracerWindow.append(address, "Failed to disassemble code at " + Integer.toHexString(address));
				}
			}

		} else if (systemDebugger.isRAMaddress(systemDebugger.getPC())) {
			Z80Instruction instr = Z80Disassembler.disassemble(systemDebugger.getRAM(), systemDebugger.mapAddress(
					systemDebugger.getPC()));
			if (instr != null) {
				TracerWindow.append(systemDebugger.getPC(), address, false, true, false, "\t" + instr.toString(), instr.isBranch(), systemDebugger.getRegValues());
			} else {
				TracerWindow.append(address, "Failed to disassemble code in RAM at " + Integer.toHexString(
						systemDebugger.getPC()));
			}
		} else if (systemDebugger.isSRAMaddress(systemDebugger.getPC())) {
			Z80Instruction instr = Z80Disassembler.disassemble(systemDebugger.getSRAM(), systemDebugger.getPC() & 0x1FFF);
			if (instr != null) {
				TracerWindow.append(systemDebugger.getPC(), address, false, false, true, "\t" + instr.toString(),
						instr.isBranch(), systemDebugger.getRegValues());
			} else {
				TracerWindow.append(address, "Failed to disassemble code in SRAM at " + Integer.toHexString(
						systemDebugger.getPC()));
			}
		} else {
			// Neither ROM, RAM nor SRAM: read the instruction bytes through the bus
			int useAddress = systemDebugger.isInterruptAddress(systemDebugger.getPC() - 1) ? (systemDebugger.getPC() - 1) : systemDebugger.getPC();
			// Four bytes cover the longest Z80 instruction.
			int[] dummyData = new int[4];
			for (int cnt = 0; cnt < dummyData.length; cnt++) {
				dummyData[cnt] = systemDebugger.getByte(useAddress + cnt);
			}
			Z80Instruction instr = Z80Disassembler.disassemble(dummyData, 0);
			TracerWindow.append(useAddress, address, false, false, false, "\t" + instr.toString(), instr.isBranch(), systemDebugger.getRegValues());
		}
	}

	private final ArrayIntDeque updatedMemory = new ArrayIntDeque();

	@Override
	public void memoryChanged(int address) {
		// The queue is accessed only under its own lock; each change restarts the timer.
		synchronized (updatedMemory) {
			updatedMemory.add(address);
		}
		updateMemoryTimer.restart();
	}

	@Override
	public void stackReadOccurred(int address) {
		String label = getStackLabel(address);
		if (label != null) {
			// A RET, or an unknown instruction, ends every procedure whose return address was
			// popped earlier, and this one too. Any other read, such as POP, only remembers the
			// label and address so a later JP (HL) or push of that address can restore the frame.
			final Z80Instruction i = getInstruction(systemDebugger.mapAddress(systemDebugger.getPrevPC()));
			if (i == null || i.isRet()) {
				for (String poppedLabel : poppedStackLabels) {
					procedureExited(poppedLabel);
				}
				procedureExited(label);
				poppedStackLabels.clear();
				poppedReturnAddresses.clear();
			} else {
				Integer poppedAddress = systemDebugger.getByte(address + 1) << 8 | systemDebugger.getByte(address);
				if (!poppedReturnAddresses.contains(poppedAddress)) {
					poppedStackLabels.add(label);
					poppedReturnAddresses.add(poppedAddress);
				}
			}
		}
		// Every read clears the slot, so a label never outlives its return address on the stack.
		removeStackLabel(address);
		prevSP = address;
	}

	@Override
	public void stackWriteOccurred(int address, int source) {
		// A write more than one byte above the previous SP means the stack moved without a
		// matching push; EX (SP),HL (0xE3) writes in place and is exempt.
		if (prevSP != 0 && address - prevSP > 1) {
			Z80Instruction instr = getInstruction(systemDebugger.mapAddress(systemDebugger.getPrevPC()));
			if (instr == null || instr.getOpCode() != 0xE3) {
				ProfilerWindow.resync();
			}
		}
		if (!poppedStackLabels.isEmpty()) {
			// Pushing back a popped return address moves its label to the new slot; source 0 makes
			// getCurrentStackFrames skip the instruction lookup for that slot.
			int poppedAddressIndex = poppedReturnAddresses.indexOf(systemDebugger.mapAddress(source));
			if (poppedAddressIndex >= 0) {
				setStackLabel(address, poppedStackLabels.get(poppedAddressIndex));
				systemDebugger.setStackSource(address, 0);
				poppedStackLabels.remove(poppedAddressIndex);
				poppedReturnAddresses.remove(poppedAddressIndex);
			}
		}
		final Z80Instruction instr = getInstruction(systemDebugger.getStackSource(address));
		// Clearing the label makes the next changeOccurred enter the called procedure.
		if (instr != null && instr.isCall()) {
			currentLabel = null;
		}
		prevSP = address;
	}

	@Override
	public void interruptTaken(int address) {
		currentLabel = null;
		interruptJustTaken = true;
		TracerWindow.append(false);
		swapPoppedValues();
	}

	@Override
	public void interruptExited() {
		TracerWindow.append(true);
		swapPoppedValues();
	}

	/**
	 * Interrupt entry and exit each swap in the other pair of lists, so pops inside a handler
	 * never mix with those pending in the interrupted code.
	 */
	private void swapPoppedValues() {
		List<String> tempStr = exPoppedStackLabels;
		List<Integer> tempInt = exPoppedReturnAddresses;
		exPoppedStackLabels = poppedStackLabels;
		exPoppedReturnAddresses = poppedReturnAddresses;
		poppedStackLabels = tempStr;
		poppedReturnAddresses = tempInt;
	}

	@Override
	public void frameFinished() {
		cpuUsage.add(systemDebugger.getCpuUsage());
		RAMWatchWindow.update();
		RAMSearchWindow.update();
		if (testCaseExecutor != null) {
			testCaseExecutor.frameFinished();
		}
	}

	@Override
	public void breakpointHit(int address, String readWrite) {
		TracerWindow.append(address, readWrite);
	}

	@Override
	public void breakpointHitCleared() {
	}

	@Override
	public void breakpointsCleared() {
		repaintRuler();
	}

	public static boolean equalsComponent(Component c) {
		if (debugger == null) {
			return false;
		}
		if (debugger.equals(c)) {
			return true;
		}
		if (c != null) {
			c = c.getParent();
			while (c != null) {
				if (debugger.equals(c)) {
					return true;
				}
				c = c.getParent();
			}
		}
		return false;
	}

	public static boolean isSuspended() {
		if (debugger != null) {
			if (debugger.systemDebugger.isSuspended()) {
				return true;
			}
		}
		return false;
	}

	public static void toTop() {
		if (debugger != null) {
			debugger.toFront();
		}
	}
}
