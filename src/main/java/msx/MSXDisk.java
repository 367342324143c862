/*
 * Serves byte reads and writes from a FAT12 filesystem instead of ROM. That filesystem is either a
 * disk image held in memory or a mounted host directory. The disk-driver handlers answer
 * disk-change queries and build a drive parameter block in emulated memory from the filesystem's
 * geometry. The first write marks the filesystem as modified. shutdown then flushes pending
 * changes to a mounted directory, or writes the whole image back to its file. The constructor that
 * takes only a ROM leaves the filesystem null, so the filesystem methods need one of the other two
 * constructors.
 */
package msx;

import components.cartridge.MSXCartridge;

import filesystem.FAT;
import filesystem.FATUtilities;
import filesystem.MemoryFAT;
import filesystem.MountFAT;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import patching.IPS;

import system.MSX;

public class MSXDisk extends MSXCartridge
{
	private final FAT filesystem;
	private final File filesystemFile;
	private boolean filesystemModified;
	private final File msx2parent;

	/**
	 * The superclass loads and patches the image bytes, which are then wrapped as a FAT12
	 * filesystem in memory. msx2parent is the image's folder only when both MSX2.rom and
	 * MSX2EXT.rom exist there.
	 */
	public MSXDisk(String filename, IPS patch) throws IOException	//In-memory
	{
		super(filename, patch);

		filesystem = new MemoryFAT(12, getRom());

		filesystemFile = new File(filename);

		msx2parent = new File(filesystemFile.getParentFile(), "MSX2.rom").exists() && new File(filesystemFile.getParentFile(), "MSX2EXT.rom").exists() ? filesystemFile.getParentFile() : null;
	}

	/**
	 * Mounts a host directory behind an empty ROM; filesystemFile stays null, so shutdown never
	 * writes an image file.
	 */
	public MSXDisk(File root) throws IOException
	{
		super(new int[0]);

		msx2parent = null;

		filesystem = new MountFAT(12, root);

		filesystemFile = null;
	}

	public MSXDisk(int[] rom)
	{
		super(rom);
		msx2parent = null;
		filesystem = null;
		filesystemFile = null;
	}

	public File getMSX2parent()
	{
		return msx2parent;
	}

	@Override
	public void processWrite(int address, int data, int frameCycle)
	{
	}

	@Override
	public String getID()
	{
		return "";
	}

	@Override
	public int getInitAddress()
	{
		return 0;
	}

	@Override
	public int getStatementAddress()
	{
		return 0;
	}

	@Override
	public int getDeviceAddress()
	{
		return 0;
	}

	@Override
	public int getTextAddress()
	{
		return 0;
	}

	/**
	 * Returns -1 (changed) only when a mounted directory's updateFiles reports true; in-memory
	 * images always report 1 (unchanged).
	 */
	public int handleDSKCHG(int driveNumber, int mediaDescriptorPointer, int diskHeadInformation, int forceReading, int BIOSDiskParameterPointer)
	{
		if(filesystem instanceof MountFAT && ((MountFAT)filesystem).updateFiles())
			return -1;
		return 1;
	}

	/**
	 * Writes 18 bytes at offsets 1 to 18 from the given pointer, leaving offset 0 untouched.
	 */
	public void handleGETDBP(MSX machine, int mediaDescriptor, int driveNumber, int bootDiskChoice, int BIOSDiskParameterBlockPointer, int frameCycle) throws IOException
	{
		int mDesc = filesystem.getMediaDescriptor();
		int bpsec = filesystem.getBytesPerLogicalSector();
		int nsec = filesystem.getTotalLogicalSectors();
		int fatsecs = filesystem.getLogicalSectorsPerFileAllocationTable();
		int rsrvsecs = filesystem.getNumberOfReservedLogicalSectors();
		int secspcl = filesystem.getLogicalSectorsPerCluster();
		int nfat = filesystem.getNumberOfFileAllocationTables();
		int rootdirEntries = filesystem.getMaxNumberOfRootDirectories();
		int rootdirSector = FATUtilities.getLogicalSectorOfRootDirectory(filesystem);
		int datastartSector = FATUtilities.getLogicalSectorOfDataArea(filesystem);
		// For a 720 KB layout of 1440 sectors, with data starting at sector 14 and 2 sectors per
		// cluster, this gives 1426 / 2 + 1 = 714.
		int nClusters = (nsec - datastartSector) / secspcl + 1;
		// 512-byte sectors hold 16 directory entries, so the mask is 15, and the loop below counts
		// its 4 low set bits as the shift.
		int dirlenmsk = bpsec / 32 - 1;
		int dirlenfct = 0;
		while((dirlenmsk & (1 << dirlenfct)) != 0)
			dirlenfct++;
		// The loop counts the mask's low set bits, so 2 sectors per cluster give mask 1 and shift
		// 1; the shift is stored plus one further down.
		int clensmsk = secspcl - 1;
		int clensfct = 0;
		while((clensmsk & (1 << clensfct)) != 0)
			clensfct++;

		int i = BIOSDiskParameterBlockPointer + 1;
		machine.writeByte(i++, mDesc, frameCycle);	//Index 1    The media descriptor
		machine.writeByte(i++, bpsec, frameCycle);	//Index 2-3  Number of bytes per logical sector (usually 512)
		machine.writeByte(i++, bpsec >> 8, frameCycle);
		machine.writeByte(i++, dirlenmsk, frameCycle);	//Index 4    Root directory mask size (xxx1111)
		machine.writeByte(i++, dirlenfct, frameCycle);	//Index 5    Number to shift to right for directory mask (xxx01234)
		machine.writeByte(i++, clensmsk, frameCycle);	//Index 6    Cluster size mask (xxx1111)
		machine.writeByte(i++, clensfct + 1, frameCycle);//Index 7   number to shift to right for cluster size mask
		machine.writeByte(i++, rsrvsecs, frameCycle);	//Index 8-9  Number of reserved logical sectors
		machine.writeByte(i++, rsrvsecs >> 8, frameCycle);
		machine.writeByte(i++, nfat, frameCycle);	//Index 10   Number of file allocation tables
		machine.writeByte(i++, rootdirEntries, frameCycle);//Index 11   Number of root directory entries
		machine.writeByte(i++, datastartSector, frameCycle);	//Index 12-13 The logical sector number for beginning of data area
		machine.writeByte(i++, (datastartSector >> 8), frameCycle);
		machine.writeByte(i++, (nClusters & 0xff), frameCycle);	//Index 14-15 Maximum cluster number (maximum entry in FAT)
		machine.writeByte(i++, (nClusters >> 8), frameCycle);
		machine.writeByte(i++, fatsecs, frameCycle);	//Index 16   Number of file allocation table sectors
		machine.writeByte(i++, rootdirSector, frameCycle);	//Index 17-18 The logical sector number for beginning of root directory
		machine.writeByte(i++, rootdirSector >> 8, frameCycle);
	}

	/**
	 * The shutdown hook is enabled only on the first write; later writes just update the
	 * filesystem.
	 */
	public void writeFilesystem(int address, int newValue) throws IOException
	{
		filesystem.writeByte(address, newValue);
		if(!filesystemModified)
		{
			enableShutdownHook();
			filesystemModified = true;
		}
	}

	public int readFilesystem(int address) throws IOException
	{
		return filesystem.readByte(address);
	}

	/**
	 * The address goes to the filesystem unmasked, and an I/O error reads as 0xFF.
	 */
	@Override
	public int readByte(int address, int frameCycle)
	{
		try
		{
			return readFilesystem(address);
		}
		catch(IOException ex)
		{
			return 0xff;
		}
	}

	/**
	 * I/O errors on write are dropped, so the byte is simply lost.
	 */
	@Override
	public void writeByte(int address, int data, int frameCycle)
	{
		try
		{
			writeFilesystem(address, data);
		}
		catch(IOException ex)
		{
		}
	}

	@Override
	public void shutdown()
	{
		// A mounted directory's pending writes and deletions are applied whether or not anything
		// was written through this object.
		if(filesystem instanceof MountFAT)
		{
			MountFAT mountFat = (MountFAT)filesystem;
			mountFat.finalizePendingWrites();
			mountFat.finalizePendingDeletions();
		}

		if(filesystemModified && filesystemFile != null)
		{
			try
			{
				filesystem.writeToStream(new BufferedOutputStream(new FileOutputStream(filesystemFile)));
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
