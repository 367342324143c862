package replay;

import components.input.FrameInputDevice;
import components.input.KeyInputProvider;

import msx.MSXKeyboard;

/**
 * An MSX keyboard that presses the keys of an input log, one frame of the log per frame. When the
 * log ends, or a line of it can't be read, the host keyboard takes over.
 */
public class MSXReplayKeyboard extends MSXKeyboard implements FrameInputDevice {
	private final MSXInputLog inputLog;
	private final ParseExceptionHandler parseExceptionHandler;
	/** The rows of the current frame, or null once the replay has stopped. */
	private int[] rows;
	/**
	 * Set together with rows becoming null; once true, frameFinished no longer touches the log, so
	 * an ended or unreadable log is never read again.
	 */
	private boolean stopped;

	public MSXReplayKeyboard(MSXInputLog inputLog, KeyInputProvider inputProvider, ParseExceptionHandler parseExceptionHandler) {
		super(inputProvider);
		this.inputLog = inputLog;
		this.parseExceptionHandler = parseExceptionHandler;
		// The first frame of the log is pressed from the start
		frameFinished();
	}

	@Override
	public void frameFinished() {
		if (stopped) {
			return;
		}
		if (!inputLog.hasNext()) {
			rows = null;
			stopped = true;
			return;
		}
		try {
			rows = inputLog.next();
		} catch (ParseException e) {
			rows = null;
			stopped = true;
			parseExceptionHandler.handleParseException(e);
		}
	}

	@Override
	public int readData(int portNumber) {
		if (rows == null) {
			return super.readData(portNumber);
		}
		int line = getSelectedLine();
		// A line the log holds no row for reads 0xff, the value of a row with no key down.
		return line < rows.length ? rows[line] : 0xff;
	}
}
