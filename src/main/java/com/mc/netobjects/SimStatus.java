package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class SimStatus extends NetObject
{
	private boolean IsSimConnected;
	private boolean IsSwitchAvailable;
	private boolean LocalSimPresent;
	private SimCardStatus[] SimCardStatus = new SimCardStatus[0];

	public SimStatus()
	{
	}

	public SimStatus(NetSession session)
	{
		super(session);
	}

	/** Returns the SimStatus carried by the message, or null if it carries another one. */
	public static SimStatus factory(NetMessage message)
	{
		return decode(message, SimStatus.class);
	}

	public boolean getIsSimConnected() { return IsSimConnected; }
	public void setIsSimConnected(boolean value) { IsSimConnected = value; }

	public boolean getIsSwitchAvailable() { return IsSwitchAvailable; }
	public void setIsSwitchAvailable(boolean value) { IsSwitchAvailable = value; }

	public boolean getLocalSimPresent() { return LocalSimPresent; }
	public void setLocalSimPresent(boolean value) { LocalSimPresent = value; }

	public SimCardStatus[] getSimCardStatus() { return SimCardStatus; }
	public void setSimCardStatus(SimCardStatus[] value) { SimCardStatus = value == null ? new SimCardStatus[0] : value; }

	/** Appends a new SimCardStatus to SimCardStatus and returns it. */
	public SimCardStatus growSimCardStatus()
	{
		SimCardStatus item = new SimCardStatus();
		SimCardStatus = append(SimCardStatus, item);
		return item;
	}
}
