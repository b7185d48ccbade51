package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request body of a REST call to the access server.
 */
public class ProvisionToAppSignRequest extends NetObject
{
	private String DeviceID;
	private int Platform;
	private String Profile;

	public ProvisionToAppSignRequest()
	{
	}

	public ProvisionToAppSignRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the ProvisionToAppSignRequest carried by the message, or null if it carries another one. */
	public static ProvisionToAppSignRequest factory(NetMessage message)
	{
		return decode(message, ProvisionToAppSignRequest.class);
	}

	public String getDeviceID() { return DeviceID; }
	public void setDeviceID(String value) { DeviceID = value; }

	public int getPlatform() { return Platform; }
	public void setPlatform(int value) { Platform = value; }

	public String getProfile() { return Profile; }
	public void setProfile(String value) { Profile = value; }
}
