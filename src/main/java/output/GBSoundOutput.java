/*
 * Turns GBSoundController channel state into 16-bit stereo samples for the platform SoundOutput.
 * updateBuffer is called with a running cycle count within a frame. It advances the controller one
 * sample period at a time, mixes the four channels per side and writes one sample per step,
 * carrying leftover cycles into the next call. finishFrame plays the buffer and resets the count
 * to zero; setController must be called before any mixing.
 */
package output;

import components.sound.GBSoundController;

import platform.SoundOutput;

public class GBSoundOutput extends SoundOutput {

	private static final String[] CHANNEL_NAMES = { "Channel 1", "Channel 2",
			"Wave Channel", "Noise Channel" };
	private static final int[] CHANNEL_MIN_VALUES = { -15, -15, -15, -15 };
	private static final int[] CHANNEL_MAX_VALUES = { 15, 15, 15, 15 };

	/**
	 * At a 44100 Hz rate this is about 95.11, so samples are mostly 95 cycles apart.
	 */
	private final double CYCLES_PER_SAMPLE;

	private GBSoundController controller;
	/**
	 * Last amplitude of each channel. It is held while a channel is disabled and zeroed by
	 * channelDisabled.
	 */
	private final int[] amplitude = new int[4];
	private int prevCycles;
	private int subSampleCycles;
	private double sampleError;
	private final boolean[] channelMuted = new boolean[4];

	public GBSoundOutput(int sampleRate, int latency) {
		super(sampleRate, latency, 16, 2);
		CYCLES_PER_SAMPLE = 4194304.0 / sampleRate;
		// Room for ceil(sampleRate / 512) stereo frames of two bytes per side. At 44100 Hz that is
		// 87 frames, or 348 bytes.
		buffer = new byte[(int) Math.ceil(sampleRate / 512.0) * 2 * 2];
	}

	public void setController(GBSoundController controller) {
		this.controller = controller;
	}

	@Override
	public void setChannelMuted(int channel, boolean muted) {
		if (channel >= 0 && channel < channelMuted.length)
			channelMuted[channel] = muted;
	}

	@Override
	public String[] getChannelNames() {
		return CHANNEL_NAMES;
	}

	@Override
	public int[] getChannelMinValues() {
		return CHANNEL_MIN_VALUES;
	}

	@Override
	public int[] getChannelMaxValues() {
		return CHANNEL_MAX_VALUES;
	}

	public void channelDisabled(int channel) {
		amplitude[channel] = 0;
		controller.channelDisabled(channel);
	}

	public void updateBuffer(int prevCycles) {
		int samplePeriod = (int) CYCLES_PER_SAMPLE;
		int cycles = prevCycles - this.prevCycles;

		// subSampleCycles holds cycles already advanced toward the current sample by earlier
		// calls, so a sample is due once the new cycles make up the rest of the period.
		while (cycles >= samplePeriod - subSampleCycles) {
			int leftSum = 0;
			int rightSum = 0;

			// The fractional part accumulates, and each time it reaches 1, subSampleCycles drops
			// by one so that this sample spans one extra cycle. At about 95.11 cycles per sample
			// this happens roughly every 10th sample.
			sampleError += CYCLES_PER_SAMPLE - samplePeriod;
			if (sampleError >= 1) {
				subSampleCycles--;
				sampleError--;
			}
			int max = Math.max(0, samplePeriod - subSampleCycles);
			controller.advanceChannels(max);
			cycles -= max;

			for (int ch = 0; ch < 4; ch++) {
				// A disabled channel keeps reporting its last amplitude.
				int amp = controller.isChannelEnabled(ch) ? controller
						.getAmplitude(ch) : amplitude[ch];
				amplitude[ch] = amp;
				boolean leftEnabled = controller.isTerminalEnabled(false, ch);
				boolean rightEnabled = controller.isTerminalEnabled(true, ch);

				// Maps the amplitude to a signed level scaled by terminal volume over 7. With
				// volume 7, amplitude 0 gives 15 and amplitude 15 gives -15. The listener gets the
				// left level when that side is on, and otherwise the right.
				if (leftEnabled)
					amplitudeListener.amplitude(ch, (15 - amp * 2)
							* controller.getTerminalVolume(false) / 7);
				else if (rightEnabled)
					amplitudeListener.amplitude(ch, (15 - amp * 2)
							* controller.getTerminalVolume(true) / 7);
				else
					amplitudeListener.amplitude(ch, 0);

				// Muting only removes a channel from the mix; the listener above still receives
				// its level.
				if (!channelMuted[ch]) {
					if (leftEnabled)
						leftSum += (15 - amp * 2)
								* controller.getTerminalVolume(false) / 7;
					if (rightEnabled)
						rightSum += (15 - amp * 2)
								* controller.getTerminalVolume(true) / 7;
				}
			}

			if (soundEnabled) {
				// Each side's sum is multiplied by 256 before being written as a 16-bit sample.
				writeSample16bit(leftSum << 8);
				writeSample16bit(rightSum << 8);
			}

			subSampleCycles = 0;
		}

		// Cycles too few to finish a sample are advanced now and remembered in subSampleCycles.
		if (cycles > 0) {
			controller.advanceChannels(cycles);
			subSampleCycles += cycles;
		}

		this.prevCycles = prevCycles;
	}

	public void finishFrame() {
		play();
		prevCycles = 0;
	}

}
