package assembler.mastersystem;

import assembler.AbstractROMBankMap;

/**
 * The ROM layout of a Master System cartridge: 16 KiB banks one after the other.
 */
public class DefaultROMBankMap extends AbstractROMBankMap {
	private final int banks;

	public DefaultROMBankMap(int banks) {
		this.banks = banks;
	}

	@Override
	public int getNumberOfROMBanks() {
		return banks;
	}

	@Override
	public int getBankSize(int bank) {
		return 0x4000;
	}

	@Override
	public int getBankAddress(int bank) {
		// Bank n starts at n * 0x4000, so bank 3 starts at 0xC000.
		return bank << 14;
	}
}
