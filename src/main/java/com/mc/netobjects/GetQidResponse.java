package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class GetQidResponse extends NetObject
{
	private int Qid;

	public GetQidResponse()
	{
	}

	public GetQidResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the GetQidResponse carried by the message, or null if it carries another one. */
	public static GetQidResponse factory(NetMessage message)
	{
		return decode(message, GetQidResponse.class);
	}

	public int getQid() { return Qid; }
	public void setQid(int value) { Qid = value; }
}
