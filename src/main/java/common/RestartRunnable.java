package common;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Starts the application's jar again; meant to run as a shutdown hook. The new process is started
 * with java -jar and the given arguments. If that fails, the jar is opened through the desktop,
 * which cannot pass arguments, so they are handed over in a file that parseArgs() reads.
 */
public abstract class RestartRunnable implements Runnable {

	/**
	 * The name is fixed in the temp directory, so the restarted process finds the file without
	 * being told where it is.
	 */
	private static final File ARGS_FILE = new File(System.getProperty("java.io.tmpdir"), "RestartRunnable.args");

	/**
	 * Returns the arguments handed over by a restart through the desktop, or an empty array when the
	 * program was not started that way. The hand-over file is deleted.
	 */
	public static String[] parseArgs() {
		if (!ARGS_FILE.isFile()) {
			return new String[0];
		}
		try {
			// One argument per line, so an argument that contains a line break comes back as
			// several.
			final List<String> lines = Files.readAllLines(ARGS_FILE.toPath(), StandardCharsets.UTF_8);
			return lines.toArray(new String[0]);
		} catch (final IOException e) {
			e.printStackTrace();
			return new String[0];
		} finally {
			// Deleted even when reading fails, so a later ordinary start does not pick up old
			// arguments.
			ARGS_FILE.delete();
		}
	}

	protected abstract File getJARFile();

	protected abstract String[] getArgs();

	/**
	 * Called before the jar is opened through the desktop.
	 */
	protected void prepareDesktopOpen() {
	}

	/**
	 * Adds environment variables for the new process started with java -jar.
	 */
	protected void collectAdditionalEnvironmentVariables(final Map<String, String> environment) {
	}

	@Override
	public void run() {
		final File jar = getJARFile();
		try {
			final List<String> command = new ArrayList<>();
			// Uses the java executable of the running runtime, so the new process runs on the same
			// Java.
			command.add(new File(new File(System.getProperty("java.home"), "bin"), "java").getPath());
			command.add("-jar");
			command.add(jar.getAbsolutePath());
			command.addAll(Arrays.asList(getArgs()));
			final ProcessBuilder builder = new ProcessBuilder(command);
			collectAdditionalEnvironmentVariables(builder.environment());
			builder.inheritIO();
			builder.start();
		} catch (final IOException | RuntimeException e) {
			e.printStackTrace();
			try {
				prepareDesktopOpen();
				// Written before the jar is opened, so the file already exists when the new
				// process calls parseArgs().
				Files.write(ARGS_FILE.toPath(), Arrays.asList(getArgs()), StandardCharsets.UTF_8);
				Desktop.getDesktop().open(jar);
			} catch (final IOException | RuntimeException e2) {
				// The jar did not open, so the file is removed and a later manual start gets no
				// arguments.
				ARGS_FILE.delete();
				e2.printStackTrace();
			}
		}
	}

}
