package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server.
 */
public class DeviceLoadRequest extends NetObject
{
	private int MCD;

	public DeviceLoadRequest()
	{
	}

	public DeviceLoadRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the DeviceLoadRequest carried by the message, or null if it carries another one. */
	public static DeviceLoadRequest factory(NetMessage message)
	{
		return decode(message, DeviceLoadRequest.class);
	}

	public int getMCD() { return MCD; }
	public void setMCD(int value) { MCD = value; }
}
