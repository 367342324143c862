package components.input;

/**
 * The buttons on the console: Pause and Reset of the Master System, Start of the Game Gear. They
 * are read from the button slots PAUSE, RESET and START of their button input provider.
 */
public class SMSButtons {
	/**
	 * MDJoypad3 skips slots 23, 24 and 28, so one provider can hold these buttons as well as both
	 * pads.
	 */
	public static final int
		PAUSE = 23,
		RESET = 24,
		START = 28;

	private final ButtonInputProvider buttonInputProvider;

	public SMSButtons(final ButtonInputProvider buttonInputProvider) {
		this.buttonInputProvider = buttonInputProvider;
	}

	public boolean isPauseButtonPressed() {
		return buttonInputProvider.isButtonDown(PAUSE);
	}

	public boolean isStartButtonPressed() {
		return buttonInputProvider.isButtonDown(START);
	}

	/** Bit 4 of port 0xDD: 0x10 while Reset is released, 0 while it is pressed */
	public int getResetButtonState() {
		// Active low like the controller pins.
		return buttonInputProvider.isButtonDown(RESET) ? 0 : 0x10;
	}
}
