package system;

import util.map.IntBiMap;

/**
 * A RamRomMap over an IntBiMap whose keys are RAM addresses and whose values are ROM addresses.
 */
public class IntBiMapBasedRamRomMap implements RamRomMap {
	private final IntBiMap map;

	public IntBiMapBasedRamRomMap(IntBiMap map) {
		this.map = map;
	}

	@Override
	public int toRomAddress(int ramAddress) {
		return map.get(ramAddress);
	}

	@Override
	public int toRamAddress(int romAddress) {
		return map.getKey(romAddress);
	}
}
