package com.mc.test.common.exception;

/**
 * The Class LoginException.
 */
public class LoginException extends RuntimeException
{
    /**
     * Instantiates a new login exception.
     * 
     * @param message
     *        the message
     */
    public LoginException(final String message)
    {
        // Unchecked, so callers need not declare it; the message is kept as given.
        super(message);
    }
}
