package system;

/**
 * Maps addresses of code that was copied from ROM to RAM in both directions. An address without a
 * counterpart maps to Integer.MIN_VALUE.
 */
public interface RamRomMap {
	public int toRomAddress(int ramAddress);

	public int toRamAddress(int romAddress);
}
