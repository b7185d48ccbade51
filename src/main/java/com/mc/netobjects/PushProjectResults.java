package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server.
 */
public class PushProjectResults extends NetObject
{
	private int ProjectId;
	private String TestResultId;

	public PushProjectResults()
	{
	}

	public PushProjectResults(NetSession session)
	{
		super(session);
	}

	/** Returns the PushProjectResults carried by the message, or null if it carries another one. */
	public static PushProjectResults factory(NetMessage message)
	{
		return decode(message, PushProjectResults.class);
	}

	public int getProjectId() { return ProjectId; }
	public void setProjectId(int value) { ProjectId = value; }

	public String getTestResultId() { return TestResultId; }
	public void setTestResultId(String value) { TestResultId = value; }
}
