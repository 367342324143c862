/*
 * Builds the variable tree for an MSX in three groups: the video chip, the square-wave sound chip
 * and the FM sound chip. createVariables reads the state once and passes each chip's state object
 * to its builder. Every leaf is an anonymous AbstractVariable that reads that object whenever
 * getValue is called, so one tree serves repeated reads. Register values print as hex.
 */
package variables;

import components.sound.SN76489;
import components.sound.YM2413;
import components.video.TMS9918A;

import java.util.LinkedHashMap;
import java.util.Map;

import system.MSX;

public final class MSXVariables extends AbstractVariables {
    /**
     * The array length sets how many register entries are built. It is also the count shown on the
     * "VDP Registers" node, which reads "[8]".
     */
    private static final String[] VDP_REGISTER_NAMES = {"Mode Control No. 1", "Mode Control No. 2", "Name Table Base Address", "Color Table Base Address", "Pattern Generator Table Base Address", "Sprite Attribute Table Base Address", "Sprite Pattern Generator Table Base Address", "Overscan/Backdrop Color"};

    protected MSXVariables(MSX msx) {
        super(createVariables(msx));
    }

    private static Map<String, Variable[]> createVariables(MSX msx) {
        final MSX.State state = msx.getState();

        Map<String, Variable[]> variables = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so the groups come out as VDP, PSG, YM2413.
        variables.put("VDP", createVDPVariables(state.getVDPstate()));
        variables.put("PSG", createPSGVariables(state.getPSGSNstate()));
        variables.put("YM2413", createFMVariables(state.getFMstate()));
        return variables;
    }

    private static Variable[] createVDPVariables(final TMS9918A.State vdp) {
        final Variable[] registers = createVDPRegisterVariables(vdp);

        // The VDP group has three entries. The third has no register value of its own; it only
        // groups the per-register children built above.
        return new Variable[] {
            new AbstractVariable("Scanline") {
                @Override
                public String getValue() {
                    return Integer.toString(vdp.getLine());
                }
            },
            new AbstractVariable("VDP Address") {
                @Override
                public String getValue() {
                    return String.format("$%04X", vdp.getRegAddress());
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

    private static Variable createVDPRegisterVariable(final TMS9918A.State vdp, final int index) {
        // Bit names are listed per register. Any register whose index is not below this table's
        // length gets null children.
        final String[][] bitNameTable = {
        };

        final Variable[] bitVariables;

        if (index < bitNameTable.length) {
            bitVariables = new Variable[bitNameTable[index].length];
            for (int i = 0; i < bitVariables.length; i++) {
                final int bitIndex = i;
                bitVariables[i] = new AbstractVariable(bitNameTable[index][bitIndex]) {
                    @Override
                    public String getValue() {
                        return toEnabledString((vdp.getReg(index) & (1 << bitIndex)) != 0);
                    }
                };
            }
        } else {
            bitVariables = null;
        }

        // Label example: index 2 becomes "[$02] - Name Table Base Address".
        return new AbstractVariable(String.format("[$%02X] - %s", index, VDP_REGISTER_NAMES[index])) {
            @Override
            public String getValue() {
                return String.format("$%02X", vdp.getReg(index));
            }

            @Override
            public Variable[] getVariables() {
                return bitVariables;
            }
        };
    }

    private static Variable[] createPSGVariables(final SN76489.State psg) {
        // There are eight entries. Even indices are volumes and odd ones are tones, each for
        // channel index/2, except index 7, which reads the noise register. Index 6 therefore reads
        // volume 3.
        final Variable[] registers = new Variable[8];

        for (int i = 0; i < registers.length; i++) {
            final int index = i;
            registers[i] = new AbstractVariable(getPSGRegisterName(index)) {
                @Override
                public String getValue() {
                    // Tones print with at least four hex digits and volumes with at least two.
                    if (index == 7)
                        return String.format("$%02X", psg.getRegNoise());
                    else if ((index & 1) != 0)
                        return String.format("$%04X", psg.getRegTone(index / 2));
                    else
                        return String.format("$%02X", psg.getRegVolume(index / 2));
                }
            };
        }
        return registers;
    }

    private static String getPSGRegisterName(int index) {
        // Example: index 3 becomes "Square Wave Channel 2 Frequency", index 6 "Noise Channel
        // Volume" and index 7 "Noise Channel".
        if (index >= 6)
            return ((index & 1) != 0) ? "Noise Channel" : "Noise Channel Volume";
        else
            return "Square Wave Channel " + (index / 2 + 1) + (((index & 1) != 0) ? " Frequency" : " Volume");
    }

    private static Variable[] createFMVariables(final YM2413.State fm) {
        // The group has a fixed 64 slots, labelled by decimal index from "[0]" to "[63]", each
        // read through fm.getReg on every call.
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
}
