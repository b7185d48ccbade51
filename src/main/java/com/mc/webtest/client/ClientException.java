package com.mc.webtest.client;

/**
 * A call to the web-test service failed: it could not be reached, or it answered with an error.
 */
public class ClientException extends RuntimeException {

	public ClientException(String message) {
		super(message);
	}

	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
