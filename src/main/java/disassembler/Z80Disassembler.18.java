package disassembler;
import assembler.SourceMap;
import assembler.Z80Instruction;
import assembler.Z80SourceLine;

import components.cartridge.Cartridge;
import components.cartridge.SMSCartridge;
import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import system.RamRomMap;
import util.map.HashIntBiMap;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.IntMap;
import util.map.Map;
import util.set.IntHashSet;

public class Z80Disassembler {
   
   private static final RamRomMap defaultRamRomMap;
   
   protected static Z80Disassembler instance;
   
   private static int[] indexMinValues;
   
   private static BitSet memoryJump;
   private static BitSet memoryTableRead;
   private static BitSet memoryTableReadRead;
   private static BitSet entriesOfTablePointToTablesOfPointerTables;
   private static HashMap<IntHashSet> entriesOfTablePointToTablesOfTablesOfPointerTables;
   private static BitSet entriesOfTablePointToTablesOfJumpTables;
   
   private static HashMap<List<Value>> memoryPointers;
   private static HashMap<State> memoryPointerStates;
   private static HashMap<Table> memoryTables;
   private static HashMap<MemoryJump> memoryJumps;
   
   /** contains addresses from where RAM == code */
   private static HashMap<RamCodeWrite> ramCodeWrites;
   
   private static TreeSet<Table> jumpTables;
   private static int[] slots;
   private static HashIntBiMap ramCode;

   private static Cartridge dummyCartridge;
   
   /**
    * Extension of TreeMap that stores each entry further as a TreeMap.
    */
   public static final class IntegerTreeMap extends TreeMap<Integer, IntegerTreeMap> {
      
      public IntegerTreeMap() {
         super();
      }
      
      /**
       * putAll shares the nested maps with the given map. Only the top level is reordered by the
       * comparator.
       */
      public IntegerTreeMap(IntegerTreeMap map, Comparator<Integer> comparator) {
         super(comparator);
         this.putAll(map);
      }
      
   }
   
   static final class DataBlock {
      
      public final int start, length;
      
      public DataBlock(int start, int length) {
         this.start = start;
         this.length = length;
      }
      
      public String toString() {
         // The end is inclusive. For example, start 0x100 with length 0x10 prints "100 to 10F".
         return new StringBuilder(Integer.toHexString(start).toUpperCase()).append(" to ").append(Integer.toHexString(start + length - 1).toUpperCase()).toString();
      }
      
   }
   
   final static class RamCodeWrite {
      
      private final int address, romAddress, fromAddress;
      private final State state;
      
      public RamCodeWrite(int address, int romAddress, int fromAddress, State state) {
         this.address = address;
         this.romAddress = romAddress;
         this.fromAddress = fromAddress;
         this.state = unmodifiableState(state);
      }
      
      public int getAddress() { return address; }
      public int getRomAddress() { return romAddress; }
      public int getFromAddress() { return fromAddress; }
      public State getState() { return state; }
      
   }
   
   /**
    * Operand addresses taken straight from an instruction argument are marked as seen according to
    * their memory kind.
    */
   private static final void READ_WORD(RegisterPair pair, int[] memory, RamRomMap map, Value address, State state) {
      if (address.isUnique() && address.getSource() != null && address.getSource().isUnique()) {
         Address source = address.getSource();
         Z80Instruction instruction = getInstruction(source);
         if (instruction != null && instruction.hasArg() && instruction.getArg() == address.getMin()) {
            Address target = toAddress(address, map, state);
            if (target.isRomAddress()) markDataSeen(target, source);
            else if (target.isRamAddress()) markRAMseen(target, source, 2);
            else if (target.isSramAddress()) markSRAMseen(target, state, source, 2);
            else if (target.isPortAddress()) markPortSeen(target);
         }
      }
      // The low byte is at address and the high byte at address + 1.
      pair.lo.ld(READ_BYTE(memory, map, address, state));
      pair.hi.ld(READ_BYTE(memory, map, address.inc(), state));
      Address pairSource = pair.getSource();
      if (pairSource != null && pairSource.isRamAddress()) {
         Value loValue = state.getRAMvalue(pairSource.getMin());
         Value hiValue = state.getRAMvalue(pairSource.getMin() + 1);
         // prefer the RAM contents when they were written by a known instruction
         if (loValue.isUnique() && hiValue.isUnique() && getInstruction(loValue.getSource()) != null) {
            pair.lo.ld(loValue);
            pair.hi.ld(hiValue);
         }
      }
   }
   
   private static final void WRITE_WORD(int[] memory, RamRomMap map, Value address, Value lo, Value hi, State state) {
      // Writes to a non-unique address are dropped.
      if (address.isUnique()) {
         if (address.getSource() != null && address.getSource().isUnique()) {
            Address source = address.getSource();
            Z80Instruction instruction = getInstruction(source);
            if (instruction != null && instruction.hasArg() && instruction.getArg() == address.getMin()) {
               if (instance.isRAMaddress(address)) markRAMseen(address, source, 2);
               else if (instance.isSRAMaddress(address, state)) markSRAMseen(address, state, source, 2);
               else if (instance.isPortAddress(address)) markPortSeen(address);
            }
         }
         WRITE_BYTE(memory, map, address.getMin(), lo, state);
         WRITE_BYTE(memory, map, address.getMin() + 1, hi, state);
      }
   }
   
   protected static final void WRITE_BYTE(int[] memory, RamRomMap map, Value address, Value value, State state) {
      WRITE_BYTE(memory, map, address, 0, value, state);
   }
   
   protected static final void WRITE_BYTE(int[] memory, RamRomMap map, Value address, int offset, Value value, State state) {
      // Writes to stack-pointer-relative addresses are not tracked.
      if (address.isStackPointerValue()) return;
      if (address.isUnique()) {
         if (address.getSource() != null && address.getSource().isUnique()) {
            Address source = address.getSource();
            Z80Instruction instruction = getInstruction(source);
            if (instruction != null && instruction.hasArg() && instruction.getArg() == address.getMin()) {
               if (instance.isRAMaddress(address.getMin())) markRAMseen(address, source, 1);
               else if (instance.isSRAMaddress(address.getMin(), state)) markSRAMseen(address, state, source, 1);
               else if (instance.isPortAddress(address.getMin())) markPortSeen(address);
            }
         }
         WRITE_BYTE(memory, map, address.getMin() + offset, value, state);
      } else if (address.getSource() != null && address.getSource().isRomAddress() && (address.getSource().getMultiplier() == 2
            || address.getSource().getSource() != null && address.getSource().getSource().getMultiplier() == 2)) {
         READ_BYTE(memory, map, address, state);
      }
   }
   
   private static final void WRITE_BYTE(int[] memory, RamRomMap map, int address, Value value, State state) {
      // Any address outside 0 to 65535 throws.
      if (address < 0 || address >= 65536) throw new ArrayIndexOutOfBoundsException(address);
      // Port writes change neither banking nor the RAM or SRAM state.
      if (instance.isPortAddress(address)) return;
      // let the mapper of a dummy cartridge evaluate the write to detect bank switches
      dummyCartridge.setBank0(state.getBank0().getMin());
      dummyCartridge.setBank1(state.getBank1().getMin());
      dummyCartridge.setBank2(state.getBank2().getMin());
      dummyCartridge.setSRAMenabled(state.isSRAMenabled());
      dummyCartridge.setSRAMbank(state.getSRAMbank().getMin());
      // A written zero that was loaded from a known RAM address is replaced by that RAM byte when
      // the byte is unique and differs, so the mapper sees the value the state tracks.
      int written = value.getMin();
      if (written == 0 && value.getSource() != null && value.getSource().isUnique() && value.getSource().isRamAddress()) {
         Value ramValue = state.getRAMvalue(value.getSource().getMin());
         if (ramValue.isUnique() && written != ramValue.getMin()) written = ramValue.getMin();
      }
      dummyCartridge.processWrite(address, written, 0);
      if (dummyCartridge instanceof SMSCartridge && ((SMSCartridge) dummyCartridge).isDBMapper()) {
         throw new UnsupportedOperationException("DB Mapper is unsupported");
      }
      // At most one bank register is taken over per write, checked in the order SRAM bank, bank 2,
      // bank 1, bank 0. A bank replaces the state's value only when it falls outside the state's
      // current min to max range.
      if (state.getSRAMbank().getMin() != dummyCartridge.getSRAMbank()) {
         if (dummyCartridge.getSRAMbank() < state.getSRAMbank().getMin() || dummyCartridge.getSRAMbank() > state.getSRAMbank().getMax()) {
            state.setSRAMbank(new Value(dummyCartridge.getSRAMbank(), value.getSource()));
         }
      } else if (state.getBank2().getMin() != dummyCartridge.getBank2()) {
         if (dummyCartridge.getBank2() < state.getBank2().getMin() || dummyCartridge.getBank2() > state.getBank2().getMax()) {
            state.setBank2(new Value(dummyCartridge.getBank2(), value.getSource()));
            // The slot array records which slot a bank was last switched into. Bank 0 and indexes
            // beyond the array are never recorded.
            if (state.getBank2().getMin() > 0 && state.getBank2().getMin() < slots.length) slots[state.getBank2().getMin()] = 2;
         }
      } else if (state.getBank1().getMin() != dummyCartridge.getBank1()) {
         if (dummyCartridge.getBank1() < state.getBank1().getMin() || dummyCartridge.getBank1() > state.getBank1().getMax()) {
            state.setBank1(new Value(dummyCartridge.getBank1(), value.getSource()));
            if (state.getBank1().getMin() > 0 && state.getBank1().getMin() < slots.length) slots[state.getBank1().getMin()] = 1;
         }
      } else if (state.getBank0().getMin() != dummyCartridge.getBank0()) {
         if (dummyCartridge.getBank0() < state.getBank0().getMin() || dummyCartridge.getBank0() > state.getBank0().getMax()) {
            state.setBank0(new Value(dummyCartridge.getBank0(), value.getSource()));
            if (state.getBank0().getMin() > 0 && state.getBank0().getMin() < slots.length) slots[state.getBank0().getMin()] = 0;
         }
      } else if (instance.hasBank2()) {
         if (dummyCartridge.getBank2() < state.getBank2().getMin() || dummyCartridge.getBank2() > state.getBank2().getMax()) {
            state.setBank2(new Value(dummyCartridge.getBank2(), value.getSource()));
            if (state.getBank2().getMin() > 0 && state.getBank2().getMin() < slots.length) slots[state.getBank2().getMin()] = 2;
         }
      } else if (dummyCartridge.getBank1() < state.getBank1().getMin() || dummyCartridge.getBank1() > state.getBank1().getMax()) {
         state.setBank1(new Value(dummyCartridge.getBank1(), value.getSource()));
      }
      state.setSRAMenabled(dummyCartridge.isSRAMenabled());
      if (instance.isSRAMaddress(address, state)) state.setSRAMvalue(address, value);
      // Only RAM writes go on to code and pointer tracking.
      if (!instance.isRAMaddress(address)) return;
      state.setRAMvalue(address, value);
      int ramAddress = instance.mapRAMaddress(address);
      // writes from ROM into RAM that holds code
      if (ramCode.containsKey(ramAddress) && value.getSource() != null && value.getSource().isUnique()
            && value.getSource().isRomAddress() && (!value.isUnique() || value.getMin() != 195)) {
         int codeAddress = ramAddress;
         boolean jumpOperand = false;
         // ramCode answers Integer.MIN_VALUE for an absent key, which here means no branch
         // instruction two bytes before.
         int previousInstruction = ramCode.get(codeAddress - 2);
         if (previousInstruction != Integer.MIN_VALUE) {
            Z80Instruction instruction = getInstruction(previousInstruction);
            if (instruction != null && instruction.isBranch()) {
               // The operand is little-endian: the byte at codeAddress - 1 is the low byte. For
               // example, 0x34 there and 0x12 here give 0x1234.
               int target = state.getRAMvalue(codeAddress).getMin() << 8 | state.getRAMvalue(codeAddress - 1).getMin();
               if (instance.isROMaddress(target, state)) {
                  Address source = value.getSource();
                  int from = source != null && source.getSource() != null ? source.getSource().getMin() : state.getAddress(map);
                  ramCodeWrites.put(from, new RamCodeWrite(target, target, from, state));
               }
            }
         }
         // operand of a JP instruction (0xC3)
         if (ramCode.containsKey(codeAddress - 1) && ramCode.containsKey(codeAddress - 2) && state.getRAMvalue(codeAddress - 2).isUnique()
               && state.getRAMvalue(codeAddress - 2).getMin() == 195) {
            codeAddress -= 2;
            jumpOperand = true;
         }
         // Only writes that land on the first byte of a RAM code run are recorded.
         if (!ramCode.containsKey(codeAddress - 1)) {
            // Adding address - ramAddress turns the mapped RAM index back into a CPU address.
            int writeAddress = codeAddress + (address - ramAddress);
            Address source = state.getRAMvalue(writeAddress).getSource();
            int from = source != null && source.getSource() != null ? source.getSource().getMin() : state.getAddress(map);
            if (jumpOperand) {
               int target = state.getRAMvalue(writeAddress + 2).getMin() << 8 | state.getRAMvalue(writeAddress + 1).getMin();
               if (instance.isRAMaddress(target)) {
                  Value targetValue = state.getRAMvalue(instance.mapRAMaddress(target));
                  if (targetValue.getSource() != null && targetValue.getSource().isUnique() && targetValue.getSource().isRomAddress()) {
                     ramCodeWrites.put(targetValue.getSource().getMin(), new RamCodeWrite(writeAddress, targetValue.getSource().getMin(), from, state));
                  }
               }
            }
            // Entries are keyed by the ROM source address, so a later write from the same ROM byte
            // overwrites the earlier one.
            ramCodeWrites.put(value.getSource().getMin(), new RamCodeWrite(writeAddress, value.getSource().getMin(), from, state));
         }
      }
      // Mapped RAM index 0 and negative indexes are not analysed as pointers.
      if (ramAddress <= 0) return;
      // Bytes copied from RAM, or with no known source, are not treated as pointer halves.
      if (value.getSource() == null || value.getSource().isRamAddress()) return;
      if (value.isUnique() && value.getMin() == 195) {
         // JP opcode: the following two bytes hold the jump target
         Address source = value.getSource();
         Value loValue = state.getRAMvalue(address + 1);
         if (loValue.getSource() != null) {
            Value hiValue = state.getRAMvalue(address + 2);
            if (hiValue.getSource() != null) {
               int min = hiValue.getMin() << 8 | loValue.getMin() & 0xff;
               int max = hiValue.getMax() << 8 | loValue.getMax() & 0xff;
               Value pointer = loValue.newValue(min, max);
               if (pointer.isUnique()) {
                  // After this increment, the decrement below brings address back to the written
                  // address rather than the byte before it.
                  address++;
                  Table table = memoryTables.get(address);
                  if (table != null && memoryJump.get(address)) {
                     if (instance.isROMaddress(loValue.getSource().getMin(), state)) {
                        // The key packs the ROM source address into the upper 16 bits and the RAM
                        // address into the lower 16. For example, source 0x0123 and address 0xC010
                        // give 0x0123C010.
                        memoryJumps.put(loValue.getSource().getMin() << 16 | address, new MemoryJump(loValue.getSource().getMin(), min, table.state));
                     }
                  } else if (instance.isROMaddress(min, state)) {
                     memoryJump.set(address);
                     // Only the first table seen for an address is kept.
                     if (!memoryTables.containsKey(address)) memoryTables.put(address, new Table(min, max, source, null, state));
                  }
                  List<Value> pointers = memoryPointers.get(address);
                  if (pointers == null) {
                     pointers = new ArrayList<Value>();
                     memoryPointers.put(address, pointers);
                  }
                  // Pointers are kept once per address. A new pointer is read right away when a
                  // state was stored for that address.
                  if (!pointers.contains(pointer)) {
                     pointers.add(pointer);
                     State pointerState = memoryPointerStates.get(address);
                     if (pointerState != null) READ_BYTE(memory, map, pointer, pointerState);
                  }
               }
            }
         }
      }
      // the written byte is the high byte of a word whose low byte lies just before it
      address--;
      Value loValue = state.getRAMvalue(address);
      Address source = loValue.getSource();
      if (source == null) return;
      // For example, a written high byte 0x12 over a low byte 0x34 gives the pointer 0x1234. Min
      // and max are built separately, so a range of candidates survives.
      int min = value.getMin() << 8 | loValue.getMin() & 0xff;
      int max = value.getMax() << 8 | loValue.getMax() & 0xff;
      Value pointer = loValue.newValue(min, max);
      if (pointer.isUnique()) {
         Table table = memoryTables.get(address);
         if (table != null && memoryJump.get(address) && instance.isROMaddress(min, table.state)) {
            memoryJumps.put(source.getMin() << 16 | address, new MemoryJump(source.getMin(), min, table.state));
         } else {
            // A JP opcode just before the low byte makes the pointer a jump operand.
            Value opcode = state.getRAMvalue(address - 1);
            if (opcode.isUnique() && opcode.getMin() == 195 && instance.isROMaddress(min, state)) {
               memoryJump.set(address);
               if (!memoryTables.containsKey(address)) memoryTables.put(address, new Table(min, max, source, null, state));
            }
         }
         List<Value> pointers = memoryPointers.get(address);
         if (pointers == null) {
            pointers = new ArrayList<Value>();
            memoryPointers.put(address, pointers);
         }
         if (!pointers.contains(pointer)) {
            pointers.add(pointer);
            State pointerState = memoryPointerStates.get(address);
            if (pointerState != null) READ_BYTE(memory, map, pointer, pointerState);
         }
      } else if (source.isRomAddress() && (source.getMultiplier() == 2 || source.getMultiplier() == 16
            || source.getSource() != null && source.getSource().getMultiplier() == 2)) {
         List<Value> pointers = memoryPointers.get(address);
         if (pointers == null) {
            pointers = new ArrayList<Value>();
            memoryPointers.put(address, pointers);
         }
         if (!pointers.contains(pointer)) {
            pointers.add(pointer);
            State pointerState = memoryPointerStates.get(address);
            if (pointerState != null) READ_BYTE(memory, map, pointer, pointerState);
         }
         // The table that supplied this entry is marked as pointing to jump tables, pointer
         // tables, or tables of pointer tables. For the last kind, the entry offsets are collected
         // per table.
         if (memoryJump.get(address) && source.getSource() != null && !source.getSource().isUnique() && memoryTables.get(address) != null) {
            entriesOfTablePointToTablesOfJumpTables.set(source.getSource().getMin());
         }
         if (memoryTableRead.get(address) && source.getSource() != null && !source.getSource().isUnique()) {
            entriesOfTablePointToTablesOfPointerTables.set(source.getSource().getMin());
         }
         if (memoryTableReadRead.get(address) && source.getSource() != null && !source.getSource().isUnique()) {
            IntHashSet offsets = entriesOfTablePointToTablesOfTablesOfPointerTables.get(source.getSource().getMin());
            if (offsets == null) {
               offsets = new IntHashSet();
               entriesOfTablePointToTablesOfTablesOfPointerTables.put(source.getSource().getMin(), offsets);
            }
            offsets.add(source.getOffset());
         }
      }
      // a word read from a ROM table: scan the table for ROM addresses
      if (source.isRomAddress() && !source.isUnique() && source.getMultiplier() >= 2) {
         int start = source.getMin();
         // A table starting at address 0 is never scanned.
         if (start == 0) return;
         // For example, a source range of 0x1000 to 0x100F gives a length of 16, clamped to the
         // end of memory.
         int length = Math.min(memory.length - 1, source.getMax() + 1) - start;
         Address index = source.getSource() != null ? source.getSource().getAdditional() : null;
         if (index != null && index.isRamAddress() && index.isUnique()) {
            // Entries below the smallest known index value are skipped, 2 bytes each. For example,
            // a minimum index of 3 moves start by 6.
            start += indexMinValues[instance.mapRAMaddress(index.getMin())] * 2;
         }
         // If start is code, the first entry is skipped.
         if (isCode(start)) {
            start += 2;
            length -= 2;
         }
         int end = start;
         // The scan stops at a label on either byte, at a word that is not a ROM address, or at a
         // target inside an instruction.
         for (int scanned = 0; scanned < length && !hasLabel(end) && !hasLabel(end + 1)
               && instance.isROMaddress(READ_WORD(memory, end), state); end += 2, scanned += 2) {
            int target = RESOLVE_ADDRESS(READ_WORD(memory, end), map, state);
            if (!instance.isROMaddress(READ_WORD(memory, end), state) || isSubInstructionByte(target)) break;
         }
         if (end > start) {
            // When leading entries were skipped, the index minimum is raised to their count.
            if (length != source.getMax() - source.getMin() && index != null && index.isRamAddress()
                  && indexMinValues[instance.mapRAMaddress(index.getMin())] < (start - source.getMin()) / 2) {
               indexMinValues[instance.mapRAMaddress(index.getMin())] = (start - source.getMin()) / 2;
            }
            Table table = memoryTables.get(address);
            // An existing table is never replaced. It is only added to the jump tables when a jump
            // used it.
            if (table != null) {
               if (memoryJump.get(address)) addTable(jumpTables, start, end, source, index, table.state);
               return;
            }
            if (!memoryTables.containsKey(address)) {
               memoryTables.put(address, new Table(start, end, source, index, state));
            }
         }
      }
   }
   
   /**
    * data structure for Disassembler interface
    */
   static final class DisassemblerSourceMap implements SourceMap {
      
      private final int[] lineMap;
      private final File[] fileMap;
      
      DisassemblerSourceMap(int size){
         lineMap = new int[size];
         fileMap = new File[size];
      }

      @Override
      public int getLineNumberROM(int address) {
         if(address>=0 && address<lineMap.length)
            return lineMap[address];
         else
            return -1;
      }

      @Override
      public File getFileROM(int address) {
         if(address>=0 && address<fileMap.length)
            return fileMap[address];
         else
            return null;
      }

      @Override
      public int getAddressROM(File f, int lineNumber) {
         // Files are compared by name only. The lowest matching address wins, and -1 means no
         // match.
         for(int i=0; i<lineMap.length; ++i){
            if(lineMap[i]==lineNumber && f.getName().equals(fileMap[i].getName()))
               return i;
         }
         return -1;
      }
      
      public void addMapping(Z80SourceLine line, SourceLine sourceLine){
         int address = sourceLine.getAddress();
         if(address>=0 && address<lineMap.length){
            int ln = line.getLineNumber();
            File f = line.getFile();
            int size = line.getSize();
            // Only the start address is checked, so the address plus the line size must not exceed
            // the map size.
            for(int i=0; i<size; ++i){
               lineMap[address+i] = ln;
               fileMap[address+i] = f;
            }
         }
      }
      
   }
   
   /**
    * data structure for Disassembler interface
    */
   static final class DisassemblerCSourceMap implements CSourceMap {
      
      private final Map<File> fileMap;
      private final IntMap lineMap;
      
      DisassemblerCSourceMap(){
         fileMap = new HashMap<File>();
         lineMap = new HashIntMap();
      }

      @Override
      public int getLineNumberROM(int address) {
         return lineMap.get(address);
      }

      @Override
      public File getFileROM(int address) {
         return fileMap.get(address);
      }

      @Override
      public int getAddressROM(File f, int lineNumber) {
         // This is a linear scan, and the first entry matching by file name is returned.
         for(Map.Entry<File> entry: fileMap.entrySet()){
            if(lineMap.get(entry.getKey())==lineNumber && f.getName().equals(entry.getValue().getName()))
               return entry.getKey();
         }
         return -1;
      }
      
      public void addMapping(int address, File f, int line){
         fileMap.put(address, f);
         lineMap.put(address, line);
      }

   }
   
   protected static final class DisassemblerState {
      
      protected final int[] memory;
      protected final List<State> conditionalRetStates;
      protected final int maxAddressesToVisit;
      protected final RamRomMap ramRomMap;
      protected int retAddressStackPos;
      protected int addressesSinceLastDiscovery;
      
      private DisassemblerState(int[] memory, RamRomMap ramRomMap, int maxAddressesToVisit, int addressesSinceLastDiscovery) {
         this.conditionalRetStates = new ArrayList<State>();
         this.memory = memory;
         // A null map falls back to the default map.
         this.ramRomMap = ramRomMap == null ? defaultRamRomMap : ramRomMap;
         this.maxAddressesToVisit = maxAddressesToVisit;
         this.addressesSinceLastDiscovery = addressesSinceLastDiscovery;
      }
      
      public DisassemblerState(int[] memory, int maxAddressesToVisit) {
         this(memory, null, maxAddressesToVisit);
      }
      
      public DisassemblerState(int[] memory, RamRomMap ramRomMap, int maxAddressesToVisit) {
         this(memory, ramRomMap, maxAddressesToVisit, 0);
      }
      
      /**
       * The copy shares the memory array and the map and keeps the discovery counter. It starts
       * with an empty conditional return list and a stack position of 0.
       */
      public DisassemblerState(DisassemblerState state) {
         this(state.memory, state.ramRomMap, state.maxAddressesToVisit, state.addressesSinceLastDiscovery);
      }
      
   }

}
