package components.sound;

import components.OutputListener;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Writing to the address port selects a register.
 * Writing to the data port writes to the currently
 * selected register.
 */
public class AY38910 {
	/** Determines the output type for this sound chip */
	public static final int SIGNATURE = 0x440000;
	/** Signature of a register write output */
	public static final int REGISTER_WRITE = 0x440000;
	public static final int UPDATE = 0x44007f;

	/** The number of clock cycles in one frame */
	private final int UPDATE_CYCLES;
	private final int CYCLES_PER_SECOND;
	private final int FRAMES_PER_SECOND;

	private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
	private OutputListener[] listeners = {};

	private final int[] regs = new int[16];
	private int regLinearFeedbackShift = 0x1fffe;
	private final int[] counter = new int[4];
	private final int[] amplitude = new int[3];
	private final int[] direction = new int[3];
	private float noiseChannelAmp;
	private int randomNumber;
	private int frequencyCounterEnvelope;
	private int envelopeCounter;
	private int envelopeVolume;
	private int envelopeAttack;
	private boolean envelopeHolding;
	private int latchedRegister;
	private int timer;

	/** Output levels, indexed by 15 minus the volume */
	private final int[] VOLUMES = {
			2827,
			2001,
			1417,
			1003,
			710,
			502,
			356,
			252,
			178,
			126,
			89,
			63,
			45,
			32,
			22,
			0,
	};

	public AY38910(final int cyclesPerSecond, final int framesPerSecond) {
		this.CYCLES_PER_SECOND = cyclesPerSecond;
		this.FRAMES_PER_SECOND = framesPerSecond;
		this.UPDATE_CYCLES = cyclesPerSecond / framesPerSecond;
	}

	/**
	 * Returns the number of AY38910 clock cycles per second.
	 */
	public int getCyclesPerSecond() { return CYCLES_PER_SECOND; }
	/**
	 * Returns the number of frames per second.
	 */
	public int getFramesPerSecond() { return FRAMES_PER_SECOND; }
	/**
	 * Calculates the next random number using the 17-bit
	 * linear feedback shift register (LFSR).
	 */
	public int calcNextLFSRNumber() {
		// Feedback is bit 0 xor bit 2, shifted into bit 16 while the register shifts right,
		// keeping it within 17 bits.
		regLinearFeedbackShift = ((regLinearFeedbackShift >> 2 ^ regLinearFeedbackShift) & 0x1) << 16 | regLinearFeedbackShift >> 1;
		return regLinearFeedbackShift & 0x1;
	}

	/**
	 * Returns the channel volume (4bit) and envelope usage (1bit).
	 *
	 * @param  channel the channel
	 * @return bit range (r = envelope usage): <code>000 r vvvv</code>
	 */
	public int getVolume(final int channel) {
		return regs[8 + channel];
	}

	/**
	 * Returns the number of cycles per sample of the channel:
	 * 16 times the 12-bit tone period, or 16 times the 5-bit
	 * noise period for channel 3.
	 *
	 * A period of 0 acts as a single cycle.
	 *
	 * @param  channel the channel
	 */
	private int getCyclesPerSample(final int channel) {
		// Tone period is 12 bits from the register pair 2c (low) and 2c+1 (low nibble high); e.g.
		// 0x01 and 0x23 give 0x123 times 16 = 4656 cycles.
		return Math.max(1, 16 * (channel == 3 ? (regs[6] & 0x1f) : (((regs[channel << 1 | 1] & 0xf) << 8) | regs[channel << 1])));
	}

	private int getCyclesPerEnvelopeUpdate() {
		// Registers 11 and 12 form a 16-bit envelope period; 32 cycles per step, with at least one
		// cycle so the loop in advanceEnvelope ends.
		return Math.max(1, 32 * ((regs[12] << 8) | regs[11]));
	}

	public int getEnvelopeShape() {
		return regs[13] & 15;
	}

	public boolean isEnvelopeAttack() {
		if ((regs[13] & 0x04) != 0) return true;
		return false;
	}

	public boolean isEnvelopeHold() {
		// Shapes with the continue bit set and the hold bit clear keep repeating; every other
		// shape, including all with continue clear, stops after one cycle.
		if ((regs[13] & 0x08) != 0 && (regs[13] & 0x01) == 0) return false;
		return true;
	}

	public boolean isEnvelopeAlternate() {
		// Alternate applies when continue is clear and attack set, or when continue and alternate
		// are both set.
		if ((regs[13] & 0x0c) != 0x04 && (regs[13] & 0x0a) != 0x0a) return false;
		return true;
	}

	/**
	 * Advances the envelope amplitude.
	 */
	private void advanceEnvelope(final int cycles) {
		if (!envelopeHolding) {
			int cyclesPerEnvelopeUpdate = getCyclesPerEnvelopeUpdate();
			frequencyCounterEnvelope -= cycles;

			if (frequencyCounterEnvelope <= 0) {
				// Several envelope steps may elapse in one call, so the counter counts down once
				// per elapsed period until the remainder is positive again.
				do {
					--envelopeCounter;
					if (envelopeCounter < 0) {
						if (isEnvelopeHold()) {
							if (isEnvelopeAlternate()) {
								envelopeAttack ^= 0xf;
							}

							envelopeHolding = true;
							envelopeCounter = 0;
						}
						else {
							// If the counter is now in a new period, check if it needs to be flipped
							if (isEnvelopeAlternate() && (envelopeCounter & 0x20) != 0) {
								envelopeAttack ^= 0xf;
							}

							envelopeCounter &= 0xf;
						}
					}

					frequencyCounterEnvelope += cyclesPerEnvelopeUpdate;
				} while (frequencyCounterEnvelope <= 0);

				// Xor with 0xf turns the falling counter into a rising level for attack shapes.
				envelopeVolume = envelopeCounter ^ envelopeAttack;
			}
		}
	}

	/**
	 * Processes a write to the AY38910, using either the data write port
	 * or address write port.
	 *
	 * Port 0 selects the register to write to.
	 * Port 1 writes to the currently selected register.
	 */
	public void processInput(final int port, final int value, final int cycles) {
		// Pending frame updates fire before the write, and the write's offset within the current
		// frame is sent first so listeners can place it.
		update(cycles);
		fireOutputAvailable(AY38910.UPDATE, UPDATE_CYCLES - timer);
		timer += cycles;

		switch (port) {
		// Writing to address port
		case 0:
			latchedRegister = value & 0x0f;
			break;
		// Writing to data port
		case 1:
			regs[latchedRegister] = value;
			// The envelope cycle is reset when writing to register 13
			if (latchedRegister == 13) {
				// Writing register 13 restarts the envelope at step 15 and clears any hold, even
				// when the same shape is written again.
				envelopeAttack = isEnvelopeAttack() ? 0xf : 0x00;
				envelopeCounter = 15;
				envelopeVolume = envelopeCounter ^ envelopeAttack;
				envelopeHolding = false;
				frequencyCounterEnvelope = 0;
			}
			// Send the output
			fireOutputAvailable(AY38910.REGISTER_WRITE, value << 8 | latchedRegister);
			break;
		}
	}

	public boolean isChannelEnabled(final int channel) {
		if ((regs[7] & (1 << channel)) == 0) return true;
		return false;
	}

	/** Returns the amplitude of the specified channel (0,1,2) */
	public int getAmplitude(final int channel) {
		return amplitude[channel];
	}

	/**
	 * Advances all the channel amplitudes by the specified number of cycles.
	 */
	public void advanceChannels(final int cycles) {
		if (cycles <= 0) return;
		advanceEnvelope(cycles);

		for (int c = 0; c < counter.length; c++) {
			advanceChannel(c, cycles);
		}
	}

	/**
	 * Advances the channel amplitude by the specified number of cycles.
	 * Channel 3 is the noise channel.
	 */
	private void advanceChannel(final int channel, final int cycles) {
		final int previousCounter = counter[channel];
		counter[channel] -= cycles;

		final int cyclesPerSample = getCyclesPerSample(channel);
		// The level up to the previous counter value is weighted by those cycles, so the result is
		// the average level over the cycles advanced.
		int sum = (channel == 3 ? randomNumber : direction[channel]) * previousCounter;

		while (counter[channel] <= 0) {
			if (channel == 3) {
				// The noise channel takes a new random value every period
				randomNumber = calcNextLFSRNumber();
				sum += randomNumber * cyclesPerSample;
			}
			else {
				direction[channel] ^= 1;
				// Add to the sum the direction for the number of cycles until the next direction switch: (0..cycles)
				sum += direction[channel] * cyclesPerSample;
			}

			counter[channel] += cyclesPerSample;
		}

		// Subtract from the sum the direction for the number of cycles until the next direction switch: (cycles..counter)*
		float amp = (sum - ((channel == 3 ? randomNumber : direction[channel]) * counter[channel])) / (float) cycles;

		// Update the amplitude for this channel
		// Use the envelope if bit 4 is set in the volume register
		final int volume = getVolume(channel);
		// Bit 4 of the volume register selects the envelope level instead of the fixed 4-bit
		// volume.
		int volumeLevel = (volume & 0x10) != 0 ? envelopeVolume : volume & 0x0f;

		if (channel == 3) {
			noiseChannelAmp = amp;
		}
		else {
			// Register 7 bits are active-low enables: bits 0-2 tone, bits 3-5 noise for the same
			// channel, so channel + 3 is its noise bit.
			if (isChannelEnabled(channel) && isChannelEnabled(channel + 3)) {
				// When both square wave channel and noise channel are enabled, take the lower amplitude
				amp = Math.min(amp, noiseChannelAmp);
			}
			else if (!isChannelEnabled(channel)) {
				if (isChannelEnabled(channel + 3)) {
					amp = noiseChannelAmp;
				}
				else {
					// If both square wave and noise channels are disabled, use a constant full amplitude
					amp = 1;
				}
			}

			// VOLUMES runs loudest first, so volume 15 maps to 2827 and volume 0 to silence.
			amplitude[channel] = (int) (amp * VOLUMES[15 - volumeLevel]);
		}
	}

	/**
	 * Resets the registers of the AY38910.
	 */
	public void reset() {
		// All registers are initialised with value 0
		Arrays.fill(regs, 0);
		// Disable all tone and noise channels
		regs[7] = 0x3f;
	}

	public void update(final int cycles) {
		timer -= cycles;

		// One UPDATE with -1 fires for each whole frame elapsed, and the timer stays in
		// 1..UPDATE_CYCLES afterwards.
		while (timer <= 0) {
			timer += UPDATE_CYCLES;
			fireOutputAvailable(AY38910.UPDATE, -1);
		}
	}

	public void setReg(final int reg, final int value) {
		regs[reg] = value;
	}

	protected void fireOutputAvailable(final int signature, final int data) {
		for (OutputListener listener : listeners) {
			listener.outputAvailable(signature, data, 0);
		}
	}

	public void addOutputListener(final OutputListener listener) {
		if (!listenerList.contains(listener)) {
			listenerList.addFirst(listener);
			// The array is rebuilt on every change so the fire methods iterate a snapshot without
			// copying.
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	public void removeOutputListener(final OutputListener listener) {
		if (listenerList.remove(listener)) {
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	// State management ------------------------------------------------------------------------------------------------
	/**
	 * Encapsulates the state of the AY38910 component
	 */
	public interface State {
		public State clone();

		public int getReg(int register);
		public int getRegLinearFeedbackShift();
		public int getLatchedRegister();
		public int getTimer();
	}
	private static class StateClone implements State {
		private final int[] regs = new int[16];
		private final int regLinearFeedbackShift;
		private final int latchedRegister;
		private final int timer;

		public StateClone(final State state) {
			for (int i = 0; i < regs.length; i++) regs[i] = state.getReg(i);
			this.regLinearFeedbackShift = state.getRegLinearFeedbackShift();
			this.latchedRegister = state.getLatchedRegister();
			this.timer = state.getTimer();
		}

		@Override public State clone() { return new StateClone(this); }

		@Override public int getReg(int register) { return regs[register]; }
		@Override public int getRegLinearFeedbackShift() { return regLinearFeedbackShift; }
		@Override public int getLatchedRegister() { return latchedRegister; }
		@Override public int getTimer() { return timer; }
	}

	/** Returns a live view of the state of this object */
	public State getState() {
		return new State() {
			@Override public State clone() { return new StateClone(this); }

			@Override public int getReg(int register) { return regs[register]; }
			@Override public int getRegLinearFeedbackShift() { return regLinearFeedbackShift; }
			@Override public int getLatchedRegister() { return latchedRegister; }
			@Override public int getTimer() { return timer; }
		};
	}

	/** Sets the state of this object as a clone of the provided state */
	public void setState(final State state) {
		for (int i = 0; i < regs.length; i++) regs[i] = state.getReg(i);
		this.regLinearFeedbackShift = state.getRegLinearFeedbackShift();
		this.latchedRegister = state.getLatchedRegister();
		this.timer = state.getTimer();
	}
}
