/*
 * Holds one file's state within project metadata: its path, its entry ID, its version ID, a
 * version timestamp, a deleted flag and two checkout fields. The class keeps no rules between
 * fields and only stores what the setters or factory put in. Until then the ints are zero, the
 * flags false and the path null.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of AFSProjectMetadata.
 */
public class AFSFileMetadata extends NetObject
{
	/**
	 * Stored as a plain int; this class gives zero no special meaning.
	 */
	private int CheckedOutOtherID;
	private String CurrentFilePath;
	private int FileEntryID;
	private int FileVersionID;
	/**
	 * Set on its own, separately from CheckedOutOtherID; nothing here keeps the two consistent.
	 */
	private boolean IsCheckedOutUser;
	private boolean IsFileDeleted;
	private long VersionTimestamp;

	public AFSFileMetadata()
	{
	}

	public AFSFileMetadata(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileMetadata carried by the message, or null if it carries another one. */
	public static AFSFileMetadata factory(NetMessage message)
	{
		return decode(message, AFSFileMetadata.class);
	}

	public int getCheckedOutOtherID() { return CheckedOutOtherID; }
	public void setCheckedOutOtherID(int value) { CheckedOutOtherID = value; }

	public String getCurrentFilePath() { return CurrentFilePath; }
	public void setCurrentFilePath(String value) { CurrentFilePath = value; }

	public int getFileEntryID() { return FileEntryID; }
	public void setFileEntryID(int value) { FileEntryID = value; }

	public int getFileVersionID() { return FileVersionID; }
	public void setFileVersionID(int value) { FileVersionID = value; }

	public boolean getIsCheckedOutUser() { return IsCheckedOutUser; }
	public void setIsCheckedOutUser(boolean value) { IsCheckedOutUser = value; }

	public boolean getIsFileDeleted() { return IsFileDeleted; }
	public void setIsFileDeleted(boolean value) { IsFileDeleted = value; }

	public long getVersionTimestamp() { return VersionTimestamp; }
	public void setVersionTimestamp(long value) { VersionTimestamp = value; }
}
