package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of CaptureRequest and CaptureResponse: a capture and its data.
 */
public class CaptureData extends NetObject
{
	private String CaptureID;
	private byte[] Data;

	public CaptureData()
	{
	}

	public CaptureData(NetSession session)
	{
		super(session);
	}

	/** Returns the CaptureData carried by the message, or null if it carries another one. */
	public static CaptureData factory(NetMessage message)
	{
		return decode(message, CaptureData.class);
	}

	public String getCaptureID() { return CaptureID; }
	public void setCaptureID(String value) { CaptureID = value; }

	public byte[] getData() { return Data; }
	public void setData(byte[] value) { Data = value; }
}
