package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class ServerWaitReset extends NetObject
{
	public ServerWaitReset()
	{
	}

	public ServerWaitReset(NetSession session)
	{
		super(session);
	}

	/** Returns the ServerWaitReset carried by the message, or null if it carries another one. */
	public static ServerWaitReset factory(NetMessage message)
	{
		return decode(message, ServerWaitReset.class);
	}
}
