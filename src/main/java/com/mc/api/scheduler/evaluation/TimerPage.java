package com.mc.api.scheduler.evaluation;

import java.util.Collections;
import java.util.List;

/**
 * Evaluates the longest measured interval (every page must load within the threshold).
 */
public class TimerPage extends TransactionEvaluation {

	public TimerPage(String path, int thresholdType, int thresholdValue) {
		super(path, thresholdType, thresholdValue);
	}

	@Override
	protected String getTimerType() {
		return "Pag";
	}

	@Override
	protected long evaluate(List<Long> intervals) {
		return Collections.max(intervals);
	}
}
