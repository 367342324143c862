package common;

/**
 * Settings store with integer accessors.
 */
public class Properties extends java.util.Properties {

	public Properties() {
		super();
	}

	public Properties(final java.util.Properties defaults) {
		super(defaults);
	}

	/**
	 * Throws NumberFormatException when the key is missing (also from the defaults) or its value is
	 * not a number.
	 */
	public int getInt(final String key) {
		return Integer.parseInt(getProperty(key));
	}

	/**
	 * Returns defaultValue when the key is missing or its value is not a number.
	 */
	public int getInt(final String key, final int defaultValue) {
		try {
			// Only NumberFormatException is caught; it covers both a missing key and a value such
			// as "12a".
			return getInt(key);
		} catch (final NumberFormatException e) {
			return defaultValue;
		}
	}

}
