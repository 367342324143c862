package common;

import javax.swing.KeyStroke;

/**
 * Key strokes bound to named actions.
 */
public interface KeySettings {

	/**
	 * Returns null when the action is unbound.
	 */
	KeyStroke getKeyStroke(String action);

	/**
	 * A null stroke leaves the action unbound.
	 */
	void setKeyStroke(String action, KeyStroke stroke);

}
