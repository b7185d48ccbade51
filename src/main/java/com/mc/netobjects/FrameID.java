package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of ScrollingImageResponse.
 */
public class FrameID extends NetObject
{
	private int FrameID;

	public FrameID()
	{
	}

	public FrameID(NetSession session)
	{
		super(session);
	}

	/** Returns the FrameID carried by the message, or null if it carries another one. */
	public static FrameID factory(NetMessage message)
	{
		return decode(message, FrameID.class);
	}

	public int getFrameID() { return FrameID; }
	public void setFrameID(int value) { FrameID = value; }
}
