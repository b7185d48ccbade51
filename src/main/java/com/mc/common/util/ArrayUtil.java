package com.mc.common.util;

import java.util.Arrays;

/**
 * Array helpers
 */
public class ArrayUtil {

	/**
	 * @return a new array of the same type holding the elements from index from (inclusive) to index to
	 *         (exclusive)
	 */
	public static <T> T[] copyOfRange(T[] array, int from, int to) {
		return Arrays.copyOfRange(array, from, to);
	}
}
