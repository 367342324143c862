package platform;

/**
 * Where the byte at an address of a memory region came from, as display text (null when unknown).
 */
public interface SourceProvider {
	/**
	 * Callers must handle null, which any address may return.
	 */
	public String getSource(int address);
}
