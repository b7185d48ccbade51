package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server.
 */
public class CaptureDownload extends NetObject
{
	private String CaptureID;
	private int CustomerID;
	private int Length;
	private int Offset;

	public CaptureDownload()
	{
	}

	public CaptureDownload(NetSession session)
	{
		super(session);
	}

	/** Returns the CaptureDownload carried by the message, or null if it carries another one. */
	public static CaptureDownload factory(NetMessage message)
	{
		return decode(message, CaptureDownload.class);
	}

	public String getCaptureID() { return CaptureID; }
	public void setCaptureID(String value) { CaptureID = value; }

	public int getCustomerID() { return CustomerID; }
	public void setCustomerID(int value) { CustomerID = value; }

	public int getLength() { return Length; }
	public void setLength(int value) { Length = value; }

	public int getOffset() { return Offset; }
	public void setOffset(int value) { Offset = value; }
}
