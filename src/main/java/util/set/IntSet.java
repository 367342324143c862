package util.set;

/**
 * A set of ints.
 */
public interface IntSet {
	/**
	 * Returns whether the value was new; IntHashSet leaves the set unchanged otherwise.
	 */
	boolean add(int value);
	
	/**
	 * Returns a sorted snapshot of the elements: the set may be changed while it is iterated.
	 */
	int[] keys();
}
