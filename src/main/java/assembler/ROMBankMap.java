package assembler;

/**
 * The layout of the ROM banks: where each bank starts in the ROM and how large it is.
 */
public interface ROMBankMap {
	/**
	 * Valid banks run from 0 to this count minus one.
	 */
	int getNumberOfROMBanks();

	/**
	 * Must be a power of two, because AbstractROMBankMap masks addresses with it.
	 */
	int getBankSize(int bank);

	/** @return the ROM offset at which the bank starts */
	int getBankAddress(int bank);

	/**
	 * @param address an address within the bank, as offset or as CPU address
	 * @return the ROM offset of the address in the bank
	 * @throws ArrayIndexOutOfBoundsException for a bank the map does not hold
	 */
	int resolveAddress(int bank, int address);
}
