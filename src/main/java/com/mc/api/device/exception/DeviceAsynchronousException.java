/*
 * Wraps an AsynchronousUserException raised while working on a device so it can travel as a
 * DeviceExecutionException.
 */
package com.mc.api.device.exception;

import com.mc.api.device.Device;
import com.mc.api.script.exception.AsynchronousUserException;

public class DeviceAsynchronousException extends DeviceExecutionException
{
    private static final long serialVersionUID = 8546751536103960848L;

    public DeviceAsynchronousException(Device device, AsynchronousUserException cause)
    {
        super(device, cause);
    }

    /**
     * Throws the original cause exception of this object.
     */
    @Override
    public void throwCause() throws AsynchronousUserException
    {
        // The cast holds because the only constructor stores an AsynchronousUserException as the
        // cause.
        throw (AsynchronousUserException) getCause();
    }
}
