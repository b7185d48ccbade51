package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Starts the video quality monitoring of the device against a group of indicators (stopped by
 * VMonitorStop).
 */
public class VMonitorStart extends NetObject
{
	private int KpiGroupID;

	public VMonitorStart()
	{
	}

	public VMonitorStart(NetSession session)
	{
		super(session);
	}

	/** Returns the VMonitorStart carried by the message, or null if it carries another one. */
	public static VMonitorStart factory(NetMessage message)
	{
		return decode(message, VMonitorStart.class);
	}

	public int getKpiGroupID() { return KpiGroupID; }
	public void setKpiGroupID(int value) { KpiGroupID = value; }
}
