package msx;

/**
 * A device in an MSX slot.
 */
public interface MSXDevice {
	/**
	 * cycle is the CPU cycle of the access. A read may have side effects, unlike getByte.
	 */
	public int readByte(int address, int cycle);

	public void writeByte(int address, int value, int cycle);

	/**
	 * Reads like readByte but without side effects (for the debugger).
	 */
	public int getByte(int address);

	public void reset();
}
