package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * The state of a device, pushed by its ensemble server after login and whenever it changes, and the
 * answer to DeviceStatusRequest and UnlockDeviceRequest. The IsLocked fields tell the locks held by the
 * receiving session; Owner and OwnerUserID name the user holding a lock (empty, 0 when none);
 * IsAvailable is true when nobody holds a lock.
 */
public class DeviceStatus extends NetObject
{
	private int AudioBufferSize;
	private HardwareControl Hardware = new HardwareControl();
	private boolean IsAudioEnabled;
	private boolean IsAvailable;
	private boolean IsBeingCleaned;
	private boolean IsLcdLightOn;
	private boolean IsLockedMonitor;
	private boolean IsLockedPrimary;
	private boolean IsLockedSubtest;
	private boolean IsLockedTest;
	private boolean IsOnline;
	private boolean IsSimConnected;
	private String Owner;
	private int OwnerUserID;
	private int SimPosition;
	private String Status;
	private int WaitQueueSize;

	public DeviceStatus()
	{
	}

	public DeviceStatus(NetSession session)
	{
		super(session);
	}

	/** Returns the DeviceStatus carried by the message, or null if it carries another one. */
	public static DeviceStatus factory(NetMessage message)
	{
		return decode(message, DeviceStatus.class);
	}

	public int getAudioBufferSize() { return AudioBufferSize; }
	public void setAudioBufferSize(int value) { AudioBufferSize = value; }

	public HardwareControl getHardware() { return Hardware; }
	public void setHardware(HardwareControl value) { Hardware = value; }

	public boolean getIsAudioEnabled() { return IsAudioEnabled; }
	public void setIsAudioEnabled(boolean value) { IsAudioEnabled = value; }

	public boolean getIsAvailable() { return IsAvailable; }
	public void setIsAvailable(boolean value) { IsAvailable = value; }

	public boolean getIsBeingCleaned() { return IsBeingCleaned; }
	public void setIsBeingCleaned(boolean value) { IsBeingCleaned = value; }

	public boolean getIsLcdLightOn() { return IsLcdLightOn; }
	public void setIsLcdLightOn(boolean value) { IsLcdLightOn = value; }

	public boolean getIsLockedMonitor() { return IsLockedMonitor; }
	public void setIsLockedMonitor(boolean value) { IsLockedMonitor = value; }

	public boolean getIsLockedPrimary() { return IsLockedPrimary; }
	public void setIsLockedPrimary(boolean value) { IsLockedPrimary = value; }

	public boolean getIsLockedSubtest() { return IsLockedSubtest; }
	public void setIsLockedSubtest(boolean value) { IsLockedSubtest = value; }

	public boolean getIsLockedTest() { return IsLockedTest; }
	public void setIsLockedTest(boolean value) { IsLockedTest = value; }

	public boolean getIsOnline() { return IsOnline; }
	public void setIsOnline(boolean value) { IsOnline = value; }

	public boolean getIsSimConnected() { return IsSimConnected; }
	public void setIsSimConnected(boolean value) { IsSimConnected = value; }

	public String getOwner() { return Owner; }
	public void setOwner(String value) { Owner = value; }

	public int getOwnerUserID() { return OwnerUserID; }
	public void setOwnerUserID(int value) { OwnerUserID = value; }

	public int getSimPosition() { return SimPosition; }
	public void setSimPosition(int value) { SimPosition = value; }

	public String getStatus() { return Status; }
	public void setStatus(String value) { Status = value; }

	public int getWaitQueueSize() { return WaitQueueSize; }
	public void setWaitQueueSize(int value) { WaitQueueSize = value; }
}
