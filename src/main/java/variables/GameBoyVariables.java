/*
 * Builds a tree of named Game Boy variables in three groups: PPU registers, APU registers and
 * system registers held in high RAM. createVariables reads the machine's state once and hands each
 * sub-state to a group builder. Every leaf is an anonymous AbstractVariable whose getValue reads
 * the captured state object or high-RAM array only when it is called, so the tree is built once
 * and then shows whatever those objects hold at each read. LCDC, STAT, IE and IF expand into
 * bit-level children through getVariables. Values print as two-digit uppercase hex, such as $91.
 */
package variables;

import components.sound.GBSoundController;
import components.video.GBLCDController;

import java.util.LinkedHashMap;
import java.util.Map;

import system.GameBoy;

public final class GameBoyVariables extends AbstractVariables {
    /**
     * A register's position here is the index that the getter switch in createPPURegisterVariable
     * maps. Only positions 0 (LCDC) and 1 (STAT) get bit children, so reordering the array breaks
     * both.
     */
    private static final String[] PPU_REGISTER_NAMES = {"LCDC ($FF40)", "STAT ($FF41)", "SCY  ($FF42)", "SCX  ($FF43)", "LY   ($FF44)", "LYC  ($FF45)", "BGP  ($FF47)", "OBP0 ($FF48)", "OBP1 ($FF49)", "WY   ($FF4A)", "WX   ($FF4B)"};
    /**
     * Master controls NR50-NR52 come first and the channels follow, which is not address order.
     * Each position must match the case with the same number in createAPUVariable.
     */
    private static final String[] APU_REGISTER_NAMES = {"NR50 ($FF24)", "NR51 ($FF25)", "NR52 ($FF26)", "NR10 ($FF10)", "NR11 ($FF11)", "NR12 ($FF12)", "NR13 ($FF13)", "NR14 ($FF14)", "NR21 ($FF16)", "NR22 ($FF17)", "NR23 ($FF18)", "NR24 ($FF19)", "NR30 ($FF1A)", "NR31 ($FF1B)", "NR32 ($FF1C)", "NR33 ($FF1D)", "NR34 ($FF1E)", "NR41 ($FF20)", "NR42 ($FF21)", "NR43 ($FF22)", "NR44 ($FF23)"};
    /**
     * Names are padded to four characters so the labels line up. Each position pairs with the same
     * position in SYSTEM_VARIABLE_ADDRESS, and positions 0 and 1 (IE, IF) get per-interrupt
     * children.
     */
    private static final String[] SYSTEM_VARIABLE_NAMES = {"IE  ", "IF  ", "SVBK", "DIV ", "TIMA", "TMA ", "TAC ", "JOYP", "SB  ", "SC  "};
    // Offsets into high RAM ($FF00-$FFFF)
    private static final int[] SYSTEM_VARIABLE_ADDRESS = {0xFF, 0x0F, 0x70, 0x04, 0x05, 0x06, 0x07, 0x00, 0x01, 0x02};

    /**
     * The map is built in a static helper because Java requires super to be called before any
     * instance code can run.
     */
    protected GameBoyVariables(GameBoy system) {
        super(createVariables(system));
    }

    private static Map<String, Variable[]> createVariables(GameBoy system) {
        // The state is fetched once, and the sub-state objects taken from it are what every
        // getValue closure later reads.
        final GameBoy.State state = system.getState();

        // LinkedHashMap keeps insertion order, so the groups come out as PPU, APU, Game Boy.
        Map<String, Variable[]> variables = new LinkedHashMap<>();
        variables.put("PPU", createPPUVariables(state.getLCDstate()));
        variables.put("APU", createAPUVariables(state.getSoundState()));
        variables.put("Game Boy", createSystemVariables(state));
        return variables;
    }

    private static Variable[] createPPUVariables(final GBLCDController.State ppu) {
        Variable[] ppuVariables = new Variable[PPU_REGISTER_NAMES.length];
        for (int i = 0; i < ppuVariables.length; i++)
            ppuVariables[i] = createPPURegisterVariable(ppu, i);
        return ppuVariables;
    }

    private static Variable createPPURegisterVariable(final GBLCDController.State ppu, final int index) {
        // Row 0 names the LCDC bits and row 1 names the STAT bits. In STAT's row, position 0 is
        // null and position 1 ("Mode Flag") stands for bits 0-1 read together.
        final String[][] bitNameTable = {
            {"BG/Window Display/Priority", "OBJ (Sprite) Display Enable", "OBJ (Sprite) Size", "BG Tile Map Display Select", "BG & Window Tile Data Select", "Window Display Enable", "Window Tile Map Display Select", "LCD Display Enable"},
            {null, "Mode Flag", "Coincidence Flag", "Mode 0 H-Blank Interrupt", "Mode 1 V-Blank Interrupt", "Mode 2 OAM Interrupt", "LYC=LY Coincidence Interrupt"}
        };

        final String[][] lcdcBitValues = {
            {"Off", "On"},
            {"Off", "On"},
            {"8x8", "8x16"},
            {"9800-9BFF", "9C00-9FFF"},
            {"8800-97FF", "8000-8FFF"},
            {"Off", "On"},
            {"9800-9BFF", "9C00-9FFF"},
            {"Off", "On"}
        };

        final String[] modeNames = {"H-Blank", "V-Blank", "OAM", "Render"};

        final Variable[] bitVariables;
        if (index < bitNameTable.length) {
            // LCDC gets one child per bit (8). STAT gets one fewer than its row (6), which covers
            // bitIndex 6 down to 1, so the null entry is never used as a label.
            bitVariables = new Variable[(index == 0) ? bitNameTable[index].length : (bitNameTable[index].length - 1)];
            for (int i = 0; i < bitVariables.length; i++) {
                // Children run from the highest bit down, so LCDC child 0 is bit 7, "LCD Display
                // Enable".
                final int bitIndex = bitNameTable[index].length - 1 - i;
                bitVariables[i] = new AbstractVariable("Bit " + bitIndex + " - " + bitNameTable[index][bitIndex]) {
                    @Override
                    public String getValue() {
                        if (index == 0) {
                            // Example: LCDC=$91 and bit 4 give (0x91>>4)&1 = 1, which shows as "1
                            // (8000-8FFF)".
                            int value = (ppu.getRegLCDC() >> bitIndex) & 1;
                            return value + " (" + lcdcBitValues[bitIndex][value] + ')';
                        } else if (bitIndex > 2) {
                            // STAT bits 3-6 are the interrupt-source enables.
                            return toEnabledString((ppu.getRegSTAT() & (1 << bitIndex)) != 0);
                        } else if (bitIndex == 2) {
                            // Bit 2 is the coincidence flag, shown as the LY/LYC relation instead
                            // of 0 or 1.
                            return ((ppu.getRegSTAT() & (1 << bitIndex)) != 0) ? "LYC=LY" : "LYC<>LY";
                        } else {
                            // The mode occupies bits 0-1. Example: STAT=$85 gives 5&3 = 1, which
                            // shows as "1 (V-Blank)". The two-bit mask keeps the mode within the
                            // four entries of modeNames.
                            int mode = ppu.getRegSTAT() & 3;
                            return mode + " (" + modeNames[mode] + ')';
                        }
                    }
                };
            }
        } else {
            // Registers after STAT have no bit breakdown, so getVariables returns null for them.
            bitVariables = null;
        }

        return new AbstractVariable(String.format("%s", PPU_REGISTER_NAMES[index])) {
            @Override
            public String getValue() {
                int value;

                // The register is read again on every call. The default case yields 0 for any
                // index that has no case.
                switch (index) {
                    case 0: value = ppu.getRegLCDC(); break;
                    case 1: value = ppu.getRegSTAT(); break;
                    case 2: value = ppu.getRegSCY(); break;
                    case 3: value = ppu.getRegSCX(); break;
                    case 4: value = ppu.getRegLY(); break;
                    case 5: value = ppu.getRegLYC(); break;
                    case 6: value = ppu.getRegBGP(); break;
                    case 7: value = ppu.getRegOBP0(); break;
                    case 8: value = ppu.getRegOBP1(); break;
                    case 9: value = ppu.getRegWY(); break;
                    case 10: value = ppu.getRegWX(); break;
                    default: value = 0;
                }

                // Formats as uppercase hex with at least two digits, so 10 prints as "$0A".
                return String.format("$%02X", value);
            }

            @Override
            public Variable[] getVariables() {
                return bitVariables;
            }
        };
    }

    private static Variable[] createAPUVariables(final GBSoundController.State apu) {
        Variable[] apuVariables = new Variable[APU_REGISTER_NAMES.length];
        for (int i = 0; i < apuVariables.length; i++)
            apuVariables[i] = createAPUVariable(apu, i);
        return apuVariables;
    }

    private static Variable createAPUVariable(final GBSoundController.State apu, final int index) {
        // Case numbers follow the order of APU_REGISTER_NAMES, not addresses; for example, index 3
        // reads NR10 even though it comes after NR52 in the list.
        return new AbstractVariable(String.format("%s", APU_REGISTER_NAMES[index])) {
            @Override
            public String getValue() {
                int value;
                switch (index) {
                    case 0: value = apu.getRegNR50(); break;
                    case 1: value = apu.getRegNR51(); break;
                    case 2: value = apu.getRegNR52(); break;
                    case 3: value = apu.getRegNR10(); break;
                    case 4: value = apu.getRegNR11(); break;
                    case 5: value = apu.getRegNR12(); break;
                    case 6: value = apu.getRegNR13(); break;
                    case 7: value = apu.getRegNR14(); break;
                    case 8: value = apu.getRegNR21(); break;
                    case 9: value = apu.getRegNR22(); break;
                    case 10: value = apu.getRegNR23(); break;
                    case 11: value = apu.getRegNR24(); break;
                    case 12: value = apu.getRegNR30(); break;
                    case 13: value = apu.getRegNR31(); break;
                    case 14: value = apu.getRegNR32(); break;
                    case 15: value = apu.getRegNR33(); break;
                    case 16: value = apu.getRegNR34(); break;
                    case 17: value = apu.getRegNR41(); break;
                    case 18: value = apu.getRegNR42(); break;
                    case 19: value = apu.getRegNR43(); break;
                    case 20: value = apu.getRegNR44(); break;
                    default: value = 0;
                }
                return String.format("$%02X", value);
            }
        };
    }

    private static Variable[] createSystemVariables(GameBoy.State state) {
        Variable[] hramVariables = new Variable[SYSTEM_VARIABLE_NAMES.length];

        for (int i = 0; i < hramVariables.length; i++)
            hramVariables[i] = createSystemVariable(state, i);

        return hramVariables;
    }

    /**
     * The high-RAM array is fetched once and indexed by the low byte of the address, which is why
     * SYSTEM_VARIABLE_ADDRESS holds offsets from $FF00.
     */
    private static Variable createSystemVariable(final GameBoy.State state, final int variableIndex) {
        final int[] hRam = state.getHRam();
        final int address = SYSTEM_VARIABLE_ADDRESS[variableIndex];
        final Variable[] variables;

        // Only IE (0) and IF (1) get bit children; every other system register returns null
        // children.
        switch (variableIndex) {
            case 0:
            case 1:
                variables = createInterruptVariables(state, variableIndex);
                break;
            default:
                variables = null;
        }

        // The label joins the padded name with the full address. For example, IE at offset $FF
        // becomes "IE   ($FFFF)".
        return new AbstractVariable(String.format("%s ($%04X)", SYSTEM_VARIABLE_NAMES[variableIndex], 0xFF00 | address)) {
            @Override
            public String getValue() {
                return String.format("$%02X", hRam[address]);
            }

            @Override
            public Variable[] getVariables() {
                return variables;
            }
        };
    }

    /**
     * IE and IF share the same five-interrupt bit layout, so one builder serves both.
     * variableIndex only chooses the address and the suffix text.
     */
    private static Variable[] createInterruptVariables(final GameBoy.State state, final int variableIndex) {
        final String[] interruptNames = {"V-Blank Interrupt", "LCD STAT Interrupt", "Timer Interrupt", "Serial Interrupt", "Joypad Interrupt"};
        Variable[] variables = new Variable[interruptNames.length];
        final String meaning = (variableIndex == 0) ? " (Enabled)" : " (Requested)";

        final int[] hRam = state.getHRam();
        final int address = SYSTEM_VARIABLE_ADDRESS[variableIndex];

        for (int i = 0; i < interruptNames.length; i++) {
            final int bitIndex = i;
            variables[i] = new AbstractVariable(interruptNames[i]) {
                @Override
                public String getValue() {
                    // Example: IF=$05 gives bit 0 as "1 (Requested)", bit 1 as "0" with no suffix,
                    // and bit 2 as "1 (Requested)". Bits 5-7 get no child.
                    int value = (hRam[address] >> bitIndex) & 1;
                    return value + ((value != 0) ? meaning : "");
                }
            };
        }

        return variables;
    }
}
