package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of ApplicationListRespond and ApplicationRemoveRequest.
 */
public class ApplicationIdentifier extends NetObject
{
	private String id;

	public ApplicationIdentifier()
	{
	}

	public ApplicationIdentifier(NetSession session)
	{
		super(session);
	}

	/** Returns the ApplicationIdentifier carried by the message, or null if it carries another one. */
	public static ApplicationIdentifier factory(NetMessage message)
	{
		return decode(message, ApplicationIdentifier.class);
	}

	public String getid() { return id; }
	public void setid(String value) { id = value; }
}
