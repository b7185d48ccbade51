package com.mc.api.device;

import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.common.ensemble.DeviceIF;

/**
 * <p>Exception representing cause of failure of object.</p>
 * 
 * <p>See also {@link com.mc.api.device.exception.DeviceExecutionException}.</p>
 * 
 * @see com.mc.api.device.exception.DeviceExecutionException
 * 
 *
 */
public class ObjectException
	extends DeviceExecutionException
{
	/**
	 * A fixed value, since exceptions are Serializable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * <p>Basic constructor that passes arguments to superclass.</p>
	 * 
	 * @param device Device associated with exception
	 * @param errorMessage String message describing exception
	 */
	public ObjectException(DeviceIF device, String errorMessage)
	{
		super(device, errorMessage);
	}
	
	/**
	 * <p>Default implementation for throwCause method - does nothing unless 
	 * subclasses provide another implementation to establish exception handling.</p>
	 * 
	 * @throws InterruptedException if overridden by subclass
	 * @throws AsynchronousUserException if overridden by subclass
	 */
	public void throwCause()
		throws InterruptedException, AsynchronousUserException 
	{
		// Callers can invoke this unconditionally; on this class it never throws. Subclasses
		// override it to rethrow their specific cause.
		return; // Default do nothing
	}
}
