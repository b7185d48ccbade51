package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class UserAvailableTimeResponse extends NetObject
{
	public UserAvailableTimeResponse()
	{
	}

	public UserAvailableTimeResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the UserAvailableTimeResponse carried by the message, or null if it carries another one. */
	public static UserAvailableTimeResponse factory(NetMessage message)
	{
		return decode(message, UserAvailableTimeResponse.class);
	}
}
