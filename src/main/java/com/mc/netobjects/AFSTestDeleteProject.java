package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the AFS file service.
 */
public class AFSTestDeleteProject extends NetObject
{
	private int ProjectID;

	public AFSTestDeleteProject()
	{
	}

	public AFSTestDeleteProject(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSTestDeleteProject carried by the message, or null if it carries another one. */
	public static AFSTestDeleteProject factory(NetMessage message)
	{
		return decode(message, AFSTestDeleteProject.class);
	}

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }
}
