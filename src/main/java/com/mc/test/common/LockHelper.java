package com.mc.test.common;

import com.mc.common.Config;
import com.mc.common.Log;
import com.mc.netobjects.GetSimStatus;
import com.mc.netobjects.SimCardStatus;
import com.mc.netobjects.SimStatus;

/**
 * Helper used in conjunction with the lock command. This is good for test
 * scripts that have a library of methods that could be used by multiple test
 * scripts. This helper object would only need memory when locking
 * functionality is used.
 */
public final class LockHelper extends com.mc.api.device.helper.LockHelper {

	public static int SIM_NOT_AVAILABLE = -1;
	public static int SIM_LOCKED_BY_OTHER = -2;
	public static int SIM_AVAILABLE = 0;

	private boolean m_retainSim = false;

	/** Create the Lock Helper. This is a special "Test" helper. */
	public LockHelper() {
		super(LockType.TEST);
	}

	/** Reset the lock helper to the default state. */
	@Override
	public void resetToDefault() {
		// The config value is in seconds and is converted to milliseconds. The default of 10 gives
		// 10000.
		setWaitTime(Config.get("api.deviceLockTimeout", 10) * 1000);
		m_retainSim = false;
	}

	/**
	 * This function is a precondition for locking an interface. It will respond
	 * with true if the lock will need an interface restart, false otherwise
	 * 
	 * 
	 * @param deviceInterface
	 * @return True if it looks like a restart will be needed
	 */
	public boolean isRestartNeeded(DeviceInterface deviceInterface) {
		boolean restartRequired = true;

		// SIM status is queried only when the device is test-locked or primary-locked, or is not
		// monitor-locked. Otherwise no restart is reported.
		if (deviceInterface.getDeviceIF().getIsLockedTest()
				|| deviceInterface.getDeviceIF().getIsLockedPrimary()
				|| !deviceInterface.getDeviceIF().getIsLockedMonitor()) {

			final GetSimStatus simS = new GetSimStatus();
			SimStatus simStatus = SimStatus.factory(simS
					.sendSync(deviceInterface.getDeviceIF()));

			SimCardStatus[] simCardStatus = simStatus.getSimCardStatus();
			// With a local SIM, or with no SIM switch, no restart is reported.
			if (simStatus.getLocalSimPresent()) {
				// We are going to assume that when there is a local sim present
				// we get to lock the phone
				// since the sim is local and thus can not be locked
				Log.debug2("Local Sim Present", "");
				return false;
			}

			if (simStatus.getIsSwitchAvailable()) {
				// A connected switch is needed to search the slots. If it is not connected, or no
				// slot matches, a restart is reported.
				if (simStatus.getIsSimConnected()) {
					for (SimCardStatus status : simCardStatus) {
						Log.debug2("Sim Status, locked by", Integer
								.toString(status.getLockedByDevice()));
						Log.debug2("Sim Status, Available", Boolean
								.toString(status.getSimAvailable()));
						Log.debug2("Sim Status, Sim Card Position", Integer
								.toString(getSimCardPosition()));
						// A slot counts as already held only when this device's jumper position
						// locked it, a SIM is present, and its position equals this helper's
						// position.
						if ((status.getLockedByDevice() != deviceInterface
								.getDeviceIF().getDevice().getJumperPosition())
								|| !status.getSimPresent()
								|| status.getSimPosition() != getSimCardPosition()) {
							continue;
						} else {
							// This means that the device with this driver has
							// already locked the SIM slot
							// so no restart is needed
							restartRequired = false;
							break;
						}
					}
				}
			} else {
				Log.debug2("Sim Switch not available", "");
				return false;
			}

		} else {
			Log.debug2("Device not locked", "");
			return false;
		}

		// return the restart status
		return restartRequired;
	}

	/** Turn sim retain on or off. */
	public void setSimRetain(boolean retain) {
		m_retainSim = retain;
	}

	/** @return whether sim retain is on or off. */
	public boolean getSimRetain() {
		return m_retainSim;
	}
}
