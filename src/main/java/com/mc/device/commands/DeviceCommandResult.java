/*
 * Result callback that reports only success and an error message.
 */
package com.mc.device.commands;

public interface DeviceCommandResult extends ResultCallbackBase {
	
	public void callback(boolean wasSuccess, String errorMessage);
}
