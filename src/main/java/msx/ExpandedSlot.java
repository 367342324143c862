/*
 * Emulates an expanded slot, where up to four sub-devices share one slot. A register at address
 * 0xFFFF chooses, for each of the four 16 KB pages, which sub-device answers. Reads, writes and
 * peeks at any other address go to the device picked by that page's two register bits. Reading
 * 0xFFFF returns the register inverted.
 */
package msx;

import components.cartridge.MSXCartridge;

import system.MSX;

public class ExpandedSlot implements MSXDevice
{
	private static final MSXDevice[] NO_DEVICES =
	{
		new NoDevice()
	};

	public static final ExpandedSlot EMPTY = new ExpandedSlot();

	/**
	 * Indexed by sub-slot number; null entries are replaced inside the caller's own varargs array.
	 */
	private final MSXDevice[] devices;

	/**
	 * Two bits per page, with page 0 in bits 0-1 and page 3 in bits 6-7.
	 */
	private int secondarySlotRegister;

	public ExpandedSlot(MSXDevice... devices)
	{
		this.devices = (devices.length == 0 ? NO_DEVICES : devices);

		for(int index = 0; index < this.devices.length; index++)
		{
			if(this.devices[index] == null)
				this.devices[index] = NO_DEVICES[0];
		}
	}

	@Override
	public void writeByte(int address, int data, int frameCycle)
	{
		if(address == 0xffff)
		{
			// With two devices, writing 0xFF clamps every page to min(1, 3) = 1, giving 0x55,
			// which then reads back as 0x55 ^ 0xFF = 0xAA.
			secondarySlotRegister = data;

			// clamp each page's slot selection to the available devices
			secondarySlotRegister = (((((Math.min(devices.length - 1, getSlot(3)) << 2) | Math.min(devices.length - 1, getSlot(2))) << 2) | Math.min(devices.length - 1, getSlot(1))) << 2) | Math.min(devices.length - 1, getSlot(0));
		}
		else
			getDevice(address).writeByte(address, data, frameCycle);
	}

	@Override
	public int readByte(int address, int frameCycle)
	{
		if(address == 0xffff)
			return secondarySlotRegister ^ 0xff;
		return getDevice(address).readByte(address, frameCycle);
	}

	@Override
	public int getByte(int address)
	{
		if(address == 0xffff)
			return secondarySlotRegister ^ 0xff;
		return getDevice(address).getByte(address);
	}

	/**
	 * True when the device currently mapped at that page is a cartridge, so the answer changes
	 * whenever the register is rewritten.
	 */
	public boolean isROMaddress(int address)
	{
		if(address >= 0 && address <= 0xffff)
		{
			if(getDevice(address) instanceof MSXCartridge)
				return true;
		}
		return false;
	}

	public boolean isRAMaddress(int address)
	{
		if(address >= 0 && address <= 0xffff)
		{
			if(getDevice(address) instanceof MSX.RamMapper)
				return true;
		}
		return false;
	}

	private int getSlot(int page)
	{
		return (secondarySlotRegister >> (page * 2)) & 3;
	}

	private MSXDevice getDevice(int address)
	{
		// The top two address bits select the page, e.g. 0x8000 >> 14 = page 2.
		return devices[getSlot(address >> 14)];
	}

	public void printSecondarySlots()
	{
		System.out.println("Seconday slots: " + getSlot(0) + " " + getSlot(1) + " " + getSlot(2) + " " + getSlot(3));
	}

	@Override
	public void reset()
	{
		// Every page goes back to sub-slot 0 before each device is reset.
		secondarySlotRegister = 0;

		for(MSXDevice device : devices)
			device.reset();
	}

	private static final class NoDevice implements MSXDevice
	{
		@Override
		public int readByte(int address, int frameCycle)
		{
			return 0xff;
		}

		@Override
		public int getByte(int address)
		{
			return readByte(address, 0);
		}

		@Override
		public void writeByte(int address, int data, int frameCycle)
		{
		}

		@Override
		public void reset()
		{
		}
	}
}
