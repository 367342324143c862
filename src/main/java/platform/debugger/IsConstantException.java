package platform.debugger;

/**
 * Thrown for a condition or expression that does not depend on the machine state. The message
 * holds its constant value, e.g. "true" or "false".
 */
@SuppressWarnings("serial")
public class IsConstantException extends Exception {
	/**
	 * The constant value travels as the message, read through getMessage.
	 */
	public IsConstantException(String value) {
		super(value);
	}
}
