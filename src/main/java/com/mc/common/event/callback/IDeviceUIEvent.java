package com.mc.common.event.callback;

import com.mc.common.ensemble.DeviceIF;

/**
 * Told about a device's connection to its ensemble server and about its lock (time-outs, revoked
 * locks, the wait queue).
 */
public interface IDeviceUIEvent {

	/**
	 * The device has been idle for that long; its lock ends soon unless it is used
	 */
	void eventDeviceTimeoutNear(DeviceIF deviceIF, int inactiveMinutes);

	/**
	 * The lock on the device was taken away
	 */
	void eventDeviceLockRevoked(DeviceIF deviceIF, String reason);

	void eventDeviceRevokedFromQueue(DeviceIF deviceIF, String reason);

	/**
	 * The device the user waited for in its queue is free
	 */
	void eventDeviceAvailableFromQueue(DeviceIF deviceIF);

	/**
	 * A reservation of the device by someone else starts in that many minutes
	 */
	void eventDeviceReservationNear(DeviceIF deviceIF, int reservationMinutes);

	void eventDeviceRevokeAheadWarning(DeviceIF deviceIF, String title, String reason);

	/**
	 * The ensemble server could not be reached
	 * 
	 * @return true if the listener dealt with it
	 */
	boolean eventEnsembleConnectError(DeviceIF deviceIF, String reason);

	void eventEnsembleConnectedEvent(DeviceIF deviceIF);

	/**
	 * The ensemble server refused the login
	 * 
	 * @param invalidDevice
	 *            the server does not host the device
	 * @param badSession
	 *            the server does not know the session
	 * @return true if the listener dealt with it
	 */
	boolean eventEnsembleAuthError(DeviceIF deviceIF, boolean invalidDevice, boolean badSession, boolean duringReconnect);

	/**
	 * The connection to the ensemble server was lost
	 */
	void eventEnsembleNotConnected(DeviceIF deviceIF);

	void eventEnsembleInfoMessage(String title, String message);
}
