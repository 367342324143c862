package disassembler;

import components.cartridge.Cartridge;
import components.cartridge.GBCartridge;
import components.cartridge.MSXCartridge;

import disassembler.dialects.AssemblerDialect;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.TreeSet;

import msx.MSXDisk;

import system.RamRomMap;

import util.IntIterator;
import util.deque.ArrayIntDeque;
import util.deque.IntDeque;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

/** An object that belongs to this class can disassemble code of Zilog Z80
 *  microprocessor and its different variants. The class is also home to some
 *  other useful shared stuff related to disassembly.
 */
public class Z80Disassembler
{
	private static final RamRomMap defaultRamRomMap;

	// attributes that are needed for disassembly:
	static private PrintStream ERROR_STREAM;
	private static final State DUMMY_STATE;
	private static final State UNMODIFIABLE_DUMMY_STATE;
	protected static Z80Disassembler instance;
	/**
	 * Keyed by destination address; each set holds the addresses that refer to it.
	 */
	private static HashMap<IntHashSet> seen;
	private static HashMap<IntHashSet> dataSeen;
	private static HashIntMap tableEntrySeen;
	private static byte[] code;
	private static HashMap<MemoryJump> memoryJumps;
	private static HashMap<RamCodeWrite> ramCodeWrites;
	private static TreeSet<Table> jumpTables;
	private static TreeSet<Table> pointerTables;
	private static int[] slots;
	private static ArrayList<DataBlock> dataBlocks;
	private static boolean abort;
	protected static boolean msx_2;
	private static Cartridge dummyCartridge;
	protected static AssemblerDialect dialect;

	// Start address and length of a block of data.
	static final class DataBlock
	{
		public final int start;
		public final int length;

		public DataBlock(int start, int length)
		{
			this.start  = start ;
			this.length = length;
		}

		/**
		 * The end is inclusive: start 0x4000 with length 16 prints "4000 to 400F".
		 */
		@Override
		public String toString()
		{
			return Integer.toHexString(start).toUpperCase() +
			       " to " +
			       Integer.toHexString(start + length - 1).toUpperCase();
		}
	}

	/** Marks as code the instructions that are reachable from the given address.
	 *
	 *  @param code The ROM image.
	 *  @param bank0 Bank in the slot 0x0000 to 0x3FFF. If this or one of the
	 *         other two banks is negative, the banks are derived from the
	 *         address.
	 *  @param bank1 Bank in the slot 0x4000 to 0x7FFF.
	 *  @param bank2 Bank in the slot 0x8000 to 0xBFFF.
	 *  @param retryAddresses Addresses that are pending disassembly.
	 *  @return Whether an instruction could be disassembled at the start address.
	 */
	private static synchronized boolean setCode(int[] code, RamRomMap map, int addr, int bank0, int bank1, int bank2, boolean sramEnabled, int sramBank, IntDeque retryAddresses, boolean justAfterLabel)
	{
		// A negative bank means no banking information. The bank is then taken from the 16 KiB
		// slot of addr, and addr is folded into the window that slots[] gives that slot. For
		// example, addr 0x9123 lies in slot 2; if slots[2] is 1, bank1 becomes 2 and addr becomes
		// 0x5123.
		if (bank0 < 0||bank1 < 0||bank2 < 0)
		{
			// No useful banking information:
			bank0 = 0;
			bank1 = dummyCartridge instanceof GBCartridge ? 1 : 0;
			bank2 = 0;
			int slot = addr / 16384;
			// Addresses past the slots table cannot be placed in a window.
			if (slot >= slots.length)
				return false;//TODO case addr > 0xFFFF
			else
			if (slots[slot] == 2)
			{
				bank2 = slot;
				addr  = 0x8000 | (addr & 0x3FFF);
			}
			else
			if (slots[slot] == 1)
			{
				bank1 = slot;
				addr  = 0x4000 | (addr & 0x3FFF);
			}
			else
			if (slots[slot] == 0)
			{
				bank0 = slot;
				addr &= 0x3FFF;
			}

			if (msx_2)
			{
				// Tested before the cast on the next line, so a disk image returns false instead
				// of reaching the MSXCartridge cast.
				if (dummyCartridge instanceof MSXDisk) return false;

				int addressSpace = ((MSXCartridge)dummyCartridge).getFirstPage();
				// Shifts addr by the cartridge's first page; a first page of 1 adds 0x4000.
				addr += addressSpace * 16384;
			}
		}

		abort = false;

		// banking state for the analysis:
		State state = new State();
		state.setBank0(new Value(bank0));
		state.setBank1(new Value(bank1));
		state.setBank2(new Value(bank2));
		state.setSRAMenabled(sramEnabled);
		state.setSRAMbank(new Value(sramBank));

		Z80Disassembler instance = getInstance();

		int resolved = RESOLVE_ADDRESS(addr, map, state);

		// clear the negative marks of the instruction at this address
		if (resolved < Z80Disassembler.code.length && Z80Disassembler.code[resolved] < 0)
		for (int i=instance.getInstruction(code, resolved).getSize()-1; i>=0; i--)
			Z80Disassembler.code[resolved+i] = 0;

		boolean previouslyMarked = hasLabel(resolved);
		// The counts are saved so that the follow-up analyses below run only when this pass added
		// entries.
		int prevJT  = jumpTables  .size() ,
		    prevPT  = pointerTables.size() ,
		    prevRCW = ramCodeWrites.size() ,
		    prevMJ  = memoryJumps  .size() ;

		// if the analysis fails, undo the code reached from the pending addresses:
		if (!instance.analyze(code, map, addr, addr, -1, new int[]{-1}, state, retryAddresses, Math.max(1<<17, code.length/16)))
		{
			// With nothing pending, the start address itself is what gets undone.
			if (retryAddresses.isEmpty())
				retryAddresses.push(addr);

			IntDeque starts = new ArrayIntDeque();
			int    start;
			// Up to 8 pending addresses are set aside; chains may add more. Each one is followed
			// through jumps whose destination lists it as a back-reference, and chain members
			// still pending are set aside too. undoCode therefore skips them, and they are pushed
			// back as pending afterwards.
			while(!(retryAddresses.isEmpty() || starts.size() >= 8))
			{
				start = retryAddresses.removeLast();
				starts.add(start);
				while ((getInstruction(start) != null) && (getInstruction(start).getDestination(start, slots[start / 16384]) >= 0))
				{
					int dest = getInstruction(start).getDestination(start, slots[start / 16384]);
					IntHashSet backRefs = seen.get(dest);
					if (dest == start || backRefs == null || !backRefs.contains(start))
						break;

					start = dest;

					if (instance.isROMaddress(start, state))
						start = RESOLVE_ADDRESS(start, map, state);

					if (retryAddresses.removeLastOccurrence(start))
						starts.add(start);
				}
			}
			undoCode(retryAddresses, map);

			while(!starts.isEmpty())
				retryAddresses.push(starts.pop());

			if (!retryAddresses.isEmpty())
				addr = retryAddresses.getLast();
		}
		else
		{
			if (!retryAddresses.isEmpty())
				addr = retryAddresses.getLast();

			// Table and RAM-write analysis runs only for a start just after a label.
			if (justAfterLabel)
			{
				if (ramCodeWrites.size() != prevRCW)
					analyzeRamCodeWrites(code, map, retryAddresses);

				if (memoryJumps  .size() != prevMJ )
					analyzeMemoryJumps(code, map, retryAddresses, Math.max(1 << 16, code.length / 32));

				if (jumpTables.size() != prevJT)
					instance.analyzeJumpTables(code, map, retryAddresses, Math.max(1 << 17, code.length / 16));

				// Pointer tables can yield jump tables, and those can yield new pointer tables.
				// The rounds are capped at 10.
				if (pointerTables.size() != prevPT)
				{
					prevJT = jumpTables.size();
					analyzePointerTables(code, map);
					for (int i=0; (prevJT != jumpTables.size()) && (i < 10); i++)
					{
						prevJT = jumpTables.size();
						prevPT = pointerTables.size();
						instance.analyzeJumpTables(code, map, retryAddresses, Math.max(1 << 17, code.length / 16));
						if (pointerTables.size() != prevPT)
						{
							analyzePointerTables(code, map);
							prevJT++;
						}
					}
				}
			}
		}

		// Addresses now decoded as code lose their data marks.
		BitSet keys = dataSeen.keyBitSet();
		for (int i=keys.nextSetBit(0); i>=0; i=keys.nextSetBit(i+1))
			if(isCode(i))// remove the case when it was already marked as data but now was marked as code
				dataSeen.remove(i);

		for (Table entry: jumpTables)
			for (int i = keys.nextSetBit(entry.start + 1)&0x7FFFFFFF; i < entry.end; i = keys.nextSetBit(i + 1)&0x7FFFFFFF)
				dataSeen.remove(i);
		for (Table entry: pointerTables)
			for (int i = keys.nextSetBit(entry.start + 1)&0x7FFFFFFF; i < entry.end; i = keys.nextSetBit(i + 1)&0x7FFFFFFF)
				dataSeen.remove(i);

		// Undo the pending addresses where no instruction can be disassembled:
		if (!retryAddresses.isEmpty())
		{
			IntIterator iterator = retryAddresses.intIterator();
			int prevStart = iterator.next();
			// Pending addresses where no instruction decodes are undone and dropped.
			while (iterator.hasNext())
			{
				if (getInstruction(prevStart) == null)
				{
					undoCode(prevStart, map);
					iterator.remove();
				}
				prevStart = iterator.next();
			}
		}

		// A label added by this pass is kept only if the preceding instruction is a jump.
		if(!previouslyMarked && (getPrevInstruction(addr) == null || !getPrevInstruction(addr).isJump()))
			removeLabel(addr);

		// If nothing decodes at addr, all pending code is undone and false is returned.
		if (getInstruction(addr) == null)
		{
			undoCode(retryAddresses, map);
			ERROR_STREAM.println("Failed to disassemble from " + Integer.toHexString(addr));
			return false;
		}
		return true;
	}

	public static boolean updateLines(List<SourceLine> lines, int[] code, RamRomMap map, int lineAddress, Map<List<Symbols.Symbol>> symbols, Map<String> sjasmppForced, SectionProvider sections)
	{
		// lineAddress is the address that is being modified.

		int newAddress;
		if (isCode(lineAddress))
		{
			// lineAddress may not be the address at the instruction that needs to
			// be disassembled from, so find the correct address:
			while (isSubInstructionByte(lineAddress))
				lineAddress--;
			// The non-short-circuit | makes setCode run even when setData already reports a
			// change.
			return setData(lines, code, map, lineAddress, symbols) | setCode(lines, code, map, lineAddress, symbols, sjasmppForced, sections);
		}
		else
		{
			String code_prefix = dialect.getDataPrefix(1);
			String word_prefix = dialect.getDataPrefix(2);
			String dwrd_prefix = dialect.getDataPrefix(8);
			// On GB cartridges, a change inside 0x104 to 0x14F rebuilds the whole header block.
			if ((lineAddress < 0x150) && (lineAddress >= 0x104) && (instance instanceof LR35902Disassembler))
			{
				for (int i=0; i<dataBlocks.size(); i++)
				{
					DataBlock block = dataBlocks.get(i);
					// dataBlocks is ordered by start, so the scan stops at the first block past
					// the address.
					if (block.start > lineAddress)
						break;
					if ((lineAddress >= block.start) && (lineAddress < block.start + block.length))
					{
						for (int i2=findBeginningOfDisassembly(lines); i2<lines.size(); i2++)
							if (lines.get(i2).address == block.start)
							{
								int index = removeDataBlock(lines, i2, i);

								List<SourceLine> newLines = new ArrayList<SourceLine>();
								LR35902Disassembler.writeGBcartridgeHeader(newLines, code);

								// The block is put back at index i of dataBlocks.
								dataBlocks.add(i, block);
								lines.addAll(index, newLines);
								return true;
							}
					}
				}
			}
		
			for (int i=findBeginningOfDisassembly(lines); i<lines.size(); i++)
			{
				SourceLine srcline = lines.get(i);
				if ((lineAddress >= srcline.address) && (lineAddress-srcline.address < srcline.size))
				{
					// restart from a non-branching instruction three lines above:
					if ((i >= 3) && (lines.get(i-3).instruction != null) && !lines.get(i-3).instruction.isBranch())
						return updateLines(lines, code, map, lines.get(i-3).address, symbols, sjasmppForced, sections);

					State jtstate = null;
					// Compares the line's leading text with the dialect's data prefixes to tell
					// bytes, words and whole blocks apart.
					String prefix = srcline.line.substring(0, Math.min(srcline.line.length(), dwrd_prefix.length())).trim();
					if (word_prefix.equals(prefix))
					{
						// if this is in a jump table:
						for (Table table: jumpTables)
							if ((srcline.address >= table.start) && (srcline.address < table.end))
							{
								jtstate = table.state;
								// the table entry that holds lineAddress:
								newAddress = table.start + ((lineAddress-table.start) & ~1);
								// get the address that is pointed by the jump table:
								int dest = READ_WORD(code, newAddress);
								setData(lines, code, map, dest, symbols);
								setCode(lines, code, map, dest, symbols, sjasmppForced, sections);

								// Disassembling the destination changes lines. The line holding
								// lineAddress is therefore searched outward from i, backward and
								// forward in turn.
								srcline = lines.get(i);
								for (int i2=0; (i2<=i) || (i+i2<lines.size()); i2++)
								{
									if (i2 <= i)
										srcline = lines.get(i-i2);
									if ((lineAddress >= srcline.address) && (lineAddress-srcline.address < srcline.size))
									{
										i -= i2;
										break;
									}
									if ((i+i2) < lines.size())
										srcline = lines.get(i+i2);
									if ((lineAddress >= srcline.address) && (lineAddress-srcline.address < srcline.size))
									{
										i += i2;
										break;
									}
								}
								break;
							}

						if (jtstate == null)
						for (Table table: pointerTables)
							if ((srcline.address >= table.start) && (srcline.address < table.end))
							{
								jtstate = table.state;
								// Aligns to a word counted from the line start: a line at 0x4001
								// and lineAddress 0x4004 give 0x4003.
								newAddress = lineAddress - ((lineAddress-srcline.address) & 1);
								int oldDataAddr = -1;
								// The entry's previous target, if any, is found and forgotten.
								// Iteration stops right after the removal.
								for (Map.Entry<IntHashSet> absent: dataSeen.entrySet())
									if (absent.getValue().remove(newAddress))
									{
										oldDataAddr = absent.getKey();
										if (absent.getValue().isEmpty())
											dataSeen.remove(absent.getKey());
										break;
									}
								int addr = READ_WORD(code, newAddress);
								markDataSeen(addr, map, jtstate, newAddress, true);

								// The data block around the previous target is rebuilt. It is
								// split at that target unless the target is the block's start.
								if (oldDataAddr >= 0)
								{
									int dataAddr = oldDataAddr;
									for (int j=i; (j<lines.size()) && (lines.get(j).getAddress() <= dataAddr); j++)
										if ((dataAddr >= lines.get(j).getAddress()) && (dataAddr < lines.get(j).getAddress() + lines.get(j).getSize()))
										{
											for (int a=0; a<dataBlocks.size(); a++)
											{
												DataBlock block = dataBlocks.get(a);
												if (block.start > dataAddr)
													break;
												if ((dataAddr >= block.start) && (dataAddr < block.start + block.length))
												{
													int index = removeDataBlock(lines, j, a);
													if (dataAddr == block.start)
													{
														addDataBlock(lines, code, map, block.start, block.start + block.length, index, symbols);
														break;
													}
	
													index = addDataBlock(lines, code, map, block.start, dataAddr, index, symbols);
													addDataBlock(lines, code, map, dataAddr, block.start + block.length, index, symbols);
													break;
												}
											}
											break;
										}
								}

								// Same rebuild for the new target, when it lies in ROM.
								if (instance.isROMaddress(addr, jtstate))
								{
									addr = RESOLVE_ADDRESS(addr, map, jtstate);
									for (int j=i; (j<lines.size()) && (lines.get(j).getAddress() <= addr); j++)
										if ((addr >= lines.get(j).getAddress()) && (addr < lines.get(j).getAddress() + lines.get(j).getSize()))
										{
											for (int a=0; a<dataBlocks.size(); a++)
											{
												DataBlock block = dataBlocks.get(a);
												if (block.start > addr)
													break;
												if ((addr >= block.start) && (addr < block.start + block.length))
												{
													int index = removeDataBlock(lines, j, a);
													if (addr == block.start)
													{
														addDataBlock(lines, code, map, block.start, block.start + block.length, index, symbols);
														break;
													}

													index = addDataBlock(lines, code, map, block.start, addr, index, symbols);
													addDataBlock(lines, code, map, addr, block.start + block.length, index, symbols);
													break;
												}
											}
											break;
										}
								}

								break;
							}
					}

					// Lines outside any table are rewritten with DUMMY_STATE.
					if (jtstate == null) jtstate = DUMMY_STATE;

					if (code_prefix.equals(prefix))
					{ // bytes
						lines.set(i, new SourceLine(srcline.address, srcline.size, getDataBlockLine(code, map, srcline.address, srcline.address+srcline.size, 1, jtstate, symbols)));
					} else
					if (word_prefix.equals(prefix))
					{ // words
						lines.set(i, new SourceLine(srcline.address, srcline.size, getDataBlockLine(code, map, srcline.address, srcline.address+srcline.size, 2, jtstate, symbols)));
					} else
					if (dwrd_prefix.equals(prefix))
					{ // rewrite the whole data block
						lines.remove(i);
						List<SourceLine> mergeLines = new ArrayList<SourceLine>();
						writeDataBlock(mergeLines, code, map, srcline.address, srcline.address+srcline.size, null, 1, null, false, symbols);
						int skip=0;
						// Leading lines of size 0 are skipped, and the last line of the rebuilt
						// block is left out.
						while ((skip < mergeLines.size()) && (mergeLines.get(skip).getSize() == 0))
							skip++;
						lines.addAll(i, mergeLines.subList(skip, mergeLines.size()-1));
					} else return false;

					return true;
				}
			}
		}
		return false;
	}

	public static int findBeginningOfDisassembly(List<SourceLine> lines)
	{
		for (int i=0; i<lines.size(); i++)
			if (lines.get(i) == SourceLine.DISASSEMBLY_HEAD_COMMENT)
				return i;
		// Integer.MAX_VALUE when there is no head comment, so loops starting from it do nothing.
		return Integer.MAX_VALUE;
	}

	private static int writeMSXcartridgeHeader(List<SourceLine> lines,int[] code, RamRomMap map, Map<List<Symbols.Symbol>> symbols)
	{
		MSXCartridge cart = (MSXCartridge)dummyCartridge;
		int beginning = cart.getHeaderAddress();
		int command   = cart.getInitAddress();
		int statement = cart.getStatementAddress();
		int device    = cart.getDeviceAddress();
		int basic     = cart.getTextAddress();
		// Header layout: a two-byte ID, then words at +2 (init), +4 (statement), +6 (device) and
		// +8 (text). Each nonzero word that points into ROM becomes a one-entry jump table at its
		// own place.
		int headerSize = 10;

		addLabel(beginning);
		if (command > 0)
		if (cart.isROMaddress(command))
		{
			addTable(jumpTables, beginning+2, beginning+4, toAddress(Value.ZERO, map, DUMMY_STATE), null, UNMODIFIABLE_DUMMY_STATE);
			markSeen(command, map, DUMMY_STATE, beginning+2);
			tableEntrySeen.put(RESOLVE_ADDRESS(command, map, DUMMY_STATE), beginning+2);

			// If the init code starts within the 10-byte header, the header ends there. With
			// beginning 0x4000 and init 0x4006, headerSize is 6; a headerSize of 4 or less skips
			// the other entries.
			if ((command&0x3FFF) <= ((beginning&0x3FFF) + 10))
				headerSize = (command&0x3FFF) - (beginning&0x3FFF);
		}

		if (headerSize > 4)
		{
			if (statement > 0)
			if (cart.isROMaddress(statement))
			{
				addTable(jumpTables, beginning+4, beginning+6, toAddress(Value.ZERO, map, DUMMY_STATE), null, UNMODIFIABLE_DUMMY_STATE);
				markSeen(statement, map, DUMMY_STATE, beginning+4);
				tableEntrySeen.put(RESOLVE_ADDRESS(statement, map, DUMMY_STATE), beginning+4);
			}

			if (device > 0)
			if (cart.isROMaddress(device))
			{
				addTable(jumpTables, beginning+6, beginning+8, toAddress(Value.ZERO, map, DUMMY_STATE), null, UNMODIFIABLE_DUMMY_STATE);
				markSeen(device, map, DUMMY_STATE, beginning+6);
				tableEntrySeen.put(RESOLVE_ADDRESS(device, map, DUMMY_STATE), beginning+6);
			}

			if (basic > 0)
			if (cart.isROMaddress(basic))
			{
				addTable(jumpTables, beginning+8, beginning+10, toAddress(Value.ZERO, map, DUMMY_STATE), null, UNMODIFIABLE_DUMMY_STATE);
				markSeen(basic, map, DUMMY_STATE, beginning+8);
				tableEntrySeen.put(RESOLVE_ADDRESS(basic, map, DUMMY_STATE), beginning+8);
			}
		}

		lines.add(new SourceLine("MSXcartridgeHeader:"));
		lines.add(new SourceLine(beginning+0, 2, dialect.getDataPrefix(1)+" \""+cart.getID()+"\""));
		lines.add(new SourceLine(beginning+2, headerSize-2, getDataBlockLine(code, map, beginning+2, beginning+2+headerSize-2, 2, null, symbols)));
		lines.add(SourceLine.EMPTY_LINE);
		// Returns the header length in bytes.
		return headerSize;
	}

	public static synchronized boolean setData(List<SourceLine> lines, int[] code, RamRomMap map, int address, Map<List<Symbols.Symbol>> symbols)
	{
		// Only code can be turned into data. A null map falls back to the default map.
		if (!isCode(address)) return false;
		if (map == null) map = defaultRamRomMap;

		for (int i=findBeginningOfDisassembly(lines); i<lines.size(); i++)
		{
			SourceLine srcline = lines.get(i);
			if ((address >= srcline.address) && (address-srcline.address < srcline.size))
			{
				int blockBeginning = srcline.address;

				// Backs up over the address-less lines just above the instruction so that the loop
				// below removes them.
				while ((lines.get(i-1).address < 0) && (srcline != SourceLine.EMPTY_LINE))
				{
					i--;
					srcline = lines.get(i);
				}

				while (srcline.address < 0)
				{
					removeLine(lines, i);
					srcline = lines.get(i);
				}

				// Instructions are turned into data one line at a time, until a line without an
				// instruction or with a labeled address. The label and back-references of each
				// instruction are kept.
				do
				{
					// The static byte[] field is shadowed by the int[] code parameter, so it is
					// qualified here. Every byte of the instruction is set to 1 before its code is
					// undone.
					for (int i2=0; i2<srcline.instruction.getSize(); i2++)
						Z80Disassembler.code[srcline.address + i2] = 1;
					IntHashSet currentArgRefs = seen.get(srcline.address);
					boolean previouslyMarked = hasLabel(srcline.address);
					undoCode(srcline.address, map);
					if (previouslyMarked) addLabel(srcline.address);
					if ((currentArgRefs != null) && !currentArgRefs.isEmpty())
						seen.put(srcline.address, currentArgRefs);

					int da = srcline.instruction.getDestination(srcline.address, slots[srcline.address/16384]);
					// A jump target's label line is removed when nothing else labels it and the
					// byte before it is code. A target equal to this instruction drops the line
					// just above.
					if ((da >= 0) && !hasLabel(da) && isCode(da-1) && (lines.get(i-2).address >= 0))
					{
						if (da != srcline.address)
						if (da < srcline.address)
							for (int ai=i-1; ai>0; ai--)
							{
								SourceLine line2 = lines.get(ai);
								if (da == line2.address)
								{
									if (lines.get(ai-1).address < 0)
									{
										removeLine(lines, ai-1);
										i--;
									}
									break;
								} else
								if (line2.address < da)
									break;
							}
						else
							for (int ai=i+1; ai<lines.size(); ai++)
							{
								SourceLine line2 = lines.get(ai);
								if (da == line2.address)
								{
									if (lines.get(ai-1).address < 0)
										removeLine(lines, ai-1);
									break;
								} else
								if ((line2.address >= 0) && (line2.address > da))
									break;
							}
						else
						if (lines.get(i-1).address < 0)
						{
							i--;
							removeLine(lines, i);
						}
					}

					removeLine(lines, i);

					srcline = lines.get(i);
				} while ((srcline.instruction != null) && !hasLabel(srcline.address));

				// If the next line starts an unlabeled data block, that block is merged and
				// rebuilt from blockBeginning to its end.
				if (srcline.instruction == null)
				{
					int prevStart = i;
					while (srcline.address < 0)
					{
						prevStart++;
						srcline = lines.get(prevStart);
					}

					if (!hasLabel(srcline.address))
					for (int i2=0; i2<dataBlocks.size(); i2++)
					{
						DataBlock block = dataBlocks.get(i2);
						if (block.start > srcline.address)
							break;
						if (srcline.address == block.start)
						{
							int blockIdx = removeDataBlock(lines, prevStart, i2);
							addDataBlock(lines, code, map, blockBeginning, block.start + block.length, blockIdx, i2, symbols);
							return true;
						}
					}
				}
				// Otherwise the new block spans from blockBeginning up to the first line that was
				// kept.
				addDataBlock(lines, code, map, blockBeginning, srcline.address, i, symbols);

				return true;
			}
		}
		return false;
	}
}
