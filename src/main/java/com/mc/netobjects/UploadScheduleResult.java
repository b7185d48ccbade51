/*
 * Carries the record of one schedule run to the access server. It holds IDs for the customer,
 * project, schedule, result and test suite script, a name and description, who ran it, the
 * script's return code, the start time and the total run time. It also holds three arrays of
 * ResultInfo, ResultStepInfo and ResultVariableInfo. Each array starts empty and is filled either
 * in one step through its setter or entry by entry through its grow method, which adds an empty
 * item for the caller to fill. The scalar fields are plain getter and setter pairs with no checks.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server.
 */
public class UploadScheduleResult extends NetObject
{
	private int CustomerID;
	private String Description;
	private boolean IsTestsuiteCallscript;
	private String Name;
	private int ProjectID;
	/**
	 * Starts as an empty array, so getResultInfo returns a zero-length array rather than null
	 * before anything is added.
	 */
	private ResultInfo[] ResultInfo = new ResultInfo[0];
	private String RunBy;
	private int ScheduleID;
	private int ScheduleResultID;
	private String ScriptReturnCode;
	/**
	 * A long with no unit given here, unlike TotalRunTimeInMilliseconds, whose unit is in its
	 * name.
	 */
	private long StartTime;
	private int TestsuiteScriptID;
	/**
	 * An int of milliseconds tops out at 2147483647, about 24.8 days, so a longer run does not
	 * fit.
	 */
	private int TotalRunTimeInMilliseconds;
	private ResultStepInfo[] ResultStepInfo = new ResultStepInfo[0];
	private ResultVariableInfo[] ResultVariableInfo = new ResultVariableInfo[0];

	public UploadScheduleResult()
	{
	}

	public UploadScheduleResult(NetSession session)
	{
		super(session);
	}

	/** Returns the UploadScheduleResult carried by the message, or null if it carries another one. */
	public static UploadScheduleResult factory(NetMessage message)
	{
		return decode(message, UploadScheduleResult.class);
	}

	public int getCustomerID() { return CustomerID; }
	public void setCustomerID(int value) { CustomerID = value; }

	public String getDescription() { return Description; }
	public void setDescription(String value) { Description = value; }

	public boolean getIsTestsuiteCallscript() { return IsTestsuiteCallscript; }
	public void setIsTestsuiteCallscript(boolean value) { IsTestsuiteCallscript = value; }

	public String getName() { return Name; }
	public void setName(String value) { Name = value; }

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }

	public ResultInfo[] getResultInfo() { return ResultInfo; }
	/**
	 * Maps null to a new empty array, so the field is non-null after any setter call;
	 * setResultStepInfo and setResultVariableInfo do the same.
	 */
	public void setResultInfo(ResultInfo[] value) { ResultInfo = value == null ? new ResultInfo[0] : value; }

	/** Appends a new ResultInfo to ResultInfo and returns it. */
	public ResultInfo growResultInfo()
	{
		ResultInfo item = new ResultInfo();
		// Java arrays cannot grow, so an array taken earlier from getResultInfo keeps its old
		// length and lacks the new item. Read the field again after growing.
		ResultInfo = append(ResultInfo, item);
		return item;
	}

	public String getRunBy() { return RunBy; }
	public void setRunBy(String value) { RunBy = value; }

	public int getScheduleID() { return ScheduleID; }
	public void setScheduleID(int value) { ScheduleID = value; }

	public int getScheduleResultID() { return ScheduleResultID; }
	public void setScheduleResultID(int value) { ScheduleResultID = value; }

	public String getScriptReturnCode() { return ScriptReturnCode; }
	public void setScriptReturnCode(String value) { ScriptReturnCode = value; }

	public long getStartTime() { return StartTime; }
	public void setStartTime(long value) { StartTime = value; }

	public int getTestsuiteScriptID() { return TestsuiteScriptID; }
	public void setTestsuiteScriptID(int value) { TestsuiteScriptID = value; }

	public int getTotalRunTimeInMilliseconds() { return TotalRunTimeInMilliseconds; }
	public void setTotalRunTimeInMilliseconds(int value) { TotalRunTimeInMilliseconds = value; }

	public ResultStepInfo[] getResultStepInfo() { return ResultStepInfo; }
	public void setResultStepInfo(ResultStepInfo[] value) { ResultStepInfo = value == null ? new ResultStepInfo[0] : value; }

	/** Appends a new ResultStepInfo to ResultStepInfo and returns it. */
	public ResultStepInfo growResultStepInfo()
	{
		ResultStepInfo item = new ResultStepInfo();
		ResultStepInfo = append(ResultStepInfo, item);
		return item;
	}

	public ResultVariableInfo[] getResultVariableInfo() { return ResultVariableInfo; }
	public void setResultVariableInfo(ResultVariableInfo[] value) { ResultVariableInfo = value == null ? new ResultVariableInfo[0] : value; }

	/** Appends a new ResultVariableInfo to ResultVariableInfo and returns it. */
	public ResultVariableInfo growResultVariableInfo()
	{
		ResultVariableInfo item = new ResultVariableInfo();
		ResultVariableInfo = append(ResultVariableInfo, item);
		return item;
	}
}
