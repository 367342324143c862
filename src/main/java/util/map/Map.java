package util.map;

import java.util.BitSet;
import java.util.Collection;
import java.util.Set;

/**
 * A map from int keys to values. Keys may be negative.
 */
public interface Map<V> {
	int size();
	
	boolean isEmpty();
	
	/**
	 * Keys may be negative here, though keyBitSet leaves them out.
	 */
	boolean containsKey(int key);
	
	boolean containsValue(V value);
	
	V get(int key);
	
	V put(int key, V value);
	
	V remove(int key);
	
	void clear();
	
	/**
	 * Returns a snapshot of the keys: the map may be changed while it is iterated.
	 */
	int[] keySet();
	
	/**
	 * Returns the non-negative keys as bits.
	 */
	BitSet keyBitSet();
	
	/**
	 * Returns a snapshot of the values.
	 */
	Collection<V> values();
	
	/**
	 * Returns a snapshot of the entries.
	 */
	Set<Entry<V>> entrySet();
	
	/**
	 * Read-only: there is no setter, so an entry from entrySet cannot change the map.
	 */
	interface Entry<V> {
		int getKey();
		
		V getValue();
	}
}
