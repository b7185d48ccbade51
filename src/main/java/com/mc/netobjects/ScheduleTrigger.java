package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server.
 */
public class ScheduleTrigger extends NetObject
{
	private int PrimaryDeviceMCD;
	private int ScheduleID;
	private DeviceSlotAssignment[] DeviceSlotAssignment = new DeviceSlotAssignment[0];
	private NameValuePair[] NameValuePair = new NameValuePair[0];

	public ScheduleTrigger()
	{
	}

	public ScheduleTrigger(NetSession session)
	{
		super(session);
	}

	/** Returns the ScheduleTrigger carried by the message, or null if it carries another one. */
	public static ScheduleTrigger factory(NetMessage message)
	{
		return decode(message, ScheduleTrigger.class);
	}

	public int getPrimaryDeviceMCD() { return PrimaryDeviceMCD; }
	public void setPrimaryDeviceMCD(int value) { PrimaryDeviceMCD = value; }

	public int getScheduleID() { return ScheduleID; }
	public void setScheduleID(int value) { ScheduleID = value; }

	public DeviceSlotAssignment[] getDeviceSlotAssignment() { return DeviceSlotAssignment; }
	public void setDeviceSlotAssignment(DeviceSlotAssignment[] value) { DeviceSlotAssignment = value == null ? new DeviceSlotAssignment[0] : value; }

	/** Appends a new DeviceSlotAssignment to DeviceSlotAssignment and returns it. */
	public DeviceSlotAssignment growDeviceSlotAssignment()
	{
		DeviceSlotAssignment item = new DeviceSlotAssignment();
		DeviceSlotAssignment = append(DeviceSlotAssignment, item);
		return item;
	}

	public NameValuePair[] getNameValuePair() { return NameValuePair; }
	public void setNameValuePair(NameValuePair[] value) { NameValuePair = value == null ? new NameValuePair[0] : value; }

	/** Appends a new NameValuePair to NameValuePair and returns it. */
	public NameValuePair growNameValuePair()
	{
		NameValuePair item = new NameValuePair();
		NameValuePair = append(NameValuePair, item);
		return item;
	}
}
