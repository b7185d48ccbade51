package com.mc.api.scheduler.recurrence;

import java.util.Calendar;
import java.util.Date;

/**
 * Runs from the start time on, once a day at the start time's time of day, on the chosen days of the
 * week (index 0 is Sunday).
 */
public class ScheduleRecurrenceRunDaily extends ScheduleRecurrence {

	private final Date startTime;
	private final boolean[] daysOfWeek;

	public ScheduleRecurrenceRunDaily(Date startTime, boolean[] daysOfWeek) {
		super(ScheduleRecurrenceType.DAILY);
		this.startTime = startTime;
		this.daysOfWeek = daysOfWeek;
	}

	public Date getStartTime() {
		return startTime;
	}

	public boolean[] getDaysOfWeek() {
		return daysOfWeek;
	}

	@Override
	public Date getNextRuntime(Date currentDate) {
		Date from = currentDate.before(startTime) ? startTime : currentDate;
		Calendar day = Calendar.getInstance();
		day.setTime(from);
		day = startOfDay(day);
		long time = timeOfDay(startTime);
		// a week and a day covers every weekday after the one of 'from'
		for (int i = 0; i <= 7; i++) {
			if (runsOn(daysOfWeek, day)) {
				Calendar run = (Calendar) day.clone();
				run.add(Calendar.MILLISECOND, (int) time);
				if (!run.getTime().before(from))
					return run.getTime();
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return null;
	}
}
