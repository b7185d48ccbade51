/*
 * Holds an application status report: an ApplicationID, a Success flag, and two free-form strings,
 * StatusCode and StatusDetails. Each setter overwrites its field without checks, so nothing here
 * ties the flag to the strings.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class UploadApplicationStatus extends NetObject
{
	private int ApplicationID;
	/**
	 * StatusCode is a String, not a number. Both strings start null with either constructor, while
	 * ApplicationID starts at 0 and Success at false.
	 */
	private String StatusCode;
	private String StatusDetails;
	private boolean Success;

	public UploadApplicationStatus()
	{
	}

	public UploadApplicationStatus(NetSession session)
	{
		super(session);
	}

	/** Returns the UploadApplicationStatus carried by the message, or null if it carries another one. */
	public static UploadApplicationStatus factory(NetMessage message)
	{
		return decode(message, UploadApplicationStatus.class);
	}

	public int getApplicationID() { return ApplicationID; }
	public void setApplicationID(int value) { ApplicationID = value; }

	public String getStatusCode() { return StatusCode; }
	public void setStatusCode(String value) { StatusCode = value; }

	public String getStatusDetails() { return StatusDetails; }
	public void setStatusDetails(String value) { StatusDetails = value; }

	public boolean getSuccess() { return Success; }
	public void setSuccess(boolean value) { Success = value; }
}
