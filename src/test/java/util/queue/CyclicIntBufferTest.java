/*
 * Checks a four-slot ring of ints that keeps its newest values first.
 */
package util.queue;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CyclicIntBufferTest {
	@Test
	void newestFirstRing() {
		CyclicIntBuffer trace = new CyclicIntBuffer(4);
		trace.fill(-2);
		assertEquals(4, trace.size());
		// Six adds leave the last four, 0x60 down to 0x30, and overwrite 0x10 and 0x20.
		for(int pc = 1; pc <= 6; pc++) trace.add(pc * 0x10);
		assertEquals(0x60, trace.get(0));
		assertEquals(0x30, trace.get(3));
		assertEquals(2, trace.indexOf(0x40));
		// The search starts at index 3, past 0x40 at index 2, so it finds nothing.
		assertEquals(-1, trace.indexOf(0x40, 3));
		assertEquals(-1, trace.indexOf(0x10));
		List<Integer> all = new ArrayList<>();
		for(int v : trace) all.add(v);
		assertEquals(List.of(0x60, 0x50, 0x40, 0x30), all);
	}
}
