package replay;

/**
 * Recorded input, replayed one frame at a time.
 */
public interface InputLog {
	/**
	 * True while an unread frame remains.
	 */
	public boolean hasNext();
}
