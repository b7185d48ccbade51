package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of AFSProjectPublish and AFSProjectPublishNotification.
 */
public class DeviceMCDs extends NetObject
{
	private int MCD;

	public DeviceMCDs()
	{
	}

	public DeviceMCDs(NetSession session)
	{
		super(session);
	}

	/** Returns the DeviceMCDs carried by the message, or null if it carries another one. */
	public static DeviceMCDs factory(NetMessage message)
	{
		return decode(message, DeviceMCDs.class);
	}

	public int getMCD() { return MCD; }
	public void setMCD(int value) { MCD = value; }
}
