package com.mc.net.callback;

import com.mc.net.NetClient;

/**
 * Told when a connection through the proxy server fails.
 */
public interface INetProxyEvent {

	/**
	 * The proxy server wants credentials that were not given or were refused
	 * 
	 * @return true if the listener dealt with it
	 */
	boolean proxyAuthRequired(NetClient netClient);

	/**
	 * The proxy server refused the connection
	 * 
	 * @param errorCode
	 *            the proxy's HTTP status code (0 if it gave none)
	 * @return true if the listener dealt with it
	 */
	boolean proxyError(NetClient netClient, int errorCode, String errorMsg);
}
