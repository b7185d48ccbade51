/*
 * Carries a server message describing a project's files: an AFSFileMetadata array plus the project
 * id, a listener index, a read-only timestamp, and the server session id and notification version.
 * A receiver turns a NetMessage into it with factory. A sender fills it with the setters and with
 * growAFSFileMetadata, which adds one blank entry and returns it so the caller fills it in place.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class AFSProjectMetadata extends NetObject
{
	/**
	 * Empty, not null, until entries are set or grown.
	 */
	private AFSFileMetadata[] AFSFileMetadata = new AFSFileMetadata[0];
	private int ListenerIndex;
	private int ProjectID;
	private long ReadOnlyTimestamp;
	private int ServerNotificationVersion;
	private String ServerSessionID;

	public AFSProjectMetadata()
	{
	}

	public AFSProjectMetadata(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSProjectMetadata carried by the message, or null if it carries another one. */
	public static AFSProjectMetadata factory(NetMessage message)
	{
		return decode(message, AFSProjectMetadata.class);
	}

	public AFSFileMetadata[] getAFSFileMetadata() { return AFSFileMetadata; }
	public void setAFSFileMetadata(AFSFileMetadata[] value) { AFSFileMetadata = value == null ? new AFSFileMetadata[0] : value; }

	/** Appends a new AFSFileMetadata to AFSFileMetadata and returns it. */
	public AFSFileMetadata growAFSFileMetadata()
	{
		AFSFileMetadata item = new AFSFileMetadata();
		// Each call builds a new, longer array; three calls take the field from length 0 to 1, 2
		// and then 3. A reference taken before a call still sees the shorter array.
		AFSFileMetadata = append(AFSFileMetadata, item);
		return item;
	}

	public int getListenerIndex() { return ListenerIndex; }
	public void setListenerIndex(int value) { ListenerIndex = value; }

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }

	public long getReadOnlyTimestamp() { return ReadOnlyTimestamp; }
	public void setReadOnlyTimestamp(long value) { ReadOnlyTimestamp = value; }

	public int getServerNotificationVersion() { return ServerNotificationVersion; }
	public void setServerNotificationVersion(int value) { ServerNotificationVersion = value; }

	public String getServerSessionID() { return ServerSessionID; }
	public void setServerSessionID(String value) { ServerSessionID = value; }
}
