package common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * File type associations of the current Windows user, kept in the registry under
 * HKCU\Software\Classes and changed through reg.exe.
 */
public final class WindowsUtilities {

	private static final String CLASSES = "HKCU\\Software\\Classes\\";

	private WindowsUtilities() {
	}

	public static boolean isWindows() {
		// The empty default gives false rather than an exception when the property is missing.
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	/**
	 * Describes an association: { extension, ProgID, open command, default icon }.
	 */
	public static String[] fileTypeAssociation(final String extension, final String progId, final File exe, final File icon, final int iconIndex) {
		// The quotes keep a path with spaces as one argument. The icon value has the form
		// path,index, e.g. C:\app.exe,0.
		return new String[] {extension, progId, "\"" + exe.getAbsolutePath() + "\" \"%1\"", icon.getAbsolutePath() + "," + iconIndex};
	}

	/**
	 * Maps each extension that has an association to its ProgID.
	 */
	public static Map<String, String> getFileTypeAssociations(final List<String> extensions) throws IOException {
		final Map<String, String> associations = new HashMap<>();
		for (final String extension : extensions) {
			// The default value of the extension key names its ProgID. A missing key makes reg
			// fail, which gives null.
			final String progId = queryDefaultValue(CLASSES + extension);
			if (progId != null) {
				associations.put(extension, progId);
			}
		}
		return associations;
	}

	/**
	 * Associates the selected extensions (arrays from fileTypeAssociation) and removes the association
	 * of each unselected extension that still has the ProgID it is mapped to.
	 */
	public static void updateFileTypeAssociations(final List<String[]> selected, final Map<String, String> unselected) throws IOException {
		for (final String[] association : selected) {
			// reg.exe reads quotes inside a value as \"
			reg("add", CLASSES + association[1] + "\\shell\\open\\command", "/ve", "/d", association[2].replace("\"", "\\\""), "/f");
			reg("add", CLASSES + association[1] + "\\DefaultIcon", "/ve", "/d", association[3], "/f");
			// The extension is pointed at the ProgID last, after its command and icon are in
			// place.
			reg("add", CLASSES + association[0], "/ve", "/d", association[1], "/f");
		}
		for (final Map.Entry<String, String> entry : unselected.entrySet()) {
			// Only an extension still mapped to the expected ProgID is removed, so an association
			// changed since is left alone.
			if (entry.getValue().equals(queryDefaultValue(CLASSES + entry.getKey()))) {
				// /ve deletes only the default value; the key and the ProgID's keys remain.
				reg("delete", CLASSES + entry.getKey(), "/ve", "/f");
			}
		}
	}

	/**
	 * Returns the default value of the key, or null if it has none.
	 */
	private static String queryDefaultValue(final String key) throws IOException {
		final String output = reg("query", key, "/ve");
		if (output == null) {
			return null;
		}
		// \R matches CRLF as well as LF line ends.
		for (final String line : output.split("\\R")) {
			final int index = line.indexOf("REG_SZ");
			if (index >= 0) {
				// The first REG_SZ line wins. An empty value counts as no value.
				final String value = line.substring(index + "REG_SZ".length()).trim();
				return value.isEmpty() ? null : value;
			}
		}
		return null;
	}

	/**
	 * Runs reg.exe and returns its output, or null if it failed (e.g. a missing key).
	 */
	private static String reg(final String... args) throws IOException {
		final List<String> command = new ArrayList<>();
		command.add("reg");
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout leaves a single stream to drain, so the process cannot block
		// on a full error pipe.
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (InputStream in = process.getInputStream()) {
			// Reads to the end before waitFor, so a process that fills the pipe does not wait
			// forever on its output.
			in.transferTo(output);
		}
		try {
			return process.waitFor() == 0 ? output.toString() : null;
		} catch (final InterruptedException e) {
			// Restores the interrupt flag before the interruption is reported as an IOException.
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}

}
