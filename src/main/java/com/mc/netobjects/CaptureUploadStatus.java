/*
 * Holds a status reply's fields (capture ID, error text, a percentage and a success flag) as
 * private values with getters and setters, rebuilt from a received NetMessage by factory.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class CaptureUploadStatus extends NetObject
{
	private String CaptureID;
	private String ErrorMessage;
	/**
	 * setPercentComplete takes any int; nothing here limits the value to 0 through 100.
	 */
	private int PercentComplete;
	/**
	 * Reads false until set, so a default-built instance reports no success.
	 */
	private boolean Success;

	public CaptureUploadStatus()
	{
	}

	public CaptureUploadStatus(NetSession session)
	{
		super(session);
	}

	/** Returns the CaptureUploadStatus carried by the message, or null if it carries another one. */
	public static CaptureUploadStatus factory(NetMessage message)
	{
		return decode(message, CaptureUploadStatus.class);
	}

	public String getCaptureID() { return CaptureID; }
	public void setCaptureID(String value) { CaptureID = value; }

	public String getErrorMessage() { return ErrorMessage; }
	public void setErrorMessage(String value) { ErrorMessage = value; }

	public int getPercentComplete() { return PercentComplete; }
	public void setPercentComplete(int value) { PercentComplete = value; }

	public boolean getSuccess() { return Success; }
	public void setSuccess(boolean value) { Success = value; }
}
