package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class SelectWebLink extends NetObject
{
	private String LinkName;

	public SelectWebLink()
	{
	}

	public SelectWebLink(NetSession session)
	{
		super(session);
	}

	/** Returns the SelectWebLink carried by the message, or null if it carries another one. */
	public static SelectWebLink factory(NetMessage message)
	{
		return decode(message, SelectWebLink.class);
	}

	public String getLinkName() { return LinkName; }
	public void setLinkName(String value) { LinkName = value; }
}
