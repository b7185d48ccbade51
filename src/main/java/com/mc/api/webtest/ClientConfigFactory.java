/*
 * Lazily builds one ClientConfig shared by all callers, using double-checked locking on a volatile
 * field. The first call reads the base URL and proxy settings from Config. Later changes to those
 * settings are not picked up once the instance exists.
 */
package com.mc.api.webtest;

import com.mc.common.Config;
import com.mc.common.config.ProxyConfigurationManager;
import com.mc.webtest.client.ClientConfig;

public class ClientConfigFactory {
	protected static final String DEFAULT_HOST = "http://localhost:31592";
	protected static final String DEFAULT_CONTEXT = "/da";
	protected static final String DEFAULT_PATH = "/rest";
    public static final String DEFAULT_URL = DEFAULT_HOST + DEFAULT_CONTEXT + DEFAULT_PATH;
	
    private volatile static ClientConfig clientConfig;
    private static Object lockObject = new Object();

	public static ClientConfig getClientConfig() {
		if (clientConfig == null) {
			synchronized (lockObject) {
				if (clientConfig == null) {
					// An unset key gives "", which becomes just "/rest" below.
					String baseUrl = Config.get("webtest.baseUrl", "");
					
				    if (!baseUrl.endsWith(DEFAULT_PATH)) {
				    	baseUrl += DEFAULT_PATH;
				    }
					
					// The proxy configuration is read only when this flag is true. Otherwise the
					// client is built from the URL alone.
					if (Config.get("webproxy.proxyNeeded", false)) {
					    ProxyConfigurationManager.ProxyConfiguration proxyConfiguration = new ProxyConfigurationManager().getActiveProxyConfiguration();
					    String proxyHost = proxyConfiguration.getAddress();
					    int proxyPort = proxyConfiguration.getPort();
					    String proxyUser = proxyConfiguration.getUsername();
					    String proxyPassword = proxyConfiguration.getPassword();
						clientConfig = new ClientConfig(baseUrl, proxyHost, proxyPort, proxyUser, proxyPassword);
					}
					else {
						clientConfig = new ClientConfig(baseUrl);
					}
				}
			}
		}
		
		return clientConfig;
	}
}
