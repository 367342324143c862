package components.cpu;

/**
 * The address space a CPU reads and writes. cycle is the number of cycles elapsed in the current
 * execution slice.
 */
public interface MemoryMap
{
	public int getMemoryLength();

	/**
	 * Z80 masks address to 0-0xFFFF before the call.
	 */
	public int readByte(int address, int cycle);

	public void writeByte(int address, int value, int cycle);
}
