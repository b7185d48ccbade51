package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class ServerWaitTime extends NetObject
{
	private int WaitTime;

	public ServerWaitTime()
	{
	}

	public ServerWaitTime(NetSession session)
	{
		super(session);
	}

	/** Returns the ServerWaitTime carried by the message, or null if it carries another one. */
	public static ServerWaitTime factory(NetMessage message)
	{
		return decode(message, ServerWaitTime.class);
	}

	public int getWaitTime() { return WaitTime; }
	public void setWaitTime(int value) { WaitTime = value; }
}
