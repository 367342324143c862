package assembler;

/**
 * Resolves addresses within the banks of a ROM bank map.
 */
public abstract class AbstractROMBankMap implements ROMBankMap {
	@Override
	public int resolveAddress(int bank, int address) {
		// Rejects unknown banks before their size is read. The mask below needs bank sizes that
		// are powers of two.
		if(bank < 0 || bank >= getNumberOfROMBanks())
			throw new ArrayIndexOutOfBoundsException("Bank " + bank + " of " + getNumberOfROMBanks());
		// Masking with the bank size makes an offset into the bank and a CPU address in the
		// bank's window (e.g. 0x4123 in bank 3) resolve to the same place.
		return getBankAddress(bank) + (address & (getBankSize(bank) - 1));
	}
}
