package com.mc.common.device_bridge;

/**
 * The steps of an application upload to a device that the server reports.
 */
public enum BridgeStatusMessage {
	/** The ensemble server has the application */
	APP_APPICATION_DOWNLOADED,
	/** The application is on the device */
	APP_APPLICATION_UPLOADED;

	/**
	 * @return the step of that status code, null for another code
	 */
	public static BridgeStatusMessage resolveMessage(String statusCode) {
		for (BridgeStatusMessage status : values()) {
			if (status.name().equalsIgnoreCase(statusCode == null ? "" : statusCode.trim()))
				return status;
		}
		return null;
	}
}
