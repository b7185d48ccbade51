package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of AFSFileDataResponse and AFSFileHistoryDataResponse.
 */
public class AFSFileBinary extends NetObject
{
	private byte[] FileData;
	private int FileEntryID;
	private int FileVersionID;

	public AFSFileBinary()
	{
	}

	public AFSFileBinary(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileBinary carried by the message, or null if it carries another one. */
	public static AFSFileBinary factory(NetMessage message)
	{
		return decode(message, AFSFileBinary.class);
	}

	public byte[] getFileData() { return FileData; }
	public void setFileData(byte[] value) { FileData = value; }

	public int getFileEntryID() { return FileEntryID; }
	public void setFileEntryID(int value) { FileEntryID = value; }

	public int getFileVersionID() { return FileVersionID; }
	public void setFileVersionID(int value) { FileVersionID = value; }
}
