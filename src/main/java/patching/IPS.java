package patching;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import util.io.IOUtilities;

/**
 * An IPS patch: the header "PATCH", then records of a 3-byte offset, a 2-byte length and that many
 * bytes, and the trailer "EOF" with an optional 3-byte size the patched file is truncated to. A
 * record of length 0 is a run: a 2-byte count and the one byte that is repeated. All numbers are
 * big-endian.
 */
public class IPS {
	private static final byte[] HEADER = {'P', 'A', 'T', 'C', 'H'};
	/**
	 * The three bytes "EOF" read as a big-endian offset; a record may never start here.
	 */
	private static final int EOF = 0x454f46;
	/**
	 * The largest value of the 2-byte length and count fields.
	 */
	private static final int MAX_LENGTH = 0xffff;
	/** Runs of at least this many equal bytes are written as run records. */
	private static final int MIN_RUN = 8;

	private static class Record {
		private final int offset;
		private final int length;
		/** The bytes of a plain record, or the one repeated byte of a run. */
		private final int[] data;
		private final boolean run;

		private Record(int offset, int length, int[] data, boolean run) {
			this.offset = offset;
			this.length = length;
			this.data = data;
			this.run = run;
		}
	}

	private final List<Record> records = new ArrayList<Record>();
	/** The size the patched file is cut to, or -1 to keep it. */
	private int truncateSize = -1;

	public IPS(File patchFile) throws IOException {
		byte[] patch = read(patchFile);
		for (int i = 0; i < HEADER.length; i++) {
			// A file shorter than the header is rejected here too.
			if (i >= patch.length || patch[i] != HEADER[i]) {
				throw new IOException(patchFile.getName() + " is not an IPS patch.");
			}
		}
		int p = HEADER.length;
		// Records are read until the "EOF" offset; a record cut short throws from read.
		while (true) {
			int offset = read(patch, p, 3, patchFile);
			p += 3;
			if (offset == EOF) {
				break;
			}
			int length = read(patch, p, 2, patchFile);
			p += 2;
			if (length == 0) {
				int count = read(patch, p, 2, patchFile);
				int value = read(patch, p + 2, 1, patchFile);
				p += 3;
				records.add(new Record(offset, count, new int[] {value}, true));
			} else {
				int[] data = new int[length];
				for (int i = 0; i < length; i++) {
					data[i] = read(patch, p + i, 1, patchFile);
				}
				p += length;
				records.add(new Record(offset, length, data, false));
			}
		}
		// The truncate size is only taken when all three of its bytes follow "EOF"; one or two
		// trailing bytes are ignored.
		if (p + 3 <= patch.length) {
			truncateSize = read(patch, p, 3, patchFile);
		}
	}

	/**
	 * Builds the patch that turns the original ROM file into the modified ROM. Differences are
	 * split into records of less than 0xffff bytes (one is left for a record moved off "EOF"), and
	 * runs of equal bytes become run records. A shorter modified ROM truncates the file.
	 */
	public IPS(int[] modifiedRom, File originalRomFile) throws IOException {
		byte[] original = read(originalRomFile);
		int i = 0;
		while (i < modifiedRom.length) {
			// Bytes compare unsigned. Every byte past the end of the original counts as changed.
			if (i < original.length && (original[i] & 0xff) == modifiedRom[i]) {
				i++;
				continue;
			}
			int start = i;
			while (i < modifiedRom.length && (i >= original.length || (original[i] & 0xff) != modifiedRom[i])
					&& i - start < MAX_LENGTH - 1) {
				i++;
			}
			addRecords(modifiedRom, start, i);
		}
		// A longer modified ROM needs no size: its extra bytes are written by the records.
		if (modifiedRom.length < original.length) {
			truncateSize = modifiedRom.length;
		}
	}

	/**
	 * Adds the changed bytes from start to end, the runs in them as run records.
	 */
	private void addRecords(int[] rom, int start, int end) {
		int literalStart = start;
		int i = start;
		while (i < end) {
			int runEnd = i + 1;
			// Finds the run of bytes equal to rom[i], up to end.
			while (runEnd < end && rom[runEnd] == rom[i]) {
				runEnd++;
			}
			// Shorter runs stay in the literal, since literalStart does not move.
			if (runEnd - i >= MIN_RUN) {
				addLiteral(rom, literalStart, i);
				// The byte at "EOF" goes out as a literal, and the run starts one byte later.
				if (i == EOF) {
					// An offset that reads as "EOF" would end the patch.
					addLiteral(rom, EOF, EOF + 1);
					i++;
				}
				// The count is at most 0xfffe, so it fits the 2-byte count field.
				records.add(new Record(i, runEnd - i, new int[] {rom[i]}, true));
				literalStart = runEnd;
			}
			i = runEnd;
		}
		addLiteral(rom, literalStart, end);
	}

	/**
	 * An offset that reads as "EOF" would end the patch, so such a record starts one byte earlier.
	 */
	private void addLiteral(int[] rom, int start, int end) {
		if (end > start) {
			if (start == EOF) {
				// The extra byte is copied from rom, so it holds the value the modified ROM has
				// there.
				start--;
			}
			int[] data = new int[end - start];
			System.arraycopy(rom, start, data, 0, data.length);
			records.add(new Record(start, data.length, data, false));
		}
	}

	/**
	 * Reads a file, or an entry of a zip file named as "archive.zip/entry" as Cartridge names it:
	 * the main window opens a patch found in a zip file that way.
	 */
	private static byte[] read(File file) throws IOException {
		String path = file.getPath();
		int separator = path.lastIndexOf(File.separatorChar);
		// The zip path is only tried when no such file exists and the part before the last
		// separator ends in ".zip".
		if (!file.exists() && separator > 0 && path.substring(0, separator).toLowerCase().endsWith(".zip")) {
			ZipFile zipFile = new ZipFile(path.substring(0, separator));
			try {
				ZipEntry entry = zipFile.getEntry(path.substring(separator + 1));
				if (entry == null) {
					throw new FileNotFoundException(path);
				}
				return IOUtilities.toByteArray(zipFile.getInputStream(entry));
			} finally {
				zipFile.close();
			}
		}
		return IOUtilities.toByteArray(new FileInputStream(file));
	}

	/**
	 * Reads n bytes big-endian; n is at most 3, so the value is never negative.
	 */
	private static int read(byte[] patch, int p, int n, File patchFile) throws IOException {
		if (p + n > patch.length) {
			throw new IOException(patchFile.getName() + " ends in the middle of a record.");
		}
		int value = 0;
		for (int i = 0; i < n; i++) {
			value = (value << 8) | (patch[p + i] & 0xff);
		}
		return value;
	}

	/**
	 * Returns a patched copy of the ROM. It is longer when a record writes past its end, and cut to
	 * the truncate size when the patch has one.
	 */
	public int[] apply(int[] rom) {
		int length = rom.length;
		for (Record record : records) {
			length = Math.max(length, record.offset + record.length);
		}
		if (truncateSize >= 0) {
			// The truncate size sets the length even when it is longer than the ROM; the added
			// bytes stay 0 unless a record writes them.
			length = truncateSize;
		}
		int[] patched = new int[length];
		System.arraycopy(rom, 0, patched, 0, Math.min(rom.length, length));
		// Records are applied in order, so a later one overwrites an earlier one where they
		// overlap.
		for (Record record : records) {
			for (int i = 0; i < record.length && record.offset + i < length; i++) {
				patched[record.offset + i] = record.data[record.run ? 0 : i];
			}
		}
		return patched;
	}

	public void writeToFile(File file) throws IOException {
		// The whole patch is built in memory before the file is opened.
		ByteArrayOutputStream patch = new ByteArrayOutputStream();
		patch.write(HEADER);
		for (Record record : records) {
			write(patch, record.offset, 3);
			if (record.run) {
				// A run record has length 0, then the 2-byte count and the repeated byte.
				write(patch, 0, 2);
				write(patch, record.length, 2);
				patch.write(record.data[0]);
			} else {
				write(patch, record.length, 2);
				for (int value : record.data) {
					patch.write(value);
				}
			}
		}
		write(patch, EOF, 3);
		if (truncateSize >= 0) {
			write(patch, truncateSize, 3);
		}
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		try {
			patch.writeTo(out);
		} finally {
			out.close();
		}
	}

	private static void write(ByteArrayOutputStream out, int value, int n) {
		for (int i = n - 1; i >= 0; i--) {
			// Big-endian; ByteArrayOutputStream.write keeps the low 8 bits of each shift.
			out.write(value >> (8 * i));
		}
	}

	/**
	 * Returns every address the records write, in ascending order.
	 */
	public int[] getAffectedLocations() {
		// The BitSet counts bytes written by overlapping records only once.
		BitSet locations = new BitSet();
		for (Record record : records) {
			locations.set(record.offset, record.offset + record.length);
		}
		return locations.stream().toArray();
	}
}
