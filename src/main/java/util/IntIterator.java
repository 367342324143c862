package util;

/**
 * An iterator over primitive ints.
 */
public interface IntIterator {
	boolean hasNext();
	
	int next();
	
	/**
	 * Removes the element last returned by next().
	 */
	void remove();
}
