package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of WatchClear.
 */
public class WatchID extends NetObject
{
	private int WatchID;

	public WatchID()
	{
	}

	public WatchID(NetSession session)
	{
		super(session);
	}

	/** Returns the WatchID carried by the message, or null if it carries another one. */
	public static WatchID factory(NetMessage message)
	{
		return decode(message, WatchID.class);
	}

	public int getWatchID() { return WatchID; }
	public void setWatchID(int value) { WatchID = value; }
}
