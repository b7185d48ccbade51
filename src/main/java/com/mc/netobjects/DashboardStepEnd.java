package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class DashboardStepEnd extends NetObject
{
	private int ElapsedTime;
	private int ID;
	private String ReturnCode;

	public DashboardStepEnd()
	{
	}

	public DashboardStepEnd(NetSession session)
	{
		super(session);
	}

	/** Returns the DashboardStepEnd carried by the message, or null if it carries another one. */
	public static DashboardStepEnd factory(NetMessage message)
	{
		return decode(message, DashboardStepEnd.class);
	}

	public int getElapsedTime() { return ElapsedTime; }
	public void setElapsedTime(int value) { ElapsedTime = value; }

	public int getID() { return ID; }
	public void setID(int value) { ID = value; }

	public String getReturnCode() { return ReturnCode; }
	public void setReturnCode(String value) { ReturnCode = value; }
}
