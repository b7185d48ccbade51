/*
 * Judges a transaction by its first measured interval only; later start/stop pairs are recorded
 * but not evaluated.
 */
package com.mc.api.scheduler.evaluation;

import java.util.List;

/**
 * Evaluates the first measured interval.
 */
public class TimerOneTime extends TransactionEvaluation {

	public TimerOneTime(String path, int thresholdType, int thresholdValue) {
		super(path, thresholdType, thresholdValue);
	}

	@Override
	protected String getTimerType() {
		return "One";
	}

	@Override
	protected long evaluate(List<Long> intervals) {
		// getValue calls this only when at least one interval exists, so index 0 is present.
		return intervals.get(0);
	}
}
