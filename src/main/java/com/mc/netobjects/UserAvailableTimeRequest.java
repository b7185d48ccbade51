package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server.
 */
public class UserAvailableTimeRequest extends NetObject
{
	private int CustomerID;
	private int PackageInstanceID;
	private int UserID;

	public UserAvailableTimeRequest()
	{
	}

	public UserAvailableTimeRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the UserAvailableTimeRequest carried by the message, or null if it carries another one. */
	public static UserAvailableTimeRequest factory(NetMessage message)
	{
		return decode(message, UserAvailableTimeRequest.class);
	}

	public int getCustomerID() { return CustomerID; }
	public void setCustomerID(int value) { CustomerID = value; }

	public int getPackageInstanceID() { return PackageInstanceID; }
	public void setPackageInstanceID(int value) { PackageInstanceID = value; }

	public int getUserID() { return UserID; }
	public void setUserID(int value) { UserID = value; }
}
