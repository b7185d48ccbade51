package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class TestScriptLoginConflict extends NetObject
{
	private String Hostname;

	public TestScriptLoginConflict()
	{
	}

	public TestScriptLoginConflict(NetSession session)
	{
		super(session);
	}

	/** Returns the TestScriptLoginConflict carried by the message, or null if it carries another one. */
	public static TestScriptLoginConflict factory(NetMessage message)
	{
		return decode(message, TestScriptLoginConflict.class);
	}

	public String getHostname() { return Hostname; }
	public void setHostname(String value) { Hostname = value; }
}
