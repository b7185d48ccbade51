package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of UploadScheduleResult.
 */
public class ResultVariableInfo extends NetObject
{
	private String Name;
	private long ResultStepID;
	private String Value;

	public ResultVariableInfo()
	{
	}

	public ResultVariableInfo(NetSession session)
	{
		super(session);
	}

	/** Returns the ResultVariableInfo carried by the message, or null if it carries another one. */
	public static ResultVariableInfo factory(NetMessage message)
	{
		return decode(message, ResultVariableInfo.class);
	}

	public String getName() { return Name; }
	public void setName(String value) { Name = value; }

	public long getResultStepID() { return ResultStepID; }
	public void setResultStepID(long value) { ResultStepID = value; }

	public String getValue() { return Value; }
	public void setValue(String value) { Value = value; }
}
