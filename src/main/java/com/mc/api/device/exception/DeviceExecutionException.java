/*
 * Base for device errors that either wrap a causing exception together with a Device or carry a
 * readable message together with a DeviceIF. Only one of the two device fields is set, and
 * getMessage appends whichever one is present.
 */
package com.mc.api.device.exception;

import com.mc.api.device.Device;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.common.ensemble.DeviceIF;

public abstract class DeviceExecutionException extends Exception
{
	private static final long serialVersionUID = 6236427025543243163L;

	private final Device device;
	private final DeviceIF deviceIF;
	
	protected DeviceExecutionException(Device device, Exception cause)
	{
		super(cause);
		this.device = device;
		this.deviceIF = null;
	}

	protected DeviceExecutionException(DeviceIF dev, String humanReadableErrorMessage)
	{
		super(humanReadableErrorMessage);
		this.device = null;
		this.deviceIF = dev;
	}

	/**
	 * Throws the original cause exception of this object.
	 */
    public abstract void throwCause() throws InterruptedException, AsynchronousUserException;

	@Override
	public String getMessage()
	{
	    // For the wrapping constructor the base message is the cause's toString().
	    if (device != null)
	    {
	        return super.getMessage() + " on device " + device;
	    }
	    else
	    {
	        return super.getMessage() + " on device " + deviceIF;
	    }
	}
}
