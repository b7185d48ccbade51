package com.mc.common.config;

import com.mc.common.Config;

/**
 * Finds the web proxy to go through when the setting webproxy.proxyNeeded is on.
 * 
 * The proxy is named by the settings webproxy.address, webproxy.port, webproxy.username and
 * webproxy.password; where these are not set, by the Java system properties http.proxyHost,
 * http.proxyPort, http.proxyUser and http.proxyPassword.
 */
public class ProxyConfigurationManager {

	/**
	 * Address and credentials of a proxy
	 */
	public static class ProxyConfiguration {
		private final String address;
		private final int port;
		private final String username;
		private final String password;

		public ProxyConfiguration(String address, int port, String username, String password) {
			this.address = address;
			this.port = port;
			this.username = username;
			this.password = password;
		}

		public String getAddress() {
			return address;
		}

		public int getPort() {
			return port;
		}

		public String getUsername() {
			return username;
		}

		public String getPassword() {
			return password;
		}
	}

	/**
	 * @return the proxy configured now
	 */
	public ProxyConfiguration getActiveProxyConfiguration() {
		int defaultPort;
		try {
			defaultPort = Integer.parseInt(System.getProperty("http.proxyPort", "8080").trim());
		} catch (NumberFormatException e) {
			defaultPort = 8080;
		}
		return new ProxyConfiguration(Config.get("webproxy.address", System.getProperty("http.proxyHost")),
				Config.get("webproxy.port", defaultPort),
				Config.get("webproxy.username", System.getProperty("http.proxyUser")),
				Config.get("webproxy.password", System.getProperty("http.proxyPassword")));
	}
}
