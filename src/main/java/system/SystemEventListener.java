package system;

/**
 * Callbacks the system uses to report memory, VRAM and error events, mainly to the debugger.
 */
public interface SystemEventListener {
	public void memoryChanged(int index);
	
	public void errorOccurred(int errorCode, int instructionAddress);
	
	public void vramRead(int address, int value);
	
	/**
	 * value is the old content and newValue the written one, so listeners can see both.
	 */
	public void vramWrite(int adrress, int value, int newValue);
	
	public void memoryLocationRead(String name, int address, int value);
	
	public void memoryLocationWrite(String name, int address, int value, int newValue);
	
	/**
	 * Called when a VRAM address has been written to the VDP.
	 */
	public void vramAddressWritten();
	
	/**
	 * Called when a pending VRAM address write is cancelled.
	 */
	public void vramAddressWriteCancelled();
}
