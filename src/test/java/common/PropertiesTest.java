/*
 * Checks that getInt reads through to defaults, throws NumberFormatException for a missing or
 * non-numeric value, and returns the given fallback in both cases.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PropertiesTest {

	@Test
	void getIntThrowsOnMissingOrNonNumericValuesAndReadsDefaults() {
		final Properties defaults = new Properties();
		defaults.setProperty("Update", "1");
		final Properties properties = new Properties(defaults);
		properties.setProperty("Scale", "abc");

		// Update is set only in defaults, so this value comes through the chain.
		assertEquals(1, properties.getInt("Update"));
		assertThrows(NumberFormatException.class, () -> properties.getInt("Missing"));
		assertThrows(NumberFormatException.class, () -> properties.getInt("Scale"));
		assertEquals(32, properties.getInt("Missing", 32));
		assertEquals(-1, properties.getInt("Scale", -1));
	}

}
