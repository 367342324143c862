/*
 * Turns mouse activity on a DisplayWindow into pointer and button input. The two listeners keep
 * the on-screen flag, the three button states and the position current, converting the position
 * through toScreenX and toScreenY. The getters and isButtonDown read these fields, and buttonMap
 * ties each port's emulated buttons to mouse buttons.
 */
package platform;

import components.input.AbstractButtonInputProvider;
import components.input.PointerInputProvider;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

public class MouseInput extends AbstractButtonInputProvider implements PointerInputProvider {
	private final DisplayWindow displayWindow;

	/**
	 * Two ports by 38 emulated buttons. Each entry picks mouse button 0 (left), 1 (right) or 2
	 * (middle); any other value never reads as down. Entries start at 0, so every button follows
	 * the left button until a map is set.
	 */
	private final int[][] buttonMap = new int[2][38];

	private int x, y;
	private boolean onScreen, leftButton, rightButton, middleButton;

	private final MouseListener mouseListener = new MouseAdapter() {
		@Override
		public void mouseReleased(MouseEvent e) {
			if (SwingUtilities.isLeftMouseButton(e)) {
				leftButton = false;
				x = displayWindow.toScreenX(e.getX());
				y = displayWindow.toScreenY(e.getY());
			}
			if (SwingUtilities.isMiddleMouseButton(e)) {
				middleButton = false;
			}
			if (SwingUtilities.isRightMouseButton(e)) {
				rightButton = false;
			}
		}

		@Override
		public void mousePressed(MouseEvent e) {
			if (SwingUtilities.isLeftMouseButton(e)) {
				x = displayWindow.toScreenX(e.getX());
				y = displayWindow.toScreenY(e.getY());
				leftButton = true;
			}
			if (SwingUtilities.isMiddleMouseButton(e)) {
				middleButton = true;
			}
			if (SwingUtilities.isRightMouseButton(e)) {
				rightButton = true;
			}

			// Fires on a press of any button; releases fire nothing.
			fireButtonPressed();
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			onScreen = true;
		}

		@Override
		public void mouseExited(MouseEvent e) {
			onScreen = false;
		}
	};

	private final MouseMotionListener mouseMotionListener = new MouseMotionListener() {
		@Override
		public void mouseMoved(MouseEvent e) {
			x = displayWindow.toScreenX(e.getX());
			y = displayWindow.toScreenY(e.getY());
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			x = displayWindow.toScreenX(e.getX());
			y = displayWindow.toScreenY(e.getY());
			if (SwingUtilities.isLeftMouseButton(e)) {
				leftButton = true;
			}
		}
	};

	public MouseInput(DisplayWindow displayWindow) {
		super();
		this.displayWindow = displayWindow;
		displayWindow.addMouseListener(mouseListener);
		displayWindow.addMouseMotionListener(mouseMotionListener);
	}

	@Override
	public int getX() {
		return x;
	}

	@Override
	public int getY() {
		return y;
	}

	@Override
	public boolean isOnScreen() {
		return onScreen;
	}

	@Override
	public void frameFinished() {
	}

	@Override
	public int[] getButtonMap(int port) {
		// Returns a copy, so callers cannot alter the live map.
		return buttonMap[port].clone();
	}

	@Override
	public void setButtonMap(int[][] newButtonMap) {
		// Each row is copied. A null row, or a row beyond the second port, leaves that port
		// unchanged.
		if (newButtonMap != null) {
			for (int i = 0; i < newButtonMap.length && i < buttonMap.length; i++) {
				if (newButtonMap[i] != null) {
					buttonMap[i] = newButtonMap[i].clone();
				}
			}
		}
	}

	@Override
	public void setRequireWindowFocus(boolean requireFocus) {
	}

	private boolean isButtonDown(int port, int button) {
		if (button < buttonMap[port].length && buttonMap[port][button] >= 0) {
			switch (buttonMap[port][button]) {
			case 0:
				return leftButton;
			case 1:
				return rightButton;
			case 2:
				return middleButton;
			}
		}
		return false;
	}

	@Override
	public boolean isButtonDown(int button) {
		// A button counts as down if either port maps it to a pressed mouse button; for example,
		// button 3 mapped to 1 on port 1 follows the right button.
		return isButtonDown(0, button) || isButtonDown(1, button);
	}
}
