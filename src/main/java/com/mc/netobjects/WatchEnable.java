package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class WatchEnable extends NetObject
{
	private boolean IsEnabled;
	private int UploadID;

	public WatchEnable()
	{
	}

	public WatchEnable(NetSession session)
	{
		super(session);
	}

	/** Returns the WatchEnable carried by the message, or null if it carries another one. */
	public static WatchEnable factory(NetMessage message)
	{
		return decode(message, WatchEnable.class);
	}

	public boolean getIsEnabled() { return IsEnabled; }
	public void setIsEnabled(boolean value) { IsEnabled = value; }

	public int getUploadID() { return UploadID; }
	public void setUploadID(int value) { UploadID = value; }
}
