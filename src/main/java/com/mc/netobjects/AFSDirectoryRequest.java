package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the AFS file service.
 */
public class AFSDirectoryRequest extends NetObject
{
	private boolean IsCreate;
	private boolean IsDelete;
	private int ProjectID;
	private AFSDirectoryInfo[] AFSDirectoryInfo = new AFSDirectoryInfo[0];

	public AFSDirectoryRequest()
	{
	}

	public AFSDirectoryRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSDirectoryRequest carried by the message, or null if it carries another one. */
	public static AFSDirectoryRequest factory(NetMessage message)
	{
		return decode(message, AFSDirectoryRequest.class);
	}

	public boolean getIsCreate() { return IsCreate; }
	public void setIsCreate(boolean value) { IsCreate = value; }

	public boolean getIsDelete() { return IsDelete; }
	public void setIsDelete(boolean value) { IsDelete = value; }

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }

	public AFSDirectoryInfo[] getAFSDirectoryInfo() { return AFSDirectoryInfo; }
	public void setAFSDirectoryInfo(AFSDirectoryInfo[] value) { AFSDirectoryInfo = value == null ? new AFSDirectoryInfo[0] : value; }

	/** Appends a new AFSDirectoryInfo to AFSDirectoryInfo and returns it. */
	public AFSDirectoryInfo growAFSDirectoryInfo()
	{
		AFSDirectoryInfo item = new AFSDirectoryInfo();
		AFSDirectoryInfo = append(AFSDirectoryInfo, item);
		return item;
	}
}
