package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class SimCardResponse extends NetObject
{
	private boolean IsConnected;

	public SimCardResponse()
	{
	}

	public SimCardResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the SimCardResponse carried by the message, or null if it carries another one. */
	public static SimCardResponse factory(NetMessage message)
	{
		return decode(message, SimCardResponse.class);
	}

	public boolean getIsConnected() { return IsConnected; }
	public void setIsConnected(boolean value) { IsConnected = value; }
}
