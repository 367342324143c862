/*
 * Gives a local file's modification time as a new Calendar, re-reading from disk only after more
 * than 50 ms; the first call always reads.
 */
package filesystem;

import java.util.Calendar;

public class FileLastModificationTime extends CalendarBasedTime {

	private final java.io.File file;
	private long lastModified, lastAccessTime;

	public FileLastModificationTime(java.io.File file) {
		this.file = file;
	}
	@Override
	protected Calendar getCalendar() {
		Calendar calendar = Calendar.getInstance();
		long now = System.currentTimeMillis();
		// re-query the file system at most every 50 ms
		if(now - lastAccessTime > 50) {
			lastModified = file.lastModified();
			lastAccessTime = now;
		}
		calendar.setTimeInMillis(lastModified);
		return calendar;
	}
}
