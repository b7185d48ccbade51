/*
 * Describes one file that a create response reports: its path, its entry ID, its version ID and a
 * version timestamp. All four are plain values with no checks, set directly or filled when factory
 * decodes a message; until then the path is null and the numbers are zero.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of AFSFileCreateResponse.
 */
public class AFSFileCreated extends NetObject
{
	private String CurrentFilePath;
	private int FileEntryID;
	private int FileVersionID;
	/**
	 * Kept as a raw long; no unit or conversion is applied in this class.
	 */
	private long VersionTimestamp;

	public AFSFileCreated()
	{
	}

	public AFSFileCreated(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileCreated carried by the message, or null if it carries another one. */
	public static AFSFileCreated factory(NetMessage message)
	{
		return decode(message, AFSFileCreated.class);
	}

	public String getCurrentFilePath() { return CurrentFilePath; }
	public void setCurrentFilePath(String value) { CurrentFilePath = value; }

	public int getFileEntryID() { return FileEntryID; }
	public void setFileEntryID(int value) { FileEntryID = value; }

	public int getFileVersionID() { return FileVersionID; }
	public void setFileVersionID(int value) { FileVersionID = value; }

	public long getVersionTimestamp() { return VersionTimestamp; }
	public void setVersionTimestamp(long value) { VersionTimestamp = value; }
}
