/*
 * Carries four int IDs in a request to the access server: the same set as
 * UserAvailableTimeRequest, plus DeviceID.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server.
 */
public class UserLockValidRequest extends NetObject
{
	/**
	 * Each ID starts at 0 until it is set, and the setters accept any int, so a zero or negative
	 * ID is passed on unchanged.
	 */
	private int CustomerID;
	private int DeviceID;
	private int PackageInstanceID;
	private int UserID;

	public UserLockValidRequest()
	{
	}

	public UserLockValidRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the UserLockValidRequest carried by the message, or null if it carries another one. */
	public static UserLockValidRequest factory(NetMessage message)
	{
		return decode(message, UserLockValidRequest.class);
	}

	public int getCustomerID() { return CustomerID; }
	public void setCustomerID(int value) { CustomerID = value; }

	public int getDeviceID() { return DeviceID; }
	public void setDeviceID(int value) { DeviceID = value; }

	public int getPackageInstanceID() { return PackageInstanceID; }
	public void setPackageInstanceID(int value) { PackageInstanceID = value; }

	public int getUserID() { return UserID; }
	public void setUserID(int value) { UserID = value; }
}
