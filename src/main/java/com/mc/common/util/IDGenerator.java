package com.mc.common.util;

import java.util.UUID;

/**
 * Makes the IDs of objects the client creates (results, steps, captures, images)
 */
public class IDGenerator {

	/**
	 * @return a new unique ID: a random GUID of 36 characters
	 */
	public static String generateID() {
		return UUID.randomUUID().toString();
	}
}
