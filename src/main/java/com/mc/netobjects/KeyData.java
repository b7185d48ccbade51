package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of PressKeys.
 */
public class KeyData extends NetObject
{
	private int DelayTime;
	private int HoldTime;
	private String VKeyCode;

	public KeyData()
	{
	}

	public KeyData(NetSession session)
	{
		super(session);
	}

	/** Returns the KeyData carried by the message, or null if it carries another one. */
	public static KeyData factory(NetMessage message)
	{
		return decode(message, KeyData.class);
	}

	public int getDelayTime() { return DelayTime; }
	public void setDelayTime(int value) { DelayTime = value; }

	public int getHoldTime() { return HoldTime; }
	public void setHoldTime(int value) { HoldTime = value; }

	public String getVKeyCode() { return VKeyCode; }
	public void setVKeyCode(String value) { VKeyCode = value; }
}
