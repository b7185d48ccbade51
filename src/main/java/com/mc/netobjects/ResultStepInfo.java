/*
 * Records one step of a script run: its step number and script element, start and end offsets in
 * milliseconds, images taken at start and end as raw bytes, and two long IDs. Each is a plain
 * field, set one at a time.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of UploadScheduleResult.
 */
public class ResultStepInfo extends NetObject
{
	/**
	 * No check ties the offsets together, so a start of 1200 and an end of 800 are stored as
	 * given.
	 */
	private int EndOffsetInMilliseconds;
	/**
	 * The image setters keep the caller's array itself and the getters hand that same array back,
	 * so a later change to it shows here. Both images stay null until set.
	 */
	private byte[] EndPhoneImage;
	private long ResultID;
	private int ScriptElementID;
	private int StartOffsetInMilliseconds;
	private byte[] StartPhoneImage;
	private int StepNumber;
	private long TempID;

	public ResultStepInfo()
	{
	}

	public ResultStepInfo(NetSession session)
	{
		super(session);
	}

	/** Returns the ResultStepInfo carried by the message, or null if it carries another one. */
	public static ResultStepInfo factory(NetMessage message)
	{
		return decode(message, ResultStepInfo.class);
	}

	public int getEndOffsetInMilliseconds() { return EndOffsetInMilliseconds; }
	public void setEndOffsetInMilliseconds(int value) { EndOffsetInMilliseconds = value; }

	public byte[] getEndPhoneImage() { return EndPhoneImage; }
	public void setEndPhoneImage(byte[] value) { EndPhoneImage = value; }

	public long getResultID() { return ResultID; }
	public void setResultID(long value) { ResultID = value; }

	public int getScriptElementID() { return ScriptElementID; }
	public void setScriptElementID(int value) { ScriptElementID = value; }

	public int getStartOffsetInMilliseconds() { return StartOffsetInMilliseconds; }
	public void setStartOffsetInMilliseconds(int value) { StartOffsetInMilliseconds = value; }

	public byte[] getStartPhoneImage() { return StartPhoneImage; }
	public void setStartPhoneImage(byte[] value) { StartPhoneImage = value; }

	public int getStepNumber() { return StepNumber; }
	public void setStepNumber(int value) { StepNumber = value; }

	public long getTempID() { return TempID; }
	public void setTempID(long value) { TempID = value; }
}
