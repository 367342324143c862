package components;

/**
 * Receives the events of a chip or system: event is the chip signature combined with an event
 * code, data and extra depend on the event.
 */
public interface OutputListener {
	public void outputAvailable(int event, int data, int extra);
}
