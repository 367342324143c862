/*
 * Mixes an SN76489 and an optional YM2413, both taken from an SMSAudioMixer, into 16-bit mono or
 * stereo samples. updateBuffer takes the cycle count reached so far in the frame. It first renders
 * the FM samples the span needs, one per 72 cycles, then steps through sample periods, advancing
 * the chips, averaging FM over each step and summing unmuted channels per side. The channel hooks
 * are protected so a subclass can add channels, and finishFrame fills the rest of the buffer,
 * plays it and resets the count.
 */
package output;

import components.sound.SMSAudioMixer;
import components.sound.SN76489;
import components.sound.YM2413;

import java.util.Arrays;

import platform.SoundOutput;

public class SMSSoundOutput extends SoundOutput {

	private static final String[] CHANNEL_NAMES = { "Square Wave Channel 1",
			"Square Wave Channel 2", "Square Wave Channel 3", "Noise Channel",
			"FM Chip" };
	private static final int[] CHANNEL_MIN_VALUES = { 0, 0, 0, 0, -2048 };
	private static final int[] CHANNEL_MAX_VALUES = { 2048, 2048, 2048, 2048,
			2048 };

	private float CYCLES_PER_SAMPLE;

	private SN76489 psg;
	private YM2413 fm;
	private SMSAudioMixer audioMixer;
	private int prevCycles;
	private int subSampleCycles;
	private double sampleError;
	private float[] fmSampleBuffer;
	private final float[][] fmSamples = new float[14][];
	private int fmSubCycles;
	private float fmSample;
	private int fmAmplitude;
	private boolean fmSilent = true;
	private int fmPos, fmSamplesProduced;
	private final int channels;
	private boolean[] channelMuted;

	public SMSSoundOutput(int sampleRate, int latency, int channels) {
		super(sampleRate, latency, 16, channels);
		this.channels = channels;
	}

	private void setPSG(SN76489 psg) {
		this.psg = psg;
		// Reallocating the mute flags clears any earlier mutes.
		channelMuted = new boolean[getNumberOfChannels()];
		CYCLES_PER_SAMPLE = (float) psg.getCyclesPerSecond() / sampleRate;
		// One frame of samples: at 44100 Hz and 60 frames per second this is 735 frames times
		// channels times 2 bytes.
		buffer = new byte[(int) Math.ceil(sampleRate
				/ (double) psg.getFramesPerSecond())
				* channels * 2];
	}

	private void setFM(YM2413 fm) {
		this.fm = fm;
		// Holds one frame's FM samples, at one sample per 72 cycles.
		if (fm != null)
			fmSampleBuffer = new float[(int) Math.ceil(psg
					.getCyclesPerSecond()
					/ (double) psg.getFramesPerSecond() / 72)];
		channelMuted = new boolean[getNumberOfChannels()];
	}

	public void setAudioMixer(SMSAudioMixer audioMixer) {
		this.audioMixer = audioMixer;
		setPSG(audioMixer.getPSG());
		setFM(audioMixer.getFM());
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

	public void updateBuffer(int prevCycles) {
		int samplePeriod = (int) CYCLES_PER_SAMPLE;
		int cycles = prevCycles - this.prevCycles;
		int numberOfChannels = getNumberOfChannels();

		if (fm != null) {
			fmSilent = true;
			fmPos = 0;
			// fmSubCycles is the distance to the next FM sample boundary, so this counts the
			// boundaries inside the span. For example, 200 cycles with fmSubCycles 30 cross 30,
			// 102 and 174, giving 2 + 1 = 3.
			int min = Math.min(
					fmSampleBuffer.length,
					cycles / 72 + (cycles % 72 >= fmSubCycles ? 1 : 0));
			if (min > 0) {
				Arrays.fill(fmSampleBuffer, 0, min, 0f);
				// All 14 slots point at the same zeroed buffer. Afterwards, any non-null slot
				// marks the span as producing FM output; otherwise it is treated as silent.
				Arrays.fill(fmSamples, fmSampleBuffer);
				fm.generateChannels(fmSamples, min);
				for (float[] s : fmSamples)
					if (s != null) {
						fmSilent = false;
						break;
					}
			}

			fmSamplesProduced = fmSilent ? 0 : min;
		}

		while (cycles >= samplePeriod - subSampleCycles) {
			int leftSum = 0;
			int rightSum = 0;

			// The same fractional carry as the period: if CYCLES_PER_SAMPLE were 81.2, every 5th
			// sample would span 82 cycles instead of 81.
			sampleError += CYCLES_PER_SAMPLE - samplePeriod;
			if (sampleError >= 1) {
				subSampleCycles--;
				sampleError--;
			}
			int max = Math.max(0, samplePeriod - subSampleCycles);
			advance(max);
			cycles -= max;

			for (int ch = 0; ch < numberOfChannels; ch++) {
				int amplitude = getAmplitude(ch);
				amplitudeListener.amplitude(ch, amplitude);

				if (!channelMuted[ch]) {
					if (isLeftEnabled(ch))
						leftSum += amplitude;

					if (isRightEnabled(ch))
						rightSum += amplitude;
				}
			}

			if (soundEnabled) {
				writeSample16bit(leftSum);
				// Mono output writes only the left sum.
				if (channels > 1)
					writeSample16bit(rightSum);
			}

			subSampleCycles = 0;
		}

		if (cycles > 0) {
			advance(cycles);
			subSampleCycles += cycles;
		}

		this.prevCycles = prevCycles;
	}

	protected void advance(int cycles) {
		psg.advanceChannels(cycles);
		advanceFm(cycles);
	}

	protected int getNumberOfChannels() {
		return fm != null ? 5 : 4;
	}

	protected int getAmplitude(int channel) {
		// Index 4 is the FM channel, and lower indices are PSG channels.
		return channel == 4 ? fmAmplitude : psg.getAmplitude(channel);
	}

	protected boolean isLeftEnabled(int channel) {
		return (channel >= 4 && audioMixer.isFmEnabled())
				|| (audioMixer.isPsgEnabled() && psg
						.isChannelEnabled(false, channel));
	}

	protected boolean isRightEnabled(int channel) {
		return (channel >= 4 && audioMixer.isFmEnabled())
				|| (audioMixer.isPsgEnabled() && psg.isChannelEnabled(true,
						channel));
	}

	/**
	 * Averages FM output over the cycles just advanced. The current sample counts for its
	 * remaining fmSubCycles, each boundary crossed adds the next sample for 72 cycles, and the
	 * overshoot past the span is subtracted. For example, fmSubCycles 30, cycles 95, current
	 * sample a and next sample b leave fmSubCycles at 7 and give (30a + 65b) / 95.
	 */
	private void advanceFm(int cycles) {
		if (!fmSilent) {
			float fmSum = fmSample * fmSubCycles;

			fmSubCycles -= cycles;
			while (fmSubCycles <= 0) {
				if (fmPos < fmSamplesProduced) {
					fmSample = fmSampleBuffer[fmPos++];
				} else {
					fmSampleBuffer[0] = 0f;
					Arrays.fill(fmSamples, fmSampleBuffer);
					fm.generateChannels(fmSamples, 1);
					fmSample = fmSampleBuffer[0];
				}
				fmSum += fmSample * 72f;
				fmSubCycles += 72;
			}
			fmAmplitude = (int) ((fmSum - fmSample * fmSubCycles) / cycles);
		} else {
			// When FM is silent, only the phase is kept. Adding 72 * 72 keeps the operand positive
			// and the result lands in 1 to 72; 30 and 95 give 7, as the audible path would.
			fmSubCycles = (fmSubCycles - cycles + 72 * 72 - 1) % 72 + 1;
			fmAmplitude = 0;
		}
	}

	public void finishFrame() {
		// Requests the cycle count of a full buffer, rounded by half a sample, so that the
		// remaining samples up to the buffer's end are produced before play.
		updateBuffer((int) ((buffer.length / channels / 2 + 0.5f) * CYCLES_PER_SAMPLE));
		play();
		prevCycles = 0;
	}

}
