/*
 * Carries a project id together with a server session id and a server notification version in a
 * server message. The same three fields also appear in AFSProjectMetadata and
 * AFSFileUncheckoutNotification. factory decodes it from a NetMessage.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class AFSSyncProjectResponse extends NetObject
{
	private int ProjectID;
	private int ServerNotificationVersion;
	/**
	 * Null until set, because nothing initialises it, unlike the array fields of the other message
	 * types.
	 */
	private String ServerSessionID;

	public AFSSyncProjectResponse()
	{
	}

	public AFSSyncProjectResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSSyncProjectResponse carried by the message, or null if it carries another one. */
	public static AFSSyncProjectResponse factory(NetMessage message)
	{
		return decode(message, AFSSyncProjectResponse.class);
	}

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }

	public int getServerNotificationVersion() { return ServerNotificationVersion; }
	public void setServerNotificationVersion(int value) { ServerNotificationVersion = value; }

	public String getServerSessionID() { return ServerSessionID; }
	public void setServerSessionID(String value) { ServerSessionID = value; }
}
