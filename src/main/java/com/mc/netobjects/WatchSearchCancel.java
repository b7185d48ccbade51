package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class WatchSearchCancel extends NetObject
{
	private int RequestCorrelationID;

	public WatchSearchCancel()
	{
	}

	public WatchSearchCancel(NetSession session)
	{
		super(session);
	}

	/** Returns the WatchSearchCancel carried by the message, or null if it carries another one. */
	public static WatchSearchCancel factory(NetMessage message)
	{
		return decode(message, WatchSearchCancel.class);
	}

	public int getRequestCorrelationID() { return RequestCorrelationID; }
	public void setRequestCorrelationID(int value) { RequestCorrelationID = value; }
}
