package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of GenericDeviceCommandResponse.
 */
public class GenericDeviceCommandStr extends NetObject
{
	private String Str;

	public GenericDeviceCommandStr()
	{
	}

	public GenericDeviceCommandStr(NetSession session)
	{
		super(session);
	}

	/** Returns the GenericDeviceCommandStr carried by the message, or null if it carries another one. */
	public static GenericDeviceCommandStr factory(NetMessage message)
	{
		return decode(message, GenericDeviceCommandStr.class);
	}

	public String getStr() { return Str; }
	public void setStr(String value) { Str = value; }
}
