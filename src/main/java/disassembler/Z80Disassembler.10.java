package disassembler;
import assembler.Z80Instruction;

import components.cartridge.Cartridge;
import java.io.PrintStream;

import system.RamRomMap;
import util.deque.IntDeque;
import util.map.HashIntMap;
import util.map.HashMap;
import util.set.IntHashSet;

public class Z80Disassembler
{
   private static final RamRomMap defaultRamRomMap = new RamRomMap();

   private static boolean ALLOW_CALLS_TO_UNKNOWN_RAM;

	private static PrintStream ERROR_STREAM = System.out;

   protected static Z80Disassembler instance;

   private static HashMap<IntHashSet> seen = new HashMap<>();

   private static HashMap<IntHashSet> dataSeen = new HashMap<>();

   private static byte[] code;
   /** Maps SRAM addresses to the ROM addresses of the code executed there. */
   private static HashIntMap sramCode = new HashIntMap();

   private static boolean abort;

   protected static Boolean shouldReturn;

   protected static boolean msx_2;

	private static Cartridge dummyCartridge;

	protected static final int RESOLVE_ADDRESS(int addr, RamRomMap map, State state)
	{
		if (addr >= 0 && addr <= 0xFFFF)
		{
			boolean sramEnabled = state.isSRAMenabled();

			if (instance.isROMaddress(addr, sramEnabled))
			{
				// The shared dummy cartridge must get the state's current banks before mapping,
				// because each call overwrites them.
				dummyCartridge.setBank0(state.getBank0().getMin());
				dummyCartridge.setBank1(state.getBank1().getMin());
				dummyCartridge.setBank2(state.getBank2().getMin());
				return dummyCartridge.mapAddress(addr);
			}
			else if (instance.isRAMaddress(addr))
			{
				Value ramValue = state.getRAMvalue(addr);
				// A RAM byte loaded from one known non-RAM address resolves straight to that
				// source.
				if (ramValue.getSource() != null && ramValue.getSource().isUnique() && !ramValue.getSource().isRamAddress())
					return ramValue.getSource().getMin();
				// Integer.MIN_VALUE is the "no ROM copy" result; the given map is tried before the
				// default map.
				int romAddr = map.toRomAddress(instance.mapRAMaddress(addr));
				if (romAddr != Integer.MIN_VALUE)
					return romAddr;
				romAddr = defaultRamRomMap.toRomAddress(instance.mapRAMaddress(addr));
				if (romAddr != Integer.MIN_VALUE)
					return romAddr;
			}
			else if (instance.isSRAMaddress(addr, sramEnabled))
			{
				Value sramValue = state.getSRAMvalue(addr);
				if (sramValue.getSource() != null && sramValue.getSource().isUnique() && !sramValue.getSource().isSramAddress())
					return sramValue.getSource().getMin();
				int pos;
				// code in SRAM may start up to three bytes before the given address
				for (int i = 1; i < 4; ++i)
				{
					pos = sramCode.get(instance.mapSRAMaddress(addr, state) - i);
					if (pos != Integer.MIN_VALUE)
						return pos + i;
				}
			}
		}
		else
			throw new ArrayIndexOutOfBoundsException(addr);
		// Reached when an in-range address has no ROM, RAM or SRAM resolution.
		throw new ResolveAddressException(addr);
	}

	private static final int UNRESOLVE_ADDRESS(int addr, State state)
	{
		// Inverse of the ROM mapping: the bank is the ROM address divided by 0x4000, and the CPU
		// address is that bank's window base plus the offset. For example, 0x1A123 is bank 6, and
		// if bank 2 holds 6 the result is 0x8000 | 0x2123 = 0xA123. Bank 2 is tried first, then
		// bank 1, then bank 0.
		int bank = addr / 0x4000;
		if (instance.hasBank2() && bank == state.getBank2().getMin())
			return 0x8000 | (addr & 0x3fff);
		if (bank == state.getBank1().getMin())
			return 0x4000 | (addr & 0x3fff);
		if (bank == state.getBank0().getMin())
			return addr & 0x3fff;
		throw new ResolveAddressException(addr);
	}

	protected Z80Instruction getInstruction(int[] memory, int pc)
	{
		// Recorded instructions are only used when memory has the same size as the per-byte code
		// counters.
		if (code != null && memory.length == code.length)
		{
			Z80Instruction result = getInstruction(pc);
			if (result != null)
				return result;
		}
		return Z80Instruction.parse(memory, pc);
	}

	protected boolean isEntryPointOptional(int addr)
	{
		return false;
	}

   private boolean analyze(int[] memory, RamRomMap map, int from, int caller, int target, State prevState, IntDeque startPos)
   {
	   addLabel(RESOLVE_ADDRESS(from, map, prevState));
      // The visit limit is at least 0x40000 addresses, even for smaller images.
      return analyze(memory, map, from, caller, -1, new int[] { target }, prevState, startPos, Math.max(memory.length, 0x40000));
   }

   private boolean analyze(int[] memory, RamRomMap map, int from, int caller, int target, int[] targets, State prevState, IntDeque startPos, int maxAddressesToVisit)
   {
      DisassemblerState state = new DisassemblerState(memory, map, maxAddressesToVisit);
      return analyze(state, from, caller, target, targets, prevState, 1, startPos);
   }

   private boolean analyze(DisassemblerState state,
      int from, int caller, int target, int[] targets, State prevState, int level, IntDeque startPos)
   {
      state = new DisassemblerState(state);

      int[] memory = state.memory;
      RamRomMap map = state.ramRomMap;
      int maxAddressesToVisit = state.maxAddressesToVisit;

      try
      {
         prevState.setPC(from);
         // A bank value of 0 means unknown here; it is taken from the caller. If it is still
         // unknown, nested calls return true so the outer walk continues, and the top level
         // returns false.
         if (hasBank2() && prevState.getSlot() == 2 && prevState.getBank2().getMin() == 0)
         {
            prevState.setBank2(getBank2(caller));
            if (prevState.getBank2().getMin() == 0)
            {
               unmarkSeen(prevState.getPC(), map, prevState, caller);
               ERROR_STREAM.println("Bank 2 unknown at " + Integer.toHexString(caller).toUpperCase() + "!");
               if (level > 1)
                  return true;
               return false;
            }
         }
         else if (!msx_2 && prevState.getSlot() == 1 && prevState.getBank1().getMin() == 0)
         {
            prevState.setBank1(getBank1(caller));
            if (prevState.getBank1().getMin() == 0)
            {
               unmarkSeen(prevState.getPC(), map, prevState, caller);
               ERROR_STREAM.println("Bank 1 unknown at " + Integer.toHexString(caller).toUpperCase() + "!");
               if (level > 1)
                  return true;
               return false;
            }
         }

         int pc = prevState.getAddress(map);
         // An unchanged address that is not ROM means code in RAM or SRAM with no known ROM copy.
         if (pc == prevState.getPC() && !isROMaddress(prevState.getPC(), prevState))
         {
            if (isRAMaddress(prevState.getPC()))
            {
               ERROR_STREAM.println("Execution of unknown RAM from "
                  + Integer.toHexString(RESOLVE_ADDRESS(caller, map, prevState)).toUpperCase() + "!");
               return true;
            }
            else
               return false;
         }

         // Hard recursion limit; a target not yet marked as code loses its label.
         if (level > 215)
         {
            if (!isCode(pc))
               removeLabel(pc);
            ERROR_STREAM.println("Went too deep (" + level + ") at " + Integer.toHexString(pc) + "!");
            return false;
         }

         final int[] entryPoints = getEntryPoints();
         final int maxEntryPoint = getMaxEntryPoint();

         if (target >= 0)
         {
            try
            {
               // If the target cannot be resolved, it keeps its CPU address.
               target = RESOLVE_ADDRESS(target, map, prevState);
            }
            catch (ResolveAddressException e)
            {
            }
         }
         final boolean lr35902 = instance instanceof LR35902Disassembler;

         Z80Instruction curInst = getInstruction(memory, pc);
         Z80Instruction prevInst = curInst;
         while (pc < memory.length)
         {
            if (pc == target)
            {
               return true;
            }

            if (abort) throw new AbortException("Abort by user.");

            if (!isCode(pc))
            {
               if (!curInst.isValid())
               {
                  seen.remove(pc);
                  removeLabel(pc);
                  ERROR_STREAM.println("Invalid instruction at " + Integer.toHexString(pc) + "!");
                  return false;
               }
               else
               {
                  // Every newly discovered address restarts the count checked in the already-known
                  // branch below.
                  state.addressesSinceLastDiscovery = 0; // always reset addressesSinceLastDiscovery for the current pc

                  setBank0(pc, prevState.getBank0());
                  setBank1(pc, prevState.getBank1());
                  if (hasBank2())
                     setBank2(pc, prevState.getBank2());
                  setSRAMenabled(pc, prevState.isSRAMenabled());
                  setSRAMbank(pc, prevState.getSRAMbank());
                  for (int i = 0; i < curInst.getSize(); ++i)
                  {
                     // When the instruction never falls through (an unconditional jump or a
                     // return), data references on its bytes move one byte further on.
                     IntHashSet wl = dataSeen.remove(pc + i);
                     if (wl != null &&
                        (curInst.isJump() && !curInst.isConditional() || curInst.isRet())
                     )
                     {
                        dataSeen.put(pc + i + 1, wl);
                     }

                     if (i > 0)
                     {
                        removeLabel(pc + i);
                        // A byte inside a new instruction (i > 0) must not be a visited entry
                        // point unless that entry point is optional.
                        if (pc + i <= maxEntryPoint)
                           for (int j = 0; j < entryPoints.length; ++j) 
                           {
                              int ep = entryPoints[j];
                              if (pc + i == ep && code[ep] > 0 && !isEntryPointOptional(pc + i))
                              {
                                 ERROR_STREAM.println("Entry point " + Integer.toHexString(ep) 
                                    + " shouldn't be overwritten from " + Integer.toHexString(caller));
                                 return false;
                              }
                           }
				          byte prevCode = code[pc + i];
                        // An older instruction starting on one of these bytes is undone. If it was
                        // visited more than once and is still referenced, it is kept and the walk
                        // stops.
                        if (prevCode > 0 && isInstruction(pc + i))
                        {
                           if (prevCode > 1 && seen.containsKey(pc + i))
                           {
                              ERROR_STREAM.println("Instruction to overwrite at " + Integer.toHexString(pc + i) + " is referenced by " + seen.get(pc + i));
                              return msx_2;
                           }

                           undoCode(pc + i, map);
                           if (isInstruction(pc + i))
                           {
                              ERROR_STREAM.println("Failed to overwrite instruction at " + Integer.toHexString(pc + i) + "!");
                              return false;
                           }
                           ERROR_STREAM.println("Overwriting instruction at " + Integer.toHexString(pc + i) + "!");
                        }
                     }
                  }
               }
            }
            else
            {
               // Already-known code: landing on a byte inside another instruction ends this path.
               if (isSubInstructionByte(pc))
               {
                  seen.remove(pc);
                  removeLabel(pc);
                  ERROR_STREAM.println("Unaligned instruction at " + Integer.toHexString(pc) + "!");
                  return true;
               }
               // stop after too many already known addresses in a row
               if (++state.addressesSinceLastDiscovery >= 1000)
                  return true;
            }

            for (int i = 0; i < curInst.getSize(); ++i)
            {
               // code[] counts visits per byte and saturates at 0x7F, the largest positive byte
               // value.
               if (code[pc + i] < 0x7F)
               {
                  if (code[pc + i]++ < 0)
                  {
                     ERROR_STREAM.println("Negative code value at " + Integer.toHexString(pc));
                     return false;
                  }
               }
            }

            setInstruction(pc, curInst);
            // Code running from SRAM or RAM records its ROM position under the CPU address, so
            // RESOLVE_ADDRESS can find it later.
            if (isSRAMaddress(prevState.getPC(), prevState))
            {
               Value sramValue = prevState.getSRAMvalue(prevState.getPC());
               if (sramValue.getSource() != null && sramValue.getSource().getSource() != null
                  && getInstruction(sramValue.getSource().getSource()) != null)
                  markSeen(prevState.getPC(), map, prevState, sramValue.getSource().getSource().getMin());
               sramCode.put(mapSRAMaddress(prevState.getPC(), prevState), pc);
            }
            else if (isRAMaddress(prevState.getPC()))
            {
               Value ramValue = prevState.getRAMvalue(prevState.getPC());
               if (ramValue.getSource() != null && ramValue.getSource().getSource() != null
                  && getInstruction(ramValue.getSource().getSource()) != null)
                  markSeen(prevState.getPC(), map, prevState, ramValue.getSource().getSource().getMin());
               setRAMcodeAddress(mapRAMaddress(prevState.getPC()), pc);
            }

            // Every visited instruction is pushed; the total is capped by maxAddressesToVisit.
            startPos.push(pc);
            if (startPos.size() > maxAddressesToVisit)
               throw new AbortException("Too many addresses visited! " + Integer.toHexString(pc) + " from " + Integer.toHexString(caller));

            // A mask of 0xFFC7 equal to 0xC0 matches the eight conditional RET opcodes. These
            // count as invalid in a routine entered from 0x38 or 0x66, and the check is skipped
            // for LR35902.
            if (!lr35902 && (caller == 0x38 || caller == 0x66) && (curInst.getOpCode() & 0xFFC7) == 0xC0)
            {
               ERROR_STREAM.println("Invalid return from interrupt handler at " + Integer.toHexString(pc) + "!");
               return false;
            }

            // The PC is advanced before analyzeInstruction, which also receives the fall-through
            // address.
            prevState.addToPC(curInst.getSize());
            int newTarget = analyzeInstruction(state, curInst, pc + curInst.getSize(), prevInst, prevState, caller, targets,
               startPos, level + 1);

            // Stores the returned target, which may be negative, as the code address of the RAM
            // location.
            if (isRAMaddress(prevState.getPC()))
               setRAMcodeAddress(mapRAMaddress(prevState.getPC()), newTarget);

            // A negative target means no explicit target, so the walk continues from the state's
            // address.
            if (newTarget < 0)
               newTarget = prevState.getAddress(map);
            // shouldReturn is a static one-shot flag; it is cleared before returning so later
            // instructions are not affected.
            if (shouldReturn != null)
            {
               // Merges states saved at conditional returns into the state handed back.
               prevState.union(state.conditionalRetStates);

               Boolean result = shouldReturn;
               shouldReturn = null;

               return result;
            }
            // Above 0x4000, a target in no currently mapped bank clears the bank of the current
            // slot so that it is re-derived below. For example, 0x1C000 is bank 7.
            if (newTarget > 0x4000 && (newTarget / 0x4000) != prevState.getBank2().getMin() && (newTarget / 0x4000) != prevState.getBank1().getMin() && (newTarget / 0x4000) != prevState.getBank0().getMin())
            {
               if (prevState.getSlot() == 2)
                  prevState.setBank2(Value.ZERO);
               else if (prevState.getSlot() == 1)
                  prevState.setBank1(Value.ZERO);
               else if (prevState.getSlot() == 0)
                  prevState.setBank0(Value.ZERO);
            }


            if (hasBank2() && prevState.getSlot() == 2 && prevState.getBank2().getMin() == 0)
            {
               prevState.setBank2(getBank2(newTarget));
               if (prevState.getBank2().getMin() == 0)
               {
                  // Fallback: the bank is taken from the target's own ROM address.
                  prevState.setBank2(new Value(newTarget / 0x4000));
                  if (prevState.getBank2().getMin() == 0)
                  {
                     ERROR_STREAM.println("Bank 2 unknown at " + Integer.toHexString(newTarget).toUpperCase() + "!");
                     return true;
                  }
               }
            }
            else if (!msx_2 && prevState.getSlot() == 1 && prevState.getBank1().getMin() == 0)
            {
               prevState.setBank1(getBank1(newTarget));
               if (prevState.getBank1().getMin() == 0)
               {
                  prevState.setBank1(new Value(newTarget / 0x4000));
                  if (prevState.getBank1().getMin() == 0)
                  {
                     ERROR_STREAM.println("Bank 1 unknown at " + Integer.toHexString(newTarget).toUpperCase() + "!");
                     return true;
                  }
               }
            }
            // Reaching the caller's address ends this walk.
            if (newTarget == caller)
            {
               return true;
            }
            prevInst = curInst;
            pc = prevState.getAddress(map);
            curInst = getInstruction(memory, pc);
         }

         return true;
      }
      catch (AbortException e)
      {
         ERROR_STREAM.println("Disassembly aborted: " + e.getMessage());
      }
      catch (Exception e)
      {
         // With ALLOW_CALLS_TO_UNKNOWN_RAM set, unresolvable addresses end the path without error.
         if (ALLOW_CALLS_TO_UNKNOWN_RAM && e instanceof ResolveAddressException)
            return true;
         e.printStackTrace(ERROR_STREAM);
         return false;
      }
      // Only reached after an AbortException; the result is still true.
      return true;
   }
}
