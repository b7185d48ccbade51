package com.mc.api.script;

import com.mc.common.Log;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Checks that the transaction timers of a test case run are used in a consistent sequence: a timer is
 * started before it is stopped, is not started twice, and does not start while another one runs.
 */
class TimerConsistency {

	static final int START = 1;
	static final int STOP = 2;

	private final String testCaseDir;
	private final Set<String> runningTimers = new LinkedHashSet<String>();

	/**
	 * @param testCaseDir folder of the test case whose run is checked
	 */
	TimerConsistency(String testCaseDir) {
		this.testCaseDir = testCaseDir;
	}

	Boolean isTimerCheckEnabled() {
		return Boolean.TRUE;
	}

	/**
	 * Records a start or stop of a transaction timer.
	 * 
	 * @param action {@link #START} or {@link #STOP}
	 * @return 0 when the sequence is consistent, else the error code (MAMErrorList.SEQUENCE_VIOLATION or
	 *         MAMErrorList.NESTED_TIMER_ERROR); the timer state is left unchanged then
	 */
	synchronized int checkConsistency(String transaction, int action) {
		int error = 0;
		if (action == START) {
			if (runningTimers.contains(transaction))
				error = MAMErrorList.SEQUENCE_VIOLATION;
			else if (!runningTimers.isEmpty())
				error = MAMErrorList.NESTED_TIMER_ERROR;
			else
				runningTimers.add(transaction);
		}
		else if (action == STOP) {
			if (!runningTimers.remove(transaction))
				error = MAMErrorList.SEQUENCE_VIOLATION;
		}
		if (error != 0)
			Log.error(TimerConsistency.class, "checkConsistency", "Timer " + transaction + " action " + action
					+ " breaks the timer sequence of " + testCaseDir + "; running: " + runningTimers);
		return error;
	}
}
