package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class SelectLinkResponse extends NetObject
{
	private boolean FoundLink;

	public SelectLinkResponse()
	{
	}

	public SelectLinkResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the SelectLinkResponse carried by the message, or null if it carries another one. */
	public static SelectLinkResponse factory(NetMessage message)
	{
		return decode(message, SelectLinkResponse.class);
	}

	public boolean getFoundLink() { return FoundLink; }
	public void setFoundLink(boolean value) { FoundLink = value; }
}
