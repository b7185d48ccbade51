package com.mc.common.ensemble;

import com.mc.netobjects.WatchMatch;

import java.awt.Point;

/**
 * The state of a watch (a text, image or audio event uploaded to the ensemble server): whether it
 * matched, where and when, and the captures the server kept of it.
 */
public class WatchWrapper {

	private final int watchID;
	private boolean enabled;
	private boolean matched;
	private Point matchLocation;
	private long matchTime;
	private String expectedCaptureID;
	private String extractedCaptureID;
	private String actualCaptureID;

	/**
	 * @param watchID
	 *            the upload ID of the watch
	 */
	public WatchWrapper(int watchID) {
		this.watchID = watchID;
	}

	/**
	 * A copy of another watch state
	 */
	public WatchWrapper(WatchWrapper other) {
		watchID = other.watchID;
		enabled = other.enabled;
		matched = other.matched;
		matchLocation = other.matchLocation == null ? null : new Point(other.matchLocation);
		matchTime = other.matchTime;
		expectedCaptureID = other.expectedCaptureID;
		extractedCaptureID = other.extractedCaptureID;
		actualCaptureID = other.actualCaptureID;
	}

	/**
	 * @return the state of an enabled watch as the server reported it in a WatchMatch push
	 */
	public static WatchWrapper factory(WatchMatch watchMatch) {
		WatchWrapper wrapper = new WatchWrapper(watchMatch.getUploadID());
		wrapper.enabled = true;
		wrapper.matched = watchMatch.getMatched();
		wrapper.matchLocation = new Point(watchMatch.getLastFoundX(), watchMatch.getLastFoundY());
		wrapper.matchTime = System.currentTimeMillis();
		return wrapper;
	}

	/**
	 * @return a watch state of that ID with nothing known yet
	 */
	public static WatchWrapper factory(int watchID) {
		return new WatchWrapper(watchID);
	}

	public int getWatchID() {
		return watchID;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isMatched() {
		return matched;
	}

	public void setMatched(boolean matched) {
		this.matched = matched;
	}

	/**
	 * @return where the watch matched on the screen, null if not known
	 */
	public Point getMatchLocation() {
		return matchLocation;
	}

	public void setMatchLocation(Point matchLocation) {
		this.matchLocation = matchLocation;
	}

	/**
	 * @param matchTime
	 *            when the watch matched, in milliseconds
	 */
	public void setMatchTime(long matchTime) {
		this.matchTime = matchTime;
	}

	public String getExpectedCaptureID() {
		return expectedCaptureID;
	}

	public void setExpectedCaptureID(String expectedCaptureID) {
		this.expectedCaptureID = expectedCaptureID;
	}

	public String getExtractedCaptureID() {
		return extractedCaptureID;
	}

	public void setExtractedCaptureID(String extractedCaptureID) {
		this.extractedCaptureID = extractedCaptureID;
	}

	public String getActualCaptureID() {
		return actualCaptureID;
	}

	public void setActualCaptureID(String actualCaptureID) {
		this.actualCaptureID = actualCaptureID;
	}

	@Override
	public String toString() {
		return "watch " + watchID + (enabled ? "" : " (disabled)") + (matched ? " matched at " + matchLocation
				+ " time " + matchTime : " not matched") + (actualCaptureID != null ? " capture " + actualCaptureID : "");
	}
}
