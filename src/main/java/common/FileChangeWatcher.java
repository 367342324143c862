package common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Timer;

/**
 * Polls a file for changes of its modification time or length and notifies a listener on the
 * event dispatch thread, once per change.
 */
public class FileChangeWatcher {

	private final File file;
	private Timer timer;
	private long lastModified;
	private long length;

	public FileChangeWatcher(final File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public void startWatching(final int intervalMillis, final ActionListener listener) {
		// A restart replaces the previous timer, so one watcher never polls twice.
		stopWatching();
		// The state at the start is the baseline: a change made before this call is not reported.
		lastModified = file.lastModified();
		length = file.length();
		timer = new Timer(intervalMillis, new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				final long modified = file.lastModified();
				final long size = file.length();
				// A change of either value counts. Both are stored before notifying, so each
				// change is reported once. A missing file reads as 0 for both, so a deletion is
				// reported too.
				if (modified != lastModified || size != length) {
					lastModified = modified;
					length = size;
					listener.actionPerformed(new ActionEvent(FileChangeWatcher.this, ActionEvent.ACTION_PERFORMED, file.getPath()));
				}
			}
		});
		timer.start();
	}

	public void stopWatching() {
		if (timer != null) {
			timer.stop();
			timer = null;
		}
	}

}
