package com.mc.api.scheduler.recurrence;

import java.util.Calendar;
import java.util.Date;

/**
 * Runs every interval between the start and the end time, but only on the chosen days of the week
 * (index 0 is Sunday) and, if a daily window is given, only between its start and end time of day.
 */
public class ScheduleRecurrenceRunContinuousFiltered extends ScheduleRecurrenceRunContinuous {

	private final Date endTime;
	private final boolean[] daysOfWeek;
	private final int timeZoneID;
	private final Date dayStartTime;
	private final Date dayEndTime;

	public ScheduleRecurrenceRunContinuousFiltered(Date startTime, Date endTime, long interval, boolean[] daysOfWeek,
			int timeZoneID) {
		this(startTime, endTime, interval, daysOfWeek, timeZoneID, new Date(0), new Date(0));
	}

	/**
	 * @param timeZoneID the time zone the schedule was entered in
	 * @param dayStartTime start of the daily window (its time of day counts)
	 * @param dayEndTime end of the daily window; a window whose start and end time of day are equal is
	 *            the whole day
	 */
	public ScheduleRecurrenceRunContinuousFiltered(Date startTime, Date endTime, long interval, boolean[] daysOfWeek,
			int timeZoneID, Date dayStartTime, Date dayEndTime) {
		super(ScheduleRecurrenceType.CONTINUOUS_FILTERED, startTime, interval);
		this.endTime = endTime;
		this.daysOfWeek = daysOfWeek;
		this.timeZoneID = timeZoneID;
		this.dayStartTime = dayStartTime;
		this.dayEndTime = dayEndTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public boolean[] getDaysOfWeek() {
		return daysOfWeek;
	}

	public int getTimeZoneID() {
		return timeZoneID;
	}

	public Date getDayStartTime() {
		return dayStartTime;
	}

	public Date getDayEndTime() {
		return dayEndTime;
	}

	@Override
	public Date getNextRuntime(Date currentDate) {
		if (!runsOnAnyDay())
			return null;
		long windowStart = timeOfDay(dayStartTime);
		long windowEnd = timeOfDay(dayEndTime);
		Date run = nextRun(currentDate.getTime());
		while (run != null && !run.after(endTime)) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(run);
			Calendar day = startOfDay(calendar);
			long time = run.getTime() - day.getTimeInMillis();
			boolean runDay = runsOn(daysOfWeek, day);
			if (runDay && inWindow(time, windowStart, windowEnd))
				return run;
			// go on from the next time the filter can let a run through: the window of this day, else the
			// next midnight
			long next;
			if (runDay && time < windowStart)
				next = day.getTimeInMillis() + windowStart;
			else {
				day.add(Calendar.DAY_OF_MONTH, 1);
				next = day.getTimeInMillis();
			}
			run = nextRun(next);
		}
		return null;
	}

	private boolean runsOnAnyDay() {
		if (daysOfWeek != null) {
			for (boolean runs : daysOfWeek) {
				if (runs)
					return true;
			}
		}
		return false;
	}

	/**
	 * @return whether the time of day lies in the daily window; a window ending before it starts runs
	 *         over midnight
	 */
	private static boolean inWindow(long time, long windowStart, long windowEnd) {
		if (windowStart == windowEnd)
			return true;
		if (windowStart < windowEnd)
			return time >= windowStart && time <= windowEnd;
		return time >= windowStart || time <= windowEnd;
	}
}
