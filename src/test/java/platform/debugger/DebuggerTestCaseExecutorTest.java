package platform.debugger;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import platform.Emulicious;
import replay.MSXReplayKeyboardTest;

/**
 * Ctrl+Alt+Shift+T in the debugger of a running MSX: each .bk2 test case of the chosen directory
 * is replayed from a reset, its assertions checked against the machine, and a report written.
 */
class DebuggerTestCaseExecutorTest {

	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			// With a text, the component is cast to JButton, so pass a text only when looking for
			// buttons.
			if (type.isInstance(component) && (text == null || text.equals(((JButton) component).getText()))) {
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

	private static <T extends Component> T waitFor(Class<T> type) throws InterruptedException {
		// Waits up to 1000 × 20 ms = 20 s, searching only showing dialogs.
		for (int i = 0; i < 1000; i++) {
			for (Window window : Window.getWindows()) {
				T found = window instanceof JDialog && window.isShowing() ? find((Container) window, type, null) : null;
				if (found != null) {
					return found;
				}
			}
			Thread.sleep(20);
		}
		return null;
	}

	@Test
	void directoryOfTestCasesIsReplayedAndReported(@TempDir File dir) throws Exception {
		File cases = new File(dir, "cases");
		cases.mkdir();
		MSXReplayKeyboardTest.bk2(cases.toPath(), "a.zip", "Input Log.txt", MSXReplayKeyboardTest.INPUT_LOG,
				"Assertions.txt", "0: @$c000==$ff\n1: @$c000==$bf\n2: @$c000==$bf\n3: @$c000==$ff\n");
		MSXReplayKeyboardTest.bk2(cases.toPath(), "b.zip", "Input Log.txt", MSXReplayKeyboardTest.INPUT_LOG,
				"Assertions.txt", "1: @$c000==$ff\n2: @$c000==$ff\n");
		String message = runTestCases(dir);

		assertTrue(message.startsWith("1 / 2 Test Cases failed."), message);
		assertTrue(message.contains("- b (Assertion failed: @$c000==$ff)\n"), message);
		// The run writes one report.
		File[] reports = new File(cases, "reports").listFiles();
		assertEquals(1, reports.length);
		String html = new String(Files.readAllBytes(reports[0].toPath()));
		assertTrue(html.contains("<b>Status:</b> Pass 1 Failure 1 Error 0"), html);
	}

	/**
	 * Starts the program on an MSX whose BIOS maps the slots, runs the given code and starts the
	 * cartridge, runs the test cases in dir/cases from the debugger and returns the report.
	 */
	static String runTestCases(File dir, int... biosCode) throws Exception {
		new File(dir, ".config/emulicious").mkdirs();
		System.setProperty("user.home", dir.getPath());
		// BIOS: slot 1 for pages 1-2, slot 3 (RAM) for page 3, the given code, then the cartridge's init address
		byte[] bios = new byte[0x8000];
		// DI, LD A,$D4, OUT ($A8),A, LD SP,$F000. $D4 = %11 01 01 00 picks slots 3, 1, 1, 0 for
		// pages 3 to 0.
		int[] boot = { 0xf3, 0x3e, 0xd4, 0xd3, 0xa8, 0x31, 0x00, 0xf0 };
		for (int i = 0; i < boot.length; i++)
			bios[i] = (byte) boot[i];
		for (int i = 0; i < biosCode.length; i++)
			bios[boot.length + i] = (byte) biosCode[i];
		// LD HL,($4002) / JP (HL) jumps to the cartridge's init address, $4010 here.
		int[] start = { 0x2a, 0x02, 0x40, 0xe9 };
		for (int i = 0; i < start.length; i++)
			bios[boot.length + biosCode.length + i] = (byte) start[i];
		File biosFile = new File(dir, "bios.rom");
		Files.write(biosFile.toPath(), bios);
		// cartridge: keeps the keyboard's row 2 (A is bit 6) in RAM at $C000
		byte[] rom = new byte[0x4000];
		// "AB", then the init address $4010 in little-endian order; the code starts at offset 16.
		// JR -11 from $401B leads back to $4010.
		int[] code = { 'A', 'B', 0x10, 0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0x3e, 0x02, 0xd3, 0xaa, // LD A,2 / OUT ($AA),A
				0xdb, 0xa9, // IN A,($A9)
				0x32, 0x00, 0xc0, // LD ($C000),A
				0x18, 0xf5 }; // JR -11
		for (int i = 0; i < code.length; i++)
			rom[i] = (byte) code[i];
		File romFile = new File(dir, "keys.rom");
		Files.write(romFile.toPath(), rom);

		Emulicious.getProperties().setProperty("Update", "0");
		Emulicious.main(new String[] {"-nojoy", "-muted"});
		// The BIOS is set before the ROM is opened.
		Emulicious.getProperties().setProperty("MSXBIOS", biosFile.getPath());
		SwingUtilities.invokeAndWait(() -> Emulicious.openFile(romFile, true, true));
		SwingUtilities.invokeAndWait(() -> Emulicious.openDebugger(false));
		Debugger debugger = Debugger.debugger;
		// Waits up to 10 s for the debugger to become active.
		for (int i = 0; i < 500 && !debugger.isActive(); i++)
			Thread.sleep(20);

		// Posted to the system event queue so it is dispatched on the event thread, as a real
		// keystroke would be.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(debugger, KeyEvent.KEY_PRESSED, 0,
				KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_T, 'T'));
		JFileChooser chooser = waitFor(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			// The cases directory itself is chosen.
			chooser.setSelectedFile(new File(dir, "cases"));
			chooser.approveSelection();
		});
		JOptionPane report = waitFor(JOptionPane.class);
		String message = report.getMessage().toString();
		// The report is closed with its "No" button once its text has been read.
		SwingUtilities.invokeAndWait(() -> find(report, JButton.class, "No").doClick());
		return message;
	}
}
