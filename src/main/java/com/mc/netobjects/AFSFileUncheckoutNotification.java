/*
 * Holds a server notification about file checkouts being released in a project: an array of
 * AFSFileCheckout entries, an IsForced flag, the project id, and a server session id with a
 * notification version. The static factory rebuilds an instance from a received NetMessage through
 * NetObject's decode. The checkout array is filled either all at once with setAFSFileCheckout or
 * one blank entry at a time with growAFSFileCheckout.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class AFSFileUncheckoutNotification extends NetObject
{
	/**
	 * Starts as an empty array rather than null, so a new notification reports zero checkouts.
	 */
	private AFSFileCheckout[] AFSFileCheckout = new AFSFileCheckout[0];
	private boolean IsForced;
	private int ProjectID;
	private int ServerNotificationVersion;
	private String ServerSessionID;

	public AFSFileUncheckoutNotification()
	{
	}

	public AFSFileUncheckoutNotification(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileUncheckoutNotification carried by the message, or null if it carries another one. */
	public static AFSFileUncheckoutNotification factory(NetMessage message)
	{
		return decode(message, AFSFileUncheckoutNotification.class);
	}

	public AFSFileCheckout[] getAFSFileCheckout() { return AFSFileCheckout; }
	/**
	 * A null argument becomes an empty array, so callers that loop over the getter's result need
	 * no null check after this setter.
	 */
	public void setAFSFileCheckout(AFSFileCheckout[] value) { AFSFileCheckout = value == null ? new AFSFileCheckout[0] : value; }

	/** Appends a new AFSFileCheckout to AFSFileCheckout and returns it. */
	public AFSFileCheckout growAFSFileCheckout()
	{
		AFSFileCheckout item = new AFSFileCheckout();
		// Java arrays cannot grow, so append has to yield a longer array and the field is
		// reassigned; an array fetched earlier through the getter keeps its old length and lacks
		// the new item.
		AFSFileCheckout = append(AFSFileCheckout, item);
		return item;
	}

	public boolean getIsForced() { return IsForced; }
	public void setIsForced(boolean value) { IsForced = value; }

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }

	public int getServerNotificationVersion() { return ServerNotificationVersion; }
	public void setServerNotificationVersion(int value) { ServerNotificationVersion = value; }

	public String getServerSessionID() { return ServerSessionID; }
	public void setServerSessionID(String value) { ServerSessionID = value; }
}
