package com.mc.test.common.exception;

/**
 * The Class NetworkException.
 */
public class NetworkException extends RuntimeException
{
    /**
     * Instantiates a new network exception.
     * 
     * @param message
     *        the message
     */
    public NetworkException(final String message)
    {
        // Unchecked, so callers need not declare it; the message is kept as given.
        super(message);
    }
}
