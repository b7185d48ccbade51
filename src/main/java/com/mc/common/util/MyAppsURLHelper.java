package com.mc.common.util;

/**
 * Builds the address of the My Apps page, from which a device downloads an application of the
 * repository
 */
public class MyAppsURLHelper {

	/**
	 * @param sessionToken the session of the user, which authorizes the download
	 */
	public static String buildMyAppsURL(int deviceID, int applicationID, String sessionToken) {
		boolean secure = "https://".equals(CommonUtils.getDAHttpProtocolSpecifier());
		return BrowserControl.webBaseURL(secure) + "myApps?deviceID=" + deviceID + "&applicationID=" + applicationID
				+ "&sessionID=" + BrowserControl.encode(sessionToken == null ? "" : sessionToken);
	}
}
