/*
 * Checked exception that carries only the caller's message text.
 */
package com.mc.api.device.exception;

public class NoSuchDeviceException extends Exception
{
	private static final long serialVersionUID = 5989061510741067612L;

	public NoSuchDeviceException(String message)
	{
		super(message);
	}
}
