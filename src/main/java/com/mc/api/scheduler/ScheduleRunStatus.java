/*
 * Stages of a triggered run; ScheduleRemoteExecutor looks up status strings by these names.
 */
package com.mc.api.scheduler;

public enum ScheduleRunStatus {
    STARTING,
    RUNNING,
    RESULT_AVAILABLE,
    COMPLETE,
    ERROR
}
