/*
 * Callback for replies that also return up to four data strings.
 */
package com.mc.device.commands;

public interface DeviceResultCallbackLong extends ResultCallbackBase {
	public void callback(boolean wasSuccess, String errorMessage, String returnData, String returnData2, String returnData3, String returnData4);
}
