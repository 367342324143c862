package components.input;

/**
 * An input device that is told when a frame ends.
 */
public interface FrameInputDevice {
	/**
	 * Called when a frame ends; AbstractSMSInputDevice leaves it empty.
	 */
	public void frameFinished();
}
