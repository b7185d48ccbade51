package com.mc.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.mc.common.Config;

/**
 * Settings and web helpers shared by the client
 */
public class CommonUtils {

	/** Setting: whether the client runs in application monitoring (MAM) mode */
	public static final String KEY_MAM_MODE = "mam.mode";
	/** Setting: whether the web pages of the access server are reached by https */
	public static final String KEY_HTTPS = "access.https";

	private static final int HTTP_TIMEOUT_MS = 60000;

	/**
	 * @return whether the client runs in application monitoring mode (setting mam.mode, default false)
	 */
	public static boolean isMAMMode() {
		return Config.get(KEY_MAM_MODE, false);
	}

	/**
	 * @return the protocol prefix of the access server's web pages, "https://" or "http://"
	 */
	public static String getDAHttpProtocolSpecifier() {
		return Config.get(KEY_HTTPS, false) ? "https://" : "http://";
	}

	/**
	 * Posts JSON data to a web service.
	 * 
	 * @return the body of the answer
	 * @throws IOException when the service can't be reached or answers with an error status
	 */
	public static String postJSONData2(String url, String json) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(HTTP_TIMEOUT_MS);
			connection.setReadTimeout(HTTP_TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			connection.setRequestProperty("Accept", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300)
				throw new IOException("POST " + url + " answered " + status + " " + connection.getResponseMessage());
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;)
					body.write(buffer, 0, n);
				return new String(body.toByteArray(), StandardCharsets.UTF_8);
			}
		} finally {
			connection.disconnect();
		}
	}
}
