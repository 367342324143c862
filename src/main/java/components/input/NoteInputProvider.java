package components.input;

/**
 * Gives which notes are held on a (MIDI) keyboard.
 */
public interface NoteInputProvider {
	public boolean isNoteOn(int note);
}
