package com.mc.test.common.exception;

/**
 * The Class VideoIsStoppedException.
 */
public class VideoIsStoppedException extends RuntimeException
{
    /**
     * Instantiates a new video is stopped exception.
     * 
     * @param message
     *        the message
     */
    public VideoIsStoppedException(String message)
    {
        // Unchecked, so callers need not declare it; the message is kept as given.
        super(message);
    }
}
