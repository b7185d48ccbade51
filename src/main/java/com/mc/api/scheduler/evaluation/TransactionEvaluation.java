package com.mc.api.scheduler.evaluation;

import com.mc.common.Log;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Times a transaction during a script run and evaluates the measured time against the transaction's
 * threshold. The timer is started and stopped any number of times; each subclass turns the measured
 * intervals into the one value that is evaluated.
 */
public abstract class TransactionEvaluation {

	/** Threshold condition: the measured time must stay below the threshold */
	public static final int THRESHOLD_BELOW = 1;
	/** Threshold condition: the measured time must exceed the threshold */
	public static final int THRESHOLD_ABOVE = 2;

	private final String path;
	private final int thresholdType;
	private final int thresholdValue;
	private final List<Long> intervals = new ArrayList<Long>();
	private long startTime = -1;
	private boolean failed;
	private String overrideErrorMsg;

	/**
	 * @param path path of the transaction
	 * @param thresholdType threshold condition, e.g. {@link #THRESHOLD_BELOW}; others apply no threshold
	 * @param thresholdValue threshold in milliseconds
	 */
	protected TransactionEvaluation(String path, int thresholdType, int thresholdValue) {
		this.path = path;
		this.thresholdType = thresholdType;
		this.thresholdValue = thresholdValue;
	}

	/**
	 * @return the code of the timer kind, as transactions name it ("One", "Ave", "Sum", "Pag")
	 */
	protected abstract String getTimerType();

	/**
	 * @return the value evaluated, from the measured intervals (there is at least one)
	 */
	protected abstract long evaluate(List<Long> intervals);

	/**
	 * @return the sum of the intervals
	 */
	protected static long sum(List<Long> intervals) {
		long sum = 0;
		for (Long interval : intervals)
			sum += interval;
		return sum;
	}

	public synchronized void start() {
		startTime = System.currentTimeMillis();
	}

	public synchronized void stop() {
		if (startTime < 0) {
			Log.error(getClass(), "stop", "Timer of transaction " + path + " stopped without being started");
			return;
		}
		intervals.add(System.currentTimeMillis() - startTime);
		startTime = -1;
	}

	public synchronized void fail() {
		failed = true;
	}

	public synchronized void setOverrideErrorMsg(String overrideErrorMsg) {
		this.overrideErrorMsg = overrideErrorMsg;
	}

	/**
	 * @return the evaluated time in milliseconds, -1 if no interval was measured
	 */
	public synchronized long getValue() {
		return intervals.isEmpty() ? -1 : evaluate(new ArrayList<Long>(intervals));
	}

	/**
	 * @return whether the transaction was not failed, was measured and meets its threshold
	 */
	public synchronized boolean isPassed() {
		long value = getValue();
		if (failed || value < 0)
			return false;
		if (thresholdType == THRESHOLD_BELOW)
			return value < thresholdValue;
		if (thresholdType == THRESHOLD_ABOVE)
			return value > thresholdValue;
		return true;
	}

	/**
	 * Writes this evaluation into the attributes of the element.
	 */
	public synchronized void toXML(Element element) {
		element.setAttribute("path", path);
		element.setAttribute("timer", getTimerType());
		element.setAttribute("threshold_type", String.valueOf(thresholdType));
		element.setAttribute("threshold", String.valueOf(thresholdValue));
		StringBuilder times = new StringBuilder();
		for (Long interval : intervals) {
			if (times.length() > 0)
				times.append(',');
			times.append(interval);
		}
		element.setAttribute("intervals", times.toString());
		element.setAttribute("value", String.valueOf(getValue()));
		element.setAttribute("failed", String.valueOf(failed));
		element.setAttribute("status", isPassed() ? "PASS" : "FAIL");
		if (overrideErrorMsg != null)
			element.setAttribute("error_message", overrideErrorMsg);
	}

	/**
	 * Reads an evaluation written by {@link #toXML(Element)}.
	 * 
	 * @return the evaluation, or null if the element holds none
	 */
	public static TransactionEvaluation createFromXML(Element element) {
		String path = element.getAttribute("path");
		int thresholdType;
		int thresholdValue;
		try {
			thresholdType = Integer.parseInt(element.getAttribute("threshold_type"));
			thresholdValue = Integer.parseInt(element.getAttribute("threshold"));
		} catch (NumberFormatException e) {
			Log.error("Unreadable transaction evaluation for " + path, e);
			return null;
		}
		String timer = element.getAttribute("timer");
		TransactionEvaluation evaluation;
		if ("One".equals(timer))
			evaluation = new TimerOneTime(path, thresholdType, thresholdValue);
		else if ("Ave".equals(timer))
			evaluation = new TimerAverage(path, thresholdType, thresholdValue);
		else if ("Sum".equals(timer))
			evaluation = new TimerSummation(path, thresholdType, thresholdValue);
		else if ("Pag".equals(timer))
			evaluation = new TimerPage(path, thresholdType, thresholdValue);
		else
			return null;
		for (String interval : element.getAttribute("intervals").split(",")) {
			if (!interval.isEmpty())
				evaluation.intervals.add(Long.valueOf(interval));
		}
		evaluation.failed = Boolean.parseBoolean(element.getAttribute("failed"));
		if (element.hasAttribute("error_message"))
			evaluation.overrideErrorMsg = element.getAttribute("error_message");
		return evaluation;
	}

	@Override
	public synchronized String toString() {
		return getTimerType() + " timer " + path + ": " + getValue() + " ms" + (isPassed() ? "" : " (failed)");
	}
}
