package components.input;

/**
 * The three-button pad of the Mega Drive in a Master System port. With TH high it reads like the
 * Master System pad (B on Button 1, C on Button 2); with TH low Left and Right read low and the
 * pins of Button 1 and Button 2 carry A and Start.
 * <p>
 * Up, Down, Left, Right, B and C use the button slots of the Master System pad (8-13 for port 0,
 * 14-19 for port 1). The further buttons A, Start, X, Y, Z and Mode use the slots 20, 21, 22, 25,
 * 26, 27 for port 0 and 29-34 for port 1.
 */
public class MDJoypad3 extends AbstractSMSInputDevice {
	public static final int
		UP    = 0,
		DOWN  = 1,
		LEFT  = 2,
		RIGHT = 3,
		B     = 4,
		C     = 5,
		A     = 6,
		START = 7,
		X     = 8,
		Y     = 9,
		Z     = 10,
		MODE  = 11;

	private static final int[][] BUTTON_SLOTS = {
		{  8,  9, 10, 11, 12, 13, 20, 21, 22, 25, 26, 27 },
		{ 14, 15, 16, 17, 18, 19, 29, 30, 31, 32, 33, 34 },
	};

	private final int[] buttonSlots;
	private final ButtonInputProvider buttonInputProvider;
	/**
	 * Kept here as well because the base class's copy is private. Starting high, the pad reads
	 * like a Master System pad until TH is driven low.
	 */
	private boolean th = true;

	public MDJoypad3(final int port, final ButtonInputProvider buttonInputProvider) {
		// Only bit 0 of port counts, so port 2 uses the same slots as port 0.
		this.buttonSlots = BUTTON_SLOTS[port & 1];
		this.buttonInputProvider = buttonInputProvider;
	}

	/**
	 * button is one of the constants above, an index into buttonSlots, not a slot number.
	 */
	protected boolean isDown(final int button) {
		return buttonInputProvider.isButtonDown(buttonSlots[button]);
	}

	/** Returns the level of TH as last driven by the system */
	protected boolean isTH() {
		return th;
	}

	@Override
	public void setPins(final boolean tr, final boolean th, final int cycle) {
		this.th = th;
		super.setPins(tr, th, cycle);
	}

	@Override
	public int readData(final int cycle) {
		return th ? readTHhigh() : readTHlow();
	}

	/** Up, Down, Left, Right, B, C and TH read high, pressed buttons pull their bit low */
	protected int readTHhigh() {
		// 0x7f sets bits 0-6, TH included; only the six buttons from Up to C can clear a bit.
		int value = 0x7f;
		for (int button = UP; button <= C; button++) {
			if (isDown(button)) value &= ~(1 << button);
		}
		return value;
	}

	/** Up, Down, then Left and Right held low, A and Start; TH reads low as driven */
	protected int readTHlow() {
		// 0x33 sets Up, Down, A and Start and holds Left, Right (bits 2, 3) and TH (bit 6) low.
		int value = 0x33;
		if (isDown(UP))    value &= ~0x01;
		if (isDown(DOWN))  value &= ~0x02;
		if (isDown(A))     value &= ~0x10;
		if (isDown(START)) value &= ~0x20;
		return value;
	}
}
