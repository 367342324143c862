package assembler.wladx;

import assembler.AbstractROMBankMap;

/**
 * The ROM layout that a WLA-DX source declares with .ROMBANKMAP or .ROMBANKS: banks of the
 * given sizes, one after the other.
 */
public class WLAROMBankMap extends AbstractROMBankMap {
	private final int[] bankSizes;
	private final int[] bankAddresses;
	private int banks;

	/**
	 * @param totalBanks the number of banks the source declares
	 */
	public WLAROMBankMap(int totalBanks) {
		// Fixed size: addBank may be called at most totalBanks times, and one call more overruns
		// the arrays.
		bankSizes = new int[totalBanks];
		bankAddresses = new int[totalBanks];
	}

	/**
	 * Appends a bank of the given size after the banks added so far.
	 */
	public void addBank(int size) {
		// Each bank starts where the one before ends: sizes 0x4000, 0x4000, 0x2000 give addresses
		// 0, 0x4000, 0x8000.
		bankAddresses[banks] = banks == 0 ? 0 : bankAddresses[banks - 1] + bankSizes[banks - 1];
		bankSizes[banks++] = size;
	}

	@Override
	public int getNumberOfROMBanks() {
		// Counts the banks added so far, which can be fewer than declared.
		return banks;
	}

	@Override
	public int getBankSize(int bank) {
		return bankSizes[bank];
	}

	@Override
	public int getBankAddress(int bank) {
		return bankAddresses[bank];
	}
}
