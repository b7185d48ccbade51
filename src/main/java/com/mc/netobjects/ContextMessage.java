package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class ContextMessage extends NetObject
{
	private String contextMessage;

	public ContextMessage()
	{
	}

	public ContextMessage(NetSession session)
	{
		super(session);
	}

	/** Returns the ContextMessage carried by the message, or null if it carries another one. */
	public static ContextMessage factory(NetMessage message)
	{
		return decode(message, ContextMessage.class);
	}

	public String getcontextMessage() { return contextMessage; }
	public void setcontextMessage(String value) { contextMessage = value; }
}
