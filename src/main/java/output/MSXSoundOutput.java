/*
 * Adds three AY38910 channels and five SCC channels after the SMSSoundOutput channels, and always
 * outputs stereo. Each per-channel hook subtracts the parent's channel count, then 3, to find
 * which chip a global index belongs to, and advance steps both extra chips alongside the parent's.
 * setPSGay and setSCC must be called before mixing.
 */
package output;

import components.sound.AY38910;
import components.sound.SCC;

public class MSXSoundOutput extends SMSSoundOutput {

	private static final String[] CHANNEL_NAMES = { "Square Wave Channel 1",
		"Square Wave Channel 2", "Square Wave Channel 3",
		"Noise Channel", "FM Chip", "PSG Channel 1", "PSG Channel 2",
		"PSG Channel 3", "SCC Channel 1", "SCC Channel 2", "SCC Channel 3",
		"SCC Channel 4", "SCC Channel 5" };
	/**
	 * With FM present these 13 entries line up with the 13 channels: the square-wave and noise
	 * channels stay non-negative, while FM and SCC are signed.
	 */
	private static final int[] CHANNEL_MIN_VALUES = { 0, 0, 0, 0, -2048, 0, 0,
		0, -2048, -2048, -2048, -2048, -2048 };
	private static final  int[] CHANNEL_MAX_VALUES = { 2048, 2048, 2048, 2048,
		2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048 };

	private AY38910 psg;
	private SCC scc;

	public MSXSoundOutput(int sampleRate, int latency) {
		super(sampleRate, latency, 2);
	}

	public void setPSGay(AY38910 psg) {
		this.psg = psg;
	}

	public void setSCC(SCC scc) {
		this.scc = scc;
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

	@Override
	protected int getNumberOfChannels() {
		return super.getNumberOfChannels() + 3 + 5;
	}

	@Override
	protected int getAmplitude(int channel) {
		// The parent count is 5 with FM and 4 without. With FM, channel 7 maps to PSG channel 2
		// and channel 10 maps to SCC channel 2.
		int numberOfChannels = super.getNumberOfChannels();
		if (channel < numberOfChannels)
			return super.getAmplitude(channel);

		channel -= numberOfChannels;
		if (channel < 3)
			return psg.getAmplitude(channel);

		channel -= 3;
		return scc.getAmplitude(channel);
	}

	@Override
	protected void advance(int cycles) {
		super.advance(cycles);
		psg.advanceChannels(cycles);
		scc.advanceChannels(cycles);
	}

	@Override
	protected boolean isLeftEnabled(int channel) {
		int numberOfChannels = super.getNumberOfChannels();
		if (channel < numberOfChannels)
			return super.isLeftEnabled(channel);

		channel -= numberOfChannels;
		// AY38910 channels are always mixed in, while SCC channels follow that chip's own enable
		// flag.
		if (channel < 3)
			return true;

		channel -= 3;
		return scc.isChannelEnabled(channel);
	}

	@Override
	protected boolean isRightEnabled(int channel) {
		if (channel < super.getNumberOfChannels())
			return super.isRightEnabled(channel);
		// Extra channels are placed the same way on both sides.
		return isLeftEnabled(channel);
	}

}
