package com.mc.common.util;

/**
 * Number helpers
 */
public class NumberUtils {

	/**
	 * @return the whole number the text holds (white space around it is ignored), or 0 if it holds none
	 */
	public static int intValue(String text) {
		if (text == null)
			return 0;
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
