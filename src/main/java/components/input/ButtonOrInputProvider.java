/*
 * Combines two providers so that a button slot reads as down when either one reports it. Focus
 * settings and listeners go to both providers. The button map is read from and written to the
 * first provider only, so the second keeps its own map.
 */
package components.input;

/**
 * A button is down when it is down on either of two providers (e.g. a gamepad and the mouse).
 */
public class ButtonOrInputProvider implements ButtonInputProvider {
	private final ButtonInputProvider a, b;

	public ButtonOrInputProvider(ButtonInputProvider a, ButtonInputProvider b) {
		this.a = a;
		this.b = b;
	}

	@Override
	public boolean isButtonDown(int button) {
		// The check short-circuits, so b is not asked when a already reports the button down.
		return a.isButtonDown(button) || b.isButtonDown(button);
	}

	@Override
	public int[] getButtonMap(int row) {
		return a.getButtonMap(row);
	}

	@Override
	public void setButtonMap(int[][] map) {
		a.setButtonMap(map);
	}

	@Override
	public void setRequireWindowFocus(boolean requireWindowFocus) {
		a.setRequireWindowFocus(requireWindowFocus);
		b.setRequireWindowFocus(requireWindowFocus);
	}

	@Override
	public void addButtonListener(ButtonListener listener) {
		a.addButtonListener(listener);
		b.addButtonListener(listener);
	}

	@Override
	public void removeButtonListener(ButtonListener listener) {
		a.removeButtonListener(listener);
		b.removeButtonListener(listener);
	}
}
