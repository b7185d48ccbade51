package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of AFSFileDataRequest.
 */
public class AFSFileRequest extends NetObject
{
	private int FileEntryID;
	private int FileVersionID;

	public AFSFileRequest()
	{
	}

	public AFSFileRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileRequest carried by the message, or null if it carries another one. */
	public static AFSFileRequest factory(NetMessage message)
	{
		return decode(message, AFSFileRequest.class);
	}

	public int getFileEntryID() { return FileEntryID; }
	public void setFileEntryID(int value) { FileEntryID = value; }

	public int getFileVersionID() { return FileVersionID; }
	public void setFileVersionID(int value) { FileVersionID = value; }
}
