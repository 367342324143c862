package disassembler;
import assembler.Z80Instruction;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import system.RamRomMap;
import util.deque.IntDeque;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

public class Z80Disassembler {
	protected static Z80Disassembler instance;
	private static PrintStream ERROR_STREAM;
	private static final State DUMMY_STATE;
	private static final State UNMODIFIABLE_DUMMY_STATE;
	private static HashMap<IntHashSet> seen;
	private static HashIntMap dataSeenPartial;
	private static HashIntMap tableEntrySeen;
	private static byte[] code;
	private static HashMap<Z80Instruction> instructions;
	private static int[] indexMinValues;
	private static BitSet instructionStart;
	private static BitSet memoryTableRead;
	private static BitSet memoryTableReadRead;
	private static HashMap<Map<Table>> entriesOfTablePointToTables;
	private static HashMap<List<Value>> memoryPointers;
	private static HashMap<State> memoryPointerStates;
	private static HashMap<Table> memoryTables;
	private static TreeSet<Table> jumpTables;
	private static TreeSet<Table> pointerTables;
	private static HashMap<Value> bank0;
	private static HashMap<Value> bank1;
	private static HashMap<Value> bank2;
	private static BitSet sramEnabled;
	private static HashMap<Value> sramBank;
	private static int[] slots;
	private static ArrayList<DataBlock> dataBlocks;

	static final class DataBlock {
		public final int start;
		public final int length;

		public DataBlock(final int start, final int length) {
			this.start = start;
			this.length = length;
		}

		@Override
		public String toString() {
			// The end is inclusive: start 0x100 with length 0x10 prints "100 to 10F".
			return Integer.toHexString(start).toUpperCase() + " to " + Integer.toHexString(start + length -1).toUpperCase();
		}
	}

	private static SourceLine removeLine(final List<SourceLine> lines, final int index) {
		SourceLine s = lines.remove(index);
		return s;
	}

	private static void addLine(final List<SourceLine> lines, int index, final SourceLine line) {
		lines.add(index, line);
	}

	/**
	 * Tables with an unmodifiable state are always added. For other tables, a probe built with
	 * UNMODIFIABLE_DUMMY_STATE is looked up first, and the table is added only when no equal entry
	 * exists.
	 */
	private static void addTable(final Collection<Table> list, final int start, final int end, final Address indexedBy, final Address pointer, final State state) {
		if(state instanceof UnmodifiableState) {
			list.add(new Table(start, end, indexedBy, pointer, state));
		} else {
			final Table table = new Table(start, end, indexedBy, pointer, UNMODIFIABLE_DUMMY_STATE);
			if (!list.contains(table)) {
				list.add(new Table(start, end, indexedBy, pointer, state));
			}
		}
	}
	
	private static void removeTable(final Collection<Table> list, Table table) {
		list.remove(table);
	}

	/**
	 * Removes the data block and the lines around it, and returns the line index where it began.
	 * Leading lines with a negative address, up to an .ORG line, go with it, as does one trailing
	 * empty line.
	 */
	private static int removeDataBlock(List<SourceLine> lines, int index, final int dataBlockIndex) {
		final DataBlock dataBlock = dataBlocks.get(dataBlockIndex);
		SourceLine firstSourceLine = lines.get(index);

		// Lines with a negative address carry no bytes and are skipped to find the first addressed
		// line.
		while( index < lines.size() && lines.get(index).address<0  )
			++index;
		// The data block has to start at the given line
		if( lines.get(index).address != dataBlock.start ) {
			ERROR_STREAM.println( "Failed to remove datablock because it is not in the given line." + dataBlock );
			return index;
		}
		
		while(
			lines.get(index-1).address<0 && firstSourceLine!=SourceLine.EMPTY_LINE
			&& !lines.get(index-1).toString().startsWith(".ORG")
		) {
			firstSourceLine = lines.get(--index);
		}
		
		dataBlocks.remove(dataBlockIndex);
		int i=index;

		while (firstSourceLine.address<0)
			 firstSourceLine = lines.get(++i);
		// Advances past every line that is unaddressed or ends inside the block.
		while(
			(firstSourceLine.address<0 || (firstSourceLine.address>=dataBlock.start && firstSourceLine.address+firstSourceLine.size<dataBlock.start+dataBlock.length ))
			&& (firstSourceLine = i+1<lines.size() ? lines.get(++i) : null) != null
		);
		if( i+1<lines.size() ) {
			firstSourceLine = lines.get(++i);
		}
		if( firstSourceLine==SourceLine.EMPTY_LINE ) ++i;
		lines.subList(index, i).clear();
			
		return index;
	}
	
	private static int addDataBlock(final List<SourceLine> lines, final int[] file, final RamRomMap ramRomMap, final int dataBlockStart, final int dataBlockEnd, final int index, final Map<List<Symbols.Symbol>> definitions ){
		return addDataBlock( lines, file, ramRomMap, dataBlockStart, dataBlockEnd,index, -1, definitions );
	}
	
	/**
	 * dataBlocks stays sorted by start. A negative dataBlocksIndex means the slot is searched for:
	 * it is the first block starting at or after the new one, or the end of the list.
	 */
	private static int addDataBlock(final List<SourceLine> lines, final int[] file, final RamRomMap ramRomMap, final int dataBlockStart, final int dataBlockEnd, final int index, int dataBlocksIndex, final Map<List<Symbols.Symbol>> definitions ){
		if (dataBlockEnd <= dataBlockStart) {
			throw new IllegalArgumentException("Datablock is empty!");
		}
		
		if (dataBlocksIndex < 0) {
			dataBlocksIndex = dataBlocks.size();
			for (int i = 0; i < dataBlocks.size(); i++) {
				final DataBlock found = dataBlocks.get(i);
				if (found.start >= dataBlockStart) {
					if( dataBlockStart == found.start ) {
						ERROR_STREAM.println("Datablocks starting at same address!");
					}
					dataBlocksIndex = i;
					break;
				}
			}
		}

		int insertionIndex = index;

		// Keeps exactly one empty line before the block.
		if (lines.get(insertionIndex - 1) != SourceLine.EMPTY_LINE) {
			addLine(lines, insertionIndex++, SourceLine.EMPTY_LINE);
		}

		State stateForDatablock = null;
		Address indexBase = null;
		int multiplier = 1;
		boolean isPointerTable = false;
		// Jump tables and pointer tables are scanned together.
		for (final Table jumpTable : new ArrayList<Table>(jumpTables) {
			private static final long serialVersionUID = 1;

			{
				addAll(pointerTables);
			}
		}) {
			if (dataBlockStart == jumpTable.start) {
				// A block reaching past the table it starts with is split at the table end, so
				// each table gets its own block.
				if (dataBlockEnd > jumpTable.end) {
					final int datablocksSizeBefore = dataBlocks.size();
					final int newInsertionIndex = addDataBlock(lines, file, ramRomMap, dataBlockStart, jumpTable.end,
							insertionIndex, dataBlocksIndex, definitions);
					// The recursive call may have added several blocks, so the index for the
					// second half moves by that count.
					final int newDataBlocksIndex = dataBlocksIndex + (dataBlocks.size() - datablocksSizeBefore);
					return addDataBlock(lines, file, ramRomMap, jumpTable.end, dataBlockEnd, newInsertionIndex,
							newDataBlocksIndex, definitions);
				}
				stateForDatablock = jumpTable.state;
				indexBase = jumpTable.indexedBy;
				// Blocks of 2 or more bytes at a table start are written as 2-byte entries.
				if (dataBlockEnd - dataBlockStart >= 2) {
					multiplier = 2;
				}
				isPointerTable = pointerTables.contains(jumpTable);
				break;
			} else if (jumpTable.start > dataBlockStart && jumpTable.start < dataBlockEnd) {
				final int datablocksSizeBefore = dataBlocks.size();
				final int newInsertionIndex = addDataBlock(lines, file, ramRomMap, dataBlockStart, jumpTable.start,
						insertionIndex, dataBlocksIndex, definitions);
				final int newDataBlocksIndex = dataBlocksIndex + (dataBlocks.size() - datablocksSizeBefore);
				return addDataBlock(lines, file, ramRomMap, jumpTable.start, dataBlockEnd, newInsertionIndex,
						newDataBlocksIndex, definitions);
			}
		}
	
		// Write the lines of the data block and insert them
		final List<SourceLine> datablockLines = new ArrayList<SourceLine>();
		writeDataBlock(datablockLines, file, ramRomMap, dataBlockStart, dataBlockEnd, stateForDatablock, multiplier, indexBase, isPointerTable, definitions);
	
		lines.addAll(insertionIndex, datablockLines);
	
		insertionIndex += datablockLines.size();
	
		dataBlocks.add(dataBlocksIndex, new DataBlock(dataBlockStart, dataBlockEnd - dataBlockStart));
	
		return insertionIndex;
	}

	private static void undoCode(final IntDeque funkStack, final RamRomMap ramRomMap) {
		while (!funkStack.isEmpty()) {
			undoCode(funkStack.pop(), ramRomMap);
		}
	}

	/**
	 * code[] counts uses per byte. Each undo decrements every byte of the instruction, and only a
	 * start byte that reaches 0 drops its marks, instruction, seen set and label. Bytes holding
	 * 127 are never decremented.
	 */
	private static void undoCode(final int codeAddress, final RamRomMap ramRomMap) {
		if (codeAddress >= code.length || code[codeAddress] == 127) {
			return;
		}
		final Z80Instruction currentInstruction = getInstruction(codeAddress);
		if (currentInstruction != null) {
			for (int i = 0; i < currentInstruction.getSize(); i++) {
				code[codeAddress + i]--;
			}
		}
		if (code[codeAddress] == 0) {
			if (currentInstruction != null && currentInstruction.hasDestination()
					&& 	instance.isROMaddress( currentInstruction.getDestination(codeAddress, slots[codeAddress / 0x4000]),isSRAMenabled(codeAddress) ) ) {
				// DUMMY_STATE is one shared object and is overwritten here on every call, so it
				// must not be kept after unmarkSeen returns.
				final State state = DUMMY_STATE;
				state.setBank0(getBank0(codeAddress));
				state.setBank1(getBank1(codeAddress));
				state.setBank2(getBank2(codeAddress));
				state.setSRAMenabled(isSRAMenabled(codeAddress));
				state.setSRAMbank(getSRAMbank(codeAddress));
				unmarkSeen(currentInstruction.getDestination(codeAddress, slots[codeAddress / 0x4000]), ramRomMap, state, codeAddress);
				if( !currentInstruction.isBranch() ) {
					unmarkDataSeen( currentInstruction.getArg(), ramRomMap , state, codeAddress);	
				}
			}
			if (currentInstruction != null && currentInstruction.isPortAccess()) {
				unmarkPortSeen(currentInstruction.getArg(), codeAddress);
			}
			removeInstruction(codeAddress);
			seen.remove(codeAddress);
			// Labels that mark table entries stay when the code is undone.
			if (!tableEntrySeen.containsKey(codeAddress)) {
				removeLabel(codeAddress);
			}
		} else if (code[codeAddress] < 0) {
			ERROR_STREAM.println(Integer.toHexString(codeAddress).toUpperCase() + ": Too much undo!");
		}
	}

	protected static final Value READ_BYTE(final int[] file, final RamRomMap ramRomMap,
			final Value argumentAddress, final State state) {
		return READ_BYTE(file, ramRomMap, argumentAddress, 0, state);
	}

	protected static final Value READ_BYTE(final int[] file, final RamRomMap ramRomMap,
			final Value argumentAddress, final int offset, final State state) {
		if (argumentAddress.isUnique()) {
			if (argumentAddress.getSource() != null && argumentAddress.getSource().isUnique()) {
				final Address indexBase = argumentAddress.getSource();
				final Z80Instruction precedingInstruction = getInstruction(indexBase);
				if (precedingInstruction != null && precedingInstruction.hasArg()) {
					final Z80Instruction followingInstruction = instance.getInstruction(file, indexBase.getMin() + precedingInstruction.getSize());
					// The instruction at the source must carry this address. Either its argument
					// matches in the low 14 bits, or the address was built by two loads: the low
					// byte from this instruction and bits 8-13 from the next one. For example, for
					// 0x8123 the first argument ends in 0x23 and the second has 0x01 in its low 6
					// bits.
					if (followingInstruction != null
							&& ((precedingInstruction.getArg() & 16383) == (argumentAddress.getMin() & 16383)
							|| followingInstruction.hasArg()
							&& (precedingInstruction.getArg() & 255) == (argumentAddress.getMin() & 255)
							&& (followingInstruction.getArg() & 63) == ((argumentAddress.getMin() >> 8) & 63))) {
						if( toAddress(argumentAddress, ramRomMap, state).isRomAddress() ) {
							markDataSeen(argumentAddress, ramRomMap, state, indexBase);
							// For a split 8-bit load, both instructions are marked, and
							// dataSeenPartial links each one to the other. An address that fails
							// to resolve is ignored.
							if( precedingInstruction.getArgSize() == 1 && followingInstruction.hasArg() && (followingInstruction.getArg() & 63) == ((argumentAddress.getMin() >> 8) & 63) ) {
								try {
									dataSeenPartial.put(indexBase.getMin(),indexBase.getMin() + precedingInstruction.getSize());
									markDataSeen( argumentAddress, ramRomMap, state, indexBase.getMin() + precedingInstruction.getSize());
									dataSeenPartial.put( indexBase.getMin() + precedingInstruction.getSize() ,indexBase.getMin());
								} catch (final ResolveAddressException e) {
								}
							}
						} else if(toAddress(argumentAddress, ramRomMap, state).isRamAddress()) {
							markRAMseen(argumentAddress, indexBase, 1);
						} else if(toAddress(argumentAddress, ramRomMap, state).isSramAddress()) {
							markSRAMseen(argumentAddress, state, indexBase, 1);
						} else if(toAddress(argumentAddress, ramRomMap, state).isPortAddress()) {
							markPortSeen(argumentAddress);
						}
					}
				}
			}
			return READ_BYTE(file, ramRomMap, argumentAddress, offset, state, true);
		}
		if (argumentAddress.getSource() != null) {
			Address indexBase;
			if (argumentAddress.getMin() == 0 && argumentAddress.getMax() == 65535
					&& (!argumentAddress.getSource().isRomAddress() || argumentAddress.getSource().getSource() == null)) {
				indexBase = argumentAddress.getSource().getAdditional();
			}else{
				indexBase = argumentAddress.getSource();
			}
			if( indexBase!=null && indexBase.getSource() != null && indexBase.isRomAddress() ) {
				Address pointer = indexBase.getSource().getAdditional();
				Address indexVariable;
				// A non-unique ROM pointer that starts a known pointer table is used as the index
				// variable, and the roles of the two addresses are swapped.
				if( pointer!=null && pointer.isRomAddress() && !pointer.isUnique() && (!indexBase.getSource().isRomAddress() || indexBase.getSource().isUnique()) && getPointerTableStartingAt( pointer.getMin() ) != null ) {
					indexVariable = pointer;
					pointer = indexBase.getSource();
				} else {
					indexVariable = indexBase.getSource();
				}
				if ( indexVariable.isRamAddress() && indexVariable.isUnique() ) {
					final Table memTable = memoryTables.get(indexVariable.getMin());
					if (memTable != null) {
						Map<Table> map = entriesOfTablePointToTables.get(memTable.start);
						if( map == null ) {
							map = new HashMap<Table>();
							entriesOfTablePointToTables.put(memTable.start, map);
						}
						map.put(indexBase.getOffset(), new Table(memTable.start, memTable.end, indexBase, pointer, new State(state, false)));
					}
					if( pointer != null && pointer.getSource() != null && pointer.getSource().isRamAddress() && pointer.getSource().isUnique() ) {
						memoryTableReadRead.set(pointer.getSource().getMin());
					}
					memoryTableRead.set(indexVariable.getMin());
				} else if( indexVariable.isRomAddress() && !indexVariable.isUnique() ) {
					Table table = getPointerTableStartingAt( indexVariable.getMin() );
					if( table == null ) {
						table = getPointerTableStartingAt(indexVariable.getMin()+2);
					}
					if( table != null ) {
						Map<Table> map = entriesOfTablePointToTables.get(table.start);
						if( map == null ) {
							map = new HashMap<Table>();
							entriesOfTablePointToTables.put(table.start, map);
						}
						map.put(indexBase.getOffset(), new Table(table.start, table.end, indexBase, pointer, new State(state, false)));
					}
				}
				final int tableStart = indexBase.getMin();
				Address addressStoredInTable = indexVariable;
				Z80Instruction followingInstruction = getInstruction(addressStoredInTable);
				// If the instruction at the index variable does not point 0 to 2 bytes before the
				// table start (low 14 bits), the pointer and index variable are swapped and the
				// check is retried.
				if( pointer != null && (followingInstruction==null || !followingInstruction.hasArg() || (followingInstruction.getArg() & 16383) - (tableStart & 16383) > 0 || (followingInstruction.getArg() & 16383) - (tableStart & 16383) < -2) ) {
					addressStoredInTable = pointer;
					pointer = indexVariable;
					followingInstruction = getInstruction(addressStoredInTable);
				}
				if( followingInstruction != null && followingInstruction.hasArg() && (followingInstruction.getArg() & 16383) - (tableStart & 16383) <= 0 && (followingInstruction.getArg() & 16383) - (tableStart & 16383) >= -2  ) {
					int tableStartAddress = indexBase.getMin();
					int tableLength = Math.min(file.length - 1, indexBase.getMax() + 1) - tableStartAddress;
					// A length of -1 or -2 is treated as the 256 bytes ending at the start. For
					// example, a start of 0x1200 becomes 0x1100 with length 256.
					if( tableStartAddress > 256 && (tableLength==-1 || tableLength==-2) ) {
						tableLength = 256;
						tableStartAddress -= tableLength;
					}
					if( pointer != null && pointer.isRamAddress() && pointer.isUnique() ) {
						// A unique RAM pointer skips its minimum index in 2-byte entries. A
						// minimum of 3 moves the start by 6.
						tableStartAddress += indexMinValues[instance.mapRAMaddress(pointer.getMin())]*2;
					}
					int endOfDeterminedTable = tableStartAddress;
					int iterations = Math.min(1024,tableLength);
					// Entries are 16 bytes apart when the index multiplier is 16, otherwise 2.
					final int increment = indexBase.getMultiplier() == 16 ? indexBase.getMultiplier() : 2;
					for (int j = 0; j < iterations; j += increment) {
						final int address = READ_WORD(file, endOfDeterminedTable);
						// A word of 0xFFFF ends the table.
						if (address == 65535) {
							break;
						}
						if( instance.isROMaddress( address , state) ) {
							if( endOfDeterminedTable != tableStartAddress && isCode(endOfDeterminedTable)) {
								break;
							}
							final int relAddr = RESOLVE_ADDRESS(address, ramRomMap, state);
							// A target that resolves below its own address ends the scan.
							if( relAddr < address ) {
								break;
							}
							// The scan is capped at the nearest target, so the table never runs
							// into the code it points to. For example, a table at 0x1000 with an
							// entry of 0x1010 is at most 16 bytes long. The mask keeps a negative
							// distance from shrinking the cap.
							iterations = Math.min(( relAddr - tableStartAddress & 0x7FFFFFFF ), iterations);
						}
						endOfDeterminedTable += increment;
					}
					// Only tables longer than 0 and shorter than 1024 bytes are recorded.
					if(endOfDeterminedTable > tableStartAddress && endOfDeterminedTable-tableStartAddress < 1024){
						if( increment == 16 ) {
							// With a 16-byte stride, each 2-byte entry becomes its own table. This
							// stops at the first entry whose word is a ROM address landing on
							// code.
							for( int i=tableStartAddress; i<endOfDeterminedTable && !( instance.isROMaddress( READ_WORD(file,i),state ) && isCode( RESOLVE_ADDRESS(READ_WORD(file,i),ramRomMap,state)) ); i+=indexBase.getMultiplier() ) {
								addTable(pointerTables, i, i+2, indexBase, pointer, state);
							}
						} else {
							addTable(pointerTables, tableStartAddress, endOfDeterminedTable, indexBase, pointer, state);
						}
					}
					markDataSeen(tableStart, addressStoredInTable);
				}
			}
			Value ramAddress = argumentAddress;
			Address additionalIndex = argumentAddress.getSource().getAdditional();
			if( additionalIndex != null &&  additionalIndex.isRamAddress() && additionalIndex.isUnique() ) {
				ramAddress = ramAddress.add(indexMinValues[instance.mapRAMaddress(additionalIndex.getMin())]*argumentAddress.getMultiplier());
			}
			// An index landing on code is moved one entry further.
			if(toAddress(ramAddress, ramRomMap, state).isRomAddress() && isCode( toAddress(ramAddress, ramRomMap, state).getMin() ) )
				 ramAddress = ramAddress.add( argumentAddress.getMultiplier() );
			final Address addressOfInstruction = argumentAddress.getSource();
			final Z80Instruction instruction = getInstruction(addressOfInstruction);
			if (instruction != null && instruction.hasArg() && (instruction.getArg() & 16383) == (argumentAddress.getMin() & 16383) ) {
				final Address resolvedAddress = toAddress(ramAddress ,ramRomMap, state);
				if( resolvedAddress.isRomAddress() ) {
					markDataSeen( resolvedAddress ,addressOfInstruction );
				} else if(resolvedAddress.isRamAddress()) {
					markRAMseen(ramAddress, addressOfInstruction,1);
				}else if(resolvedAddress.isSramAddress()) {
					markSRAMseen(ramAddress, state, addressOfInstruction,1);
				}else if(resolvedAddress.isPortAddress()) {
					markPortSeen(ramAddress);
				}
			}

			if( isRAMaddress( addressOfInstruction ) ) {
				List<Value> ptr = memoryPointers.get(addressOfInstruction.getMin());
				if( ptr == null ){
					ptr = new ArrayList<Value>();
					memoryPointers.put(addressOfInstruction.getMin(),ptr);
				}
				// The first state seen for a RAM pointer is kept; later states do not replace it.
				if( !memoryPointerStates.containsKey(addressOfInstruction.getMin()) ) {
					memoryPointerStates.put(addressOfInstruction.getMin(),unmodifiableState(state));
				}
				// Each value already stored for this RAM pointer is read again with the current
				// state.
				for( final Value p : ptr ){
					READ_BYTE(file, ramRomMap, toAddress(p, ramRomMap, state),state);
				}
				
				Table table = memoryTables.get(addressOfInstruction.getMin());
				if( table != null && table.start > 0) {
					// If bank 2 matches the stored table's state, the old entry is replaced by a
					// copy that carries the current state.
					if( instance.hasBank2() && table.state.getBank2().getMin() == state.getBank2().getMin() )
						removeTable(pointerTables,table);
					pointerTables.add( new Table(table,state));
				}
			} 
		}
		return Value.newUnknownValue(toAddress(argumentAddress, ramRomMap, state), 255);
	}

	private static final Z80Instruction getInstruction(final Address address) {
		if (address != null && address.isRomAddress()) {
			return getInstruction(address.getMin());
		}
		return null;
	}

	private static final Z80Instruction getInstruction(final int address) {
		if (!isInstruction(address)) {
			return null;
		}
		return instructions.get(address);
	}

	private static final boolean isInstruction(final int address) {
		if (address >= 0 && instructionStart.get(address)) {
			return true;
		}
		return false;
	}

	/**
	 * True for a code byte that lies inside an instruction but does not start one.
	 */
	private static final boolean isSubInstructionByte(final int address) {
		if (isCode(address) && !instructionStart.get(address)) {
			return true;
		}
		return false;
	}

	/**
	 * Looks back 1 to 3 bytes and returns the nearest instruction start, or null if the byte
	 * before is not code.
	 */
	private static final Z80Instruction getPrevInstruction(final int po) {
		if (!isCode(po - 1)) {
			return null;
		}
		for (int i = 1; i <= 3; ++i) {
			final Z80Instruction prev = getInstruction(po - i);
			if (prev != null) {
				return prev;
			}
		}
		return null;
	}

	private static final void setInstruction(final int address, final Z80Instruction instruction) {
		if (address < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		// The first instruction recorded at an address stays. Addresses past the code are ignored.
		if (address >= code.length || instructionStart.get(address)) {
			return;
		}
		instructions.put(address, instruction);
		instructionStart.set(address);
	}

	private static final void removeInstruction(final int address) {
		instructions.remove(address);
		instructionStart.clear(address);
	}

	private static final Value getBank0(final int address) {
		final Value bank = bank0.get(address);
		if (bank == null) {
			return Value.ZERO;
		}
		return bank;
	}

	private static final void setBank0(final int address, final Value value) {
		if (address < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		// Only banks with a minimum above 0 are stored. The getters return Value.ZERO for missing
		// entries, so bank 0 is never stored explicitly.
		if (value.getMin() > 0)
			bank0.put(address, value);
	}

	private static final Value getBank1(final int address) {
		final Value bank = bank1.get(address);
		if (bank == null) {
			return Value.ZERO;
		}
		return bank;
	}

	private static final void setBank1(final int address, final Value value) {
		if (address < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		if (value.getMin() > 0)
			bank1.put(address, value);
	}

	private static final Value getBank2(final int address) {
		final Value bank = bank2.get(address);
		if (bank == null) {
			return Value.ZERO;
		}
		return bank;
	}

	private static final void setBank2(final int address, final Value value) {
		if (address < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		if (value.getMin() > 0)
			bank2.put(address, value);
	}

	private static final void setSRAMenabled(final int address, final boolean value) {
		if (address < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		sramEnabled.set(address, value);
	}

	private static final boolean isSRAMenabled(final int address) {
		return sramEnabled.get(address);
	}

	private static final Value getSRAMbank(final int address) {
		final Value bank = sramBank.get(address);
		if (bank == null) {
			return Value.ZERO;
		}
		return bank;
	}

	private static final void setSRAMbank(final int address, final Value value) {
		if (address < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		if (value.getMin() > 0)
			sramBank.put(address, value);
	}

	private static final Value READ_BYTE(final int[] file, final RamRomMap ramRomMap, final Value argumentAddress, final int offset, final State state, final boolean checkMultiUse) {
		if (argumentAddress.isStackPointerValue()) {
			int stackOffset = argumentAddress.getOffset();
			if(stackOffset>=0) {
				// Maps a stack byte offset to a slot in state.stack, where each 2-byte word takes
				// three slots and the first slot of each group is skipped. For example, offsets 0,
				// 1, 2 and 3 map to slots 1, 2, 4 and 5. Negative offsets, or offsets past the
				// stack, read as an unknown byte.
				stackOffset = (stackOffset/2)*3+(stackOffset%2)+1;
			} 
			if(stackOffset<0 || stackOffset>=state.stack.size()) {
				return Value.newUnknownValue(255);
			}
			final Value stackValue = (Value) state.stack.get(stackOffset);
			if(stackValue ==null) {
				throw new IllegalStateException("Reading null from stack");
			}
			return stackValue;
		}
		if(argumentAddress instanceof Address) {
			final Address address = (Address) argumentAddress;
			Value offsetAddress = argumentAddress;
			if (offset != 0) {
				offsetAddress = argumentAddress.add(offset);
			}
			if (!address.isRomAddress()) {
				return READ_BYTE(file, ramRomMap, offsetAddress.getMin(), null, state, checkMultiUse);
			}
			return new Value(file[offsetAddress.getMin()], address);
		}
		Value nonAddressArgumentAddress = new Value(argumentAddress.getMin()+offset, argumentAddress.getSource());
		Address address = toAddress(nonAddressArgumentAddress, ramRomMap, state);
		return READ_BYTE(file, ramRomMap, nonAddressArgumentAddress.getMin() , address, state, checkMultiUse);
	}

	private static final Value READ_BYTE(final int[] file, final RamRomMap ramRomMap, int argumentAddress,
			Address address, State state, final boolean checkMultiUse) {
		if( address == null ) {
			address = toAddress(argumentAddress, ramRomMap, state);
		}
		
		// Paging registers at 0xFFFC-0xFFFF and their mirror at 0xDFFC-0xDFFF
		if( !(instance instanceof LR35902Disassembler) ) {

			// Masking with 0xDFFF clears bit 13, so 0xFFFC and 0xDFFC both match here. 0xDFFC
			// returns the stored RAM value; the other three return the current bank value with
			// this address as its source.
			if((argumentAddress & 0xDFFF) == 0xDFFC) {
				return state.getRAMvalue(argumentAddress);
			}
			if((argumentAddress & 0xDFFF) == 0xDFFD) {
				return state.getBank0().newSource(address);
			}
			if((argumentAddress & 0xDFFF) == 0xDFFE) {
				return state.getBank1().newSource(address);
			}
			if((argumentAddress & 0xDFFF) == 0xDFFF) {
				return state.getBank2().newSource(address);
			}
		}
		
		// 65536 wraps around and reads the first byte of the file.
		if (argumentAddress == 65536) {
			return new Value(file[0], toAddress(0, ramRomMap, state));
		}
		if (argumentAddress < 0 || argumentAddress > 65535) {
			throw new ArrayIndexOutOfBoundsException(argumentAddress);
		}
		if (address.isUnknown()) {
			return Value.newUnknownValue(address, 255);
		}
		if (address.isRomAddress()) {
			if (file != null) {
				// A ROM address that resolves past the end of the file reads as an unknown byte,
				// not as an exception.
				if( RESOLVE_ADDRESS(argumentAddress, ramRomMap, state) >= file.length ) {
					return Value.newUnknownValue(address, 255);
				}
				return new Value(file[RESOLVE_ADDRESS(argumentAddress, ramRomMap, state)], address);
			}
			return Value.newUnknownValue(address, 255);
		}
		if (address.isRamAddress()) {
			final Value ramvalue = state.getRAMvalue(argumentAddress);
			// With checkMultiUse, the RAM content is replaced by an unknown value that keeps only
			// its source. The caller then learns where the byte came from, not a fixed value.
			if( !checkMultiUse ) {
				return ramvalue;
			}
			return Value.newUnknownValue(toAddress(address.newSource(ramvalue.getSource()), ramRomMap, state), 255);
		}
		if (address.isSramAddress()) {
			final Value ramvalue = state.getSRAMvalue(argumentAddress);
			if( !checkMultiUse ) {
				return ramvalue;
			}
			return Value.newUnknownValue(toAddress(address.newSource(ramvalue.getSource()), ramRomMap, state), 255);
		}
		return Value.newUnknownValue(address, 255);
	}

	private static final int READ_BYTE(final int[] file, final int argumentAddress) {
		if (argumentAddress >= file.length) {
			return 0;
		}
		return file[argumentAddress];
	}

	/**
	 * Little-endian: bytes 0x34 then 0x12 give 0x1234. Bytes past the end of the file read as 0.
	 */
	private static final int READ_WORD(final int[] file, final int argumentAddress) {
		return READ_BYTE(file, argumentAddress + 1) << 8 | READ_BYTE(file, argumentAddress);
	}

}
