package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of AFSDirectoryNotification and AFSDirectoryRequest.
 */
public class AFSDirectoryInfo extends NetObject
{
	private String CurrentDirPath;
	private int FileEntryID;

	public AFSDirectoryInfo()
	{
	}

	public AFSDirectoryInfo(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSDirectoryInfo carried by the message, or null if it carries another one. */
	public static AFSDirectoryInfo factory(NetMessage message)
	{
		return decode(message, AFSDirectoryInfo.class);
	}

	public String getCurrentDirPath() { return CurrentDirPath; }
	public void setCurrentDirPath(String value) { CurrentDirPath = value; }

	public int getFileEntryID() { return FileEntryID; }
	public void setFileEntryID(int value) { FileEntryID = value; }
}
