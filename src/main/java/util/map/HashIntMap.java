package util.map;

import java.util.BitSet;

/**
 * An open-addressing IntMap.
 * A resize builds a new table and swaps it in with one assignment, so a concurrent get never fails.
 */
public class HashIntMap implements IntMap {
	private static final byte FREE = 0;
	private static final byte USED = 1;
	private static final byte REMOVED = 2;
	
	private static final class Table {
		final int[] keys;
		final int[] values;
		final byte[] states;
		
		Table(int capacity) {
			keys = new int[capacity];
			values = new int[capacity];
			states = new byte[capacity];
		}
	}
	
	private Table table;
	private int size;
	private int occupied;
	
	public HashIntMap() {
		this(16);
	}
	
	public HashIntMap(int initialCapacity) {
		table = new Table(capacityFor(initialCapacity));
	}
	
	private static int capacityFor(int n) {
		int capacity = 16;
		while(capacity * 3 < n * 4) capacity <<= 1;
		return capacity;
	}
	
	private static int find(Table t, int key) {
		int mask = t.keys.length - 1;
		for(int i = HashMap.hash(key) & mask;; i = (i + 1) & mask) {
			byte state = t.states[i];
			if(state == FREE) return -1;
			if(state == USED && t.keys[i] == key) return i;
		}
	}
	
	private void rehash(int capacity) {
		Table old = table;
		Table t = new Table(capacity);
		int mask = capacity - 1;
		for(int i = 0; i < old.keys.length; i++) {
			if(old.states[i] != USED) continue;
			int j = HashMap.hash(old.keys[i]) & mask;
			while(t.states[j] != FREE) j = (j + 1) & mask;
			t.keys[j] = old.keys[i];
			t.values[j] = old.values[i];
			t.states[j] = USED;
		}
		occupied = size;
		table = t;
	}
	
	@Override
	public boolean isEmpty() {
		return size == 0;
	}
	
	@Override
	public boolean containsKey(int key) {
		return find(table, key) >= 0;
	}
	
	@Override
	public int get(int key) {
		Table t = table;
		int i = find(t, key);
		return i >= 0 ? t.values[i] : Integer.MIN_VALUE;
	}
	
	@Override
	public int put(int key, int value) {
		Table t = table;
		int i = find(t, key);
		if(i >= 0) {
			int previous = t.values[i];
			t.values[i] = value;
			return previous;
		}
		if((occupied + 1) * 4 > t.keys.length * 3) {
			rehash(size * 4 >= t.keys.length ? t.keys.length << 1 : t.keys.length);
			t = table;
		}
		int mask = t.keys.length - 1;
		i = HashMap.hash(key) & mask;
		while(t.states[i] == USED) i = (i + 1) & mask;
		if(t.states[i] == FREE) occupied++;
		t.keys[i] = key;
		t.values[i] = value;
		t.states[i] = USED;
		size++;
		return Integer.MIN_VALUE;
	}
	
	@Override
	public int remove(int key) {
		Table t = table;
		int i = find(t, key);
		if(i < 0) return Integer.MIN_VALUE;
		t.states[i] = REMOVED;
		size--;
		return t.values[i];
	}
	
	@Override
	public void clear() {
		table = new Table(16);
		size = 0;
		occupied = 0;
	}
	
	@Override
	public BitSet keyBitSet() {
		Table t = table;
		BitSet bits = new BitSet();
		for(int i = 0; i < t.keys.length; i++)
			if(t.states[i] == USED && t.keys[i] >= 0) bits.set(t.keys[i]);
		return bits;
	}
}
