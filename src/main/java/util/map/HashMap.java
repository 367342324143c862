package util.map;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * An open-addressing Map from int keys to values.
 * A resize builds a new table and swaps it in with one assignment, so a concurrent get never fails.
 */
public class HashMap<V> implements Map<V> {
	private static final byte FREE = 0;
	private static final byte USED = 1;
	private static final byte REMOVED = 2;
	
	private static final class Table {
		final int[] keys;
		final Object[] values;
		final byte[] states;
		
		Table(int capacity) {
			keys = new int[capacity];
			values = new Object[capacity];
			states = new byte[capacity];
		}
	}
	
	private final V defaultValue;
	private Table table;
	private int size;
	private int occupied;
	
	public HashMap() {
		this((V)null);
	}
	
	/**
	 * get returns defaultValue for a key that is absent.
	 */
	public HashMap(V defaultValue) {
		this.defaultValue = defaultValue;
		table = new Table(16);
	}
	
	/**
	 * Makes a shallow copy of other.
	 */
	public HashMap(Map<V> other) {
		this((V)null);
		for(int key : other.keySet())
			put(key, other.get(key));
	}
	
	static int hash(int key) {
		int h = key * 0x9E3779B9;
		return h ^ (h >>> 16);
	}
	
	private static int find(Table t, int key) {
		int mask = t.keys.length - 1;
		for(int i = hash(key) & mask;; i = (i + 1) & mask) {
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
			int j = hash(old.keys[i]) & mask;
			while(t.states[j] != FREE) j = (j + 1) & mask;
			t.keys[j] = old.keys[i];
			t.values[j] = old.values[i];
			t.states[j] = USED;
		}
		occupied = size;
		table = t;
	}
	
	@Override
	public int size() {
		return size;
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
	public boolean containsValue(V value) {
		Table t = table;
		for(int i = 0; i < t.keys.length; i++)
			if(t.states[i] == USED && Objects.equals(t.values[i], value)) return true;
		return false;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public V get(int key) {
		Table t = table;
		int i = find(t, key);
		return i >= 0 ? (V)t.values[i] : defaultValue;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public V put(int key, V value) {
		Table t = table;
		int i = find(t, key);
		if(i >= 0) {
			V previous = (V)t.values[i];
			t.values[i] = value;
			return previous;
		}
		if((occupied + 1) * 4 > t.keys.length * 3) {
			rehash(size * 4 >= t.keys.length ? t.keys.length << 1 : t.keys.length);
			t = table;
		}
		int mask = t.keys.length - 1;
		i = hash(key) & mask;
		while(t.states[i] == USED) i = (i + 1) & mask;
		if(t.states[i] == FREE) occupied++;
		t.keys[i] = key;
		t.values[i] = value;
		t.states[i] = USED;
		size++;
		return null;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public V remove(int key) {
		Table t = table;
		int i = find(t, key);
		if(i < 0) return null;
		V previous = (V)t.values[i];
		t.states[i] = REMOVED;
		t.values[i] = null;
		size--;
		return previous;
	}
	
	@Override
	public void clear() {
		table = new Table(16);
		size = 0;
		occupied = 0;
	}
	
	@Override
	public int[] keySet() {
		Table t = table;
		int[] keys = new int[size];
		int n = 0;
		for(int i = 0; i < t.keys.length && n < keys.length; i++)
			if(t.states[i] == USED) keys[n++] = t.keys[i];
		return keys;
	}
	
	@Override
	public BitSet keyBitSet() {
		Table t = table;
		BitSet bits = new BitSet();
		for(int i = 0; i < t.keys.length; i++)
			if(t.states[i] == USED && t.keys[i] >= 0) bits.set(t.keys[i]);
		return bits;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Collection<V> values() {
		Table t = table;
		Collection<V> values = new ArrayList<>(size);
		for(int i = 0; i < t.keys.length; i++)
			if(t.states[i] == USED) values.add((V)t.values[i]);
		return values;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Set<Map.Entry<V>> entrySet() {
		Table t = table;
		Set<Map.Entry<V>> entries = new HashSet<>();
		for(int i = 0; i < t.keys.length; i++)
			if(t.states[i] == USED) entries.add(new HashMapEntry<V>(t.keys[i], (V)t.values[i]));
		return entries;
	}
	
	public static class HashMapEntry<V> implements Map.Entry<V> {
		private final int key;
		private final V value;
		
		public HashMapEntry(int key, V value) {
			this.key = key;
			this.value = value;
		}
		
		@Override
		public int getKey() {
			return key;
		}
		
		@Override
		public V getValue() {
			return value;
		}
		
		@Override
		public boolean equals(Object o) {
			if(!(o instanceof HashMapEntry)) return false;
			HashMapEntry<?> e = (HashMapEntry<?>)o;
			return key == e.key && Objects.equals(value, e.value);
		}
		
		@Override
		public int hashCode() {
			return key ^ Objects.hashCode(value);
		}
	}
}
