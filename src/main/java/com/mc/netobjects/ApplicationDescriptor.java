/*
 * Describes one application by id, name, type, version and creation time. ApplicationInfoResponse
 * embeds one, creating it as soon as the response is constructed, and factory can also decode a
 * descriptor on its own from a NetMessage.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of ApplicationInfoResponse and ListCustomerApplicationsResponse.
 */
public class ApplicationDescriptor extends NetObject
{
	private int ApplicationID;
	private String ApplicationName;
	private String ApplicationType;
	private String ApplicationVersion;
	/**
	 * A long, while ApplicationFileObject keeps its creation time as a java.util.Date; nothing in
	 * these classes converts between the two.
	 */
	private long CreatedAt;

	public ApplicationDescriptor()
	{
	}

	public ApplicationDescriptor(NetSession session)
	{
		super(session);
	}

	/** Returns the ApplicationDescriptor carried by the message, or null if it carries another one. */
	public static ApplicationDescriptor factory(NetMessage message)
	{
		return decode(message, ApplicationDescriptor.class);
	}

	public int getApplicationID() { return ApplicationID; }
	public void setApplicationID(int value) { ApplicationID = value; }

	public String getApplicationName() { return ApplicationName; }
	public void setApplicationName(String value) { ApplicationName = value; }

	public String getApplicationType() { return ApplicationType; }
	public void setApplicationType(String value) { ApplicationType = value; }

	public String getApplicationVersion() { return ApplicationVersion; }
	public void setApplicationVersion(String value) { ApplicationVersion = value; }

	public long getCreatedAt() { return CreatedAt; }
	public void setCreatedAt(long value) { CreatedAt = value; }
}
