package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server.
 */
public class SendDeviceUpdate extends NetObject
{
	public SendDeviceUpdate()
	{
	}

	public SendDeviceUpdate(NetSession session)
	{
		super(session);
	}

	/** Returns the SendDeviceUpdate carried by the message, or null if it carries another one. */
	public static SendDeviceUpdate factory(NetMessage message)
	{
		return decode(message, SendDeviceUpdate.class);
	}
}
