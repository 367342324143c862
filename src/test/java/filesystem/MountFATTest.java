package filesystem;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MountFATTest {
	@TempDir
	Path folder;

	/** A folder mounted as the MSX disk B: the image lists and reads back its files, also as a copy in memory. */
	@Test
	void folderImageListsAndReadsFiles() throws IOException {
		// 2500 bytes span five 512-byte sectors, and the i * 7 pattern makes a misplaced sector
		// show.
		byte[] big = new byte[2500];
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) (i * 7);
		}
		Files.write(folder.resolve("data.bin"), big);
		Files.write(folder.resolve("hello.txt"), "Hello, MSX".getBytes("US-ASCII"));

		MountFAT mounted = new MountFAT(12, folder.toFile());
		assertEquals(512, mounted.getBytesPerLogicalSector());
		// The root directory runs from sector 7 to 13: 7 sectors of 16 32-byte entries, or 112
		// entries.
		assertEquals(7, FATUtilities.getLogicalSectorOfRootDirectory(mounted));
		assertEquals(14, FATUtilities.getLogicalSectorOfDataArea(mounted));

		// The whole image is read byte by byte, so MemoryFAT over the copy must list the same
		// files.
		int[] image = new int[mounted.getTotalLogicalSectors() * mounted.getBytesPerLogicalSector()];
		for (int i = 0; i < image.length; i++) {
			image[i] = mounted.readByte(i);
		}
		for (FAT fat : new FAT[] {mounted, new MemoryFAT(12, image)}) {
			Map<String, byte[]> files = new HashMap<>();
			for (File file : fat.listFiles()) {
				byte[] content = new byte[file.getSize()];
				for (int i = 0; i < content.length; i++) {
					content[i] = (byte) fat.readByte(file.mapAddress(i));
				}
				files.put(file.getName(), content);
			}
			assertEquals(2, files.size());
			assertEquals("Hello, MSX", new String(files.get("hello.txt"), "US-ASCII"));
			assertArrayEquals(big, files.get("data.bin"));
		}
	}

	/** What the MSX writes to the disk (data, then FAT, then directory entry) lands in a new host file. */
	@Test
	void writtenFileAppearsInFolder() throws IOException {
		MountFAT fat = new MountFAT(12, folder.toFile());
		// Cluster 2 is the first data cluster and starts at sector 14.
		int fatStart = 512, rootStart = 7 * 512, dataStart = 14 * 512;
		byte[] text = "10 PRINT".getBytes("US-ASCII");
		for (int i = 0; i < text.length; i++) {
			fat.writeByte(dataStart + i, text[i]);
		}
		// cluster 2 ends its chain: entry 2 is bytes 3 and the low nibble of 4
		fat.writeByte(fatStart + 3, 0xFF);
		// $FF plus the low nibble $F make entry 2 $FFF, the end of the chain.
		fat.writeByte(fatStart + 4, 0x0F);
		int[] entry = new int[32];
		// The 8.3 name is padded with spaces, and the host file becomes prog.bas.
		String name = "PROG    BAS";
		for (int i = 0; i < 11; i++) {
			entry[i] = name.charAt(i);
		}
		entry[11] = FAT.FA_ARCHIVE;
		// Starting cluster 2 goes at byte 26 and size 8 at byte 28, with the higher bytes 0.
		entry[26] = 2;
		entry[28] = text.length;
		for (int i = 0; i < entry.length; i++) {
			fat.writeByte(rootStart + i, entry[i]);
		}
		assertArrayEquals(text, Files.readAllBytes(folder.resolve("prog.bas")));
	}

	/** A long host name keeps its file when the MSX writes the 8.3 entry back; deleting it shows the entry as deleted. */
	@Test
	void directoryEntryWrittenBackKeepsLongNameAndDeletionShows() throws IOException {
		Files.write(folder.resolve("longfilename.txt"), new byte[] {1});
		MountFAT fat = new MountFAT(12, folder.toFile());
		int rootStart = 7 * 512;
		// The first root entry is the 8.3 entry of the only file.
		int[] entry = new int[32];
		for (int i = 0; i < entry.length; i++) {
			entry[i] = fat.readByte(rootStart + i);
		}
		for (int i = 0; i < entry.length; i++) {
			fat.writeByte(rootStart + i, entry[i]);
		}
		assertTrue(Files.exists(folder.resolve("longfilename.txt")));

		// $E5 as the first name byte marks the entry deleted.
		entry[0] = 0xE5;
		for (int i = 0; i < entry.length; i++) {
			fat.writeByte(rootStart + i, entry[i]);
		}
		assertEquals(0xE5, fat.readByte(rootStart));
	}
}
