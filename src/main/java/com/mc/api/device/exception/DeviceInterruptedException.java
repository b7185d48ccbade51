/*
 * Wraps an InterruptedException from device work; throwCause rethrows the original so callers can
 * handle the interruption directly.
 */
package com.mc.api.device.exception;

import com.mc.api.device.Device;

public class DeviceInterruptedException extends DeviceExecutionException
{
	private static final long serialVersionUID = 8546751536103960848L;

	public DeviceInterruptedException(Device device, InterruptedException cause)
	{
		super(device, cause);
	}

	/**
	 * Throws the original cause exception of this object.
	 */
	@Override
	public void throwCause() throws InterruptedException
	{
		throw (InterruptedException) getCause();
	}
}
