package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class ApplicationListRequest extends NetObject
{
	private int deviceID;

	public ApplicationListRequest()
	{
	}

	public ApplicationListRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the ApplicationListRequest carried by the message, or null if it carries another one. */
	public static ApplicationListRequest factory(NetMessage message)
	{
		return decode(message, ApplicationListRequest.class);
	}

	public int getdeviceID() { return deviceID; }
	public void setdeviceID(int value) { deviceID = value; }
}
