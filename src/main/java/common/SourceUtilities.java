package common;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Where classes are loaded from.
 */
public final class SourceUtilities {

	private SourceUtilities() {
	}

	/**
	 * Returns the jar file or the class directory the class was loaded from.
	 */
	public static File getLocation(final Class<?> c) {
		try {
			return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (final URISyntaxException e) {
			// The raw URL path is not decoded, so escapes such as %20 stay in the file name.
			return new File(c.getProtectionDomain().getCodeSource().getLocation().getPath());
		}
	}

}
