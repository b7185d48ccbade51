/*
 * Judges a transaction by the total of all its measured intervals, so 200 and 300 ms give 500.
 */
package com.mc.api.scheduler.evaluation;

import java.util.List;

/**
 * Evaluates the sum of the measured intervals.
 */
public class TimerSummation extends TransactionEvaluation {

	public TimerSummation(String path, int thresholdType, int thresholdValue) {
		super(path, thresholdType, thresholdValue);
	}

	@Override
	protected String getTimerType() {
		return "Sum";
	}

	@Override
	protected long evaluate(List<Long> intervals) {
		// Each start/stop pair adds one interval, so repeated timing accumulates here.
		return sum(intervals);
	}
}
