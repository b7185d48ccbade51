/*
 * Carries a request to load a project read-only: the project id, a listener index, a publish
 * timestamp, and a flag asking for the latest publish. A sender fills it through the setters, and
 * factory recovers it from a received NetMessage.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the AFS file service.
 */
public class AFSLoadReadOnlyProject extends NetObject
{
	private int ListenerIndex;
	private int ProjectID;
	/**
	 * Held as a long, unlike the int id fields, so a full 64-bit timestamp fits.
	 */
	private long PublishTimestamp;
	private boolean UseLatestPublish;

	public AFSLoadReadOnlyProject()
	{
	}

	public AFSLoadReadOnlyProject(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSLoadReadOnlyProject carried by the message, or null if it carries another one. */
	public static AFSLoadReadOnlyProject factory(NetMessage message)
	{
		return decode(message, AFSLoadReadOnlyProject.class);
	}

	public int getListenerIndex() { return ListenerIndex; }
	public void setListenerIndex(int value) { ListenerIndex = value; }

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }

	public long getPublishTimestamp() { return PublishTimestamp; }
	public void setPublishTimestamp(long value) { PublishTimestamp = value; }

	public boolean getUseLatestPublish() { return UseLatestPublish; }
	public void setUseLatestPublish(boolean value) { UseLatestPublish = value; }
}
