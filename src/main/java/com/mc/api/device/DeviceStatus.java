package com.mc.api.device;

import com.mc.api.device.helper.LockHelper;
import com.mc.common.ensemble.DeviceIF;

import java.util.Collection;
import java.util.HashSet;

/**
 * <p>Encapsulation class for a particular Device that provides
 * access to the status information for that device. It is initialised
 * from a DeviceIF instance.</p>
 * 
 * <p>The status information provided includes:</p>
 * 
 * <ul>
 *   <li>online status</li>
 *   <li>locked status, and locked by who and in which lock(s)</li>
 *   <li>availability and cleaning status</li>
 * </ul>
 *  
 * <p>Instances of this object can be used to interrogate the status of devices</p>
 * 
 * <p>See also {@link com.mc.common.ensemble.DeviceIF}.</p>
 * 
 * @see com.mc.common.ensemble.DeviceIF
 * @see com.mc.api.device.Device
 * 
 *
 */
public final class DeviceStatus
{
	private static final String UNKNOWN = "Unknown";
	private static final String DISCONNECTED = "Disconnected";
	
	public enum DeviceErrorCode
	{
		LOCKED_BY_ANOTHER_USER,
		DEVICE_CONNECT_FAILURE,
		SIMCARD_LOCK_FAILURE,
		LICENSE_CHECK_FAILURE,
		TIMED_OUT_WAITING;
	}
	
	private final DeviceIF deviceIF;
	private DeviceErrorCode errorCode;
	
	/**
	 * A null deviceIF presets DEVICE_CONNECT_FAILURE. Every getter then returns its fallback: no
	 * locks, false, zero, "Unknown" or "Disconnected".
	 */
	public DeviceStatus(DeviceIF deviceIF)
	{
		this.deviceIF = deviceIF;
		if(deviceIF == null)
			setErrorCode(DeviceErrorCode.DEVICE_CONNECT_FAILURE);
	}
	
	/**
     * Return the locks if the device is locked.
     * 
     * @return A Collection of LockType objects.
     */
	public Collection<LockHelper.LockType> getLocks()
	{
		if(deviceIF != null)
		{
			// A new set is built on each call, so changes by the caller do not affect this status.
			// The flags are independent, so several lock types can appear together.
			Collection<LockHelper.LockType> locks = new HashSet<LockHelper.LockType>();
			if(deviceIF.getIsLockedPrimary())
				locks.add(LockHelper.LockType.PRIMARY);
			if(deviceIF.getIsLockedTest())
				locks.add(LockHelper.LockType.TEST);
			if(deviceIF.getIsLockedMonitor())
				locks.add(LockHelper.LockType.MONITOR);
			if(deviceIF.getIsLockedSubtest())
				locks.add(LockHelper.LockType.SUBTEST);
			
			return locks;
		}
		return new HashSet<LockHelper.LockType>();
	}
	
	/**
	 * This can overwrite the constructor's preset. With a non-null deviceIF the code is null until
	 * set.
	 */
	public void setErrorCode(DeviceErrorCode errorCode)
	{
		this.errorCode = errorCode;
	}
	
	public DeviceErrorCode getErrorCode()
	{
		return errorCode;
	}
	
	/**
	 * <p>Method to indicate whether this device is
	 * currently online.</p>
	 * 
	 * @return boolean indicating device connectivity
	 */
	public boolean isOnline()
	{
		if(deviceIF != null)
			return deviceIF.getDeviceOnline();
		return false;
	}
	
	/**
	 * <p>Method to indicate whether this device is
	 * currently available for use.</p>
	 * 
	 * @return boolean indicating device availability
	 */
	public boolean isAvailable()
	{
		if(deviceIF != null)
			return deviceIF.getDeviceAvailable();
		return false;
	}
	
	/**
	 * <p>Method to indicate whether the device is
	 * currently being cleaned.</p>
	 * 
	 * @return boolean indicating whether this device
	 * 			is currently being cleaned
	 * 
	 * @see com.mc.common.ensemble.DeviceIF
	 */
	public boolean isBeingCleaned()
	{
		if(deviceIF != null)
			return deviceIF.getDeviceBeingCleaned();
		return false;
	}
	
	/**
	 * <p>Method to indicate whether this device is
	 * currently locked in the primary, subtest,
	 * monitor or test locks.</p>
	 * 
	 * @return boolean indicating device lock status
	 * 			of the device (for any user)
	 */
	public boolean isLocked()
	{
		// This is true exactly when getLocks would return a non-empty collection.
		if(deviceIF != null)
			return deviceIF.getIsLockedPrimary() || deviceIF.getIsLockedTest() || 
				   deviceIF.getIsLockedMonitor() || deviceIF.getIsLockedSubtest();
		return false;
	}
	
	/**
	 * <p>Method to indicate the number of clients
	 * that are requesting locks on this device.</p>
	 * 
	 * @return int indicating size of wait queue for
	 * 			this device
	 */
	public int getWaitQueueSize()
	{
		if(deviceIF != null)
			return deviceIF.getDeviceWaitQueueSize();
		return 0;
	}
	
	/**
	 * <p>Method to retrieve unique identifier of holder of locks
	 * for this device.</p>
	 * 
	 * @return int corresponding to the current client
	 * 			identifier, or zero if no device interface is available
	 */
	public int getDeviceOwnerID()
	{
		if(deviceIF != null)
			return deviceIF.getDeviceOwnerUserID();
		return 0;
	}
	
	/**
	 * <p>Method to retrieve string-based identifier of holder of 
	 * locks for this device.</p>
	 * 
	 * @return String corresponding to the current client
	 * 			identifier and/or displayName, or "Unknown" if no
	 * 			device interface is available
	 */
	public String getDeviceOwner()
	{
		if(deviceIF != null)
			return deviceIF.getDeviceOwner();
		// The fallback differs from getStatusMessage, which returns "Disconnected".
		return UNKNOWN;
	}
	
	/**
	 * <p>Method to retrieve the last-known status message
	 * associated with the monitoring of the current device.</p>
	 * 
	 * @return String representing extended status; this is
	 * 		equivalent to applying toString on a DeviceStatus
	 * 		instance
	 */
	public String getStatusMessage()
	{
		if(deviceIF != null)
			return deviceIF.getDeviceStatus();
		return DISCONNECTED;
	}
	
	/**
	 * <p>Overridden toString method that returns the same
	 * result as calling getStatusMessage.</p>
	 * 
	 * @see com.mc.api.device.DeviceStatus#getStatusMessage()
	 * 
	 * @return String representing extended status
	 */
	public String toString()
	{
		// This delegates, so it shows the same fallback when there is no device interface.
		return getStatusMessage();
	}
}
