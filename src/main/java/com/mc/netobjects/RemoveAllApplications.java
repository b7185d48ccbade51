package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class RemoveAllApplications extends NetObject
{
	private String Dummy;

	public RemoveAllApplications()
	{
	}

	public RemoveAllApplications(NetSession session)
	{
		super(session);
	}

	/** Returns the RemoveAllApplications carried by the message, or null if it carries another one. */
	public static RemoveAllApplications factory(NetMessage message)
	{
		return decode(message, RemoveAllApplications.class);
	}

	public String getDummy() { return Dummy; }
	public void setDummy(String value) { Dummy = value; }
}
