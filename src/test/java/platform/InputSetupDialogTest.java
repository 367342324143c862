/*
 * Runs the whole program from main() with a looping Master System ROM, waits for its window, and
 * then works the Setup Input dialog from a second thread, because the click on the menu item
 * returns only after that dialog has closed. The setting written by OK is read back, and a freshly
 * opened ROM is checked for the chosen device. The second test builds the dialog directly over a
 * small button-map array and checks that Unbind clears the entry of the focused table only.
 */
package platform;

import static org.junit.jupiter.api.Assertions.*;

import components.input.MDJoypad6;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import system.MasterSystem;

/**
 * Options > Setup Input... in the running program: the device chosen for the Master System's port
 * A is stored in the settings, and the Master System created for the next ROM plugs it in; the
 * dialog fits a 1280x1024 screen.
 */
class InputSetupDialogTest {

	/**
	 * Depth-first search for the first component of the given type whose text matches. Buttons and
	 * menus compare getText(), and any other match is taken to be a combo box and compared by the
	 * string of its item at index 3, which is how the port combo is found below. Returns null when
	 * nothing matches.
	 */
	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && (component instanceof AbstractButton ? ((AbstractButton) component).getText()
					: String.valueOf(((JComboBox<?>) component).getItemAt(3))).equals(text)) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	void theDeviceChosenForPortAIsPluggedInByTheNextMasterSystem(@TempDir File dir) throws Exception {
		// the settings are saved on exit into <user.home>/.config/emulicious
		new File(dir, ".config/emulicious").mkdirs();
		System.setProperty("user.home", dir.getPath());
		File rom = new File(dir, "loop.sms");
		byte[] data = new byte[0x8000];
		data[0] = 0x18; // JR -2
		data[1] = (byte) 0xfe;
		Files.write(rom.toPath(), data);
		Emulicious.getProperties().setProperty("Update", "0");
		Emulicious.main(new String[] {"-nojoy", "-muted", rom.getPath()});

		Frame window = null;
		// Polls every 20 ms for up to 10 seconds until a showing main window exists and the
		// emulated system is a Master System; the assertion below fails if that never happens.
		for (int i = 0; i < 500 && (window == null || !(Emulicious.getEmulatedSystem() instanceof MasterSystem)); i++) {
			Thread.sleep(20);
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof Emulicious && frame.isShowing()) {
					window = frame;
				}
			}
		}
		assertInstanceOf(MasterSystem.class, Emulicious.getEmulatedSystem());
		JMenu options = (JMenu) find(((Emulicious) window).getJMenuBar(), JMenu.class, "Options");
		// Menu items live in the popup menu, not among the menu's own components, so the search
		// starts from there.
		JMenuItem setupInput = find(options.getPopupMenu(), JMenuItem.class, "Setup Input...");

		// A one-element array lets the chooser thread's lambda hand the dialog size back.
		Dimension[] size = new Dimension[1];
		Thread chooser = new Thread(() -> {
			try {
				while (true) {
					for (Window dialog : Window.getWindows()) {
						if (dialog instanceof InputSetupDialog && dialog.isShowing()) {
							SwingUtilities.invokeAndWait(() -> {
								try {
									size[0] = dialog.getSize();
									// Index 3 is the same index the combo was found by, and it is
									// what ends up stored as the "3" checked below.
									find((Container) dialog, JComboBox.class, "Mega Drive 6-Button Joypad").setSelectedIndex(3);
									find((Container) dialog, AbstractButton.class, "OK").doClick();
								} finally {
									dialog.dispose();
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
		// A daemon thread, so a chooser still polling after a failure does not keep the JVM alive.
		chooser.setDaemon(true);
		chooser.start();
		SwingUtilities.invokeAndWait(setupInput::doClick);
		assertEquals("3", Emulicious.getProperties().getProperty("SMSInputDeviceA"));
		// the dialog and its buttons fit a 1280x1024 screen
		assertTrue(size[0].width <= 1280 && size[0].height <= 1024, size[0].toString());

		SwingUtilities.invokeAndWait(() -> Emulicious.openFile(rom));
		Field inputDevices = MasterSystem.class.getDeclaredField("inputDevices");
		inputDevices.setAccessible(true);
		// Slot 0 holds the device for port A.
		Object[] devices = (Object[]) inputDevices.get(Emulicious.getEmulatedSystem());
		assertInstanceOf(MDJoypad6.class, devices[0]);
	}

	@Test
	void unbindClearsOnlyTheBindingOfTheFocusedTable() throws Exception {
		// One button set of two rows with 35 bindings each, all VK_A, so the single cleared entry
		// stands out as -1.
		int[][][] buttonMaps = new int[1][2][35];
		for (int[] bindings : buttonMaps[0]) Arrays.fill(bindings, KeyEvent.VK_A);
		// Created with invokeLater and then found by polling the window list, so the test thread
		// does not wait on the event thread while the dialog opens.
		SwingUtilities.invokeLater(() -> new InputSetupDialog(new JFrame(), buttonMaps, false, null));
		InputSetupDialog dialog = null;
		for (int i = 0; i < 500 && dialog == null; i++) {
			Thread.sleep(20);
			for (Window window : Window.getWindows()) {
				if (window instanceof InputSetupDialog && window.isShowing()) dialog = (InputSetupDialog) window;
			}
		}
		Field field = InputSetupDialog.class.getDeclaredField("tables");
		field.setAccessible(true);
		JTable[] tables = (JTable[]) field.get(dialog);
		SwingUtilities.invokeAndWait(() -> {
			((JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, tables[1])).setSelectedIndex(1);
			// Up of player A and of player B are selected; player B's table has the focus
			tables[1].changeSelection(0, 1, false, false);
			tables[2].changeSelection(0, 1, false, false);
			tables[2].requestFocusInWindow();
		});
		for (int i = 0; i < 250 && !tables[2].hasFocus(); i++) Thread.sleep(20);
		boolean focused = tables[2].hasFocus();
		Container container = dialog;
		SwingUtilities.invokeAndWait(() -> find(container, AbstractButton.class, "Unbind").doClick());
		SwingUtilities.invokeAndWait(dialog::dispose);
		// Focus is asserted only after the dialog is disposed, so a focus failure does not leave
		// the dialog open.
		assertTrue(focused);
		assertEquals(KeyEvent.VK_A, buttonMaps[0][0][8]);
		assertEquals(-1, buttonMaps[0][0][14]);
	}
}
