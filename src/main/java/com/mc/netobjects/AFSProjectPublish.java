package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the AFS file service.
 */
public class AFSProjectPublish extends NetObject
{
	private boolean IsCleanup;
	private int ProjectID;
	private String ProjectName;
	private String PublishName;
	private DeviceMCDs[] DeviceMCDs = new DeviceMCDs[0];

	public AFSProjectPublish()
	{
	}

	public AFSProjectPublish(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSProjectPublish carried by the message, or null if it carries another one. */
	public static AFSProjectPublish factory(NetMessage message)
	{
		return decode(message, AFSProjectPublish.class);
	}

	public boolean getIsCleanup() { return IsCleanup; }
	public void setIsCleanup(boolean value) { IsCleanup = value; }

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }

	public String getProjectName() { return ProjectName; }
	public void setProjectName(String value) { ProjectName = value; }

	public String getPublishName() { return PublishName; }
	public void setPublishName(String value) { PublishName = value; }

	public DeviceMCDs[] getDeviceMCDs() { return DeviceMCDs; }
	public void setDeviceMCDs(DeviceMCDs[] value) { DeviceMCDs = value == null ? new DeviceMCDs[0] : value; }

	/** Appends a new DeviceMCDs to DeviceMCDs and returns it. */
	public DeviceMCDs growDeviceMCDs()
	{
		DeviceMCDs item = new DeviceMCDs();
		DeviceMCDs = append(DeviceMCDs, item);
		return item;
	}
}
