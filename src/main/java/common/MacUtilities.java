package common;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.Taskbar;

/**
 * Dock icon and quit handler on macOS, through the platform-neutral AWT APIs.
 */
public final class MacUtilities {

	private MacUtilities() {
	}

	public static void setDockIconImage(final Image image) {
		// Does nothing where the taskbar or its icon image is unsupported.
		if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
			Taskbar.getTaskbar().setIconImage(image);
		}
	}

	/**
	 * The handler runs before the application quits.
	 */
	public static void setQuitHandler(final Runnable handler) {
		// The quit goes on once the handler returns; the handler cannot cancel it.
		Desktop.getDesktop().setQuitHandler((event, response) -> {
			handler.run();
			response.performQuit();
		});
	}

}
