/*
 * Describes a FAT image through boot-sector getters, raw byte access, stream export and a root
 * listing, plus layout constants and attribute bits.
 */
package filesystem;

import java.io.IOException;
import java.io.OutputStream;

public interface FAT {

	int SIZE_DIRECTORY_ENTRY = 0x20;
	/**
	 * Equals the entry size minus one.
	 */
	int MASK_DIRECTORY_ENTRY = 0x1f;

	/**
	 * Data-area clusters are numbered from 2; AbstractFAT subtracts this before scaling by cluster
	 * size.
	 */
	int NUMBER_OF_FIRST_CLUSTER = 2;

	// file attributes
	int FA_READ_ONLY = 0x01;
	int FA_HIDDEN = 0x02;
	int FA_SYSTEM = 0x04;
	int FA_VOLUME_LABEL = 0x08;
	int FA_SUBDIRECTORY = 0x10;
	int FA_ARCHIVE = 0x20;
	int FA_DEVICE = 0x40;
	int FA_RESERVED = 0x80;
	
	int getBytesPerLogicalSector() throws IOException;

	int getLogicalSectorsPerCluster() throws IOException;

	int getNumberOfReservedLogicalSectors() throws IOException;

	int getNumberOfFileAllocationTables() throws IOException;

	int getMaxNumberOfRootDirectories() throws IOException;

	int getTotalLogicalSectors() throws IOException;

	int getMediaDescriptor() throws IOException;

	int getLogicalSectorsPerFileAllocationTable() throws IOException;

	int readByte(int address) throws IOException;
	
	void writeByte(int address, int value) throws IOException;

	void writeToStream(OutputStream os) throws IOException;
	
	File[] listFiles() throws IOException;
}
