package midi;

/**
 * Receives the MIDI channel messages that MidiUtilities decodes.
 */
public interface MidiCommandListener {
	public void noteOn(int channel, int note, int velocity);

	/**
	 * Unlike noteOn, no release velocity is passed on.
	 */
	public void noteOff(int channel, int note);

	public void controlChange(int channel, int controller, int value);

	public void programChange(int channel, int program);
}
