package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class ApplicationListRespond extends NetObject
{
	private ApplicationIdentifier[] ApplicationIdentifier = new ApplicationIdentifier[0];
	private boolean Success;

	public ApplicationListRespond()
	{
	}

	public ApplicationListRespond(NetSession session)
	{
		super(session);
	}

	/** Returns the ApplicationListRespond carried by the message, or null if it carries another one. */
	public static ApplicationListRespond factory(NetMessage message)
	{
		return decode(message, ApplicationListRespond.class);
	}

	public ApplicationIdentifier[] getApplicationIdentifier() { return ApplicationIdentifier; }
	public void setApplicationIdentifier(ApplicationIdentifier[] value) { ApplicationIdentifier = value == null ? new ApplicationIdentifier[0] : value; }

	/** Appends a new ApplicationIdentifier to ApplicationIdentifier and returns it. */
	public ApplicationIdentifier growApplicationIdentifier()
	{
		ApplicationIdentifier item = new ApplicationIdentifier();
		ApplicationIdentifier = append(ApplicationIdentifier, item);
		return item;
	}

	public boolean getSuccess() { return Success; }
	public void setSuccess(boolean value) { Success = value; }
}
