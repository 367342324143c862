package disassembler;
import assembler.Z80Instruction;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.TreeSet;

import system.RamRomMap;
import util.deque.ArrayIntDeque;
import util.deque.IntDeque;
import util.map.HashIntMap;
import util.map.HashMap;
import util.set.IntHashSet;

public class Z80Disassembler
{
  private static PrintStream ERROR_STREAM;
  
  private static final Z80Disassembler.State DUMMY_STATE;
  
  protected static Z80Disassembler instance;
  
  private static HashMap<IntHashSet> seen;
  
  /**
   * Maps a resolved entry target to the address of the first table entry that reached it.
   */
  private static HashIntMap tableEntrySeen;
  
  private static BitSet labels;
  
  private static TreeSet<Table> jumpTables;
  
  private static boolean abort; // aborts the routine analysis ASAP
  
  
  /**
   * Repeats until the table set stops changing. A table with bad entries is replaced by a shorter
   * one, and the whole set is scanned again. max is the instruction budget, and it shrinks by the
   * code each entry analysis reaches.
   */
  private void analyzeJumpTables(int[] bytes, RamRomMap romMap,
                                 IntDeque dLoops, int max)
  {
    int oldSize, newSize;
    boolean breakForReorder = false;
    BitSet validAddr = new BitSet();  // set for all table entries whose code analysis failed
    
    oldSize = 0;
    newSize = jumpTables.size();
    
    // we have to repeat that loop as long as the tables list changes
    while (newSize != oldSize || breakForReorder)
    {
      if (abort) throw new AbortException("Abort by user.");
      
      breakForReorder = false;
      oldSize = newSize;
      
      // analyze all new tables (work with a copy of the list to avoid concurrency errors)
      for (Table t : new ArrayList<Table>(jumpTables))
      {
        // a changed tables list restarts the outer loop
        if (breakForReorder) break;
        
        RegisterPair[] regs = t.state.getRegPairs();
        // If no pair was loaded from the table start, regIndex stays 2. When several pairs match,
        // the later check wins.
        int ldAddr = 1, step = 2, regIndex = 2;
        
        // figure out which register pair might be indexing the table
        if (regs[0].getSource() != null && regs[0].getSource().getMin() == t.start)
          regIndex = 0;
        if (regs[1].getSource() != null && regs[1].getSource().getMin() == t.start)
          regIndex = 1;
        if (regs[2].getSource() != null && regs[2].getSource().getMin() == t.start)
          regIndex = 2;
        
        // use the indexing register set to find its source and the table's entry step
        if (regs[regIndex].getSource() != null && regs[regIndex].getSource().getMin() > 0)
        {
          ldAddr = regs[regIndex].getSource().getMin();
          
          // a multiplier of 3 means entries of three bytes
          if (regs[regIndex].getSource().getMultiplier() == 3)
            step = regs[regIndex].getSource().getMultiplier();
        }
        
        // check the instruction at the source of the index register
        Z80Instruction instr = getInstruction(ldAddr);
        // 0x21 is LD HL,nn. The JP-list handling applies only when the index came from a constant
        // that is not a RAM address.
        if (instr != null && instr.getOpCode() == 0x21 && !isRAMaddress(instr.getArg()))
        {
          int rangeEnd = t.end;
          
          // check for other tables inside this table
          for (Table t2 : jumpTables)
            if (t2.start > t.start && rangeEnd > t2.start)
              rangeEnd = t2.start - 1;
          
          // table might turn out to be a list of JP instructions
          int k = t.start;
          // Steps over 3-byte JP nn (0xC3) entries. It stops at the clipped range end or at a
          // target inside an instruction.
          while (k < rangeEnd && bytes[k] == 0xC3 &&
                 !isSubInstructionByte(RESOLVE_ADDRESS(READ_WORD(bytes, k + 1), romMap, t.state))) k += 3;
          
          // check if the LD_REG instruction just jumped INTO a jump table
          if (t.end != k)
          {
            // if the remaining table isn't empty, clean up the current entries
            // also, if a valid table remains, the loop will immediately be restarted
            Table remaining = null;
            
            // Keeps only the prefix [start, k) if it is non-empty. cleanUpJumpTable then undoes
            // the code reached from the dropped entries.
            removeTable(jumpTables, t);
            
            if (k - t.start > 0)
            {
              remaining = new Table(t, t.start, k);
              jumpTables.add(remaining);
            }
            // Removing a table and adding its remainder leaves the size unchanged, so this flag is
            // what forces another pass of the outer loop.
            breakForReorder = true;
            cleanUpJumpTable(remaining, t, bytes, romMap);
            break;
          }
          
          // analyze the code of every JP entry
          for (int j = t.start; j < t.end; j += 3)
          {
            // the entries must be code or lie outside of any decoded instruction
            int m = t.start;
            while (m < t.end && (isCode(m) || getInstruction(m) == null)) m += 3;
            
            // The first entry that overlaps a decoded instruction without being code cuts the
            // table there.
            if (t.end != m)
            {
              Table remaining = null;
              
              removeTable(jumpTables, t);
              
              if (m - t.start > 0)
              {
                remaining = new Table(t, t.start, m);
                jumpTables.add(remaining);
              }
              breakForReorder = true;
              cleanUpJumpTable(remaining, t, bytes, romMap);
              break;
            }
            
            if (t.end > t.start)
            {
              IntDeque originL = new ArrayIntDeque();
              
              // The list is registered before analysis so cleanUpJumpTable can later undo the code
              // found from this entry.
              t.visitedAddresses.put(j, originL);
              
              // The JP instruction at the entry itself is decoded as code, starting at the
              // unresolved entry address.
              boolean valid = analyze(bytes, romMap, UNRESOLVE_ADDRESS(j, t.state), j,
                                      -1, new int[] { -1 }, new State(t.state),
                                      originL, max);
              
              max -= originL.size();
              if (!valid) undoCode(originL, romMap);
              
              if (dLoops != null) dLoops.pushAll(originL);
            }
          }
        }
        else
        {
          // examine whether there is function code at the start
          int begin;
          // Skips leading entries, in step units, that are already code. The table then starts
          // after them.
          for (begin = t.start; begin < t.end && isCode(begin); begin += step);
          
          // drop the entries that are code
          if (t.start != begin)
          {
            Table remaining = null;
            
            removeTable(jumpTables, t);
            
            if (t.end > begin)
            {
              remaining = new Table(t, begin, t.end);
              jumpTables.add(remaining);
            }
            breakForReorder = true;
            cleanUpJumpTable(remaining, t, bytes, romMap);
            break;
          }
          
          int cut = t.end;              // where the table gets cut off
          boolean hadInvalid = false;   // an entry failed the code analysis
          
          // look for gaps of empty space at the end
          int e = t.end;
          // Trims trailing zero words from the effective end. For example, with step 2 and two
          // zero words at the end, e = t.end - 4.
          for (; e > t.start && READ_WORD(bytes, e - step) <= 0; e -= step);
          
          // check for encompassing or overlapping tables
          for (Table t2 : jumpTables)
          {
            if (t2 == t) continue;
            
            if (t2.start > t.start && e > t2.start)
            {
              // count the leading entries of t that already have visited code
              int j;
              for (j = t.start; j < e && hasVisitedEntryAt(t, bytes, romMap, j); j += step);
              
              // we only remove the inner table t2 if t is the "stronger" one,
              // otherwise t ends before t2
              if (j < t2.end && (t.end <= t2.end || (t2.end - t2.start) * 2 >= t.end - t2.end))
              {
                e = t2.start - 1;
                continue;
              }
              removeTable(jumpTables, t2);
            }
            else
            {
              // Tables with the same start and the same index in the same bank 1: the longer one
              // wins. With a different index, the shorter one is kept.
              if (t.start != t2.start) continue;
              
              if (t.indexedBy != null && t.indexedBy.equals(t2.indexedBy) &&
                  t.state.getBank1().equals(t2.state.getBank1()))
              {
                if (t.end > t2.end) removeTable(jumpTables, t2);
                else if (t.end < t2.end) e = t2.end - 1;
              }
              else
                if (t.end < t2.end) removeTable(jumpTables, t2);
                else if (t.end > t2.end) e = t.start - 1;
            }
            
            // Only the first overlapping table is resolved per pass.
            break;
          }
          
          // iterate over all entries in this table
          for (int j = t.start; j < t.end && !breakForReorder; j += step)
          {
            // the entries end before the next label (none found gives no limit)
            e = Math.min(e, (labels.nextSetBit(t.start + 1) & 0x7fffffff) - 1);
            // nextSetBit returns -1 when no label follows. The mask turns it into 0x7fffffff, so
            // the min leaves e unchanged.
            int lastWord = -1;
            int k;
            
            // check if all possible entries of the table are proper ROM addresses
            for (k = j; k < e; k += step)
            {
              int word = READ_WORD(bytes, k);
              
              // Runs of equal words are checked once.
              if (word == lastWord) continue;
              lastWord = word;
              
              if (!isROMaddress(word, t.state))
              {
                ERROR_STREAM.println("Non-ROM entry " + Integer.toHexString(READ_WORD(bytes, k)) + " in " + t);
                break;
              }
              
              // prepare the state used to resolve this entry
              DUMMY_STATE.setBank0(t.state.getBank0());
              // DUMMY_STATE is shared static scratch. Every bank and SRAM field is overwritten so
              // nothing from an earlier entry carries over.
              DUMMY_STATE.setBank1(t.state.getBank1());
              DUMMY_STATE.setBank2(t.state.getBank2());
              DUMMY_STATE.setSRAMenabled(t.state.isSRAMenabled());
              DUMMY_STATE.setSRAMbank(t.state.getSRAMbank());
              
              // entries of three bytes may select their own bank
              if (step == 3)
              {
                // get the correct bank no. at the current address
                if (DUMMY_STATE.getBank1().getSource() != null && !DUMMY_STATE.getBank1().getSource().isUnique())
                {
                  // Reads the bank byte at the same offset from the bank source as the entry has
                  // from the table start. For example, table 0x4000, source 0x4002, entry 0x4003
                  // gives a bank byte read at 0x4005.
                  DUMMY_STATE.setBank1(READ_BYTE(bytes, romMap, DUMMY_STATE.getBank1().getSource().newValue(
                    k + DUMMY_STATE.getBank1().getSource().getMin() - t.start,
                    k + DUMMY_STATE.getBank1().getSource().getMin() - t.start), DUMMY_STATE));
                }
                // if supplied by the program, get the correct bank no. at the current address
                if (hasBank2() && DUMMY_STATE.getBank2().getSource() != null && !DUMMY_STATE.getBank2().getSource().isUnique())
                {
                  DUMMY_STATE.setBank2(READ_BYTE(bytes, romMap, DUMMY_STATE.getBank2().getSource().newValue(
                    k + DUMMY_STATE.getBank2().getSource().getMin() - t.start,
                    k + DUMMY_STATE.getBank2().getSource().getMin() - t.start), DUMMY_STATE));
                }
              }
              
              // stop at an entry pointing into the middle of an instruction
              if (isSubInstructionByte(RESOLVE_ADDRESS(word, romMap, DUMMY_STATE))) break;
            }
            
            // table has improper entries?
            if (k < t.end)
            {
              // if the remaining table isn't empty, clean up the current entries
              // also, if a valid table remains, the loop will immediately be restarted
              Table remaining = null;
              
              removeTable(jumpTables, t);
              
              if (k - t.start > 0)
              {
                remaining = new Table(t, t.start, k);
                jumpTables.add(remaining);
              }
              breakForReorder = true;
              cleanUpJumpTable(remaining, t, bytes, romMap);
              break;
            }
            
            // process a jump table entry
            int autoPage = READ_WORD(bytes, j);
            // 2-byte entries share the table state. 3-byte entries get a copy so a per-entry bank
            // does not change t.state.
            State codeState = t.state;
            
            // entries of three bytes may select their own bank
            if (step == 3)
            {
              codeState = new State(t.state);
              
              // get the correct bank no. at the current address
              if (codeState.getBank1().getSource() != null && !codeState.getBank1().getSource().isUnique())
              {
                codeState.setBank1(READ_BYTE(bytes, romMap, codeState.getBank1().getSource().newValue(
                  j + codeState.getBank1().getSource().getMin() - t.start,
                  j + codeState.getBank1().getSource().getMin() - t.start), codeState));
              }
              // if supplied by the program, get the correct bank no. at the current address
              if (hasBank2() && codeState.getBank2().getSource() != null && !codeState.getBank2().getSource().isUnique())
              {
                codeState.setBank2(READ_BYTE(bytes, romMap, codeState.getBank2().getSource().newValue(
                  j + codeState.getBank2().getSource().getMin() - t.start,
                  j + codeState.getBank2().getSource().getMin() - t.start), codeState));
              }
            }
            
            int addr = RESOLVE_ADDRESS(autoPage, romMap, codeState);
            
            // do not process anything after encountering the first error
            if (hadInvalid && validAddr.get(addr)) break;
            
            // A zero word is never analyzed. A target already reached from an earlier entry is not
            // analyzed again.
            if (autoPage > 0 && !tableEntrySeen.containsKey(addr))
            {
              // A target known to fail is not re-analyzed. The first such entry sets the cut, and
              // a second stops the scan.
              if (validAddr.get(addr))
              {
                // a second failure ends the processing, the first one sets the cut
                if (cut != t.end) break;
                else cut = j;
              }
              else
              {
                IntDeque originL = new ArrayIntDeque();
                
                t.visitedAddresses.put(addr, originL);
                
                boolean valid = analyze(bytes, romMap, autoPage, j,
                                        -1, new int[] { -1 }, new State(codeState),
                                        originL, max);
                
                max -= originL.size();
                if (!valid)
                {
                  // Records the failing target so later entries with the same target skip the
                  // analysis.
                  validAddr.set(addr);
                  undoCode(originL, romMap);
                  
                  if (cut != t.end) break; // we want to eliminate the rest of the table
                  else cut = j;
                  hadInvalid = true;
                }
                else markSeen(autoPage, romMap, codeState, j);
                
                if (!tableEntrySeen.containsKey(addr)) tableEntrySeen.put(addr, j);
                if (dLoops != null) dLoops.pushAll(originL);
              }
            }
            
            // do not mark somewhere as seen twice (which would prevent marking the table)
            if (autoPage > 0 && tableEntrySeen.containsKey(addr) && !isSeen(autoPage, romMap, codeState, j) && isCode(addr))
            {
              markSeen(autoPage, romMap, codeState, j);
            }
            
            // entries after a failure that lead to code move the cut behind them
            if (cut != t.end)
            {
              // After a cut, an entry whose target is code moves the cut past it, so only the
              // trailing run of failed entries is dropped.
              if (j != t.start && isCode(addr)) cut = j + step;
            }
          }
          
          // if there are invalid entries, remove all of them
          if (!breakForReorder && cut != t.end)
          {
            Table remaining = null;
            
            removeTable(jumpTables, t);
            
            // Keeps [start, cut) if it is non-empty. Everything from cut on is cleaned up.
            if (cut - t.start > 0)
            {
              remaining = new Table(t, t.start, cut);
              jumpTables.add(remaining);
            }
            breakForReorder = true;
            cleanUpJumpTable(remaining, t, bytes, romMap);
            break;
          }
        }
      }
      
      
      newSize = jumpTables.size();
    }
    
    // mark the table data and release the visited code lists
    for (Table t : jumpTables)
    {
      // Only tables whose source is a unique value get their data marked.
      Value source = t.source.getSource();
      
      if (source != null && source.isUnique())
        markDataSeen(t.start, source.getMin(), true);
      
      // Once the lists are cleared, the code reached from these tables can no longer be undone
      // through cleanUpJumpTable.
      t.visitedAddresses.clear();
    }
  }
  
  
  /**
   * Undoes the code reached from entries of oldTable that lie outside firstNeighbor. With no
   * neighbor, both loops span the whole old table. Entries are read in 2-byte steps.
   */
  private static void cleanUpJumpTable(Table firstNeighbor, Table oldTable, int[] bytes,
                                       RamRomMap romMap)
  {
    int start = oldTable.end, end = oldTable.start;
    
    // check if there are still valid origin pointers at the front or back
    // if yes, the start/end address for the check is adapted accordingly
    if (firstNeighbor != null)
    {
      start = firstNeighbor.start;
      end = firstNeighbor.end;
    }
    
    // undo the code reached from the entries cut off at the front
    if (start > oldTable.start)
    {
      for (int i = oldTable.start; i < start; i += 2)
      {
        if (!instance.isROMaddress(READ_WORD(bytes, i), oldTable.state))
        {
          ERROR_STREAM.println(Integer.toHexString(READ_WORD(bytes, i)) + " in " + oldTable);
          continue;
        }
        
        // check if table entries point into the code area of the table to be removed
        int dest = RESOLVE_ADDRESS(READ_WORD(bytes, i), romMap, oldTable.state);
        
        // Only targets this table actually analyzed have code to undo.
        if (oldTable.visitedAddresses.containsKey(dest))
        {
          // throw out the code associated with the bad origin address
          unmarkSeen(READ_WORD(bytes, i), romMap, oldTable.state, i);
          // The target stays in tableEntrySeen while another mark on it remains.
          if (!isSeen(READ_WORD(bytes, i), romMap, oldTable.state, i))
            tableEntrySeen.remove(dest);
          
          undoCode((IntDeque) oldTable.visitedAddresses.get(dest), romMap);
        }
      }
    }
    
    // do the same for the back
    if (end < oldTable.end)
    {
      for (int i = oldTable.end - 2; i >= end; i -= 2)
      {
        if (!instance.isROMaddress(READ_WORD(bytes, i), oldTable.state))
        {
          ERROR_STREAM.println(Integer.toHexString(READ_WORD(bytes, i)) + " in " + oldTable);
          continue;
        }
        
        // check if table entries point into the code area of the table to be removed
        int dest = RESOLVE_ADDRESS(READ_WORD(bytes, i), romMap, oldTable.state);
        
        // the old address is kept track of
        if (oldTable.visitedAddresses.containsKey(dest))
        {
          // At the back, code is undone only if this entry had marked its target before unmarking.
          boolean hadCode = isSeen(READ_WORD(bytes, i), romMap, oldTable.state, i);
          unmarkSeen(READ_WORD(bytes, i), romMap, oldTable.state, i);
          
          if (hadCode)
          {
            if (!isSeen(READ_WORD(bytes, i), romMap, oldTable.state, i))
              tableEntrySeen.remove(dest);
            
            // throw out the code associated with the bad origin address
            undoCode((IntDeque) oldTable.visitedAddresses.get(dest), romMap);
          }
        }
      }
    }
  }
}
