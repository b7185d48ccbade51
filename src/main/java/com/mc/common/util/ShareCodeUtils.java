package com.mc.common.util;

import java.security.SecureRandom;

/**
 * Makes the share codes with which other customers subscribe to a shared project
 */
public class ShareCodeUtils {

	private static final String CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final int RANDOM_LENGTH = 8;
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * @return a code of the customer (its ID in base 36) and random characters, e.g. "2S-K7QM4XPA"
	 */
	public static String generateRandomCode(int customerID) {
		StringBuilder code = new StringBuilder(Integer.toString(customerID, 36).toUpperCase()).append('-');
		for (int i = 0; i < RANDOM_LENGTH; i++)
			code.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
		return code.toString();
	}
}
