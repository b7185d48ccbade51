package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class ApplicationInfoResponse extends NetObject
{
	private ApplicationDescriptor ApplicationDescriptor = new ApplicationDescriptor();

	public ApplicationInfoResponse()
	{
	}

	public ApplicationInfoResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the ApplicationInfoResponse carried by the message, or null if it carries another one. */
	public static ApplicationInfoResponse factory(NetMessage message)
	{
		return decode(message, ApplicationInfoResponse.class);
	}

	public ApplicationDescriptor getApplicationDescriptor() { return ApplicationDescriptor; }
	public void setApplicationDescriptor(ApplicationDescriptor value) { ApplicationDescriptor = value; }
}
