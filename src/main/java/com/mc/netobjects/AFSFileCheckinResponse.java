/*
 * Holds the server's answer to a checkin: a granted flag, a failure reason, the project ID, a
 * server timestamp and one AFSFileCheckedIn entry per file. Nothing in the class ties these fields
 * together, so a reader must check IsCheckinGranted itself. The reason stays null and the flag
 * false unless they are set.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class AFSFileCheckinResponse extends NetObject
{
	private AFSFileCheckedIn[] AFSFileCheckedIn = new AFSFileCheckedIn[0];
	private String CheckinFailureReason;
	private boolean IsCheckinGranted;
	private int ProjectID;
	/**
	 * Kept as a raw long; no unit or conversion is applied here.
	 */
	private long ServerTimestamp;

	public AFSFileCheckinResponse()
	{
	}

	public AFSFileCheckinResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileCheckinResponse carried by the message, or null if it carries another one. */
	public static AFSFileCheckinResponse factory(NetMessage message)
	{
		return decode(message, AFSFileCheckinResponse.class);
	}

	public AFSFileCheckedIn[] getAFSFileCheckedIn() { return AFSFileCheckedIn; }
	/**
	 * Null is stored as an empty array, so iterating the result of the getter needs no null check.
	 * Other arrays are kept by reference.
	 */
	public void setAFSFileCheckedIn(AFSFileCheckedIn[] value) { AFSFileCheckedIn = value == null ? new AFSFileCheckedIn[0] : value; }

	/** Appends a new AFSFileCheckedIn to AFSFileCheckedIn and returns it. */
	public AFSFileCheckedIn growAFSFileCheckedIn()
	{
		AFSFileCheckedIn item = new AFSFileCheckedIn();
		// The new entry is already inside the array when it is returned, so setting its fields
		// afterwards fills that slot. Starting from empty, one call gives length 1.
		AFSFileCheckedIn = append(AFSFileCheckedIn, item);
		return item;
	}

	public String getCheckinFailureReason() { return CheckinFailureReason; }
	public void setCheckinFailureReason(String value) { CheckinFailureReason = value; }

	public boolean getIsCheckinGranted() { return IsCheckinGranted; }
	public void setIsCheckinGranted(boolean value) { IsCheckinGranted = value; }

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }

	public long getServerTimestamp() { return ServerTimestamp; }
	public void setServerTimestamp(long value) { ServerTimestamp = value; }
}
