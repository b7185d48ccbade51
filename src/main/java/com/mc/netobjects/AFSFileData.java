/*
 * Holds one file's state as sent in several messages: its path, its bytes, its entry ID, its
 * version ID, a deleted flag and a version timestamp. Nothing links these fields, so a deleted
 * file may still carry data or a null path. The values come from the setters or from factory.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of AFSFileCheckinNotification, AFSFileCheckoutUpdate, AFSFileCreateNotification and AFSFileUncheckoutResponse.
 */
public class AFSFileData extends NetObject
{
	private String CurrentFilePath;
	/**
	 * The array is stored and returned by reference, so editing it after setFileData changes what
	 * this object holds.
	 */
	private byte[] FileData;
	private int FileEntryID;
	private int FileVersionID;
	private boolean IsFileDeleted;
	private long VersionTimestamp;

	public AFSFileData()
	{
	}

	public AFSFileData(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileData carried by the message, or null if it carries another one. */
	public static AFSFileData factory(NetMessage message)
	{
		return decode(message, AFSFileData.class);
	}

	public String getCurrentFilePath() { return CurrentFilePath; }
	public void setCurrentFilePath(String value) { CurrentFilePath = value; }

	public byte[] getFileData() { return FileData; }
	public void setFileData(byte[] value) { FileData = value; }

	public int getFileEntryID() { return FileEntryID; }
	public void setFileEntryID(int value) { FileEntryID = value; }

	public int getFileVersionID() { return FileVersionID; }
	public void setFileVersionID(int value) { FileVersionID = value; }

	public boolean getIsFileDeleted() { return IsFileDeleted; }
	public void setIsFileDeleted(boolean value) { IsFileDeleted = value; }

	public long getVersionTimestamp() { return VersionTimestamp; }
	public void setVersionTimestamp(long value) { VersionTimestamp = value; }
}
