package com.mc.api.common.exception;

/**
 * An unchecked exception signaling the file system is not properly synchronized.
 */
public class SynchronizationException extends IllegalStateException {

	private static final long serialVersionUID = -3360717635312604129L;

	/**
	 * Creates a new SynchronizationException
	 * 
	 * @param expectedField
	 *            Name of the field whose value did not match expectations
	 * @param expectedValue
	 *            Expected value of the field with mismatched actual value
	 * @param gotValue
	 *            Actual value observed for field whose value did not match expectations
	 * @param message
	 *            Additional detail shown in brackets after the mismatch
	 */
	public SynchronizationException(String expectedField, String expectedValue, String gotValue, String message) {
		// Produces e.g. "Expected size to be 10; got 12 [detail]" followed by a second line asking
		// for synchronization. Null arguments print as "null".
		super("Expected " + expectedField + " to be " + expectedValue + "; got " + gotValue + " [" + message + "]\n"
				+ "Please synchronize with the file system in DA Studio");
	}

}
