/*
 * Defines what a front end needs to drive an emulated console: cartridge insertion and ejection,
 * reset, shutdown, running a budget of cycles, and taking and restoring State snapshots. On top of
 * MemoryMap it exposes RAM, battery RAM, VRAM and palette contents, register and flag names,
 * classification and formatting of addresses, and a per-area check of whether an address has been
 * initialized. Input devices and event listeners attach through it.
 */
package system;

import components.cartridge.Cartridge;
import components.cpu.MemoryMap;
import components.input.InputDevice;

public interface EmulatableSystem extends MemoryMap {
	/**
	 * clone returns a State, so a snapshot can be duplicated through this interface without
	 * knowing the concrete implementation class.
	 */
	public interface State {
		public State clone();
	}
	
	public State getState();
	public void insertCartridge(Cartridge cartridge);
	public void ejectCartridge();
	public void shutdown();
	/**
	 * With keepSRAM set the cartridge's battery RAM (the game saves) keeps its contents instead of
	 * taking the snapshot's.
	 */
	public void setState(State state, boolean keepSRAM);
	public void reset();
	public int execute(int cycles);
	public int getCyclesPerSecond();
	public int getCyclesPerFrame();
	public void uninitializeMemory(int address);
	public int[] getRAM();
	public int[] getSRAM();
	public int[] getVRAM();
	public int getByte(int address);
	public void setByte(int address, int value);
	public String getMemoryName(int index);
	public int getNumberOfPaletteBytes();
	public int getNumberOfPaletteEntries();
	public int getPaletteByte(int index);
	public void setPaletteByte(int index, int value);
	public String getPaletteName(int index);
	public String[] getRegisterNames();
	public int indexOfPC();
	public String[] getFlagNames();
	public int getNumberOfAdditionalMemoryLocations();
	public String getAdditionalMemoryLocationName(int index);
	/**
	 * An implementation may return an empty array, as GameGear does, when it reports no error
	 * codes.
	 */
	public int[] getErrorCodes();
	public int getRegisterValue(int i);
	public int getVRAMaddress();
	public boolean isAdditionalRegister(int index);
	public String getAdditionalRegisterName(int index);
	public int getAdditionalRegisterValue(int index);
	public int getAdditionalRegisterSize(int index);
	public boolean hasSRAM();
	public boolean isROMaddress(int address);
	public boolean isRAMaddress(int address);
	public boolean isSRAMaddress(int address);
	public boolean isVRAMaddress(int address);
	public int mapAddress(int pc);
	public int mapAddress(int pc, int bank);
	public String cpuAddressToString(int address);
	public String romAddressToString(int address);
	public String ramAddressToString(int address);
	public String vramAddressToString(int address);
	public String sramAddressToString(int address);
	public String palAddressToString(int address);
	public void plugInInputDevice(int port, InputDevice device);
	public void addSystemEventListener(SystemEventListener listener);
	public void removeSystemEventListener(SystemEventListener listener);
	public boolean isRamInitialized(int address);
	public boolean isVramInitialized(int address);
	public boolean isSramInitialized(int address);
	public boolean isCpuMemoryInitialized(int address);
	public boolean isPaletteInitialized(int address);
}
