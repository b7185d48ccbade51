package com.mc.test.common;

import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

/** Stores the last match position per device. */
public class LastMatchPosition {

	/**
	 * Keyed by MCD ID. Entries remain until clear is called for that ID.
	 */
	private static final Map<Integer, Point> s_lastMatch = new HashMap<Integer, Point>();

	/**
	 * @return The last match or null if none.
	 */
	public static Point get(final int mcd) {
		return s_lastMatch.get(mcd);
	}

	/**
	 * @param p
	 *            Set the last match position to this.
	 */
	public static void set(final int mcd, final Point p) {
		// Replaces any earlier point for this ID. A null point is stored as given.
		s_lastMatch.put(mcd, p);
	}

	/** Erase any previous setting. */
	public static void clear(final int mcd) {
		s_lastMatch.remove(mcd);
	}

}
