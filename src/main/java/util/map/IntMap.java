package util.map;

import java.util.BitSet;

/**
 * A map from int keys to int values. Integer.MIN_VALUE stands for "absent".
 */
public interface IntMap {
	boolean isEmpty();
	
	/**
	 * Tells presence directly, where get can only signal absence through the Integer.MIN_VALUE
	 * value.
	 */
	boolean containsKey(int key);
	
	/**
	 * Returns the value of key, or Integer.MIN_VALUE when key is absent.
	 */
	int get(int key);
	
	/**
	 * Returns the previous value of key, or Integer.MIN_VALUE.
	 */
	int put(int key, int value);
	
	/**
	 * Returns the removed value, or Integer.MIN_VALUE.
	 */
	int remove(int key);
	
	void clear();
	
	/**
	 * Returns the non-negative keys as bits.
	 */
	BitSet keyBitSet();
}
