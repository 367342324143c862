package assembler.parsers;

/**
 * An expression names an identifier that is not (yet) known.
 */
@SuppressWarnings("serial")
public class UnknownIdentifierException extends Exception {
	/**
	 * The message describes the identifier that could not be resolved.
	 */
	public UnknownIdentifierException(String message) {
		super(message);
	}
}
