package com.mc.common;

/**
 * Thrown when the server refuses the licence a job needs
 */
public class LicenseCheckException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LicenseCheckException(String message) {
		super(message);
	}
}
