/*
 * Keeps a shared list of button listeners; subclasses call fireButtonPressed to notify each one in
 * the order it was added.
 */
package components.input;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the button listeners of a ButtonInputProvider.
 */
public abstract class AbstractButtonInputProvider implements ButtonInputProvider {
	/**
	 * Copy-on-write lets a listener add or remove listeners during fireButtonPressed without
	 * disturbing the loop; adding the same listener twice stores it twice, so it is notified
	 * twice.
	 */
	private final CopyOnWriteArrayList<ButtonListener> listeners = new CopyOnWriteArrayList<>();

	protected AbstractButtonInputProvider() {
	}

	@Override
	public void addButtonListener(ButtonListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeButtonListener(ButtonListener listener) {
		listeners.remove(listener);
	}

	protected void fireButtonPressed() {
		for (ButtonListener listener : listeners) {
			listener.buttonPressed();
		}
	}
}
