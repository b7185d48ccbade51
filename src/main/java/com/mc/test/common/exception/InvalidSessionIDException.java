package com.mc.test.common.exception;

/**
 * The Class InvalidSessionIDException.
 */
public class InvalidSessionIDException extends RuntimeException
{
    /**
     * Instantiates a new invalid session id exception.
     * 
     * @param message
     *        the message
     */
    public InvalidSessionIDException(final String message)
    {
        // Unchecked, so callers need not declare it; the message is kept as given.
        super(message);
    }
}
