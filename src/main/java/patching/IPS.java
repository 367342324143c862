package patching;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import util.io.IOUtilities;

/**
 * An IPS patch: "PATCH", then records of a 3-byte offset and a 2-byte size followed by that many
 * bytes (size 0: a 2-byte count and one byte repeated), then "EOF" and an optional 3-byte length
 * the patched file is cut to.
 */
public class IPS {

	/** Per record: offset, then the bytes to write there */
	private final List<int[]> records = new ArrayList<int[]>();
	private int truncateLength = -1;

	public IPS(File ipsFile) throws IOException {
		final byte[] data;
		try (InputStream in = new FileInputStream(ipsFile)) {
			data = IOUtilities.toByteArray(in);
		}
		if (data.length < 8 || !new String(data, 0, 5, "US-ASCII").equals("PATCH"))
			throw new IOException("Not an IPS patch: " + ipsFile);
		int pos = 5;
		while (true) {
			if (pos + 3 > data.length)
				throw new IOException("IPS patch ends without EOF: " + ipsFile);
			final int offset = read(data, pos, 3);
			pos += 3;
			if (offset == 0x454f46) // "EOF"
				break;
			int size = read(data, pos, 2);
			pos += 2;
			final int[] record;
			if (size == 0) {
				size = read(data, pos, 2);
				record = new int[size + 1];
				for (int i = 1; i <= size; i++)
					record[i] = data[pos + 2] & 0xff;
				pos += 3;
			}
			else {
				record = new int[size + 1];
				for (int i = 1; i <= size; i++)
					record[i] = data[pos++] & 0xff;
			}
			record[0] = offset;
			records.add(record);
		}
		if (pos + 3 <= data.length)
			truncateLength = read(data, pos, 3);
	}

	private static int read(byte[] data, int pos, int length) throws IOException {
		if (pos + length > data.length)
			throw new IOException("IPS patch is cut short");
		int value = 0;
		for (int i = 0; i < length; i++)
			value = value << 8 | data[pos + i] & 0xff;
		return value;
	}

	/** Returns a new, patched copy of rom, grown or cut to the length the patch asks for */
	public int[] apply(int[] rom) {
		int length = rom.length;
		for (final int[] record : records)
			length = Math.max(length, record[0] + record.length - 1);
		if (truncateLength >= 0)
			length = truncateLength;
		final int[] patched = new int[length];
		System.arraycopy(rom, 0, patched, 0, Math.min(rom.length, length));
		for (final int[] record : records)
			for (int i = 1; i < record.length && record[0] + i - 1 < length; i++)
				patched[record[0] + i - 1] = record[i];
		return patched;
	}
}
