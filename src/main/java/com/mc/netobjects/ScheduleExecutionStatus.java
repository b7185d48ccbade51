/*
 * Carries the state of one schedule execution: the customer, schedule, trigger and primary device
 * it concerns, plus Status and Details as free text.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server, also a message from the server.
 */
public class ScheduleExecutionStatus extends NetObject
{
	/**
	 * Each int ID reads 0 until set.
	 */
	private int CustomerID;
	private String Details;
	private int PrimaryDeviceMCD;
	private int ScheduleID;
	/**
	 * Status can be any string, with no check against a fixed set, and Details likewise. Both are
	 * null until set.
	 */
	private String Status;
	/**
	 * TriggerID is a long, as in ScheduleTriggerResponse, while the other IDs are ints.
	 */
	private long TriggerID;

	public ScheduleExecutionStatus()
	{
	}

	public ScheduleExecutionStatus(NetSession session)
	{
		super(session);
	}

	/** Returns the ScheduleExecutionStatus carried by the message, or null if it carries another one. */
	public static ScheduleExecutionStatus factory(NetMessage message)
	{
		return decode(message, ScheduleExecutionStatus.class);
	}

	public int getCustomerID() { return CustomerID; }
	public void setCustomerID(int value) { CustomerID = value; }

	public String getDetails() { return Details; }
	public void setDetails(String value) { Details = value; }

	public int getPrimaryDeviceMCD() { return PrimaryDeviceMCD; }
	public void setPrimaryDeviceMCD(int value) { PrimaryDeviceMCD = value; }

	public int getScheduleID() { return ScheduleID; }
	public void setScheduleID(int value) { ScheduleID = value; }

	public String getStatus() { return Status; }
	public void setStatus(String value) { Status = value; }

	public long getTriggerID() { return TriggerID; }
	public void setTriggerID(long value) { TriggerID = value; }
}
