package components.sound;

import components.input.NoteInputProvider;

/**
 * The MSX-AUDIO (Y8950) registers on ports 0xC0 (address, status on read) and 0xC1 (data), as far
 * as a music keyboard needs them: the keyboard is a matrix of 8 rows by 8 keys, the program
 * selects rows by clearing their bits in register 6 (keyboard out) and reads the keys of those
 * rows from register 5 (keyboard in), a held key giving a 0 bit. The keys are fed from the held
 * notes of a (MIDI) keyboard, key 0 of row 0 being note C2 (36) and each following key one
 * semitone higher.
 */
public class MSXAudioMidiInterface {
	/**
	 * A set bit in register 6 leaves its row unselected; the keys of all selected rows are
	 * combined, so a key held in any of them clears its bit.
	 */
	private static final int KEYBOARD_IN = 0x05, KEYBOARD_OUT = 0x06;
	private static final int LOWEST_NOTE = 36;
	/** Bits 1 and 2 of the Y8950 status always read as set */
	private static final int STATUS = 0x06;

	private final NoteInputProvider notes;
	private final int[] registers = new int[256];
	private int address;

	public MSXAudioMidiInterface(NoteInputProvider notes) {
		this.notes = notes;
	}

	public int readByte(int port) {
		if (port == 0) return STATUS;
		if (address == KEYBOARD_IN) return readKeyboard();
		return registers[address];
	}

	private int readKeyboard() {
		int keys = 0xff;
		for (int row = 0; row < 8; row++) {
			if ((registers[KEYBOARD_OUT] & 1 << row) != 0) continue;
			for (int key = 0; key < 8; key++) {
				// Row 1, key 2 is note 36 + 8 + 2 = 46; the highest key, row 7 key 7, is note 99.
				if (notes.isNoteOn(LOWEST_NOTE + row * 8 + key)) keys &= ~(1 << key);
			}
		}
		return keys;
	}

	public void processInput(int port, int value, int cycle) {
		if (port == 0) address = value & 0xff;
		else registers[address] = value & 0xff;
	}
}
