/*
 * Checks that key strokes are stored as text under the prefix joined to the key name and are read
 * back through a defaults chain, and that a removed binding reads as null.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

class PropertyBasedKeySettingsTest {

	@Test
	void roundTripsKeyStrokesInTheFormKeyStrokeParses() {
		final Properties defaults = new Properties();
		final KeyStroke reset = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
		// Writes to defaults under "KeysReset", with the prefix and name joined without a
		// separator.
		new PropertyBasedKeySettings(defaults, "Keys").setKeyStroke("Reset", reset);
		// The key setup dialog parses the stored text itself.
		assertEquals(reset, KeyStroke.getKeyStroke(defaults.getProperty("KeysReset")));

		final Properties properties = new Properties(defaults);
		final KeySettings settings = new PropertyBasedKeySettings(properties, "Keys");
		assertEquals(reset, settings.getKeyStroke("Reset"));
		settings.setKeyStroke("Reset", KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0));
		// A fresh instance over the same Properties sees the change, so the binding lives in the
		// Properties, not in the settings object.
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0), new PropertyBasedKeySettings(properties, "Keys").getKeyStroke("Reset"));
		// An unbound key stays unbound instead of falling back to its default.
		settings.setKeyStroke("Reset", null);
		assertNull(settings.getKeyStroke("Reset"));
		assertNull(settings.getKeyStroke("Missing"));
	}

}
