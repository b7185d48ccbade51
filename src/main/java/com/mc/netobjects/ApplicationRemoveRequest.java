package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class ApplicationRemoveRequest extends NetObject
{
	private ApplicationIdentifier[] ApplicationIdentifier = new ApplicationIdentifier[0];

	public ApplicationRemoveRequest()
	{
	}

	public ApplicationRemoveRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the ApplicationRemoveRequest carried by the message, or null if it carries another one. */
	public static ApplicationRemoveRequest factory(NetMessage message)
	{
		return decode(message, ApplicationRemoveRequest.class);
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
}
