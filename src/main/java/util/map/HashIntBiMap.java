package util.map;

import util.set.IntHashSet;

/**
 * A HashIntMap with a reverse index. The reverse lookup of a value gives the first key put for it;
 * when that key goes, the lowest key still mapping to the value takes its place.
 */
public class HashIntBiMap extends HashIntMap implements IntBiMap {
	private final HashIntMap firstKeys = new HashIntMap();
	private final HashMap<IntHashSet> keysByValue = new HashMap<>();
	
	public HashIntBiMap() {
	}
	
	private void link(int key, int value) {
		IntHashSet keys = keysByValue.get(value);
		if(keys == null) keysByValue.put(value, keys = new IntHashSet());
		keys.add(key);
		if(!firstKeys.containsKey(value)) firstKeys.put(value, key);
	}
	
	private void unlink(int key, int value) {
		IntHashSet keys = keysByValue.get(value);
		if(keys == null) return;
		keys.remove(key);
		if(keys.isEmpty()) keysByValue.remove(value);
		if(firstKeys.get(value) == key) {
			if(keys.isEmpty()) firstKeys.remove(value);
			else firstKeys.put(value, keys.keys()[0]);
		}
	}
	
	@Override
	public int put(int key, int value) {
		boolean present = containsKey(key);
		int previous = super.put(key, value);
		if(present) {
			if(previous == value) return previous;
			unlink(key, previous);
		}
		link(key, value);
		return previous;
	}
	
	@Override
	public int remove(int key) {
		if(!containsKey(key)) return Integer.MIN_VALUE;
		int previous = super.remove(key);
		unlink(key, previous);
		return previous;
	}
	
	@Override
	public void clear() {
		super.clear();
		firstKeys.clear();
		keysByValue.clear();
	}
	
	@Override
	public int getKey(int value) {
		return firstKeys.get(value);
	}
	
	@Override
	public void removeValue(int value) {
		IntHashSet keys = keysByValue.remove(value);
		firstKeys.remove(value);
		if(keys == null) return;
		for(int key : keys.keys())
			super.remove(key);
	}
}
