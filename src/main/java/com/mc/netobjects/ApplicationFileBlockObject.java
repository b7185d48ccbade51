/*
 * Holds one block of an application file's bytes for an AddApplicationRequest: the AppFileID it
 * belongs to, its BlockOrder position, the bytes, and whether those bytes are compressed.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of AddApplicationRequest.
 */
public class ApplicationFileBlockObject extends NetObject
{
	private int AppFileID;
	private byte[] BinaryData;
	/**
	 * Carried explicitly, so a reader can order blocks by this value rather than by their position
	 * in the request's array.
	 */
	private int BlockOrder;
	private boolean IsCompressed;

	public ApplicationFileBlockObject()
	{
	}

	public ApplicationFileBlockObject(NetSession session)
	{
		super(session);
	}

	/** Returns the ApplicationFileBlockObject carried by the message, or null if it carries another one. */
	public static ApplicationFileBlockObject factory(NetMessage message)
	{
		return decode(message, ApplicationFileBlockObject.class);
	}

	public int getAppFileID() { return AppFileID; }
	public void setAppFileID(int value) { AppFileID = value; }

	public byte[] getBinaryData() { return BinaryData; }
	public void setBinaryData(byte[] value) { BinaryData = value; }

	public int getBlockOrder() { return BlockOrder; }
	public void setBlockOrder(int value) { BlockOrder = value; }

	public boolean getIsCompressed() { return IsCompressed; }
	public void setIsCompressed(boolean value) { IsCompressed = value; }
}
