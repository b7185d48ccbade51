package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of UploadApplicationResult.
 */
public class UploadErrorDetails extends NetObject
{
	private String ErrorCode;
	private String ErrorDetails;

	public UploadErrorDetails()
	{
	}

	public UploadErrorDetails(NetSession session)
	{
		super(session);
	}

	/** Returns the UploadErrorDetails carried by the message, or null if it carries another one. */
	public static UploadErrorDetails factory(NetMessage message)
	{
		return decode(message, UploadErrorDetails.class);
	}

	public String getErrorCode() { return ErrorCode; }
	public void setErrorCode(String value) { ErrorCode = value; }

	public String getErrorDetails() { return ErrorDetails; }
	public void setErrorDetails(String value) { ErrorDetails = value; }
}
