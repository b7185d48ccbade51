package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of StartTrace.
 */
public class ProcessList extends NetObject
{
	private String ProcessName;

	public ProcessList()
	{
	}

	public ProcessList(NetSession session)
	{
		super(session);
	}

	/** Returns the ProcessList carried by the message, or null if it carries another one. */
	public static ProcessList factory(NetMessage message)
	{
		return decode(message, ProcessList.class);
	}

	public String getProcessName() { return ProcessName; }
	public void setProcessName(String value) { ProcessName = value; }
}
