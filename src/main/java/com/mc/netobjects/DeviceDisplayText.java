package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Text shown over the device's screen image (the step being run); empty to clear it.
 */
public class DeviceDisplayText extends NetObject
{
	private String Text;

	public DeviceDisplayText()
	{
	}

	public DeviceDisplayText(NetSession session)
	{
		super(session);
	}

	/** Returns the DeviceDisplayText carried by the message, or null if it carries another one. */
	public static DeviceDisplayText factory(NetMessage message)
	{
		return decode(message, DeviceDisplayText.class);
	}

	public String getText() { return Text; }
	public void setText(String value) { Text = value; }
}
