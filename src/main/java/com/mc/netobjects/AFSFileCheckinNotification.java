/*
 * Holds a server message about checked-in files: a list of AFSFileData entries together with a
 * project ID, a notification version and a server session ID. Entries are added one at a time with
 * growAFSFileData or all at once with the setter. An incoming NetMessage is turned back into this
 * type by factory.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class AFSFileCheckinNotification extends NetObject
{
	private AFSFileData[] AFSFileData = new AFSFileData[0];
	private int ProjectID;
	private int ServerNotificationVersion;
	private String ServerSessionID;

	public AFSFileCheckinNotification()
	{
	}

	public AFSFileCheckinNotification(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileCheckinNotification carried by the message, or null if it carries another one. */
	public static AFSFileCheckinNotification factory(NetMessage message)
	{
		return decode(message, AFSFileCheckinNotification.class);
	}

	public AFSFileData[] getAFSFileData() { return AFSFileData; }
	/**
	 * Null is swapped for an empty array. A non-null array is stored by reference, not copied.
	 */
	public void setAFSFileData(AFSFileData[] value) { AFSFileData = value == null ? new AFSFileData[0] : value; }

	/** Appends a new AFSFileData to AFSFileData and returns it. */
	public AFSFileData growAFSFileData()
	{
		AFSFileData item = new AFSFileData();
		// The field is reassigned on every call. Starting from empty, two calls give an array of
		// length 2 whose first item is at index 0.
		AFSFileData = append(AFSFileData, item);
		return item;
	}

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }

	public int getServerNotificationVersion() { return ServerNotificationVersion; }
	public void setServerNotificationVersion(int value) { ServerNotificationVersion = value; }

	public String getServerSessionID() { return ServerSessionID; }
	public void setServerSessionID(String value) { ServerSessionID = value; }
}
