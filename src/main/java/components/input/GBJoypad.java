package components.input;

/**
 * The low nibble of the joypad 1 register corresponds to:<br>
 *     bit 0 - Right / A<br>
 *     bit 1 - Left / B<br>
 *     bit 2 - Up / Select<br>
 *     bit 3 - Down / Start
 */
public class GBJoypad {
	public static final int
		GBKEY_A      = 0,
		GBKEY_B      = 1,
		GBKEY_SELECT = 2,
		GBKEY_START  = 3,
		GBKEY_RIGHT  = 4,
		GBKEY_LEFT   = 5,
		GBKEY_UP     = 6,
		GBKEY_DOWN   = 7,
		GBKEY_END    = 8;

	private final ButtonInputProvider buttonInputProvider;

	public GBJoypad(final ButtonInputProvider buttonInputProvider) {
		if (buttonInputProvider == null) throw new IllegalArgumentException("buttonInputProvider must not be null");
		this.buttonInputProvider = buttonInputProvider;
	}

	/** Returns the button input provider associated with this joypad */
	public ButtonInputProvider getInputProvider() {
		return buttonInputProvider;
	}

	public int getKeyStates(final int input) {
		// Or-ing with 0xcf forces bits 0-3, 6 and 7 high, leaving only the select bits 4 and 5
		// from input; a key then pulls its bit low.
		int value = input | 0xcf;
		// Neither buttons nor d-pad pressed -> active keys are 1 (so that they can later get erased depending on what's pressed)
		// If a button is pressed -> erase the bit in correspondance with that button
		if ((value & 0x20) == 0x00) {
			if (buttonInputProvider.isButtonDown(GBKEY_A)) value &= ~1;
			if (buttonInputProvider.isButtonDown(GBKEY_B)) value &= ~2;
			if (buttonInputProvider.isButtonDown(GBKEY_SELECT)) value &= ~4;
			if (buttonInputProvider.isButtonDown(GBKEY_START))  value &= ~8;
		}
		if ((value & 0x10) == 0x00) {
			if (buttonInputProvider.isButtonDown(GBKEY_RIGHT)) value &= ~1;
			if (buttonInputProvider.isButtonDown(GBKEY_LEFT))  value &= ~2;
			if (buttonInputProvider.isButtonDown(GBKEY_UP))    value &= ~4;
			if (buttonInputProvider.isButtonDown(GBKEY_DOWN))  value &= ~8;
		}
		return value;
	}
}
