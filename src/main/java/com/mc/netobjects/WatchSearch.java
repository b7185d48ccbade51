package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class WatchSearch extends NetObject
{
	private SearchUpload[] SearchUpload = new SearchUpload[0];
	private long Timeout;
	private long Window;

	public WatchSearch()
	{
	}

	public WatchSearch(NetSession session)
	{
		super(session);
	}

	/** Returns the WatchSearch carried by the message, or null if it carries another one. */
	public static WatchSearch factory(NetMessage message)
	{
		return decode(message, WatchSearch.class);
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

	public long getTimeout() { return Timeout; }
	public void setTimeout(long value) { Timeout = value; }

	public long getWindow() { return Window; }
	public void setWindow(long value) { Window = value; }
}
