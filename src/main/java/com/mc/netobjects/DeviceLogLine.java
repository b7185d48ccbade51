package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * A part of the device's own log, pushed while logging is on.
 */
public class DeviceLogLine extends NetObject
{
	private String Text;

	public DeviceLogLine()
	{
	}

	public DeviceLogLine(NetSession session)
	{
		super(session);
	}

	/** Returns the DeviceLogLine carried by the message, or null if it carries another one. */
	public static DeviceLogLine factory(NetMessage message)
	{
		return decode(message, DeviceLogLine.class);
	}

	public String getText() { return Text; }
	public void setText(String value) { Text = value; }
}
