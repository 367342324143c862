package components.sound;

import components.OutputListener;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * YM2413 (OPLL): nine two-operator FM channels, or six channels and five rhythm instruments.
 * Register map:
 * <ul>
 *   <li>00-07: user instrument (modulator/carrier flags, KSL/TL, KSL/waveforms/feedback, AR/DR, SL/RR)</li>
 *   <li>0E: bit 5 rhythm mode, bits 4-0 key of bass drum, snare drum, tom-tom, top cymbal, hi-hat</li>
 *   <li>10-18: low 8 bits of the channel F-numbers</li>
 *   <li>20-28: bit 5 sustain, bit 4 key, bits 3-1 block, bit 0 F-number bit 8</li>
 *   <li>30-38: instrument (high nibble) and volume (low nibble); in rhythm mode 36-38 hold the
 *   rhythm volumes</li>
 * </ul>
 * One sample is produced per 72 clock cycles. Attenuations are kept in steps of 0.375 dB.
 */
public class YM2413 {
	/** Signature of a register write output: data is the register | the new value << 6 */
	public static final int REGISTER_WRITE = 0x330000;
	public static final int UPDATE = 0x33007f;

	/** The built-in instruments 1-15, then bass drum, hi-hat/snare drum and tom-tom/top cymbal */
	private static final int[][] PATCHES = {
		{ 0x71, 0x61, 0x1e, 0x17, 0xd0, 0x78, 0x00, 0x17 }, // violin
		{ 0x13, 0x41, 0x1a, 0x0d, 0xd8, 0xf7, 0x23, 0x13 }, // guitar
		{ 0x13, 0x01, 0x99, 0x00, 0xf2, 0xc4, 0x21, 0x23 }, // piano
		{ 0x11, 0x61, 0x0e, 0x07, 0x8d, 0x64, 0x70, 0x27 }, // flute
		{ 0x32, 0x21, 0x1e, 0x06, 0xe1, 0x76, 0x01, 0x28 }, // clarinet
		{ 0x31, 0x22, 0x16, 0x05, 0xe0, 0x71, 0x00, 0x18 }, // oboe
		{ 0x21, 0x61, 0x1d, 0x07, 0x82, 0x81, 0x11, 0x07 }, // trumpet
		{ 0x33, 0x21, 0x2d, 0x13, 0xb0, 0x70, 0x00, 0x07 }, // organ
		{ 0x61, 0x61, 0x1b, 0x06, 0x64, 0x65, 0x10, 0x17 }, // horn
		{ 0x41, 0x61, 0x0b, 0x18, 0x85, 0xf0, 0x81, 0x07 }, // synthesizer
		{ 0x33, 0x01, 0x83, 0x11, 0xea, 0xef, 0x10, 0x04 }, // harpsichord
		{ 0x17, 0xc1, 0x24, 0x07, 0xf8, 0xf8, 0x22, 0x12 }, // vibraphone
		{ 0x61, 0x50, 0x0c, 0x05, 0xd2, 0xf5, 0x40, 0x42 }, // synthesizer bass
		{ 0x01, 0x01, 0x55, 0x03, 0xe9, 0x90, 0x03, 0x02 }, // acoustic bass
		{ 0x41, 0x41, 0x89, 0x03, 0xf1, 0xe4, 0xc0, 0x13 }, // electric guitar
		{ 0x01, 0x01, 0x18, 0x0f, 0xdf, 0xf8, 0x6a, 0x6d }, // bass drum
		{ 0x01, 0x01, 0x00, 0x00, 0xc8, 0xd8, 0xa7, 0x68 }, // hi-hat (modulator), snare drum (carrier)
		{ 0x05, 0x01, 0x00, 0x00, 0xf8, 0xaa, 0x59, 0x55 }, // tom-tom (modulator), top cymbal (carrier)
	};

	/** Frequency multipliers times 2 (0 means 1/2) */
	private static final int[] MULTIPLIERS = { 1, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 20, 24, 24, 30, 30 };
	/** Key scale levels in steps of 0.75 dB, by the upper 4 bits of the F-number, for block 7 */
	private static final int[] KSL_LEVELS = { 0, 32, 40, 45, 48, 51, 53, 55, 56, 58, 59, 60, 61, 62, 63, 64 };
	/** Envelope increments over 8 steps, by the low 2 bits of the rate */
	private static final int[][] EG_STEPS = {
		{ 0, 1, 0, 1, 0, 1, 0, 1 },
		{ 0, 1, 0, 1, 1, 1, 0, 1 },
		{ 0, 1, 1, 1, 0, 1, 1, 1 },
		{ 0, 1, 1, 1, 1, 1, 1, 1 },
	};
	/** Vibrato over 8 steps, in halves of the upper 3 bits of the F-number */
	private static final int[] VIBRATO = { 0, 1, 2, 1, 0, -1, -2, -1 };

	/** Full-circle sine, 1024 entries */
	private static final float[] SINE = new float[1024];
	/** Linear level of an attenuation: 2^(-att / 16), 16 steps being 6 dB */
	private static final float[] LEVELS = new float[512];
	static {
		// The half-step offset keeps every entry non-zero and makes the second half the exact
		// negative of the first.
		for (int i = 0; i < SINE.length; i++) SINE[i] = (float)Math.sin((i + 0.5) * Math.PI / 512);
		for (int i = 0; i < LEVELS.length; i++) LEVELS[i] = (float)Math.pow(2, -i / 16.0);
	}

	/**
	 * 127 steps is about 47.6 dB; an envelope reaching it from DECAY on is switched off.
	 */
	private static final int EG_MAX = 127;
	private static final int OFF = 0, DAMP = 1, ATTACK = 2, DECAY = 3, SUSTAIN = 4, RELEASE = 5;

	/** Output amplitude of a melodic channel at full level; rhythm instruments play twice as loud */
	private static final float AMPLITUDE = 1024;

	/** The number of clock cycles in one frame */
	private final int UPDATE_CYCLES;

	private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
	private OutputListener[] listeners = {};

	private final int[] regs = new int[64];
	private int address;
	private int timer;

	/* Operators: 2 * channel is the modulator, 2 * channel + 1 the carrier */
	private final boolean[] key = new boolean[18];
	private final int[] egState = new int[18];
	private final int[] attenuation = new int[18];
	private final int[] phase = new int[18];
	private final float[] output = new float[18];
	private final float[] previousOutput = new float[18];

	private int egCounter;
	private int amCounter;
	private int vibratoCounter;
	private int noise = 1;

	public YM2413(final int cyclesPerSecond, final int framesPerSecond) {
		this.UPDATE_CYCLES = cyclesPerSecond / framesPerSecond;
		reset();
	}

	public void processInput(final int port, final int value, final int cycles) {
		// As in SN76489, elapsed frames fire first, then the offset of this write within the frame,
		// so the output is brought up to date before the write takes effect.
		update(cycles);
		fireOutputAvailable(UPDATE, UPDATE_CYCLES - timer);
		timer += cycles;

		if (port == 0) {
			address = value & 0xff;
		} else if (address < 0x40) {
			// Fired before the write, so listeners read the old value from the live State.
			fireOutputAvailable(REGISTER_WRITE, address | (value & 0xff) << 6);
			writeReg(address, value);
		}
	}

	/**
	 * Writes a register directly, without firing events.
	 */
	public void writeReg(final int reg, final int value) {
		regs[reg & 0x3f] = value & 0xff;
		// Only the rhythm register and 0x20-0x28 carry key bits, so only writes to them
		// re-evaluate the keys.
		if ((reg & 0x3f) == 0x0e || ((reg & 0x30) == 0x20 && (reg & 0x0f) < 9)) updateKeys();
	}

	/**
	 * Clears all registers and silences all operators.
	 */
	public void reset() {
		Arrays.fill(regs, 0);
		address = 0;
		Arrays.fill(key, false);
		Arrays.fill(egState, OFF);
		Arrays.fill(attenuation, EG_MAX);
		Arrays.fill(phase, 0);
		Arrays.fill(output, 0);
		Arrays.fill(previousOutput, 0);
		egCounter = amCounter = vibratoCounter = 0;
		// The noise register must not start at 0, since shifting and tapping 0 gives 0 forever.
		noise = 1;
	}

	public void update(final int cycles) {
		timer -= cycles;

		while (timer <= 0) {
			timer += UPDATE_CYCLES;
			fireOutputAvailable(UPDATE, -1);
		}
	}

	private boolean isRhythmMode() {
		return (regs[0x0e] & 0x20) != 0;
	}

	private void updateKeys() {
		final boolean rhythm = isRhythmMode();
		final int r = rhythm ? regs[0x0e] : 0;
		for (int ch = 0; ch < 9; ch++) {
			final boolean on = (regs[0x20 + ch] & 0x10) != 0;
			boolean modulatorOn = on, carrierOn = on;
			// A rhythm key bit is ORed with the channel's own key: bass drum keys both operators
			// of channel 6, hi-hat and snare drum those of channel 7, tom-tom and top cymbal those
			// of channel 8.
			if (ch == 6) {
				modulatorOn |= (r & 0x10) != 0;
				carrierOn |= (r & 0x10) != 0;
			} else if (ch == 7) {
				modulatorOn |= (r & 0x01) != 0;
				carrierOn |= (r & 0x08) != 0;
			} else if (ch == 8) {
				modulatorOn |= (r & 0x04) != 0;
				carrierOn |= (r & 0x02) != 0;
			}
			setKey(2 * ch, modulatorOn);
			setKey(2 * ch + 1, carrierOn);
		}
	}

	private void setKey(final int op, final boolean on) {
		// Only a key-on edge restarts the envelope; writing a held key again changes nothing.
		if (on && !key[op]) {
			// The current sound is damped quickly before the attack starts.
			egState[op] = DAMP;
		} else if (!on && key[op] && egState[op] != OFF) {
			egState[op] = RELEASE;
		}
		key[op] = on;
	}

	/** Returns the 8 instrument bytes of a channel; the user instrument is registers 0-7 */
	private int[] getPatch(final int ch) {
		if (ch >= 6 && isRhythmMode()) return PATCHES[15 + ch - 6];
		final int instrument = regs[0x30 + ch] >> 4;
		// Instrument 0 returns the register array itself, so writes to registers 0-7 take effect
		// on the next sample.
		return instrument == 0 ? regs : PATCHES[instrument - 1];
	}

	private int getFnum(final int ch) {
		return regs[0x10 + ch] | (regs[0x20 + ch] & 1) << 8;
	}

	private int getBlock(final int ch) {
		return (regs[0x20 + ch] >> 1) & 7;
	}

	/** Returns the increment of the envelope for this sample at the given rate (0-63) */
	private int getEnvelopeIncrement(final int rate) {
		if (rate < 4) return 0;
		final int shift = rate >> 2;
		if (shift < 13) {
			final int s = 13 - shift;
			// Below shift 13 the envelope steps only every 2^(13 - shift) samples: rate 20 (shift
			// 5) steps every 256th sample.
			if ((egCounter & ((1 << s) - 1)) != 0) return 0;
			return EG_STEPS[rate & 3][(egCounter >> s) & 7];
		}
		// From shift 13 it steps every sample, the increment doubling per shift above 12: rate 60
		// adds up to 8.
		return EG_STEPS[rate & 3][egCounter & 7] << (shift - 12);
	}

	private static int getRate(final int rate, final int keyScale) {
		// Rate 0 holds the envelope still; rate 15 with key scale 5 gives 65, capped to 63.
		return rate == 0 ? 0 : Math.min(63, rate * 4 + keyScale);
	}

	/** Advances the envelope and the phase of one operator by one sample */
	private void clockOperator(final int op, final int[] patch) {
		final int ch = op >> 1;
		final int part = op & 1;
		final int flags = patch[part];
		final int fnum = getFnum(ch);
		final int block = getBlock(ch);
		final int keyCode = block << 1 | fnum >> 8;
		// With the key scale rate flag the key code adds 0-15 to the rate, otherwise only 0-3.
		final int keyScale = (flags & 0x10) != 0 ? keyCode : keyCode >> 2;
		final int releaseRate = patch[6 + part] & 0x0f;

		int att = attenuation[op];
		switch (egState[op]) {
			case DAMP:
				att += getEnvelopeIncrement(getRate(12, keyScale));
				if (att >= EG_MAX) {
					att = EG_MAX;
					egState[op] = ATTACK;
					phase[op] = 0;
				}
				break;
			case ATTACK:
				final int ar = getRate(patch[4 + part] >> 4, keyScale);
				if (ar >= 60) {
					att = 0;
				} else {
					final int inc = getEnvelopeIncrement(ar);
					// ~att is -(att + 1), so each step removes about inc/4 of the remaining
					// attenuation: 127 with inc 1 drops to 95, and 1 reaches 0.
					if (inc != 0) att = Math.max(0, att + ((~att * inc) >> 2));
				}
				if (att == 0) egState[op] = DECAY;
				break;
			case DECAY:
				att += getEnvelopeIncrement(getRate(patch[4 + part] & 0x0f, keyScale));
				// The sustain level nibble is in 3 dB steps of 8 units each: level 5 ends the
				// decay at 40.
				if (att >= (patch[6 + part] >> 4) << 3) egState[op] = SUSTAIN;
				break;
			case SUSTAIN:
				// Percussive instruments keep decaying while the key is held.
				if ((flags & 0x20) == 0) att += getEnvelopeIncrement(getRate(releaseRate, keyScale));
				break;
			case RELEASE:
				// Rate 5 with the channel's sustain bit set, else the patch's release rate for
				// sustained patches and 7 for percussive ones.
				final int rate = (regs[0x20 + ch] & 0x20) != 0 ? 5 : (flags & 0x20) != 0 ? releaseRate : 7;
				att += getEnvelopeIncrement(getRate(rate, keyScale));
				break;
			default:
				break;
		}
		// DAMP and ATTACK are excluded: DAMP passes into ATTACK at EG_MAX instead of switching
		// off.
		if (att >= EG_MAX && egState[op] >= DECAY) {
			att = EG_MAX;
			egState[op] = OFF;
		}
		attenuation[op] = att;

		int f = fnum << 1;
		if ((flags & 0x40) != 0) {
			final int v = VIBRATO[(vibratoCounter >> 10) & 7];
			// Vibrato moves the F-number by its top 3 bits times |v|, halved: 0x1C0 at v = 2 moves
			// by 7. Each step lasts 1024 samples.
			final int d = ((fnum >> 6) * Math.abs(v)) >> 1;
			f += v < 0 ? -d : d;
		}
		// The phase has 19 bits, the sine index its top 10. F-number 256, multiplier 1 and block 4
		// add 256 * 2 * 2 * 16 / 8 = 2048, one cycle per 256 samples.
		phase[op] = (phase[op] + (((f * MULTIPLIERS[flags & 0x0f]) << block) >> 3)) & 0x7ffff;
	}

	/** Returns the level of an operator, given its total level in steps of 0.375 dB */
	private float getLevel(final int op, final int[] patch, final int totalLevel) {
		final int ch = op >> 1;
		final int part = op & 1;
		final int ksl = (part == 0 ? patch[2] : patch[3]) >> 6;
		int att = attenuation[op] + totalLevel;
		if (ksl != 0) {
			// k drops 8 per block below 7 and adds nothing when negative; KSL 3 adds 2k units, KSL
			// 2 k, KSL 1 k/2.
			final int k = KSL_LEVELS[getFnum(ch) >> 5] - 8 * (7 - getBlock(ch));
			if (k > 0) att += (k << 1) >> (3 - ksl);
		}
		if ((patch[part] & 0x80) != 0) {
			// Tremolo: a triangle of 0-13 steps (4.875 dB)
			final int step = amCounter >> 9;
			att += step < 13 ? step : 26 - step;
		}
		return LEVELS[Math.min(LEVELS.length - 1, att)];
	}

	private float getWave(final int op, final int[] patch, final int index) {
		// The rectify flag is bit 3 of patch byte 3 for the modulator, bit 4 for the carrier; a
		// rectified wave is silent in its second half.
		final boolean rectified = ((patch[3] >> (3 + (op & 1))) & 1) != 0;
		if (rectified && (index & 0x200) != 0) return 0;
		return SINE[index & 0x3ff];
	}

	/** Computes an operator's output for a phase index and keeps the previous output */
	private float computeOperator(final int op, final int[] patch, final int index, final int totalLevel) {
		previousOutput[op] = output[op];
		output[op] = egState[op] == OFF ? 0 : getWave(op, patch, index) * getLevel(op, patch, totalLevel);
		return output[op];
	}

	/** Computes a two-operator channel and returns the carrier output (-1..1) */
	private float computeChannel(final int ch, final int[] patch, final int volume) {
		final int mod = 2 * ch, car = mod + 1;
		final int feedback = patch[3] & 7;
		int index = phase[mod] >> 9;
		// The sum of the last two outputs modulates the modulator's own phase; at feedback 7 the
		// full range is 2 cycles.
		if (feedback != 0) index += (int)((output[mod] + previousOutput[mod]) * (1 << (feedback + 3)));
		// The 6-bit total level is in 0.75 dB steps, doubled to 0.375 dB units; the 4-bit volume
		// below is in 3 dB steps.
		final float m = computeOperator(mod, patch, index, (patch[2] & 0x3f) << 1);
		// The modulator's full range is 4 cycles of the carrier.
		return computeOperator(car, patch, (phase[car] >> 9) + (int)(m * 4096), volume << 3);
	}

	/**
	 * Adds the output of the 9 melodic channels (slots 0-8) and the 5 rhythm instruments (slots
	 * 9-13: bass drum, hi-hat, snare drum, tom-tom, top cymbal) to the arrays in channels, for the
	 * given number of samples. The slot of a channel that stays silent is set to null.
	 */
	public void generateChannels(final float[][] channels, final int samples) {
		final boolean[] audible = new boolean[14];
		final int[][] patches = new int[9][];
		final float[] out = new float[5];
		for (int i = 0; i < samples; i++) {
			final boolean rhythm = isRhythmMode();
			for (int ch = 0; ch < 9; ch++) {
				// All nine channels are clocked every sample, also in rhythm mode, so all phases
				// keep running.
				patches[ch] = getPatch(ch);
				clockOperator(2 * ch, patches[ch]);
				clockOperator(2 * ch + 1, patches[ch]);
			}
			final int channelCount = rhythm ? 6 : 9;
			for (int ch = 0; ch < channelCount; ch++) {
				final float sample = computeChannel(ch, patches[ch], regs[0x30 + ch] & 0x0f);
				// Audibility follows the carrier's envelope, not the sample value, and counts even
				// when the slot's array is null.
				if (egState[2 * ch + 1] != OFF) {
					audible[ch] = true;
					if (channels[ch] != null) channels[ch][i] += sample * AMPLITUDE;
				}
			}
			if (rhythm) {
				out[0] = computeChannel(6, patches[6], regs[0x36] & 0x0f);

				final int hh = phase[14] >> 9, tc = phase[17] >> 9;
				final int n = noise & 1;
				final int res1 = (((hh >> 2) ^ (hh >> 7)) | (hh >> 3)) & 1;
				final int res2 = ((tc >> 3) ^ (tc >> 5)) & 1;
				final boolean high = (res1 | res2) != 0;
				final int hhIndex = high ? (n != 0 ? 0x2d0 : 0x234) : (n != 0 ? 0x34 : 0xd0);
				out[1] = computeOperator(14, patches[7], hhIndex, (regs[0x37] >> 4) << 3);
				final int bit8 = (hh >> 8) & 1;
				out[2] = computeOperator(15, patches[7], (bit8 << 9) | (bit8 ^ n) << 8, (regs[0x37] & 0x0f) << 3);
				out[3] = computeOperator(16, patches[8], phase[16] >> 9, (regs[0x38] >> 4) << 3);
				out[4] = computeOperator(17, patches[8], high ? 0x300 : 0x100, (regs[0x38] & 0x0f) << 3);
				for (int r = 0; r < 5; r++) {
					// Rhythm slot r is operator 13 + r: the bass drum carrier, then hi-hat, snare
					// drum, tom-tom and top cymbal.
					if (egState[13 + r] != OFF) {
						audible[9 + r] = true;
						if (channels[9 + r] != null) channels[9 + r][i] += out[r] * 2 * AMPLITUDE;
					}
				}
			}

			egCounter++;
			amCounter = (amCounter + 1) % (26 << 9);
			vibratoCounter++;
			// The tap pattern keeps the register within 23 bits and never turns a non-zero value
			// into 0.
			if ((noise & 1) != 0) noise ^= 0x800302;
			noise >>= 1;
		}
		for (int i = 0; i < audible.length; i++) {
			// So channels needs at least 14 slots, and a caller must check each slot for null
			// afterwards.
			if (!audible[i]) channels[i] = null;
		}
	}

	protected void fireOutputAvailable(final int signature, final int data) {
		for (OutputListener listener : listeners) {
			listener.outputAvailable(signature, data, 0);
		}
	}

	public void addOutputListener(final OutputListener listener) {
		if (!listenerList.contains(listener)) {
			listenerList.addFirst(listener);
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	public void removeOutputListener(final OutputListener listener) {
		if (listenerList.remove(listener)) {
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	// State management ------------------------------------------------------------------------------------------------
	public interface State {
		public State clone();

		/** Returns the value last written to a register (0-63) */
		public int getReg(int reg);
	}

	private static class StateClone implements State {
		private final int[] regs = new int[64];

		public StateClone(final State state) {
			for (int i = 0; i < regs.length; i++) regs[i] = state.getReg(i);
		}

		@Override public State clone() { return new StateClone(this); }

		@Override public int getReg(int reg) { return regs[reg]; }
	}

	/** Returns a live view of the state of this object */
	public State getState() {
		return new State() {
			@Override public State clone() { return new StateClone(this); }

			@Override public int getReg(int reg) { return regs[reg]; }
		};
	}

	/**
	 * Sets the registers from the provided state. Operators whose key is on start their note anew.
	 */
	public void setState(final State state) {
		for (int i = 0; i < regs.length; i++) regs[i] = state.getReg(i);
		// Every operator restarts silent; those whose key is set then damp and attack anew. Phases
		// and counters are kept.
		Arrays.fill(key, false);
		Arrays.fill(egState, OFF);
		Arrays.fill(attenuation, EG_MAX);
		updateKeys();
	}
}
