package util.set;

/**
 * A set of ints.
 */
public interface IntSet {
	boolean add(int value);
	
	boolean contains(int value);
	
	boolean remove(int value);
	
	int size();
	
	boolean isEmpty();
	
	/**
	 * Returns a sorted snapshot of the elements: the set may be changed while it is iterated.
	 */
	int[] keys();
}
