/*
 * Runs recorded test cases from the debugger window and reports their results. runTestCase builds
 * a TestCaseRunner for a chosen zip file or directory and resumes the debugger. Each later
 * frameFinished call advances that runner until it stops running. The debugger is then suspended,
 * an HTML report is written to a "reports" folder under the test case directory, and a dialog
 * summarizes the outcome and offers to open the report. The fields testCaseRunner and testCaseDir
 * are set by runTestCase and read by frameFinished and writeTestResults; a null runner means no
 * run is active.
 */
package platform.debugger;

import java.awt.Desktop;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import platform.Emulicious;

import replay.ParseException;
import replay.ParseExceptionHandler;

import testing.AssertionChecker;
import testing.Bk2TestCaseRunner;
import testing.InputBasedTestCaseRunner;
import testing.MultiTestCaseRunner;
import testing.TestCaseExecutor;
import testing.TestCaseRunner;

/**
 * Acts as the executor, as the assertion checker passed to the runners, and as the parse-exception
 * handler for input-log replay.
 */
public class DebuggerTestCaseExecutor implements TestCaseExecutor, AssertionChecker,
		ParseExceptionHandler {

	private final Debugger debugger;
	/**
	 * The active run, or null when none is active; frameFinished ignores frames while it is null.
	 */
	private TestCaseRunner testCaseRunner;
	/**
	 * Directory the report folder is created in: the selected directory itself, or the parent of a
	 * single test case file.
	 */
	private File testCaseDir;

	public DebuggerTestCaseExecutor(Debugger debugger) {
		this.debugger = debugger;
	}

	/**
	 * Builds a Bk2TestCaseRunner with this object as its assertion checker and starts replaying
	 * its input log, with this object handling parse errors. The runner is returned so the caller
	 * can poll its progress.
	 */
	public TestCaseRunner executeTestCase(File file) throws IOException {
		InputBasedTestCaseRunner testCaseRunner = new Bk2TestCaseRunner(file, this);
		
		Emulicious.replayInputLog(testCaseRunner.getInputLog(), this);
		
		return testCaseRunner;
	}
	
	/**
	 * Both fields are set before the debugger resumes, so frameFinished sees the new runner from
	 * the first frame onward.
	 */
	private void runTestCase(File file) throws IOException {
		if (file.isDirectory()) {
			testCaseRunner = new MultiTestCaseRunner(file, this);
			testCaseDir = file;
		} else {
			testCaseRunner = executeTestCase(file);
			testCaseDir = file.getParentFile();
		}
		debugger.resume();
		Emulicious.toTop();
	}

	/**
	 * An expression the debugger treats as constant throws IsConstantException carrying "true" or
	 * "false" instead of returning a value, so only non-constant expressions produce a pass or
	 * fail result.
	 */
	public boolean checkAssertion(String expression) throws Exception {
		Debugger.Expression e = debugger.parseExpression(expression);
		if (e.isConstant()) {
			throw new IsConstantException(e.isTrue() ? "true" : "false");
		}
		return e.isTrue();
	}

	/**
	 * Wraps the checked ParseException in an unchecked one, which stops the replay instead of
	 * skipping the faulty line.
	 */
	public void handleParseException(ParseException e) {
		throw new RuntimeException(e);
	}

	/**
	 * Each call tells the runner a new frame has started. Once the runner reports it is no longer
	 * running, emulation is suspended before the results are written and shown.
	 */
	public void frameFinished() {
		if (testCaseRunner != null) {
			testCaseRunner.frameStarted();
			if (!testCaseRunner.isRunning()) {
				debugger.suspend();
				writeAndShowTestResults(testCaseRunner);
				// Clearing the runner makes later frames no-ops, so the results are reported only
				// once per run.
				testCaseRunner = null;
			}
		}
	}

	/**
	 * Opens in the ROM's folder. The filter also shows directories so the user can navigate;
	 * choosing a directory runs every test case in it as a multi-run, and load errors appear in an
	 * error dialog.
	 */
	void showTestCaseFileChooser() {
		JFileChooser fc = new JFileChooser(Emulicious.getROMfile().getParentFile());
		fc.setAcceptAllFileFilterUsed(false);
		fc.addChoosableFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "Testcase (*.zip)";
			}
			
			@Override
			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".zip") || f.isDirectory())
					return true;
				else
					return false;
			}
		});
		if (fc.showOpenDialog(debugger) == JFileChooser.APPROVE_OPTION) {
			try {
				runTestCase(fc.getSelectedFile());
			} catch(IOException e) {
				JOptionPane.showMessageDialog(debugger, e.getMessage(), "Failed to load input log", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Only directories can be selected here. A load failure is only printed to the error stream.
	 */
	void showMultiTestCaseFileChooser() {
		JFileChooser fc = new JFileChooser(Emulicious.getROMfile().getParentFile());
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (fc.showOpenDialog(debugger) == JFileChooser.APPROVE_OPTION) {
			try {
				runTestCase(fc.getSelectedFile());
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void writeAndShowTestResults(TestCaseRunner testCaseRunner) {
		File file = writeTestResults(testCaseRunner);
		showTestResults(testCaseRunner, file);
	}

	/**
	 * Returns the report path even when writing fails. The failure is shown in a dialog, and
	 * showTestResults still mentions the path.
	 */
	private File writeTestResults(TestCaseRunner result) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
		File dir = new File(testCaseDir, "reports");
		// A false result from mkdir is ignored, so an existing reports folder is reused.
		dir.mkdir();
		String romFile = Emulicious.getROMfile().getName();
		// Only the last extension is stripped: "my.game.gb" gives "my.game", and a name without a
		// dot is kept whole.
		int p = romFile.lastIndexOf('.');
		String romFileWithoutExtension = p >= 0 ? romFile.substring(0, p) : romFile;
		Date date = new Date();
		// File names use the compact timestamp, for example "my.game 20xxMMdd-HHmmss.html". The
		// readable format is used only inside the page.
		File reportFile = new File(dir, romFileWithoutExtension + " " + fileDateFormat.format(date) + ".html");

		MultiTestCaseRunner multiTestCaseRunner = null;
		int numberOfTestCases = 1;
		int l = 0;
		int e = 0;
		// Positive results count as failures, negative ones as errors, and the rest as passes. For
		// example, results 0, 1 and -1 give "Pass 1 Failure 1 Error 1".
		if (result instanceof MultiTestCaseRunner) {
			multiTestCaseRunner = (MultiTestCaseRunner) result;
			numberOfTestCases = multiTestCaseRunner.getNumberOfTestCases();
			for (int i=0;i<numberOfTestCases;i++) {
				int res = multiTestCaseRunner.getResult(i);
				if (res > 0) l++;
				if (res < 0) e++;
			}
		} else {
			if (result.getResult() > 0) l++; else if (result.getResult() < 0) e++;
		}
		String summary = "Pass " + (numberOfTestCases - l - e) + " Failure " + l + " Error " + e;

		// Indexed by result + 1: negative is an error, zero a success, positive a failed assertion
		String[] resultTypes = new String[] { "Error", "Success", "Failure" };
		String[] headers = new String[] { "Testcase", "Result", "Frame", "Detail" };
		try {
			// The stream is buffered, and the close call flushes it.
			PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(reportFile)));
			out.println("<html>");
			out.println("<head>");
			out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"report.css\"");
			out.println("</head>");
			out.println("<h1>Emulicious Test Report</h1>");
			out.println("<p><b>File:</b> " + romFileWithoutExtension + "</p>");
			out.println("<p><b>Start Time:</b> " + dateFormat.format(date) + "</p>");
			out.println("<p><b>Status:</b> " + summary + "</p>");
			out.println("<table class=\"report\">");
			out.println("<thead>");
			out.println("<tr>");
			for (String header : headers) {
				out.println("<th>" + header + "</th>");
			}
			out.println("</tr>");
			out.println("</thead>");
			out.println("<tbody>");
			for (int i=0;i<numberOfTestCases;i++) {
				// A single runner is treated as a one-row table, so each ternary picks between the
				// indexed multi-runner getter and the single-runner getter.
				int resultCount = multiTestCaseRunner != null ? multiTestCaseRunner.getResult(i) : result.getResult();
				out.println("<tr class=\"" + resultTypes[resultCount + 1].toLowerCase() + "\">");
				out.println("<td>" + (multiTestCaseRunner != null ? multiTestCaseRunner.getTestCaseName(i) : result.getTestCaseName()) + "</td>");
				out.println("<td>" + resultTypes[resultCount + 1] + "</td>");
				// The Frame column shows the runner's frame number minus one.
				out.println("<td>" + ((multiTestCaseRunner != null ? multiTestCaseRunner.getFrame(i) : result.getFrame()) - 1) + "</td>");
				// The Detail column shows the failed assertion for a failure, the exception
				// message for an error, and stays empty for a success.
				if (resultCount > 0) {
					out.println("<td>Assertion failed: " + (multiTestCaseRunner != null ? multiTestCaseRunner.getFailedAssertion(i) : result.getFailedAssertion()) + "</td>");
				} else if (resultCount < 0) {
					out.println("<td>" + (multiTestCaseRunner != null ? multiTestCaseRunner.getException(i).getMessage() : result.getException().getMessage()) + "</td>");
				} else {
					out.println("<td></td>");
				}
				out.println("</tr>");
			}
			out.println("</tbody>");
			out.println("</table>");
			out.println("</html>");
			out.close();
		} catch (IOException e1) {
			JOptionPane.showMessageDialog(debugger, "Failed to write report to file " + reportFile + "\n" + e1.getMessage());
		}
		return reportFile;
	}

	private void showTestResults(TestCaseRunner result, File file) {
		int answer;
		// Picks the dialog text and icon from the outcome. Every variant is a yes/no question, so
		// the code below can open the report.
		if (result instanceof MultiTestCaseRunner) {
			MultiTestCaseRunner multiTestCaseRunner = (MultiTestCaseRunner) result;
			int numberOfTestcases = multiTestCaseRunner.getNumberOfTestCases();
			int failed = 0;
			boolean error = false;
			for (int i = 0; i < numberOfTestcases; i++) {
				int res = multiTestCaseRunner.getResult(i);
				// Errors and assertion failures both count as failed; any error switches the
				// dialog icon from a warning to an error.
				if (res != 0) failed++;
				if (res < 0) error = true;
			}
			if (failed == 0) {
				answer = JOptionPane.showConfirmDialog(debugger,
						"All " + numberOfTestcases + " Test Cases finished without errors!",
						"Test Cases successful", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
			} else {
				StringBuilder builder = new StringBuilder();
				builder.append(failed + " / " + numberOfTestcases + " Test Cases failed." + "\n\n");
				builder.append("The following Test Cases failed:\n");
				int j = 0;
				for (int i = 0; i < numberOfTestcases; i++) {
					int resultCount = multiTestCaseRunner.getResult(i);
					if (resultCount == 0) continue;
						
					// At most ten failed test cases are listed; on the eleventh, "..." is appended
					// and the loop stops.
					if (j++ >= 10) {
						builder.append("...\n");
						break;
					}

					builder.append("- ").append(multiTestCaseRunner.getTestCaseName(i)).append(" (");
					if (resultCount < 0) {
						builder.append(multiTestCaseRunner.getException(i).getMessage());
					} else {
						builder.append("Assertion failed: " + multiTestCaseRunner.getFailedAssertion(i));
					}
					builder.append(")\n");
				}
				builder.append("\nReport saved to\n" + file + "\n\n");
				builder.append("Do you want to open it now?");
				answer = JOptionPane.showConfirmDialog(debugger,
						builder.toString(),
						"Test Cases failed", JOptionPane.YES_NO_OPTION,
						error ? JOptionPane.ERROR_MESSAGE : JOptionPane.WARNING_MESSAGE);
			}
		} else {
			if (result.getResult() == 0) {
				answer = JOptionPane.showConfirmDialog(debugger,
						"Test Case finished without errors!\n\nReport saved to\n" + file + "\n\nDo you want to open it now?",
						"Test Case successful", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
			} else if (result.getResult() > 0) {
				answer = JOptionPane.showConfirmDialog(debugger,
						"Test Case failed because an assertion failed!\n" + result.getFailedAssertion() + "\n\nReport saved to\n" + file + "\n\nDo you want to open it now?",
						"Test Case failed", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			} else {
				answer = JOptionPane.showConfirmDialog(debugger,
						"Test Case failed because an error occurred!\n" + result.getException().getMessage() + "\n\nReport saved to\n" + file + "\n\nDo you want to open it now?",
						"Test Case failed", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
			}
		}
		// OK_OPTION has the same value as YES_OPTION, so answering yes opens the report in the
		// system browser when the desktop supports browsing. Failures there are only printed.
		if (answer == JOptionPane.OK_OPTION && Desktop.isDesktopSupported()) {
			Desktop desktop = Desktop.getDesktop();
			if (desktop.isSupported(Desktop.Action.BROWSE)) {
				try {
					desktop.browse(file.toURI());
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
}
