package com.mc.api.scheduler.recurrence;

import java.util.Date;

/**
 * Runs from the start time on, every interval (in milliseconds).
 */
public class ScheduleRecurrenceRunContinuous extends ScheduleRecurrence {

	private final Date startTime;
	private final long interval;

	public ScheduleRecurrenceRunContinuous(Date startTime, long interval) {
		this(ScheduleRecurrenceType.CONTINUOUS, startTime, interval);
	}

	ScheduleRecurrenceRunContinuous(ScheduleRecurrenceType type, Date startTime, long interval) {
		super(type);
		this.startTime = startTime;
		this.interval = interval;
	}

	public Date getStartTime() {
		return startTime;
	}

	public long getInterval() {
		return interval;
	}

	@Override
	public Date getNextRuntime(Date currentDate) {
		return nextRun(currentDate.getTime());
	}

	/**
	 * @return the first run of the series at or after the time, or null if there is none
	 */
	final Date nextRun(long time) {
		long start = startTime.getTime();
		if (time <= start)
			return new Date(start);
		if (interval <= 0)
			return null;
		long runs = (time - start + interval - 1) / interval;
		return new Date(start + runs * interval);
	}
}
