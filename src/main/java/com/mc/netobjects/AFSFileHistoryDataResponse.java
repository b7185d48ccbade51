package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class AFSFileHistoryDataResponse extends NetObject
{
	private AFSFileBinary AFSFileBinary = new AFSFileBinary();

	public AFSFileHistoryDataResponse()
	{
	}

	public AFSFileHistoryDataResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileHistoryDataResponse carried by the message, or null if it carries another one. */
	public static AFSFileHistoryDataResponse factory(NetMessage message)
	{
		return decode(message, AFSFileHistoryDataResponse.class);
	}

	public AFSFileBinary getAFSFileBinary() { return AFSFileBinary; }
	public void setAFSFileBinary(AFSFileBinary value) { AFSFileBinary = value; }
}
