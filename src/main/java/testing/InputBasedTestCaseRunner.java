package testing;

import java.io.IOException;

import replay.InputLog;

/**
 * A test case that drives the emulation with recorded input.
 */
public interface InputBasedTestCaseRunner extends TestCaseRunner {
	public InputLog getInputLog() throws IOException;
}
