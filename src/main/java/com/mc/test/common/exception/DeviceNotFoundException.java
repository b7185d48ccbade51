package com.mc.test.common.exception;

/**
 * The Class DeviceNotFoundException.
 */
public class DeviceNotFoundException extends RuntimeException
{
     /**
     * Instantiates a new device not found exception.
     * @param message the message
     */
    public DeviceNotFoundException(final String message)
    {
        // Unchecked, so callers need not declare it; the message is kept as given.
        super(message);
    }
    
}
