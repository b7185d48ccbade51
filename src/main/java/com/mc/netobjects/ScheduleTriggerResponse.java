/*
 * Holds a Success flag, an ErrorMessage, a ScheduleID and a long TriggerID, with no rule enforced
 * between them.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class ScheduleTriggerResponse extends NetObject
{
	/**
	 * A new instance reads Success false and ErrorMessage null, so one that was never filled in
	 * looks like a failure with no message.
	 */
	private String ErrorMessage;
	private int ScheduleID;
	private boolean Success;
	/**
	 * A long, matching TriggerID in ScheduleExecutionStatus.
	 */
	private long TriggerID;

	public ScheduleTriggerResponse()
	{
	}

	public ScheduleTriggerResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the ScheduleTriggerResponse carried by the message, or null if it carries another one. */
	public static ScheduleTriggerResponse factory(NetMessage message)
	{
		return decode(message, ScheduleTriggerResponse.class);
	}

	public String getErrorMessage() { return ErrorMessage; }
	public void setErrorMessage(String value) { ErrorMessage = value; }

	public int getScheduleID() { return ScheduleID; }
	public void setScheduleID(int value) { ScheduleID = value; }

	public boolean getSuccess() { return Success; }
	public void setSuccess(boolean value) { Success = value; }

	public long getTriggerID() { return TriggerID; }
	public void setTriggerID(long value) { TriggerID = value; }
}
