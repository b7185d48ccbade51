package com.mc.api.state.exception;

/**
 * Will be thrown by the State factory when an attempt is made to
 * request a state that does not exist.
 */
public class NoSuchStateException extends RuntimeException {
	
	private static final long serialVersionUID = -8567110780664588370L;

	/**
	 * Create an instance of <code>NoSuchStateException</code>
	 * with a message like "State XXX not found" where XXX is the path
	 * of the state that could not be found.
	 * 
	 * @param message the message
	 */
	public NoSuchStateException(String message) {
		// Unchecked, so callers need not catch or declare it.
		super(message);
	}
	
}
