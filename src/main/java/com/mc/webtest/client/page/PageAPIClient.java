package com.mc.webtest.client.page;

import com.mc.webtest.client.ClientConfig;
import com.mc.webtest.client.ClientException;

import java.util.Collections;

/**
 * Chooses the page of a device's browser that later operations work on (see ClientConfig).
 */
public class PageAPIClient {
	private final int mcd;
	private final ClientConfig clientConfig;

	public PageAPIClient(int mcd, ClientConfig clientConfig) {
		this.mcd = mcd;
		this.clientConfig = clientConfig;
	}

	/**
	 * Turns the page selection on (a page whose URL or title contains the text) or, with null or an
	 * empty text, off (the page in front).
	 */
	public void pageSelectOnOff(String pageSelector) throws ClientException {
		String page = (pageSelector == null || pageSelector.isEmpty()) ? null : pageSelector;
		clientConfig.send("POST", "/session/" + mcd + "/page", Collections.singletonMap("page", page));
	}
}
