package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server.
 */
public class ApplicationInfoRequest extends NetObject
{
	private int ApplicationID;

	public ApplicationInfoRequest()
	{
	}

	public ApplicationInfoRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the ApplicationInfoRequest carried by the message, or null if it carries another one. */
	public static ApplicationInfoRequest factory(NetMessage message)
	{
		return decode(message, ApplicationInfoRequest.class);
	}

	public int getApplicationID() { return ApplicationID; }
	public void setApplicationID(int value) { ApplicationID = value; }
}
