package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server: after a successful login, follows the ObjectData pushes of the user's
 * data.
 */
public class InitialDataComplete extends NetObject
{
	public InitialDataComplete()
	{
	}

	public InitialDataComplete(NetSession session)
	{
		super(session);
	}

	/** Returns the InitialDataComplete carried by the message, or null if it carries another one. */
	public static InitialDataComplete factory(NetMessage message)
	{
		return decode(message, InitialDataComplete.class);
	}
}
