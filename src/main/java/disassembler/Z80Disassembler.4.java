package disassembler;

import assembler.HexStrings;
import assembler.Z80Instruction;

import components.cartridge.Cartridge;
import components.cartridge.MSXCartridge;
import components.cartridge.SMSCartridge;

import disassembler.dialects.AssemblerDialect;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import msx.MSXDisk;

import platform.Emulicious;

import system.RamRomMap;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

/**
 * All working state is held in static fields shared by every call, and generateLines reads the
 * maps, tables and slots stored there, so only one disassembly can be produced at a time.
 */
public class Z80Disassembler {
    /** Default RAM/ROM map for when none has been specified */
    private static final RamRomMap defaultRamRomMap;
    /** Maximum size of a data block to write out as data lines instead of an include line */
    private static int MAX_DATA_BLOCK_SIZE;
    /** Runs of the same byte longer than this are written as a single repeated data line */
    private static int DSB_DATA_BLOCK_SIZE;
    /** Specific format for ROM code labels */
    private static String FORMAT_CODE_LABEL;
    /** Specific format for ROM data labels */
    private static String FORMAT_DATA_LABEL;
    /** The general format for RAM labels */
    protected static String FORMAT_RAM_LABEL;
    /** The general format for SRAM labels */
    private static String FORMAT_SRAM_LABEL;
    /** The general format for I/O port labels */
    private static String FORMAT_PORT_LABEL;
    /** Whether to create link files when supported by the assembler dialect */
    private static boolean CREATE_LINK_FILE;
    /** Whether to use anonymous labels when supported by the assembler dialect */
    private static boolean USE_ANONYMOUS_LABELS;
    /** Whether to use uppercase mnemonics */
    private static boolean USE_UPPERCASE_MNEMONICS;

    /** a dummy state object used for disassembling self-modifying code */
    private static final State DUMMY_STATE;

    /** Instance of the Z80Disassembler currently in use */
    protected static Z80Disassembler instance;

    /** Map of ROM data addresses that have been seen, to sets of the addresses that use them */
    private static HashMap<IntHashSet> dataSeen;
    /** Map of addresses in WRAM that are used, to sets of the addresses that use them */
    private static HashMap<IntHashSet> ramSeen;
    /** Map of addresses in SRAM that are used, to sets of the addresses that use them */
    private static HashMap<IntHashSet> sramSeen;
    /** Map of I/O ports that are used, to sets of the addresses that use them */
    private static HashMap<IntHashSet> portSeen;
    /** Map of addresses of WRAM that are used, to the number of bytes they use */
    private static HashIntMap ramSizes;    
    /** Map of addresses of SRAM that are used, to the number of bytes they use */
    private static HashIntMap sramSizes;
    /** Map of addresses reached through table entries to the address of the entry */
    private static HashIntMap tableEntrySeen;
    
    /** Flags of the addresses in a disassembly where instructions start */
    private static BitSet instructionStart;
    /** Set of jump tables found in the disassembled code */
    private static TreeSet<Table> jumpTables;
    /** Set of pointer tables found in the disassembled code */
    private static TreeSet<Table> pointerTables;
    /** The final state of slotted banks */
    private static int[] slots;
    /** The list of consolidated Data Blocks */
    private static ArrayList<DataBlock> dataBlocks;
    /** A dummy cartridge to work with */
    private static Cartridge dummyCartridge;
    /** A reference to the active assembler dialect for the output */
    protected static AssemblerDialect dialect;
    
    /**
     * A range of data written by generateLines, starting at start and covering length bytes.
     */
    static final class DataBlock {
        public final int start;
        public final int length;
        
        public DataBlock(final int start, final int length) {
            this.start = start;
            this.length = length;
        }
        
        /** @return a string representation of the block in the form "start to end" */
        @Override
        public String toString() {
            // The end shown is inclusive: start 0x4000 with length 0x10 gives "4000 to 400F".
            return new StringBuilder(Integer.toHexString(start).toUpperCase())
                    .append(" to ").append(Integer.toHexString(start + length - 1).toUpperCase())
                    .toString();
        }
    }
    
    /**
     * Takes the exposed disassembler data and parameters to generate the Lists
     * 
     * @param bytes byte data to disasssemble
     * @param memoryMap object that manages the mapping of addresses
     * @param symbols symbol table for the disassembly
     * @param portNames names of particular ports
     * @param sectionProvider provider of ROM sections, or null to write banks
     * @param dataBlockSize maximum size of a data block to write out as data lines
     * @param dsbBlockSize runs of the same byte longer than this are written as a repeated data line
     * @param createLinkFile whether to generate a link file
     * @param codeLabelFormat format to use for code labels
     * @param dataLabelFormat format to use for ROM data labels
     * @param ramLabelFormat format to use for RAM labels
     * @param sramLabelFormat format to use for SRAM labels
     * @param portLabelFormat format to use for port labels
     * @param anonymousLabels whether the use of anonymous labels has been selected
     * @param uppercaseMnemonics whether the use of uppercase mnemonics has been selected
     * @return the generated source lines
     */
    public static List<SourceLine> generateLines(final int bytes[],
                                                 RamRomMap memoryMap,
                                                 final Map<List<Symbols.Symbol>> symbols,
                                                 final Map<String> portNames,
                                                 final SectionProvider sectionProvider,
                                                 final int dataBlockSize,
                                                 final int dsbBlockSize,
                                                 final boolean createLinkFile,
                                                 final String codeLabelFormat,
                                                 final String dataLabelFormat,
                                                 final String ramLabelFormat,
                                                 final String sramLabelFormat,
                                                 final String portLabelFormat,
                                                 final boolean anonymousLabels,
                                                 final boolean uppercaseMnemonics) {
        
        // check for no loaded RAM/ROM map
        if (memoryMap == null)
            memoryMap = Z80Disassembler.defaultRamRomMap;
        
        // reference the correct instance of the assembler dialect and set other config
        dialect = Emulicious.getSelectedAssemblerDialect();
        MAX_DATA_BLOCK_SIZE = dataBlockSize;
        CREATE_LINK_FILE = createLinkFile;
        FORMAT_CODE_LABEL = codeLabelFormat;
        FORMAT_DATA_LABEL = dataLabelFormat;
        FORMAT_RAM_LABEL = ramLabelFormat;
        FORMAT_SRAM_LABEL = sramLabelFormat;
        FORMAT_PORT_LABEL = portLabelFormat;
        USE_ANONYMOUS_LABELS = anonymousLabels && dialect.supportsAnonymousLabels();
        USE_UPPERCASE_MNEMONICS = uppercaseMnemonics;
        DSB_DATA_BLOCK_SIZE = dsbBlockSize;
        
        // check for the SEGA mapper
        boolean mapper = Z80Disassembler.dummyCartridge instanceof SMSCartridge && ((SMSCartridge) Z80Disassembler.dummyCartridge).hasSEGAbranding();
        
        // The SEGA mapper layout is used only when every slot from index 2 upward holds bank 2 or
        // higher, and then slot 1 is set to bank 1. This writes into the shared slots array, so
        // the change persists into later calls.
        for (int i = 2; i < slots.length && mapper; i++) {
            if (slots[i] < 2)
                mapper = false;
        }
        
        if (mapper && slots.length > 1)
            slots[1] = 1;
        
        // the disassembler may be called multiple times, so clear the data blocks
        dataBlocks.clear();
        
        final ArrayList<SourceLine> lines = new ArrayList<SourceLine>();
        
        // begin adding disasm data in order
        lines.add(SourceLine.DISASSEMBLY_HEAD_COMMENT);
        dialect.writeHeader(lines, bytes, mapper);
        dialect.writeRAMdefinitions(lines, symbols, sectionProvider, Z80Disassembler.ramSeen, Z80Disassembler.sramSeen, Z80Disassembler.ramSizes, Z80Disassembler.sramSizes, ramLabelFormat, sramLabelFormat);
        dialect.writePortDefinitions(lines, portNames, Z80Disassembler.portSeen, portLabelFormat);
        
        // the current address
        int i = 0;
        
        // used to track address in ranges like the data blocks
        int start = 0;
        int end = 0;
        
        boolean pointerTable = false;
        
        State state = null;
        Address indexedBy = null;
        
        // Jump and pointer tables share one start index. A pointer table starting where a jump
        // table starts replaces it in the map.
        final BitSet jumpTableStarts = new BitSet();
        final HashMap<Table> jumpTablesByStart = new HashMap<Table>();
        
        
        // add the keys of the jump table starts to the sorted map by table start                
        for (final Table table: jumpTables) {
            jumpTablesByStart.put(table.start, table);
            jumpTableStarts.set(table.start);
        }
        
        // add the keys of the pointer table starts to the sorted map by table start                
        for (final Table table: pointerTables) {
            jumpTablesByStart.put(table.start, table);
            jumpTableStarts.set(table.start);
        }
        
        // get the MSX cartridge header address as a special case
        final int headerAddress;
        // only check for an MSX header if this is not an MSX disk
        if (Z80Disassembler.dummyCartridge instanceof MSXCartridge && !(Z80Disassembler.dummyCartridge instanceof MSXDisk)) {
            headerAddress = ((MSXCartridge) Z80Disassembler.dummyCartridge).getHeaderAddress();
        } else {
            headerAddress = -1;
        }
        
        // last address at which the Game Boy header may start, for the Game Boy only
        final int gbHeaderEnd = Z80Disassembler.instance instanceof LR35902Disassembler ? 0x104 : -1;
        
        //iterate through the disassembly, writing all entities in order of address
        final BitSet dataKeys = dataSeen.keyBitSet();
        // For an MSX disk, both key sets are one shared empty bit set.
        final BitSet romSymbolKeys = Z80Disassembler.dummyCartridge instanceof MSXDisk ? new BitSet(0) : Symbols.getRomSymbolKeys(symbols);
        final BitSet ramSymbolKeys = Z80Disassembler.dummyCartridge instanceof MSXDisk ? romSymbolKeys : Symbols.getRamSymbolKeys(symbols);
        final BitSet tableEntryKeys = tableEntrySeen.keyBitSet();
        
        // the masking below maps "no further bit" (-1) to Integer.MAX_VALUE
        int nextInstruction = -1;
        int nextJumpTable = -1;
        int nextDataSeen = -1;
        int nextRomSymbol = -1;
        int nextTableEntry = -1;
        int nextBank = mapper ? 0x7FF0 : 0x4000;
        
        // Bank 0 is announced before the loop because the loop only announces banks at nextBank,
        // which starts past 0. With a section provider, sections take the place of banks.
        if (sectionProvider == null)
            dialect.writeStartOfBank(lines, 0, Z80Disassembler.slots[0]);
        
        while (i < bytes.length) {
            
            if (sectionProvider != null) {
                Section section = sectionProvider.getRomSection(i);
                if (section != null) {
                    dialect.writeSection(lines, section);
                }
            }
            
            if (i >= nextBank) {
                // A bank start is written only when i lands exactly on the boundary, and 0x7FF0 /
                // 0x4000 is 1, so with the mapper bank 1 is announced at 0x7FF0.
                if (sectionProvider == null && i == nextBank) {
                    dialect.writeStartOfBank(lines, i / 0x4000, Z80Disassembler.slots[i / 0x4000]);
                }
                // With the SEGA mapper the boundaries are 0x7FF0, then 0x8000, then every 0x4000
                // bytes; otherwise they fall every 0x4000 bytes from 0x4000. The cap at
                // bytes.length also bounds the last data block.
                nextBank = Math.min(bytes.length, nextBank == 0x7FF0 ? 0x8000 : nextBank + 0x4000);
            }
            
            // headerAddress is -1 when there is no MSX cartridge header, so this never matches.
            // The header is recorded as a data block and skipped, and the checks below then see
            // the address after it.
            if (i == headerAddress) {
                
                // write the header as a db
                final int headerLength = Z80Disassembler.writeMSXcartridgeHeader(lines, bytes, memoryMap, symbols);
                dataBlocks.add(new DataBlock(i, headerLength));
                i += headerLength;
            }
            
            // write the Game Boy cartridge header as data unless it is code
            if (i <= gbHeaderEnd && i >= 0x100 && !isCode(i)) {
                // Only the Game Boy disassembler sets gbHeaderEnd to 0x104; elsewhere it is -1, so
                // the test never holds. Reaching a non-code address from 0x100 to 0x104 writes the
                // rest of the header up to 0x14F as one data block and resumes at 0x150.
                LR35902Disassembler.writeGBcartridgeHeader(lines, bytes);
                dataBlocks.add(new DataBlock(i, 0x150 - i));
                i = 0x150;
            }
            
            // check if the current address is in a table
            if (i >= end) {
                
                //check that the next table entry is current
                if (i > nextTableEntry) {
                    // Table entry comments are only looked up outside a table, since this runs
                    // only when i >= end.
                    nextTableEntry = tableEntryKeys.nextSetBit(i) & 0x7FFFFFFF;
                }
                
                if (i == nextTableEntry) {
                    writeEntryComment(lines, bytes, tableEntrySeen.get(i), i, memoryMap, symbols);
                }
            }
            
            //check if this address corresponds to an instruction
            if (i >= nextInstruction) {
                nextInstruction = instructionStart.nextSetBit(i) & 0x7FFFFFFF;
            }
            final Z80Instruction instruction = i == nextInstruction ? getInstruction(i) : null;
            if (instruction != null) {
                // writeInstruction returns the address after the instruction, so data handling is
                // skipped for it.
                i = instance.writeInstruction(lines, i, memoryMap, instruction, symbols, romSymbolKeys, ramSymbolKeys, dataKeys, portNames);
                continue;
            }
            
            // otherwise add the address to the pending block and hold for later
            final int pendingBlockStart = i;
            
            // check the position of the next ROM symbol
            if (i >= nextRomSymbol) {
                // Searching from i + 1 lets a block start on a labelled address, whose label
                // writeDataBlockLabels writes, and stop just before the next one.
                nextRomSymbol = romSymbolKeys.nextSetBit(i + 1) & 0x7FFFFFFF;
            }
            
            // check the position of the next data label
            if (i >= nextDataSeen) {
                nextDataSeen = dataKeys.nextSetBit(i + 1) & 0x7FFFFFFF;
            }
            
            // check the position of the next table if this is not inside a table
            if (i >= end) {
                //check that the next table is current
                if (i > nextJumpTable) {
                    nextJumpTable = jumpTableStarts.nextSetBit(i) & 0x7FFFFFFF;
                }
                
                final Table table = i == nextJumpTable ? jumpTablesByStart.get(i) : null;
                if (table != null) {
                    
                    //keep track of current table
                    start = table.start;
                    end = table.end;
                    state = table.state;
                    indexedBy = table.indexedBy;
                    // Only a RAM variable can name the index, so any other index address is
                    // dropped.
                    if (indexedBy != null && !indexedBy.isRamAddress()) {
                        indexedBy = null;
                    }
                    
                    pointerTable = pointerTables.contains(table);
                    
                } else {
                    // Outside a table, no state is used for the data. start and end keep the old
                    // table's range, which the group size test below excludes because the block
                    // begins at or after end.
                    state = null;
                }
            }
            
            // ensure that the Data Block will be up-to-date and not over-lap an instruction, symbol, data label or table
            i = Math.max(end, Math.min(nextJumpTable, Math.min(nextRomSymbol, Math.min(Math.min(nextInstruction, nextDataSeen), nextBank))));
            
            if (pendingBlockStart < i) {
                // write the contents of the block, using a group size of 2 within a table
                writeDataBlock(lines, bytes, memoryMap, pendingBlockStart, i, state, pendingBlockStart >= start && pendingBlockStart < end ? 2 : 1, indexedBy, pointerTable, symbols);
                
                dataBlocks.add(new DataBlock(pendingBlockStart, i - pendingBlockStart));
            } else {
                // When the nearest boundary is i itself, for example an instruction start for
                // which no instruction was decoded, nothing is written and one byte is skipped so
                // the loop always advances.
                i += 1;
            }
        }

        lines.trimToSize();
        return lines;
    }
    
    /** @return the active assembler dialect */
    public static AssemblerDialect getDialect() {
        return dialect;
    }
    
    /**
     * Writes out a block of data as byte or word lines, with long runs of the same value as
     * repeated data lines, or as an include line where the block is too large
     * 
     * @param lines - lines produced by the disassembly for adding more to
     * @param bytes - array of bytes to write data from
     * @param memoryMap - memory map for resolving banked addresses
     * @param start - start address of the data in the bytes
     * @param end - end address of the data to disassemble
     * @param indexReg - state used to resolve the data, may be null
     * @param groupSize - size to break the block into DBs and DWs for
     * @param indexedBy - address of the variable that indexes the table, if known
     * @param pointerTable - whether the table is a pointer table rather than a jump table
     * @param symbols - the symbolic labels to use for addresses
     */
    private static void writeDataBlock(final List<SourceLine> lines,
                                       final int bytes[],
                                       final RamRomMap memoryMap,
                                       final int start,
                                       final int end,
                                       final State indexReg,
                                       final int groupSize,
                                       final Address indexedBy,
                                       final boolean pointerTable,
                                       final Map<List<Symbols.Symbol>> symbols) {
        
        // if the group size is anything but byte, this is a jump or pointer table
        if (groupSize == 2) {
            
            final String indexedByLine;
            
            if (indexedBy != null && indexedBy.isRamAddress()) {
                
                final int destination = indexedBy.getMin();
                
                final Symbols.Symbol symbol = Symbols.findRAMSymbol(destination, symbols);
                // An unnamed RAM variable uses the RAM label format with its address.
                indexedByLine = symbol != null ? symbol.getLabel() : String.format(FORMAT_RAM_LABEL, destination);
                
            } else {
                indexedByLine = "unknown";
            }
            
            if (pointerTable) {
                // The entry count is (end - start) / 2, so an odd last byte is not counted.
                lines.add(new SourceLine("; Pointer Table from " + Integer.toHexString(start).toUpperCase() + " to " + Integer.toHexString(end - 1).toUpperCase() + " (" + ((end - start) / groupSize) + " entries, indexed by " + indexedByLine + ")"));
                
            } else {
                lines.add(new SourceLine("; Jump Table from " + Integer.toHexString(start).toUpperCase() + " to " + Integer.toHexString(end - 1).toUpperCase() + " (" + ((end - start) / groupSize) + " entries, indexed by " + indexedByLine + ")"));
            }
        
        } else {
            lines.add(new SourceLine("; Data from " + Integer.toHexString(start).toUpperCase() + " to " + Integer.toHexString(end - 1).toUpperCase() + " (" + ((end - start) / groupSize) + " bytes)"));
        }
        
        writeDataBlockLabels(lines, start, symbols);
        
        // Runs of equal bytes are only looked for in byte data; tables keep their group size.
        final List<int[]> runs = groupSize > 1 ? Collections.<int[]>emptyList() : findRunsOfSameValue(bytes, start, end);
        
        // Data is written as lines when it is a table, holds runs of equal bytes, or is at most
        // MAX_DATA_BLOCK_SIZE long. A longer plain block becomes an include line. An empty block
        // gets only its header comment, labels and the trailing empty line.
        if (end - start > 0 && (groupSize > 1 || !runs.isEmpty() || end - start <= MAX_DATA_BLOCK_SIZE)) {
            int sub = start;
            
            // we need to check if this is part of self-modifying code
            if (indexReg != null && indexReg.getBank1().getSource() != null && !indexReg.getBank1().getSource().isUnique()) {
                
                // Each entry here is three bytes: a two-byte word and the byte that bank 1 is
                // loaded from. If that bank byte lies two bytes after sub, the word comes first;
                // if it is at sub, the byte comes first. For example, start 0x1000 with bank 1
                // sourced from 0x1002 gives entries at 0x1000, 0x1003 and so on, each with the
                // word at 0x1000-0x1001 and the bank byte at 0x1002.
                while (sub < end) {
                    
                    // copy the table state
                    DUMMY_STATE.setBank0(indexReg.getBank0());
                    // DUMMY_STATE is one shared object overwritten for every entry, so each line
                    // must be generated before the next entry's state is set.
                    DUMMY_STATE.setBank1(indexReg.getBank1());
                    DUMMY_STATE.setBank2(indexReg.getBank2());
                    DUMMY_STATE.setSRAMenabled(indexReg.isSRAMenabled());
                    DUMMY_STATE.setSRAMbank(indexReg.getSRAMbank());
                    
                    // take bank 1 from the byte it is read from for this entry
                    final int nextSource = (DUMMY_STATE.getBank1().getSource().getMin() + sub - start);
                    // The bank 1 value for this entry is the bank byte itself, with that byte's
                    // address as its source.
                    DUMMY_STATE.setBank1(new Value(bytes[nextSource], new Address(nextSource, true, false, false, false)));
                    
                    if (sub + 2 < end && sub + 2 == nextSource) {
                        // write these bytes out using the dummy state
                        lines.add(new SourceLine(sub, 2, Z80Disassembler.getDataBlockLine(bytes, memoryMap, sub, sub + 2, 2, DUMMY_STATE, symbols)));
                        // write the third byte as a byte line
                        lines.add(new SourceLine(sub + 2, 1, Z80Disassembler.getDataBlockLine(bytes, memoryMap, sub + 2, sub + 3, 1, DUMMY_STATE, symbols)));
                        
                    } else if (sub + 2 < end && sub == nextSource) {
                        // write the first byte as a byte line
                        lines.add(new SourceLine(sub, 1, Z80Disassembler.getDataBlockLine(bytes, memoryMap, sub, sub + 1, 1, DUMMY_STATE, symbols)));
                        // write these bytes out using the dummy state
                        lines.add(new SourceLine(sub + 1, 2, Z80Disassembler.getDataBlockLine(bytes, memoryMap, sub + 1, sub + 3, 2, DUMMY_STATE, symbols)));
                        
                    } else {
                        // the pattern does not hold, so write the whole block with the table state
                        for (sub = start; sub + 16 < end; sub += 16) {
                            lines.add(new SourceLine(sub, 16, Z80Disassembler.getDataBlockLine(bytes, memoryMap, sub, sub + 16, groupSize, indexReg, symbols)));
                        }
                        
                        if (end - sub >= groupSize) {
                            lines.add(new SourceLine(sub, end - sub, Z80Disassembler.getDataBlockLine(bytes, memoryMap, sub, end, groupSize, indexReg, symbols)));
                        }
                        break;
                    }
                    
                    // Advance by one three-byte entry.
                    sub += 3;
                }
                
            } else {
                
                final Iterator<int[]> runIterator = runs.iterator();
                
                while (sub < end) {
                    
                    // write the data up to the next run of the same value, or up to the end
                    final int[] run = runIterator.hasNext() ? runIterator.next() : null;
                    final int runStart = run != null ? run[0] : end;
                    
                    while (sub + 16 < runStart) {
                        lines.add(new SourceLine(sub, 16, Z80Disassembler.getDataBlockLine(bytes, memoryMap, sub, sub + 16, groupSize, indexReg, symbols)));
                        sub += 16;
                    }
                    
                    // add a line for the remainder if there is sufficient for this group size
                    if (sub + groupSize <= runStart) {
                        lines.add(new SourceLine(sub, runStart - sub, Z80Disassembler.getDataBlockLine(bytes, memoryMap, sub, runStart, groupSize, indexReg, symbols)));
                        sub += runStart - sub;
                    }
                    
                    // Whatever remains before runStart that is smaller than one group is written
                    // as single bytes.
                    if ((runStart - sub) % groupSize != 0) {
                        lines.add(new SourceLine(runStart - 1, (runStart - sub) % groupSize, Z80Disassembler.getDataBlockLine(bytes, memoryMap, runStart - (runStart - sub) % groupSize, runStart, 1, indexReg, symbols)));
                        sub += (runStart - sub) % groupSize;
                    }
                    
                    // write the run as a single repeated data line
                    if (run != null) {
                        // A run becomes one repeated data line of count and value. For example, 40
                        // bytes of 0x00 give the prefix, " 40," and the prefixed hex of 0x00. The
                        // byte value indexes PREFIXED_HEX_STRINGS, so it must lie from 0 to 255.
                        lines.add(new SourceLine(sub, run[1], dialect.getDataPrefix(8) + " " + run[1] + "," + HexStrings.PREFIXED_HEX_STRINGS[bytes[run[0]]]));
                        sub += run[1];
                    }
                }
            }
            
            // A trailing piece smaller than a group, such as the odd last byte of a table, is
            // written as a byte line.
            if ((end - sub) % groupSize != 0) {
                lines.add(new SourceLine(end - 1, (end - sub) % groupSize, Z80Disassembler.getDataBlockLine(bytes, memoryMap, end - ((end - sub) % groupSize), end, 1, indexReg, symbols)));
            }
            
        } else if (end - start > MAX_DATA_BLOCK_SIZE) {
            
            // the block is too large, so include it as binary
            lines.add(new SourceLine(start, end - start, dialect.getIncBinLine(null)));
        }
        
        // writeSubDataBlockLine relies on this empty line always being the last one added.
        lines.add(SourceLine.EMPTY_LINE);
    }
    
    private static List<int[]> findRunsOfSameValue(final int bytes[], final int start, final int end) {
        // A block no longer than DSB_DATA_BLOCK_SIZE cannot hold a run longer than it, so no runs
        // are searched for.
        if (end - start <= DSB_DATA_BLOCK_SIZE)
            return Collections.emptyList();
        
        // note: we already know that this is data due to this method being called
        
        // collect the runs of the same byte that are longer than DSB_DATA_BLOCK_SIZE
        int count = 0;
        final List<int[]> runs = new ArrayList<int[]>();
        
        for (int i = start; i < end; i++) {
            
            // give up if the data outside the runs is too long
            if (i - start - count >= MAX_DATA_BLOCK_SIZE)
                return Collections.emptyList();
            
            final int runStart = i;
            
            // advance to the last byte of the run of equal values
            while (i + 1 < end && bytes[i + 1] == bytes[i])
                i++;
            
            final int runLength = i + 1 - runStart;
            
            // Only runs strictly longer than DSB_DATA_BLOCK_SIZE are kept. With DSB 16 and MAX 64,
            // a 100-byte block of 80 zeros and 20 other bytes yields one run of 80, and the 20
            // other bytes stay below 64.
            if (runLength > DSB_DATA_BLOCK_SIZE) {
                runs.add(new int[]{runStart, runLength});
                count += runLength;
            }
        }
        
        // give up if the data outside the runs is too long
        if (end - start - count >= MAX_DATA_BLOCK_SIZE)
            return Collections.emptyList();
        
        return runs;
    }
    
    /** Writes a disassembled instruction to the line list */
    protected int writeInstruction(final List<SourceLine> lines,
                                   int i,
                                   final RamRomMap memoryMap,
                                   final Z80Instruction instruction,
                                   final Map<List<Symbols.Symbol>> symbols,
                                   final BitSet romSymbolKeys,
                                   final BitSet ramSymbolKeys,
                                   final BitSet dataKeys,
                                   final Map<String> portNames) {
        
        //writing out an instruction, but check first if there is a label for this position from a jump
        if (hasLabel(i)) {
            
            // the RAM address the code is executed at, if any
            final int ramAddress = memoryMap.toRamAddress(i);
            
            // A negative value means the code has no RAM address. Otherwise the comment shows
            // where the code runs in RAM.
            if (ramAddress >= 0) {
                lines.add(new SourceLine("; Executed in RAM at " + Integer.toHexString(ramAddress)));
            }
            
            Z80Disassembler.writeCodeLabels(lines, i, symbols);
        }
        
        String comment = null;
        
        //write the comments for the current address; a comment starting with ";;" goes on the instruction line
        for (final String commentLine: Symbols.findComment(i, symbols)) {
            
            // A comment of one character or less becomes an empty line; this also guarantees
            // charAt(1) exists below.
            if (commentLine.length() <= 1) {
                lines.add(SourceLine.EMPTY_LINE);
                
            } else if (commentLine.charAt(1) != ';') {
                lines.add(new SourceLine(commentLine));
                
            } else {
                // Dropping the first ';' leaves one leading ';' on the instruction line. If there
                // are several ";;" comments, only the last is kept.
                comment = commentLine.substring(1);
            }
        }

        final String asm = injectSymbols(i, instruction, comment, memoryMap, symbols, romSymbolKeys, ramSymbolKeys, dataKeys, portNames);
        
        lines.add(new SourceLine(i, "\t" + asm, instruction));
        
        // An unconditional return or jump ends a flow of execution, so an empty line separates
        // what follows.
        if ((instruction.isRet() || instruction.isJump()) && !instruction.isConditional())
            lines.add(SourceLine.EMPTY_LINE);
        
        return i + instruction.getSize();
    }
    
    
    /**
     * Writes the label/symbol for the code at the address provided, in the selected dialect
     * 
     * @param lines - the source line List to write to
     * @param j - the address of the code to add the lines for
     * @param symbols - the symbols associated with the disassembly
     */
    private static void writeCodeLabels(final List<SourceLine> lines, final int j, final Map<List<Symbols.Symbol>> symbols) {
        
        writeCodeLabels(lines, lines.size(), j, symbols);
    }
    
    /**
     * Writes the label/symbol for the code at the address provided, in the selected dialect
     * from a particular offset
     * 
     * @param lines - the source line List to write to
     * @param position - the position to add the lines at
     * @param j - the address of the code to add the lines for
     * @param symbols - the symbols associated with the disassembly
     */
    private static void writeCodeLabels(final List<SourceLine> lines, int position, final int j, final Map<List<Symbols.Symbol>> symbols) {
        // A symbol table label takes precedence; the generated label is used only when no symbol
        // exists.
        if (!writeSymbolLabels(lines, position, j, symbols))
            lines.add(position++, new SourceLine(getLabel(j, symbols) + ":"));
    }

    /**
     * Writes the symbol labels, with their comments, for the address provided
     * 
     * @param lines - the source line List to write to
     * @param position - the position to add the lines at
     * @param j - the address to add the lines for
     * @param symbols - the symbols associated with the disassembly
     * @return whether any symbol was found for the address
     */
    private static boolean writeSymbolLabels(final List<SourceLine> lines, int position, final int j, final Map<List<Symbols.Symbol>> symbols) {

        final char childChar = Z80Disassembler.dialect.getChildLabelChar();
        final List<Symbols.Symbol> found = Symbols.findSymbols(j, symbols);
        
        if (!found.isEmpty()) {

            //add each address tag symbol in turn
            for (final Symbols.Symbol symbol: found) {
                
                //add a comment if provided in the classic manner for address symbols
                if (symbol.getComment() != null)
                    lines.add(position++, new SourceLine(symbol.getComment()));
                
                //strip the parent label text in front of each child label char
                String label = symbol.getLabel();
                int altindex = 0;
                
                // Each parent part before a child label char is removed, leaving one child char
                // per nesting level. With '.', "main.loop" becomes ".loop" and "a.b.c" becomes
                // "..c". A label without the char is left unchanged.
                for (int classicIndex = label.indexOf(childChar, altindex); classicIndex >= 0; classicIndex = label.indexOf(childChar, altindex)) {
                    
                    label = label.substring(0, altindex) + label.substring(classicIndex);
                    altindex++;
                }
                
                // Position advances after each insert, so comments and labels keep their order.
                lines.add(position++, new SourceLine(label + ":"));
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Writes the label/symbol for the data at the address provided, in the selected dialect
     * 
     * @param lines - the source line List to write to
     * @param j - the address of the data to add the lines for
     * @param symbols - the symbols associated with the disassembly
     */
    private static void writeDataBlockLabels(final List<SourceLine> lines, final int j, final Map<List<Symbols.Symbol>> symbols) {
        
        int position = lines.size();
        
        if (!writeSymbolLabels(lines, position, j, symbols)) {
            
            // Without a symbol, a data label is written only for addresses seen in use as data,
            // and addLabel records it.
            if (dataSeen.containsKey(j)) {
                lines.add(position++, new SourceLine(String.format(FORMAT_DATA_LABEL, j) + ":"));
                addLabel(j);
            }
        }
    }
    
    /**
     * source is the address of the table entry and dest the address it leads to. A code
     * destination is looked up as a jump table, and anything else as a pointer table.
     */
    private static void writeEntryComment(final List<SourceLine> lines, final int bytes[], final int source, final int dest, final RamRomMap memoryMap, final Map<List<Symbols.Symbol>> symbols) {
        
        final Table table = isCode(dest) ? getJumpTableAt(source) : getPointerTableAt(source);
        
        if (table != null) {
            
            final Register indexReg[] = table.state.getRegs();
            
            // if the register is known, its source gives the address it was loaded at
            
            int sourceAddress = 1;
            int entrySize = 2;
            
            if (indexReg[5].getSource() != null && indexReg[5].getSource().getMin() > 0) {
                sourceAddress = indexReg[5].getSource().getMin();
                
                // a multiplier of 3 means entries of three bytes
                if (indexReg[5].getSource().getMultiplier() == 3)
                    entrySize = 3;
            }
            
            // no entry comment when the register was loaded with LD HL,nn from a non-RAM address
            final Z80Instruction instruction = getInstruction(sourceAddress);
            
            // The comment is written when there is no instruction at the source address, the
            // instruction is not opcode 0x21, or its operand is a RAM address.
            if (instruction == null || instruction.getOpCode() != 0x21 || Z80Disassembler.instance.isRAMaddress(instruction.getArg())) {
                
                final String entryComment = getEntryComment(bytes, table, source, dest, memoryMap, entrySize, symbols);
                
                if (entryComment != null)
                    lines.add(new SourceLine(entryComment));
            }
        }
    }
    
    /**
     * The comment is built only when the word at source is a ROM address that resolves, under the
     * table's state, to dest; otherwise this returns null. part is the entry size in bytes.
     */
    private static String getEntryComment(final int bytes[], final Table table, final int source, final int dest, final RamRomMap memoryMap, int part, final Map<List<Symbols.Symbol>> symbols) {
        
        final int entry = READ_WORD(bytes, source);
        
        if (Z80Disassembler.instance.isROMaddress(entry, table.state) && (dest == RESOLVE_ADDRESS(entry, memoryMap, table.state))) {
            
            final String number;
            // The index is 1-based. A table at 0x2000 with an entry at 0x2006 and two-byte entries
            // gives (6 / 2) + 1 = 4, so "4th".
            final int index = ((source - table.start) / part) + 1;
            
            final String indexString = Integer.toString(index);
            
            // A tens digit of 1 always takes "th": 12 gives "12th" and 112 gives "112th", while 22
            // gives "22nd".
            if (index % 100 / 10 == 1) {
                number = indexString + "th";
                
            } else {
                
                switch (index % 10) {
                    
                    case 1:  number = indexString + "st";
                             break;
                    case 2:  number = indexString + "nd";
                             break;
                    case 3:  number = indexString + "rd";
                             break;
                    default: number = indexString + "th";
                }
            }
            
            // The table is named by its own symbol where one exists, otherwise by its hex start.
            final Symbols.Symbol startSymbol = Symbols.findSymbol(table.start, symbols);
            
            Value indexedBy = null;
            Symbols.Symbol indexedBySymbol = null;
            
            // check if the indexed by is RAM, and lookup its symbol
            if (table.indexedBy != null && table.indexedBy.isRamAddress()) {
                
                indexedBy = table.indexedBy;
                indexedBySymbol = Symbols.findRAMSymbol(indexedBy.getMin(), symbols);
                
            }
            
            if (isCode(dest))
                return "; " + number + " entry of " + (startSymbol != null ? startSymbol.getLabel() : "Jump Table from " + Integer.toHexString(table.start).toUpperCase()) + " (indexed by " + (indexedBy != null ? (indexedBySymbol != null ? indexedBySymbol.getLabel() : String.format(FORMAT_RAM_LABEL, indexedBy.getMin())) : "unknown") + ")";
            
            return "; " + number + " entry of " + (startSymbol != null ? startSymbol.getLabel() : "Pointer Table from " + Integer.toHexString(table.start).toUpperCase()) + " (indexed by " + (indexedBy != null ? (indexedBySymbol != null ? indexedBySymbol.getLabel() : String.format(FORMAT_RAM_LABEL, indexedBy.getMin())) : "unknown") + ")";
        }
        
        return null;
    }
    
    /**
     * Writes plain byte data with no table state or index. A blank separator is added first unless
     * the list is empty or already ends with the shared EMPTY_LINE, which is compared by identity.
     */
    public static void writeSubDataBlockLine(final List<SourceLine> lines, final int bytes[], RamRomMap memoryMap, final int start, final int end, final Map<List<Symbols.Symbol>> symbols) {
        
        if (memoryMap == null)
            memoryMap = Z80Disassembler.defaultRamRomMap;
        
        if (lines.size() >= 1 && lines.get(lines.size() - 1) != SourceLine.EMPTY_LINE) {
            lines.add(SourceLine.EMPTY_LINE);
        }
        
        writeDataBlock(lines, bytes, memoryMap, start, end, null, 1, null, false, symbols);
        
        // drop the empty line written after the block
        lines.remove(lines.size() - 1);
    }
    
}
