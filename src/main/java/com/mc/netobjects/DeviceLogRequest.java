package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Turns the sending of the device's own log (DeviceLogLine pushes) on or off.
 */
public class DeviceLogRequest extends NetObject
{
	private boolean Enabled;

	public DeviceLogRequest()
	{
	}

	public DeviceLogRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the DeviceLogRequest carried by the message, or null if it carries another one. */
	public static DeviceLogRequest factory(NetMessage message)
	{
		return decode(message, DeviceLogRequest.class);
	}

	public boolean getEnabled() { return Enabled; }
	public void setEnabled(boolean value) { Enabled = value; }
}
