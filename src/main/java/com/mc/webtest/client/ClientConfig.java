package com.mc.webtest.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Where the web-test service is (and the proxy to reach it through), and the way calls are made on it.
 * The service works on the page a device's browser shows; the client speaks plain JSON over HTTP with
 * it (UTF-8, Content-Type application/json). {base} is the base URL given here (setting
 * webtest.baseUrl with "/rest" appended, see ClientConfigFactory).
 *
 * <p>A session is one device's browser, named by the device's MCD; it exists from the first call that
 * names it. Calls (any answer but 2xx is an error, thrown as ClientException; the body may hold
 * {"message": "..."}):
 * <pre>
 * POST   {base}/session/{mcd}/start      {}                   start working on the browser
 * POST   {base}/session/{mcd}/stop       {}                   stop; the page selection is dropped
 * DELETE {base}/session/{mcd}                                 forget the session
 * POST   {base}/session/{mcd}/page       {"page": P|null}     later operations work on the page (tab,
 *                                                             frame) whose URL or title contains P;
 *                                                             null: the page in front
 * POST   {base}/session/{mcd}/operation  operation            apply it once, now; answers results
 * </pre>
 *
 * <p>Operation:
 * <pre>
 * {"id": 17,
 *  "selector": {"type": "css", "value": "a.book"},      null: an action on the whole page
 *  "filters": [{"type": "attribute", "name": "class", "value": "primary"},
 *              {"type": "text", "text": "Book"}, {"type": "index", "index": 0}],
 *  "action": {"type": "click"}}
 * </pre>
 * Selectors (nodes in page order): xpath (value: an XPath expression), css (a CSS selector), tag (a
 * tag name), text (elements whose own text, trimmed and whitespace normalised, equals the value), id,
 * name (elements whose id / name attribute is the value), form ({"type": "form", "selector": inner}:
 * the forms the inner selector finds; a found node that is no form stands for the form around it).
 * Filters apply in order, each to the nodes the one before left: attribute (attribute name equals
 * value; value null: has the attribute), text (the node's text contains text), index (only the node
 * at index, from 0). Actions work on the first chosen node: click; checkOn, checkOff; getValue (value
 * = the field's value, else the node's text); setValue {"value": V}; getCount (succeeds also with no
 * node); formValues {"values": {field name: value}} and formSubmit on the first chosen form; on the
 * whole page: scroll (down one screen; value = pixels moved, "0" at the bottom) and getExtents (value
 * = JSON text {"width", "height", "viewportWidth", "viewportHeight", "scrollX", "scrollY"}); wait
 * {"wait": K} with K waitVisible (a chosen node is visible), waitHidden (none is), waitExists (a node
 * is chosen), waitFocus / waitBlur (the first node has / has not the focus).
 *
 * <p>Results:
 * <pre>
 * {"status": "SUCCESS", "count": 1, "value": null, "nodes": "&lt;a class=..&gt;Book&lt;/a&gt;", "message": null}
 * </pre>
 * status: SUCCESS (done), PENDING (not yet: no node chosen where one is needed, or the wait's state
 * does not hold; nothing changed) or FAILURE (cannot be done; not tried again). The client sends a
 * pending operation again every 500 ms until its time-out, which the client keeps, has passed (then
 * its status is TIMEOUT). count: the number of chosen nodes; value: what the action read; nodes: the
 * outer HTML of the chosen nodes; message: why it failed or is pending.
 */
public class ClientConfig {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	private final String baseUrl;
	private final Proxy proxy;
	private final String proxyAuthorization;

	public ClientConfig(String baseUrl) {
		this(baseUrl, null, 0, null, null);
	}

	/**
	 * @param proxyHost the HTTP proxy to go through, or null for none
	 * @param proxyUser the proxy's user, or null when it asks for none
	 */
	public ClientConfig(String baseUrl, String proxyHost, int proxyPort, String proxyUser, String proxyPassword) {
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		this.proxy = (proxyHost == null || proxyHost.isEmpty()) ? null
				: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
		this.proxyAuthorization = (proxy == null || proxyUser == null || proxyUser.isEmpty()) ? null
				: "Basic " + Base64.getEncoder().encodeToString(
						(proxyUser + ":" + (proxyPassword == null ? "" : proxyPassword)).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Makes one call on the service.
	 * @param method the HTTP method
	 * @param path the path after the base URL, starting with "/"
	 * @param body what to send as JSON (a map, a list, ...), or null for no body
	 * @return the JSON answer, or null when the answer has no body
	 * @throws ClientException when the service cannot be reached or answers with an error
	 */
	public JsonNode send(String method, String path, Object body) throws ClientException {
		String url = baseUrl + path;
		HttpURLConnection connection = null;
		try {
			URL target = new URL(url);
			connection = (HttpURLConnection) (proxy == null ? target.openConnection() : target.openConnection(proxy));
			connection.setRequestMethod(method);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestProperty("Accept", "application/json");
			if (proxyAuthorization != null) {
				connection.setRequestProperty("Proxy-Authorization", proxyAuthorization);
			}
			if (body != null) {
				byte[] bytes = MAPPER.writeValueAsBytes(body);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				connection.setFixedLengthStreamingMode(bytes.length);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(bytes);
				}
			}
			int code = connection.getResponseCode();
			String text;
			try (InputStream in = (code >= 400) ? connection.getErrorStream() : connection.getInputStream()) {
				text = (in == null) ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			if (code < 200 || code > 299) {
				throw new ClientException(method + " " + url + ": HTTP " + code + (text.isEmpty() ? "" : ": " + text));
			}
			return text.isBlank() ? null : MAPPER.readTree(text);
		}
		catch (IOException e) {
			throw new ClientException(method + " " + url + ": " + e, e);
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
