package com.mc.webtest.client.session;

import com.mc.webtest.client.ClientConfig;
import com.mc.webtest.client.ClientException;

import java.util.Collections;

/**
 * Starts, stops and deletes the web-test session of a device (see ClientConfig for the calls).
 */
public class SessionAPIClient {
	private final ClientConfig clientConfig;

	public SessionAPIClient(ClientConfig clientConfig) {
		this.clientConfig = clientConfig;
	}

	/**
	 * @param mcd the device whose browser the session works on
	 */
	public void startSession(Integer mcd) throws ClientException {
		clientConfig.send("POST", "/session/" + mcd + "/start", Collections.emptyMap());
	}

	public void stopSession(Integer mcd) throws ClientException {
		clientConfig.send("POST", "/session/" + mcd + "/stop", Collections.emptyMap());
	}

	public void deleteSession(Integer mcd) throws ClientException {
		clientConfig.send("DELETE", "/session/" + mcd, null);
	}
}
