/*
 * Emulates an FM-PAC style cartridge, with a ROM file switched in 16 KB banks, 8 KB of battery RAM
 * and a YM2413 chip. Every address is reduced to its offset within a 16 KB page. Writing 0x4D to
 * 0x1FFE and 0x69 to 0x1FFF replaces the ROM window with the RAM. Bit 0 of the enable register
 * lets writes to 0x3FF4 and 0x3FF5 reach the FM chip.
 */
package msx;

import components.sound.YM2413;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import util.io.IOUtilities;

public class MSXFmPac implements MSXDevice
{
	private final byte[] rom;
	private final YM2413 fm;
	/**
	 * Offsets 0 to 0x1FFD; the two unlock registers sit just above the end of the array.
	 */
	private int[] ram = new int[0x1ffe];
	private int register1ffe;
	private int register1fff;
	private int bank;
	private int enable;
	
	public MSXFmPac(File romFile, YM2413 fm) throws FileNotFoundException, IOException
	{
		rom = IOUtilities.toByteArray(new FileInputStream(romFile));
		this.fm = fm;
	}

	@Override
	public int readByte(int address, int frameCycle)
	{
		address &= 0x3fff;
		switch(address)
		{
			// These two registers read back even while RAM is switched in, because they are
			// checked first.
			case 0x3ff6:	return enable;
			case 0x3ff7:	return bank;
			default:
				if(isRamEnabled())
				{
					if(address < ram.length)
						return ram[address];
					if(address == 0x1ffe)
						return register1ffe;
					if(address == 0x1fff)
						return register1fff;
					return 0xff;
				}
				else
				{
					// Bank 2 at offset 0x0100 reads ROM byte 0x8100.
					return rom[(bank << 14) | address] & 0xff;
				}
		}		
	}

	@Override
	public void writeByte(int address, int data, int frameCycle)
	{
		address &= 0x3fff;
		switch(address)
		{
			case 0x1ffe: register1ffe = data; break;
			case 0x1fff: register1fff = data; break;
			case 0x3ff4: case 0x3ff5:
				// Address bit 0 picks the chip port: 0x3FF4 gives 0, 0x3FF5 gives 1.
				if((enable & 1) != 0)
				fm.processInput(address & 1, data, frameCycle);
				break;
			case 0x3ff6:
				// Only bits 0 and 4 are kept; bit 4 also clears both unlock registers, locking the
				// RAM again.
				enable = data & 0x11;
				if((data & 0x10) != 0)
					register1fff = register1ffe = 0;
				break;	
			case 0x3ff7:
				bank = data & 3;
				break;
			default:
				if(isRamEnabled() && address < ram.length)
					ram[address] = data;
		}
	}

	@Override
	public void reset()
	{
		// Locks the RAM and selects bank 0, but keeps the RAM contents.
		enable = 0;
		bank = 0;
		register1fff = 0;
		register1ffe = 0;		
	}
	
	private boolean isRamEnabled()
	{
		return register1ffe == 0x4d && register1fff == 0x69;
	}
	
	@Override
	public int getByte(int address)
	{
		return readByte(address, 0);
	}
}
