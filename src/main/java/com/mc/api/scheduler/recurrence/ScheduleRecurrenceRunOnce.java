/*
 * Schedules a single run at a fixed time, offered as the next run until that time has passed.
 */
package com.mc.api.scheduler.recurrence;

import java.util.Date;

/**
 * Runs once, at a given time.
 */
public class ScheduleRecurrenceRunOnce extends ScheduleRecurrence {

	private final Date runTime;

	public ScheduleRecurrenceRunOnce(Date runTime) {
		super(ScheduleRecurrenceType.ONCE);
		this.runTime = runTime;
	}

	public Date getRunTime() {
		return runTime;
	}

	@Override
	public Date getNextRuntime(Date currentDate) {
		// before() is strict, so a run exactly at the current time is still returned; any later
		// time gives null.
		return runTime.before(currentDate) ? null : runTime;
	}
}
