/*
 * Declares the debugger's view of an emulated system on top of EmulatableSystem: writing
 * registers, flags and memory, querying program counter, stack, banks and scanline, and checking
 * interrupts and conditions for stepping. A second system can be attached through setDebugger, and
 * port traffic can be observed by registering OutputListeners.
 */
package system;

import components.OutputListener;

public interface DebuggableSystem extends EmulatableSystem {
	/**
	 * Negative, so it can never be confused with a byte value in the range 0x00–0xFF.
	 */
	public static final int ERROR_READ_UNINITIALIZED_MEMORY = -1;
	
	public void setAddress(int reg, int addr);
	public int getPrevPC();
	public int getPC();
	public int getSP();
	public int getReturnAddress();
	public int getROMsize();
	public void setMemoryAt(int address, int[] values);
	public void setRegValue(int index, int value);
	public void setAdditionalRegValue(int index, int value);
	public String getAdditionalRegisterDescription(int index);
	public boolean isFlagSet(int bit);
	public void setFlagSet(int bit, boolean flagSet);
	public int getNumberOfPorts();
	public int getPortExtension();
	public int getRAMlength();
	public int getStackStart();
	public int getStackLength();
	public int getRAMvalue(int i);
	public int getBank0();
	public int getBank1();
	public int getBank2();
	public boolean isSRAMenabled();
	public int getSRAMbank();
	public int getScanline();
	public boolean isHalted();
	public boolean isVBlank();
	public boolean isInterruptsEnabled();
	public boolean isInterruptAddress(int pc);
	public boolean isConditionMet(int opcode);
	public boolean canStepOver();
	public boolean isCartridgeEnabled();
	public boolean isBiosEnabled();
	public RamRomMap getRamRomMap();
	public void setDebugger(DebuggableSystem debugger);
	public void addPortListener(OutputListener listener);
	public void removePortListener(OutputListener listener);
}
