package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Answer to SaveCapture: the ID of the capture kept on the ensemble server.
 */
public class SaveCaptureResponse extends NetObject
{
	private String CaptureID;
	private boolean Success;

	public SaveCaptureResponse()
	{
	}

	public SaveCaptureResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the SaveCaptureResponse carried by the message, or null if it carries another one. */
	public static SaveCaptureResponse factory(NetMessage message)
	{
		return decode(message, SaveCaptureResponse.class);
	}

	public String getCaptureID() { return CaptureID; }
	public void setCaptureID(String value) { CaptureID = value; }

	public boolean getSuccess() { return Success; }
	public void setSuccess(boolean value) { Success = value; }
}
