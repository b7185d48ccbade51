package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the AFS file service.
 */
public class AFSFileHistoryDataRequest extends NetObject
{
	private int FileEntryID;
	private int FileVersionID;
	private int ProjectID;

	public AFSFileHistoryDataRequest()
	{
	}

	public AFSFileHistoryDataRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileHistoryDataRequest carried by the message, or null if it carries another one. */
	public static AFSFileHistoryDataRequest factory(NetMessage message)
	{
		return decode(message, AFSFileHistoryDataRequest.class);
	}

	public int getFileEntryID() { return FileEntryID; }
	public void setFileEntryID(int value) { FileEntryID = value; }

	public int getFileVersionID() { return FileVersionID; }
	public void setFileVersionID(int value) { FileVersionID = value; }

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }
}
