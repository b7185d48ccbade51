package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class GetSimStatus extends NetObject
{
	public GetSimStatus()
	{
	}

	public GetSimStatus(NetSession session)
	{
		super(session);
	}

	/** Returns the GetSimStatus carried by the message, or null if it carries another one. */
	public static GetSimStatus factory(NetMessage message)
	{
		return decode(message, GetSimStatus.class);
	}
}
