package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class WatchSearchResponse extends NetObject
{
	private String ActualCaptureID;
	private boolean FoundMatch;
	private SearchMatch[] SearchMatch = new SearchMatch[0];
	private boolean Success;

	public WatchSearchResponse()
	{
	}

	public WatchSearchResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the WatchSearchResponse carried by the message, or null if it carries another one. */
	public static WatchSearchResponse factory(NetMessage message)
	{
		return decode(message, WatchSearchResponse.class);
	}

	public String getActualCaptureID() { return ActualCaptureID; }
	public void setActualCaptureID(String value) { ActualCaptureID = value; }

	public boolean getFoundMatch() { return FoundMatch; }
	public void setFoundMatch(boolean value) { FoundMatch = value; }

	public SearchMatch[] getSearchMatch() { return SearchMatch; }
	public void setSearchMatch(SearchMatch[] value) { SearchMatch = value == null ? new SearchMatch[0] : value; }

	/** Appends a new SearchMatch to SearchMatch and returns it. */
	public SearchMatch growSearchMatch()
	{
		SearchMatch item = new SearchMatch();
		SearchMatch = append(SearchMatch, item);
		return item;
	}

	public boolean getSuccess() { return Success; }
	public void setSuccess(boolean value) { Success = value; }
}
