/*
 * Carries an application upload outcome: an ApplicationID, a Success flag, and an
 * UploadErrorDetails object that holds the ErrorCode and ErrorDetails strings. Every field is a
 * plain value read and written through a getter and setter pair.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class UploadApplicationResult extends NetObject
{
	private int ApplicationID;
	/**
	 * Starts as an empty UploadErrorDetails, so getErrorDetails returns an object whose strings
	 * stay null until set. setErrorDetails stores its argument as given, null included.
	 */
	private UploadErrorDetails ErrorDetails = new UploadErrorDetails();
	private boolean Success;

	public UploadApplicationResult()
	{
	}

	public UploadApplicationResult(NetSession session)
	{
		super(session);
	}

	/** Returns the UploadApplicationResult carried by the message, or null if it carries another one. */
	public static UploadApplicationResult factory(NetMessage message)
	{
		return decode(message, UploadApplicationResult.class);
	}

	public int getApplicationID() { return ApplicationID; }
	public void setApplicationID(int value) { ApplicationID = value; }

	public UploadErrorDetails getErrorDetails() { return ErrorDetails; }
	public void setErrorDetails(UploadErrorDetails value) { ErrorDetails = value; }

	public boolean getSuccess() { return Success; }
	public void setSuccess(boolean value) { Success = value; }
}
