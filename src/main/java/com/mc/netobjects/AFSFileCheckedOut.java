/*
 * Carries the outcome for one file in a checkout response: its entry ID, its version ID and a flag
 * for whether the checkout took effect. The values come from the setters or from decoding a
 * message with factory. Until then the ints are zero and the flag is false, so an unset entry
 * reads as not checked out.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of AFSFileCheckoutResponse.
 */
public class AFSFileCheckedOut extends NetObject
{
	private int FileEntryID;
	private int FileVersionID;
	private boolean IsFileCheckedOut;

	public AFSFileCheckedOut()
	{
	}

	public AFSFileCheckedOut(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileCheckedOut carried by the message, or null if it carries another one. */
	public static AFSFileCheckedOut factory(NetMessage message)
	{
		return decode(message, AFSFileCheckedOut.class);
	}

	public int getFileEntryID() { return FileEntryID; }
	public void setFileEntryID(int value) { FileEntryID = value; }

	public int getFileVersionID() { return FileVersionID; }
	public void setFileVersionID(int value) { FileVersionID = value; }

	public boolean getIsFileCheckedOut() { return IsFileCheckedOut; }
	public void setIsFileCheckedOut(boolean value) { IsFileCheckedOut = value; }
}
