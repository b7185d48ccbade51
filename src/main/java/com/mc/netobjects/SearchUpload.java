package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of WatchSearch and WatchUploadResponse.
 */
public class SearchUpload extends NetObject
{
	private int Order;
	private int UploadID;

	public SearchUpload()
	{
	}

	public SearchUpload(NetSession session)
	{
		super(session);
	}

	/** Returns the SearchUpload carried by the message, or null if it carries another one. */
	public static SearchUpload factory(NetMessage message)
	{
		return decode(message, SearchUpload.class);
	}

	public int getOrder() { return Order; }
	public void setOrder(int value) { Order = value; }

	public int getUploadID() { return UploadID; }
	public void setUploadID(int value) { UploadID = value; }
}
