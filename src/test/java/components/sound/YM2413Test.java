package components.sound;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class YM2413Test {
	/**
	 * One sample every 72 clocks, 49715 per second.
	 */
	private static final int SAMPLE_RATE = 3579545 / 72;

	private static void write(YM2413 fm, int reg, int value) {
		fm.processInput(0, reg, 0);
		fm.processInput(1, value, 0);
	}

	/** Plays 440 Hz (F-number 290, block 5) with the given instrument and key on */
	private static YM2413 playA4(int instrument) {
		YM2413 fm = new YM2413(3579545, 60);
		write(fm, 0x10, 290 & 0xff);
		write(fm, 0x30, instrument << 4);
		// Bit 4 keys on, bits 1-3 hold the block, and bit 0 holds bit 8 of the F-number (290 >> 8
		// = 1).
		write(fm, 0x20, 0x10 | 5 << 1 | 290 >> 8);
		return fm;
	}

	/** Generates samples the way the mixer does, all slots sharing one buffer; null when silent */
	private static float[] generate(YM2413 fm, int samples) {
		float[] buffer = new float[samples];
		float[][] channels = new float[14][];
		// Every slot points at the same buffer, so whatever a channel writes ends up in it.
		Arrays.fill(channels, buffer);
		fm.generateChannels(channels, samples);
		// generateChannels sets silent channels' entries to null, so any entry left means
		// something sounded.
		for (float[] channel : channels)
			if (channel != null) return buffer;
		return null;
	}

	private static int risingZeroCrossings(float[] samples) {
		int count = 0;
		for (int i = 1; i < samples.length; i++)
			if (samples[i - 1] < 0 && samples[i] >= 0) count++;
		return count;
	}

	@Test
	void keyOnWithBuiltInInstrumentPlaysTheToneOfItsFrequency() {
		YM2413 fm = playA4(4); // flute
		// The first half second is dropped so the tone has settled.
		generate(fm, SAMPLE_RATE / 2); // attack and decay
		float[] tone = generate(fm, SAMPLE_RATE / 2);
		assertNotNull(tone);
		// Half a second of 440 Hz gives 220 rising crossings, give or take 4.
		assertEquals(220, risingZeroCrossings(tone), 4);
	}

	@Test
	void keyOffDecaysToSilence() {
		YM2413 fm = playA4(1); // violin, a sustained instrument
		generate(fm, SAMPLE_RATE / 2);
		assertNotNull(generate(fm, SAMPLE_RATE / 10));
		// Same block and F-number with bit 4 clear is a key off.
		write(fm, 0x20, 5 << 1 | 290 >> 8);
		// Waits up to 3 seconds, in tenths, for the release to end.
		for (int i = 0; i < 30 && generate(fm, SAMPLE_RATE / 10) != null; i++);
		assertNull(generate(fm, SAMPLE_RATE / 10));
	}

	@Test
	void rhythmModeReplacesChannels6To8WithTheDrums() {
		YM2413 fm = playA4(4);
		write(fm, 0x26, 0x15);
		// Bit 5 turns rhythm mode on, and bit 4 keys the bass drum.
		write(fm, 0x0e, 0x30); // rhythm mode, bass drum key on
		float[][] channels = new float[14][];
		for (int i = 0; i < channels.length; i++) channels[i] = new float[100];
		fm.generateChannels(channels, 100);
		assertNotNull(channels[0]);
		assertNull(channels[6]); // keyed on, but played as the bass drum
		// Index 9 carries the bass drum; index 10, not keyed, stays silent.
		assertNotNull(channels[9]);
		assertNull(channels[10]);
	}

	@Test
	void registerWriteEventsAndStateRoundTrip() {
		YM2413 fm = playA4(4);
		YM2413.State live = fm.getState();
		List<int[]> events = new ArrayList<>();
		// Each event records register $30 as it stands when the event fires.
		fm.addOutputListener((event, data, extra) -> events.add(new int[] { event, data, live.getReg(0x30) }));
		fm.processInput(0, 0x30, 0);
		fm.processInput(1, 0x45, 150);
		// sync with the position in the frame, then the write seen before the old value is replaced
		assertArrayEquals(new int[] { 0x33007f, 150, 0x40 }, events.get(1));
		// The register number sits in the low 6 bits and the value is shifted by 6: $30 | $45 << 6
		// = $1170. $30 still reads $40 from instrument 4.
		assertArrayEquals(new int[] { 0x330000, 0x30 | 0x45 << 6, 0x40 }, events.get(2));

		// The clone keeps $45 while the live state follows later writes.
		YM2413.State saved = live.clone();
		write(fm, 0x10, 0);
		write(fm, 0x20, 0);
		assertEquals(0x45, saved.getReg(0x30));
		assertEquals(0, live.getReg(0x20));

		YM2413 restored = new YM2413(3579545, 60);
		restored.setState(saved);
		for (int reg = 0; reg < 64; reg++)
			assertEquals(saved.getReg(reg), restored.getState().getReg(reg));
		generate(restored, SAMPLE_RATE / 2);
		assertEquals(220, risingZeroCrossings(generate(restored, SAMPLE_RATE / 2)), 4);
	}
}
