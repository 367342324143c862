package replay;

/**
 * A replay file holds something that cannot be read.
 */
public class ParseException extends Exception {
	/**
	 * Exceptions are serializable; the fixed ID keeps their serial form stable.
	 */
	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
