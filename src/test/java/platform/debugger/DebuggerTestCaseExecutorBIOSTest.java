package platform.debugger;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import platform.Emulicious;
import replay.MSXReplayKeyboardTest;

/**
 * Ctrl+Alt+Shift+T on an MSX whose BIOS takes frames before it starts the cartridge: the test
 * case's frames are counted from the reset, as the replay's are.
 */
class DebuggerTestCaseExecutorBIOSTest {

	@Test
	void assertionNearTheEndOfTheLogIsCheckedAfterTheBIOSsFrames(@TempDir File dir) throws Exception {
		new File(dir, ".config/emulicious").mkdirs();
		System.setProperty("user.home", dir.getPath());
		// BIOS: slot 1 for pages 1-2, slot 3 (RAM) for page 3, four frames, the cartridge's init address
		byte[] bios = new byte[0x8000];
		int[] boot = { 0xf3, 0x3e, 0xd4, 0xd3, 0xa8, 0x31, 0x00, 0xf0, 0x06, 0x04, // LD B,4
				0xdb, 0x99, 0x07, 0x30, 0xfb, 0x10, 0xf9, // IN A,($99) / RLCA / JR NC,-5 / DJNZ -7
				0x2a, 0x02, 0x40, 0xe9 };
		for (int i = 0; i < boot.length; i++)
			bios[i] = (byte) boot[i];
		File biosFile = new File(dir, "bios.rom");
		Files.write(biosFile.toPath(), bios);
		// cartridge: keeps the keyboard's row 2 (A is bit 6) in RAM at $C000
		byte[] rom = new byte[0x4000];
		int[] code = { 'A', 'B', 0x10, 0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0x3e, 0x02, 0xd3, 0xaa, 0xdb, 0xa9, 0x32, 0x00, 0xc0, 0x18, 0xf5 };
		for (int i = 0; i < code.length; i++)
			rom[i] = (byte) code[i];
		File romFile = new File(dir, "keys.rom");
		Files.write(romFile.toPath(), rom);
		File cases = new File(dir, "cases");
		cases.mkdir();
		// A is held for all eight frames of the log, so the assertion of frame 6 fails
		MSXReplayKeyboardTest.bk2(cases.toPath(), "late.zip", "Input Log.txt",
				"LogKey:#Key A|\n|A|\n|A|\n|A|\n|A|\n|A|\n|A|\n|A|\n|A|\n[/Input]\n",
				"Assertions.txt", "6: @$c000==$ff\n");

		Emulicious.getProperties().setProperty("Update", "0");
		Emulicious.main(new String[] {"-nojoy", "-muted"});
		Emulicious.getProperties().setProperty("MSXBIOS", biosFile.getPath());
		SwingUtilities.invokeAndWait(() -> Emulicious.openFile(romFile, true, true));
		SwingUtilities.invokeAndWait(() -> Emulicious.openDebugger(false));
		Debugger debugger = Debugger.debugger;
		for (int i = 0; i < 500 && !debugger.isActive(); i++)
			Thread.sleep(20);

		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(debugger, KeyEvent.KEY_PRESSED, 0,
				KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_T, 'T'));
		JFileChooser chooser = DebuggerTestCaseExecutorTest.waitFor(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(cases);
			chooser.approveSelection();
		});
		JOptionPane report = DebuggerTestCaseExecutorTest.waitFor(JOptionPane.class);
		String message = report.getMessage().toString();
		SwingUtilities.invokeAndWait(() -> DebuggerTestCaseExecutorTest.find(report, JButton.class, "No").doClick());

		assertTrue(message.contains("- late (Assertion failed: @$c000==$ff)\n"), message);
	}
}
