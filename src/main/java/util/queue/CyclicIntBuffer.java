package util.queue;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A ring of a fixed number of ints, newest first: get(0) is the value added last, higher indexes are older.
 * It is written by one thread and may be read by another; reads never fail.
 */
public class CyclicIntBuffer implements Iterable<Integer> {
	private final int[] values;
	/**
	 * Written after the slot in add, so a reader that sees the new head also sees its value.
	 */
	private volatile int head;
	
	public CyclicIntBuffer(int capacity) {
		values = new int[capacity];
	}
	
	public void add(int value) {
		// head starts at 0, so the first add writes slot 1; capacity 4 then cycles slots 1, 2, 3,
		// 0.
		int next = head + 1;
		if(next == values.length) next = 0;
		values[next] = value;
		head = next;
	}
	
	/**
	 * Sets every slot to value.
	 */
	public void fill(int value) {
		java.util.Arrays.fill(values, value);
	}
	
	private static int get(int[] values, int head, int index) {
		// Valid for 0 <= index < size(): head 1, index 3, capacity 4 gives slot 2.
		int i = head - index;
		if(i < 0) i += values.length;
		return values[i];
	}
	
	public int get(int index) {
		return get(values, head, index);
	}
	
	/**
	 * Returns the capacity.
	 */
	public int size() {
		return values.length;
	}
	
	public int indexOf(int value) {
		return indexOf(value, 0);
	}
	
	/**
	 * Returns the lowest index from fromIndex on that holds value, or -1.
	 */
	public int indexOf(int value, int fromIndex) {
		// head is read once, so a concurrent add cannot shift the indexes during the search.
		int h = head;
		for(int i = Math.max(fromIndex, 0); i < values.length; i++)
			if(get(values, h, i) == value) return i;
		return -1;
	}
	
	/**
	 * Iterates over all slots from the newest to the oldest.
	 */
	@Override
	public Iterator<Integer> iterator() {
		// Fixed at creation, so the iteration order stays put while adds go on.
		final int h = head;
		return new Iterator<Integer>() {
			private int index;
			
			@Override
			public boolean hasNext() {
				return index < values.length;
			}
			
			@Override
			public Integer next() {
				if(index >= values.length) throw new NoSuchElementException();
				return get(values, h, index++);
			}
		};
	}
}
