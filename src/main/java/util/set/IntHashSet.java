/*
 * Stores ints in a power-of-two table probed linearly, each slot free, used or removed. Lookups
 * stop at the first free slot, so add rehashes before the non-free slots (occupied) pass three
 * quarters of the table. Rehashing drops removed slots and doubles the table only when live
 * elements fill at least a quarter of it.
 */
package util.set;

import java.util.Arrays;

/**
 * An open-addressing IntSet.
 */
public class IntHashSet implements IntSet {
	private static final byte FREE = 0;
	private static final byte USED = 1;
	private static final byte REMOVED = 2;
	
	private int[] elements;
	private byte[] states;
	private int size;
	private int occupied;
	
	public IntHashSet() {
		this(16);
	}
	
	public IntHashSet(int initialCapacity) {
		// Finds the smallest power of two from 16 that holds initialCapacity at 3/4 load: 100
		// gives 256, as 128 holds only 96. A power of two lets index & mask replace modulo.
		int capacity = 16;
		while(capacity * 3 < initialCapacity * 4) capacity <<= 1;
		elements = new int[capacity];
		states = new byte[capacity];
	}
	
	private static int hash(int value) {
		int h = value * 0x9E3779B9;
		return h ^ (h >>> 16);
	}
	
	private int find(int value) {
		int mask = elements.length - 1;
		for(int i = hash(value) & mask;; i = (i + 1) & mask) {
			if(states[i] == FREE) return -1;
			if(states[i] == USED && elements[i] == value) return i;
		}
	}
	
	private void rehash(int capacity) {
		int[] oldElements = elements;
		byte[] oldStates = states;
		elements = new int[capacity];
		states = new byte[capacity];
		int mask = capacity - 1;
		for(int i = 0; i < oldElements.length; i++) {
			if(oldStates[i] != USED) continue;
			int j = hash(oldElements[i]) & mask;
			while(states[j] != FREE) j = (j + 1) & mask;
			elements[j] = oldElements[i];
			states[j] = USED;
		}
		occupied = size;
	}
	
	@Override
	public boolean add(int value) {
		if(find(value) >= 0) return false;
		// With length 16 and 12 occupied slots this rehashes: 12 live elements double the table to
		// 32, but 3 live elements and 9 removed slots rebuild it at 16.
		if((occupied + 1) * 4 > elements.length * 3)
			rehash(size * 4 >= elements.length ? elements.length << 1 : elements.length);
		int mask = elements.length - 1;
		int i = hash(value) & mask;
		while(states[i] == USED) i = (i + 1) & mask;
		if(states[i] == FREE) occupied++;
		elements[i] = value;
		states[i] = USED;
		size++;
		return true;
	}
	
	public boolean contains(int value) {
		return find(value) >= 0;
	}
	
	public boolean remove(int value) {
		int i = find(value);
		if(i < 0) return false;
		// Marked removed rather than free, so probes for later elements in the same chain still
		// pass this slot.
		states[i] = REMOVED;
		size--;
		return true;
	}
	
	public int size() {
		return size;
	}
	
	public boolean isEmpty() {
		return size == 0;
	}
	
	@Override
	public int[] keys() {
		int[] keys = new int[size];
		int n = 0;
		for(int i = 0; i < elements.length && n < keys.length; i++)
			if(states[i] == USED) keys[n++] = elements[i];
		Arrays.sort(keys);
		return keys;
	}
}
