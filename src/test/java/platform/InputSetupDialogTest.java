package platform;

import static org.junit.jupiter.api.Assertions.*;

import components.input.MDJoypad6;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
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
		JMenuItem setupInput = find(options.getPopupMenu(), JMenuItem.class, "Setup Input...");

		Dimension[] size = new Dimension[1];
		Thread chooser = new Thread(() -> {
			try {
				while (true) {
					for (Window dialog : Window.getWindows()) {
						if (dialog instanceof InputSetupDialog && dialog.isShowing()) {
							SwingUtilities.invokeAndWait(() -> {
								try {
									size[0] = dialog.getSize();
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
		chooser.setDaemon(true);
		chooser.start();
		SwingUtilities.invokeAndWait(setupInput::doClick);
		assertEquals("3", Emulicious.getProperties().getProperty("SMSInputDeviceA"));
		// the dialog and its buttons fit a 1280x1024 screen
		assertTrue(size[0].width <= 1280 && size[0].height <= 1024, size[0].toString());

		SwingUtilities.invokeAndWait(() -> Emulicious.openFile(rom));
		Field inputDevices = MasterSystem.class.getDeclaredField("inputDevices");
		inputDevices.setAccessible(true);
		Object[] devices = (Object[]) inputDevices.get(Emulicious.getEmulatedSystem());
		assertInstanceOf(MDJoypad6.class, devices[0]);
	}
}
