/*
 * Emulates a four-voice sound generator: three square-wave tone channels and one noise channel
 * driven by a 16-bit shift register. processInput decodes port writes into registers and reports
 * each write to listeners, after update has emitted one UPDATE event for each frame boundary
 * crossed. advanceChannels steps every channel's countdown by a cycle count and stores a
 * volume-scaled average level per channel, which getAmplitude returns and isChannelEnabled gates
 * per side. getState exposes the registers live, clone freezes them into a StateClone, and
 * setState writes them back.
 */
package components.sound;

import components.OutputListener;

import java.util.Arrays;
import java.util.LinkedList;

public class SN76489 {
    /**
     * SIGNATURE and REGISTER_WRITE share one value; all three event codes share the upper bits and
     * differ only in the low byte.
     */
    public static final int SIGNATURE = 0x220000;
    public static final int REGISTER_WRITE = 0x220000;
    public static final int STEREO_WRITE = 0x220001;
    public static final int UPDATE = 0x22007f;

    /**
     * Each row maps a 4-bit attenuation register value to an output scale; index 15 is 0, so the
     * highest attenuation is silent.
     */
    private static final int[][] VOLUME_LEVELS = {
        {2827, 2246, 1784, 1417, 1126, 894, 710, 564, 448, 356, 283, 225, 178, 142, 113, 0},
        {1784, 1784, 1784, 1520, 1246, 994, 808, 646, 514, 396, 318, 246, 192, 150, 120, 0}
    };

    /**
     * listenerList keeps order and rejects duplicates; the listener array is rebuilt after every
     * change and is what fireOutputAvailable iterates.
     */
    private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
    private OutputListener[] listener = new OutputListener[0];

    private final int[] volumeLevels;

    /**
     * Cycles per frame, by integer division: for example 60000 cycles per second at 60 frames
     * gives 1000.
     */
    private final int UPDATE_CYCLES;
    private final int CYCLES_PER_SECOND;
    private final int FRAMES_PER_SECOND;

    /**
     * regVolume covers channels 0-3, with the noise channel at index 3; regTone covers only the
     * three tone channels and holds 10-bit values kept at least 1.
     */
    private final int regVolume[] = new int[4];
    private final int regTone[] = new int[3];
    private int regNoise;
    private int regStereo = 0xFF;
    /**
     * Noise shift register, set to 0x8000 whenever a latch byte selects the noise register.
     */
    private int regLinearFeedbackShift;

    /* Wave Synthesis */
    private final int[] counter = new int[4];
    /**
     * counter counts down cycles to a channel's next output toggle, direction is its current 0 or
     * 1 level, and amplitude is the last averaged output.
     */
    private final int[] amplitude = new int[4];
    private final int[] direction = new int[4];
    /**
     * Current noise output bit, refreshed only when channel 3 toggles to direction 1, so it
     * changes at most once per two toggles.
     */
    private int randomNumber;

    /* Execution */
    private int latchedRegister;
    /**
     * Cycles left until the next frame UPDATE; latchedRegister holds the 3-bit register index from
     * the last latch byte.
     */
    private int timer;

    /**
     * @param cycles_per_second Config: Clock cycles per second.
     * @param frames_per_second Config: Framerate of video display.
     * @param volume_set Config: Selects the volume table, taken modulo
     *                      the number of available tables.
     */
    public SN76489(int cycles_per_second, int frames_per_second, int volume_set) {
        CYCLES_PER_SECOND = cycles_per_second;
        FRAMES_PER_SECOND = frames_per_second;
        // A frames_per_second of 0 throws ArithmeticException here.
        UPDATE_CYCLES = cycles_per_second / frames_per_second;
        volumeLevels = VOLUME_LEVELS[volume_set % VOLUME_LEVELS.length];
    }

    public int getCyclesPerSecond() {
        return CYCLES_PER_SECOND;
    }

    public int getFramesPerSecond() {
        return FRAMES_PER_SECOND;
    }

    /**
     * Bit 2 of regNoise picks white noise, where the parity of bits 0 and 3 is shifted in at bit
     * 15, or periodic noise, which rotates bit 0 into bit 15. From 0x8000 both give 0x4000 with
     * output 0; periodic noise repeats every 16 shifts.
     */
    private int calcNextLFSRNumber() {
        if ((regNoise & (1 << 2)) != 0) { // White noise
            /* keep bit 0 & 3 for SN76489 */
            int x = regLinearFeedbackShift & 0x9;
            /* parity of x */
            x ^= x >> 8;
            x ^= x >> 4;
            x ^= x >> 2;
            x = (x ^ (x >> 1)) & 1;
            regLinearFeedbackShift = x << 15 | (regLinearFeedbackShift >> 1);
        } else { // Periodic noise
            regLinearFeedbackShift = (regLinearFeedbackShift & 1) << 15| (regLinearFeedbackShift >> 1);
        }

        return regLinearFeedbackShift & 1;
    }

    /**
     * The noise channel is one step quieter than its register, capped at 15: a register value of
     * 14 gives 15, which is silent.
     */
    private int getVolume(int channel) {
        if (channel == 3) {
            return Math.min(15, regVolume[channel] + 1);
        }
        return regVolume[channel];
    }

    /**
     * Returns the cycles between output toggles: 16 times the tone value, so 0x100 gives 4096. For
     * noise, bits 0-1 pick a fixed rate or, at 3, tone channel 2's rate.
     */
    private int getCyclesPerSample(int channel) {
        if (channel == 3) {
            switch (regNoise & 0x3) {
            case 0: return 256;
            case 1: return 512;
            case 2: return 1024;
            case 3: return getCyclesPerSample(2); // noise follows tone channel 2
            default: break;
            }
        }
        return 16 * regTone[channel];
    }

    /**
     * Port 6 sets the stereo mask. Any other port takes a byte with bit 7 set as a latch, whose
     * bits 4-6 choose the register, and other bytes as data for the latched register. The event
     * payload packs the latch flag into bit 7, the value into bits 8 and up, and the register into
     * bits 0-2. For example, latch byte 0x9F selects register 1 (channel 0 volume) with value 0xF
     * and sends 0xF81.
     */
    public void processInput(int port, int data, int cycles) {
        update(cycles);

        // Reports cycles elapsed in the current frame: with 1000 cycles per frame and 300 left on
        // timer, it sends 700.
        fireOutputAvailable(UPDATE, UPDATE_CYCLES - timer);
        // The cycles count from the start of the CPU's slice, which the system's next update()
        // covers whole, so they are added back here after update() took them off.
        timer += cycles;

        if (port == 6) {
            regStereo = data;
            fireOutputAvailable(STEREO_WRITE, data);
        } else if ((data & 0x80) != 0) {
            latchedRegister = ((data & 0x70) >> 4);
            fireOutputAvailable(
                REGISTER_WRITE,
                ((data & 0x80) | ((((data & 0x80) == 0) && ((latchedRegister & 0x01) == 0) && (latchedRegister >> 1) != 3) ? (data & 0x3f) : (data & 0xf)) << 8 | latchedRegister)
            );
            // Bit 0 of the register index selects attenuation; bits 1-2 select the channel.
            if ((latchedRegister & 0x01) != 0) {
                regVolume[latchedRegister >> 1] = data & 0xf;
            } else if ((latchedRegister >> 1) == 3) {
                regNoise = data & 0xf;
                regLinearFeedbackShift = 0x8000;
            } else {
                // Replaces the low 4 bits and keeps the high 6. The floor of 1 keeps
                // getCyclesPerSample above 0, which advanceChannel's loop needs to end.
                regTone[latchedRegister >> 1] = Math.max(1, ((regTone[latchedRegister >> 1] & 0x3f0) | (data & 0x00f)));
            }
        } else {
            fireOutputAvailable(
                REGISTER_WRITE,
                ((data & 0x80) | (((data & 0x80) == 0) && ((latchedRegister & 0x01) == 0) && (latchedRegister >> 1) != 3 ? (data & 0x3f) : (data & 0xf)) << 8 | latchedRegister)
            );
            if ((latchedRegister & 0x01) != 0) {
                regVolume[latchedRegister >> 1] = data & 0xf;
            } else if ((latchedRegister >> 1) == 3) {
                // Unlike a latch write, a data write to the noise register leaves the shift
                // register as it is.
                regNoise = data & 0xf;
            } else {
                // Data bits 0-5 become tone bits 4-9: data 0x3F with low nibble 0x5 gives 0x3F5.
                regTone[latchedRegister >> 1] = Math.max(1, (((data & 0x3f) << 4) | (regTone[latchedRegister >> 1] & 0x00f)));
            }
        }
    }

    public boolean isChannelEnabled(boolean right, int channel) {
        // Bits 0-3 of regStereo enable channels 0-3 on the right and bits 4-7 enable them on the
        // left. The initial 0xFF enables all channels on both sides.
        if ((regStereo & (1 << (right ? channel : 4 + channel))) != 0) {
            return true;
        }
        return false;
    }

    public int getAmplitude(int channel) {
        return amplitude[channel];
    }

    /**
     * Returning on zero or negative cycles also prevents a division by zero in advanceChannel.
     */
    public void advanceChannels(int cycles) {
        if (cycles <= 0) {
            return;
        }
        for (int channel = 0; channel < counter.length; channel++) {
            advanceChannel(channel, cycles);
        }
    }

    /**
     * Averages the channel's 0/1 level over the interval and scales it by the volume table. With
     * direction 1, counter 10, 30 cycles and cps 16: sum starts at 10, adds 0 and then 16 over two
     * toggles, and then subtracts the 12 cycles that run past the interval. That gives 14, so
     * amplitude is 14/30 of the table value. If no toggle falls inside the interval, sum comes to
     * level times cycles.
     */
    private void advanceChannel(int channel, int cycles) {
        int c = counter[channel];
        counter[channel] -= cycles;
        int cps = getCyclesPerSample(channel);
        int sum = (channel == 3) ? randomNumber * c : direction[channel] * c;
        while (counter[channel] <= 0) {
            direction[channel] ^= 1;

            if (channel == 3) {
                if (direction[channel] == 1) {
                    randomNumber = calcNextLFSRNumber();
                }
                sum += randomNumber * cps;
            } else {
                sum += direction[channel] * cps;
            }
            counter[channel] += cps;
        }
        sum -= ((channel == 3) ? randomNumber : direction[channel]) * counter[channel];
        amplitude[channel] = (int) ((float) sum / (float) cycles * (float) volumeLevels[getVolume(channel)]);
    }

    /**
     * Sets every channel to full attenuation, every tone to 1 and noise to 0; stereo, shift
     * register, latch and timer keep their values.
     */
    public void reset() {
        Arrays.fill(regVolume, 0xF);
        Arrays.fill(regTone, 0x1);
        regNoise = 0;
    }

    /**
     * Emits UPDATE with -1 for each frame boundary crossed. With 1000 cycles per frame, timer 200
     * and 2500 cycles, it emits three events and ends with timer at 700.
     */
    public void update(int cycles) {
        timer -= cycles;
        while (timer <= 0) {
            timer += UPDATE_CYCLES;
            fireOutputAvailable(UPDATE, -1);
        }
    }

    /**
     * Writes a register directly, with no latch change, no event and no shift-register reset.
     * track uses the latch encoding, and a tone takes the full 10 bits with a minimum of 1.
     */
    public void setReg(int track, int value) {
        if ((track & 1) != 0) { // Volume / Attenuation
            regVolume[track >> 1] = value & 0xf;
        } else if ((track >> 1) == 3) { // Noise
            regNoise = value & 0xf;
        } else { // Tone
            regTone[track >> 1] = Math.max(1, value & 0x3ff);
        }
    }

    protected void fireOutputAvailable(int signature, int data) {
        for (OutputListener eachListener : listener) {
            eachListener.outputAvailable(signature, data, 0);
        }
    }

    /**
     * New listeners go first, so they are notified before older ones; a listener already present
     * is ignored.
     */
    public void addOutputListener(OutputListener listener) {
        if (!listenerList.contains(listener)) {
            listenerList.addFirst(listener);
            this.listener = listenerList.toArray(new OutputListener[listenerList.size()]);
        }
    }

    public void removeOutputListener(OutputListener listener) {
        if (listenerList.remove(listener)) {
            this.listener = listenerList.toArray(new OutputListener[listenerList.size()]);
        }
    }

    /**
     * Covers the registers, latch and timer only; counters, levels, amplitudes and the noise bit
     * are not part of it.
     */
    public static interface State {
        public State clone();

        public int getRegVolume(int channel);
        public int getRegTone(int channel);
        public int getRegNoise();
        public int getRegStereo();
        public int getRegLinearFeedbackShift();
        public int getLatchedRegister();
        public int getTimer();
    }

    /**
     * The returned view reads the live fields, so its values change as the emulation runs; clone
     * takes a fixed copy.
     */
    public State getState() {
        return new State() {
            @Override
            public State clone() {
                return new StateClone(this);
            }

            @Override
            public int getRegVolume(int channel) {
                return regVolume[channel];
            }

            @Override
            public int getRegTone(int channel) {
                return regTone[channel];
            }

            @Override
            public int getRegNoise() {
                return regNoise;
            }

            @Override
            public int getRegStereo() {
                return regStereo;
            }

            @Override
            public int getRegLinearFeedbackShift() {
                return regLinearFeedbackShift;
            }

            @Override
            public int getLatchedRegister() {
                return latchedRegister;
            }

            @Override
            public int getTimer() {
                return timer;
            }
        };
    }

    private static class StateClone implements State {
        private final int regVolume[] = new int[4];
        private final int regTone[] = new int[3];
        private final int regNoise;
        private final int regStereo;
        private final int regLinearFeedbackShift;
        private final int latchedRegister;
        private final int timer;

        public StateClone(State state) {
            for (int i = 0; i < regVolume.length; i++) {
                regVolume[i] = state.getRegVolume(i);
            }
            for (int i = 0; i < regTone.length; i++) {
                regTone[i] = state.getRegTone(i);
            }
            this.regNoise = state.getRegNoise();
            this.regStereo = state.getRegStereo();
            this.regLinearFeedbackShift = state.getRegLinearFeedbackShift();
            this.latchedRegister = state.getLatchedRegister();
            this.timer = state.getTimer();
        }

        @Override
        public State clone() {
            return new StateClone(this);
        }

        @Override
        public int getRegVolume(int channel) {
            return regVolume[channel];
        }

        @Override
        public int getRegTone(int channel) {
            return regTone[channel];
        }

        @Override
        public int getRegNoise() {
            return regNoise;
        }

        @Override
        public int getRegStereo() {
            return regStereo;
        }

        @Override
        public int getRegLinearFeedbackShift() {
            return regLinearFeedbackShift;
        }

        @Override
        public int getLatchedRegister() {
            return latchedRegister;
        }

        @Override
        public int getTimer() {
            return timer;
        }
    }

    /**
     * Restores registers, latch and timer without notifying listeners; wave synthesis state keeps
     * its current values.
     */
    public void setState(State state) {
        for (int i = 0; i < regVolume.length; i++) {
            regVolume[i] = state.getRegVolume(i);
        }
        for (int i = 0; i < regTone.length; i++) {
            regTone[i] = state.getRegTone(i);
        }
        this.regNoise = state.getRegNoise();
        this.regStereo = state.getRegStereo();
        this.regLinearFeedbackShift = state.getRegLinearFeedbackShift();
        this.latchedRegister = state.getLatchedRegister();
        this.timer = state.getTimer();
    }
}
