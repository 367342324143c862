/*
 * Each Time field is read from whatever calendar getCalendar returns at that call, so the subclass
 * decides the moment and time zone.
 */
package filesystem;

import java.util.Calendar;

/**
 * A Time that reads its fields from the calendar that getCalendar returns.
 */
public abstract class CalendarBasedTime implements Time {

	protected abstract Calendar getCalendar();

	@Override
	public int getYear() {
		return getCalendar().get(Calendar.YEAR);
	}

	@Override
	public int getMonth() {
		// Calendar.MONTH counts January as 0, which gives the zero-based month that Time requires.
		return getCalendar().get(Calendar.MONTH);
	}

	@Override
	public int getDayOfMonth() {
		return getCalendar().get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public int getHours() {
		return getCalendar().get(Calendar.HOUR_OF_DAY);
	}

	@Override
	public int getMinutes() {
		return getCalendar().get(Calendar.MINUTE);
	}

	@Override
	public int getSeconds() {
		return getCalendar().get(Calendar.SECOND);
	}
}
