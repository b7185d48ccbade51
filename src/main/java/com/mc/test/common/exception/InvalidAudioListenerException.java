package com.mc.test.common.exception;

/**
 * The Class InvalidAudioListenerException.
 */
public class InvalidAudioListenerException extends RuntimeException
{
     /**
     * Instantiates a new invalid audio listener exception.
     * @param message the message
     */
    public InvalidAudioListenerException(String message)
    {
        // Unchecked, so callers need not declare it; the message is kept as given.
        super(message);
    }
}
