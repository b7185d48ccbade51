package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class UploadScheduleResultResponse extends NetObject
{
	private int ResultID;
	private int ScheduleResultID;

	public UploadScheduleResultResponse()
	{
	}

	public UploadScheduleResultResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the UploadScheduleResultResponse carried by the message, or null if it carries another one. */
	public static UploadScheduleResultResponse factory(NetMessage message)
	{
		return decode(message, UploadScheduleResultResponse.class);
	}

	public int getResultID() { return ResultID; }
	public void setResultID(int value) { ResultID = value; }

	public int getScheduleResultID() { return ScheduleResultID; }
	public void setScheduleResultID(int value) { ScheduleResultID = value; }
}
