package com.mc.common.device_bridge;

/**
 * Why an application job failed. The status code is what the server's messages carry.
 */
public enum BridgeErrorMessage {
	APP_DATA_INCONSISTENT("The application data is inconsistent"),
	APP_CANT_FETCH_APPLICATIONS("Can't fetch the applications"),
	APP_CANT_LIST_ALL_APPLICATIONS("Can't list the applications of the device"),
	APP_UPLOADING_NOT_SUPPOTED("The device does not support applications"),
	APP_CANT_UPLOAD_APPLICATION("Can't upload the application"),
	APP_CANT_REMOVE_ALL_APPLICATIONS("Can't remove the applications"),
	APP_CANT_UNINSTALL_APPLICATION("Can't uninstall the application"),
	APP_CANT_UPLOAD_BREW_APPLICATION("Can't upload the BREW application");

	private final String message;

	private BridgeErrorMessage(String message) {
		this.message = message;
	}

	public String getStatusCode() {
		return name();
	}

	/**
	 * @return the error of that status code; APP_CANT_UPLOAD_APPLICATION for a code not known here
	 */
	public static BridgeErrorMessage resolveMessage(String statusCode) {
		for (BridgeErrorMessage error : values()) {
			if (error.name().equalsIgnoreCase(statusCode == null ? "" : statusCode.trim()))
				return error;
		}
		return APP_CANT_UPLOAD_APPLICATION;
	}

	@Override
	public String toString() {
		return message;
	}
}
