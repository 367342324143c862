package common;

import java.awt.Component;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

/**
 * Finds the screen that holds a component or a point.
 */
public final class ScreenUtilities {

	private ScreenUtilities() {
	}

	/**
	 * Returns the screen that holds the largest part of the component, or null if the component lies
	 * on no screen.
	 */
	public static GraphicsDevice getScreen(final Component component) {
		if (component == null || GraphicsEnvironment.isHeadless()) {
			return null;
		}
		// A component that is not showing has no screen location; its bounds are then relative to
		// its parent.
		final Rectangle bounds = component.isShowing() ? new Rectangle(component.getLocationOnScreen(), component.getSize()) : component.getBounds();
		GraphicsDevice screen = null;
		// Starting at 0 means a component that overlaps no screen gives null. On a tie the first
		// device is kept.
		long largestArea = 0;
		for (final GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
			final Rectangle intersection = device.getDefaultConfiguration().getBounds().intersection(bounds);
			// An empty intersection can have a negative width or height. The long product keeps
			// large areas from overflowing int.
			final long area = intersection.isEmpty() ? 0 : (long) intersection.width * intersection.height;
			if (area > largestArea) {
				largestArea = area;
				screen = device;
			}
		}
		return screen;
	}

	public static GraphicsDevice getDefaultScreen() {
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
	}

	/**
	 * Returns the screen that holds the point, or null if it lies on no screen.
	 */
	public static GraphicsDevice getScreenAt(final int x, final int y) {
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}
		for (final GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
			// Bounds exclude their right and bottom edges, so a point on a shared edge belongs to
			// the next screen.
			if (device.getDefaultConfiguration().getBounds().contains(x, y)) {
				return device;
			}
		}
		return null;
	}

}
