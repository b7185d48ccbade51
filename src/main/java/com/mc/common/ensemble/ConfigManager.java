package com.mc.common.ensemble;

import com.mc.common.Config;

/**
 * Settings of the servers the client talks to beside its connections.
 */
public class ConfigManager {

	/** The setting that holds the URL of the access server's REST service */
	public static final String REST_URL_KEY = "access.restUrl";

	/**
	 * @return the URL of the access server's REST service, ending with "/"
	 * @throws IllegalStateException
	 *             when the setting access.restUrl is missing
	 */
	public static String getRESTAccessServerURL() {
		String url = Config.get(REST_URL_KEY);
		if (url == null || url.trim().isEmpty())
			throw new IllegalStateException("The setting " + REST_URL_KEY + " (the access server's REST service) is missing");
		url = url.trim();
		return url.endsWith("/") ? url : url + "/";
	}
}
