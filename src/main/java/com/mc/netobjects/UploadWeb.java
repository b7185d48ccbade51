package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of WatchUpload.
 */
public class UploadWeb extends NetObject
{
	private int UploadID;

	public UploadWeb()
	{
	}

	public UploadWeb(NetSession session)
	{
		super(session);
	}

	/** Returns the UploadWeb carried by the message, or null if it carries another one. */
	public static UploadWeb factory(NetMessage message)
	{
		return decode(message, UploadWeb.class);
	}

	public int getUploadID() { return UploadID; }
	public void setUploadID(int value) { UploadID = value; }
}
