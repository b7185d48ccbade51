/*
 * Recurrence of the TRIGGERED type whose next runtime is always the epoch, Date(0), whatever
 * current date is passed.
 */
package com.mc.api.scheduler.recurrence;

import java.util.Date;

public class ScheduleRecurrenceRunTriggered extends ScheduleRecurrence {

	public ScheduleRecurrenceRunTriggered() {
		super(ScheduleRecurrenceType.TRIGGERED);
	}
	
	@Override
	public Date getNextRuntime(Date currentDate) {
		return new Date(0);
	}

}
