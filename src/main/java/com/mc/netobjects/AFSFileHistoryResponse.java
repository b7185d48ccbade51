package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class AFSFileHistoryResponse extends NetObject
{
	private AFSFileHistory[] AFSFileHistory = new AFSFileHistory[0];

	public AFSFileHistoryResponse()
	{
	}

	public AFSFileHistoryResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileHistoryResponse carried by the message, or null if it carries another one. */
	public static AFSFileHistoryResponse factory(NetMessage message)
	{
		return decode(message, AFSFileHistoryResponse.class);
	}

	public AFSFileHistory[] getAFSFileHistory() { return AFSFileHistory; }
	public void setAFSFileHistory(AFSFileHistory[] value) { AFSFileHistory = value == null ? new AFSFileHistory[0] : value; }

	/** Appends a new AFSFileHistory to AFSFileHistory and returns it. */
	public AFSFileHistory growAFSFileHistory()
	{
		AFSFileHistory item = new AFSFileHistory();
		AFSFileHistory = append(AFSFileHistory, item);
		return item;
	}
}
