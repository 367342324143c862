/*
 * Unchecked exception whose message carries the unresolvable address in hex.
 */
package disassembler;

public class ResolveAddressException extends RuntimeException {
	public ResolveAddressException(int addr) {
		super("Cannot resolve address "+Integer.toHexString(addr));
	}
}
