package com.mc.common.util.tunnel.deviceLog;

/**
 * Receives the lines of a device's own log while it is being logged
 */
public interface DeviceLogListener {

	void deviceLogMessageReceived(String message);
}
