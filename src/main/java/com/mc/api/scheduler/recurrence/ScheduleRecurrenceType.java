/*
 * Kinds of schedule recurrence; ScheduleValidator checks only ONCE, DAILY and CONTINUOUS_FILTERED.
 */
package com.mc.api.scheduler.recurrence;

public enum ScheduleRecurrenceType {
	ONCE, DAILY, CONTINUOUS, CONTINUOUS_FILTERED, TRIGGERED;
}
