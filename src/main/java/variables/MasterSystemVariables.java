/*
 * Builds the variable tree for a Master System. It holds the video chip, the square-wave sound
 * chip, an FM group only when the machine reports FM, and a group of memory and I/O enable flags.
 * createVariables reads the state once and gives each builder the object it needs. Leaves are
 * anonymous AbstractVariables whose getValue reads that object on each call. VDP registers 0 and 1
 * expand into per-bit children shown as 0 or 1.
 */
package variables;

import components.sound.SN76489;
import components.sound.YM2413;
import components.video.TMS9918A;

import java.util.LinkedHashMap;
import java.util.Map;

import system.MasterSystem;

public final class MasterSystemVariables extends AbstractVariables {
    /**
     * There are eleven names. The array length sets how many register entries are built and the
     * count shown on the "VDP Registers" node, which reads "[11]".
     */
    private static final String[] VDP_REGISTER_NAMES = {"Mode Control No. 1", "Mode Control No. 2", "Name Table Base Address", "Color Table Base Address", "Pattern Generator Table Base Address", "Sprite Attribute Table Base Address", "Sprite Pattern Generator Table Base Address", "Overscan/Backdrop Color", "Background X Scroll", "Background Y Scroll", "Line counter"};

    protected MasterSystemVariables(MasterSystem system) {
        super(createVariables(system));
    }

    private static Map<String, Variable[]> createVariables(MasterSystem system) {
        final MasterSystem.State state = system.getState();

        // Insertion order fixes the group order: VDP, PSG, FM when present, then Master System.
        Map<String, Variable[]> variables = new LinkedHashMap<>();
        variables.put("VDP", createVDPVariables(state.getVDPstate()));
        variables.put("PSG", createPSGVariables(state.getPSGstate()));
        // Because FM is added only when hasFM() is true, the map holds either three or four
        // groups.
        if (system.hasFM())
            variables.put("FM", createFMVariables(state.getFMstate()));
        variables.put("Master System", createSystemVariables(state));
        return variables;
    }

    private static Variable[] createVDPVariables(final TMS9918A.State state) {
        final Variable[] registers = createVDPRegisterVariables(state);

        // The group has three entries. The last one carries the register children and shows only
        // their count as its value.
        return new Variable[] {
            new AbstractVariable("Scanline") {
                @Override
                public String getValue() {
                    return Integer.toString(state.getLine());
                }
            },
            new AbstractVariable("VDP Address") {
                @Override
                public String getValue() {
                    return String.format("$%04X", state.getRegAddress());
                }
            }, new AbstractVariable("VDP Registers") {
                @Override
                public String getValue() {
                    return "[" + VDP_REGISTER_NAMES.length + "]";
                }

                @Override
                public Variable[] getVariables() {
                    return registers;
                }
            }
        };
    }

    private static Variable[] createVDPRegisterVariables(final TMS9918A.State state) {
        final Variable[] registers = new Variable[VDP_REGISTER_NAMES.length];

        for (int i = 0; i < registers.length; i++)
            registers[i] = createVDPRegisterVariable(state, i);

        return registers;
    }

    private static Variable createVDPRegisterVariable(final TMS9918A.State state, final int index) {
        // Only registers 0 and 1 have bit names. Register 1's row has seven names, so its bit 7
        // gets no child.
        final String[][] bitNameTable = {
            {"Sync enable", "Extra height enable/TMS9918 mode select", "Mode 4 enable", "Shift sprites left 8 pixels", "Enable line interrupts", "Hide leftmost 8 pixels", "Horizontal scroll lock", "Vertical scroll lock"},
            {"Doubled (stretched) sprites", "Large (tiled) sprites", "Unused", "240-line mode/TMS9918 mode select", "224-line mode/TMS9918 mode select", "Enable frame interrupts", "Enable display"},
        };

        final Variable[] bitVariables;

        if (index < bitNameTable.length) {
            bitVariables = new Variable[bitNameTable[index].length];
            for (int i = 0; i < bitVariables.length; i++) {
                // Children are listed from the highest named bit down, so register 1's first child
                // is bit 6, "Enable display".
                final int bitIndex = bitVariables.length - 1 - i;
                bitVariables[i] = new AbstractVariable("Bit " + bitIndex + " - " + bitNameTable[index][bitIndex]) {
                    @Override
                    public String getValue() {
                        // Example: register 0 = $36 gives bit 5 as (0x36>>5)&1 = 1 and bit 3 as 0.
                        return Integer.toString((state.getReg(index) >> bitIndex) & 1);
                    }
                };
            }
        } else {
            // Registers 2 and above have no bit breakdown and return null children.
            bitVariables = null;
        }

        // Label example: index 8 becomes "[$08] - Background X Scroll".
        return new AbstractVariable(String.format("[$%02X] - %s", index, VDP_REGISTER_NAMES[index])) {
            @Override
            public String getValue() {
                return String.format("$%02X", state.getReg(index));
            }

            @Override
            public Variable[] getVariables() {
                return bitVariables;
            }
        };
    }

    private static Variable[] createPSGVariables(final SN76489.State psg) {
        // Even indices are volumes and odd ones are tones of channel index/2, except index 7,
        // which reads the noise register. Index 6 therefore reads volume 3.
        final Variable[] registers = new Variable[8];

        for (int i = 0; i < registers.length; i++) {
            final int index = i;
            registers[i] = new AbstractVariable(getPSGRegisterName(index)) {
                @Override
                public String getValue() {
                    // Volumes print in decimal and tones as at least four hex digits.
                    if (index == 7)
                        return String.format("$%02X", psg.getRegNoise());
                    else if ((index & 1) != 0)
                        return String.format("$%04X", psg.getRegTone(index / 2));
                    else
                        return Integer.toString(psg.getRegVolume(index / 2));
                }
            };
        }
        return registers;
    }

    private static String getPSGRegisterName(int index) {
        // Example: index 4 becomes "Square Wave Channel 3 Volume", and indices 6 and 7 name the
        // noise channel.
        if (index >= 6)
            return ((index & 1) != 0) ? "Noise Channel" : "Noise Channel Volume";
        else
            return "Square Wave Channel " + (index / 2 + 1) + (((index & 1) != 0) ? " Frequency" : " Volume");
    }

    private static Variable[] createFMVariables(final YM2413.State fm) {
        // The group has a fixed 64 FM register slots, labelled "[0]" to "[63]".
        final Variable[] registers = new Variable[64];

        for (int i = 0; i < registers.length; i++) {
            final int index = i;
            registers[i] = new AbstractVariable("[" + i + "]") {
                @Override
                public String getValue() {
                    return String.format("$%02X", fm.getReg(index));
                }
            };
        }
        return registers;
    }

    private static Variable[] createSystemVariables(final MasterSystem.State state) {
        // Each flag is read from the state when its getValue is called.
        return new Variable[] {
            new AbstractVariable("Enabled Slots") {
                @Override
                public String getValue() {
                    // Each slot name is appended with a trailing space, so BIOS plus cartridge
                    // gives "BIOS Cartridge ". With no slot enabled the value is an empty string.
                    String slots = "";
                    if (state.isBiosEnabled())
                        slots += "BIOS ";
                    if (state.isCardEnabled())
                        slots += "Card ";
                    if (state.isCartridgeEnabled())
                        slots += "Cartridge ";
                    return slots;
                }
            },
            new AbstractVariable("RAM") {
                @Override
                public String getValue() {
                    return toEnabledString(state.isRamEnabled());
                }
            },
            new AbstractVariable("IO") {
                @Override
                public String getValue() {
                    return toEnabledString(state.isIoEnabled());
                }
            },
            new AbstractVariable("PSG") {
                @Override
                public String getValue() {
                    return toEnabledString(state.isPsgEnabled());
                }
            },
            new AbstractVariable("FM") {
                @Override
                public String getValue() {
                    return toEnabledString(state.isFmEnabled());
                }
            }
        };
    }
}
