package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Answer to CaptureRequest; for PREVIEW, the data of each capture.
 */
public class CaptureResponse extends NetObject
{
	private CaptureData[] Capture = new CaptureData[0];
	private boolean Success;

	public CaptureResponse()
	{
	}

	public CaptureResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the CaptureResponse carried by the message, or null if it carries another one. */
	public static CaptureResponse factory(NetMessage message)
	{
		return decode(message, CaptureResponse.class);
	}

	public CaptureData[] getCapture() { return Capture; }
	public void setCapture(CaptureData[] value) { Capture = value == null ? new CaptureData[0] : value; }

	/** Appends a new CaptureData to Capture and returns it. */
	public CaptureData growCapture()
	{
		CaptureData item = new CaptureData();
		Capture = append(Capture, item);
		return item;
	}

	public boolean getSuccess() { return Success; }
	public void setSuccess(boolean value) { Success = value; }
}
