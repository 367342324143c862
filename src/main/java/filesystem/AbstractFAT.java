/*
 * Reads a FAT disk image through the byte access that subclasses supply. Boot-sector fields are
 * decoded at fixed little-endian offsets, and the addresses of the allocation table, root
 * directory and data area are derived from them. Directory entries become anonymous File objects
 * that share this image and turn file-relative addresses into image addresses by walking the
 * cluster chain with getNextCluster. Subclasses give only the entry width, so one walk serves
 * nibble-packed 12-bit tables and byte-aligned ones.
 */
package filesystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFAT implements FAT {

	@Override
	public int getBytesPerLogicalSector() throws IOException {
		// The field is two bytes long; bytes 0x00 and 0x02 give 512.
		return readBytes(0x0B, 2);
	}
	
	@Override
	public int getLogicalSectorsPerCluster() throws IOException {
		return readByte(0x0D);
	}
	
	@Override
	public int getNumberOfReservedLogicalSectors() throws IOException {
		return readBytes(0x0E, 2);
	}
	
	@Override
	public int getNumberOfFileAllocationTables() throws IOException {
		return readByte(0x10);
	}
	
	@Override
	public int getMaxNumberOfRootDirectories() throws IOException {
		return readBytes(0x11, 2);
	}
	
	@Override
	public int getTotalLogicalSectors() throws IOException {
		return readBytes(0x13, 2);
	}
	
	@Override
	public int getMediaDescriptor() throws IOException {
		return readByte(0x15);
	}
	
	@Override
	public int getLogicalSectorsPerFileAllocationTable() throws IOException {
		return readBytes(0x16, 2);
	}
	
	/**
	 * A width of 12 takes the nibble-packed path in getNextCluster; any other width is read as
	 * whole bytes, so it must be a multiple of 8.
	 */
	protected abstract int getBitsPerFATentry();

	/**
	 * Returns the value of entry i in the first table, which is the next cluster, or -1 when every
	 * bit is set. A negative i is rejected because -1 is the end marker this method returns.
	 */
	protected int getNextCluster(int i) throws IOException {
		if(i < 0) {
			throw new IllegalArgumentException("There is no next cluster after a last cluster");
		}
		int bitsPerFATentry = getBitsPerFATentry();
		int fatOffset = getAddressOfFirstFileAllocationTable();
		int bitOffset = i * bitsPerFATentry;
		int byteOffset = bitOffset / 8;
		// Int i is an entry of the file allocation table
		
		int value;
		
		// Two 12-bit entries share three bytes. Entry 3 starts at bit 36, byte 4, with offset 4
		// within it: byte 5 shifted left by 4, plus the top nibble of byte 4. Entry 2 starts at
		// bit 24, byte 3: the low nibble of byte 4 above all of byte 3.
		if(bitsPerFATentry == 12) {
			if(bitOffset % 8 == 4) {
				value = (readByte(fatOffset + byteOffset + 1) << 4);
				value |= ((readByte(fatOffset + byteOffset))>>4); 
			} else {
				value = (((readByte(fatOffset + byteOffset + 1) & 0x0F) << 8)); 
				value |= readByte(fatOffset + byteOffset); 
			}
		} else {
			value = readBytes(fatOffset + byteOffset, bitsPerFATentry / 8);
		}
		// an entry with all bits set marks the end of the cluster chain
		if(value == (1L << bitsPerFATentry) - 1L) {
			return -1;
		}
		return value;

	}

	protected int getBytesPerCluster() throws IOException {
		return getBytesPerLogicalSector() * getLogicalSectorsPerCluster();
	}

	protected int getLogicalSectorOfRootDirectory() throws IOException {
		return FATUtilities.getLogicalSectorOfRootDirectory(this);
	}

	protected int getLogicalSectorOfDataArea() throws IOException {
		return FATUtilities.getLogicalSectorOfDataArea(this);
	}
	
	protected int getAddressOfFirstFileAllocationTable() throws IOException {
		return getNumberOfReservedLogicalSectors() * getBytesPerLogicalSector();
	}
	
	protected int getAddressOfRootDirectory() throws IOException {
		return getLogicalSectorOfRootDirectory() * getBytesPerLogicalSector();
	}

	protected int getSizeOfRootDirectory() throws IOException {
		return getMaxNumberOfRootDirectories() * FAT.SIZE_DIRECTORY_ENTRY;
	}
	
	/**
	 * The offset is measured from the start of the data area, not the image, and callers add the
	 * data area address. With 2048-byte clusters, cluster 5 lies at 3 * 2048 = 6144.
	 */
	protected int getAddressOfCluster(int cluster) throws IOException {
		if( cluster < NUMBER_OF_FIRST_CLUSTER) {
			throw new IllegalArgumentException();
		}
		return (cluster - NUMBER_OF_FIRST_CLUSTER) * getBytesPerCluster();
	}
	
	/**
	 * Little endian read
	 */
	protected int readBytes(int address, int count) throws IOException {
		int result = 0;
		// Reads from the highest address down, so the last byte ends up most significant, and each
		// byte is masked to 8 bits. A count of 0 returns 0.
		while(count-- > 0) {
			result = (result << 8) | (readByte(address + count) & 0xFF); 
		}
		return result;
	}
	
	// CHECKSTYLE:OFF
	private File[] listFiles(final File dir, int address, int end)
			throws IOException {
		
		final int addressOfDataArea = getLogicalSectorOfDataArea() * getBytesPerLogicalSector();
		
		List<File> files = new ArrayList<File>();
		
		// Inside the anonymous File, readByte and writeByte resolve to the File's own methods, so
		// the image is reached through this alias.
		final AbstractFAT fat = this;

		entries:
		for(;address < end; address += FAT.SIZE_DIRECTORY_ENTRY) {
			
			StringBuffer name = new StringBuffer();
			for(int i = 0; i < 8; i++) {
				int c = readByte(address + i);
				name.append((char) c);
			}			
			String fileName = name.toString().trim();
			
			StringBuffer extension = new StringBuffer();
			for(int i = 8; i < 11; i++) {
				extension.append((char) readByte(address + i));
			}
			String fileExtension = extension.toString().trim();
			// The dot is added only when both parts are non-empty, so a blank extension leaves no
			// trailing dot.
			if(!fileName.isEmpty() && !fileExtension.isEmpty()) {
				fileName += '.' + fileExtension;
			}
			final String lowerCaseName = fileName.toLowerCase();
			
			
			int fileAttributes = readByte(address + 0x0B);
			// 0x20 = archive
			// 0x10 = subdirectory
			// 0x08 = volume label
			// 0x04 = system
			// 0x02 = hidden
			// 0x01 = read only
			// 0x00 = file

			int fileCluster = (readByte(address + 0x1B) << 8) | (readByte(address + 0x1A)); 
			
			// The start cluster is the 16 bits at 0x1A, and the size is the 32 bits at 0x1C to
			// 0x1F.
			int fileSize = (readByte(address + 0x1F) << 24) |
					(readByte(address + 0x1E) << 16) | 
					(readByte(address + 0x1D) << 8) | 
					(readByte(address + 0x1C)); 
			
			// Skips empty names, the deleted-entry marker 0xE5 and volume labels. The . and ..
			// entries are kept, so they appear in subdirectory listings.
			if(lowerCaseName.isEmpty() ||
				(lowerCaseName.charAt(0) == (char) 0xE5) ||
				(fileAttributes & (FAT.FA_VOLUME_LABEL)) != 0) {
				
				// should be ignored
				continue entries;
			}
			
			files.add(new File() {
				
				@Override
				public void writeByte(int address, int value) throws IOException {
					fat.writeByte(mapAddress(address), value);
				}
				
				@Override
				public int readByte(int address) throws IOException {
					return fat.readByte(mapAddress(address));
				}
				
				@Override
				public int mapAddress(int address) throws IOException {
					// With 2048-byte clusters, address 5000 hops twice along the chain and lands
					// at offset 904 in the third cluster.
					if(address < 0 || address >= fileSize) {
						throw new ArrayIndexOutOfBoundsException(address);
					}
					int bytesPerCluster = getBytesPerCluster();
					int cluster = fileCluster;
					while(address >= bytesPerCluster) {
						cluster = getNextCluster(cluster);
						address -= bytesPerCluster;
					}
					int address2 =  addressOfDataArea + getAddressOfCluster(cluster) + address;
					return address2;
				}
				
				@Override
				public File[] listFiles() throws IOException {
					// Scans only the directory's first cluster; later clusters of its chain are
					// not visited.
					int start = addressOfDataArea + getAddressOfCluster(fileCluster);
					return AbstractFAT.this.listFiles(this, start, start + getBytesPerCluster());
				}
				
				@Override
				public boolean isDirectory() {
					if( (fileAttributes & FAT.FA_SUBDIRECTORY) != 0) {
						return true;
					}
					return false;
				}
				
				@Override
				public int getSize() throws IOException {
					return fileSize;
				}
				
				@Override
				public File getParent() {
					// Null for root directory entries, since the public listFiles passes null.
					return dir;
				}
				
				@Override
				public String getName() {
					return lowerCaseName;
				}
				
				@Override
				public Time getLastModificationTime() {
					throw new UnsupportedOperationException();
				}
				@Override
				public String toString() {
					return getName();
				}
			});
		}
		return files.toArray(new File[files.size()]);
	}
	

	@Override
	public File[] listFiles() throws IOException {
		return listFiles(null, getAddressOfRootDirectory(), getAddressOfRootDirectory() + getSizeOfRootDirectory());
	}

	/**
	 * Prints a chain such as "3 -> 4 -> 7". A start of 0 prints VOLUME_LABEL alone, and the walk
	 * stops at the -1 end marker or at a zero entry.
	 */
	private void printClusterChain(int cluster) throws IOException {
		if( cluster == 0) {
			System.out.print("VOLUME_LABEL");
		}
		while(cluster != 0) {
			System.out.print(cluster);
			cluster = getNextCluster(cluster);
			if(cluster <= 0) {break;}
			System.out.print(" -> ");
		}
		System.out.println();
	}
	
	public void printFileClusters() throws IOException {
		printFileClusters("", getAddressOfRootDirectory(), getAddressOfRootDirectory() + getSizeOfRootDirectory());
	}

	/**
	 * Unlike listFiles, prints deleted and volume-label entries too, and descends only into
	 * subdirectories whose name does not start with a dot, so . and .. are not followed back.
	 */
	private void printFileClusters(String path, int address, int end) throws IOException {
		for(;address < end; address += FAT.SIZE_DIRECTORY_ENTRY) {
			
			StringBuffer name = new StringBuffer();
			for(int i = 0; i < 8; i++) {
				int c = readByte(address + i);
				name.append((char) c);
			}			
			String fileName = name.toString().trim();
			
			StringBuffer extension = new StringBuffer();
			for(int i = 8; i < 11; i++) {
				extension.append((char) readByte(address + i));
			}
			String fileExtension = extension.toString().trim();
			if(!fileName.isEmpty() && !fileExtension.isEmpty()) {
				fileName += '.' + fileExtension;
			}
			fileName = fileName.toLowerCase();
			

			int fileAttributes = readByte(address + 0x0B);
			// 0x20 = archive
			// 0x10 = subdirectory
			// 0x08 = volume label
			// 0x04 = system
			// 0x02 = hidden
			// 0x01 = read only
			// 0x00 = file
			
			int fileCluster = (readByte(address + 0x1B) << 8) | (readByte(address + 0x1A)); 
			
			if(!fileName.isEmpty()) {
				System.out.print(path + fileName + ": ");
				printClusterChain(fileCluster);
			}
			
			if( (fileAttributes & FAT.FA_SUBDIRECTORY) != 0) {

				if(fileName.charAt(0) != '.') {
					// Same address as the File view: data area plus (cluster - 2) whole clusters,
					// with only one cluster scanned.
					int fileStart = getLogicalSectorOfDataArea() * getBytesPerLogicalSector() + (fileCluster - NUMBER_OF_FIRST_CLUSTER) * getBytesPerCluster();
					int fileEnd = fileStart + getBytesPerCluster();
					printFileClusters(path + fileName + "/", fileStart, fileEnd);
				}
			}
			
		}
	
	}
	
	// CHECKSTYLE:ON
}
