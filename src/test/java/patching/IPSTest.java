/*
 * Round-trips IPS patches. A patch is built from an edited int array against a ROM file in a
 * temporary folder, written out, read back from the file and applied to the unedited data. The
 * checks cover the header and footer, a run record for repeated bytes, growth past the ROM's
 * length and cutting below it. They also cover a patch read from inside a zip file and files that
 * end before their records do.
 */
package patching;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The memory editor's save-as-IPS (a patch from the edited ROM against the ROM file) read back as
 * File > Apply Patch... reads it.
 */
class IPSTest {
	@TempDir
	Path dir;

	/**
	 * Keeps only the low 8 bits of each value and always writes game.gb, so a second call in one
	 * test replaces the first file.
	 */
	private File writeRom(int[] rom) throws IOException {
		byte[] bytes = new byte[rom.length];
		for (int i = 0; i < rom.length; i++) {
			bytes[i] = (byte) rom[i];
		}
		return Files.write(dir.resolve("game.gb"), bytes).toFile();
	}

	@Test
	void createWriteParseApplyRoundTrip() throws IOException {
		int[] original = new int[256];
		for (int i = 0; i < original.length; i++) {
			original[i] = i;
		}
		File romFile = writeRom(original);
		// Longer than the 256-byte ROM, so offsets 256 to 299 lie past its end; even the ones left
		// at 0 have to come from the patch.
		int[] edited = new int[300];
		System.arraycopy(original, 0, edited, 0, original.length);
		edited[3] = 0xff;
		edited[4] = 0x00;
		for (int i = 100; i < 140; i++) {
			edited[i] = 0xaa;
		}
		edited[299] = 0x12;

		File patchFile = dir.resolve("game.ips").toFile();
		new IPS(edited, romFile).writeToFile(patchFile);
		byte[] patch = Files.readAllBytes(patchFile.toPath());
		assertEquals("PATCH", new String(patch, 0, 5, "US-ASCII"));
		assertEquals("EOF", new String(patch, patch.length - 3, 3, "US-ASCII"));
		// The 40 equal bytes are one run record: offset 100, length 0, count 40, value 0xaa.
		assertTrue(new String(patch, "ISO-8859-1").contains("\0\0\u0064\0\0\0\u0028\u00aa"));

		IPS ips = new IPS(patchFile);
		int[] patched = ips.apply(original);
		assertArrayEquals(edited, patched);
		// apply returns a copy and leaves the loaded ROM as it was
		assertEquals(256, original.length);
		assertEquals(4, original[4]);
		int[] affected = ips.getAffectedLocations();
		// Offsets 3 and 4, the run 100..139 and every offset 256..299 of the growth (zeros
		// included), listed in ascending order.
		assertEquals(2 + 40 + 44, affected.length);
		assertEquals(3, affected[0]);
		assertEquals(299, affected[affected.length - 1]);
	}

	@Test
	void shorterRomTruncates() throws IOException {
		File romFile = writeRom(new int[] {1, 2, 3, 4, 5, 6});
		File patchFile = dir.resolve("cut.ips").toFile();
		// Byte 1 changes from 2 to 9, and the result is cut to the three bytes of the edited data.
		new IPS(new int[] {1, 9, 3}, romFile).writeToFile(patchFile);
		assertArrayEquals(new int[] {1, 9, 3}, new IPS(patchFile).apply(new int[] {1, 2, 3, 4, 5, 6}));
	}

	@Test
	void readsPatchInsideZipFile() throws IOException {
		File zip = dir.resolve("patches.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("fix.ips"));
			// One record with 3-byte offset 1, 2-byte size 1 and the data byte 7, then the footer.
			out.write(new byte[] {'P', 'A', 'T', 'C', 'H', 0, 0, 1, 0, 1, 7, 'E', 'O', 'F'});
		}
		// the main window opens a patch found in a zip file as "patches.zip/fix.ips"
		IPS ips = new IPS(new File(zip, "fix.ips"));
		assertArrayEquals(new int[] {0, 7, 0}, ips.apply(new int[3]));
	}

	@Test
	void rejectsFileWithoutHeaderOrCutShort() throws IOException {
		File notPatch = Files.write(dir.resolve("a.ips"), new byte[] {'P', 'A', 'T'}).toFile();
		assertThrows(IOException.class, () -> new IPS(notPatch));
		// The record claims 4 data bytes, but the file ends after one of them and has no footer.
		File cut = Files.write(dir.resolve("b.ips"), new byte[] {'P', 'A', 'T', 'C', 'H', 0, 0, 1, 0, 4, 7}).toFile();
		assertThrows(IOException.class, () -> new IPS(cut));
	}
}
