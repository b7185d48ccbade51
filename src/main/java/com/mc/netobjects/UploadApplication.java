package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class UploadApplication extends NetObject
{
	private int ApplicationID;

	public UploadApplication()
	{
	}

	public UploadApplication(NetSession session)
	{
		super(session);
	}

	/** Returns the UploadApplication carried by the message, or null if it carries another one. */
	public static UploadApplication factory(NetMessage message)
	{
		return decode(message, UploadApplication.class);
	}

	public int getApplicationID() { return ApplicationID; }
	public void setApplicationID(int value) { ApplicationID = value; }
}
