package util.deque;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

import util.IntIterator;

/**
 * An IntDeque over a growable ring of ints.
 */
public class ArrayIntDeque implements IntDeque {
	private int[] elements;
	private int head;
	private int size;
	
	public ArrayIntDeque() {
		elements = new int[16];
	}
	
	private int index(int i) {
		return (head + i) & (elements.length - 1);
	}
	
	private void grow() {
		if(size < elements.length) return;
		int[] grown = new int[elements.length << 1];
		for(int i = 0; i < size; i++)
			grown[i] = elements[index(i)];
		elements = grown;
		head = 0;
	}
	
	@Override
	public void push(int value) {
		grow();
		head = (head - 1) & (elements.length - 1);
		elements[head] = value;
		size++;
	}
	
	@Override
	public int pop() {
		if(size == 0) throw new NoSuchElementException();
		int value = elements[head];
		head = index(1);
		size--;
		return value;
	}
	
	@Override
	public void add(int value) {
		grow();
		elements[index(size)] = value;
		size++;
	}
	
	@Override
	public int getFirst() {
		if(size == 0) throw new NoSuchElementException();
		return elements[head];
	}
	
	@Override
	public int getLast() {
		if(size == 0) throw new NoSuchElementException();
		return elements[index(size - 1)];
	}
	
	@Override
	public int removeLast() {
		if(size == 0) throw new NoSuchElementException();
		size--;
		return elements[index(size)];
	}
	
	private void removeAt(int i) {
		for(; i < size - 1; i++)
			elements[index(i)] = elements[index(i + 1)];
		size--;
	}
	
	@Override
	public boolean removeLastOccurrence(int value) {
		for(int i = size - 1; i >= 0; i--) {
			if(elements[index(i)] == value) {
				removeAt(i);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean contains(int value) {
		for(int i = 0; i < size; i++)
			if(elements[index(i)] == value) return true;
		return false;
	}
	
	@Override
	public boolean isEmpty() {
		return size == 0;
	}
	
	@Override
	public int size() {
		return size;
	}
	
	@Override
	public void clear() {
		head = 0;
		size = 0;
	}
	
	@Override
	public void pushAll(IntDeque other) {
		for(IntIterator it = other.intIterator(); it.hasNext();)
			push(it.next());
	}
	
	@Override
	public IntIterator intIterator() {
		return new IntIterator() {
			private int next;
			private int last = -1;
			private int expectedSize = size;
			
			@Override
			public boolean hasNext() {
				return next < size;
			}
			
			@Override
			public int next() {
				if(expectedSize != size) throw new ConcurrentModificationException();
				if(next >= size) throw new NoSuchElementException();
				last = next++;
				return elements[index(last)];
			}
			
			@Override
			public void remove() {
				if(last < 0) throw new IllegalStateException();
				removeAt(last);
				next = last;
				last = -1;
				expectedSize = size;
			}
		};
	}
}
