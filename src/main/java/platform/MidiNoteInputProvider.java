/*
 * Tracks which MIDI notes are held, for NoteInputProvider callers. The singleton registers a
 * listener with MidiUtilities that sets a note's bit on note-on and clears it on note-off,
 * ignoring channel and velocity. isNoteOn reads that bit.
 */
package platform;

import components.input.NoteInputProvider;

import java.util.BitSet;

import midi.MidiCommandListener;
import midi.MidiUtilities;

public final class MidiNoteInputProvider implements NoteInputProvider {
	private static MidiNoteInputProvider instance;

	private final BitSet noteOn = new BitSet();
	private final MidiCommandListener listener = new MidiCommandListener() {
		@Override
		public void programChange(int channel, int program) {
		}

		@Override
		public void noteOn(int channel, int note, int velocity) {
			noteOn.set(note);
		}

		@Override
		public void noteOff(int channel, int note) {
			noteOn.clear(note);
		}

		@Override
		public void controlChange(int channel, int controller, int value) {
		}
	};

	private MidiNoteInputProvider() {
		MidiUtilities.addListener(listener);
	}

	public static MidiNoteInputProvider getInstance() {
		if (instance == null) {
			instance = new MidiNoteInputProvider();
		}
		return instance;
	}

	public static void close() {
		if (instance != null) {
			MidiUtilities.close();
		}
	}

	@Override
	public boolean isNoteOn(int note) {
		// Negative notes return false before BitSet.get, which rejects negative indexes.
		if (note >= 0 && noteOn.get(note)) {
			return true;
		}
		return false;
	}
}
