package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class DeviceDataComplete extends NetObject
{
	public DeviceDataComplete()
	{
	}

	public DeviceDataComplete(NetSession session)
	{
		super(session);
	}

	/** Returns the DeviceDataComplete carried by the message, or null if it carries another one. */
	public static DeviceDataComplete factory(NetMessage message)
	{
		return decode(message, DeviceDataComplete.class);
	}
}
