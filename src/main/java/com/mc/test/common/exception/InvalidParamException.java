package com.mc.test.common.exception;

/**
 * The Class InvalidParamException.
 */
public class InvalidParamException extends RuntimeException
{
     /**
     * Instantiates a new invalid param exception.
     * @param message the message
     */
    public InvalidParamException(final String message)
    {
        // Unchecked, so callers need not declare it; the message is kept as given.
        super(message);
    }
}
