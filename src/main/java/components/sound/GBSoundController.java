package components.sound;

import components.OutputListener;

import java.util.LinkedList;

/**
 * The Game Boy's sound unit: two square wave channels (the first with a frequency sweep), a wave
 * channel playing the 32 samples of wave RAM and a noise channel, with length counters and volume
 * envelopes stepped by the frame sequencer, which clock() advances at 512 Hz.
 * <p>
 * Outputs to its listeners, with the port as the event:
 * <ul>
 *   <li>0x27 sync: data is the cycle position inside the current frame-sequencer step up to which
 *   samples are to be produced (through advanceChannels), or -1 when the step is finished;</li>
 *   <li>0x10-0x26, 0x28-0x3F: the value the CPU reads from a register after it changed (0x26 also
 *   when a channel turns on or off).</li>
 * </ul>
 */
public class GBSoundController {
	/**
	 * 0x27 lies past the 0x17 registers, so it can carry sync events. reset() skips it when
	 * sending every port.
	 */
	public static final int SYNC = 0x27;

	/** Cycles of one frame-sequencer step */
	private static final int STEP_CYCLES = 8192;
	/** Bits that read as 1 in 0xFF10-0xFF26 */
	private static final int[] READ_MASKS = { 0x80, 0x3f, 0x00, 0xff, 0xbf, 0xff, 0x3f, 0x00, 0xff, 0xbf, 0x7f, 0xff, 0x9f, 0xff, 0xbf, 0xff, 0xff, 0x00, 0x00, 0xbf,
			0x00, 0x00, 0x70 };
	/**
	 * One row per duty setting (NRx1 bits 6-7), eight steps each; a 1 outputs the volume.
	 */
	private static final int[][] DUTY_CYCLES = { { 0, 0, 0, 0, 0, 0, 0, 1 }, { 1, 0, 0, 0, 0, 0, 0, 1 }, { 1, 0, 0, 0, 0, 1, 1, 1 }, { 0, 1, 1, 1, 1, 1, 1, 0 } };
	/**
	 * Indexed by NR43 bits 0-2 and shifted left by NR43 bits 4-7, e.g. divisor 8 with shift 2
	 * gives 32 cycles.
	 */
	private static final int[] NOISE_DIVISORS = { 8, 16, 32, 48, 64, 80, 96, 112 };

	/**
	 * The list is kept for lookups and is copied to the array below each time it changes.
	 */
	private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
	private OutputListener[] listener = new OutputListener[0];

	/** The values written to 0xFF10-0xFF26; channel n's registers start at index 5 * n */
	private final int[] regs = new int[0x17];
	/**
	 * Each byte holds two 4-bit samples, high nibble played first.
	 */
	private final int[] waveRAM = new int[16];

	/**
	 * Indexed by channel: 0 and 1 square, 2 wave, 3 noise.
	 */
	private final boolean[] enabled = new boolean[4];
	/**
	 * At most 64, or 256 for the wave channel. 0 makes the next trigger reload the maximum.
	 */
	private final int[] length = new int[4];
	private final int[] volume = new int[4];
	private final int[] envelopeTimer = new int[4];
	/** Cycles until the next duty step, wave sample or noise shift */
	private final int[] timer = new int[4];
	/** Duty step (square channels) or wave sample index */
	private final int[] position = new int[4];
	private final int[] amplitude = new int[4];
	/**
	 * Set to all ones on trigger; the noise outputs the volume while bit 0 is 0.
	 */
	private int lfsr;
	private int sweepTimer;
	/**
	 * Channel 1's frequency as the sweep last set it; sweep steps compute from this value, not
	 * from the registers.
	 */
	private int sweepShadow;
	private boolean sweepEnabled;
	/** The frame-sequencer step that the next clock executes */
	private int frameSequencerStep;
	private boolean skipNextStep;
	/**
	 * NR52 as last sent, so updateNR52 only sends changes.
	 */
	private int prevNR52;

	// Register access ---------------------------------------------------------
	/**
	 * Writes a register (0xFF10-0xFF3F).
	 * @param cyclesToNextSoundClock cycles until the next frame-sequencer step
	 */
	public void processInput(int port, int value, int cyclesToNextSoundClock) {
		// Samples up to this cycle are produced first, so the write takes effect from its own
		// cycle.
		sync(cyclesToNextSoundClock);
		// Wave RAM writes are stored even while powered off.
		if (port >= 0x30) {
			waveRAM[port - 0x30] = value;
			fireOutputAvailable(port, value);
			return;
		}
		int reg = port - 0x10;
		if (reg < 0 || reg >= regs.length)
			return;
		// Five registers per channel; "channel" 4 covers NR50-NR52.
		int channel = reg / 5;
		// NR52 stays writable so the unit can be powered back on.
		if (!isPowered() && port != 0x26) {
			// While powered off only the length counters can be written.
			if (reg % 5 == 1 && channel < 4)
				length[channel] = channel == 2 ? 256 - value : 64 - (value & 0x3f);
			return;
		}
		// The old value is needed to detect power and length-enable edges.
		int old = regs[reg];
		regs[reg] = value;
		if (port == 0x26) {
			// Only the power bit is stored; readRegister takes the channel bits from enabled.
			regs[reg] = value & 0x80;
			// Powering off clears the registers; powering on restarts the frame sequencer at step
			// 0.
			if ((value & 0x80) == 0 && (old & 0x80) != 0)
				powerOff();
			else if ((value & 0x80) != 0 && (old & 0x80) == 0)
				frameSequencerStep = 0;
		} else if (channel < 4) {
			switch (reg % 5) {
			case 0:
				// NR30 bit 7 is the wave channel's DAC.
				if (channel == 2 && (value & 0x80) == 0)
					enabled[2] = false;
				break;
			case 1:
				// Wave length is 8-bit, the others use bits 0-5, e.g. 0x3f gives 1 step and 0
				// gives 64.
				length[channel] = channel == 2 ? 256 - value : 64 - (value & 0x3f);
				break;
			case 2:
				// Clearing NRx2 bits 3-7 turns the DAC off, and with it the channel.
				if (!isDACon(channel))
					enabled[channel] = false;
				break;
			case 4:
				writeNRx4(channel, old, value);
				break;
			}
		}
		if (port != 0x26)
			fireOutputAvailable(port, readRegister(port));
		// Any write can turn a channel on or off, so NR52 is checked after every write.
		updateNR52();
	}

	private void writeNRx4(int channel, int old, int value) {
		int base = channel * 5;
		int max = channel == 2 ? 256 : 64;
		boolean lengthEnabled = (value & 0x40) != 0;
		// In the half of the frame-sequencer period whose next step doesn't clock the lengths,
		// enabling the length counter clocks it once more.
		boolean extraClock = (frameSequencerStep & 1) != 0;
		// Only a 0-to-1 change of the enable bit clocks. A trigger in the same write keeps the
		// channel on.
		if (extraClock && (old & 0x40) == 0 && lengthEnabled && length[channel] > 0) {
			if (--length[channel] == 0 && (value & 0x80) == 0)
				enabled[channel] = false;
		}
		// Without bit 7 the write only changes frequency bits and the length enable.
		if ((value & 0x80) == 0)
			return;
		// Trigger
		enabled[channel] = isDACon(channel);
		// A zero length reloads the maximum, one less if the extra clock applies, e.g. 63 for a
		// square channel.
		if (length[channel] == 0)
			length[channel] = lengthEnabled && extraClock ? max - 1 : max;
		// The first step comes one full period after the trigger.
		timer[channel] = getPeriod(channel);
		if (channel == 2)
			position[2] = 0;
		else {
			volume[channel] = regs[base + 2] >> 4;
			// An envelope period of 0 counts as 8.
			envelopeTimer[channel] = (regs[base + 2] & 7) == 0 ? 8 : regs[base + 2] & 7;
		}
		if (channel == 3)
			lfsr = 0x7fff;
		// A nonzero shift checks the next frequency at once, which can turn channel 1 off on
		// trigger.
		if (channel == 0) {
			sweepShadow = getFrequency(0);
			int period = regs[0] >> 4 & 7;
			sweepTimer = period == 0 ? 8 : period;
			sweepEnabled = period != 0 || (regs[0] & 7) != 0;
			if ((regs[0] & 7) != 0)
				calcSweep();
		}
	}

	/**
	 * Clears 0xFF10-0xFF25 and turns every channel off; length counters and wave RAM keep their
	 * values.
	 */
	private void powerOff() {
		for (int i = 0; i < 0x16; i++)
			regs[i] = 0;
		for (int i = 0; i < 4; i++)
			enabled[i] = false;
		for (int port = 0x10; port < 0x26; port++)
			fireOutputAvailable(port, readRegister(port));
	}

	/**
	 * Reads a register; wave RAM reads give the byte the wave channel plays while it is on.
	 * @param cyclesToNextSoundClock cycles until the next frame-sequencer step
	 */
	public int readPort(int port, int cyclesToNextSoundClock) {
		sync(cyclesToNextSoundClock);
		// While the wave channel is on, every wave RAM address reads the byte being played.
		if (port >= 0x30)
			return enabled[2] ? waveRAM[position[2] >> 1] : waveRAM[port - 0x30 & 0x0f];
		return readRegister(port);
	}

	private int readRegister(int port) {
		int reg = port - 0x10;
		if (reg < 0 || reg >= regs.length)
			return 0xff;
		if (port == 0x26) {
			int value = regs[reg] | READ_MASKS[reg];
			for (int i = 0; i < 4; i++)
				if (enabled[i])
					value |= 1 << i;
			return value;
		}
		// READ_MASKS sets the bits that read as 1 whatever was written.
		return regs[reg] | READ_MASKS[reg];
	}

	private void updateNR52() {
		int nr52 = readRegister(0x26);
		if (nr52 != prevNR52) {
			prevNR52 = nr52;
			fireOutputAvailable(0x26, nr52);
		}
	}

	private boolean isPowered() {
		return (regs[0x16] & 0x80) != 0;
	}

	private boolean isDACon(int channel) {
		if (channel == 2)
			return (regs[10] & 0x80) != 0;
		// On while NRx2 bits 3-7 are nonzero: a starting volume above 0 or a rising envelope.
		return (regs[channel * 5 + 2] & 0xf8) != 0;
	}

	private int getFrequency(int channel) {
		// 11 bits: NRx3 is the low byte, NRx4 bits 0-2 the high bits.
		return regs[channel * 5 + 3] | (regs[channel * 5 + 4] & 7) << 8;
	}

	private int getPeriod(int channel) {
		switch (channel) {
		case 2:
			// E.g. frequency 1024 gives (2048 - 1024) * 2 = 2048 cycles per sample.
			return (2048 - getFrequency(2)) * 2;
		case 3:
			return NOISE_DIVISORS[regs[18] & 7] << (regs[18] >> 4);
		default:
			// Frequency 2047 gives 4 cycles per duty step, 0 gives 8192.
			return (2048 - getFrequency(channel)) * 4;
		}
	}

	// Frame sequencer ---------------------------------------------------------
	/** Ends the current sound step: produces its samples and tells the listeners that it ended. */
	private void sync(int cyclesToNextSoundClock) {
		// Cycles left counted down from STEP_CYCLES give the position in the step, e.g. 8000 left
		// gives 192. More than a step left is clamped to 0.
		fireOutputAvailable(SYNC, Math.max(0, STEP_CYCLES - cyclesToNextSoundClock));
	}

	/**
	 * Steps the frame sequencer (on the falling edge of the divider's sound bit).
	 * @param divReset whether the edge came from resetting the divider; resync has then already
	 *        finished the step
	 */
	public void clock(boolean divReset) {
		// After a divider reset, resync has already ended the step.
		if (!divReset) {
			fireOutputAvailable(SYNC, STEP_CYCLES);
			fireOutputAvailable(SYNC, -1);
		}
		// While powered off the sequencer doesn't advance; powering on restarts it at step 0.
		if (!isPowered())
			return;
		if (skipNextStep) {
			skipNextStep = false;
			return;
		}
		int step = frameSequencerStep;
		frameSequencerStep = step + 1 & 7;
		// At 512 Hz: even steps clock lengths (256 Hz), 2 and 6 the sweep (128 Hz), 7 the
		// envelopes (64 Hz).
		if ((step & 1) == 0)
			clockLengths();
		if (step == 2 || step == 6)
			clockSweep();
		if (step == 7)
			clockEnvelopes();
		// Lengths or the sweep may have turned a channel off.
		updateNR52();
	}

	/**
	 * The divider is about to be reset: the current step ends here and the next one starts with
	 * the new divider.
	 */
	public void resync(int cyclesToNextSoundClock) {
		sync(cyclesToNextSoundClock);
		fireOutputAvailable(SYNC, -1);
	}

	/** Powering on while the divider's sound bit is high skips the first frame-sequencer step. */
	public void delayEnable() {
		skipNextStep = true;
	}

	private void clockLengths() {
		for (int i = 0; i < 4; i++) {
			// Only with NRx4 bit 6 set; a counter at 0 stays at 0.
			if ((regs[i * 5 + 4] & 0x40) != 0 && length[i] > 0 && --length[i] == 0)
				enabled[i] = false;
		}
	}

	private void clockSweep() {
		// The sweep timer runs even while the sweep is disabled; a period of 0 reloads as 8.
		if (--sweepTimer > 0)
			return;
		int period = regs[0] >> 4 & 7;
		sweepTimer = period == 0 ? 8 : period;
		if (!sweepEnabled || period == 0)
			return;
		int frequency = calcSweep();
		// Only a nonzero shift writes back; the new shadow is then checked once more, which can
		// turn channel 1 off.
		if (frequency <= 2047 && (regs[0] & 7) != 0) {
			sweepShadow = frequency;
			regs[3] = frequency & 0xff;
			regs[4] = regs[4] & ~7 | frequency >> 8;
			calcSweep();
		}
	}

	/** The next sweep frequency; one past 2047 turns channel 1 off */
	private int calcSweep() {
		// E.g. shadow 1024, shift 1: delta 512, giving 1536 up or 512 down.
		int delta = sweepShadow >> (regs[0] & 7);
		int frequency = (regs[0] & 8) != 0 ? sweepShadow - delta : sweepShadow + delta;
		if (frequency > 2047)
			enabled[0] = false;
		return frequency;
	}

	private void clockEnvelopes() {
		for (int i = 0; i < 4; i++) {
			// The wave channel has no envelope.
			if (i == 2)
				continue;
			int nrx2 = regs[i * 5 + 2];
			// Period 0 stops the envelope; the volume stays within 0-15.
			if ((nrx2 & 7) == 0 || --envelopeTimer[i] > 0)
				continue;
			envelopeTimer[i] = nrx2 & 7;
			if ((nrx2 & 8) != 0 && volume[i] < 15)
				volume[i]++;
			else if ((nrx2 & 8) == 0 && volume[i] > 0)
				volume[i]--;
		}
	}

	// Output ------------------------------------------------------------------
	/** Runs the channels' frequency timers for the given cycles and updates their amplitudes. */
	public void advanceChannels(int cycles) {
		for (int i = 0; i < 4; i++) {
			if (!enabled[i])
				continue;
			int period = getPeriod(i);
			timer[i] -= cycles;
			// Noise shifts of 14 and 15 stop the noise clock.
			if (i == 3 && regs[18] >> 4 >= 14)
				timer[i] = period;
			// Many cycles can take several steps; only the last position reaches the output.
			while (timer[i] <= 0) {
				timer[i] += period;
				if (i == 3) {
					// XOR of bits 0 and 1 goes into bit 14.
					int bit = (lfsr ^ lfsr >> 1) & 1;
					lfsr = lfsr >> 1 | bit << 14;
					// The 7-bit mode also feeds the result into bit 6.
					if ((regs[18] & 8) != 0)
						lfsr = lfsr & ~0x40 | bit << 6;
				} else
					position[i] = position[i] + 1 & (i == 2 ? 31 : 7);
			}
			switch (i) {
			case 2:
				// Even positions play the high nibble, odd ones the low nibble.
				int sample = waveRAM[position[2] >> 1] >> ((position[2] & 1) == 0 ? 4 : 0) & 0x0f;
				int level = regs[12] >> 5 & 3;
				// Output levels 0-3 are mute, 100%, 50% and 25%.
				amplitude[2] = level == 0 ? 0 : sample >> level - 1;
				break;
			case 3:
				amplitude[3] = (lfsr & 1) == 0 ? volume[3] : 0;
				break;
			default:
				// A duty entry of 0 or 1 times the volume, giving 0 or 0-15.
				amplitude[i] = DUTY_CYCLES[regs[i * 5 + 1] >> 6][position[i]] * volume[i];
			}
		}
	}

	/** The output of a channel, 0-15 */
	public int getAmplitude(int channel) {
		return amplitude[channel];
	}

	public boolean isChannelEnabled(int channel) {
		return enabled[channel];
	}

	/** Called by the output when a channel turned off, so it starts from silence when it is triggered again */
	public void channelDisabled(int channel) {
		amplitude[channel] = 0;
	}

	/** The volume of the right (SO1) or left (SO2) output terminal, 0-7 */
	public int getTerminalVolume(boolean right) {
		// NR50: bits 0-2 right, bits 4-6 left.
		return right ? regs[0x14] & 7 : regs[0x14] >> 4 & 7;
	}

	/** Whether a channel goes to the right (SO1) or left (SO2) output terminal */
	public boolean isTerminalEnabled(boolean right, int channel) {
		// NR51: bits 0-3 send channels right, bits 4-7 left.
		return (regs[0x15] & 1 << (right ? channel : channel + 4)) != 0;
	}

	/** Powers the unit off; wave RAM keeps its contents. */
	public void reset() {
		// NR52 is cleared as well, so the unit ends powered off.
		for (int i = 0; i < regs.length; i++)
			regs[i] = 0;
		for (int i = 0; i < 4; i++) {
			enabled[i] = false;
			length[i] = volume[i] = timer[i] = position[i] = amplitude[i] = 0;
		}
		frameSequencerStep = 0;
		skipNextStep = false;
		// Matches the cleared state; the loop below sends NR52 once.
		prevNR52 = readRegister(0x26);
		for (int port = 0x10; port < 0x40; port++)
			if (port != SYNC)
				fireOutputAvailable(port, port < 0x30 ? readRegister(port) : waveRAM[port - 0x30]);
	}

	protected void fireOutputAvailable(int port, int data) {
		// Iterates the array snapshot, so a listener added or removed meanwhile counts from the
		// next call.
		for (OutputListener eachListener : listener) {
			eachListener.outputAvailable(port, data, 0);
		}
	}

	public void addOutputListener(OutputListener listener) {
		if (!listenerList.contains(listener)) {
			// New listeners go first and are told first.
			listenerList.addFirst(listener);
			// The array snapshot lets fireOutputAvailable iterate without touching the list.
			this.listener = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	public void removeOutputListener(OutputListener listener) {
		if (listenerList.remove(listener)) {
			this.listener = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	// State -------------------------------------------------------------------
	public static interface State {
		public State clone();

		public int getRegNR10();
		public int getRegNR11();
		public int getRegNR12();
		public int getRegNR13();
		public int getRegNR14();
		public int getRegNR21();
		public int getRegNR22();
		public int getRegNR23();
		public int getRegNR24();
		public int getRegNR30();
		public int getRegNR31();
		public int getRegNR32();
		public int getRegNR33();
		public int getRegNR34();
		public int getRegNR41();
		public int getRegNR42();
		public int getRegNR43();
		public int getRegNR44();
		public int getRegNR50();
		public int getRegNR51();
		/** Power bit and the channels' on bits */
		public int getRegNR52();

		public int[] getWaveRAM();
		public int getLength(int channel);
		public int getVolume(int channel);
		public int getEnvelopeTimer(int channel);
		public int getTimer(int channel);
		public int getPosition(int channel);
		public int getLFSR();
		public int getSweepTimer();
		public int getSweepShadow();
		public boolean isSweepEnabled();
		public int getFrameSequencerStep();
	}

	/** A live view of the sound unit; clone() gives a snapshot */
	public State getState() {
		// Reads the live fields on each call; getWaveRAM returns the array itself, so later writes
		// show through.
		return new State() {
			@Override
			public State clone() {
				return new StateClone(this);
			}

			@Override
			public int getRegNR10() {
				return regs[0];
			}

			@Override
			public int getRegNR11() {
				return regs[1];
			}

			@Override
			public int getRegNR12() {
				return regs[2];
			}

			@Override
			public int getRegNR13() {
				return regs[3];
			}

			@Override
			public int getRegNR14() {
				return regs[4];
			}

			@Override
			public int getRegNR21() {
				return regs[6];
			}

			@Override
			public int getRegNR22() {
				return regs[7];
			}

			@Override
			public int getRegNR23() {
				return regs[8];
			}

			@Override
			public int getRegNR24() {
				return regs[9];
			}

			@Override
			public int getRegNR30() {
				return regs[10];
			}

			@Override
			public int getRegNR31() {
				return regs[11];
			}

			@Override
			public int getRegNR32() {
				return regs[12];
			}

			@Override
			public int getRegNR33() {
				return regs[13];
			}

			@Override
			public int getRegNR34() {
				return regs[14];
			}

			@Override
			public int getRegNR41() {
				return regs[16];
			}

			@Override
			public int getRegNR42() {
				return regs[17];
			}

			@Override
			public int getRegNR43() {
				return regs[18];
			}

			@Override
			public int getRegNR44() {
				return regs[19];
			}

			@Override
			public int getRegNR50() {
				return regs[20];
			}

			@Override
			public int getRegNR51() {
				return regs[21];
			}

			@Override
			public int getRegNR52() {
				// The power and channel bits only; 0x8f drops the bits that read as 1.
				return readRegister(0x26) & 0x8f;
			}

			@Override
			public int[] getWaveRAM() {
				return waveRAM;
			}

			@Override
			public int getLength(int channel) {
				return length[channel];
			}

			@Override
			public int getVolume(int channel) {
				return volume[channel];
			}

			@Override
			public int getEnvelopeTimer(int channel) {
				return envelopeTimer[channel];
			}

			@Override
			public int getTimer(int channel) {
				return timer[channel];
			}

			@Override
			public int getPosition(int channel) {
				return position[channel];
			}

			@Override
			public int getLFSR() {
				return lfsr;
			}

			@Override
			public int getSweepTimer() {
				return sweepTimer;
			}

			@Override
			public int getSweepShadow() {
				return sweepShadow;
			}

			@Override
			public boolean isSweepEnabled() {
				return sweepEnabled;
			}

			@Override
			public int getFrameSequencerStep() {
				return frameSequencerStep;
			}
		};
	}

	private static class StateClone implements State {
		/**
		 * Indices 5 and 15 have no getter and stay 0.
		 */
		private final int[] regs = new int[0x17];
		private final int[] waveRAM;
		private final int[] length = new int[4];
		private final int[] volume = new int[4];
		private final int[] envelopeTimer = new int[4];
		private final int[] timer = new int[4];
		private final int[] position = new int[4];
		private final int lfsr;
		private final int sweepTimer;
		private final int sweepShadow;
		private final boolean sweepEnabled;
		private final int frameSequencerStep;

		public StateClone(State state) {
			regs[0] = state.getRegNR10();
			regs[1] = state.getRegNR11();
			regs[2] = state.getRegNR12();
			regs[3] = state.getRegNR13();
			regs[4] = state.getRegNR14();
			regs[6] = state.getRegNR21();
			regs[7] = state.getRegNR22();
			regs[8] = state.getRegNR23();
			regs[9] = state.getRegNR24();
			regs[10] = state.getRegNR30();
			regs[11] = state.getRegNR31();
			regs[12] = state.getRegNR32();
			regs[13] = state.getRegNR33();
			regs[14] = state.getRegNR34();
			regs[16] = state.getRegNR41();
			regs[17] = state.getRegNR42();
			regs[18] = state.getRegNR43();
			regs[19] = state.getRegNR44();
			regs[20] = state.getRegNR50();
			regs[21] = state.getRegNR51();
			regs[22] = state.getRegNR52();
			waveRAM = state.getWaveRAM().clone();
			for (int i = 0; i < 4; i++) {
				length[i] = state.getLength(i);
				volume[i] = state.getVolume(i);
				envelopeTimer[i] = state.getEnvelopeTimer(i);
				timer[i] = state.getTimer(i);
				position[i] = state.getPosition(i);
			}
			lfsr = state.getLFSR();
			sweepTimer = state.getSweepTimer();
			sweepShadow = state.getSweepShadow();
			sweepEnabled = state.isSweepEnabled();
			frameSequencerStep = state.getFrameSequencerStep();
		}

		@Override
		public State clone() {
			return new StateClone(this);
		}

		@Override
		public int getRegNR10() {
			return regs[0];
		}

		@Override
		public int getRegNR11() {
			return regs[1];
		}

		@Override
		public int getRegNR12() {
			return regs[2];
		}

		@Override
		public int getRegNR13() {
			return regs[3];
		}

		@Override
		public int getRegNR14() {
			return regs[4];
		}

		@Override
		public int getRegNR21() {
			return regs[6];
		}

		@Override
		public int getRegNR22() {
			return regs[7];
		}

		@Override
		public int getRegNR23() {
			return regs[8];
		}

		@Override
		public int getRegNR24() {
			return regs[9];
		}

		@Override
		public int getRegNR30() {
			return regs[10];
		}

		@Override
		public int getRegNR31() {
			return regs[11];
		}

		@Override
		public int getRegNR32() {
			return regs[12];
		}

		@Override
		public int getRegNR33() {
			return regs[13];
		}

		@Override
		public int getRegNR34() {
			return regs[14];
		}

		@Override
		public int getRegNR41() {
			return regs[16];
		}

		@Override
		public int getRegNR42() {
			return regs[17];
		}

		@Override
		public int getRegNR43() {
			return regs[18];
		}

		@Override
		public int getRegNR44() {
			return regs[19];
		}

		@Override
		public int getRegNR50() {
			return regs[20];
		}

		@Override
		public int getRegNR51() {
			return regs[21];
		}

		@Override
		public int getRegNR52() {
			return regs[22];
		}

		@Override
		public int[] getWaveRAM() {
			return waveRAM;
		}

		@Override
		public int getLength(int channel) {
			return length[channel];
		}

		@Override
		public int getVolume(int channel) {
			return volume[channel];
		}

		@Override
		public int getEnvelopeTimer(int channel) {
			return envelopeTimer[channel];
		}

		@Override
		public int getTimer(int channel) {
			return timer[channel];
		}

		@Override
		public int getPosition(int channel) {
			return position[channel];
		}

		@Override
		public int getLFSR() {
			return lfsr;
		}

		@Override
		public int getSweepTimer() {
			return sweepTimer;
		}

		@Override
		public int getSweepShadow() {
			return sweepShadow;
		}

		@Override
		public boolean isSweepEnabled() {
			return sweepEnabled;
		}

		@Override
		public int getFrameSequencerStep() {
			return frameSequencerStep;
		}
	}

	public void setState(State state) {
		regs[0] = state.getRegNR10();
		regs[1] = state.getRegNR11();
		regs[2] = state.getRegNR12();
		regs[3] = state.getRegNR13();
		regs[4] = state.getRegNR14();
		regs[6] = state.getRegNR21();
		regs[7] = state.getRegNR22();
		regs[8] = state.getRegNR23();
		regs[9] = state.getRegNR24();
		regs[10] = state.getRegNR30();
		regs[11] = state.getRegNR31();
		regs[12] = state.getRegNR32();
		regs[13] = state.getRegNR33();
		regs[14] = state.getRegNR34();
		regs[16] = state.getRegNR41();
		regs[17] = state.getRegNR42();
		regs[18] = state.getRegNR43();
		regs[19] = state.getRegNR44();
		regs[20] = state.getRegNR50();
		regs[21] = state.getRegNR51();
		// Only the power bit is stored; the channel bits restore enabled below.
		regs[22] = state.getRegNR52() & 0x80;
		System.arraycopy(state.getWaveRAM(), 0, waveRAM, 0, waveRAM.length);
		for (int i = 0; i < 4; i++) {
			enabled[i] = (state.getRegNR52() & 1 << i) != 0;
			length[i] = state.getLength(i);
			volume[i] = state.getVolume(i);
			envelopeTimer[i] = state.getEnvelopeTimer(i);
			timer[i] = state.getTimer(i);
			position[i] = state.getPosition(i);
		}
		lfsr = state.getLFSR();
		sweepTimer = state.getSweepTimer();
		sweepShadow = state.getSweepShadow();
		sweepEnabled = state.isSweepEnabled();
		frameSequencerStep = state.getFrameSequencerStep();
		// Matches prevNR52 to the restored state, so only later changes are sent.
		prevNR52 = readRegister(0x26);
	}
}
