/*
 * Describes one version of a file for a history response: the checkin comment, the date, the user,
 * the file path, the version ID and a deleted flag. Every field is stored as set, with no checks.
 * The strings stay null and the number zero until they are filled by the setters or by factory.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of AFSFileHistoryResponse.
 */
public class AFSFileHistory extends NetObject
{
	private String CheckinComment;
	/**
	 * Kept as text exactly as set; this class does no date parsing or format check.
	 */
	private String CheckinFileDate;
	private String CheckinUser;
	private String FilePath;
	private int FileVersionID;
	private boolean IsFileDeleted;

	public AFSFileHistory()
	{
	}

	public AFSFileHistory(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileHistory carried by the message, or null if it carries another one. */
	public static AFSFileHistory factory(NetMessage message)
	{
		return decode(message, AFSFileHistory.class);
	}

	public String getCheckinComment() { return CheckinComment; }
	public void setCheckinComment(String value) { CheckinComment = value; }

	public String getCheckinFileDate() { return CheckinFileDate; }
	public void setCheckinFileDate(String value) { CheckinFileDate = value; }

	public String getCheckinUser() { return CheckinUser; }
	public void setCheckinUser(String value) { CheckinUser = value; }

	public String getFilePath() { return FilePath; }
	public void setFilePath(String value) { FilePath = value; }

	public int getFileVersionID() { return FileVersionID; }
	public void setFileVersionID(int value) { FileVersionID = value; }

	public boolean getIsFileDeleted() { return IsFileDeleted; }
	public void setIsFileDeleted(boolean value) { IsFileDeleted = value; }
}
