package dap.base;

/**
 * Called by the base protocol's read thread once for every incoming frame.
 */
public interface DebugAdapterProtocolMessageHandler {
	/**
	 * Runs on the read thread, so the next frame waits until this returns.
	 */
	void handleMessage(DebugAdapterProtocolMessage message);
}
