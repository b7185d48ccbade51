/*
 * Reports from the server whether a watch matched, with the X and Y where it was last found and
 * the UploadID it concerns, the same field name that UploadText and UploadWeb carry.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class WatchMatch extends NetObject
{
	/**
	 * The coordinates are plain ints read as received, and a message that never sets them leaves
	 * 0, 0.
	 */
	private int LastFoundX;
	private int LastFoundY;
	private boolean Matched;
	private int UploadID;

	public WatchMatch()
	{
	}

	public WatchMatch(NetSession session)
	{
		super(session);
	}

	/** Returns the WatchMatch carried by the message, or null if it carries another one. */
	public static WatchMatch factory(NetMessage message)
	{
		return decode(message, WatchMatch.class);
	}

	public int getLastFoundX() { return LastFoundX; }
	public void setLastFoundX(int value) { LastFoundX = value; }

	public int getLastFoundY() { return LastFoundY; }
	public void setLastFoundY(int value) { LastFoundY = value; }

	public boolean getMatched() { return Matched; }
	public void setMatched(boolean value) { Matched = value; }

	public int getUploadID() { return UploadID; }
	public void setUploadID(int value) { UploadID = value; }
}
