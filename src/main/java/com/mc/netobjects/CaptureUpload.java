/*
 * Holds the fields of one upload message (capture ID, chunk count and index, customer ID, data
 * bytes, format) as private values with a getter and setter each; factory rebuilds an instance
 * from a received NetMessage.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server.
 */
public class CaptureUpload extends NetObject
{
	private String CaptureID;
	/**
	 * The setters for ChunkCount and ChunkIndex accept any int with no check between them, so any
	 * range between the two must be kept by the caller.
	 */
	private int ChunkCount;
	private int ChunkIndex;
	private int CustomerID;
	/**
	 * The array is stored as given and getData returns that same array, with no copy in between.
	 */
	private byte[] Data;
	private String Format;

	public CaptureUpload()
	{
	}

	public CaptureUpload(NetSession session)
	{
		super(session);
	}

	/** Returns the CaptureUpload carried by the message, or null if it carries another one. */
	public static CaptureUpload factory(NetMessage message)
	{
		return decode(message, CaptureUpload.class);
	}

	public String getCaptureID() { return CaptureID; }
	public void setCaptureID(String value) { CaptureID = value; }

	public int getChunkCount() { return ChunkCount; }
	public void setChunkCount(int value) { ChunkCount = value; }

	public int getChunkIndex() { return ChunkIndex; }
	public void setChunkIndex(int value) { ChunkIndex = value; }

	public int getCustomerID() { return CustomerID; }
	public void setCustomerID(int value) { CustomerID = value; }

	public byte[] getData() { return Data; }
	public void setData(byte[] value) { Data = value; }

	public String getFormat() { return Format; }
	public void setFormat(String value) { Format = value; }
}
