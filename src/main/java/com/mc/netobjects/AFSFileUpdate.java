package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of AFSFileUpdateResponse.
 */
public class AFSFileUpdate extends NetObject
{
	private int FileEntryID;

	public AFSFileUpdate()
	{
	}

	public AFSFileUpdate(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileUpdate carried by the message, or null if it carries another one. */
	public static AFSFileUpdate factory(NetMessage message)
	{
		return decode(message, AFSFileUpdate.class);
	}

	public int getFileEntryID() { return FileEntryID; }
	public void setFileEntryID(int value) { FileEntryID = value; }
}
