package com.mc.api.script;

import com.mc.common.ensemble.DeviceIF;
import com.mc.device.commands.DeviceCommandList;

/**
 * Runs common command sequences on the device's agent as one batch.
 */
public class SubscriptSupport {

	/**
	 * Opens the URL in the device's browser, first closing the browser sessions and clearing its cache
	 * if asked.
	 * 
	 * @return whether every command succeeded; if not, the reason is appended to errorMessageOut
	 */
	public static boolean runOpenBrowser(DeviceIF deviceIF, String url, boolean clearCache, boolean closeAllSessions,
			StringBuilder errorMessageOut) {
		return DeviceCommandList.getDeviceCommandList(deviceIF).resetBrowserWait(closeAllSessions, clearCache, url,
				errorMessageOut);
	}
}
