package components.sound;

import components.OutputListener;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Register layout (address masked with 0xF8FF):
 * <ul>
 *   <li>9800-987F: waveforms of channels 1-4 (channel 5 uses the waveform of channel 4)</li>
 *   <li>9880-9889: channel frequencies, low byte then high byte</li>
 *   <li>988A-988E: channel volumes</li>
 *   <li>988F: channel enable bits</li>
 * </ul>
 * Registers from 9880 on are mirrored at an offset of 0x10.
 */
public class SCC {
	/** Determines the output type for this sound chip */
	public static final int SIGNATURE = 0x550000;
	/** Signature of a register write output */
	public static final int REGISTER_WRITE = 0x550000;
	public static final int UPDATE = 0x55007f;


	/** The number of clock cycles in one frame */
	private final int UPDATE_CYCLES;
	private final int CYCLES_PER_SECOND;
	private final int FRAMES_PER_SECOND;

	private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
	private OutputListener[] listeners = {};

	private final byte[] waveforms = new byte[128];
	private final int[] frequencies = new int[5];
	private final int[] volumes = new int[5];
	private int channelsEnabled;
	private final int[] index = new int[5];
	private final int[] counter = new int[5];
	private final int[] amplitude = new int[5];
	private int timer;


	public SCC(final int cyclesPerSecond, final int framesPerSecond) {
		this.CYCLES_PER_SECOND = cyclesPerSecond;
		this.FRAMES_PER_SECOND = framesPerSecond;
		this.UPDATE_CYCLES = cyclesPerSecond / framesPerSecond;
	}

	/**
	 * Returns the number of SCC clock cycles per second.
	 */
	public int getCyclesPerSecond() { return CYCLES_PER_SECOND; }
	/**
	 * Returns the number of frames per second.
	 */
	public int getFramesPerSecond() { return FRAMES_PER_SECOND; }

	private int getVolume(final int channel) {
		return volumes[channel];
	}

	/**
	 * A frequency of 0 acts as one cycle per sample so the advance loop ends.
	 */
	private int getCyclesPerSample(int channel) { return Math.max(1, frequencies[channel]); }

	public void writeByte(final int addr, final int data, final int tick) {
		// Masking with 0xf8ff folds mirrors of the register window onto 9800-98FF.
		final int waveAddr = addr & 0xf8ff;

		if (waveAddr < 0x9800 || waveAddr > 0x98ff) return;

		// As in AY38910, elapsed frames fire first, then the offset of this write within the
		// frame.
		update(tick);
		fireOutputAvailable(SCC.UPDATE, UPDATE_CYCLES - timer);
		timer += tick;

		if (waveAddr < 0x9880) {
			waveforms[waveAddr & 0x7f] = (byte)data;
		} else {
			// Clearing bit 4 maps 9890-989F onto the 9880 registers.
			int a = waveAddr & ~(1 << 4);
			if (a < 0x988a) {
				// Even addresses replace the low byte of the channel frequency, odd ones the high
				// byte; e.g. 9883 sets bits 8-15 of channel 1.
				frequencies[(a & 0x000f) >> 1] = frequencies[(a & 0x000f) >> 1] & ~(0xff << (a & 0x1) * 8) | (data << ((a & 0x1) * 8));
			} else if (a < 0x988f) {
				volumes[a-0x988a] = data;
			} else if (a == 0x988f) {
				channelsEnabled = data;
			}
		}
	}
	public int readByte(final int addr, final int tick) {
		final int waveAddr = addr & 0xf8ff;
		if (waveAddr >= 0x9800 && waveAddr < 0x9880) {
			return waveforms[waveAddr & 0x7f] & 0xff;
		}
		return 0xff;
	}

	public boolean isChannelEnabled(int channel) {
		if ((channelsEnabled & (1 << channel)) != 0) return true;
		return false;
	}

	/** Returns the amplitude of the specified channel (0..4) */
	public int getAmplitude(final int channel) { return isChannelEnabled(channel) ? amplitude[channel] : 0; }

	/**
	 * Advances all the channel amplitudes by the specified number of cycles.
	 */
	public void advanceChannels(final int cycles) {
		if (cycles <= 0) return;

		for (int c = 0; c < counter.length; c++) {
			advanceChannel(c, cycles);
		}
	}

	/**
	 * Advances the channel amplitude by the specified number of cycles,
	 * averaging the waveform samples played during those cycles.
	 */
	private void advanceChannel(final int channel, final int cycles) {
		final int previousCounter = counter[channel];
		// Channel 4 reads channel 3's waveform at offset 96, as the fifth channel shares it.
		final int waveoff = Math.min(3, channel) * 32;

		final int cyclesPerSample = getCyclesPerSample(channel);
		// Waveform bytes are signed, so amplitudes can be negative.
		int sum = waveforms[waveoff + index[channel]] * previousCounter;

		counter[channel] -= cycles;

		while (counter[channel] <= 0) {
			counter[channel] += cyclesPerSample;
			// Each sample period steps to the next of 32 waveform bytes, wrapping after 31.
			index[channel] = (index[channel] + 1) & 0x1f;

			sum += waveforms[waveoff + index[channel]] * cyclesPerSample;
		}

		// Subtract from the sum the part of the current sample that lies beyond these cycles
		int d = sum - (waveforms[waveoff + index[channel]] * counter[channel]);

		// The average sample value is truncated to an int before it is scaled by the volume.
		amplitude[channel] = (int)((float)d / cycles) * getVolume(channel);
	}

	/**
	 * Resets the volumes and frequencies of the SCC.
	 */
	public void reset() {
		// All volumes are unmuted
		Arrays.fill(volumes, 0xf);
		// Only volumes and frequencies reset; waveforms, enable bits and counters keep their
		// values.
		Arrays.fill(frequencies, 0);
	}

	public void update(final int cycles) {
		timer -= cycles;

		while (timer <= 0) {
			timer += UPDATE_CYCLES;
			fireOutputAvailable(SCC.UPDATE, -1);
		}
	}

	public void setReg(final int reg, final int value) {
		throw new UnsupportedOperationException();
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

		public int getRegVolume(int channel);
		public int getRegTone(int channel);
		public int getRegStereo();
		public int getTimer();
	}
	private static class StateClone implements State {
		private final int[] regVolume = new int[5];
		private final int[] regTone = new int[5];
		private final int regStereo;
		private final int timer;

		public StateClone(final State state) {
			for (int i = 0; i < regVolume.length; i++) regVolume[i] = state.getRegVolume(i);
			for (int i = 0; i < regTone.length; i++) regTone[i] = state.getRegTone(i);
			this.regStereo = state.getRegStereo();
			this.timer = state.getTimer();
		}

		@Override public State clone() { return new StateClone(this); }

		@Override public int getRegVolume(int channel) { return regVolume[channel]; }
		@Override public int getRegTone(int channel) { return regTone[channel]; }
		@Override public int getRegStereo() { return regStereo; }
		@Override public int getTimer() { return timer; }
	}

	/** Returns a live view of the state of this object */
	public State getState() {
		return new State() {
			@Override public State clone() { return new StateClone(this); }

			@Override public int getRegVolume(int channel) { return volumes[channel]; }
			@Override public int getRegTone(int channel) { return frequencies[channel]; }
			@Override public int getRegStereo() { return channelsEnabled; }
			@Override public int getTimer() { return timer; }
		};
	}

	/** Sets the state of this object as a clone of the provided state */
	public void setState(final State state) {
		for (int i = 0; i < volumes.length; i++) volumes[i] = state.getRegVolume(i);
		for (int i = 0; i < frequencies.length; i++) frequencies[i] = state.getRegTone(i);
		this.channelsEnabled = state.getRegStereo();
		this.timer = state.getTimer();
	}
}
