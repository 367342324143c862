/*
 * Loads a ROM image as unsigned byte values, either from a plain file or from an entry inside a
 * zip archive, picks a .sav path for save RAM, and can apply an IPS patch. Subclasses supply bank
 * mapping, reads, writes and the shutdown step. enableShutdownHook makes that step run at JVM
 * exit, and eject runs it directly and then unregisters the hook. The CRC32 and MD5 checksums
 * cover the current ROM contents, including any patch.
 */
package components.cartridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import patching.IPS;

import util.io.IOUtilities;

public abstract class Cartridge {
	protected static final long	WRITE_TO_FILE_THROTTLE	= 5000L;

	/** ROM data */
	protected int[] rom;

	/** Filename of where to read and write the SRAM */
	protected final String ramFilename;
	/** Whether the JVM shutdown hook has been registered */
	private boolean hasShutdownHook;
	/** Thread that is run on JVM shutdown */
	private final Thread shutdownHook = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				shutdown();
			}
			catch (Throwable t) {
			}
		}
	});

	protected Cartridge(int[] rom) {
		this.rom = rom;
		this.ramFilename = null;
	}

	protected Cartridge(String filename, IPS ips) throws IOException {
		// Read input file
		InputStream in;
		ZipFile zipFile = null;
		// A path containing ".zip" is split at its last separator into archive and entry, e.g.
		// "games/pack.zip/tetris.gb" gives archive "games/pack.zip", entry "tetris.gb" and save
		// file "games/pack/tetris.sav".
		if (filename.toLowerCase().contains(".zip")) {
			final int lastDirectorySeperator = filename.lastIndexOf(File.separatorChar);
			// Without a separator there is no entry name to look up.
			if (lastDirectorySeperator < 0) throw new FileNotFoundException("File within zip file is unspecified.");
			final String zipName = filename.substring(0, lastDirectorySeperator);
			final String zipFilename = filename.substring(lastDirectorySeperator+1);

			zipFile = new ZipFile(zipName);
			in = zipFile.getInputStream(zipFile.getEntry(zipFilename));
			final int lastDotIndex = zipFilename.lastIndexOf('.');
			final String zipFilenameNoExt = lastDotIndex > 0 ? zipFilename.substring(0, lastDotIndex) : zipFilename;
			this.ramFilename = zipName.substring(0, zipName.lastIndexOf('.')) +
					File.separatorChar + zipFilenameNoExt + ".sav";
		}
		else {
			in = new FileInputStream(new File(filename));
			// For example, "roms/a.gb" gives "roms/a.sav".
			this.ramFilename = makeRamFilename(filename);
		}

		// Read binary file from disk
		final byte[] romBinary= IOUtilities.toByteArray(in);
		if (zipFile != null) zipFile.close();

		this.rom = new int[romBinary.length];
		for (int i = 0; i < romBinary.length; i++) {
			// Masking turns Java's signed bytes into 0..255, e.g. byte -1 becomes 255.
			rom[i] = romBinary[i] & 0xff;
		}

		// Apply IPS patch if it is provided
		if (ips != null) applyPatch(ips, false);
	}

	public static final String makeRamFilename(String filename) {
		// Requiring an index above 0 keeps a name that starts with its only dot whole, e.g. ".gb"
		// gives ".gb.sav".
		final int lastDotIndex = filename.lastIndexOf('.');
		return (lastDotIndex > 0 ? filename.substring(0, lastDotIndex) : filename) + ".sav";
	}

	public boolean applyPatch(IPS ips, boolean destructive) {
		int[] newRom = ips.apply(rom);

		// A same-length destructive patch is copied into the existing array, so holders of the old
		// reference see the new bytes; any other case swaps in the new array.
		if (destructive && newRom.length == rom.length) {
			System.arraycopy(newRom, 0, rom, 0, newRom.length);
		}
		else {
			rom = newRom;
		}

		// Return false when a destructive patch ended up replacing the ROM array
		return !(destructive && newRom == rom);
	}

	public int calcCRC32() {
		final CRC32 crc = new CRC32();
		// CRC32.update(int) uses the low eight bits, which here already hold the whole 0..255
		// value.
		for (final int i : rom) crc.update(i);
		return (int) crc.getValue();
	}

	public byte[] calcMD5() {
		try {
			final MessageDigest md = MessageDigest.getInstance("MD5");
			// Casting back to byte restores the original file byte for the digest.
			for (final int i : rom) md.update((byte) i);
			return md.digest();
		}
		catch (NoSuchAlgorithmException t) {
			t.printStackTrace();
			return null;
		}
	}

	public int[] getRom() {
		return rom;
	}

	protected void enableShutdownHook() {
		// The flag avoids a second registration, which Runtime rejects with
		// IllegalArgumentException.
		if (!hasShutdownHook) Runtime.getRuntime().addShutdownHook(shutdownHook);
		hasShutdownHook = true;
	}

	public void eject() {
		shutdown();
		Runtime.getRuntime().removeShutdownHook(shutdownHook);
	}

	/**
	 * Does nothing by default; subclasses can override it to advance their own timing.
	 */
	public void update(int cycles) {}

	public abstract boolean hasSRAM();
	public abstract int[] getSRAM();

	public abstract void reset();
	public abstract int readByte(int addr, int tick);
	public abstract void processWrite(int addr, int value, int tick);
	public abstract boolean isROMaddress(int addr);
	public abstract boolean isSRAMaddress(int addr);
	public abstract int mapAddress(int addr);
	public abstract int mapAddress(int addr, int bank);

	/** Called on eject and on JVM shutdown */
	protected abstract void shutdown();

	// Debugging -------------------------------------------------------------
	public abstract int getBank0();
	public abstract int getBank1();
	public abstract int getBank2();
	public abstract boolean isSRAMenabled();
	public abstract int getSRAMbank();
	public abstract void setBank0(int b);
	public abstract void setBank1(int b);
	public abstract void setBank2(int b);
	public abstract void setSRAMenabled(boolean b);
	public abstract void setSRAMbank(int b);
}
