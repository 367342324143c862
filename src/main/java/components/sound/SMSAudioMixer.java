package components.sound;

/**
 * Mixes the PSG with the FM unit (fm may be null). Port 0xF2 is the audio control port: the value
 * written to it is read back in its low 3 bits, which is how games detect the FM unit. Here both
 * chips stay enabled; SMSJapaneseAudioMixer selects them through the port.
 */
public class SMSAudioMixer {
	protected final SN76489 psg;
	protected final YM2413 fm;
	protected int control;
	private boolean psgEnabled = true;
	private boolean fmEnabled = true;

	public SMSAudioMixer(SN76489 psg, YM2413 fm) {
		this.psg = psg;
		this.fm = fm;
	}

	public SN76489 getPSG() {
		return psg;
	}

	public YM2413 getFM() {
		return fm;
	}

	public boolean isPsgEnabled() {
		return psgEnabled;
	}

	public boolean isFmEnabled() {
		// Without an FM unit this is always false, whatever setState was given.
		return fm != null && fmEnabled;
	}

	public int readPort(int port) {
		// The port number is ignored; the full value is stored but only its low 3 bits read back.
		return control & 7;
	}

	public void writePort(int port, int value) {
		control = value;
	}

	public void reset() {
		// Leaves the enabled flags as setState set them.
		control = 0;
	}

	public void setState(boolean psgEnabled, boolean fmEnabled) {
		this.psgEnabled = psgEnabled;
		this.fmEnabled = fmEnabled;
	}
}
