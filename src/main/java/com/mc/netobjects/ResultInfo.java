/*
 * Describes one script run as plain fields: the script and its sequence number, the device, group
 * and slot it ran on, its start, how long it took, its return code and a description. Values are
 * set one at a time, and no rule links them.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of UploadScheduleResult.
 */
public class ResultInfo extends NetObject
{
	private String Description;
	private int DeviceID;
	private int GroupNum;
	private int ScriptID;
	/**
	 * The return code is held as text, not a number, and stays null until set.
	 */
	private String ScriptReturnCode;
	private int ScriptSequence;
	private int SlotNum;
	/**
	 * StartTime and TempID are long, while the other numbers are int.
	 */
	private long StartTime;
	private long TempID;
	/**
	 * An int count of milliseconds holds at most 2147483647, about 24.8 days, so a longer run does
	 * not fit here.
	 */
	private int TotalRunTimeInMilliseconds;

	public ResultInfo()
	{
	}

	public ResultInfo(NetSession session)
	{
		super(session);
	}

	/** Returns the ResultInfo carried by the message, or null if it carries another one. */
	public static ResultInfo factory(NetMessage message)
	{
		return decode(message, ResultInfo.class);
	}

	public String getDescription() { return Description; }
	public void setDescription(String value) { Description = value; }

	public int getDeviceID() { return DeviceID; }
	public void setDeviceID(int value) { DeviceID = value; }

	public int getGroupNum() { return GroupNum; }
	public void setGroupNum(int value) { GroupNum = value; }

	public int getScriptID() { return ScriptID; }
	public void setScriptID(int value) { ScriptID = value; }

	public String getScriptReturnCode() { return ScriptReturnCode; }
	public void setScriptReturnCode(String value) { ScriptReturnCode = value; }

	public int getScriptSequence() { return ScriptSequence; }
	public void setScriptSequence(int value) { ScriptSequence = value; }

	public int getSlotNum() { return SlotNum; }
	public void setSlotNum(int value) { SlotNum = value; }

	public long getStartTime() { return StartTime; }
	public void setStartTime(long value) { StartTime = value; }

	public long getTempID() { return TempID; }
	public void setTempID(long value) { TempID = value; }

	public int getTotalRunTimeInMilliseconds() { return TotalRunTimeInMilliseconds; }
	public void setTotalRunTimeInMilliseconds(int value) { TotalRunTimeInMilliseconds = value; }
}
