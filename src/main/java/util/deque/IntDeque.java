package util.deque;

import util.IntIterator;

/**
 * A double-ended queue of primitive ints with the semantics of java.util.Deque.
 */
public interface IntDeque {
	void push(int value);
	
	int pop();
	
	void add(int value);
	
	int getFirst();
	
	int getLast();
	
	int removeLast();
	
	boolean removeLastOccurrence(int value);
	
	boolean contains(int value);
	
	boolean isEmpty();
	
	int size();
	
	void clear();
	
	/**
	 * Pushes every element of other, from its first to its last.
	 */
	void pushAll(IntDeque other);
	
	/**
	 * Iterates from the first to the last element.
	 */
	IntIterator intIterator();
}
