package common;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Menu item that takes its mnemonic as a character (also lower case) and keeps its mnemonic and
 * accelerator when an action without them is set.
 */
public class MenuItem extends JMenuItem {

	public MenuItem() {
		super();
	}

	public MenuItem(final String text) {
		super(text);
	}

	/**
	 * The mnemonic is a character such as 'r' or 114; lower-case letters become their key codes.
	 */
	public MenuItem(final String text, final int mnemonic) {
		super(text);
		// The cast picks the char overload of setMnemonic, which turns 'a' to 'z' into the key
		// codes of 'A' to 'Z'; the int overload would take 114 as a raw key code.
		setMnemonic((char) mnemonic);
	}

	@Override
	protected void configurePropertiesFromAction(final Action action) {
		// Read before super, which sets them from the action and may clear them.
		final int mnemonic = getMnemonic();
		final KeyStroke accelerator = getAccelerator();
		super.configurePropertiesFromAction(action);
		// With a null action, the values super set are kept.
		if (action != null && action.getValue(Action.MNEMONIC_KEY) == null) {
			setMnemonic(mnemonic);
		}
		if (action != null && action.getValue(Action.ACCELERATOR_KEY) == null) {
			setAccelerator(accelerator);
		}
	}

}
