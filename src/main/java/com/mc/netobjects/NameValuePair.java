package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of ScheduleTrigger.
 */
public class NameValuePair extends NetObject
{
	private String Name;
	private String Value;

	public NameValuePair()
	{
	}

	public NameValuePair(NetSession session)
	{
		super(session);
	}

	/** Returns the NameValuePair carried by the message, or null if it carries another one. */
	public static NameValuePair factory(NetMessage message)
	{
		return decode(message, NameValuePair.class);
	}

	public String getName() { return Name; }
	public void setName(String value) { Name = value; }

	public String getValue() { return Value; }
	public void setValue(String value) { Value = value; }
}
