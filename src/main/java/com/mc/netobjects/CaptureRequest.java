package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * A job on captures kept by the ensemble server: Action UPLOAD (to the access server's results),
 * FLUSH (drop them) or PREVIEW (send their data). A request sent waiting is answered by CaptureResponse.
 */
public class CaptureRequest extends NetObject
{
	public static final String UPLOAD = "UPLOAD";
	public static final String FLUSH = "FLUSH";
	public static final String PREVIEW = "PREVIEW";

	private String Action;
	private CaptureData[] Capture = new CaptureData[0];

	public CaptureRequest()
	{
	}

	public CaptureRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the CaptureRequest carried by the message, or null if it carries another one. */
	public static CaptureRequest factory(NetMessage message)
	{
		return decode(message, CaptureRequest.class);
	}

	public String getAction() { return Action; }
	public void setAction(String value) { Action = value; }

	public CaptureData[] getCapture() { return Capture; }
	public void setCapture(CaptureData[] value) { Capture = value == null ? new CaptureData[0] : value; }

	/** Appends a new CaptureData to Capture and returns it. */
	public CaptureData growCapture()
	{
		CaptureData item = new CaptureData();
		Capture = append(Capture, item);
		return item;
	}
}
