package com.mc.common;

/**
 * Thrown when a server connection fails
 */
public class NetException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NetException(String message) {
		super(message);
	}

	public NetException(String message, Throwable cause) {
		super(message, cause);
	}
}
