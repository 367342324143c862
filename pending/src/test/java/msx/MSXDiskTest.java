package msx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MSXDiskTest {

	@TempDir
	Path dir;

	private static String read(MSXDisk disk, int address, int length) throws IOException {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++)
			text.append((char) disk.readFilesystem(address + i));
		return text.toString();
	}

	@Test
	void aMountedFolderReadsBackAsADisk() throws IOException {
		Files.write(dir.resolve("HELLO.TXT"), "Hello, MSX!".getBytes("US-ASCII"));
		MSXDisk disk = new MSXDisk(dir.toFile());

		// 512-byte sectors, 1 reserved sector, 2 FATs of 3 sectors, 112 root entries of 32 bytes
		assertEquals(0x200, disk.readFilesystem(11) | disk.readFilesystem(12) << 8);
		int rootDirectory = (1 + 2 * 3) * 512;
		int dataArea = rootDirectory + 112 * 32;
		assertEquals("HELLO   TXT", read(disk, rootDirectory, 11));
		assertEquals(11, disk.readFilesystem(rootDirectory + 28));
		int cluster = disk.readFilesystem(rootDirectory + 26) | disk.readFilesystem(rootDirectory + 27) << 8;
		int sectorsPerCluster = disk.readFilesystem(13);
		assertEquals("Hello, MSX!", read(disk, dataArea + (cluster - 2) * sectorsPerCluster * 512, 11));
	}
}
