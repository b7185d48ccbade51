package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the AFS file service.
 */
public class AFSSyncProjectRequest extends NetObject
{
	private int ProjectID;

	public AFSSyncProjectRequest()
	{
	}

	public AFSSyncProjectRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSSyncProjectRequest carried by the message, or null if it carries another one. */
	public static AFSSyncProjectRequest factory(NetMessage message)
	{
		return decode(message, AFSSyncProjectRequest.class);
	}

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }
}
