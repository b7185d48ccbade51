package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class VMonitorStop extends NetObject
{
	public VMonitorStop()
	{
	}

	public VMonitorStop(NetSession session)
	{
		super(session);
	}

	/** Returns the VMonitorStop carried by the message, or null if it carries another one. */
	public static VMonitorStop factory(NetMessage message)
	{
		return decode(message, VMonitorStop.class);
	}
}
