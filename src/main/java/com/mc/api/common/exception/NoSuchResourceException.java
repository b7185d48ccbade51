package com.mc.api.common.exception;

/**
 * Signifies a requested resource does not exist.
 */
public class NoSuchResourceException extends Exception {
	private static final long serialVersionUID = 1548083685076696707L;

	/**
	 * Creates a new exception with an explanatory message.
	 * 
	 * @param message
	 *            Explanatory message for why requested resource does not exist.
	 */
	public NoSuchResourceException(String message) {
		// Checked, unlike SynchronizationException, so callers must catch or declare a missing
		// resource.
		super(message);
	}

}
