package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the AFS file service.
 */
public class AFSFileHistoryRequest extends NetObject
{
	private int FileEntryID;
	private int ProjectID;

	public AFSFileHistoryRequest()
	{
	}

	public AFSFileHistoryRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileHistoryRequest carried by the message, or null if it carries another one. */
	public static AFSFileHistoryRequest factory(NetMessage message)
	{
		return decode(message, AFSFileHistoryRequest.class);
	}

	public int getFileEntryID() { return FileEntryID; }
	public void setFileEntryID(int value) { FileEntryID = value; }

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }
}
