package testing;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Runs the test cases (*.zip) of a directory one after another, in the order of their names, and
 * keeps the result of each.
 */
public class MultiTestCaseRunner implements TestCaseRunner {
	private final TestCaseExecutor executor;
	private final File directory;
	private final File[] testCases;
	private final int[] results;
	private final String[] names;
	private final String[] failedAssertions;
	private final Exception[] exceptions;
	private final int[] frames;
	
	private TestCaseRunner runner;
	private int current = -1;
	
	public MultiTestCaseRunner(File directory, TestCaseExecutor executor) throws IOException {
		this.directory = directory;
		this.executor = executor;
		File[] files = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".zip"));
		if (files == null) {
			throw new IOException("Failed to list the test cases in " + directory);
		}
		Arrays.sort(files);
		testCases = files;
		results = new int[files.length];
		names = new String[files.length];
		failedAssertions = new String[files.length];
		exceptions = new Exception[files.length];
		frames = new int[files.length];
		startNext();
	}
	
	/**
	 * Starts the next test case that can be loaded. One that can't is recorded as an error.
	 */
	private void startNext() {
		runner = null;
		while (runner == null && ++current < testCases.length) {
			try {
				runner = executor.executeTestCase(testCases[current]);
			} catch (IOException e) {
				String name = testCases[current].getName();
				names[current] = name.substring(0, name.length() - ".zip".length());
				results[current] = -1;
				exceptions[current] = e;
			}
		}
	}
	
	@Override
	public void frameStarted() {
		if (runner == null) {
			return;
		}
		runner.frameStarted();
		if (!runner.isRunning()) {
			names[current] = runner.getTestCaseName();
			results[current] = runner.getResult();
			failedAssertions[current] = runner.getFailedAssertion();
			exceptions[current] = runner.getException();
			frames[current] = runner.getFrame();
			startNext();
		}
	}
	
	@Override
	public boolean isRunning() {
		return runner != null;
	}
	
	@Override
	public String getTestCaseName() {
		return directory.getName();
	}
	
	/**
	 * Less than 0 when any test case had an error, else more than 0 when any failed.
	 */
	@Override
	public int getResult() {
		int result = 0;
		for (int r : results) {
			if (r < 0) {
				return r;
			}
			if (r > 0) {
				result = r;
			}
		}
		return result;
	}
	
	@Override
	public String getFailedAssertion() {
		return runner != null ? runner.getFailedAssertion() : null;
	}
	
	@Override
	public Exception getException() {
		return runner != null ? runner.getException() : null;
	}
	
	@Override
	public int getFrame() {
		return runner != null ? runner.getFrame() : 0;
	}
	
	public int getNumberOfTestCases() {
		return testCases.length;
	}
	
	public int getResult(int index) {
		return results[index];
	}
	
	public String getTestCaseName(int index) {
		return names[index];
	}
	
	public String getFailedAssertion(int index) {
		return failedAssertions[index];
	}
	
	public Exception getException(int index) {
		return exceptions[index];
	}
	
	public int getFrame(int index) {
		return frames[index];
	}
}
