package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of LockDeviceResponse.
 */
public class DeviceUpdate extends NetObject
{
	private boolean IsOnline;

	public DeviceUpdate()
	{
	}

	public DeviceUpdate(NetSession session)
	{
		super(session);
	}

	/** Returns the DeviceUpdate carried by the message, or null if it carries another one. */
	public static DeviceUpdate factory(NetMessage message)
	{
		return decode(message, DeviceUpdate.class);
	}

	public boolean getIsOnline() { return IsOnline; }
	public void setIsOnline(boolean value) { IsOnline = value; }
}
