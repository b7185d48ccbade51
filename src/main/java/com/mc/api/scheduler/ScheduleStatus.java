/*
 * Possible states of a schedule, from recurring and pending through stopping.
 */
package com.mc.api.scheduler;

public enum ScheduleStatus {
    RECURRING,
    PENDING,
    DISABLED,
    RUNNING,
    COMPLETE,
    NONE,
    STOPPING;
}
