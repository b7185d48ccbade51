package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Asks the ensemble server for locks on a device, answered by LockDeviceResponse: Success when the
 * locks are granted (the server's licence check passing: LicenseStatus), otherwise LicenseStatus false
 * for a licence refusal, or DeviceUpdate.IsOnline true when another user holds a lock.
 */
public class LockDeviceRequest extends NetObject
{
	private int BillingCodeID;
	private int CustomerPackageInstanceID;
	private int CustomerUsageID;
	private boolean LockMonitor;
	private boolean LockPrimary;
	private boolean LockSubtest;
	private boolean LockTest;
	private String ReservationID;
	private int ReservationMinutes;
	private String SessionName;
	private int UserUsageID;
	private boolean WaitInQueue;

	public LockDeviceRequest()
	{
	}

	public LockDeviceRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the LockDeviceRequest carried by the message, or null if it carries another one. */
	public static LockDeviceRequest factory(NetMessage message)
	{
		return decode(message, LockDeviceRequest.class);
	}

	public int getBillingCodeID() { return BillingCodeID; }
	public void setBillingCodeID(int value) { BillingCodeID = value; }

	public int getCustomerPackageInstanceID() { return CustomerPackageInstanceID; }
	public void setCustomerPackageInstanceID(int value) { CustomerPackageInstanceID = value; }

	public int getCustomerUsageID() { return CustomerUsageID; }
	public void setCustomerUsageID(int value) { CustomerUsageID = value; }

	public boolean getLockMonitor() { return LockMonitor; }
	public void setLockMonitor(boolean value) { LockMonitor = value; }

	public boolean getLockPrimary() { return LockPrimary; }
	public void setLockPrimary(boolean value) { LockPrimary = value; }

	public boolean getLockSubtest() { return LockSubtest; }
	public void setLockSubtest(boolean value) { LockSubtest = value; }

	public boolean getLockTest() { return LockTest; }
	public void setLockTest(boolean value) { LockTest = value; }

	public String getReservationID() { return ReservationID; }
	public void setReservationID(String value) { ReservationID = value; }

	public int getReservationMinutes() { return ReservationMinutes; }
	public void setReservationMinutes(int value) { ReservationMinutes = value; }

	public String getSessionName() { return SessionName; }
	public void setSessionName(String value) { SessionName = value; }

	public int getUserUsageID() { return UserUsageID; }
	public void setUserUsageID(int value) { UserUsageID = value; }

	public boolean getWaitInQueue() { return WaitInQueue; }
	public void setWaitInQueue(boolean value) { WaitInQueue = value; }
}
