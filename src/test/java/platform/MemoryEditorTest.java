/*
 * Starts one Master System for all tests, runs it for three frames on the event thread, and points
 * the main window's static state at it; each test then opens the memory editor on RAM and drives
 * it through the event thread. Typing into the hex view, the Find dialog and a backward search all
 * act on the same RAM, so every check depends on DE AD BE EF sitting at offset $10 and on the
 * typed byte landing at offset $20, clear of it.
 */
package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import common.HistoryBox;
import components.cartridge.SMSCartridge;
import hexeditor.HexEditor;
import system.MasterSystem;

/**
 * Tools > Memory Editor over a running Master System whose program copies DE AD BE EF to RAM
 * $C010 and loops.
 */
class MemoryEditorTest {
	@TempDir
	static File dir;

	private static JFrame frame;
	private static MasterSystem system;

	@BeforeAll
	static void runSystem() throws Exception {
		int[] rom = new int[0x8000];
		int[] code = {
			0xF3,                   // di
			0x31, 0xF0, 0xDF,       // ld sp,$DFF0
			0x21, 0x20, 0x00,       // ld hl,data
			0x11, 0x10, 0xC0,       // ld de,$C010
			0x01, 0x04, 0x00,       // ld bc,4
			0xED, 0xB0,             // ldir
			0x18, 0xFE,             // jr $
		};
		System.arraycopy(code, 0, rom, 0, code.length);
		System.arraycopy(new int[] {0xDE, 0xAD, 0xBE, 0xEF}, 0, rom, 0x20, 4);
		File romFile = new File(dir, "test.sms");
		byte[] bytes = new byte[rom.length];
		// The file holds the same image as the cartridge, with each int narrowed to a byte.
		for (int i = 0; i < rom.length; i++) bytes[i] = (byte) rom[i];
		Files.write(romFile.toPath(), bytes);

		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			Emulicious.cartridge = new SMSCartridge(rom);
			system = MemoryTracerTest.createMasterSystem(frame, (SMSCartridge) Emulicious.cartridge);
			// Three frames run before any test, so the copy to $C010 is done by the time RAM is
			// read.
			for (int i = 0; i < 3; i++) system.execute(system.getCyclesPerFrame());
			Emulicious.system = system;
		});
		// The field is private, so it is set by reflection to the ROM file written above.
		Field path = Emulicious.class.getDeclaredField("path");
		path.setAccessible(true);
		path.set(null, romFile.getPath());
	}

	@AfterAll
	static void close() throws Exception {
		// Disposes every window, including the editor and its dialogs, so none of them outlives
		// this class.
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) window.dispose();
		});
	}

	@Test
	void byteTypedIntoTheHexViewIsWrittenToRAM() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			MemoryEditor.openRAMaddress(frame, Emulicious.memoryEditorModel, 0x20, 0x20);
			// Only the showing hex editor is used, since the window may hold others.
			HexEditor hexEditor = find(MemoryEditor.window, HexEditor.class).stream().filter(Component::isShowing).findFirst().get();
			for (char c : "42".toCharArray()) {
				// Key events are handed straight to the listeners rather than posted, so the byte
				// is written before invokeAndWait returns.
				KeyEvent event = new KeyEvent(hexEditor, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c);
				for (KeyListener listener : hexEditor.getKeyListeners()) listener.keyTyped(event);
			}
		});
		assertEquals(0x42, system.getByte(0xC020));
		// RAM $C000 is index 0 of the RAM array, so $C020 read through the bus and index $20 of
		// the array must agree.
		assertEquals(0x42, system.getRAM()[0x20]);
	}

	@Test
	void findLocatesAByteString() throws Exception {
		String[] status = new String[1];
		int[] selected = new int[1];
		SwingUtilities.invokeAndWait(() -> {
			MemoryEditor.openRAMaddress(frame, Emulicious.memoryEditorModel, 0, 0);
			for (Component menu : MemoryEditor.window.getJMenuBar().getComponents()) {
				if ("Edit".equals(((JMenu) menu).getText())) {
					for (Component item : ((JMenu) menu).getMenuComponents()) {
						if (item instanceof AbstractButton && "Find...".equals(((AbstractButton) item).getText())) {
							((AbstractButton) item).doClick();
						}
					}
				}
			}
			JDialog findDialog = null;
			for (Window owned : MemoryEditor.window.getOwnedWindows()) {
				if (owned instanceof JDialog && "Find".equals(((JDialog) owned).getTitle())) findDialog = (JDialog) owned;
			}
			((JTextField) find(findDialog, HistoryBox.class).get(0).getEditor().getEditorComponent()).setText("DEADBEEF");
			for (JRadioButton radio : find(findDialog, JRadioButton.class)) {
				if ("HEX".equals(radio.getText())) radio.doClick();
			}
			for (AbstractButton button : find(findDialog, AbstractButton.class)) {
				if ("Find Next".equals(button.getText())) button.doClick();
			}
			for (JLabel label : find(findDialog, JLabel.class)) {
				// Any label other than the "Find:" caption is taken as the status line; the last
				// one found wins, and an empty one means the search reported nothing.
				if (label.getText() != null && !label.getText().equals("Find:")) status[0] = label.getText();
			}
			HexEditor hexEditor = find(MemoryEditor.window, HexEditor.class).stream().filter(Component::isShowing).findFirst().get();
			// Rows hold 16 bytes, so a match at $C010 is row 1, column 0, which gives $10.
			selected[0] = hexEditor.getFirstSelectedRow() * 16 + hexEditor.getFirstSelectedColumn();
		});
		assertEquals("", status[0]);
		assertEquals(0x10, selected[0]);
	}

	@Test
	void findPreviousWithNothingSelectedWrapsToTheLastMatch() throws Exception {
		String[] status = new String[1];
		int[] selected = new int[1];
		SwingUtilities.invokeAndWait(() -> {
			MemoryEditor.openRAMaddress(frame, Emulicious.memoryEditorModel, 0, 0);
			HexEditor hexEditor = find(MemoryEditor.window, HexEditor.class).stream().filter(Component::isShowing).findFirst().get();
			// Clearing the selection first makes the result the wrap case this test names,
			// whatever an earlier test left selected.
			hexEditor.clearSelection();
			// with regular expressions the search runs in a region that ends before the selection
			status[0] = MemoryEditor.window.findPrevHex("DEADBEEF", false, false, true, true);
			selected[0] = hexEditor.getFirstSelectedRow() * 16 + hexEditor.getFirstSelectedColumn();
		});
		assertEquals("Wrapped search", status[0]);
		assertEquals(0x10, selected[0]);
	}

	/**
	 * Collects every component of the type, depth first in child order, so an index such as get(0)
	 * means the first one in that order.
	 */
	private static <T> List<T> find(Container container, Class<T> type) {
		List<T> result = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) result.add(type.cast(component));
			if (component instanceof Container) result.addAll(find((Container) component, type));
		}
		return result;
	}
}
