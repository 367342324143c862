package components;

/**
 * Receives events from the chips and systems. event is the chip signature or'ed with an event code,
 * data and extra depend on the event (see the chips that fire them).
 */
public interface OutputListener {
	public void outputAvailable(int event, int data, int extra);
}
