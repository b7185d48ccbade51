package com.mc.api.common.codegen.exception;

/**
 * Thrown when a file cannot be generated from its template.
 */
public class GeneratorException extends Exception {

	private static final long serialVersionUID = 1L;

	public GeneratorException(String message) {
		super(message);
	}

	public GeneratorException(String message, Throwable cause) {
		super(message, cause);
	}
}
