package network;

/**
 * Told by the link cable when a serial transfer starts and which byte the other side sent.
 */
public interface SerialTransferListener {
	public void transferStarted();

	/**
	 * data is the byte received from the other side.
	 */
	public void transferFinished(int data);
}
