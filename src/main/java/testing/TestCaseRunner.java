package testing;

/**
 * A test case that runs along with the emulation and is told when each frame starts.
 */
public interface TestCaseRunner {
	public void frameStarted();
	
	public boolean isRunning();
	
	public String getTestCaseName();
	
	/**
	 * 0 when the test case passed, more than 0 when an assertion failed and less than 0 when an
	 * error occurred.
	 */
	public int getResult();
	
	public String getFailedAssertion();
	
	public Exception getException();
	
	public int getFrame();
}
