package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Tells the ensemble server that the device is in use (restarts its idle time).
 */
public class DeviceActivity extends NetObject
{
	public DeviceActivity()
	{
	}

	public DeviceActivity(NetSession session)
	{
		super(session);
	}

	/** Returns the DeviceActivity carried by the message, or null if it carries another one. */
	public static DeviceActivity factory(NetMessage message)
	{
		return decode(message, DeviceActivity.class);
	}
}
