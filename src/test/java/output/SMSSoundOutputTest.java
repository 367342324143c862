package output;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import components.sound.SMSAudioMixer;
import components.sound.SN76489;
import components.sound.YM2413;

class SMSSoundOutputTest {
	/**
	 * A span longer than the FM samples made ahead for it (one frame) gets its further FM samples
	 * one at a time; those must reach the mix too.
	 */
	@Test
	void fmToneKeepsChangingPastTheSamplesMadeAhead() {
		SN76489 psg = new SN76489(3579545, 60, 0);
		psg.reset();
		YM2413 fm = new YM2413(3579545, 60);
		SMSSoundOutput output = new SMSSoundOutput(44100, 100, 1);
		output.setAudioMixer(new SMSAudioMixer(psg, fm));
		// channel 0: instrument 1 at full volume, F-number 0x1AC, block 4, key on
		int[] writes = {0x30, 0x10, 0x10, 0xac, 0x20, 0x19};
		for (int i = 0; i < writes.length; i += 2) {
			fm.writeReg(writes[i], writes[i + 1]);
		}
		// That is 3579545 / 60 = 59659 cycles.
		final int cyclesPerFrame = 3579545 / 60;
		final Set<Integer> lateValues = new HashSet<>();
		final int[] samples = new int[1];
		output.setAmplitudeListener(new SoundAmplitudeListener() {
			@Override
			public void amplitude(int channel, int value) {
				// 44100 / 60 = 735 samples make one frame, so only values after 745 samples, well
				// into the second frame, are kept.
				if (channel == 4 && samples[0]++ > 44100 / 60 + 10) lateValues.add(value);
			}
		});
		// Two frames in one call are longer than the one frame of FM samples made ahead.
		output.updateBuffer(2 * cyclesPerFrame);
		// More than 10 different values mean the tone was still changing.
		assertTrue(lateValues.size() > 10, "FM amplitudes in the second frame: " + lateValues);
	}

	/** On the MSX the square wave channels keep the left/right routing of the stereo register */
	@Test
	void msxSquareWaveChannelsFollowTheStereoRegister() {
		SN76489 psg = new SN76489(3579545, 60, 0);
		psg.reset();
		MSXSoundOutput output = new MSXSoundOutput(44100, 100);
		output.setAudioMixer(new SMSAudioMixer(psg, null));
		// channel 0 on the right side only
		psg.processInput(6, 0x01, 0);
		assertFalse(output.isLeftEnabled(0));
		assertTrue(output.isRightEnabled(0));
	}
}
