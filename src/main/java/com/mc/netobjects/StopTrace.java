package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class StopTrace extends NetObject
{
	public StopTrace()
	{
	}

	public StopTrace(NetSession session)
	{
		super(session);
	}

	/** Returns the StopTrace carried by the message, or null if it carries another one. */
	public static StopTrace factory(NetMessage message)
	{
		return decode(message, StopTrace.class);
	}
}
