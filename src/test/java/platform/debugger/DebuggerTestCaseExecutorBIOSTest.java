package platform.debugger;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import replay.MSXReplayKeyboardTest;

/**
 * Ctrl+Alt+Shift+T on an MSX whose BIOS takes frames before it starts the cartridge: the test
 * case's frames are counted from the reset, as the replay's are. (The program starts once in a
 * test JVM, so this case has a class of its own.)
 */
class DebuggerTestCaseExecutorBIOSTest {

	@Test
	void assertionNearTheEndOfTheLogIsCheckedAfterTheBIOSsFrames(@TempDir File dir) throws Exception {
		File cases = new File(dir, "cases");
		cases.mkdir();
		// A is held for all eight frames of the log, so the assertion of frame 6 fails
		MSXReplayKeyboardTest.bk2(cases.toPath(), "late.zip", "Input Log.txt",
				"LogKey:#Key A|\n|A|\n|A|\n|A|\n|A|\n|A|\n|A|\n|A|\n|A|\n[/Input]\n",
				"Assertions.txt", "6: @$c000==$ff\n");
		// the BIOS waits four frames: LD B,4 / IN A,($99) / RLCA / JR NC,-5 / DJNZ -7
		String message = DebuggerTestCaseExecutorTest.runTestCases(dir, 0x06, 0x04, 0xdb, 0x99, 0x07, 0x30, 0xfb, 0x10, 0xf9);

		assertTrue(message.contains("- late (Assertion failed: @$c000==$ff)\n"), message);
	}
}
