/*
 * Presents a host directory as a byte-addressable FAT disk image and turns byte writes on that
 * image back into host file operations. Reads are generated on demand: the boot sector comes from
 * a fixed table, the FAT and directory entries are built from allFiles, and data bytes come from
 * the host files. In allFiles every file holds a contiguous cluster run, in pre-order scan order
 * starting at cluster 2. Writes to the FAT and data area are kept in WriteBuffers, and once the
 * last byte of a 32-byte directory slot arrives the slot is parsed to create, rename, schedule
 * deletion of or write a file. Data whose FAT chain is incomplete is queued as a PendingWrite and
 * retried at FAT sector boundaries, while deletions wait until updateFiles flushes both queues and
 * rescans the host directory.
 */
package filesystem;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class MountFAT extends MemoryFAT {
    /**
     * Boot sector image, also handed to the superclass; every index below its length is read and
     * written through the superclass, and bytes past it are generated here.
     */
    private static final int[] memory = {
        // EB = Intel 80x86 jmp rel8 instruction, 0x90 = nop
	0xEB, 0xFE, 0x90,
        
        // write Boot Sector Parameters
        'M','O','U','N','T','F','A','T', 0,
        0x02,0x02,0x01,0x00,0x02,0x70,0x00,0xa0,0x05,0xf9,0x03,0x00,0x09,0x00,0x02, 0,0,0,
        0x18,0xfe };
    /**
     * When true, each directory entry gets long-name slots ahead of its short entry; see
     * getSizeOfDirectoryEntry.
     */
    private final boolean supportVFAT;
    private final java.io.File mountPoint;
    /**
     * File data that arrived before the FAT chain of its first cluster was buffered; retried from
     * writeFAT and flushed by updateFiles or renameFile.
     */
    private final List<PendingWrite> pendingWrites = new ArrayList<PendingWrite>();
    /**
     * Files whose directory slot was cleared or marked deleted; removed from the host only in
     * finalizePendingDeletions, and until then RealFile.getName reports them with a 0xE5 first
     * character.
     */
    private final List<File> filesToDelete = new ArrayList<File>();
    /**
     * Every known file and directory in pre-order scan order; this order alone fixes cluster
     * numbers and data-area offsets, so renamed entries are replaced in place rather than moved.
     */
    private final List<File> allFiles = new ArrayList<File>();
    /**
     * Child to parent, compared by identity; top-level entries have no key here and are listed in
     * rootFiles instead.
     */
    private final Map<File, File> parents = new IdentityHashMap<File, File>();
    private final List<File> rootFiles = new ArrayList<File>();
    /**
     * Collects the bytes of the directory slot being written, by offset 0 to 31 within the slot.
     */
    private int[] directoryEntryBuffer = new int[32];
    /**
     * Data-area bytes written by the guest, indexed by offset from the start of the data area, in
     * cluster-sized blocks.
     */
    private WriteBuffer dataAreaWriteBuffer;
    private ReadBuffer dataAreaReadBuffer;
    /**
     * Bytes written to the first FAT copy, indexed by offset within it, in sector-sized blocks.
     */
    private WriteBuffer fatWriteBuffer;

    /**
     * Mounts without long-name slots, so each directory entry is one 32-byte short entry.
     */
    public MountFAT(int sectorSize, java.io.File mountPoint) throws IOException {
        this(sectorSize, mountPoint, false);
    }

    protected MountFAT(int sectorSize, java.io.File mountPoint, boolean supportVFAT) throws IOException {
        super(sectorSize, memory);
        if(!mountPoint.exists())
            throw new FileNotFoundException(mountPoint.getAbsolutePath() + " does not exist.");
        if(!mountPoint.isDirectory())
            throw new FileNotFoundException(mountPoint.getAbsolutePath() + " is no directory.");
        this.mountPoint = mountPoint;
        this.supportVFAT = supportVFAT;
        // The buffers take their block sizes from the geometry the superclass derives from the
        // boot sector, so they can only be made after super returns; the first updateFiles then
        // scans the mount point.
        dataAreaWriteBuffer = new WriteBuffer(getBytesPerCluster());
        dataAreaReadBuffer = new ReadBuffer(getBytesPerCluster());
        fatWriteBuffer = new WriteBuffer(getBytesPerLogicalSector());
        updateFiles();
    }

    /**
     * Rebuilds the layout only when something changed: a queued write or deletion, or a host entry
     * count that differs from allFiles. Detection is by count, so a host change that keeps the
     * number of entries, such as a rename, leaves the old layout in place. Returns true when a
     * rescan happened.
     */
    public boolean updateFiles() {
        if(filesToDelete.isEmpty() && pendingWrites.isEmpty() && allFiles.size() == countFiles()) {
            return false;
        }
        // Writes run before deletions because writeFile turns a write whose first cluster belongs
        // to a file marked for deletion into a host rename, which needs that file still listed.
        finalizePendingWrites();
        finalizePendingDeletions();

        allFiles.clear();
        rootFiles.clear();
        parents.clear();

        // Buffered guest bytes are discarded here, since cluster numbers can change with the new
        // layout.
        dataAreaWriteBuffer.clear();
        fatWriteBuffer.clear();
        // The scan starts at the mount point itself; toFile maps it to null, so its children get
        // no parent and land in rootFiles.
        addFiles(mountPoint);
        return true;
    }

    /**
     * Passes each queued file to writeFile again; an IOException is printed rather than thrown,
     * and the queue is cleared afterwards.
     */
    public void finalizePendingWrites() {
        for(PendingWrite p : pendingWrites) {
            try {
                writeFile(p.getFile(), p.getCluster(), p.getSize(), p.getAttributes());
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        pendingWrites.clear();
    }

    /**
     * The list is copied and cleared before any path is built because RealFile.getName puts 0xE5
     * in front while a file is listed; clearing first lets toIOfile produce the real host name.
     */
    public void finalizePendingDeletions() {
        List<File> files = new ArrayList<File>(filesToDelete);
        filesToDelete.clear();
        for(File file : files) {
            toIOfile(file).delete();
        }
    }

    /**
     * The recursive count includes the mount point itself, hence the minus one. A mount point
     * holding one directory with two files gives 4 - 1 = 3.
     */
    private int countFiles() {
        return countFiles(mountPoint) - 1;
    }

    /**
     * Counts this entry plus all its descendants, one per file or directory.
     */
    private int countFiles(java.io.File file) {
        if(!file.isDirectory()) {
            return 1;
        }
        int count = 1;
        for(java.io.File child : file.listFiles()) {
            count += countFiles(child);
        }
        return count;
    }

    /**
     * Wraps a host path as a directory or file object; the mount point, checked by identity, and
     * null both map to null, which stands for the root directory.
     */
    private File toFile(java.io.File file) {
        if(file == null || file == mountPoint) {
            return null;
        }
        if(file.isDirectory()) {
            return new RealDirectory(file);
        } else {
            return new RealFile(file);
        }
    }

    /**
     * Rebuilds the host path by walking parents outward from the file's own name. A file b.txt
     * whose parent is the root entry docs becomes mountPoint/docs/b.txt; null yields the mount
     * point.
     */
    private java.io.File toIOfile(File file) {
        if(file == null)
            return mountPoint;
        java.io.File f = new java.io.File(file.getName());
        for(File parent = file.getParent(); parent != null; parent = parent.getParent()) {
            f = new java.io.File(new java.io.File(parent.getName()), f.getPath());
        }
        return new java.io.File(mountPoint, f.getPath());
    }



    private void addFiles(java.io.File file) {
        addFiles(file, null);
    }

    /**
     * Adds the entry before recursing into its children, giving the pre-order that allFiles relies
     * on for cluster layout.
     */
    private void addFiles(java.io.File file, File parent) {
        File f = toFile(file);
        addFile(f, parent);
        if(file.isDirectory()) {
            for(java.io.File child : file.listFiles()) {
                addFiles(child, f);
            }
        }
    }

    /**
     * Appends to allFiles, so a newly created file takes clusters after all existing ones; null is
     * ignored and returned.
     */
    private File addFile(File file, File parent) {
        if(file == null)
            return file;
        allFiles.add(file);
        if(parent == null) {
            rootFiles.add(file);
        } else {
            parents.put(file, parent);
        }
        return file;
    }

    /**
     * Creates the file named by a new directory entry. Attribute bit 0x10 marks a directory, which
     * is made at once so its own entries can be written into it; regular files are made later by
     * createNewFile or writeFile.
     */
    private File createFile(String name, File parent, int attributes) {
        java.io.File file = new java.io.File(toIOfile(parent), name);
        // directories are created immediately
        if((attributes & 0x10) != 0) {
            file.mkdir();
        }
        return addFile(toFile(file), parent);
    }

    /**
     * Only schedules the deletion; the host entry stays until finalizePendingDeletions, so a later
     * write to the same first cluster can still become a move in writeFile.
     */
    private void deleteFile(File file) {
        System.out.println("Deleting file: " + file);
        filesToDelete.add(file);
    }

    /**
     * Renames on the host and swaps the new wrapper into the same allFiles slot, so cluster
     * numbering does not shift. Pending writes and deletions are flushed first because they locate
     * host files by path, which the rename changes.
     */
    private File renameFile(File file, String newName) {
        int index = allFiles.indexOf(file);
        if(index < 0) {
            throw new IllegalArgumentException("MountFAT failed to locate file " + file);
        }
        finalizePendingWrites();
        finalizePendingDeletions();
        java.io.File iofile = toIOfile(file), moveTo = new java.io.File(toIOfile(file.getParent()), newName);
        if(!iofile.renameTo(moveTo)) {
            throw new IllegalStateException("MountFAT failed to rename " + file + " to " + newName);
        }
        File renamed = toFile(moveTo);
        allFiles.set(index, renamed);
        // Children still point at the old wrapper; repointing them makes their toIOfile paths go
        // through the new name.
        for(Map.Entry<File, File> entry : parents.entrySet()) {
            if(entry.getValue() == file) {
                entry.setValue(renamed);
            }
        }
        System.out.print("Renamed file " + file);
        // The old wrapper's parent is read before its map entry is removed; root entries are
        // swapped in rootFiles instead.
        if(file.getParent() != null) {
            parents.put(renamed, file.getParent());
            parents.remove(file);
        } else {
            rootFiles.set(rootFiles.indexOf(file), renamed);
        }
        System.out.println(" to " + renamed);
        return renamed;
    }

    /**
     * Copies a file's data from the data buffer into its host file by following its cluster chain
     * in the buffered FAT. A first cluster below 2 means there is no data, and directories carry
     * no host data to copy.
     */
    private void writeFile(File file, int clusterNumber, int size, int attributes) throws IOException {
        if(clusterNumber < 2) {
            return;
        }
        int bytesPerCluster = getBytesPerCluster();
        // A match means the guest moved that file, so the host file is renamed instead of
        // rewritten; returning right after the removal keeps the loop from continuing over the
        // changed list.
        for(File delete : filesToDelete) {  //If the file already is on the disk
            if(clusterNumber == getClusterNumber(delete)) {
                // Removed before toIOfile so getName no longer reports the 0xE5 marker and the
                // path names the real host file.
                filesToDelete.remove(delete);

                System.out.println("Moving file " + delete + " to " + file);
                toIOfile(delete).renameTo(toIOfile(file));
                return;
            }
        }

        if(file.isDirectory())
            return;

        // Zero means the first cluster's FAT entry is not buffered yet. Otherwise each cluster in
        // the chain writes at most one cluster of bytes while size shrinks: with 512-byte
        // clusters, a 1300-byte file on chain 5, 6, 7 writes 512, 512 and 276 bytes.
        if(getNextClusterInBuffer(clusterNumber) != 0) {
            System.out.println("Writing file " + file);
            OutputStream out = new FileOutputStream(toIOfile(file));
            for(; clusterNumber != -1; clusterNumber = getNextClusterInBuffer(clusterNumber)) {
                int maxLength = Math.min(bytesPerCluster, size);
                dataAreaWriteBuffer.writeToStream(out, getAddressOfCluster(clusterNumber), maxLength);
                size -= bytesPerCluster;
            }
            out.close();
            // The host file changed, so the cached read block is invalidated.
            dataAreaReadBuffer.file = null;
        } else {
            // the fat has not yet been written to
            pendingWrites.add(new PendingWrite(file, clusterNumber, size, attributes));
            return;
        }
    }

    /**
     * Reads a FAT entry from the guest-written FAT buffer. Returns -1 for an all-ones end-of-chain
     * value and 0 when the entry lies outside the buffered range, which callers treat as not yet
     * written.
     */
    private int getNextClusterInBuffer(int clusterNumber) {
        if(clusterNumber < 0)
            throw new IllegalArgumentException("There is no next cluster after a last cluster");
        int bitsPerFAT = getBitsPerFATentry();
        int bitIndex = clusterNumber * bitsPerFAT;
        int index = bitIndex / 8;
        try {
            int result;
            // In FAT12 two entries share three bytes. Odd cluster 3 starts at bit 36, byte 4: that
            // byte's high nibble plus byte 5 shifted left by 4. Even cluster 2 starts at bit 24,
            // byte 3: byte 3 plus the low nibble of byte 4 as bits 8 to 11.
            if(bitsPerFAT == 12) {
                if(bitIndex % 8 == 4) // 1 1 1
                {
                    int a = fatWriteBuffer.readByte(index + 1) << 4;
                    int b = fatWriteBuffer.readByte(index) >> 4;
                    result = a | b;
                } else // 2 2 (3)
                {
                    int a = (fatWriteBuffer.readByte(index + 1) & 0xF) << 8;
                    int b = fatWriteBuffer.readByte(index);
                    result = a | b;
                }
            } else // 2 2 2 2 2 2 2 2
            {
                // Wider entries are whole little-endian bytes; in FAT16, cluster 2 is bytes 4 and
                // 5.
                result = fatWriteBuffer.readBytes(index, bitsPerFAT / 8);
            }
            return result == ((1L << bitsPerFAT) - 1) ? -1 : result;
        }
        catch(ArrayIndexOutOfBoundsException e) {
            return 0;
        }
    }

    /**
     * Finds children by scanning the whole parent map, so their order follows the identity map's
     * iteration order, not any sorting.
     */
    private File[] getChildren(File file) {
        if(!file.isDirectory()) {
            return new File[0];
        }
        List<File> children = new ArrayList<File>();
        for(Map.Entry<File, File> entry : parents.entrySet()) {
            if(entry.getValue() == file) {
                children.add(entry.getKey());
            }
        }
        return children.toArray(new File[children.size()]);
    }

    /**
     * Maps an image offset to the region that generates it: boot sector, FAT, root directory or
     * data area. Bytes between the boot sector table and the first FAT read as 0.
     */
    @Override
    public int readByte(int index) throws IOException {
        if(index < memory.length)
            return super.readByte(index);
        index -= getAddressOfFirstFileAllocationTable();
        if(index < 0)
            return 0;
        int lengthOfFAT = getLogicalSectorsPerFileAllocationTable() * getBytesPerLogicalSector();
        // Every FAT copy maps onto the same generated table. With two copies of length L, an
        // offset in [L, 2L) loses one L and reads as the first copy; an offset past both loses L
        // here and L again below, landing in the root directory.
        for(int i = getNumberOfFileAllocationTables() - 1; i > 0; i--) {
            if(index >= lengthOfFAT)
                index -= lengthOfFAT;
        }
        if(index < lengthOfFAT)
            return readFAT(index);
        index -= lengthOfFAT;
        int lengthOfRootDirectory = getSizeOfRootDirectory();
        if(index < lengthOfRootDirectory)
            return readDirectoryEntry(null, index);
        else
            return readDataArea(index - lengthOfRootDirectory);
    }

    /**
     * Returns one byte of the generated FAT at a byte offset, built from the entries
     * readNextCluster computes.
     */
    private int readFAT(int index) throws IOException {
        int bitsPerFAT = getBitsPerFATentry();
        int cluster = index * 8 / bitsPerFAT;

        // Offset 3 is the low byte of entry 2; offset 4 joins entry 3's low nibble as its high
        // half with entry 2's top nibble as its low half; offset 5 is entry 3's upper eight bits.
        if(bitsPerFAT == 12) {
            switch(index % 3) {
            case 0:
                return readNextCluster(cluster) & 0xFF;
            case 1:
                return ((readNextCluster(cluster + 1) & 0xF) << 4) | ((readNextCluster(cluster) & 0xF00) >> 8);
            default:
                return (readNextCluster(cluster) & 0xFF0) >> 4;
            }
        } else {
            // For wider entries the byte is shifted out of a single entry: in FAT16, offset 5 is
            // entry 2 shifted right by 8.
            return (readNextCluster(cluster) >> (index * 8) % bitsPerFAT) & 0xff;
        }
    }

    /**
     * Computes a cluster's FAT entry from the layout, where files follow each other from cluster 2
     * as contiguous runs. With sizes of one and three clusters, cluster 2 gives -1, 3 gives 4, 4
     * gives 5, 5 gives -1 and 6 gives 0, free. Entries 0 and 1 are reserved and return fixed
     * values.
     */
    private int readNextCluster(int cluster) throws IOException {
        switch(cluster) {
        case 0:
            return 0xfffffff9;
        case 1:
            return -1;
        default:
            int currentCluster = 2;
            for(File file : allFiles) {
                int clusterCount = getSizeInClusters(file);
                int endCluster = currentCluster + clusterCount - 1;
                if(cluster == endCluster) {
                    return -1;
                } else if(cluster < endCluster) {
                    return cluster + 1;
                }
                currentCluster += clusterCount;
            }
            return 0;
        }
    }

    private int getSizeOnDisk(File file) throws IOException {
        return getSizeInClusters(file) * getBytesPerCluster();
    }

    /**
     * Rounds up to whole clusters, and an empty file still counts as one because -1 divided by the
     * cluster size truncates to 0. With 512-byte clusters, 1300 bytes take 1299 / 512 + 1 = 3
     * clusters.
     */
    private int getSizeInClusters(File file) throws IOException {
        return (file.getSize() - 1) / getBytesPerCluster() + 1;
    }

    /**
     * Generates one byte of a directory's entry table, where currentFolder null means the root
     * directory. A subdirectory's table starts with '.' and '..' entries, then each file takes
     * getSizeOfDirectoryEntry bytes, and anything past the last file reads 0.
     */
    private int readDirectoryEntry(File currentFolder, int index) throws IOException {
        if(currentFolder != null) {
            if(index < 64) {
                // Entry 0 has a dot at byte 0 and entry 1 dots at bytes 0 and 1; the rest of the
                // 11-byte name is spaces, byte 11 is the directory attribute, and bytes 26 and 27
                // hold the cluster of this directory or of its parent, 0 when the parent is the
                // root.
                if((index & 31) <= index / 32)
                    return 0x2E;
                else if((index & 31) < 11)
                    return 0x20;
                else if((index & 31) == 11)
                    return 0x10;
                else if((index & 30) == 26) {
                    if(index / 32 == 0) {
                        return getByteOfValue(getClusterNumber(currentFolder), index & 1);
                    } else {
                        if(currentFolder.getParent() == null) {
                            return 0;
                        } else {
                            return getByteOfValue(getClusterNumber(currentFolder.getParent()), index & 1);
                        }
                    }
                }
                return 0;
            }
            index -= 64;
        }



        // count is how many slots of the file's group follow this one: 0 selects the short entry,
        // which comes last, and a positive value selects a long-name slot, so those appear in
        // descending order. A negative value means the byte lies past this file, whose size is
        // then skipped.
        for(File file : currentFolder != null ? Arrays.asList(currentFolder.listFiles()) : rootFiles) {
            int count = getSizeOfDirectoryEntry(file) / 32 - 1 - ((index & ~31) >> 5);
            if(count == 0) {
                switch (index & 31) {
                case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    // A leading 0xE5 deletion marker passes through unchanged because upper-casing
                    // it would yield 0xC5; other name bytes are upper-cased and padded with
                    // spaces.
                    return (index & 31) == 0 && getFilenameWithoutExtensionCharacter(file, 0, ' ') == (char)0xE5 ? 0xE5 : Character.toUpperCase(getFilenameWithoutExtensionCharacter(file, index & 7, ' '));
                case 8: case 9: case 10:
                    return Character.toUpperCase(getFileExtensionCharacter(file, index & 3, ' '));
                case 11:
                    // Attribute byte: volume label, directory or archive bit.
                    return file instanceof VolumeLabel ? 8 : file.isDirectory() ? 16 : 32;
                case 22: case 23:
                    return getByteOfValue(getLastModificationTime(file), index & 1);
                case 24: case 25:
                    return getByteOfValue(getLastModificationDate(file), index & 1);
                case 26: case 27:
                    return getByteOfValue(getClusterNumber(file), index & 1);
                case 28: case 29: case 30: case 31:
                    return file.isDirectory() ? 0 : getByteOfValue(file.getSize(), index & 3);
                }
                return 0;
            } else if(supportVFAT && count >= 0) {
                switch (index & 31) {
                case 0:
                    // The group's first slot carries the 0x40 flag with the highest sequence
                    // number. Each slot holds 13 characters starting at index 13*(count-1), with
                    // 0xFFFF past the end of the name.
                    return (index & ~31) == 0 ? 0x40 | count : count;
                case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10:
                    // Bytes 1 to 10 hold the slot's characters 0 to 4, low byte first: byte 1 is
                    // the low byte of character 0 and byte 10 the high byte of character 4.
                    return getByteOfValue(getCharacterAt(file.getName(), 13*(count-1)+(((index-1)&31)>>1), (char)0xffff), (index-1) & 1);
                case 11:
                    return 0xF;
                case 13:
                    // Checksum of the short name, tying these long-name slots to the short entry
                    // that follows them.
                    return calcFilenameChecksum(file);
                case 14: case 15: case 16: case 17: case 18: case 19: case 20: case 21: case 22: case 23: case 24: case 25:
                    // Bytes 14 to 25 hold characters 5 to 10 and bytes 28 to 31 characters 11 and
                    // 12; byte 12 and the cluster field read 0.
                    return getByteOfValue(getCharacterAt(file.getName(), 13*(count-1)+((index&31)>>1)-2, (char)0xffff), index & 1);
                case 26: // Ignore cluster bytes VFAT
                    return 0;
                case 28: case 29: case 30: case 31:
                    return getByteOfValue(getCharacterAt(file.getName(), 13*(count-1)+((index&31)>>1)-3, (char)0xffff), index & 1);
                }
                return 0;
            } else {
                index -= getSizeOfDirectoryEntry(file);
            }
        }
        return 0;
    }

    /**
     * Data-area bytes follow the same order and cluster rounding as getClusterNumber, so offset 0
     * is cluster 2. Directories answer with their generated entries and regular files from the
     * host file through the read cache; bytes past the last file read 0.
     */
    private int readDataArea(int index) throws IOException {
        for(File file : allFiles) {
            if(index < getSizeOnDisk(file)) {
                return file.readByte(index);
            } else {
                index -= getSizeOnDisk(file);
            }
        }
        return 0;
    }

    /**
     * A file's first cluster is 2 plus the clusters of all files before it in allFiles, matched by
     * identity; null yields 2 and an unknown file throws.
     */
    private int getClusterNumber(File file) throws IOException {
        if(file == null)
            return 2;
        int clusterNumber = 2;
        for(File f : allFiles) {
            if(f == file) {
                return clusterNumber;
            } else {
                clusterNumber += getSizeInClusters(f);
            }
        }
        throw new IllegalArgumentException(file + " is not part of this FAT.");
    }

    /**
     * With long names, a name of length n takes n/13 + 1 long-name slots plus the short entry; a
     * 20-character name gives 3 slots, 96 bytes.
     */
    private int getSizeOfDirectoryEntry(File file) {
        if(!supportVFAT) {
            return 32;
        }
        int entryCount = file.getName().length() / 13;
        return (entryCount + 2) * 32;
    }

    /**
     * Routes a write the way readByte routes a read, but only the first FAT copy is recorded.
     * Writes to later copies and to the gap before the first FAT are dropped, while the boot
     * sector table goes to the superclass.
     */
    @Override
    public void writeByte(int index, int value) throws IOException {
        if(index < memory.length) {
            super.writeByte(index, value);
            return;
        }
        index -= getAddressOfFirstFileAllocationTable();
        if(index < 0)
            return;
        int lengthOfFAT = getLogicalSectorsPerFileAllocationTable() * getBytesPerLogicalSector();
        if(index < lengthOfFAT)
            writeFAT(index, value);
        else {
            index -= lengthOfFAT * getNumberOfFileAllocationTables();
            if(index < 0)
                return;
            int lengthOfRootDirectory = getSizeOfRootDirectory();
            if(index < lengthOfRootDirectory)
                writeDirectoryEntry(null, index, value);
            else
                writeDataArea(index - lengthOfRootDirectory, value);
        }
    }

    /**
     * Buffers a FAT byte and retries queued writes when the byte completes a logical sector. The
     * mask assumes a power-of-two sector size: with 512, offsets 511, 1023 and so on trigger the
     * check.
     */
    private void writeFAT(int index, int value) throws IOException {
        fatWriteBuffer.writeByte(index, value);

        int bytesPerSector = getBytesPerLogicalSector();
        if((index & (bytesPerSector - 1)) != bytesPerSector - 1) {
            return;
        }

        if(pendingWrites.isEmpty()) {
            return;
        }

        // Each chain is followed until -1, meaning complete, or 0, meaning a later sector is still
        // missing; only complete chains are written. Iterating a copy lets entries leave the queue
        // during the loop.
        for(PendingWrite p : new ArrayList<PendingWrite>(pendingWrites)) {
            int cluster = getNextClusterInBuffer(p.getCluster());
            while(cluster > 0) {
                cluster = getNextClusterInBuffer(cluster);
            }
            if(cluster == -1) {
                writeFile(p.getFile(), p.getCluster(), p.getSize(), p.getAttributes());
                pendingWrites.remove(p);
            }
        }
    }

    /**
     * Parses a directory slot once its byte 31 arrives, so the 32 bytes of a slot must be written
     * in order. Writes to a subdirectory's '.' and '..' entries are dropped. The existing file
     * whose entry group covers the slot is found by walking entry sizes; a slot past all files
     * means a new file.
     */
    private void writeDirectoryEntry(File currentFolder, int index, int value) throws IOException {
        if(currentFolder != null)
            index -= 64;
        if(index < 0) {
            return;
        }
        directoryEntryBuffer[index & 31] = value;
        if((index & 31) == 31) {
            File file = null;

            for(File f : currentFolder != null ? Arrays.asList(currentFolder.listFiles()) : rootFiles) {
                int size = getSizeOfDirectoryEntry(f);
                if(index < size) {
                    file = f;
                    break;
                }
                index -= size;
            }

            StringBuffer filename = new StringBuffer();
            for(int i=0; i<8; i++) {
                filename.append((char)directoryEntryBuffer[i]);
            }
            // trim strips spaces and every control character including NUL, so an all-zero slot
            // yields an empty name. Bytes R,E,A,D,M,E,space,space,T,X,T give readme.txt after
            // lowercasing.
            filename = new StringBuffer(filename.toString().trim());

            StringBuffer extension = new StringBuffer();
            for(int i=8; i<11; i++) {
                extension.append((char)directoryEntryBuffer[i]);
            }
            int attributes = directoryEntryBuffer[11];
            String extensionStr = extension.toString().trim();
            String name = (filename.length() > 0 && extensionStr.length() > 0) ? filename + "."+extensionStr : filename.toString();
            name = name.toLowerCase();
            // Both fields are little-endian: bytes 26 and 27 form a 16-bit cluster number, bytes
            // 28 to 31 a 32-bit size.
            int firstCluster = directoryEntryBuffer[27] << 8 | directoryEntryBuffer[26];
            int fileSize = directoryEntryBuffer[31] << 24 | directoryEntryBuffer[30] << 16 | directoryEntryBuffer[29] << 8 | directoryEntryBuffer[28];

            if(name.isEmpty() || name.charAt(0) == (char)0xE5) { // file was deleted
                if(file != null) {
                    deleteFile(file);
                }
                return;
            }

            if(!isValidFileName(name)) {
                return;
            }

            if(file == null) {
                // file was created
                file = createFile(name, currentFolder, attributes);
                // An entry with no cluster is an empty file, so the host file is created empty;
                // with a cluster, writeFile creates it once the data is available or queues it.
                if(firstCluster < 2 && !file.isDirectory()) {
                    toIOfile(file).createNewFile();
                }
                writeFile(file, firstCluster, fileSize, attributes);
                return;
            } else if(!name.equals(file.getName().toLowerCase()) && !name.equals(getShortName(file).toLowerCase())) { // file was renamed
                file = renameFile(file, name);
            }

            if(firstCluster < 2) {
                // no cluster assigned yet, nothing to write
            } else {
                // Data is copied only if the buffer already holds the block of the first cluster;
                // otherwise the host content stays as it is.
                if(dataAreaWriteBuffer.contains(getAddressOfCluster(firstCluster))) {
                    writeFile(file, firstCluster, fileSize, attributes);
                }
            }

        }
    }

    /**
     * Finds the file a data-area offset falls into. Inside a directory the byte goes to its entry
     * table, so writing a subdirectory's cluster creates and updates files in it. Inside a regular
     * file, or past every file, the byte is kept in the data buffer under the full data-area
     * offset for writeFile to copy later.
     */
    private void writeDataArea(int index, int value) throws IOException {
        if(index < 0)
            return;
        int indexRest = index;
        for(File file : allFiles) {
            if(indexRest < getSizeOnDisk(file)) {
                if(!file.isDirectory()) {
                    break;
                } else {
                    file.writeByte(indexRest, value);
                    return;
                }
            } else {
                indexRest -= getSizeOnDisk(file);
            }
        }
        dataAreaWriteBuffer.writeByte(index, value);
    }

    /**
     * Rejects names the host would not treat as one new entry in the directory: dot entries,
     * separators of either kind and NUL.
     */
    private static boolean isValidFileName(String name) {
        return !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(java.io.File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }

    /**
     * Splits at the last dot: for notes.markdown the base is notes and character 7 is the default;
     * without a dot the whole name is the base.
     */
    private static char getFilenameWithoutExtensionCharacter(File file, int count, char defaultChar) {
        int index = file.getName().lastIndexOf('.');
        return (index < 0 ? getCharacterAt(file.getName(), count, defaultChar) : getCharacterAt(file.getName().substring(0, index), count, defaultChar));
    }

    /**
     * Characters after the last dot, or the default for every position when there is none.
     */
    private static char getFileExtensionCharacter(File file, int count, char defaultChar) {
        int index = file.getName().lastIndexOf('.');
        return (index < 0) ? defaultChar : getCharacterAt(file.getName().substring(index+1), count, defaultChar);
    }

    private static char getCharacterAt(String name, int count, char defaultChar) {
        if(count >= name.length())
            return defaultChar;
        else
            return name.charAt(count);
    }

    /**
     * Builds the 8.3 form the short entry shows, cutting the base to 8 and the extension to 3
     * characters: notes.markdown becomes notes.mar.
     */
    private static String getShortName(File file) {
        StringBuffer base = new StringBuffer(), ext = new StringBuffer();
        for(int i=0; i<8; i++) {
            base.append(getFilenameWithoutExtensionCharacter(file, i, ' '));
        }
        for(int i=0; i<3; i++) {
            ext.append(getFileExtensionCharacter(file, i, ' '));
        }
        String b = base.toString().trim(), e = ext.toString().trim();
        return (b.length() > 0 && e.length() > 0) ? b + "." + e : b;
    }

    /**
     * Rotates the 8-bit sum right by one bit before adding each of the 11 upper-cased short-name
     * characters, the same bytes the short entry shows.
     */
    private static int calcFilenameChecksum(File file) {
        int sum = 0;
        for(int i=0; i<8; i++) {
            sum = ((sum & 1) << 7) + ((sum&0xFF) >>> 1) + Character.toUpperCase(getFilenameWithoutExtensionCharacter(file, i, ' '));
        }
        for(int i=8; i<11; i++) {
            sum = ((sum & 1) << 7) + ((sum&0xFF) >>> 1) + Character.toUpperCase(getFileExtensionCharacter(file, i & 3, ' '));
        }
        return sum & 0xFF;
    }

    /**
     * Little-endian byte of a value: for 0x1234, index 0 gives 0x34 and index 1 gives 0x12.
     */
    private static int getByteOfValue(int value, int index) {
        return (value >> (8 * index)) & 255;
    }

    /**
     * 11 - 15: Hours
     * 5 - 10: Minutes
     * 0 - 4: Seconds/2
     */
    private static int getLastModificationTime(File file) {
        Time lastModified = file.getLastModificationTime();

        // Hour 14, minute 7, second 30 encode as 14<<11 | 7<<5 | 15 = 0x70EF.
        return (lastModified.getHours() & 0x1f) << 11 | (lastModified.getMinutes() & 0x1f) << 5 | (lastModified.getSeconds() >> 1) & 0x1f;
    }

    /**
     * 9 - 15: Year (0 = 1980)
     * 5 - 8: Month
     * 0 - 4: Day
     */
    private static int getLastModificationDate(File file) {
        Time lastModified = file.getLastModificationTime();

        // getMonth is taken as zero-based, hence the + 1 before it goes into bits 5 to 8.
        return ((lastModified.getYear() - 1980) & 127) << 9 | (lastModified.getMonth() + 1 & 15) << 5 | lastModified.getDayOfMonth() & 31;
    }

    /**
     * Base for entries without their own entry table: never a directory, no children, and the
     * parent comes from the parent map.
     */
    public abstract class AbstractFile implements File {
        @Override
        public final boolean isDirectory() {
            return false;
        }

        @Override
        public final File[] listFiles() {
            return new File[0];
        }

        @Override
        public File getParent() {
            return parents.get(this);
        }

        @Override
        public int mapAddress(int address) throws IOException {
            throw new UnsupportedOperationException();
        }


        @Override
        public String toString() {
            File parent = getParent();
            return (parent == null) ? getName() : parent + getName();
        }
    }

    /**
     * Base for directories whose content is their generated entry table: reads and writes go to
     * the directory-entry methods with this directory as context.
     */
    public abstract class AbstractDirectory implements File {
        @Override
        public final int readByte(int index) throws IOException {
            return readDirectoryEntry(this, index);
        }

        @Override
        public void writeByte(int index, int value) throws IOException {
            writeDirectoryEntry(this, index, value);
        }

        /**
         * Counts two entries for '.' and '..' plus every child's entries, rounded up with (length
         * | (sectorSize - 1)) + 1. With 512-byte sectors, 160 becomes 512, and 512 itself becomes
         * 1024.
         */
        @Override
        public int getSize() throws IOException {
            int length = 64; //for the '.' and '..'
            for(File pair : listFiles()) {
                length += getSizeOfDirectoryEntry(pair);
            }
            return (length | getBytesPerLogicalSector() - 1) + 1;
        }

        @Override
        public File[] listFiles() {
            return getChildren(this);
        }

        @Override
        public final boolean isDirectory() {
            return true;
        }

        @Override
        public File getParent() {
            return parents.get(this);
        }

        @Override
        public int mapAddress(int address) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            File parent = getParent();
            return (parent == null) ? getName() + "/" : parent + getName() + "/";
        }
    }

    /**
     * Growable byte array over one contiguous range aligned to blockSize, which must be a power of
     * two for the mask in writeByte. A BitSet records touched blocks, so contains answers per
     * block; unwritten bytes inside the range read as 0.
     */
    private class WriteBuffer {
        private byte[] data;
        private int offset;
        private final int blockSize;
        private BitSet written = new BitSet();

        public WriteBuffer(int blockSize) {
            this.blockSize = blockSize;
        }

        public void writeByte(int index, int value) {
            if(data == null) {
                data = new byte[blockSize];
                offset = index & ~(blockSize - 1); //beginning of block
            }
            written.set(index / blockSize);

            int localIndex = index - offset;
            // A write below the range grows the front by whole blocks and shifts the old data up.
            // With blockSize 512 and offset 1024, a write at 100 gives diff 2, offset 0 and a
            // 1536-byte array.
            if(localIndex < 0) {
                int diff = (-localIndex - 1) / blockSize + 1;
                byte[] copy = data;
                data = new byte[data.length + diff * blockSize];
                System.arraycopy(copy, 0, data, diff * blockSize, copy.length);
                offset -= diff * blockSize;
                localIndex += diff * blockSize;
            } else if(localIndex >= data.length) {
                int diff = (localIndex - data.length) / blockSize + 1;
                byte[] copy = data;
                data = new byte[data.length + diff * blockSize];
                System.arraycopy(copy, 0, data, 0, copy.length);
            }
            data[localIndex] = (byte)value;
        }

        public void writeToStream(OutputStream out, int address, int length) throws IOException {
            if(data != null) {
                out.write(data, address - offset, length);
            }
        }

        public boolean contains(int address) {
            return data != null && address >= offset && address < offset + data.length && written.get(address / blockSize);
        }

        /**
         * Throws for offsets outside the range; getNextClusterInBuffer turns that into 0.
         */
        public int readByte(int index) {
            if(data == null || index < offset || index >= offset + data.length) {
                throw new ArrayIndexOutOfBoundsException();
            }
            return data[index - offset] & 255;
        }

        /**
         * Reads little-endian by taking the highest byte first and shifting it up as lower bytes
         * follow.
         */
        public int readBytes(int index, int length) {
            int result = 0;
            while(length-- > 0) {
                result <<= 8;
                result |= readByte(index + length) & 255;
            }
            return result;
        }

        /**
         * Drops the array so the next write starts a new range at its own block.
         */
        public void clear() {
            data = null;
            written.clear();
        }
    }

    /**
     * Caches one block of one host file, keyed by the wrapper's identity and the block start. A
     * miss reopens the file, skips to the block and reads one block, whose length must be a power
     * of two for the mask; writeFile invalidates it by clearing file.
     */
    private class ReadBuffer {
        private final byte[] data;
        private int offset;
        private File file;

        public ReadBuffer(int blockSize) {
            data = new byte[blockSize];
        }

        public int readByte(File file, java.io.File ioFile, int index) throws IOException {
            if(file == this.file && index >= offset && index < offset + data.length) {
                return data[index - offset] & 0xff;
            } else {
                int beginningOfBlock = index & ~(data.length - 1);
                InputStream in = new FileInputStream(ioFile);
                in.skip(beginningOfBlock);
                in.read(data, 0, data.length);
                in.close();
                offset = beginningOfBlock;
                this.file = file;
                return data[index - beginningOfBlock] & 0xff;
            }
        }
    }

    /**
     * Host file wrapper whose size feeds the cluster layout and whose bytes come through the read
     * cache.
     */
    private class RealFile extends AbstractFile {
        private final java.io.File file;
        private final Time lastModificationTime;
        private int length;
        private long lastLengthAccess;

        public RealFile(java.io.File file) {
            this.file = file;
            lastModificationTime = new FileLastModificationTime(file);

            length = (int)file.length();
            lastLengthAccess = System.currentTimeMillis();
        }

        /**
         * While the file is listed for deletion its name starts with 0xE5, so the generated entry
         * reads as deleted before the host file is removed.
         */
        @Override
        public String getName() {
            return (filesToDelete.contains(this) ? (char)0xE5 + file.getName().substring(1) : file.getName());
        }

        /**
         * Caching matters because every data-area byte read walks allFiles and asks each file for
         * its size.
         */
        @Override
        public int getSize() {
            // the file length is re-read at most every 50 ms
            long now = System.currentTimeMillis();
            if(now - lastLengthAccess > 50) {
                length = (int)file.length();
                lastLengthAccess = now;
            }
            return length;
        }

        @Override
        public Time getLastModificationTime() {
            return lastModificationTime;
        }

        @Override
        public int readByte(int index) throws IOException {
            return dataAreaReadBuffer.readByte(this, file, index);
        }

        @Override
        public void writeByte(int index, int value) {
            // file data is collected in the data area write buffer instead
        }
    }

    /**
     * Host directory wrapper; its children come from the parent map, not from the host listing.
     */
    private class RealDirectory extends AbstractDirectory {
        private final java.io.File file;
        private final Time lastModificationTime;

        public RealDirectory(java.io.File file) {
            this.file = file;
            lastModificationTime = new FileLastModificationTime(file);
        }

        @Override
        public Time getLastModificationTime() {
            return lastModificationTime;
        }

        @Override
        public String getName() {
            return file.getName();
        }
    }

    /**
     * Immutable record of a writeFile call that came before the FAT chain of its first cluster was
     * buffered.
     */
    private class PendingWrite {
        private final File file;
        private final int cluster;
        private final int size;
        private final int attributes;

        public PendingWrite(File file, int cluster, int size, int attributes) {
            this.file = file;
            this.cluster = cluster;
            this.size = size;
            this.attributes = attributes;
        }

        public File getFile() {
            return file;
        }

        public int getCluster() {
            return cluster;
        }

        public int getSize() {
            return size;
        }

        public int getAttributes() {
            return attributes;
        }
    }

    /**
     * Entry named after the mount point with attribute 8, no data and size 0; if listed, it would
     * still take one cluster in the layout.
     */
    private class VolumeLabel extends AbstractFile {
        private final Time lastModificationTime;

        private VolumeLabel() {
            super();
            lastModificationTime = new FileLastModificationTime(mountPoint);
        }

        @Override
        public String getName() {
            return mountPoint.getName();
        }

        @Override
        public int getSize() {
            return 0;
        }

        @Override
        public int readByte(int index) {
            return 0;
        }

        @Override
        public void writeByte(int index, int value){
            // volume label can't be modified
        }

        @Override
        public Time getLastModificationTime() {
            return lastModificationTime;
        }
    }

}
