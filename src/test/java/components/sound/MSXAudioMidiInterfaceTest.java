/*
 * Selects register 6 to pick keyboard rows by clearing their bits, then reads register 5, where
 * each held note in a selected row clears its key bit.
 */
package components.sound;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MSXAudioMidiInterfaceTest {

	@Test
	void heldNotesReadAsClearedKeyBitsOfTheSelectedRows() {
		// C#3 (49) is key 5 of row 1
		MSXAudioMidiInterface audio = new MSXAudioMidiInterface(note -> note == 49);
		audio.processInput(0, 0x06, 0);
		audio.processInput(1, 0xff & ~0x01, 0);
		audio.processInput(0, 0x05, 0);
		assertEquals(0xff, audio.readByte(1));
		audio.processInput(0, 0x06, 0);
		audio.processInput(1, 0xff & ~0x02, 0);
		audio.processInput(0, 0x05, 0);
		// Row 1 holds note 49, so bit 5 reads clear.
		assertEquals(0xff & ~0x20, audio.readByte(1));
		assertEquals(0x06, audio.readByte(0) & 0x06);
	}
}
