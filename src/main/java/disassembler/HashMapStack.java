/*
 * Layered int-keyed map. Reads search from the top layer down to the base, and writes go only to
 * the top layer. The copying constructor makes a child that shares the parent's layer list and
 * pushes its own empty layer. The child sees the parent's layers, while its own writes stay
 * invisible to the parent.
 */
package disassembler;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;
import util.set.IntSet;

public class HashMapStack<T> implements Map<T> {
	private List<Map<T>> stack;
	private int height;
	
	public HashMapStack() {
		stack = new ArrayList<Map<T>>();
		stack.add(new HashMap<T>());
	}
	
	public HashMapStack(HashMapStack<T> stack) {
		// The list is shared, not copied; push decides whether the child may append to it.
		this.stack = stack.stack;
		height = stack.height;
		push();
	}
	
	@Override
	public int size() {
		int size = 0;
		for(Map<T> map : stack)
			if(map.size() > size) size = map.size();
		return size;
	}

	@Override
	public boolean isEmpty() {
		if(size() <= 0) return true;
		else return false;
	}

	@Override
	public boolean containsKey(int key) {
		for(int i = height; i >= 0; i--)
			if(stack.get(i).containsKey(key))
				return true;
		return false;
	}

	@Override
	public boolean containsValue(T value) {
		for(int i = height; i >= 0; i--)
			if(stack.get(i).containsValue(value))
				return true;
		return false;
	}

	@Override
	public T get(int key) {
		T value;
		for(int i = height; i >= 0; i--) {
			// A null stored in an upper layer counts as absent, and the search continues downward.
			value = stack.get(i).get(key);
			if(value != null) return value;
		}
		return null;
	}

	@Override
	public T put(int key, T value) {
		return stack.get(height).put(key, value);
	}

	@Override
	public T remove(int key) {
		T value;
		for(int i = height; i >= 0; i--) {
			// Only the topmost occurrence is removed. If the base has 5→A and the top has 5→B,
			// remove(5) returns B and get(5) then returns A.
			value = stack.get(i).remove(key);
			if(value != null) return value;
		}
		return null;
	}

	@Override
	public void clear() {
		// Starts over with a fresh empty base layer; layers shared with other stacks are left alone.
		stack = new ArrayList<Map<T>>();
		stack.add(new HashMap<T>());
		height = 0;
	}

	@Override
	public int[] keySet() {
		// The set removes duplicates, so a key present in several layers is listed once.
		IntSet set = new IntHashSet();
		for(int i = height; i >= 0; i--) {
			for(int v : stack.get(i).keySet()) set.add(v);
		}
		return set.keys();
	}

	@Override
	public BitSet keyBitSet() {
		BitSet bitset = new BitSet();
		for(int i = height; i >= 0; i--)
			bitset.or(stack.get(i).keyBitSet());
		return bitset;
	}

	@Override
	public Collection<T> values() {
		return new AbstractCollection<T>() {
			private final Set<Map.Entry<T>> entrySet;
			{ entrySet = entrySet(); }
			
			@Override
			public Iterator<T> iterator() {
				return new Iterator<T>() {
					private final Iterator<Map.Entry<T>> it;
					
					{ it = entrySet.iterator(); }
					
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}
					
					@Override
					public T next() {
						return it.next().getValue();
					}
					
					@Override
					public void remove() {
						it.remove();
					}
				};
			}
			@Override
			public int size() {
				return entrySet.size();
			}
		};
	}

	@Override
	public Set<Map.Entry<T>> entrySet() {
		// A snapshot of visible entries, each with the value from its topmost layer; later changes
		// to the map do not show up in it.
		Set<Map.Entry<T>> entrySet = new HashSet<>();
		for(int key : keySet()) {
			entrySet.add(new HashMap.HashMapEntry<T>(key, get(key)));
		}
		return entrySet;
	}
	
	/**
	 * Only the current layer's entries, which are those written since this stack was pushed.
	 */
	public Set<Map.Entry<T>> topEntrySet() {
		return stack.get(height).entrySet();
	}
	
	private void push() {
		height++;
		// Example: a parent at height 0 has list [L0]. The first child reaches height 1, equal to
		// the size, and appends L1 to the shared list. A second child of the same parent finds
		// size 2, copies [L0] into a new list and adds its own layer there, so it never writes
		// into L1.
		if(height < stack.size()) stack = new ArrayList<>(stack.subList(0, height));
		stack.add(new HashMap<T>());
	}
}
