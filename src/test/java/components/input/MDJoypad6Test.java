package components.input;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.junit.jupiter.api.Test;

class MDJoypad6Test {
	static ButtonInputProvider pressed(final Integer... slots) {
		// Set.of rejects duplicate or null slots.
		final Set<Integer> down = Set.of(slots);
		return new AbstractButtonInputProvider() {
			@Override
			public boolean isButtonDown(int button) {
				return down.contains(button);
			}

			@Override
			public int[] getButtonMap(int row) {
				return null;
			}

			@Override
			public void setButtonMap(int[][] map) {
			}

			@Override
			public void setRequireWindowFocus(boolean requireWindowFocus) {
			}
		};
	}

	/** Up, A (slot 20) and X (slot 22) held on port 0, TH toggled as a game reads a six-button pad */
	@Test
	void thCounterSequence() {
		MDJoypad6 pad = new MDJoypad6(0, pressed(8, 20, 22));
		int[] expected = {
			0x7e, 0x22,	// C B R L D U, S A 0 0 D U
			0x7e, 0x22,
			0x7e, 0x20,	// third TH low: S A 0 0 0 0
			0x7b, 0x2f,	// C B M X Y Z, S A 1 1 1 1
			0x7e, 0x22,	// starts over
		};
		for (int i = 0; i < expected.length; i++) {
			// TH is high on even reads and low on odd ones, and each read comes 10 cycles after
			// its change.
			pad.setPins(true, (i & 1) == 0, i * 20);
			assertEquals(expected[i], pad.readData(i * 20 + 10), "read " + i);
		}
	}

	/** Without a rising edge of TH for 1.5 ms the pad forgets the count */
	@Test
	void counterTimesOut() {
		MDJoypad6 pad = new MDJoypad6(0, pressed(8, 20, 22));
		pad.setPins(true, false, 0);
		pad.setPins(true, true, 10);
		pad.setPins(true, false, 20);
		pad.setPins(true, true, 30);
		// Past the timeout the count restarts, so the next TH low reads $22 like the first one,
		// not the $20 of the third.
		pad.update(MDJoypad6.TIMEOUT_CYCLES + 100);
		pad.setPins(true, false, 0);
		assertEquals(0x22, pad.readData(0));
	}
}
