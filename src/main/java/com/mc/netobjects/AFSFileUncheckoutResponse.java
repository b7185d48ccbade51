package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class AFSFileUncheckoutResponse extends NetObject
{
	private AFSFileData[] AFSFileData = new AFSFileData[0];
	private boolean IsUncheckoutGranted;
	private String UncheckoutFailureReason;

	public AFSFileUncheckoutResponse()
	{
	}

	public AFSFileUncheckoutResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileUncheckoutResponse carried by the message, or null if it carries another one. */
	public static AFSFileUncheckoutResponse factory(NetMessage message)
	{
		return decode(message, AFSFileUncheckoutResponse.class);
	}

	public AFSFileData[] getAFSFileData() { return AFSFileData; }
	public void setAFSFileData(AFSFileData[] value) { AFSFileData = value == null ? new AFSFileData[0] : value; }

	/** Appends a new AFSFileData to AFSFileData and returns it. */
	public AFSFileData growAFSFileData()
	{
		AFSFileData item = new AFSFileData();
		AFSFileData = append(AFSFileData, item);
		return item;
	}

	public boolean getIsUncheckoutGranted() { return IsUncheckoutGranted; }
	public void setIsUncheckoutGranted(boolean value) { IsUncheckoutGranted = value; }

	public String getUncheckoutFailureReason() { return UncheckoutFailureReason; }
	public void setUncheckoutFailureReason(String value) { UncheckoutFailureReason = value; }
}
