package sstates;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import system.EmulatableSystem;

/**
 * A saved machine state: taken from a running system (then written with writeToFile) or read from
 * a file (then handed to EmulatableSystem.setState through getState). Save state files store
 * numbers little-endian.
 */
public abstract class SaveState {

	/** The machine state this save state holds; it does not change when the system runs on. */
	public abstract EmulatableSystem.State getState();

	public abstract void writeToFile(File file) throws IOException;

	/** A missing file throws FileNotFoundException, which the main window's callers expect for an empty slot */
	protected static ByteBuffer readFile(File file) throws IOException {
		try (FileInputStream in = new FileInputStream(file)) {
			// The whole file is read at once; the byte order makes getShort and getInt read
			// little-endian.
			return ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
		}
	}

	protected static void writeWord(ByteArrayOutputStream out, int value) {
		// write keeps only the low 8 bits: 0x1234 gives 34 then 12.
		out.write(value);
		out.write(value >> 8);
	}

	protected static void writeInt(ByteArrayOutputStream out, int value) {
		writeWord(out, value);
		// 0x12345678 gives 78 56 34 12.
		writeWord(out, value >> 16);
	}

	protected static void writeBytes(ByteArrayOutputStream out, int[] data, int length) {
		for (int i = 0; i < length; i++) {
			// Exactly length bytes: 0 past the end of data, and data beyond length is dropped.
			out.write(i < data.length ? data[i] : 0);
		}
	}

	protected static int[] readBytes(ByteBuffer in, int length) {
		int[] data = new int[length];
		for (int i = 0; i < length; i++) {
			data[i] = in.get() & 0xff;
		}
		return data;
	}
}
