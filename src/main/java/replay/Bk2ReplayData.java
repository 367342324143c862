package replay;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A .bk2 movie: a zip file whose entry "Input Log.txt" holds the input of each frame. Test cases add
 * further entries, such as "Assertions.txt".
 */
public class Bk2ReplayData implements Closeable {
	private final ZipFile zipFile;
	private MSXInputLog msxInputLog;

	public Bk2ReplayData(File file) throws IOException {
		// The zip stays open until close; streams from getFile read from it.
		zipFile = new ZipFile(file);
	}

	/**
	 * The log is read once. Every call returns the same log, so that whoever watches it sees the
	 * frames the replay has used up.
	 */
	public MSXInputLog getMSXInputLog() throws IOException {
		// If reading fails, the field stays null and the next call tries again.
		if (msxInputLog == null) {
			msxInputLog = new MSXInputLog(getFile("Input Log.txt"));
		}
		return msxInputLog;
	}

	public InputStream getFile(String name) throws IOException {
		ZipEntry entry = zipFile.getEntry(name);
		if (entry == null) {
			// The message names the entry and the zip's file name without its directory.
			throw new FileNotFoundException(name + " is missing in " + new File(zipFile.getName()).getName());
		}
		return zipFile.getInputStream(entry);
	}

	@Override
	public void close() throws IOException {
		// Closing the zip also closes the streams getFile handed out.
		zipFile.close();
	}
}
