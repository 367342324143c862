package components.sound;

/**
 * The MSX has no audio control port: the PSG and the FM unit always both play.
 */
public class MSXAudioMixer extends SMSAudioMixer {
	/**
	 * Both chips stay enabled unless setState turns them off.
	 */
	public MSXAudioMixer(SN76489 psg, YM2413 fm) {
		super(psg, fm);
	}
}
