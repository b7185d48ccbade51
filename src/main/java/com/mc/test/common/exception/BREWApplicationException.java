package com.mc.test.common.exception;

/**
 * The Class BREWApplicationException.
 */
public class BREWApplicationException extends RuntimeException
{
     /**
     * Instantiates a new bREW application exception.
     * @param message the message
     */
    public BREWApplicationException(final String message)
    {
        // Unchecked, so callers need not declare it; the message is kept as given.
        super(message);
    }
}
