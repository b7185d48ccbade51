package com.mc.api.device.exception;

import com.mc.api.device.Device;

/**
 * Base class of the unchecked errors about the use of a device, such as using a device that is not
 * locked or that another script holds.
 */
public class DeviceRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final Device device;

	protected DeviceRuntimeException(Device device, String message)
	{
		super(message);
		this.device = device;
	}

	/**
	 * @return the device concerned
	 */
	public Device getDevice()
	{
		return device;
	}
}
