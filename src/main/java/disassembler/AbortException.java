/*
 * Unchecked exception that carries only an optional message.
 */
package disassembler;

@SuppressWarnings("serial")
public class AbortException extends RuntimeException {
	public AbortException() {
		super();
	}
	
	public AbortException(String message) {
		super(message);
	}
}
