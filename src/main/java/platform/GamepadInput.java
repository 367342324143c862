package platform;

import components.input.AbstractButtonInputProvider;
import components.input.PointerInputProvider;

import java.awt.Component;
import java.awt.Window;
import java.util.BitSet;

import javax.swing.SwingUtilities;

import jinput.JInputHandler;

/**
 * A gamepad of JInputHandler as buttons and as a pointer. The button map holds the gamepad's
 * input numbers (see JInputHandler); its analog stick moves the pointer over the Master System's
 * screen (Light Phaser, Graphic Board).
 */
public class GamepadInput extends AbstractButtonInputProvider implements PointerInputProvider {
	private static final int SCREEN_WIDTH = 256;
	private static final int SCREEN_HEIGHT = 192;
	/**
	 * Screen pixels per second at full tilt of the stick.
	 */
	private static final float POINTER_SPEED = 240;
	/**
	 * Polls are at least a millisecond apart, so a frame that reads every button polls about once.
	 */
	private static final long POLL_INTERVAL_NANOS = 1000000;

	private final Component source;
	private final int controller;
	/**
	 * Two rows, the binding and the alternate, each holding a button's input number; a negative
	 * entry is unbound.
	 */
	private final int[][] buttonMap = new int[2][38];
	private final BitSet activeInputs = new BitSet();

	private boolean requireWindowFocus;
	private long lastPoll;
	private float x = SCREEN_WIDTH / 2, y = SCREEN_HEIGHT / 2;

	public GamepadInput(Component source, int controller) {
		this.source = source;
		this.controller = controller;
	}

	/**
	 * Polls the gamepad, moves the pointer by the time passed, and tells the listeners when a
	 * mapped input got pressed.
	 */
	private synchronized void poll() {
		long now = System.nanoTime();
		// Calls within a millisecond of the last poll change nothing.
		if (now - lastPoll < POLL_INTERVAL_NANOS) {
			return;
		}
		// The first poll moves nothing. A gap is capped at 0.1 s, so after a pause the pointer
		// jumps at most 240 * 0.1 = 24 pixels.
		float seconds = lastPoll == 0 ? 0 : Math.min(0.1f, (now - lastPoll) / 1e9f);
		lastPoll = now;
		if (!JInputHandler.poll(controller)) {
			// unplugged: nothing stays held
			activeInputs.clear();
			return;
		}
		// Keeps the pointer on the screen, x in 0..255 and y in 0..191.
		x = Math.max(0, Math.min(SCREEN_WIDTH - 1, x + JInputHandler.getAxis(controller, 0) * POINTER_SPEED * seconds));
		y = Math.max(0, Math.min(SCREEN_HEIGHT - 1, y + JInputHandler.getAxis(controller, 1) * POINTER_SPEED * seconds));
		boolean pressed = false;
		for (int[] row : buttonMap) {
			for (int input : row) {
				if (input >= 0) {
					boolean active = JInputHandler.isInputActive(controller, input);
					// Only an input that was not active at the last poll counts as pressed, so a
					// held button fires once.
					pressed |= active && !activeInputs.get(input);
					activeInputs.set(input, active);
				}
			}
		}
		if (pressed && hasFocus()) {
			fireButtonPressed();
		}
	}

	private boolean hasFocus() {
		if (!requireWindowFocus) {
			return true;
		}
		Window window = SwingUtilities.getWindowAncestor(source);
		return window != null && window.isFocused();
	}

	@Override
	public int[] getButtonMap(int row) {
		// A copy, so the caller cannot change the map.
		return buttonMap[row].clone();
	}

	@Override
	public synchronized void setButtonMap(int[][] newButtonMap) {
		if (newButtonMap != null) {
			for (int i = 0; i < newButtonMap.length && i < buttonMap.length; i++) {
				if (newButtonMap[i] != null) {
					buttonMap[i] = newButtonMap[i].clone();
				}
			}
		}
		// Forgets the held inputs, so they are read afresh under the new map.
		activeInputs.clear();
	}

	@Override
	public void setRequireWindowFocus(boolean requireWindowFocus) {
		this.requireWindowFocus = requireWindowFocus;
	}

	private boolean isButtonDown(int row, int button) {
		// A button beyond the row's length is never down.
		return button < buttonMap[row].length && buttonMap[row][button] >= 0 && activeInputs.get(buttonMap[row][button]);
	}

	@Override
	public boolean isButtonDown(int button) {
		poll();
		// Without the needed focus, no button is down, but the poll still runs.
		if (!hasFocus()) {
			return false;
		}
		synchronized (this) {
			return isButtonDown(0, button) || isButtonDown(1, button);
		}
	}

	@Override
	public int getX() {
		poll();
		return (int) x;
	}

	@Override
	public int getY() {
		poll();
		return (int) y;
	}

	@Override
	public boolean isOnScreen() {
		// The pointer is always clamped to the screen.
		return true;
	}

	@Override
	public void frameFinished() {
		// Polls once per frame, so the pointer moves and presses are reported even when nothing
		// reads the buttons.
		poll();
	}
}
