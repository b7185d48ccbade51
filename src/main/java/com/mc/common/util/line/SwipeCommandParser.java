package com.mc.common.util.line;

import java.awt.Point;

/**
 * Writes a swipe as a key string for the device's key manager: a touch down at the start, moves along
 * the line, and a touch up at the end:
 * 
 * <pre>
 * [TouchDown(x,y)][TouchMove(x,y,delay)]...[TouchUp(x,y)]
 * </pre>
 * 
 * where delay is the time in ms before the move.
 */
public class SwipeCommandParser {

	/**
	 * @param steps the number of moves from start to end (at least 1)
	 * @param duration the time of the swipe in ms, spread evenly over the moves
	 */
	public static String createFullSwipeString(Point start, Point end, int steps, int duration) {
		steps = Math.max(1, steps);
		int delay = Math.max(0, duration) / steps;
		StringBuilder keys = new StringBuilder();
		keys.append("[TouchDown(").append(start.x).append(',').append(start.y).append(")]");
		for (int i = 1; i <= steps; i++) {
			int x = start.x + Math.round((end.x - start.x) * (float) i / steps);
			int y = start.y + Math.round((end.y - start.y) * (float) i / steps);
			keys.append("[TouchMove(").append(x).append(',').append(y).append(',').append(delay).append(")]");
		}
		keys.append("[TouchUp(").append(end.x).append(',').append(end.y).append(")]");
		return keys.toString();
	}
}
