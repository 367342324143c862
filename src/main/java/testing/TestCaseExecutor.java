package testing;

import java.io.File;
import java.io.IOException;

/**
 * Loads a test case and starts it on the emulation.
 */
public interface TestCaseExecutor {
	public TestCaseRunner executeTestCase(File file) throws IOException;
}
