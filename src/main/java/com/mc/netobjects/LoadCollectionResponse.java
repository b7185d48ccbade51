package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server: answers LoadCollection, after the ObjectData pushes. Found: the object
 * exists.
 */
public class LoadCollectionResponse extends NetObject
{
	private boolean Found;

	public LoadCollectionResponse()
	{
	}

	public LoadCollectionResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the LoadCollectionResponse carried by the message, or null if it carries another one. */
	public static LoadCollectionResponse factory(NetMessage message)
	{
		return decode(message, LoadCollectionResponse.class);
	}

	public boolean getFound() { return Found; }
	public void setFound(boolean value) { Found = value; }
}
