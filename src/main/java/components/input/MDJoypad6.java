package components.input;

/**
 * The six-button pad of the Mega Drive in a Master System port. It counts the rising edges of TH:
 * after the second one, TH low reads Up, Down, Left and Right all low (the pad's identification),
 * after the third one TH high reads Z, Y, X and Mode in place of Up, Down, Left and Right and TH
 * low reads them all high. After the fourth one it starts over. When TH has not risen for
 * {@link #TIMEOUT_CYCLES} the count is reset, so a game that toggles TH only twice per frame sees
 * a three-button pad.
 */
public class MDJoypad6 extends MDJoypad3 {
	/** About 1.5 ms at the Master System's clock */
	public static final int TIMEOUT_CYCLES = 5400;

	private int counter;
	private long cycles;
	/**
	 * Far in the past, so the first edge finds the count timed out; halving keeps now -
	 * lastRisingEdge from overflowing.
	 */
	private long lastRisingEdge = Long.MIN_VALUE / 2;

	public MDJoypad6(final int port, final ButtonInputProvider buttonInputProvider) {
		super(port, buttonInputProvider);
	}

	private void checkTimeout(final long now) {
		if (now - lastRisingEdge > TIMEOUT_CYCLES) {
			counter = 0;
		}
	}

	@Override
	protected void handleRisingEdgeTH(final int cycle) {
		// The cycles summed by update plus the offset inside the current run.
		long now = cycles + cycle;
		checkTimeout(now);
		// & 3 wraps the fourth edge back to 0, so the sequence starts over.
		counter = (counter + 1) & 3;
		lastRisingEdge = now;
	}

	@Override
	public void update(final int cycles) {
		this.cycles += cycles;
	}

	@Override
	public int readData(final int cycle) {
		// A read after a long pause also sees the count reset, even without a new edge.
		checkTimeout(cycles + cycle);
		if (isTH()) {
			if (counter != 3) {
				return readTHhigh();
			}
			// TH high after the third rising edge: Z, Y, X, Mode, B, C
			int value = readTHhigh() | 0x0f;
			if (isDown(Z))    value &= ~0x01;
			if (isDown(Y))    value &= ~0x02;
			if (isDown(X))    value &= ~0x04;
			if (isDown(MODE)) value &= ~0x08;
			return value;
		}
		switch (counter) {
		case 2:
			return readTHlow() & ~0x0f;
		case 3:
			return readTHlow() | 0x0f;
		default:
			return readTHlow();
		}
	}
}
