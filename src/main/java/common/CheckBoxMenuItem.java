package common;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.KeyStroke;

/**
 * Check box menu item that keeps its mnemonic and accelerator when an action without them is set.
 */
public class CheckBoxMenuItem extends JCheckBoxMenuItem {

	public CheckBoxMenuItem(final String text) {
		super(text);
	}

	public CheckBoxMenuItem(final String text, final boolean selected) {
		super(text, selected);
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
