package platform;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.input.InputDevice;

import system.DebuggableSystem;
import system.EmulatableSystem;
import system.RamRomMap;
import system.SystemEventListener;

/**
 * Base for decorators of a DebuggableSystem. Calls that change or run the system go through the
 * next layer in the chain, system, so decorators can step in. Final methods that describe the
 * machine go straight to the innermost system, so no layer can change them.
 */
public abstract class DebuggableSystemDecorator implements DebuggableSystem {
	/**
	 * The innermost system in the chain, found once in the constructor and never changed.
	 */
	private final DebuggableSystem decoratedSystem;
	/**
	 * The next layer, which may itself be a decorator. setSystem can replace it.
	 */
	private DebuggableSystem system;
	
	public DebuggableSystemDecorator(DebuggableSystem system) {
		this.system = system;
		// Must run after system is set. It follows the passed chain to its innermost system.
		this.decoratedSystem = getDecoratedSystem(system);
	}
	
	/**
	 * Allows replacing the next layer, for example to insert another decorator, only when the new
	 * chain still ends at the same innermost system.
	 */
	public void setSystem(DebuggableSystem system) {
		if (getDecoratedSystem(system) != getDecoratedSystem()) {
			throw new IllegalArgumentException("The decorated system must not be changed.");
		}
		this.system = system;
	}
	
	public DebuggableSystem getDecoratedSystem() {
		return decoratedSystem;
	}
	
	/**
	 * Follows getSystem() down through nested decorators. It returns the argument itself if that
	 * is not a decorator, and returns null if a layer holds null.
	 */
	private static DebuggableSystem getDecoratedSystem(DebuggableSystem system) {
		while (system instanceof DebuggableSystemDecorator) {
			system = ((DebuggableSystemDecorator) system).getSystem();
		}
		return system;
	}
	
	public DebuggableSystem getSystem() {
		return system;
	}
	
	@Override
	public EmulatableSystem.State getState() {
		return system.getState();
	}
	
	@Override
	public int getMemoryLength() {
		return system.getMemoryLength();
	}
	
	@Override
	public int readByte(int address, int access) {
		return system.readByte(address, access);
	}
	
	@Override
	public void writeByte(int address, int access, int value) {
		system.writeByte(address, access, value);
	}
	
	// -------------------------------------------------------------------------
	
	@Override
	public void insertCartridge(Cartridge cartridge) {
		system.insertCartridge(cartridge);
	}
	
	@Override
	public void ejectCartridge() {
		system.ejectCartridge();
	}
	
	@Override
	public void shutdown() {
		system.shutdown();
	}
	
	@Override
	public void setState(EmulatableSystem.State state, boolean keepSRAM) {
		system.setState(state, keepSRAM);
	}
	
	@Override
	public void reset() {
		system.reset();
	}
	
	// -------------------------------------------------------------------------
	
	@Override
	public int execute(int cycles) {
		// Goes through the chain, so decorators can step in on each run.
		return system.execute(cycles);
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final int getCyclesPerSecond() {
		return decoratedSystem.getCyclesPerSecond();
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final int getCyclesPerFrame() {
		return decoratedSystem.getCyclesPerFrame();
	}
	
	// -------------------------------------------------------------------------
	
	@Override
	public void uninitializeMemory(int value) {
		system.uninitializeMemory(value);
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final int[] getRAM() {
		return decoratedSystem.getRAM();
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final int[] getSRAM() {
		return decoratedSystem.getSRAM();
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final int[] getVRAM() {
		return decoratedSystem.getVRAM();
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final int getNumberOfPaletteBytes() {
		return decoratedSystem.getNumberOfPaletteBytes();
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final int getNumberOfPaletteEntries() {
		return decoratedSystem.getNumberOfPaletteEntries();
	}
	
	@Override
	public int getPaletteByte(int index) {
		return system.getPaletteByte(index);
	}
	
	@Override
	public void setPaletteByte(int index, int value) {
		system.setPaletteByte(index, value);
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final String getPaletteName(int index) {
		return decoratedSystem.getPaletteName(index);
	}
	
	// -------------------------------------------------------------------------
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final String[] getRegisterNames() {
		return decoratedSystem.getRegisterNames();
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final int indexOfPC() {
		return decoratedSystem.indexOfPC();
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final int getNumberOfAdditionalMemoryLocations() {
		return decoratedSystem.getNumberOfAdditionalMemoryLocations();
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final String getAdditionalMemoryLocationName(int index) {
		return decoratedSystem.getAdditionalMemoryLocationName(index);
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final int[] getErrorCodes() {
		return decoratedSystem.getErrorCodes();
	}
	
	@Override
	public int getRegisterValue(int index) {
		return system.getRegisterValue(index);
	}
	
	@Override
	public int getVRAMaddress() {
		return system.getVRAMaddress();
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final boolean isAdditionalRegister(int index) {
		return decoratedSystem.isAdditionalRegister(index);
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final String getAdditionalRegisterName(int index) {
		return decoratedSystem.getAdditionalRegisterName(index);
	}
	
	@Override
	public int getAdditionalRegisterValue(int index) {
		return system.getAdditionalRegisterValue(index);
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final int getAdditionalRegisterSize(int index) {
		return decoratedSystem.getAdditionalRegisterSize(index);
	}
	
	// -------------------------------------------------------------------------
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final boolean hasSRAM() {
		return decoratedSystem.hasSRAM();
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final boolean isROMaddress(int address) {
		return decoratedSystem.isROMaddress(address);
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final boolean isRAMaddress(int address) {
		return decoratedSystem.isRAMaddress(address);
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final boolean isSRAMaddress(int address) {
		return decoratedSystem.isSRAMaddress(address);
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final boolean isVRAMaddress(int address) {
		return decoratedSystem.isVRAMaddress(address);
	}
	
	@Override
	public int mapAddress(int address) {
		return system.mapAddress(address);
	}
	
	@Override
	public int mapAddress(int address, int access) {
		return system.mapAddress(address, access);
	}
	
	// -------------------------------------------------------------------------
	
	@Override
	public void plugInInputDevice(int port, InputDevice inputDevice) {
		system.plugInInputDevice(port, inputDevice);
	}
	
	@Override
	public void setAddress(int register, int address) {
		system.setAddress(register, address);
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final int getPrevPC() {
		return decoratedSystem.getPrevPC();
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final int getPC() {
		return decoratedSystem.getPC();
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final int getSP() {
		return decoratedSystem.getSP();
	}
	
	@Override
	public int getReturnAddress() {
		return system.getReturnAddress();
	}
	
	// -------------------------------------------------------------------------
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final int getROMsize() {
		return decoratedSystem.getROMsize();
	}
	
	/**
	 * Goes straight to the innermost system, bypassing every decorator, even though it is not
	 * final.
	 */
	@Override
	public int getByte(int address) {
		return decoratedSystem.getByte(address);
	}
	
	@Override
	public void setByte(int address, int value) {
		// The write goes through the chain, so decorators can see it.
		system.setByte(address, value);
	}
	
	@Override
	public String getMemoryName(int index) {
		return decoratedSystem.getMemoryName(index);
	}
	
	@Override
	public void setMemoryAt(int address, int[] values) {
		// Like setByte, this goes through the chain, so decorators can see this write.
		system.setMemoryAt(address, values);
	}
	
	// -------------------------------------------------------------------------
	
	public int[] getRegValues() {
		int[] registers = new int[getRegisterNames().length];
		for (int i = 0; i < registers.length; i++) {
			registers[i] = getRegisterValue(i);
		}
		return registers;
	}
	
	@Override
	public void setRegValue(int register, int value) {
		system.setRegValue(register, value);
	}
	
	// -------------------------------------------------------------------------
	
	@Override
	public void setAdditionalRegValue(int register, int value) {
		system.setAdditionalRegValue(register, value);
	}
	
	@Override
	public String getAdditionalRegisterDescription(int index) {
		return decoratedSystem.getAdditionalRegisterDescription(index);
	}
	
	// -------------------------------------------------------------------------
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final String[] getFlagNames() {
		return decoratedSystem.getFlagNames();
	}
	
	@Override
	public boolean isFlagSet(int flagIndex) {
		return system.isFlagSet(flagIndex);
	}
	
	@Override
	public void setFlagSet(int flagIndex, boolean isSet) {
		system.setFlagSet(flagIndex, isSet);
	}
	
	// -------------------------------------------------------------------------
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final int getNumberOfPorts() {
		return decoratedSystem.getNumberOfPorts();
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final int getPortExtension() {
		return decoratedSystem.getPortExtension();
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final int getRAMlength() {
		return decoratedSystem.getRAMlength();
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final int getStackStart() {
		return decoratedSystem.getStackStart();
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final int getStackLength() {
		return decoratedSystem.getStackLength();
	}
	
	@Override
	public int getRAMvalue(int ramLocation) {
		return system.getRAMvalue(ramLocation);
	}
	
	// -------------------------------------------------------------------------
	
	@Override
	public int getBank0() {
		return system.getBank0();
	}
	
	@Override
	public int getBank1() {
		return system.getBank1();
	}
	
	@Override
	public int getBank2() {
		return system.getBank2();
	}
	
	@Override
	public boolean isSRAMenabled() {
		return system.isSRAMenabled();
	}
	
	@Override
	public int getSRAMbank() {
		return system.getSRAMbank();
	}
	
	// -------------------------------------------------------------------------
	
	@Override
	public int getScanline() {
		return system.getScanline();
	}
	
	@Override
	public boolean isHalted() {
		return system.isHalted();
	}
	
	@Override
	public boolean isVBlank() {
		return system.isVBlank();
	}
	
	@Override
	public boolean isInterruptsEnabled() {
		return system.isInterruptsEnabled();
	}
	
	@Override
	public boolean isInterruptAddress(int address) {
		return system.isInterruptAddress(address);
	}
	
	@Override
	public boolean isConditionMet(int cc) {
		return system.isConditionMet(cc);
	}
	
	// -------------------------------------------------------------------------
	
	@Override
	public boolean canStepOver() {
		return system.canStepOver();
	}
	
	// -------------------------------------------------------------------------
	
	@Override
	public boolean isCartridgeEnabled() {
		return system.isCartridgeEnabled();
	}
	
	@Override
	public boolean isBiosEnabled() {
		return system.isBiosEnabled();
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final RamRomMap getRamRomMap() {
		return decoratedSystem.getRamRomMap();
	}
	
	// -------------------------------------------------------------------------
	
	@Override
	public void setDebugger(DebuggableSystem debugger) {
		system.setDebugger(debugger);
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final String cpuAddressToString(int address) {
		return decoratedSystem.cpuAddressToString(address);
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final String romAddressToString(int address) {
		return decoratedSystem.romAddressToString(address);
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final String ramAddressToString(int address) {
		return decoratedSystem.ramAddressToString(address);
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final String vramAddressToString(int address) {
		return decoratedSystem.vramAddressToString(address);
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final String sramAddressToString(int address) {
		return decoratedSystem.sramAddressToString(address);
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final String palAddressToString(int address) {
		return decoratedSystem.palAddressToString(address);
	}
	
	@Override
	public boolean isRamInitialized(int ramAddress) {
		return decoratedSystem.isRamInitialized(ramAddress);
	}
	
	@Override
	public boolean isVramInitialized(int vramAddress) {
		return decoratedSystem.isVramInitialized(vramAddress);
	}
	
	@Override
	public boolean isSramInitialized(int sramAddress) {
		return decoratedSystem.isSramInitialized(sramAddress);
	}
	
	@Override
	public boolean isCpuMemoryInitialized(int cpuAddress) {
		return decoratedSystem.isCpuMemoryInitialized(cpuAddress);
	}
	
	@Override
	public boolean isPaletteInitialized(int index) {
		return decoratedSystem.isPaletteInitialized(index);
	}
	
	// -------------------------------------------------------------------------
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final void addSystemEventListener(SystemEventListener listener) {
		// Listeners are always attached to the innermost system, so they stay attached when
		// setSystem replaces a layer.
		decoratedSystem.addSystemEventListener(listener);
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final void removeSystemEventListener(SystemEventListener listener) {
		decoratedSystem.removeSystemEventListener(listener);
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final void addPortListener(OutputListener outputListener) {
		decoratedSystem.addPortListener(outputListener);
	}
	
	/**
	 * <b>Note:</b> this method cannot be decorated.
	 */
	@Override
	public final void removePortListener(OutputListener outputListener) {
		decoratedSystem.removePortListener(outputListener);
	}
	
}
