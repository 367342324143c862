package util.map;

/**
 * An IntMap that also looks keys up by value. Several keys may share a value.
 */
public interface IntBiMap extends IntMap {
	/**
	 * Returns the first key put for value, or Integer.MIN_VALUE when no key maps to value.
	 */
	int getKey(int value);
	
	/**
	 * Removes every key that maps to value.
	 */
	void removeValue(int value);
}
