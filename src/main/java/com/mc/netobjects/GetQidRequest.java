package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server.
 */
public class GetQidRequest extends NetObject
{
	public GetQidRequest()
	{
	}

	public GetQidRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the GetQidRequest carried by the message, or null if it carries another one. */
	public static GetQidRequest factory(NetMessage message)
	{
		return decode(message, GetQidRequest.class);
	}
}
