/*
 * Carries a server reply as plain fields: a data byte array, error text, a format string, a
 * success flag and a total size, with factory rebuilding an instance from a received NetMessage.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class CaptureDownloadResponse extends NetObject
{
	/**
	 * setData keeps the array it is given without copying, and getData returns that same array, so
	 * writes on either side show here.
	 */
	private byte[] Data;
	private String ErrorMessage;
	private String Format;
	private boolean Success;
	/**
	 * As an int, it cannot hold sizes above 2147483647; it reads 0 until set.
	 */
	private int TotalSize;

	public CaptureDownloadResponse()
	{
	}

	public CaptureDownloadResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the CaptureDownloadResponse carried by the message, or null if it carries another one. */
	public static CaptureDownloadResponse factory(NetMessage message)
	{
		return decode(message, CaptureDownloadResponse.class);
	}

	public byte[] getData() { return Data; }
	public void setData(byte[] value) { Data = value; }

	public String getErrorMessage() { return ErrorMessage; }
	public void setErrorMessage(String value) { ErrorMessage = value; }

	public String getFormat() { return Format; }
	public void setFormat(String value) { Format = value; }

	public boolean getSuccess() { return Success; }
	public void setSuccess(boolean value) { Success = value; }

	public int getTotalSize() { return TotalSize; }
	public void setTotalSize(int value) { TotalSize = value; }
}
