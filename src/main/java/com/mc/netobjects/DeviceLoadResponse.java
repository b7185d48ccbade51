/*
 * Holds a server reply with two int IDs and a success flag, each behind a getter and setter, and
 * factory rebuilds it from a received NetMessage.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class DeviceLoadResponse extends NetObject
{
	private int CustomerPackageInstanceID;
	private int DeviceID;
	private boolean Success;

	/**
	 * With this constructor both IDs start at 0 and Success at false, so a reply never filled in
	 * reads as failed.
	 */
	public DeviceLoadResponse()
	{
	}

	public DeviceLoadResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the DeviceLoadResponse carried by the message, or null if it carries another one. */
	public static DeviceLoadResponse factory(NetMessage message)
	{
		return decode(message, DeviceLoadResponse.class);
	}

	public int getCustomerPackageInstanceID() { return CustomerPackageInstanceID; }
	public void setCustomerPackageInstanceID(int value) { CustomerPackageInstanceID = value; }

	public int getDeviceID() { return DeviceID; }
	public void setDeviceID(int value) { DeviceID = value; }

	public boolean getSuccess() { return Success; }
	public void setSuccess(boolean value) { Success = value; }
}
