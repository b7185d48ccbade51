package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Asks the ensemble server for the device's status, answered by a DeviceStatus.
 */
public class DeviceStatusRequest extends NetObject
{
	public DeviceStatusRequest()
	{
	}

	public DeviceStatusRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the DeviceStatusRequest carried by the message, or null if it carries another one. */
	public static DeviceStatusRequest factory(NetMessage message)
	{
		return decode(message, DeviceStatusRequest.class);
	}
}
