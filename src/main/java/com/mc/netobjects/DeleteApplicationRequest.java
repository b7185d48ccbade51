package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server.
 */
public class DeleteApplicationRequest extends NetObject
{
	private int ApplicationID;

	public DeleteApplicationRequest()
	{
	}

	public DeleteApplicationRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the DeleteApplicationRequest carried by the message, or null if it carries another one. */
	public static DeleteApplicationRequest factory(NetMessage message)
	{
		return decode(message, DeleteApplicationRequest.class);
	}

	public int getApplicationID() { return ApplicationID; }
	public void setApplicationID(int value) { ApplicationID = value; }
}
