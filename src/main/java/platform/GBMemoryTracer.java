package platform;

import assembler.Z80Instruction;

import components.OutputListener;
import components.cartridge.GBCartridge;

import disassembler.LR35902Disassembler;

import java.util.Arrays;
import java.util.LinkedList;

import system.GameBoy;

/**
 * Memory tracer for the Game Boy: records, per byte of VRAM, OAM, palette and HRAM, which
 * instruction wrote it and where the written value came from, packed as a long with the
 * instruction location in the high 32 bits and the source address in the low 32 bits.
 */
public class GBMemoryTracer extends MemoryTracer{
    /**
     * Region flags OR-ed into a mapped address above the 22-bit byte offset; locationToString and
     * addressToString strip the low 22 bits and compare against these exact values.
     */
    private final static int SOURCE_HRAM_FLAG           = 1<<26;
    private final static int SOURCE_IO_FLAG             = 1<<27;
    
    /**
     * Receives I/O and VRAM write notifications from the GameBoy; any exception clears the whole
     * trace instead of propagating into emulation.
     */
    private final OutputListener outputListener = new OutputListener() {
        private int indexBGP = 0, indexOBP = 0;
        @Override
        public void outputAvailable(int id, int data, int index) {
            try {
                if(id == 0x68) { //BG palette index
                    // The index is stored one lower, so after the post-increment a later data
                    // write resolves to the byte being written; (0 - 1) & 0x3f wraps to 63.
                    indexBGP = (data - 1) & 0x3f;
                }
                else if(id == 0x6A) { //OBJ palette index
                    indexOBP = (data - 1) & 0x3f;
                }
                // Everything except VRAM (0x110000), OAM DMA (0x46), the DMG palettes (0x47-0x49)
                // and the color palette data ports (0x69, 0x6B) is ignored.
                if(id != 0x110000 && (id < 0x46 || id > 0x49) &&
                   id != 0x69 && id != 0x6B) {
                    return; //only trace VRAM, OAM DMA and palette I/O
                }
                if(!isCartridgeEnabled()) {
                    return; //only write into VRAM/colors when a cartridge is attached!
                }
                int prevOpcode = getPrevOpcode();
                // Default when the writing instruction is not recognised: the source is the
                // instruction itself with source address 0.
                int[] entry = {getPrevMappedPC(), 0};
                if(id == 0x46) { //DMA to $FE00-FE9F (OAM)
                    // DMA copies from data*0x100, e.g. data 0xC1 fills OAM from $C100-$C19F, so
                    // each OAM byte is attributed to the corresponding source byte.
                    int offset = data<<8;
                    for(int i=0; i<oamSources.length; ++i) {
                        entry[1] = toMappedAddress(offset + i);
                        oamSources[i] = ((long)entry[0])<<32 | (long)entry[1];
                        updateDataTypes(entry, 4);
                    }
                    // -1 tells listeners the whole OAM changed rather than one index.
                    fireOutputAvailable(id, -1);
                    return;
                }
                else if(prevOpcode < 0)
                    return;
                switch(prevOpcode) {
                    case 0x02: //LD    (BC) A
                    case 0x12: //LD    (DE) A
                    case 0x22: //LDI   (HL) A
                    case 0x32: //LDD   (HL) A
                    case 0x77: //LD    (HL) A
                    case 0xE0: //LDH   (n) A
                    case 0xE2: //LDH   (C) A
                    case 0xEA: //LD    (mn) A
                        // Register index 7 is A, matching the low three opcode bits of LD (HL),r.
                        entry = traceReg(7); //A
                        break;

                    case 0x70: //LD    (HL) B
                    case 0x71: //LD    (HL) C
                    case 0x72: //LD    (HL) D
                    case 0x73: //LD    (HL) E
                    case 0x74: //LD    (HL) H
                    case 0x75: //LD    (HL) L
                        // Low three opcode bits select the register: 0x70 gives B (0) through 0x75
                        // gives L (5).
                        entry = traceReg(prevOpcode & 7);
                        break;
                }
                // XOR A is recorded as source -1, and a negative source is stored as its absolute
                // value.
                if(entry[1] < 0)
                    entry[1] = -entry[1];
                int source = entry[0];
                if(id == 0x110000) { //write to VRAM($8000-9FFF)
                    // Only notify listeners when the recorded source actually changes, to avoid
                    // redundant redraws.
                    if(vramSources[(data&0x3fff)] != (((long)source)<<32 | (long)entry[1])) {
                        vramSources[(data&0x3fff)] = ((long)source)<<32 | (long)entry[1];
                        fireOutputAvailable(id, data&0x3fff);
                    }
                    // Offsets below 0x1800 within the 8 KB bank are tile data (type 2), the rest
                    // tile maps (type 3); masking with 0x1fff makes both VRAM banks classify the
                    // same way.
                    updateDataTypes(entry, ((data&0x1fff) < 0x1800) ? 2 : 3);
                }
                else if(id >= 0x47 && id <= 0x49) { //write to palette data
                    // Each DMG palette register covers four color slots; e.g. 0x48 fills slots 4
                    // to 7.
                    if(colorSources[(id - 0x47)*4] != (((long)source)<<32 | (long)entry[1])) {
                        Arrays.fill(colorSources, (id - 0x47)*4, (id - 0x47 + 1)*4,
                                    ((long)source)<<32 | (long)entry[1]);
                        fireOutputAvailable(id, id - 0x47);
                    }
                    updateDataTypes(entry, 1);
                }
                else if(id == 0x69 || id == 0x6B) {
                    //only trace writes to the low byte of a color
                    int paletteIndex = (id == 0x6B) ? 64+indexOBP : indexBGP;
                    if((paletteIndex & 1) == 0) {
                        if(colorSources[paletteIndex/2] != (((long)source)<<32 | (long)entry[1])) {
                            colorSources[paletteIndex/2] = ((long)source)<<32 | (long)entry[1];
                            fireOutputAvailable(id, paletteIndex/2);
                        }
                        updateDataTypes(entry, 1);
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
                clearTrace();
            }
        }
    };
    private final long[] oamSources = new long[0xa0];
    /**
     * Indexed by mapAddress of an HRAM address, and read back by getHRAMsource.
     */
    private final long[] hramSources = new long[0x80-1];

    public GBMemoryTracer(GameBoy decoratedSystem, GBCartridge cartridge) {
        super(decoratedSystem, cartridge);
    }
    
    @Override
    protected int getIndexOfPC() {
        // Position of the program counter inside each trace entry array.
        return 5;
    }
    
    @Override
    protected int toMappedAddress(int address) {
        if(GameBoy.isHRAMaddress(address))
            return SOURCE_HRAM_FLAG | mapAddress(address);
        else if(GameBoy.isIOaddress(address))
            return SOURCE_IO_FLAG  | mapAddress(address);
        return super.toMappedAddress(address);
    }

	@Override
    protected void updateTrace(int address, Z80Instruction instruction) {
        super.updateTrace(address, instruction);
        int opCode = instruction.getOpCode();
        // Top two bits 00 with low nibble 1 is LD rr,nn; low three bits 6 is LD r,n.
        if(opCode >>> 6 == 0x0 && ((opCode & 15) == 1 || (opCode & 7) == 6)) { //LD rr,mn instructions or LD r,n
            if((opCode & 15) == 1) {
                int regIndex = opCode >>> 4;
                // regIndex 3 is LD SP,nn, which has no register pair to track.
                if(regIndex < 3) { //don't use stack
                    // Even indices hold the high register, loaded from the second immediate byte
                    // (address+2); odd ones hold the low byte at address+1, e.g. LD BC at 0x100: B
                    // from 0x102, C from 0x101.
                    regSources[regIndex<<1] = new int[] {address, address+2};
                    regSources[regIndex<<1|1] = new int[] {address, address+1};
                }
            }
            else if((opCode & 7) == 6) { //LD r,n
                regSources[opCode>>>3 & 7] = new int[] {address, address+1};
            }
        }
        else if(opCode >>> 6 == 0x1) { //LD r,r'
            int dest = opCode>>>3 & 7;
            int src  = opCode & 7;
            // Source memory is unknown here, so the register is marked untraced; a destination of
            // 6 with source 6 is HALT and leaves everything unchanged.
            if(src == 6) { //LD r,(HL)
                if(dest != 6) {
                    regSources[dest] = null;
                }
            }
            else if(dest != 6) { //LD r,r'
                regSources[dest] = regSources[src];
            }
        }
        else
        switch(opCode) {
            case 0x0A: //LD    A (BC)
            case 0x1A: //LD    A (DE)
            case 0x2A: //LDI   A (HL)
            case 0x3A: //LDD   A (HL)
                regSources[7] = null;
                break;
                     
            case 0xAF: //XOR A
                // -1 marks a constant zero produced by the instruction itself.
                regSources[7] = new int[]{address, -1};
                break;
                
            case 0xC1: //POP BC
                // POP loads the low register from SP and the high one from SP+1; getSP is read
                // after execution, so these addresses hold only if it still reflects the popped
                // location.
                regSources[0] = new int[] {address, toMappedAddress(getSP()+1)};
                regSources[1] = new int[] {address, toMappedAddress(getSP())};
                break;
                
            case 0xD1: //POP DE
                regSources[2] = new int[] {address, toMappedAddress(getSP()+1)};
                regSources[3] = new int[] {address, toMappedAddress(getSP())};
                break;
                
            case 0xE1: //POP HL
                regSources[4] = new int[] {address, toMappedAddress(getSP()+1)};
                regSources[5] = new int[] {address, toMappedAddress(getSP())};
                break;
                
            case 0xF0: //LDH A (n)
                regSources[7] = new int[]{address, toMappedAddress(0xFF00 | instruction.getArg())};
                break;
                
            case 0xF1: //POP AF
                regSources[7] = null;
                break;
                
            case 0xFA: //LD A (mn)
                regSources[7] = new int[]{address, toMappedAddress(instruction.getArg())};
                break;
        }
    }
	
	@Override
    protected boolean shouldTrace(Z80Instruction instruction) {
        if(instruction == null)
            return false;
        if(!instruction.isValid())
            return false;
        if((instruction.getOpCode() & 0xCF) == 0x09) //ADD HL,rr = 09, 19, 29, 39
            return false;
        if((instruction.getOpCode() & 0xC7) == 0xC6) //ADD A,n = C6, CE, ... F6, FE
            return false;
        if((instruction.getOpCode() == 0x07)) //RLCA
            return false;
        // Two-byte CB opcodes are kept in the high byte; only CB00-CB3F (rotate, shift, swap) are
        // traced.
        if((instruction.getOpCode() & 0xFF00) == 0xCB00) { //CB onebyte instruction?
            if((instruction.getOpCode() & 0xFFC0) == 0xCB00)
                return true; //only trace CB rotate and shift instructions
            return false;
        }
        if((instruction.getOpCode() & 0xFFF7) == 0xF3) //DI or EI
            return false;
        if((instruction.getOpCode() == 0xE9)) //JP HL
            return false;
        if(instruction.isJump() || instruction.isCall() || instruction.isRet())
            return false;
        if((instruction.getOpCode() == 0xD3)) //D3 is not a valid instruction!
            return false;
        if((instruction.getOpCode() == 0x34) || (instruction.getOpCode() == 0x35) || //INC/DEC (HL)
           (instruction.getOpCode() & 0xFFC7) == 0x03 || //INC rr
           (instruction.getOpCode() & 0xFFC7) == 0x04 || //INC r
           (instruction.getOpCode() & 0xFFC7) == 0x05 || //DEC r
           (instruction.getOpCode() == 0x36) ||          //LD (HL),n
           (instruction.getOpCode() & 0xFFF8) == 0x70) { //LD (HL),r
            return false;
        }
        if((instruction.getOpCode() & 0xFFCF) == 0x02) //LD (BC),A or LD (DE),A
            return false;
        if((instruction.getOpCode() & 0xFFE7) == 0x27) //DAA, CPL, SCF or CCF
            return false;
        if((instruction.getOpCode() & 0xFFF8) == 0xB8 || //CP r
           instruction.getOpCode() == 0xFE)   //CP n
            return false;
        if(instruction.getOpCode() == 0xB7)   //OR A
            return false;
        // Opcode 0 (NOP) and any non-positive value are skipped.
        return instruction.getOpCode() > 0; //do not trace NOPs
    }
	
	@Override
    protected void setListenersEnabled(boolean enable) {
        if(enable)
            ((GameBoy)getDecoratedSystem()).addOutputListener(outputListener);
        else
            ((GameBoy)getDecoratedSystem()).removeOutputListener(outputListener);
    }
    
    /**
     * Finds where register reg got its value by walking the trace history, following register
     * copies and PUSH/POP pairs; caches the answer in regSources, and falls back to the previous
     * instruction with source 0.
     */
    int[] traceReg(int reg) {
        if(regSources[reg] != null)
            return regSources[reg];
        int origReg = reg;
        LinkedList<Integer> stack = new LinkedList<>();
        int prevOpCode = -1;
        // A null entry ends the filled part of the history.
        for(int[] entry : trace) {
            if(entry == null)
                break;
            int instrAddress = entry[getIndexOfPC()];
            Z80Instruction instruction = disassemble(instrAddress);
            int opCode = instruction.getOpCode();
            if(opCode >>> 6 == 0x0 && ((opCode & 15) == 1 || (opCode & 7) == 6)) { //LD rr,mn instructions or LD r,n
                if((opCode & 15) == 1) {
                    int regIndex = opCode >>> 4;
                    if(regIndex < 3 && reg>>>1 == regIndex) { //don't use stack
                        // Odd (low) registers come from instrAddress+1, even (high) from
                        // instrAddress+2.
                        return regSources[reg] = new int[] {instrAddress, instrAddress + 2 - (reg&1)};
                    }
                }
                else if((opCode & 7) == 6) { //LD r,n
                    int dest = opCode>>>3 & 7;
                    if(dest != 6 && reg == dest) {
                        return regSources[reg] = new int[] {instrAddress, instrAddress + 1};
                    }
                }
            }
            else if(opCode >>> 6 == 0x1) { //LD r,r'
                int dest = opCode>>>3 & 7;
                if(reg == dest) {
                    int src  = opCode & 7;
                    if(src == 6) { //LD r,(HL)
                        if(dest != 6)
                            return regSources[reg] = new int[]{instrAddress,entry[2]};
                    }
                    else if(dest != 6) { //LD r,r'
                        // Continue searching for the origin of the copied register.
                        reg = src;
                        if(regSources[reg] != null)
                            return regSources[origReg] = regSources[reg];
                    }
                }
            }
            else {
                switch(opCode) {
                    case 0x0A: //LD    A (BC)
                        if(reg == 7)
                            return regSources[reg] = new int[]{instrAddress, entry[0]};
                        break;

                    case 0x1A: //LD    A (DE)
                        if(reg == 7)
                            return regSources[reg] = new int[]{instrAddress, entry[1]};
                        break;
                    case 0x2A: //LDI   A (HL)
                        if(reg == 7)
                            return regSources[reg] = new int[]{instrAddress, entry[2]};
                        break;
                    case 0x3A: //LDD   A (HL)
                        if(reg == 7)
                            return regSources[reg] = new int[]{instrAddress, entry[2]};
                        break;
                        
                    case 0xAF: //XOR A
                        if(reg == 7)
                            return regSources[reg] = new int[]{instrAddress, -1};
                        break;
                        
                    case 0xC1: //POP BC
                        if(reg >>> 1 == 0) {
                            stack.push(reg);
                            // -1 matches no register, so nothing is followed until the matching
                            // PUSH restores the tracked register from the stack.
                            reg = -1; //don't trace next push operation!
                        }
                        break;
                        
                    case 0xC5: //PUSH BC
                        if(!stack.isEmpty() && stack.peek()>>>1 == 0) {
                            reg = stack.pop();
                            if(regSources[reg] != null) 
                                return regSources[origReg] = regSources[reg];
                        }
                        break;
                        
                    case 0xD1: //POP DE
                        if(reg >>> 1 == 1) {
                            stack.push(reg);
                            reg = -1; //don't trace next push operation!
                        }
                        break;
                        
                    case 0xD5: //PUSH DE
                        if(!stack.isEmpty() && stack.peek()>>>1 == 1) {
                            reg = stack.pop();
                            if(regSources[reg] != null) 
                                return regSources[origReg] = regSources[reg];
                        }
                        break;
                        
                    case 0xE1: //POP HL
                        if(reg >>> 1 == 2) {
                            stack.push(reg);
                            reg = -1; //don't trace next push operation!
                        }
                        break;
                        
                    case 0xE5: //PUSH HL
                        if(!stack.isEmpty() && stack.peek()>>>1 == 2) {
                            reg = stack.pop();
                            if(regSources[reg] != null) 
                                return regSources[origReg] = regSources[reg];
                        }
                        break;
                        
                    case 0xF0: //LDH A (n)
                        if(reg == 7)
                            return regSources[reg] = new int[]{instrAddress, toMappedAddress(0xFF00 | instruction.getArg())};
                        break;
                        
                    case 0xF1: //POP AF
                        if(reg >>> 1 == 3) {
                            stack.push(reg);
                            reg = -1; //don't trace next push operation!
                        }
                        break;
                        
                    case 0xF5: //PUSH AF
                        if(!stack.isEmpty() && stack.peek()>>>1 == 3) {
                            reg = stack.pop();
                            if(regSources[reg] != null) 
                                return regSources[origReg] = regSources[reg];
                        }
                        break;                        
                        
                    case 0xFA: //LD A, (mn)
                        if(reg == 7)
                            return regSources[reg] = new int[]{instrAddress, toMappedAddress(instruction.getArg())};
                        break;
                        
                    // An RRA followed by SLA D moves bits between D and A, so A is attributed to
                    // D.
                    case 0xCB22: //SLA D
                        if(reg == 7) {
                            if(prevOpCode == 0x1F /*RRA*/) {
                                reg = 2; //D
                                if(regSources[reg] != null) 
                                    return regSources[origReg] = regSources[reg];
                            }
                        }
                        break;
                        
                    case 0xCB19: //RR C
                        if(reg == 7)
                            if(prevOpCode == 0x17) /*RLA*/ {
                                reg = 1; //C
                                if(regSources[reg] != null) 
                                    return regSources[origReg] = regSources[reg];
                            }
                        break;
                }
                prevOpCode = opCode;
            }
        }
        // No origin found: attribute to the previous instruction with source 0.
        return regSources[origReg] = new int[]{getPrevMappedPC(), 0};
    }
    
    @Override
    protected long traceMemory() {
        int prevMappedPC = getPrevMappedPC();
        int prevOpcode = getPrevOpcode();
        int[] entry = {prevMappedPC, 0};
        switch(prevOpcode) {
            case 0x02: //LD    (BC) A
            case 0x12: //LD    (DE) A
            case 0x32: //LDD   (HL) A
            case 0xE0: //LDH   (n) A
            case 0xE2: //LDH   (C) A
            case 0xEA: //LD    (mn) A
                entry = traceReg(7);
                break;
                
            case 0x22: //LDI   (HL) A
                entry = traceReg(7);
                break;
                
            case 0x34: //INC (HL)
            case 0x35: //DEC (HL)
                //impossible to trace back - already overwritten
                return -1;
            case 0x36: //LD (HL),n
                entry = new int[]{prevMappedPC,prevMappedPC+1};
                break;

            case 0x70: //LD    (HL) B
            case 0x71: //LD    (HL) C
            case 0x72: //LD    (HL) D
            case 0x73: //LD    (HL) E
            case 0x74: //LD    (HL) H
            case 0x75: //LD    (HL) L
            case 0x77: //LD    (HL) A
                entry = traceReg(prevOpcode & 7);
                break;
        }
        //if source of value is from HRAM, SRAM or RAM, try to trace further...
        if(entry[1] <= 0) 
            entry[1] = -entry[1];
        else if((entry[1] & SOURCE_HRAM_FLAG) != 0) {
            long hramSource = hramSources[entry[1] & 0x3fffff];
            // Packed low words 0, 1 and 2 are not treated as real sources, so the chain stops
            // there.
            if(((int)hramSource) != 0 && ((int)hramSource) != 1 && ((int)hramSource) != 2) {
                entry[0] = (int)(hramSource>>32);
                entry[1] = (int)hramSource;
            }
        }
        else if((entry[1] & 0x2000000) != 0) { //SRAM
            // Out-of-range SRAM offsets count as untraced (0).
            long sramSource = ((entry[1] & 0x3fffff) < sramSources.length) ? sramSources[entry[1] & 0x3fffff] : 0;
            if(((int)sramSource) != 0 && ((int)sramSource) != 1 && ((int)sramSource) != 2) {
                entry[0] = (int)(sramSource>>32);
                entry[1] = (int)sramSource;
            }
        }
        else if((entry[1] & 0x400000) != 0) { //RAM
            long ramSource = ramSources[entry[1] & 0x3fffff];
            if(((int)ramSource) != 0 && ((int)ramSource) != 1 && ((int)ramSource) != 2) {
                entry[0] = (int)(ramSource>>32);
                entry[1] = (int)ramSource;
            }
        }
        return ((long)entry[0])<<32 | (long)entry[1];
    }
        
    @Override
    protected Z80Instruction disassemble(int address) {
        if((address & 0x800000) != 0) //ROM
            return LR35902Disassembler.disassemble(cartridge.getRom(), address & 0x3fffff);
        else if((address & 0x400000) != 0) //RAM
            return LR35902Disassembler.disassemble(getRAM(), address & 0x3fffff);
        else if((address & SOURCE_HRAM_FLAG) != 0)
            return LR35902Disassembler.disassemble(((GameBoy)getDecoratedSystem()).getMemory(), 0x80 | address & 0x3fffff);
        else if((address & 0x2000000) != 0) //SRAM
            return LR35902Disassembler.disassemble(getSRAM(), address & 0x3fffff);
        // Returns null for unmapped regions; traceReg then fails on getOpCode and the listener
        // clears the trace.
        return null;
    }
        
    @Override
    public void writeByte(int address, int data, int cycleOffset) {
        super.writeByte(address, data, cycleOffset);
        try {
            if(GameBoy.isHRAMaddress(address)) {
                int mapAddress = mapAddress(address);
                long prevTrace = traceMemory();
                // A -1 result from traceMemory never overwrites an existing HRAM source.
                if(prevTrace >= 0 && hramSources[mapAddress] != prevTrace) { 
                    hramSources[mapAddress] = prevTrace;
                    fireOutputAvailable(0, mapAddress);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
            clearTrace();
        }
    }
    
    @Override
    protected String locationToString(int location) {
        location &= ~0x3fffff; //strip off address
        if(location == SOURCE_HRAM_FLAG)
            return "HRAM";
        if(location == SOURCE_IO_FLAG)
            return "I/O";
        return super.locationToString(location);
    }
    
    @Override
    protected String addressToString(int address) {
        int location = address & ~0x3fffff; //strip off address
        if(location == SOURCE_HRAM_FLAG)
            return super.addressToString(0xff80 | (address&0x3fffff)).substring(5);
        if(location == SOURCE_IO_FLAG)
            return super.addressToString(0xff00 | (address&0x3fffff)).substring(4);
        return super.addressToString(address);
    }
    
    /**
     * Get trace information for a HRAM byte. 
     * @param index Index of traced HRAM
     * @return <code>0</code>, if tracing is disabled,
     * otherwise it returns a long variable containing the descriptor of the location of the
     * source instruction in the high 32 bits and the source address in the lower 32 bits! <br>
     * <br>
     * The high bits of the address indicate the region it belongs to:<br>
     * <ul>
     * <li>bit 21 - bit 0: byte address in region</li>
     * <li>bit 22: RAM address</li>
     * <li>bit 23: ROM address</li>
     * <li>bit 25: SRAM address</li>
     * <li>bit 26: HRAM address</li>
     * <li>bit 27: I/O address</li>
     * </ul>
     */
    public static long getHRAMsource(int index) {
        if(instance instanceof GBMemoryTracer && enabled)
            return ((GBMemoryTracer)instance).hramSources[index];
        return 0;
    }
       
    /**
     * Get trace information for a OAM byte. 
     * @param index Index of traced OAM
     * @return <code>0</code>, if tracing is disabled,
     * otherwise it returns a long variable containing the descriptor of the location of the
     * source instruction in the high 32 bits and the source address in the lower 32 bits! <br>
     * <br>
     * The high bits of the address indicate the region it belongs to:<br>
     * <ul>
     * <li>bit 21 - bit 0: byte address in region</li>
     * <li>bit 22: RAM address</li>
     * <li>bit 23: ROM address</li>
     * <li>bit 25: SRAM address</li>
     * <li>bit 26: HRAM address</li>
     * <li>bit 27: I/O address</li>
     * </ul>
     */
    public static long getOAMsource(int index) {
        if(instance instanceof GBMemoryTracer && enabled)
            return ((GBMemoryTracer)instance).oamSources[index];
        return 0;
    }

    @Override
    protected long[] getInstanceSpriteSources(long[] sources) {
        if(instance instanceof GBMemoryTracer && enabled) {
            if(sources == null || sources.length != oamSources.length)
                return oamSources.clone();
            System.arraycopy(oamSources, 0, sources, 0, sources.length);
            return sources;
        }
        return null;
    }
}
