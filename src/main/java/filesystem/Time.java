package filesystem;

/**
 * A point in time as a FAT directory entry stores it. The month is zero-based.
 */
public interface Time {
	public int getYear();

	/**
	 * 0 is January, so add 1 for the usual month number.
	 */
	public int getMonth();

	public int getDayOfMonth();

	public int getHours();

	public int getMinutes();

	public int getSeconds();
}
