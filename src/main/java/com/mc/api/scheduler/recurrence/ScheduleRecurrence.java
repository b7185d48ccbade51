package com.mc.api.scheduler.recurrence;

import java.util.Calendar;
import java.util.Date;

/**
 * When a schedule runs. Times of day and days of the week are taken in the time zone of this client.
 */
public abstract class ScheduleRecurrence {

	private final ScheduleRecurrenceType recurrenceType;

	protected ScheduleRecurrence(ScheduleRecurrenceType recurrenceType) {
		this.recurrenceType = recurrenceType;
	}

	public ScheduleRecurrenceType getRecurrenceType() {
		return recurrenceType;
	}

	/**
	 * @return the first run at or after the given time, or null if the schedule does not run again
	 */
	public abstract Date getNextRuntime(Date currentDate);

	/**
	 * @return the time of day of the date, in milliseconds since midnight
	 */
	static long timeOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// This gives real milliseconds since midnight, not clock time. On a day the clocks jump
		// one hour forward, 03:00 gives 2 hours.
		return date.getTime() - startOfDay(calendar).getTimeInMillis();
	}

	/**
	 * @return a calendar at midnight of the calendar's day
	 */
	static Calendar startOfDay(Calendar calendar) {
		// This is a copy, so the caller's calendar keeps its time.
		Calendar day = (Calendar) calendar.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	/**
	 * @return whether the schedule runs on the calendar's day; index 0 of daysOfWeek is Sunday
	 */
	static boolean runsOn(boolean[] daysOfWeek, Calendar day) {
		// DAY_OF_WEEK runs from Sunday (1) to Saturday (7), giving an index of 0 to 6. A null or
		// shorter array means no run that day.
		int index = day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		return daysOfWeek != null && index < daysOfWeek.length && daysOfWeek[index];
	}
}
