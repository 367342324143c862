package filesystem;

import java.io.IOException;

/**
 * Positions of the areas of a FAT image, computed from its boot sector.
 */
public final class FATUtilities {

	private FATUtilities() {
	}

	/**
	 * The root directory follows the reserved sectors and all file allocation tables.
	 */
	public static int getLogicalSectorOfRootDirectory(FAT fat) throws IOException {
		// For example, 1 reserved sector plus 2 tables of 9 sectors each puts the root directory
		// at sector 19.
		return fat.getNumberOfReservedLogicalSectors() + fat.getNumberOfFileAllocationTables() * fat.getLogicalSectorsPerFileAllocationTable();
	}

	/**
	 * The data area follows the root directory, which takes whole sectors.
	 */
	public static int getLogicalSectorOfDataArea(FAT fat) throws IOException {
		int bytesPerSector = fat.getBytesPerLogicalSector();
		int sizeOfRootDirectory = fat.getMaxNumberOfRootDirectories() * FAT.SIZE_DIRECTORY_ENTRY;
		// Rounds up to whole sectors. For example, 7168 bytes at 512 bytes per sector take 14
		// sectors, and 7169 bytes would take 15.
		return getLogicalSectorOfRootDirectory(fat) + (sizeOfRootDirectory + bytesPerSector - 1) / bytesPerSector;
	}
}
