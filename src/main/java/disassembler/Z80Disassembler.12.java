package disassembler;
import assembler.Z80Instruction;
import java.io.PrintStream;

import system.RamRomMap;
import util.deque.IntDeque;

public class Z80Disassembler {
    /**
     * Receives the messages for block transfers rejected for leaving the 64K address space. It
     * must be set before LDIR, LDDR, OTIR or OTDR can report one.
     */
    private static PrintStream ERROR_STREAM;

    /**
     * The static block-transfer helpers classify addresses through this, so it must be set before
     * any of them run.
     */
    protected static Z80Disassembler instance;

    /**
     * Left null until a handler sets it. JR_cc sets it to FALSE when a nested walk fails away from
     * the first entry point.
     */
    protected static Boolean shouldReturn = null;

    // ADD/ADC/SUB/SBC/AND/XOR/OR A,r; operand 6 means (HL) or (IX/IY+d) via the given register pair
    private static final void ALUOP_A_r(Z80Instruction instruction, State state, int[] memory, RamRomMap map, int indexPair) {
        Register[] regs = state.getRegs();
        RegisterPair[] regPairs = state.getRegPairs();
        int srcReg = instruction.getOpCode() & 7;
        // Bits 3-5 pick the operation and bits 0-2 the source. regs[7] is A, since 7 encodes A in
        // that field. Codes 2 and 3 both go to sub, and 7 falls to default with no register
        // changed.
        switch (instruction.getOpCode() >> 3 & 7) {
            case 0:
                if (srcReg == 6) {
                    regs[7].add(toAddress(regPairs[indexPair].getValue(), map, state),
                            READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state));
                    break;
                }
                regs[7].add(regs[srcReg]);
                break;
            case 1:
                if (srcReg == 6) {
                    regs[7].adc(toAddress(regPairs[indexPair].getValue(), map, state),
                            READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state));
                    break;
                }
                regs[7].adc(regs[srcReg]);
                break;
            case 2:
            case 3:
                if (srcReg == 6) {
                    regs[7].sub(toAddress(regPairs[indexPair].getValue(), map, state),
                            READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state));
                    break;
                }
                regs[7].sub(regs[srcReg]);
                break;
            case 4:
                if (srcReg == 6) {
                    regs[7].and(toAddress(regPairs[indexPair].getValue(), map, state),
                            READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state));
                    break;
                }
                regs[7].and(regs[srcReg]);
                break;
            case 5:
                if (srcReg == 6) {
                    regs[7].xor(toAddress(regPairs[indexPair].getValue(), map, state),
                            READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state));
                    break;
                }
                regs[7].xor(regs[srcReg]);
                break;
            case 6:
                if (srcReg == 6) {
                    regs[7].or(toAddress(regPairs[indexPair].getValue(), map, state),
                            READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state));
                    break;
                }
                regs[7].or(regs[srcReg]);
                break;
            default:
                break;
        }
    }

    // CB-prefixed rotates/shifts, BIT, RES and SET
    private static final void CB(Z80Instruction instruction, State state, int[] memory, RamRomMap map, int indexPair) {
        Register[] regs = state.getRegs();
        RegisterPair[] regPairs = state.getRegPairs();
        int bit = instruction.getOpCode() >> 3 & 7;
        int reg = instruction.getOpCode() & 7;
        // Bits 6-7 pick the group: 0 shift or rotate, 1 BIT, 2 RES, 3 SET. Bits 3-5 give the shift
        // kind or the bit number.
        switch (instruction.getOpCode() >> 6 & 3) {
            case 0:
                switch (instruction.getOpCode() >> 3 & 7) {
                    case 0:
                        if (reg == 6) {
                            // A memory operand is read, changed and written back to the same
                            // address, so that address sees a read followed by a write.
                            WRITE_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(),
                                    READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state)
                                    .rlc(), state);
                            break;
                        }
                        regs[reg].rlc();
                        break;
                    case 1:
                        if (reg == 6) {
                            WRITE_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(),
                                    READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state)
                                    .rrc(), state);
                            break;
                        }
                        regs[reg].rrc();
                        break;
                    case 2:
                        if (reg == 6) {
                            WRITE_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(),
                                    READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state)
                                    .rl(), state);
                            break;
                        }
                        regs[reg].rl();
                        break;
                    case 3:
                        if (reg == 6) {
                            WRITE_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(),
                                    READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state)
                                    .rr(), state);
                            break;
                        }
                        regs[reg].rr();
                        break;
                    case 4:
                        if (reg == 6) {
                            WRITE_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(),
                                    READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state)
                                    .sla(), state);
                            break;
                        }
                        regs[reg].sla();
                        break;
                    case 5:
                        if (reg == 6) {
                            WRITE_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(),
                                    READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state)
                                    .sra(), state);
                            break;
                        }
                        regs[reg].sra();
                        break;
                    case 6:
                        if (reg == 6) {
                            WRITE_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(),
                                    READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state)
                                    .sll(), state);
                            break;
                        }
                        regs[reg].sll();
                        break;
                    case 7:
                        if (reg == 6) {
                            WRITE_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(),
                                    READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state)
                                    .srl(), state);
                            break;
                        }
                        regs[reg].srl();
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // BIT only reads the operand
                if (reg == 6) {
                    READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state);
                }
                // A register operand needs nothing here, as BIT changes no register.
                break;
            case 2:
                if (reg == 6) {
                    WRITE_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(),
                            READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state).resBit(bit),
                            state);
                    break;
                }
                regs[reg].res(bit);
                break;
            case 3:
                if (reg == 6) {
                    WRITE_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(),
                            READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state).setBit(bit),
                            state);
                    break;
                }
                regs[reg].set(bit);
                break;
            default:
                break;
        }
    }

    private static final void LD_r_r(Z80Instruction instruction, State state, int[] memory, RamRomMap map, int indexPair) {
        Register[] regs = state.getRegs();
        RegisterPair[] regPairs = state.getRegPairs();
        int dst = instruction.getOpCode() >> 3 & 7;
        int src = instruction.getOpCode() & 7;
        // A 6 in either field means the memory operand at the pair plus displacement.
        if (src == 6) {
            // Both fields at 6 is the HALT opcode, so nothing is moved.
            if (dst != 6) {
                regs[dst].ld(READ_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), state));
            }
        } else if (dst == 6) {
            WRITE_BYTE(memory, map, regPairs[indexPair].getValue(), instruction.getDisplacement(), regs[src].getValue(), state);
        } else {
            regs[dst].ld(regs[src]);
        }
    }

    // regPairs: 0 = BC (count), 1 = DE (destination), 2 = HL (source)
    private static final boolean LDIR(Z80Instruction instruction, State state, int address, RamRomMap map, int[] memory) {
        RegisterPair[] regPairs = state.getRegPairs();
        if (regPairs[0].getValue().isUnique() && regPairs[1].getValue().isUnique() && regPairs[0].getMinValue() > 0) {
            int count = regPairs[0].getMinValue();
            int destAddr = regPairs[1].getMinValue();
            int srcAddr = regPairs[2].getMinValue();
            // HL is checked only when it too is unique. Example: DE 0xFFF0 with BC 0x20 ends at
            // 0x10010, past 65536, so the block is rejected.
            if (regPairs[2].getValue().isUnique() && (destAddr + count > 65536 || srcAddr + count > 65536)) {
                ERROR_STREAM.println(new StringBuilder("Invalid LDIR at ")
                        .append(Integer.toHexString(address - instruction.getSize())).toString());
                return false;
            }
            // destination overlaps the source block ahead of it
            if (destAddr >= srcAddr && destAddr < srcAddr + count) {
                // One span starting at the source covers both blocks: source 0x8000, dest 0x8001
                // and count 0x10 mark 0x11 bytes, 0x8000 to 0x8010. The region kind is taken from
                // the source address alone.
                if (instance.isSRAMaddress(srcAddr, state)) {
                    markSRAMseen(srcAddr, state,
                            regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(),
                            count + (destAddr - srcAddr));
                    markSRAMseen(srcAddr, state,
                            regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin(),
                            count + (destAddr - srcAddr));
                } else {
                    markRAMseen(srcAddr, regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(),
                            count + (destAddr - srcAddr));
                    markRAMseen(srcAddr, regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin(),
                            count + (destAddr - srcAddr));
                }
            } else {
                // Separate blocks are marked on their own, and each is checked against RAM and
                // SRAM independently.
                if (instance.isRAMaddress(destAddr)) {
                    markRAMseen(destAddr, regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin(),
                            count);
                }
                if (instance.isRAMaddress(srcAddr)) {
                    markRAMseen(srcAddr, regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(),
                            count);
                }
                if (instance.isSRAMaddress(destAddr, state)) {
                    markSRAMseen(destAddr, state,
                            regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin(), count);
                }
                if (instance.isSRAMaddress(srcAddr, state)) {
                    markSRAMseen(srcAddr, state,
                            regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(), count);
                }
                WRITE_BYTE(memory, map, regPairs[1].getValue(), READ_BYTE(memory, map, regPairs[2].getValue(), state), state);
            }
            // a copy to source + 1 is a fill with the first byte
            Value value = destAddr == srcAddr + 1 ? READ_BYTE(memory, map, regPairs[2].getValue(), state) : null;
            // Runs exactly count times and leaves BC lowered by count. The write address comes
            // from the int destAddr, while reads follow HL's tracked value.
            do {
                WRITE_BYTE(memory, map, destAddr++,
                        value != null ? value : READ_BYTE(memory, map, regPairs[2].getValue(), state), state);
                regPairs[1].inc();
                regPairs[2].inc();
                regPairs[0].dec();
            } while (--count > 0);
        } else {
            WRITE_BYTE(memory, map, regPairs[1].getValue(), READ_BYTE(memory, map, regPairs[2].getValue(), state), state);
        }
        return true;
    }

    /**
     * Same model as LDIR with DE and HL stepping down. There is no fill shortcut, so every byte is
     * read through HL.
     */
    private static final boolean LDDR(Z80Instruction instruction, State state, int address, RamRomMap map, int[] memory) {
        RegisterPair[] regPairs = state.getRegPairs();
        if (regPairs[0].getValue().isUnique() && regPairs[1].getValue().isUnique() && regPairs[0].getMinValue() > 0) {
            int count = regPairs[0].getMinValue();
            int destAddr = regPairs[1].getMinValue();
            int srcAddr = regPairs[2].getMinValue();
            // Rejected when HL is unique and either start address is smaller than the count, e.g.
            // DE 0x0004 with BC 0x0010.
            if (regPairs[2].getValue().isUnique() && (destAddr - count < 0 || srcAddr - count < 0)) {
                ERROR_STREAM.println(new StringBuilder("Invalid LDDR at ")
                        .append(Integer.toHexString(address - instruction.getSize())).toString());
                return false;
            }
            // destination overlaps the source block below it
            if (destAddr > srcAddr - count && destAddr <= srcAddr) {
                // The span length adds the gap between the blocks: source 0x8010, dest 0x800F and
                // count 0x10 mark 0x11 bytes from the source address.
                if (instance.isSRAMaddress(srcAddr, state)) {
                    markSRAMseen(srcAddr, state,
                            regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(),
                            count + (srcAddr - destAddr));
                    markSRAMseen(srcAddr, state,
                            regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin(),
                            count + (srcAddr - destAddr));
                } else {
                    markRAMseen(srcAddr, regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(),
                            count + (srcAddr - destAddr));
                    markRAMseen(srcAddr, regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin(),
                            count + (srcAddr - destAddr));
                }
            } else {
                if (instance.isRAMaddress(destAddr)) {
                    markRAMseen(destAddr, regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin(),
                            count);
                }
                if (instance.isRAMaddress(srcAddr)) {
                    markRAMseen(srcAddr, regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(),
                            count);
                }
                if (instance.isSRAMaddress(destAddr, state)) {
                    markSRAMseen(destAddr, state,
                            regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin(), count);
                }
                if (instance.isSRAMaddress(srcAddr, state)) {
                    markSRAMseen(srcAddr, state,
                            regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(), count);
                }
                WRITE_BYTE(memory, map, regPairs[1].getValue(), READ_BYTE(memory, map, regPairs[2].getValue(), state), state);
            }
            do {
                WRITE_BYTE(memory, map, destAddr--, READ_BYTE(memory, map, regPairs[2].getValue(), state), state);
                regPairs[1].dec();
                regPairs[2].dec();
                regPairs[0].dec();
            } while (--count > 0);
        } else {
            WRITE_BYTE(memory, map, regPairs[1].getValue(), READ_BYTE(memory, map, regPairs[2].getValue(), state), state);
        }
        return true;
    }

    // regs[0] = B (count), regs[1] = C (port), regPairs[2] = HL (source)
    private static final boolean OTIR(Z80Instruction instruction, State state, int address, RamRomMap map, int[] memory) {
        Register[] regs = state.getRegs();
        RegisterPair[] regPairs = state.getRegPairs();
        if (regs[0].getValue().isUnique() && regs[0].getValue().getMin() > 0) {
            int count = regs[0].getValue().getMin();
            int srcAddr = regPairs[2].getMinValue();
            if (regPairs[2].getValue().isUnique() && srcAddr + count > 65536) {
                ERROR_STREAM.println(new StringBuilder("Invalid OTIR at ")
                        .append(Integer.toHexString(address - instruction.getSize())).toString());
                return false;
            }
            // The port is recorded once for the whole block, not once per byte.
            markPortSeen(regs[1].getValue());
            if (instance.isRAMaddress(srcAddr)) {
                markRAMseen(srcAddr, regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(), count);
            }
            if (instance.isSRAMaddress(srcAddr, state)) {
                markSRAMseen(srcAddr, state, regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(),
                        count);
            }
            // Each pass reads one byte, then steps HL up and B down, so B ends lowered by the
            // start count.
            do {
                READ_BYTE(memory, map, regPairs[2].getValue(), state);
                regPairs[2].inc();
                regs[0].dec();
            } while (--count > 0);
        } else {
            markPortSeen(regs[1].getValue());
            READ_BYTE(memory, map, regPairs[2].getValue(), state);
        }
        return true;
    }

    /**
     * Same as OTIR with HL stepping down. It is rejected when HL is unique and smaller than B.
     */
    private static final boolean OTDR(Z80Instruction instruction, State state, int address, RamRomMap map, int[] memory) {
        Register[] regs = state.getRegs();
        RegisterPair[] regPairs = state.getRegPairs();
        if (regs[0].getValue().isUnique() && regs[0].getValue().getMin() > 0) {
            int count = regs[0].getValue().getMin();
            int srcAddr = regPairs[2].getMinValue();
            if (regPairs[2].getValue().isUnique() && srcAddr - count < 0) {
                ERROR_STREAM.println(new StringBuilder("Invalid OTDR at ")
                        .append(Integer.toHexString(address - instruction.getSize())).toString());
                return false;
            }
            markPortSeen(regs[1].getValue());
            if (instance.isRAMaddress(srcAddr)) {
                markRAMseen(srcAddr, regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(), count);
            }
            if (instance.isSRAMaddress(srcAddr, state)) {
                markSRAMseen(srcAddr, state, regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin(),
                        count);
            }
            do {
                READ_BYTE(memory, map, regPairs[2].getValue(), state);
                regPairs[2].dec();
                regs[0].dec();
            } while (--count > 0);
        } else {
            markPortSeen(regs[1].getValue());
            READ_BYTE(memory, map, regPairs[2].getValue(), state);
        }
        return true;
    }

    /**
     * Follows a conditional relative jump. address is the input offset just past the instruction
     * and PC the CPU address after it. Returns the offset where the caller resumes, and sets
     * shouldReturn to FALSE when a nested walk fails.
     */
    private int JR_cc(DisassemblerState disState, Z80Instruction instruction, State cpuState, int address, int entry,
            int[] memory, int depth, IntDeque deque) {
        RamRomMap ramRomMap = disState.ramRomMap;
        // For code running from RAM, the target's mapped address is tied to the same offset in the
        // input.
        if (isRAMaddress(cpuState.getPC())) {
            setRAMcodeAddress(mapRAMaddress(cpuState.getPC() + instruction.getArg()), address + instruction.getArg());
        }
        if (instruction.getArg() == 1) {
            // a jump over a single byte: follow the fall-through path up to the target and merge
            markSeen(cpuState.getPC() + instruction.getArg() & 0xffff, ramRomMap, cpuState, address - instruction.getSize());
            // The + binds tighter than &, so the target wraps inside 64K: PC 0xFFFE with offset 5
            // gives 0x0003.
            int target = cpuState.getPC() + instruction.getArg() & 0xffff;
            State branchState = new State(cpuState);
            // The fall-through run stops at target and works on a copy, so cpuState is untouched
            // if that run fails or never gets there.
            if (!analyze(disState, cpuState.getPC(), address - instruction.getSize(), target, memory, branchState, depth + 1, deque)
                    && (getEntryPoints().length <= 0 || entry != getEntryPoints()[0])) {
                shouldReturn = Boolean.FALSE;
                return address;
            }
            // States are merged only if the fall-through run ended exactly at target; otherwise
            // cpuState keeps the jump-taken state and address is left as it was.
            if (branchState.getPC() == target) {
                cpuState.union(branchState);
                address = branchState.getAddress(ramRomMap);
            }
            // The walk resumes at target whether or not the states were merged.
            cpuState.setPC(target);
        } else if (!isSeen(cpuState.getPC() + instruction.getArg() & 0xffff, ramRomMap, cpuState, address - instruction.getSize())) {
            markSeen(cpuState.getPC() + instruction.getArg() & 0xffff, ramRomMap, cpuState, address - instruction.getSize());
            // An offset of 0 lands on the next instruction, which this walk reaches anyway, so no
            // nested walk starts. The nested walk gets a copy so the fall-through path keeps its
            // own state.
            if (instruction.getArg() != 0 && !analyze(disState, cpuState.getPC() + instruction.getArg() & 0xffff,
                    address - instruction.getSize(), -1, memory, new State(cpuState), depth + 1, deque)
                    && (getEntryPoints().length <= 0 || entry != getEntryPoints()[0])) {
                shouldReturn = Boolean.FALSE;
                return address;
            }
        }
        return address;
    }
}
