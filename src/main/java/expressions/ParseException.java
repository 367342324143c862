/*
 * Checked parse error with a fixed message prefix; the second constructor appends the expression
 * and keeps the cause.
 */
package expressions;

public class ParseException extends Exception {

	public ParseException(final String message) {
		super("Parser Error: " + message);
	}

	public ParseException(ParseException cause, CharSequence expr) {
		super(cause.getMessage() + " In Expression: " + expr, cause);
	}
}
