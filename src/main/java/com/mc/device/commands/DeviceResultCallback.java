/*
 * Callback for commands whose reply carries only success and error text.
 */
package com.mc.device.commands;

public interface DeviceResultCallback extends ResultCallbackBase {
	public void callback(boolean wasSuccess, String errorMessage);
}
