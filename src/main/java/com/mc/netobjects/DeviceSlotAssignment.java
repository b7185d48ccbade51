package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of ScheduleTrigger.
 */
public class DeviceSlotAssignment extends NetObject
{
	private int MCD;
	private String Name;

	public DeviceSlotAssignment()
	{
	}

	public DeviceSlotAssignment(NetSession session)
	{
		super(session);
	}

	/** Returns the DeviceSlotAssignment carried by the message, or null if it carries another one. */
	public static DeviceSlotAssignment factory(NetMessage message)
	{
		return decode(message, DeviceSlotAssignment.class);
	}

	public int getMCD() { return MCD; }
	public void setMCD(int value) { MCD = value; }

	public String getName() { return Name; }
	public void setName(String value) { Name = value; }
}
