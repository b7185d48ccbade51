package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class WatchClear extends NetObject
{
	private boolean ClearAll;
	private WatchID[] WatchID = new WatchID[0];

	public WatchClear()
	{
	}

	public WatchClear(NetSession session)
	{
		super(session);
	}

	/** Returns the WatchClear carried by the message, or null if it carries another one. */
	public static WatchClear factory(NetMessage message)
	{
		return decode(message, WatchClear.class);
	}

	public boolean getClearAll() { return ClearAll; }
	public void setClearAll(boolean value) { ClearAll = value; }

	public WatchID[] getWatchID() { return WatchID; }
	public void setWatchID(WatchID[] value) { WatchID = value == null ? new WatchID[0] : value; }

	/** Appends a new WatchID to WatchID and returns it. */
	public WatchID growWatchID()
	{
		WatchID item = new WatchID();
		WatchID = append(WatchID, item);
		return item;
	}
}
