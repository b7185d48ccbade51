package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of AFSFileCreateRequest.
 */
public class AFSFileCreate extends NetObject
{
	private String CurrentFilePath;
	private byte[] FileData;

	public AFSFileCreate()
	{
	}

	public AFSFileCreate(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileCreate carried by the message, or null if it carries another one. */
	public static AFSFileCreate factory(NetMessage message)
	{
		return decode(message, AFSFileCreate.class);
	}

	public String getCurrentFilePath() { return CurrentFilePath; }
	public void setCurrentFilePath(String value) { CurrentFilePath = value; }

	public byte[] getFileData() { return FileData; }
	public void setFileData(byte[] value) { FileData = value; }
}
