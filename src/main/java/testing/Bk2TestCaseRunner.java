/*
 * Runs one recorded test case: it opens a replay archive, supplies its input log, and on each
 * frameStarted call checks the assertions stored for the current frame number through an
 * AssertionChecker. The caller calls frameStarted once per emulated frame and polls isRunning. The
 * run stops when the input log runs out, when an assertion fails (result 1), or when the checker
 * throws (result -1), and the archive is closed at that point.
 */
package testing;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import replay.Bk2ReplayData;
import replay.InputLog;

import util.map.HashMap;
import util.map.Map;

public class Bk2TestCaseRunner implements InputBasedTestCaseRunner {
	private final Bk2ReplayData replayData;
	private final InputLog inputLog;
	private final AssertionChecker assertionChecker;
	/**
	 * Maps a frame number to its assertions, kept in file order.
	 */
	private final Map<List<String>> assertions;
	private final String name;
	
	private boolean done;
	private Exception exception;
	private String failedAssertion;
	/**
	 * Stays 0 unless an assertion fails (1) or the checker throws (-1).
	 */
	private int result;
	
	private int frame = 0;
	
	public Bk2TestCaseRunner(File bk2File, AssertionChecker assertionChecker) throws IOException {
		replayData = new Bk2ReplayData(bk2File);
		inputLog = replayData.getMSXInputLog();
		this.assertionChecker = assertionChecker;
		// Closes the archive before rethrowing, because a constructor that throws leaves the
		// caller nothing to close.
		try {
			assertions = readAssertions(replayData);
		} catch(IOException e) {
			replayData.close();
			throw e;
		}
		String name = bk2File.getName();
		int extensionStart = name.lastIndexOf('.');
		// "boot.bk2" becomes "boot". A name with no dot is kept whole.
		this.name = extensionStart >= 0 ? name.substring(0, extensionStart) : name;
	}

	/**
	 * Each line has the form "frame: assertion". For example, "120: A == 5" adds "A == 5" to frame
	 * 120's list, and several lines for the same frame add to that one list.
	 */
	private static Map<List<String>> readAssertions(Bk2ReplayData replayData) throws IOException {
		Map<List<String>> assertions = new HashMap<List<String>>();
		InputStream assertionFile;
		assertionFile = replayData.getFile("Assertions.txt");
		
		BufferedReader in = new BufferedReader(new InputStreamReader(assertionFile));
		
		String line = in.readLine();
		while(line != null) {
			int colon = line.indexOf(':');
			if(colon < 0) {
				in.close();
				throw new IOException("Missing colon in line: "+line);
			}
			String frameStr = line.substring(0, colon).trim();
			String assertion = line.substring(colon+1).trim();
			int frame;
			try {
				frame = Integer.parseInt(frameStr);
			} catch(NumberFormatException e) {
				throw new IOException("Failed to parse frame number in line: "+line+" ("+e.getMessage()+")");
			}
			List<String> assertionList = assertions.get(frame);
			if(assertionList == null) {
				assertionList = new ArrayList<String>();
				assertions.put(frame, assertionList);
			}
			assertionList.add(assertion);
			line = in.readLine();
		}
		in.close();
		return assertions;
	}

	@Override
	public InputLog getInputLog() throws IOException {
		return inputLog;
	}

	@Override
	public void frameStarted() {
		
		if(done) {
			return;
		}
		
		// Running out of input marks the run done, but the assertions for this frame are still
		// checked below.
		if(!inputLog.hasNext()) {
			done = true;
			try {
				replayData.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Post-increment, so the first call checks frame 0 and getFrame then returns 1.
		List<String> assertions = this.assertions.get(frame++);
		if(assertions == null) {
			return;
		}
		try {
			for(String assertion : assertions) {
				// Checking stops at the first false assertion, and later assertions for that frame
				// are skipped.
				if(!assertionChecker.checkAssertion(assertion)) {
					result = 1;
					failedAssertion = assertion;
					done = true;
					try {
						replayData.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return;
				}
			}
		} catch(Exception e) {
			// Any exception from the checker ends the run and is kept for getException.
			exception = e;
			result = -1;
			done = true;
			try {
				replayData.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean isRunning() {
		return !done;
	}

	@Override
	public String getTestCaseName() {
		return name;
	}
	
	@Override
 	public int getResult() {
		return result;
	}
	
	@Override
	public String getFailedAssertion() {
		return failedAssertion;
	}
	
	@Override
	public Exception getException() {
		return exception;
	}
	
	@Override
	public int getFrame() {
		return frame;
	}
}
