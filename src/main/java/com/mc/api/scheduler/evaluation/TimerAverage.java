/*
 * Turns a transaction's measured intervals into their mean, which TransactionEvaluation then
 * checks against the threshold.
 */
package com.mc.api.scheduler.evaluation;

import java.util.List;

/**
 * Evaluates the average of the measured intervals.
 */
public class TimerAverage extends TransactionEvaluation {

	public TimerAverage(String path, int thresholdType, int thresholdValue) {
		super(path, thresholdType, thresholdValue);
	}

	@Override
	protected String getTimerType() {
		return "Ave";
	}

	@Override
	protected long evaluate(List<Long> intervals) {
		// Integer division truncates, so 100 and 101 ms give 100; getValue never calls this with
		// an empty list.
		return sum(intervals) / intervals.size();
	}
}
