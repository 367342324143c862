/*
 * Fills an ArrayIntDeque, then checks stack use at its front, removal through its iterator, and
 * pushAll.
 */
package util.deque;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import util.IntIterator;

class ArrayIntDequeTest {
	@Test
	void stackAndIteratorRemove() {
		IntDeque deque = new ArrayIntDeque();
		for(int i = 0; i < 40; i++) deque.add(i);
		deque.push(-1);
		assertEquals(-1, deque.pop());
		assertEquals(0, deque.getFirst());
		assertEquals(39, deque.removeLast());
		// Dropping the odd values of 0..38 leaves twenty even ones, the last being 38.
		for(IntIterator it = deque.intIterator(); it.hasNext();)
			if(it.next() % 2 == 1) it.remove();
		assertEquals(20, deque.size());
		assertFalse(deque.contains(5));
		assertEquals(38, deque.getLast());
		IntDeque other = new ArrayIntDeque();
		// The values are pushed in order, so 38, pushed last, ends on top.
		other.pushAll(deque);
		assertEquals(38, other.pop());
	}
}
