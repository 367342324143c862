/*
 * Checks the int-keyed maps: absent keys give Integer.MIN_VALUE or a chosen default, key bit sets
 * skip negative keys, and a bimap's reverse lookup keeps the first key given a value.
 */
package util.map;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class IntMapsTest {
	@Test
	void absentKeyGivesMinValue() {
		IntMap map = new HashIntMap();
		// Integer.MIN_VALUE marks a missing key, so a stored 0 stays distinct from it.
		assertEquals(Integer.MIN_VALUE, map.get(5));
		map.put(5, 0);
		map.put(-3, 7);
		assertEquals(0, map.get(5));
		assertEquals(7, map.get(-3));
		assertEquals(0, map.remove(5));
		assertEquals(Integer.MIN_VALUE, map.get(5));
		assertFalse(map.keyBitSet().get(3), "negative keys are not bits");
		// A thousand more entries go in, and the earlier -3 entry must still be found among them.
		for(int i = 0; i < 1000; i++) map.put(i, i * 2);
		assertEquals(1998, map.get(999));
		assertEquals(7, map.get(-3));
	}
	
	@Test
	void reverseLookupKeepsFirstKey() {
		IntBiMap map = new HashIntBiMap();
		assertEquals(Integer.MIN_VALUE, map.getKey(1));
		// a ds block: every address maps to the same row
		map.put(0xC000, 1);
		map.put(0xC001, 1);
		map.put(0xC002, 1);
		assertEquals(0xC000, map.getKey(1));
		map.put(0xC001, 2);
		assertEquals(0xC000, map.getKey(1));
		assertEquals(0xC001, map.getKey(2));
		map.remove(0xC000);
		// With 0xC000 gone, the reverse lookup for 1 falls to the remaining key, 0xC002.
		assertEquals(0xC002, map.getKey(1));
		map.removeValue(1);
		assertFalse(map.containsKey(0xC002));
		assertEquals(Integer.MIN_VALUE, map.getKey(1));
		assertEquals(2, map.get(0xC001));
	}
	
	@Test
	void hashMapDefaultValueAndSnapshots() {
		String[] none = new String[0];
		HashMap<String[]> breakpoints = new HashMap<>(none);
		// The constructor's default comes back as the same instance for absent keys, including
		// after a remove.
		assertSame(none, breakpoints.get(0x100));
		breakpoints.put(0x100, new String[] {"b"});
		breakpoints.remove(0x100);
		assertSame(none, breakpoints.get(0x100));
		
		Map<String> ports = new HashMap<>();
		ports.put(-0x3F, "in");
		ports.put(0x3F, "out");
		assertEquals("in", ports.get(-0x3F));
		assertNull(ports.get(0x40));
		assertEquals(1, ports.keyBitSet().cardinality());
		Map<String> copy = new HashMap<>(ports);
		// keySet returns an int array, so removing keys while looping over it works, and the copy
		// keeps both keys.
		for(int key : ports.keySet()) ports.remove(key);
		assertTrue(ports.isEmpty());
		int[] keys = copy.keySet();
		Arrays.sort(keys);
		assertArrayEquals(new int[] {-0x3F, 0x3F}, keys);
	}
}
