package com.mc.test.common.exception;

/**
 * 
 *  The Class InvalidImageListenerException.
 */
public class InvalidImageListenerException extends RuntimeException
{
     /**
     * Instantiates a new invalid image listener exception.
     * @param message the message
     */
    public InvalidImageListenerException(String message)
    {
        // Unchecked, so callers need not declare it; the message is kept as given.
        super(message);
    }
}
