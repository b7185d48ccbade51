package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class WatchDisableAll extends NetObject
{
	public WatchDisableAll()
	{
	}

	public WatchDisableAll(NetSession session)
	{
		super(session);
	}

	/** Returns the WatchDisableAll carried by the message, or null if it carries another one. */
	public static WatchDisableAll factory(NetMessage message)
	{
		return decode(message, WatchDisableAll.class);
	}
}
