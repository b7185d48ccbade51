package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the AFS file service.
 */
public class AFSLoadReadWriteProject extends NetObject
{
	private int MuserID;
	private int ProjectID;

	public AFSLoadReadWriteProject()
	{
	}

	public AFSLoadReadWriteProject(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSLoadReadWriteProject carried by the message, or null if it carries another one. */
	public static AFSLoadReadWriteProject factory(NetMessage message)
	{
		return decode(message, AFSLoadReadWriteProject.class);
	}

	public int getMuserID() { return MuserID; }
	public void setMuserID(int value) { MuserID = value; }

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }
}
