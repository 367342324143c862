package components.input;

/**
 * The two-button pad of the Master System. Port 0 reads the button slots 8-13 (Up, Down, Left,
 * Right, Button 1, Button 2), port 1 the slots 14-19. A pressed button pulls its pin low; TH is
 * not connected and reads high.
 */
public class SMSJoypad extends AbstractSMSInputDevice {
	public static final int
		UP       = 0,
		DOWN     = 1,
		LEFT     = 2,
		RIGHT    = 3,
		BUTTON_1 = 4,
		BUTTON_2 = 5;

	private final int firstButton;
	private final ButtonInputProvider buttonInputProvider;

	public SMSJoypad(final int port, final ButtonInputProvider buttonInputProvider) {
		// Port 0 starts at slot 8 and port 1 at 14. Only bit 0 of port is used, e.g. port 3 gives
		// 14.
		this.firstButton = 8 + (port & 1) * 6;
		this.buttonInputProvider = buttonInputProvider;
	}

	@Override
	public int readData(final int cycle) {
		int value = 0x7f;
		for (int button = UP; button <= BUTTON_2; button++) {
			// Slot order matches bit order, so button n clears bit n; TH stays high.
			if (buttonInputProvider.isButtonDown(firstButton + button)) value &= ~(1 << button);
		}
		return value;
	}
}
