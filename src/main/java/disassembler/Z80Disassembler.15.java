package disassembler;
import assembler.Z80Instruction;

import disassembler.dialects.AssemblerDialect;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import system.RamRomMap;
import util.deque.ArrayIntDeque;
import util.deque.IntDeque;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

/**
 * Z80 code disassembler.
 */
public class Z80Disassembler {
	private static final RamRomMap defaultRamRomMap;
	
	protected static String FORMAT_RAM_LABEL;
	private static String FORMAT_SRAM_LABEL;
	private static String FORMAT_PORT_LABEL;
	private static PrintStream ERROR_STREAM;
	
	private static final State DUMMY_STATE;
	/**
	 * Keyed by address; each set holds the addresses of the users that reference it.
	 */
	private static HashMap<IntHashSet> seen;
	private static HashMap<IntHashSet> dataSeen;
	private static HashMap<IntHashSet> ramSeen;
	private static HashMap<IntHashSet> sramSeen;
	private static HashMap<IntHashSet> portSeen;
	private static HashIntMap ramSizes;
	private static HashIntMap sramSizes;
	private static byte code[];
	private static TreeSet<Table> jumpTables;
	private static TreeSet<Table> pointerTables;
	private static ArrayList<DataBlock> dataBlocks;
	
	protected static AssemblerDialect dialect;
	
	/**
	 * Covers start through start + length - 1. For example, start 0x1A00 with length 0x10 prints
	 * as "1A00 to 1A0F".
	 */
	static final class DataBlock {
		public final int start, length;
		
		public DataBlock(int start, int length) {
			this.start = start;
			this.length = length;
		}
		
	    @Override
		public String toString() {
			return new StringBuilder(Integer.toHexString(start).toUpperCase()).append(" to ").append(Integer.toHexString(start + length - 1).toUpperCase()).toString();
		}
	}
	
	/**
	 * Returns false only if there is no code or the marking pass fails, and in both cases output
	 * is untouched. Any later exception is printed and true is still returned, so output may be
	 * left partly updated.
	 */
	public synchronized static boolean setCode(List<SourceLine> output, int[] ram, RamRomMap map, int entry, int begin, int end, int type, boolean graphics, int flags, Map<List<Symbols.Symbol>> romSymbols, Map<String> portSymbols, SectionProvider ranges) {
		if(code == null) return false;
		try {
			RamRomMap ramRomMap = map;
			if(ramRomMap == null) ramRomMap = defaultRamRomMap;
			int seenCount = ramSeen.size();
			int seenSCount = sramSeen.size();
			// Snapshots are taken before the marking pass mutates the shared state. Comparing
			// against them afterwards is the only way to tell which code, data references and
			// users changed in this call.
			byte codeCopy[] = new byte[code.length];
			System.arraycopy(code, 0, codeCopy, 0, code.length);
			HashMap<IntHashSet> seenCopy = new HashMap<IntHashSet>(seen);
			HashMap<IntHashSet> dataSeenCopy = new HashMap<IntHashSet>(dataSeen);
			IntDeque lifo = new ArrayIntDeque();
			if(!setCode(ram, ramRomMap, entry, begin, end, type, graphics, flags, lifo, true)) return false;
			BitSet romSymbolKeySet = Symbols.getRomSymbolKeys(romSymbols);
			BitSet ramSymbolKeySet = Symbols.getRamSymbolKeys(romSymbols);
			BitSet dataSeenKeySet = dataSeen.keyBitSet();
			TreeSet<Integer> newLabels = new TreeSet<Integer>();
			Map<TreeSet<SourceLine>> newCode = new HashMap<TreeSet<SourceLine>>();
			int prev = -1, startOfBlock = -1;
			while(!lifo.isEmpty()) {
				int address = lifo.removeLast();
				Z80Instruction instruction = getInstruction(address);
				// A positive byte in the snapshot means the address was already code before this
				// call. Such an address only records a label. Anything else is newly found and is
				// grouped into a block keyed by the start of its run.
				if(codeCopy[address] > 0) {
					if(address == entry) {
						ERROR_STREAM.println(new StringBuilder("Inconsistent state! Code doesn't have a corresponding SourceLine at ").append(Integer.toHexString(address)).toString());
					}
					if(hasLabel(address)) newLabels.add(address);
				}else {
					// walk back to the start of the run of newly found code within the bank
					int ii = address;
					while((ii & 0x3fff) > 0 && isCode(ii - 1) && codeCopy[ii - 1] == 0) if(--ii == prev) ii = startOfBlock;
					// prev and startOfBlock cache the last walk-back. If the walk reaches the
					// previously handled address, it jumps to that address's known start. For
					// example, if 0x100 walked back to 0xF0, a later 0x102 stops at 0x100 and
					// continues from 0xF0. The (ii & 0x3fff) test stops every walk at a 16 KB
					// boundary.
					prev = address;
					startOfBlock = ii;
					TreeSet<SourceLine> block = newCode.get(ii);
					if(block == null) {
						// Lines are ordered by address, and a second line with the same address
						// counts as a duplicate and is not added.
						block = new TreeSet<SourceLine>(new Comparator<SourceLine>(){
							@Override
							public int compare(SourceLine o1, SourceLine o2) {
								return o1.address - o2.address;
							}});
						newCode.put(ii, block);
					}
					if(!isCode(address - 1)) addLabel(address);
					String customComment = null;
					// A comment of length 1 or less adds a blank line, and one whose second
					// character is not ';' adds its own line. Both are appended at the end of
					// output. Otherwise it becomes the inline comment without its first character.
					for(String comment : Symbols.findComment(entry, romSymbols)) {
						if(comment.length() <= 1) output.add(SourceLine.EMPTY_LINE);
						else if(comment.charAt(1) != ';') output.add(new SourceLine(comment));
						else customComment = comment.substring(1);
					}
					block.add(new SourceLine(address, new StringBuilder("\t").append(injectSymbols(address, instruction, customComment, ramRomMap, romSymbols, romSymbolKeySet, ramSymbolKeySet, dataSeenKeySet, portSymbols)).toString(), instruction));
				}
			}
			// Definitions are rewritten only when output starts with the head comment. RAM
			// definitions are rewritten only if new RAM or SRAM addresses were seen during this
			// call.
			if(output.get(0) == SourceLine.DISASSEMBLY_HEAD_COMMENT) {
				if(ramSeen.size() != seenCount || sramSeen.size() != seenSCount) dialect.updateRAMdefinitions(output, romSymbols, ranges, ramSeen, sramSeen, ramSizes, sramSizes, FORMAT_RAM_LABEL, FORMAT_SRAM_LABEL);
				dialect.updatePortDefinitions(output, portSymbols, portSeen, FORMAT_PORT_LABEL);
			}
			for(Map.Entry<TreeSet<SourceLine>> entry1 : newCode.entrySet()) {
				int end1 = -1;
				SourceLine firstLine = entry1.getValue().first();
				block:
				for(int i = 0; i < dataBlocks.size(); ++i) {
					DataBlock block = dataBlocks.get(i);
					// The data block scan assumes dataBlocks is sorted by start. It stops at the
					// first block that begins after the new code.
					if(block.start <= firstLine.address) {
						if(firstLine.address - block.start < block.length) {
							end1 = block.start + block.length;
							int j;
							for(j = findBeginningOfDisassembly(output); j < output.size() && output.get(j).address <= block.start + block.length; ++j) {
								if(output.get(j).address == block.start) {
									j = removeDataBlock(output, j, i);
									// When new code runs past the data block, stale lines that
									// follow are removed and end1 grows to the end of each removed
									// line. Stale lines are instruction lines that no longer
									// decode, or non-address lines not followed by a label. A data
									// block starting exactly at end1 is absorbed. Otherwise the
									// last new line is dropped and reported if it disagrees with
									// the existing decode.
									if(entry1.getValue().last().address + entry1.getValue().last().size > end1) {
										do {
											while((output.get(j).instruction != null && getInstruction(output.get(j).address) == null) || (output.get(j).address < 0 && !hasLabel(output.get(j + 1).address))) {
												SourceLine removed = removeLine(output, j);
												if(removed.address >= 0) end1 = removed.address + removed.size;
											}
											if(entry1.getValue().last().address + entry1.getValue().last().size > end1) {
												if(dataBlocks.get(i).start == end1) {
													end1 = dataBlocks.get(i).start + dataBlocks.get(i).length;
													j = removeDataBlock(output, j, i);
												}else {
													SourceLine line = entry1.getValue().pollLast();
													if(!line.instruction.equals(getInstruction(line.address))) ERROR_STREAM.println("Conflicting instructions.");
												}
											}
										}while(entry1.getValue().last().address + entry1.getValue().last().size > end1);
									}
									int addr = block.start;
									while(firstLine.address > addr) {
										Z80Instruction instr = getInstruction(addr);
										while(instr != null && addr < firstLine.address) {
											if(addr + instr.getSize() > firstLine.address) {
												if(dataBlocks.get(i).start >= addr + instr.getSize()) {
													ERROR_STREAM.println(new StringBuilder("An issue occurred at ").append(Integer.toHexString(addr)).toString());
													addr = firstLine.address;
													break;
												}
												int currentBlockCount0 = dataBlocks.size();
												end1 = dataBlocks.get(i).start + dataBlocks.get(i).length;
												j = removeDataBlock(output, j, i);
												// The index i is shifted by the change in block
												// count, so it still refers to the block being
												// processed after blocks are removed or split.
												i += dataBlocks.size() - currentBlockCount0;
											}
											if(hasLabel(addr)) {
												// blank line after JR, JP, RET, JP (HL) and the RETN/RETI family
												if(j > 0 && output.get(j - 1) != null && output.get(j - 1).instruction != null && 
														(output.get(j - 1).instruction.getOpCode() == 0x18 || output.get(j - 1).instruction.getOpCode() == 0xc3 || output.get(j - 1).instruction.getOpCode() == 0xc9 || 
																output.get(j - 1).instruction.getOpCode() == 0xe9 || (output.get(j - 1).instruction.getOpCode() & 0xedc7) == 0xed45)) addLine(output, j++, SourceLine.EMPTY_LINE);
												int length = output.size();
												writeCodeLabels(output, j, addr, romSymbols);
												j += output.size() - length;
											}
											String customComment = null;
											for(String comment : Symbols.findComment(entry, romSymbols)) {
												if(comment.length() <= 1) output.add(SourceLine.EMPTY_LINE);
												else if(comment.charAt(1) != ';') output.add(new SourceLine(comment));
												else customComment = comment.substring(1);
											}
											addLine(output, j++, new SourceLine(addr, new StringBuilder("\t").append(injectSymbols(addr, instr, customComment, ramRomMap, romSymbols, romSymbolKeySet, ramSymbolKeySet, dataSeenKeySet, portSymbols)).toString(), instr));
											// The mask 0xedc7 leaves bits 3 to 5 free, so 0xED45,
											// 0xED4D and the other six ED x5/xD opcodes match. For
											// example, 0xED4D & 0xEDC7 = 0xED45.
											if(instr.getOpCode() == 0x18 || instr.getOpCode() == 0xc3 || instr.getOpCode() == 0xc9 || 
													instr.getOpCode() == 0xe9 || (instr.getOpCode() & 0xedc7) == 0xed45) addLine(output, j++, SourceLine.EMPTY_LINE);
											addr += instr.getSize();
											instr = getInstruction(addr);
										}
										if(firstLine.address > addr) {
											int temp = addr;
											addr = firstLine.address;
											int length = dataBlocks.size();
											j = addDataBlock(output, ram, ramRomMap, temp, addr, j, i, romSymbols);
											i += dataBlocks.size() - length;
										}
									}
									// When the preceding line is data or an unconditional
									// transfer, the first new line cannot be reached by falling
									// through. It gets a blank separator and a forced label.
									Z80Instruction instruction = output.get(j - 1).instruction;
									if(output.get(j - 1) != SourceLine.EMPTY_LINE && (instruction == null || instruction.getOpCode() == 0x18 || instruction.getOpCode() == 0xc3 || 
											instruction.getOpCode() == 0xc9 || instruction.getOpCode() == 0xe9 || (instruction.getOpCode() & 0xedc7) == 0xed45)) {
										addLine(output, j++, SourceLine.EMPTY_LINE);
										addLabel(firstLine.address);
									}
									List<SourceLine> collection = new ArrayList<SourceLine>();
									while(!entry1.getValue().isEmpty()) {
										SourceLine line = entry1.getValue().pollFirst();
										if(hasLabel(line.address)) writeCodeLabels(collection, line.address, romSymbols);
										collection.add(line);
										Z80Instruction instr = line.instruction;
										if(instr.getOpCode() == 0x18 || instr.getOpCode() == 0xc3 || instr.getOpCode() == 0xc9 || instr.getOpCode() == 0xe9 || (instr.getOpCode() & 0xedc7) == 0xed45) collection.add(SourceLine.EMPTY_LINE);
										addr = line.address + instr.getSize();
									}
									// This avoids emitting two blank lines in a row where the
									// collection meets an existing blank line.
									if(j < output.size() && output.get(j) == SourceLine.EMPTY_LINE && collection.get(collection.size() - 1) == SourceLine.EMPTY_LINE) collection.remove(collection.size() - 1);
									output.addAll(j, collection);
									j += collection.size();
									// The range from the end of the new code up to end1 is
									// refilled with known instructions, and any undecoded
									// remainder is emitted as data again.
									while(end1 > addr) {
										Z80Instruction instr = getInstruction(addr);
										while(instr != null && addr < end1) {
											TreeSet<SourceLine> block0 = newCode.get(addr);
											if(block0 != null) while(block0.first().address <= dataBlocks.get(i).start && block0.last().address >= dataBlocks.get(i).start) {
												int currentBlockCount0 = dataBlocks.size();
												end1 = dataBlocks.get(i).start + dataBlocks.get(i).length;
												j = removeDataBlock(output, j, i);
												i += dataBlocks.size() - currentBlockCount0 + 1;
											}
											if(addr + instr.getSize() > end1) {
												if(dataBlocks.get(i).start >= addr + instr.getSize()) {
													ERROR_STREAM.println(new StringBuilder("An issue occurred at ").append(Integer.toHexString(addr)).toString());
													addr = end1;
													break;
												}
												int currentBlockCount0 = dataBlocks.size();
												end1 = dataBlocks.get(i).start + dataBlocks.get(i).length;
												j = removeDataBlock(output, j, i);
												i += dataBlocks.size() - currentBlockCount0;
											}
											if(hasLabel(addr)) {
												addLine(output, j++, SourceLine.EMPTY_LINE);
												int length = output.size();
												writeCodeLabels(output, j, addr, romSymbols);
												j += output.size() - length;
											}
											String customComment = null;
											for(String comment : Symbols.findComment(entry, romSymbols)) {
												if(comment.length() <= 1) output.add(SourceLine.EMPTY_LINE);
												else if(comment.charAt(1) != ';') output.add(new SourceLine(comment));
												else customComment = comment.substring(1);
											}
											SourceLine line = new SourceLine(addr, new StringBuilder("\t").append(injectSymbols(addr, instr, customComment, ramRomMap, romSymbols, romSymbolKeySet, ramSymbolKeySet, dataSeenKeySet, portSymbols)).toString(), instr);
											addLine(output, j++, line);
											if(instr.getOpCode() == 0x18 || instr.getOpCode() == 0xc3 || instr.getOpCode() == 0xc9 || instr.getOpCode() == 0xe9 || 
													(instr.getOpCode() & 0xedc7) == 0xed45) addLine(output, j++, SourceLine.EMPTY_LINE);
											addr += instr.getSize();
											instr = getInstruction(addr);
										}
										if(end1 > addr) {
											int temp = addr;
											addr = end1;
											int length = dataBlocks.size();
											j = addDataBlock(output, ram, ramRomMap, temp, addr, j, i, romSymbols);
											i += dataBlocks.size() - length - 1;
										}
									}
									break;
								}
							}
							break block;
						}
					}else break block;
				}
				
			}
			for(int address : dataSeen.keySet()) if(!dataSeenCopy.containsKey(address)) {
				newLabels.add(address);
				addLabel(address);
			}
			// Users of addresses that are no longer in seen or dataSeen are collected in ascending
			// order. Their lines are then re-rendered in the same pass over the address-ordered
			// output.
			TreeSet<Integer> newUsers = new TreeSet<Integer>();
			for(int address : seenCopy.keySet()) if(!seen.containsKey(address)) for(int user : seenCopy.get(address).keys()) newUsers.add(user);
			for(int address : dataSeenCopy.keySet()) if(!dataSeen.containsKey(address)) for(int user : dataSeenCopy.get(address).keys()) newUsers.add(user);
			Integer addrInt = null;
			String db0 = dialect.getDataPrefix(1), dw0 = dialect.getDataPrefix(2);
			for(int j = findBeginningOfDisassembly(output); j < output.size(); ++j) {
				SourceLine line = output.get(j);
				if(addrInt == null || line.address > addrInt) {
					if(newUsers.isEmpty()) break;
					addrInt = newUsers.pollFirst();
				}
				Z80Instruction instruction = line.getInstruction();
				if(addrInt >= line.address && addrInt < line.address + line.size) {
					if(instruction != null) {
						String customComment = null;
						for(String comment : Symbols.findComment(entry, romSymbols)) {
							if(comment.length() <= 1) output.add(SourceLine.EMPTY_LINE);
							else if(comment.charAt(1) != ';') output.add(new SourceLine(comment));
							else customComment = comment.substring(1);
						}
						output.set(j, new SourceLine(line.address, new StringBuilder("\t").append(injectSymbols(entry, instruction, customComment, ramRomMap, romSymbols, romSymbolKeySet, ramSymbolKeySet, dataSeenKeySet, portSymbols)).toString(), instruction));
					}else {
						State state = DUMMY_STATE;
						String line0 = line.line.substring(0, 3);
						// Word lines inside a jump table, or failing that a pointer table, are
						// re-rendered with that table's state. All other lines use DUMMY_STATE.
						if(dw0.equals(line0)) {
							Table table = null;
							for(Table tableBlock : jumpTables) if(line.address >= tableBlock.start && line.address < tableBlock.end) {
								table = tableBlock;
								break;
							}
							if(table == null) for(Table tableBlock : pointerTables) if(line.address >= tableBlock.start && line.address < tableBlock.end) {
								table = tableBlock;
								break;
							}
							if(table != null) state = table.state;
						}
						if(db0.equals(line0)) output.set(j, new SourceLine(line.address, line.size, getDataBlockLine(ram, ramRomMap, line.address, line.address + line.size, 1, state, romSymbols)));
						else if(dw0.equals(line0)) output.set(j, new SourceLine(line.address, line.size, getDataBlockLine(ram, ramRomMap, line.address, line.address + line.size, 2, state, romSymbols)));
					}
					addrInt = null;
				}
			}
			// A new label inside a data block splits the block at the label so it lands on a line
			// start. For example, block 0x4000 of length 0x20 with label 0x4008 becomes 0x4000 to
			// 0x4007 and 0x4008 to 0x401F.
			Integer addrClamp = null;
			for(int j = findBeginningOfDisassembly(output); j < output.size(); ++j) {
				SourceLine line = output.get(j);
				if(addrClamp == null || line.address > addrClamp) {
					if(newLabels.isEmpty()) return true;
					addrClamp = newLabels.pollFirst();
				}
				if(addrClamp >= line.address && addrClamp < line.address + line.size) {
					if(!isCode(addrClamp)) {
						for(int i = 0; i < dataBlocks.size(); ++i) {
							DataBlock block = dataBlocks.get(i);
							if(line.address >= block.start && line.address < block.start + block.length) {
								int indexClamp = j;
								while(output.get(j).address < 0 || output.get(j).address > block.start) --j;
								if(output.get(j).address == block.start && !isCode(block.start)) {
									j = removeDataBlock(output, j, i);
									if(addrClamp != block.start) j = addDataBlock(output, ram, ramRomMap, block.start, addrClamp, j, romSymbols);
									addDataBlock(output, ram, ramRomMap, addrClamp, block.start + block.length, j, romSymbols);
								}else {
									ERROR_STREAM.println(new StringBuilder("Failed to create label for ").append(Integer.toHexString(addrClamp)).toString());
								}
								addrClamp = null;
								// Rescanning resumes from the line that held the label, and the
								// next pending label is polled.
								j = indexClamp - 1;
								break;
							}
						}
					}else if(hasLabel(line.address)) {
						if(output.get(j - 1).getInstruction() != null) {
							int length = output.size();
							writeCodeLabels(output, j, line.address, romSymbols);
							j += output.size() - length;
						}else {
							String text = output.get(j - 1).toString();
							if(!text.isEmpty()) {
								char c = text.charAt(0);
								// If the previous line is not an instruction, only a preceding '+'
								// or '-' label is updated.
								if(c == '+' || c == '-') updateLabel(line.address, ramRomMap, romSymbols, romSymbolKeySet, ramSymbolKeySet, dataSeenKeySet, portSymbols, output, j - 1);
							}
						}
					}
				}
			}
			return true;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * This overload marks from entry alone: no range, type -1, no graphics, flags 0, and a deque
	 * that is discarded.
	 */
	private static boolean setCode(int[] ram, RamRomMap ramRomMap, int entry) {
		return setCode(ram, ramRomMap, entry, -1, -1, -1, false, 0, new ArrayIntDeque(), false);
	}
}
