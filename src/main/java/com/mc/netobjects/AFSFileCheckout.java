package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of AFSFileCheckinRequest, AFSFileCheckoutNotification, AFSFileCheckoutRequest, AFSFileUncheckoutNotification and AFSFileUncheckoutRequest.
 */
public class AFSFileCheckout extends NetObject
{
	private int FileEntryID;

	public AFSFileCheckout()
	{
	}

	public AFSFileCheckout(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileCheckout carried by the message, or null if it carries another one. */
	public static AFSFileCheckout factory(NetMessage message)
	{
		return decode(message, AFSFileCheckout.class);
	}

	public int getFileEntryID() { return FileEntryID; }
	public void setFileEntryID(int value) { FileEntryID = value; }
}
