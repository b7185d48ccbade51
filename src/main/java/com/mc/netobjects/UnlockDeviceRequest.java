package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Releases locks on a device, answered by a DeviceStatus.
 */
public class UnlockDeviceRequest extends NetObject
{
	private boolean UnlockMonitor;
	private boolean UnlockPrimary;
	private boolean UnlockSubtest;
	private boolean UnlockTest;

	public UnlockDeviceRequest()
	{
	}

	public UnlockDeviceRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the UnlockDeviceRequest carried by the message, or null if it carries another one. */
	public static UnlockDeviceRequest factory(NetMessage message)
	{
		return decode(message, UnlockDeviceRequest.class);
	}

	public boolean getUnlockMonitor() { return UnlockMonitor; }
	public void setUnlockMonitor(boolean value) { UnlockMonitor = value; }

	public boolean getUnlockPrimary() { return UnlockPrimary; }
	public void setUnlockPrimary(boolean value) { UnlockPrimary = value; }

	public boolean getUnlockSubtest() { return UnlockSubtest; }
	public void setUnlockSubtest(boolean value) { UnlockSubtest = value; }

	public boolean getUnlockTest() { return UnlockTest; }
	public void setUnlockTest(boolean value) { UnlockTest = value; }
}
