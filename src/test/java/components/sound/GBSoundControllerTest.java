/*
 * Runs channel 1 of the Game Boy sound controller through a GBSoundOutput and checks what comes
 * out. A triggered square wave must cross zero at its set frequency and peak at its volume. A
 * length counter must stop the channel and clear its NR52 bit, and powering off must clear the
 * registers. Register writes go in through processInput, and the output listener feeds samples and
 * NR52 values back to the test.
 */
package components.sound;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import output.GBSoundOutput;

class GBSoundControllerTest {

	/** Wires the controller to a GBSoundOutput the way GameBoy does and records channel 1's output */
	private static GBSoundController connect(List<Integer> samples, int[] nr52) {
		GBSoundController sound = new GBSoundController();
		GBSoundOutput output = new GBSoundOutput(44100, 100);
		output.setController(sound);
		output.setAmplitudeListener((channel, value) -> {
			if (channel == 0)
				samples.add(value);
		});
		// Port 0x27 carries samples, and a negative value marks the end of a frame; port 0x26
		// reports NR52 into nr52[0].
		sound.addOutputListener((port, data, cycle) -> {
			if (port == 0x27) {
				if (data < 0)
					output.finishFrame();
				else
					output.updateBuffer(data);
			} else if (port == 0x26)
				nr52[0] = data;
		});
		sound.reset();
		return sound;
	}

	@Test
	void triggeredSquareWavePlaysAtItsFrequency() {
		List<Integer> samples = new ArrayList<>();
		GBSoundController sound = connect(samples, new int[1]);
		sound.processInput(0x26, 0x80, 8192);
		sound.processInput(0x24, 0x77, 8192);
		sound.processInput(0x25, 0x11, 8192);
		sound.processInput(0x11, 0x80, 8192); // 50% duty
		sound.processInput(0x12, 0xf0, 8192); // volume 15
		// The tone is 131072 / (2048 - x) Hz, so 131072 / 441 = 297 gives x = 1751 and a tone of
		// about 441.3 Hz.
		int frequency = 2048 - 131072 / 441; // 441 Hz
		sound.processInput(0x13, frequency & 0xff, 8192);
		// Bit 7 triggers the channel, and 1751 >> 8 = 6 supplies the top three frequency bits.
		sound.processInput(0x14, 0x80 | frequency >> 8, 8192);
		// 0xf1 is the power bit 0x80, plus the 0x70 bits that read as set even after power-off,
		// plus bit 0 for channel 1.
		assertEquals(0xf1, sound.readPort(0x26, 8192));
		for (int i = 0; i < 512; i++) // one second
			sound.clock(false);

		// Each step from zero or below to above zero starts one period, so the count over one
		// second is the frequency.
		int rising = 0;
		for (int i = 1; i < samples.size(); i++)
			if (samples.get(i - 1) <= 0 && samples.get(i) > 0)
				rising++;
		assertEquals(441, rising, 2);
		assertEquals(15, samples.stream().mapToInt(Integer::intValue).max().getAsInt());
	}

	@Test
	void lengthCounterStopsTheChannelAndClearsItsNR52Bit() {
		int[] nr52 = new int[1];
		GBSoundController sound = connect(new ArrayList<>(), nr52);
		sound.processInput(0x26, 0x80, 8192);
		sound.processInput(0x12, 0xf0, 8192);
		sound.processInput(0x11, 62, 8192); // 2 steps left
		sound.processInput(0x14, 0xc0, 8192); // trigger with length enabled
		assertEquals(0xf1, nr52[0]);
		sound.clock(false); // step 0 clocks the length
		assertTrue(sound.isChannelEnabled(0));
		sound.clock(false); // step 1 does not
		sound.clock(false); // step 2 does
		assertFalse(sound.isChannelEnabled(0));
		assertEquals(0xf0, nr52[0]);
		// Powering off clears the registers
		sound.processInput(0x26, 0x00, 8192);
		// NR11's duty bits are cleared, while its low six bits read back as ones.
		assertEquals(0x3f, sound.readPort(0x11, 8192));
		assertEquals(0x70, nr52[0]);
	}
}
