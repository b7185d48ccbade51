package com.mc.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.mc.common.Config;
import com.mc.obmodel.DataAccess;

/**
 * Builds the addresses of the access server's web pages (results, account pages).
 * 
 * The pages are on the host of setting access.webHost (host[:port]), by default the access server
 * (access.ip).
 */
public class BrowserControl {

	public static final String KEY_WEB_HOST = "access.webHost";

	/**
	 * @return the address of the web pages, ending in "/"
	 */
	static String webBaseURL(boolean secure) {
		String host = Config.get(KEY_WEB_HOST, Config.get("access.ip", "localhost"));
		return (secure ? "https://" : "http://") + host + "/";
	}

	/**
	 * Builds the address of a page from its description: the action name, then the parameters, each as
	 * name|value, all separated by ';' (e.g. "daHomeAction;fwdTp|view;fwdNbr|1"). The address carries
	 * no credentials (it is logged and written to files): the page has the user sign in.
	 * 
	 * @param dataAccess the session of the user the page is for
	 */
	public static String buildCustomURL(DataAccess dataAccess, String page, boolean secure) {
		String[] parts = page.split(";");
		StringBuilder url = new StringBuilder(webBaseURL(secure)).append(parts[0]);
		char separator = '?';
		for (int i = 1; i < parts.length; i++) {
			int bar = parts[i].indexOf('|');
			String name = bar < 0 ? parts[i] : parts[i].substring(0, bar);
			String value = bar < 0 ? "" : parts[i].substring(bar + 1);
			url.append(separator).append(encode(name)).append('=').append(encode(value));
			separator = '&';
		}
		return url.toString();
	}

	/**
	 * @return the address of the page of a test suite's schedule result
	 */
	public static String buildScheduleResultURL(DataAccess dataAccess, int scheduleResultID, Object scriptsetID) {
		return buildCustomURL(dataAccess, "scheduleResultAction;scheduleResultID|" + scheduleResultID + ";scriptsetID|"
				+ scriptsetID, isSecure());
	}

	/**
	 * @return the address of the page of a script's result
	 */
	public static String buildScriptResultURL(DataAccess dataAccess, int scheduleResultID, Object resultID) {
		return buildCustomURL(dataAccess, "scriptResultAction;scheduleResultID|" + scheduleResultID + ";resultID|"
				+ resultID, isSecure());
	}

	private static boolean isSecure() {
		return "https://".equals(CommonUtils.getDAHttpProtocolSpecifier());
	}

	static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
