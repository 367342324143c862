package testing;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import replay.MSXInputLog;
import replay.MSXReplayKeyboard;
import replay.MSXReplayKeyboardTest;

/**
 * A directory of bk2 test cases (Ctrl+Alt+Shift+T in the debugger): each is replayed on the
 * keyboard as the debugger's executor does it, its assertions checked as its frames start.
 */
class MultiTestCaseRunnerTest {
	@TempDir
	Path dir;

	private MSXReplayKeyboard keyboard;

	/**
	 * Assertions read "row=value", the value in hex, and compare the keyboard row of the frame.
	 */
	private boolean check(String assertion) {
		// The row is decimal and the value hex, so "2=bf" compares row 2 with 0xBF.
		String[] parts = assertion.split("=");
		keyboard.setSelectedLine(Integer.parseInt(parts[0]));
		return keyboard.readData(0) == Integer.parseInt(parts[1], 16);
	}

	@Test
	void runsEachTestCaseOfDirectory() throws IOException {
		MSXReplayKeyboardTest.bk2(dir, "a.zip", "Input Log.txt", MSXReplayKeyboardTest.INPUT_LOG,
				"Assertions.txt", "0: 2=bf\n1: 6=fe\n2: 8=fe\n");
		MSXReplayKeyboardTest.bk2(dir, "b.zip", "Input Log.txt", MSXReplayKeyboardTest.INPUT_LOG,
				"Assertions.txt", "1: 6=fe\n1: 2=ff\n");
		MSXReplayKeyboardTest.bk2(dir, "c.zip", "Input Log.txt", MSXReplayKeyboardTest.INPUT_LOG);
		MSXReplayKeyboardTest.bk2(dir, "notes.txt");

		// The executor replaces the keyboard for each case, so the loop always feeds the running
		// case.
		TestCaseExecutor executor = file -> {
			InputBasedTestCaseRunner runner = new Bk2TestCaseRunner(file, this::check);
			keyboard = new MSXReplayKeyboard((MSXInputLog) runner.getInputLog(), key -> false, e -> fail(e));
			return runner;
		};
		MultiTestCaseRunner runner = new MultiTestCaseRunner(dir.toFile(), executor);
		// The 100-frame cap keeps a runner that never stops from hanging the test.
		for (int frame = 0; runner.isRunning() && frame < 100; frame++) {
			keyboard.frameFinished();
			runner.frameStarted();
		}

		assertFalse(runner.isRunning());
		// notes.txt is not counted. c has no Assertions.txt, so its result is -1 with an
		// exception, and the whole run is -1.
		assertEquals(3, runner.getNumberOfTestCases());
		assertEquals("a", runner.getTestCaseName(0));
		assertEquals(0, runner.getResult(0));
		assertEquals(3, runner.getFrame(0));
		assertEquals(1, runner.getResult(1));
		// b's second assertion of frame 1 fails; row 2 is not 0xFF.
		assertEquals("2=ff", runner.getFailedAssertion(1));
		assertEquals(2, runner.getFrame(1));
		assertEquals("c", runner.getTestCaseName(2));
		assertEquals(-1, runner.getResult(2));
		assertNotNull(runner.getException(2).getMessage());
		assertEquals(-1, runner.getResult());
	}
}
