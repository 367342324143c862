package components.cpu;

/**
 * The I/O ports a CPU reads and writes. cycle is the number of cycles elapsed in the current
 * execution slice.
 */
public interface PortMap
{
	/**
	 * Z80 masks port to 0-0xFF, so the (C) forms pass only C.
	 */
	public int readPort(int port, int cycle);

	public void writePort(int port, int value, int cycle);
}
