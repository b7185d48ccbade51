package com.mc.common.util.tunnel.deviceLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mc.common.Log;

/**
 * Logging of a device's own log: turns it on and off, and hands the lines the device sends to the
 * listeners. The connection to the device supplies how logging is switched, and passes each line
 * received to messageReceived.
 */
public abstract class DeviceLogSupport {

	private final List<DeviceLogListener> listeners = new CopyOnWriteArrayList<DeviceLogListener>();
	private volatile boolean logging;

	/**
	 * Asks the device to start or stop sending its log
	 */
	protected abstract void requestLogging(boolean on);

	public void addLogListener(DeviceLogListener listener) {
		if (listener != null)
			listeners.add(listener);
	}

	public void removeLogListener(DeviceLogListener listener) {
		listeners.remove(listener);
	}

	public synchronized void startLogging() {
		if (!logging) {
			requestLogging(true);
			logging = true;
		}
	}

	public synchronized void stopLogging() {
		if (logging) {
			logging = false;
			requestLogging(false);
		}
	}

	/**
	 * Hands a part of the device's log to the listeners, while logging is on
	 */
	public void messageReceived(String message) {
		if (!logging)
			return;
		for (DeviceLogListener listener : listeners) {
			try {
				listener.deviceLogMessageReceived(message);
			} catch (RuntimeException e) {
				Log.error("Error handing a device log line to " + listener, e);
			}
		}
	}
}
