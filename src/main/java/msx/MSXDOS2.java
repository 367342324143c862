package msx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import util.io.IOUtilities;

/**
 * MSX-DOS2 cartridge: its ROM is seen through one 16 KB window at 0x4000-0x7FFF, whose bank is
 * chosen by writing to 0x6000-0x7FFF.
 */
public class MSXDOS2 implements MSXDevice {
	private final byte[] rom;
	private int bank;

	public MSXDOS2(File romFile) throws IOException {
		rom = IOUtilities.toByteArray(new FileInputStream(romFile));
	}

	@Override
	public int readByte(int address, int cycle) {
		if (address < 0x4000 || address >= 0x8000) return 0xff;
		// The bank chooses 16 KB. The index wraps at the ROM length: with a 32 KB ROM, bank 3 at
		// 0x4000 gives 0xC000 % 0x8000 = 0x4000. For an empty ROM, max(1, ...) keeps the modulo
		// defined and the read gives 0xff.
		final int index = (bank << 14 | address & 0x3fff) % Math.max(1, rom.length);
		return index < rom.length ? rom[index] & 0xff : 0xff;
	}

	@Override
	public void writeByte(int address, int value, int cycle) {
		// Only two bits are kept, so there are at most four banks.
		if (address >= 0x6000 && address < 0x8000) bank = value & 3;
	}

	@Override
	public int getByte(int address) {
		return readByte(address, 0);
	}

	@Override
	public void reset() {
		bank = 0;
	}
}
