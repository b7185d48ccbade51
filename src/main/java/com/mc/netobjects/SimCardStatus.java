/*
 * Describes one entry of the SimCardStatus array held by SimStatus, where
 * SimStatus.growSimCardStatus adds an empty entry and setSimCardStatus replaces the whole array.
 * Each getter returns its field as stored, and each setter stores its argument without checks.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of SimStatus.
 */
public class SimCardStatus extends NetObject
{
	/**
	 * With either constructor, these fields keep Java defaults until set: the two ints start at 0
	 * and the two booleans start at false.
	 */
	private int LockedByDevice;
	private boolean SimAvailable;
	private int SimPosition;
	private boolean SimPresent;

	public SimCardStatus()
	{
	}

	public SimCardStatus(NetSession session)
	{
		super(session);
	}

	/** Returns the SimCardStatus carried by the message, or null if it carries another one. */
	public static SimCardStatus factory(NetMessage message)
	{
		return decode(message, SimCardStatus.class);
	}

	public int getLockedByDevice() { return LockedByDevice; }
	public void setLockedByDevice(int value) { LockedByDevice = value; }

	public boolean getSimAvailable() { return SimAvailable; }
	public void setSimAvailable(boolean value) { SimAvailable = value; }

	public int getSimPosition() { return SimPosition; }
	public void setSimPosition(int value) { SimPosition = value; }

	public boolean getSimPresent() { return SimPresent; }
	public void setSimPresent(boolean value) { SimPresent = value; }
}
