package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class WatchUploadResponse extends NetObject
{
	private SearchUpload[] SearchUpload = new SearchUpload[0];

	public WatchUploadResponse()
	{
	}

	public WatchUploadResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the WatchUploadResponse carried by the message, or null if it carries another one. */
	public static WatchUploadResponse factory(NetMessage message)
	{
		return decode(message, WatchUploadResponse.class);
	}

	public SearchUpload[] getSearchUpload() { return SearchUpload; }
	public void setSearchUpload(SearchUpload[] value) { SearchUpload = value == null ? new SearchUpload[0] : value; }

	/** Appends a new SearchUpload to SearchUpload and returns it. */
	public SearchUpload growSearchUpload()
	{
		SearchUpload item = new SearchUpload();
		SearchUpload = append(SearchUpload, item);
		return item;
	}
}
