package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class ResetDeviceRequest extends NetObject
{
	private boolean ResponseNeeded;

	public ResetDeviceRequest()
	{
	}

	public ResetDeviceRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the ResetDeviceRequest carried by the message, or null if it carries another one. */
	public static ResetDeviceRequest factory(NetMessage message)
	{
		return decode(message, ResetDeviceRequest.class);
	}

	public boolean getResponseNeeded() { return ResponseNeeded; }
	public void setResponseNeeded(boolean value) { ResponseNeeded = value; }
}
