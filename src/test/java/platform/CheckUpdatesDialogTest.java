/*
 * Drives the updates dialog from a background watcher thread. Each test starts the watcher, then
 * constructs the dialog on the test thread. That thread stays blocked until the watcher has
 * clicked through the dialog on the event thread and disposed it. The stub application records
 * every Check Now call, so a test can check both the dialog's result and what the dialog asked of
 * the application.
 */
package platform;

import static org.junit.jupiter.api.Assertions.*;

import common.UpdatableApplication;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The modal dialog of the first start and of Help > Configure Updates..., whose result the main
 * window stores as the Update setting.
 */
class CheckUpdatesDialogTest {
	/**
	 * One entry per checkUpdates call, holding its two flags, for example "false false".
	 */
	private final List<String> checks = new ArrayList<>();

	private final UpdatableApplication application = new UpdatableApplication() {
		@Override
		public String getApplicationTitle() {
			return "Emulator";
		}

		@Override
		public void checkUpdates(boolean autoInstall, boolean checkAfterUpdate) {
			checks.add(autoInstall + " " + checkAfterUpdate);
		}

		@Override
		public boolean isUpdateAvailable() {
			return false;
		}
	};

	/**
	 * Runs the action on the event thread once the dialog shows; the dialog blocks its creator
	 * until it is closed, so it is closed even when the action fails.
	 */
	private static void whenShown(Consumer<CheckUpdatesDialog> action) {
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					for (Window window : Window.getWindows()) {
						if (window instanceof CheckUpdatesDialog && window.isShowing()) {
							// Runs on the event thread, which keeps dispatching events while the
							// modal dialog holds its creator.
							SwingUtilities.invokeAndWait(() -> {
								try {
									action.accept((CheckUpdatesDialog) window);
								} finally {
									window.dispose();
								}
							});
							return;
						}
					}
					Thread.sleep(20);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// A daemon, so a watcher still polling for a dialog that never shows does not keep the JVM
		// from exiting.
		thread.setDaemon(true);
		thread.start();
	}

	private static AbstractButton button(Container container, String text) {
		for (Component component : container.getComponents()) {
			// Matches by text prefix and returns the first hit of a depth-first walk, or null when
			// no button matches.
			if (component instanceof AbstractButton && ((AbstractButton) component).getText().startsWith(text)) {
				return (AbstractButton) component;
			}
			if (component instanceof Container) {
				AbstractButton button = button((Container) component, text);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}

	@Test
	void okGivesTheChosenUpdateSettingAndCheckNowAsksTheApplication() {
		whenShown(dialog -> {
			assertTrue(button(dialog, "Never").isSelected());
			button(dialog, "Check Now").doClick();
			button(dialog, "Check for updates on startup and install").doClick();
			button(dialog, "OK").doClick();
		});
		// Starting from setting 0, Never is preselected. Check Now asks the application once with
		// both flags false, and OK on the install option gives 2.
		assertEquals(2, new CheckUpdatesDialog(null, application, 0).getResult());
		assertEquals(List.of("false false"), checks);
	}

	@Test
	void closingKeepsTheSettingItStartedWith() {
		whenShown(dialog -> {
			button(dialog, "Never").doClick();
			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
		});
		// The close event drops the click on Never, so the result stays the 1 that the
		// two-argument constructor starts from.
		assertEquals(1, new CheckUpdatesDialog(null, application).getResult());
	}
}
