package components.sound;

/**
 * The Japanese Master System (and the Mark III FM unit): bits 0-1 of port 0xF2 select the sound
 * output, 0 = PSG only, 1 = FM only, 2 = none, 3 = PSG and FM. After reset only the PSG is heard.
 */
public class SMSJapaneseAudioMixer extends SMSAudioMixer {
	public SMSJapaneseAudioMixer(SN76489 psg, YM2413 fm) {
		super(psg, fm);
	}

	@Override
	public boolean isPsgEnabled() {
		return (control & 3) == 0 || (control & 3) == 3;
	}

	@Override
	public boolean isFmEnabled() {
		return fm != null && (control & 1) != 0;
	}

	@Override
	public void setState(boolean psgEnabled, boolean fmEnabled) {
		// PSG and FM on gives 3, both off 2, FM only 1, PSG only 0; bits above 1 are kept.
		control = control & ~3 | (fmEnabled ? 1 : 0) | (psgEnabled == fmEnabled ? 2 : 0);
	}
}
