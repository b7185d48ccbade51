/*
 * Carries the outcome for one file in a checkin response: its entry ID, its version ID and a flag
 * for whether the checkin took effect. The values come from the setters or from decoding a message
 * with factory. Until then the ints are zero and the flag is false, so an unset entry reads as not
 * checked in.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of AFSFileCheckinResponse.
 */
public class AFSFileCheckedIn extends NetObject
{
	private int FileEntryID;
	private int FileVersionID;
	private boolean IsFileCheckedIn;

	public AFSFileCheckedIn()
	{
	}

	public AFSFileCheckedIn(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileCheckedIn carried by the message, or null if it carries another one. */
	public static AFSFileCheckedIn factory(NetMessage message)
	{
		return decode(message, AFSFileCheckedIn.class);
	}

	public int getFileEntryID() { return FileEntryID; }
	public void setFileEntryID(int value) { FileEntryID = value; }

	public int getFileVersionID() { return FileVersionID; }
	public void setFileVersionID(int value) { FileVersionID = value; }

	public boolean getIsFileCheckedIn() { return IsFileCheckedIn; }
	public void setIsFileCheckedIn(boolean value) { IsFileCheckedIn = value; }
}
