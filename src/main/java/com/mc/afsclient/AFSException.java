package com.mc.afsclient;

/**
 * AFS Exception Java Exception with Java AFS Exception internal details
 * 
 */
public class AFSException extends Exception {
	/**
	 * Constructor For a Simple Exception
	 * 
	 * @param reason
	 *            - Exception Reason Text, use for logging
	 */
	public AFSException(String reason) {
		// Message only, with no cause attached.
		super(reason);
	}

	/**
	 * Exception detailing an error and an embedded exception for trace in the
	 * event of a throw
	 * 
	 * @param reason
	 *            - Reason for Java Exception
	 * @param exception
	 *            - Java Exception causing trigger of exception
	 */
	public AFSException(String reason, Throwable exception) {
		// The cause is kept so its stack trace appears under this exception.
		super(reason, exception);
	}
}
