/*
 * Describes a ROM as a fixed number of 16 KiB banks laid out back to back, so bank n starts at n
 * times 0x4000.
 */
package assembler.rgbds;

import assembler.AbstractROMBankMap;

public class RGBDSROMBankMap extends AbstractROMBankMap {

  private final int banks;

  public RGBDSROMBankMap(int banks) {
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
    // Shifting left by 14 multiplies by 0x4000, so bank 3 starts at 0xC000.
    return bank << 14;
  }

}
