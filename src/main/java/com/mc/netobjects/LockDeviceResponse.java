/*
 * Carries the outcome of a device lock as two flags, Success and LicenseStatus, plus a nested
 * DeviceUpdate.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class LockDeviceResponse extends NetObject
{
	/**
	 * Starts as a fresh DeviceUpdate, so getDeviceUpdate returns non-null until a caller sets
	 * null; both flags start false, so an unfilled response has Success false.
	 */
	private DeviceUpdate DeviceUpdate = new DeviceUpdate();
	private boolean LicenseStatus;
	private boolean Success;

	public LockDeviceResponse()
	{
	}

	public LockDeviceResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the LockDeviceResponse carried by the message, or null if it carries another one. */
	public static LockDeviceResponse factory(NetMessage message)
	{
		return decode(message, LockDeviceResponse.class);
	}

	public DeviceUpdate getDeviceUpdate() { return DeviceUpdate; }
	public void setDeviceUpdate(DeviceUpdate value) { DeviceUpdate = value; }

	public boolean getLicenseStatus() { return LicenseStatus; }
	public void setLicenseStatus(boolean value) { LicenseStatus = value; }

	public boolean getSuccess() { return Success; }
	public void setSuccess(boolean value) { Success = value; }
}
