/*
 * Implements the memory editor model by forwarding each method here, unchanged, to the
 * EmulatableSystem that the subclass supplies through getSystem(). No state is kept in this class,
 * so reads, writes, palette access, register queries, address classification, address formatting
 * and initialization checks all reflect the system's contents at the moment of the call.
 */
package platform;

import system.EmulatableSystem;

public abstract class AbstractMemoryEditorModel implements MemoryEditorModel {

	/**
	 * Looked up again on every forwarded call and never cached, so a subclass may switch systems
	 * and later calls follow the new one; returning null makes each forwarded call throw
	 * NullPointerException.
	 */
	protected abstract EmulatableSystem getSystem();
	
	@Override
	public int[] getRAM() {
		return getSystem().getRAM();
	}

	@Override
	public int[] getVRAM() {
		return getSystem().getVRAM();
	}

	@Override
	public boolean hasSRAM() {
		return getSystem().hasSRAM();
	}

	@Override
	public int[] getSRAM() {
		return getSystem().getSRAM();
	}

	@Override
	public int getMemoryLength() {
		return getSystem().getMemoryLength();
	}

	@Override
	public int getByte(int address) {
		return getSystem().getByte(address);
	}

	/**
	 * No range check or address mapping is done here; the system decides how the address is read
	 * and what an out-of-range write does.
	 */
	@Override
	public void setByte(int address, int value) {
		getSystem().setByte(address, value);
	}

	@Override
	public int getNumberOfPaletteBytes() {
		return getSystem().getNumberOfPaletteBytes();
	}

	@Override
	public int getPaletteByte(int index) {
		return getSystem().getPaletteByte(index);
	}

	@Override
	public void setPaletteByte(int index, int value) {
		getSystem().setPaletteByte(index, value);
	}

	@Override
	public String getPaletteName(int index) {
		return getSystem().getPaletteName(index);
	}

	@Override
	public String[] getRegisterNames() {
		return getSystem().getRegisterNames();
	}

	@Override
	public int getRegisterValue(int index) {
		return getSystem().getRegisterValue(index);
	}

	@Override
	public int getVRAMaddress() {
		return getSystem().getVRAMaddress();
	}

	@Override
	public boolean isROMaddress(int address) {
		return getSystem().isROMaddress(address);
	}

	@Override
	public boolean isRAMaddress(int address) {
		return getSystem().isRAMaddress(address);
	}

	@Override
	public boolean isVRAMaddress(int address) {
		return getSystem().isVRAMaddress(address);
	}

	@Override
	public boolean isSRAMaddress(int address) {
		return getSystem().isSRAMaddress(address);
	}

	@Override
	public int mapAddress(int address) {
		return getSystem().mapAddress(address);
	}

	/**
	 * Both overloads forward separately, so how the access argument changes the mapping is left
	 * entirely to the system.
	 */
	@Override
	public int mapAddress(int address, int access) {
		return getSystem().mapAddress(address, access);
	}

	@Override
	public String cpuAddressToString(int address) {
		return getSystem().cpuAddressToString(address);
	}

	@Override
	public String romAddressToString(int address) {
		return getSystem().romAddressToString(address);
	}

	@Override
	public String ramAddressToString(int address) {
		return getSystem().ramAddressToString(address);
	}

	@Override
	public String vramAddressToString(int address) {
		return getSystem().vramAddressToString(address);
	}

	@Override
	public String sramAddressToString(int address) {
		return getSystem().sramAddressToString(address);
	}

	@Override
	public String palAddressToString(int address) {
		return getSystem().palAddressToString(address);
	}

	/**
	 * These checks each take an address in their own space (RAM, VRAM, SRAM or CPU) or a palette
	 * index, matching the address-to-string methods above.
	 */
	@Override
	public boolean isRamInitialized(int ramAddress) {
		return getSystem().isRamInitialized(ramAddress);
	}

	@Override
	public boolean isVramInitialized(int vramAddress) {
		return getSystem().isVramInitialized(vramAddress);
	}

	@Override
	public boolean isSramInitialized(int sramAddress) {
		return getSystem().isSramInitialized(sramAddress);
	}

	@Override
	public boolean isCpuMemoryInitialized(int cpuAddress) {
		return getSystem().isCpuMemoryInitialized(cpuAddress);
	}

	@Override
	public boolean isPaletteInitialized(int index) {
		return getSystem().isPaletteInitialized(index);
	}

}
