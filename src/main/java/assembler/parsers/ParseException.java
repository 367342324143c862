package assembler.parsers;

/**
 * A statement that cannot be assembled.
 */
@SuppressWarnings("serial")
public class ParseException extends Exception {
	/**
	 * The message tells why the statement cannot be assembled.
	 */
	public ParseException(String message) {
		super(message);
	}
}
