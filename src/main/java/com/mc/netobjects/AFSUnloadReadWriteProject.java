package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the AFS file service.
 */
public class AFSUnloadReadWriteProject extends NetObject
{
	private int MuserID;
	private int ProjectID;

	public AFSUnloadReadWriteProject()
	{
	}

	public AFSUnloadReadWriteProject(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSUnloadReadWriteProject carried by the message, or null if it carries another one. */
	public static AFSUnloadReadWriteProject factory(NetMessage message)
	{
		return decode(message, AFSUnloadReadWriteProject.class);
	}

	public int getMuserID() { return MuserID; }
	public void setMuserID(int value) { MuserID = value; }

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }
}
