package com.mc.common.util;

import com.mc.common.Log;

/**
 * Measures how long an operation takes and writes it to the trace log
 */
public class TimeMeasuringUtils {

	private long start;

	public static TimeMeasuringUtils createTimeMeasuringUtils() {
		return new TimeMeasuringUtils();
	}

	public void startTracking() {
		start = System.currentTimeMillis();
	}

	/**
	 * Writes the time since startTracking to the trace log
	 * 
	 * @param source the class that measured
	 * @param operation what was measured
	 */
	public void stopTracking(Class<?> source, String operation) {
		Log.trace(source, "stopTracking", operation + " took " + (System.currentTimeMillis() - start) + " ms");
	}
}
