package common;

import java.util.Properties;

import javax.swing.KeyStroke;

/**
 * Stores each key stroke as the property prefix + action, in the form KeyStroke.getKeyStroke(String)
 * parses (e.g. "ctrl pressed S").
 */
public class PropertyBasedKeySettings implements KeySettings {

	private final Properties properties;
	private final String prefix;

	/**
	 * The properties are kept, not copied, so key strokes set here go straight into them.
	 */
	public PropertyBasedKeySettings(final Properties properties, final String prefix) {
		this.properties = properties;
		this.prefix = prefix;
	}

	@Override
	public KeyStroke getKeyStroke(final String action) {
		// The key is prefix + action with no separator: prefix "key." and action "save" give
		// "key.save".
		final String value = properties.getProperty(prefix + action);
		// A missing, empty or unparsable value gives null.
		return value == null ? null : KeyStroke.getKeyStroke(value);
	}

	@Override
	public void setKeyStroke(final String action, final KeyStroke stroke) {
		// An unbound action is stored as an empty value rather than removed, so that it does not
		// fall back to a default and the empty value is copied along with the other settings.
		properties.setProperty(prefix + action, stroke == null ? "" : stroke.toString());
	}

}
