/*
 * Carries a server notification that a project was published: the published DeviceMCDs entries,
 * the project id and name, the publish name, a cleanup flag, and the publish timestamp. It has the
 * same fields as the AFSProjectPublish request plus PublishTimestamp. factory rebuilds it from a
 * NetMessage.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class AFSProjectPublishNotification extends NetObject
{
	/**
	 * Starts as an empty array, and setDeviceMCDs maps null back to an empty array.
	 */
	private DeviceMCDs[] DeviceMCDs = new DeviceMCDs[0];
	private boolean IsCleanup;
	private int ProjectID;
	private String ProjectName;
	private String PublishName;
	private long PublishTimestamp;

	public AFSProjectPublishNotification()
	{
	}

	public AFSProjectPublishNotification(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSProjectPublishNotification carried by the message, or null if it carries another one. */
	public static AFSProjectPublishNotification factory(NetMessage message)
	{
		return decode(message, AFSProjectPublishNotification.class);
	}

	public DeviceMCDs[] getDeviceMCDs() { return DeviceMCDs; }
	public void setDeviceMCDs(DeviceMCDs[] value) { DeviceMCDs = value == null ? new DeviceMCDs[0] : value; }

	/** Appends a new DeviceMCDs to DeviceMCDs and returns it. */
	public DeviceMCDs growDeviceMCDs()
	{
		DeviceMCDs item = new DeviceMCDs();
		// Reassigned because a Java array cannot grow; arrays obtained from getDeviceMCDs before
		// this call keep their old length.
		DeviceMCDs = append(DeviceMCDs, item);
		return item;
	}

	public boolean getIsCleanup() { return IsCleanup; }
	public void setIsCleanup(boolean value) { IsCleanup = value; }

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }

	public String getProjectName() { return ProjectName; }
	public void setProjectName(String value) { ProjectName = value; }

	public String getPublishName() { return PublishName; }
	public void setPublishName(String value) { PublishName = value; }

	public long getPublishTimestamp() { return PublishTimestamp; }
	public void setPublishTimestamp(long value) { PublishTimestamp = value; }
}
