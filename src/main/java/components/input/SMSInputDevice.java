package components.input;

/**
 * A device in a controller port of the Master System or Game Gear. readData returns the pins
 * active low: bit 0 Up, 1 Down, 2 Left, 3 Right, 4 TL (button 1), 5 TR (button 2), 6 TH.
 */
public interface SMSInputDevice extends InputDevice, FrameInputDevice {
	/**
	 * An empty port: no pin is pulled low.
	 */
	public static final SMSInputDevice NULL_DEVICE = new AbstractSMSInputDevice() {
		// The base keeps TH high and ignores edges and frames, so only readData is needed. 0x7F
		// reads as nothing pressed.
		@Override
		public int readData(int cycle) {
			return 0x7F;
		}
	};

	/**
	 * Called with the levels of the TR and TH pins when the system drives them.
	 */
	public void setPins(boolean tr, boolean th, int cycle);

	/**
	 * Called with the number of cycles the system has run.
	 */
	public void update(int cycles);
}
