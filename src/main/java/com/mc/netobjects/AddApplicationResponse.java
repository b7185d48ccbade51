/*
 * Carries an application id, a description string and an IsSaved flag in a server message. factory
 * rebuilds it from a NetMessage.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class AddApplicationResponse extends NetObject
{
	private int ApplicationID;
	private String Description;
	/**
	 * A new instance holds false here and 0 in ApplicationID until the setters change them.
	 */
	private boolean IsSaved;

	public AddApplicationResponse()
	{
	}

	public AddApplicationResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the AddApplicationResponse carried by the message, or null if it carries another one. */
	public static AddApplicationResponse factory(NetMessage message)
	{
		return decode(message, AddApplicationResponse.class);
	}

	public int getApplicationID() { return ApplicationID; }
	public void setApplicationID(int value) { ApplicationID = value; }

	public String getDescription() { return Description; }
	public void setDescription(String value) { Description = value; }

	public boolean getIsSaved() { return IsSaved; }
	public void setIsSaved(boolean value) { IsSaved = value; }
}
