/*
 * Holds a server message about directories: a list of AFSDirectoryInfo entries plus create and
 * delete flags, a project ID, a notification version and a server session ID. It is built empty or
 * tied to a NetSession, filled through the setters or growAFSDirectoryInfo, and recovered from an
 * incoming NetMessage with factory. Until they are set, the booleans are false, the ints zero and
 * the session ID null.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class AFSDirectoryNotification extends NetObject
{
	private AFSDirectoryInfo[] AFSDirectoryInfo = new AFSDirectoryInfo[0];
	private boolean IsCreate;
	private boolean IsDelete;
	private int ProjectID;
	private int ServerNotificationVersion;
	private String ServerSessionID;

	public AFSDirectoryNotification()
	{
	}

	public AFSDirectoryNotification(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSDirectoryNotification carried by the message, or null if it carries another one. */
	public static AFSDirectoryNotification factory(NetMessage message)
	{
		return decode(message, AFSDirectoryNotification.class);
	}

	public AFSDirectoryInfo[] getAFSDirectoryInfo() { return AFSDirectoryInfo; }
	/**
	 * A null argument becomes a new empty array. Any other array is kept as given, not copied, so
	 * later edits to it show through the getter.
	 */
	public void setAFSDirectoryInfo(AFSDirectoryInfo[] value) { AFSDirectoryInfo = value == null ? new AFSDirectoryInfo[0] : value; }

	/** Appends a new AFSDirectoryInfo to AFSDirectoryInfo and returns it. */
	public AFSDirectoryInfo growAFSDirectoryInfo()
	{
		AFSDirectoryInfo item = new AFSDirectoryInfo();
		// A Java array cannot grow, so the field is replaced by what append returns. Read the
		// getter again afterwards rather than keep an older array.
		AFSDirectoryInfo = append(AFSDirectoryInfo, item);
		return item;
	}

	public boolean getIsCreate() { return IsCreate; }
	public void setIsCreate(boolean value) { IsCreate = value; }

	public boolean getIsDelete() { return IsDelete; }
	public void setIsDelete(boolean value) { IsDelete = value; }

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }

	public int getServerNotificationVersion() { return ServerNotificationVersion; }
	public void setServerNotificationVersion(int value) { ServerNotificationVersion = value; }

	public String getServerSessionID() { return ServerSessionID; }
	public void setServerSessionID(String value) { ServerSessionID = value; }
}
