package components.input;

/**
 * Gives the state of the buttons. Each button map row (primary and alternate binding) holds one
 * entry per button slot; a negative entry leaves the slot unmapped.
 */
public interface ButtonInputProvider {
	/**
	 * Told when a mapped button gets pressed.
	 */
	public interface ButtonListener {
		public void buttonPressed();
	}

	/**
	 * button is a slot number; the devices in this package use slots 8 to 34.
	 */
	public boolean isButtonDown(int button);

	public int[] getButtonMap(int row);

	/**
	 * Indexed as map[row][slot], the same rows that getButtonMap returns.
	 */
	public void setButtonMap(int[][] map);

	public void setRequireWindowFocus(boolean requireWindowFocus);

	public void addButtonListener(ButtonListener listener);

	public void removeButtonListener(ButtonListener listener);
}
