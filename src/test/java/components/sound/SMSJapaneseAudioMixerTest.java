/*
 * Checks that port 0xF2 of the Japanese mixer picks which of the PSG and FM chips play. Reset
 * leaves only the PSG on, 1 plays FM alone, 2 mutes both, and setState restores saved flags.
 */
package components.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SMSJapaneseAudioMixerTest {
	@Test
	void port0xF2SelectsTheChipsAndReadsBackForFmDetection() {
		SMSAudioMixer mixer = new SMSJapaneseAudioMixer(new SN76489(3579545, 60, 0), new YM2413(3579545, 60));
		mixer.reset();
		assertTrue(mixer.isPsgEnabled());
		assertFalse(mixer.isFmEnabled());

		mixer.writePort(0xf2, 0xf9);
		// The high bits of 0xf9 are not read back; the 1 that is read back lets software detect
		// the FM chip.
		assertEquals(1, mixer.readPort(0xf2));
		assertFalse(mixer.isPsgEnabled());
		assertTrue(mixer.isFmEnabled());

		mixer.writePort(0xf2, 2);
		assertFalse(mixer.isPsgEnabled());
		assertFalse(mixer.isFmEnabled());

		// a saved state of both chips enabled
		mixer.setState(true, true);
		assertTrue(mixer.isPsgEnabled());
		assertTrue(mixer.isFmEnabled());
	}
}
