package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class UploadBrewApplicationUsingDataCable extends NetObject
{
	private int ApplicationID;
	private String ApplicationName;
	private String CommPort;

	public UploadBrewApplicationUsingDataCable()
	{
	}

	public UploadBrewApplicationUsingDataCable(NetSession session)
	{
		super(session);
	}

	/** Returns the UploadBrewApplicationUsingDataCable carried by the message, or null if it carries another one. */
	public static UploadBrewApplicationUsingDataCable factory(NetMessage message)
	{
		return decode(message, UploadBrewApplicationUsingDataCable.class);
	}

	public int getApplicationID() { return ApplicationID; }
	public void setApplicationID(int value) { ApplicationID = value; }

	public String getApplicationName() { return ApplicationName; }
	public void setApplicationName(String value) { ApplicationName = value; }

	public String getCommPort() { return CommPort; }
	public void setCommPort(String value) { CommPort = value; }
}
