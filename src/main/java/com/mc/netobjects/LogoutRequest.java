package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server.
 */
public class LogoutRequest extends NetObject
{
	public LogoutRequest()
	{
	}

	public LogoutRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the LogoutRequest carried by the message, or null if it carries another one. */
	public static LogoutRequest factory(NetMessage message)
	{
		return decode(message, LogoutRequest.class);
	}
}
