/*
 * Describes one search match entry: whether it matched, its Order, a point X, Y, two capture IDs,
 * an upload ID and a server match time.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of WatchSearchResponse.
 */
public class SearchMatch extends NetObject
{
	/**
	 * Both capture IDs are strings that stay null until set.
	 */
	private String ExpectedCaptureID;
	private boolean IsMatched;
	/**
	 * Order starts at 0, so entries whose Order was never set all share 0 and tie.
	 */
	private int Order;
	private String OverlayCaptureID;
	/**
	 * ServerMatchTime is a long, while the other numbers are int.
	 */
	private long ServerMatchTime;
	private int UploadID;
	/**
	 * X and Y are plain ints with no bounds check.
	 */
	private int X;
	private int Y;

	public SearchMatch()
	{
	}

	public SearchMatch(NetSession session)
	{
		super(session);
	}

	/** Returns the SearchMatch carried by the message, or null if it carries another one. */
	public static SearchMatch factory(NetMessage message)
	{
		return decode(message, SearchMatch.class);
	}

	public String getExpectedCaptureID() { return ExpectedCaptureID; }
	public void setExpectedCaptureID(String value) { ExpectedCaptureID = value; }

	public boolean getIsMatched() { return IsMatched; }
	public void setIsMatched(boolean value) { IsMatched = value; }

	public int getOrder() { return Order; }
	public void setOrder(int value) { Order = value; }

	public String getOverlayCaptureID() { return OverlayCaptureID; }
	public void setOverlayCaptureID(String value) { OverlayCaptureID = value; }

	public long getServerMatchTime() { return ServerMatchTime; }
	public void setServerMatchTime(long value) { ServerMatchTime = value; }

	public int getUploadID() { return UploadID; }
	public void setUploadID(int value) { UploadID = value; }

	public int getX() { return X; }
	public void setX(int value) { X = value; }

	public int getY() { return Y; }
	public void setY(int value) { Y = value; }
}
