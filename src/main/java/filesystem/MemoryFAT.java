package filesystem;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A FAT file system whose image is held in an array of bytes (one per int).
 */
public class MemoryFAT extends AbstractFAT {

	private final int bitsPerFATentry;
	private final int[] image;

	public MemoryFAT(int bitsPerFATentry, int[] image) {
		this.bitsPerFATentry = bitsPerFATentry;
		// The array is stored as given, so writes change the caller's array.
		this.image = image;
	}

	@Override
	protected int getBitsPerFATentry() {
		return bitsPerFATentry;
	}

	@Override
	public int readByte(int address) throws IOException {
		// An address outside the image throws ArrayIndexOutOfBoundsException, not IOException.
		return image[address];
	}

	@Override
	public void writeByte(int address, int value) throws IOException {
		// Masking keeps every stored value in 0 to 255 for readByte.
		image[address] = value & 0xFF;
	}

	@Override
	public void writeToStream(OutputStream os) throws IOException {
		for (int i = 0; i < image.length; i++) {
			os.write(image[i]);
		}
		os.flush();
	}
}
