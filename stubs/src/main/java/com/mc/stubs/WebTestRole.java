/*
 * Answers each call from a jsoup tree of the page rather than a live browser, so scripts on the
 * page never run and each operation acts on the tree at once; a wait reports PENDING when its
 * condition does not hold at that moment, and the tree changes only through the operations below.
 */
package com.mc.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mc.common.Log;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Part of the stand-in: the web-test service. It speaks the JSON over HTTP that
 * com.mc.webtest.client.ClientConfig documents ({base}/session/{mcd}/start, stop, page, operation,
 * and DELETE {base}/session/{mcd}; any path prefix before /session/ is taken) and applies each
 * operation, with jsoup, to the page the phone's browser shows (see PhoneBrowser). The page has no
 * layout engine behind it: a node is visible unless it or an element around it is hidden (hidden
 * attribute, display:none or visibility:hidden in its style, a hidden input, head content), and the
 * page is as high as its lines on the phone's screen (SimulatedPhone.pageLines).
 */
public class WebTestRole {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final String SUCCESS = "SUCCESS";
	private static final String PENDING = "PENDING";
	private static final String FAILURE = "FAILURE";

	private final StandIn standIn;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "Web-test role");
		thread.setDaemon(true);
		return thread;
	});
	/** The page each session works on: the text its URL or title contains, "" for the page in front */
	private final Map<Integer, String> pageSelections = new ConcurrentHashMap<Integer, String>();

	/**
	 * Listens on loopback
	 * 
	 * @param port
	 *            0 for any free port
	 */
	public WebTestRole(StandIn standIn, int port) throws IOException {
		this.standIn = standIn;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void shutdown() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			int at = path.indexOf("/session/");
			String[] parts = at < 0 ? new String[0] : path.substring(at + "/session/".length()).split("/");
			SimulatedPhone phone = null;
			try {
				phone = parts.length == 0 ? null : standIn.getEnsemble().getPhone(Integer.parseInt(parts[0]));
			} catch (NumberFormatException e) {
				// no phone
			}
			if (phone == null) {
				answer(exchange, 404, message("No phone session at " + path));
				return;
			}
			int mcd = phone.getData().mcd;
			String call = exchange.getRequestMethod() + " " + (parts.length > 1 ? parts[1] : "");
			byte[] bytes = exchange.getRequestBody().readAllBytes();
			JsonNode body = bytes.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(bytes);
			switch (call) {
			case "POST start":
			case "POST stop":
				pageSelections.put(mcd, "");
				answer(exchange, 200, Collections.emptyMap());
				break;
			case "DELETE ":
				pageSelections.remove(mcd);
				answer(exchange, 200, Collections.emptyMap());
				break;
			case "POST page":
				JsonNode page = body.get("page");
				pageSelections.put(mcd, page == null || page.isNull() ? "" : page.asText());
				answer(exchange, 200, Collections.emptyMap());
				break;
			case "POST operation":
				Map<String, Object> results;
				synchronized (phone) {
					results = operate(phone, pageSelections.getOrDefault(mcd, ""), body);
				}
				answer(exchange, 200, results);
				break;
			default:
				answer(exchange, 404, message("No call " + call + " on " + path));
				break;
			}
		} catch (IOException | RuntimeException e) {
			Log.error("Web-test role failed on " + exchange.getRequestURI(), e);
			answer(exchange, 400, message(e.toString()));
		}
	}

	private static Map<String, Object> message(String text) {
		return Collections.<String, Object>singletonMap("message", text);
	}

	private static void answer(HttpExchange exchange, int code, Object body) throws IOException {
		byte[] bytes = MAPPER.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, Object> results(String status, List<Element> nodes, String value, String message) {
		Map<String, Object> results = new LinkedHashMap<String, Object>();
		results.put("status", status);
		results.put("count", nodes == null ? 0 : nodes.size());
		results.put("value", value);
		StringBuilder html = new StringBuilder();
		for (Element node : nodes == null ? Collections.<Element>emptyList() : nodes)
			html.append(node.outerHtml());
		results.put("nodes", nodes == null || nodes.isEmpty() ? null : html.toString());
		results.put("message", message);
		return results;
	}

	// ---- operations (holding the phone's lock)

	private Map<String, Object> operate(SimulatedPhone phone, String pageSelection, JsonNode operation) throws IOException {
		PhoneBrowser.Page page = phone.getBrowser().find(pageSelection.isEmpty() ? null : pageSelection);
		if (page == null)
			return results(PENDING, null, null, "The browser of " + phone.getData().name + " shows no page"
					+ (pageSelection.isEmpty() ? "" : " whose URL or title contains \"" + pageSelection + "\""));
		JsonNode selector = operation.path("selector");
		JsonNode action = operation.path("action");
		String actionType = action.path("type").asText();
		if (selector.isNull() || selector.isMissingNode()) {
			if ("scroll".equals(actionType))
				return results(SUCCESS, null, Integer.toString(scroll(phone, page)), null);
			if ("getExtents".equals(actionType))
				return results(SUCCESS, null, extents(phone, page), null);
			return results(FAILURE, null, null, "The action " + actionType + " needs a selector");
		}
		List<Element> nodes;
		try {
			nodes = filter(select(page.getDocument(), selector), operation.path("filters"));
		} catch (RuntimeException e) {
			return results(FAILURE, null, null, "Bad selector or filter: " + e.getMessage());
		}
		switch (actionType) {
		case "getCount":
			return results(SUCCESS, nodes, null, null);
		case "wait":
			return waitFor(page, nodes, action.path("wait").asText());
		default:
			break;
		}
		if (nodes.isEmpty())
			return results(PENDING, nodes, null, "No node chosen");
		Element first = nodes.get(0);
		String value = null;
		String failure = null;
		switch (actionType) {
		case "click":
			failure = click(phone, page, first);
			break;
		case "checkOn":
		case "checkOff":
			if (!isCheckable(first))
				failure = "Not a check box or radio button: " + first.tagName();
			else
				check(first, "checkOn".equals(actionType));
			break;
		case "getValue":
			value = value(first);
			break;
		case "setValue":
			page.focus = first;
			if (!setValue(first, action.path("value").asText("")))
				failure = "Not a form field that takes the value: " + first.tagName();
			break;
		case "formValues":
		case "formSubmit":
			Element form = "form".equals(first.tagName()) ? first : first.closest("form");
			if (form == null)
				failure = "Not in a form: " + first.tagName();
			else if ("formSubmit".equals(actionType))
				failure = submit(phone, page, form);
			else
				failure = formValues(form, action.path("values"));
			break;
		default:
			failure = "Unknown action " + actionType;
			break;
		}
		return results(failure == null ? SUCCESS : FAILURE, nodes, value, failure);
	}

	private static List<Element> select(Document document, JsonNode selector) {
		String type = selector.path("type").asText();
		String value = selector.path("value").asText(null);
		List<Element> found = new ArrayList<Element>();
		switch (type) {
		case "xpath":
			return new ArrayList<Element>(document.selectXpath(value));
		case "css":
			return new ArrayList<Element>(document.select(value));
		case "tag":
			return new ArrayList<Element>(document.getElementsByTag(value));
		case "text":
			for (Element element : document.getAllElements()) {
				if (element.ownText().replaceAll("\\s+", " ").trim().equals(value))
					found.add(element);
			}
			return found;
		case "id":
		case "name":
			for (Element element : document.getAllElements()) {
				if (element.hasAttr(type) && element.attr(type).equals(value))
					found.add(element);
			}
			return found;
		case "form":
			Set<Element> forms = new LinkedHashSet<Element>();
			for (Element element : select(document, selector.path("selector"))) {
				Element form = "form".equals(element.tagName()) ? element : element.closest("form");
				if (form != null)
					forms.add(form);
			}
			return new ArrayList<Element>(forms);
		default:
			throw new IllegalArgumentException("unknown selector type " + type);
		}
	}

	private static List<Element> filter(List<Element> nodes, JsonNode filters) {
		for (JsonNode filter : filters) {
			String type = filter.path("type").asText();
			if ("index".equals(type)) {
				int index = filter.path("index").asInt(-1);
				nodes = index >= 0 && index < nodes.size() ? Collections.singletonList(nodes.get(index))
						: Collections.<Element>emptyList();
				continue;
			}
			List<Element> kept = new ArrayList<Element>();
			for (Element node : nodes) {
				if ("attribute".equals(type)) {
					String name = filter.path("name").asText();
					JsonNode value = filter.get("value");
					if (node.hasAttr(name) && (value == null || value.isNull() || node.attr(name).equals(value.asText())))
						kept.add(node);
				} else if ("text".equals(type)) {
					if (node.text().contains(filter.path("text").asText()))
						kept.add(node);
				} else {
					throw new IllegalArgumentException("unknown filter type " + type);
				}
			}
			nodes = kept;
		}
		return nodes;
	}

	private static Map<String, Object> waitFor(PhoneBrowser.Page page, List<Element> nodes, String wait) {
		boolean anyVisible = false;
		for (Element node : nodes)
			anyVisible |= isVisible(node);
		Element first = nodes.isEmpty() ? null : nodes.get(0);
		boolean holds;
		switch (wait) {
		case "waitVisible":
			holds = anyVisible;
			break;
		case "waitHidden":
			holds = !anyVisible;
			break;
		case "waitExists":
			holds = first != null;
			break;
		case "waitFocus":
			holds = first != null && first == page.focus;
			break;
		case "waitBlur":
			holds = first != null && first != page.focus;
			break;
		default:
			return results(FAILURE, nodes, null, "Unknown wait " + wait);
		}
		return results(holds ? SUCCESS : PENDING, nodes, null, holds ? null : wait + " does not hold yet");
	}

	private static boolean isVisible(Element element) {
		for (Element each = element; each != null; each = each.parent()) {
			String style = each.attr("style").replace(" ", "").toLowerCase();
			String tag = each.tagName();
			if (each.hasAttr("hidden") || style.contains("display:none") || style.contains("visibility:hidden")
					|| ("input".equals(tag) && "hidden".equalsIgnoreCase(each.attr("type")))
					|| "head".equals(tag) || "script".equals(tag) || "style".equals(tag) || "template".equals(tag))
				return false;
		}
		return true;
	}

	private static boolean isCheckable(Element element) {
		String type = element.attr("type").toLowerCase();
		return "input".equals(element.tagName()) && ("checkbox".equals(type) || "radio".equals(type));
	}

	/**
	 * Checks or unchecks a check box or radio button (checking a radio button unchecks the others of
	 * its name in its form)
	 */
	private static void check(Element element, boolean on) {
		if (on && "radio".equalsIgnoreCase(element.attr("type"))) {
			Element scope = element.closest("form");
			for (Element other : (scope == null ? element.ownerDocument() : scope).select("input[type=radio]")) {
				if (other.attr("name").equals(element.attr("name")))
					other.removeAttr("checked");
			}
		}
		// Checking writes or removes the checked attribute, which the returned node HTML then
		// shows; a browser changes only the element's checkedness and leaves the attribute as the
		// page sent it.
		if (on)
			element.attr("checked", "checked");
		else
			element.removeAttr("checked");
	}

	/**
	 * @return the value of a form field, else the text of the element
	 */
	private static String value(Element element) {
		switch (element.tagName()) {
		case "input":
			return element.attr("value");
		case "textarea":
			return element.wholeText();
		case "select":
			Element option = element.selectFirst("option[selected]");
			if (option == null)
				option = element.selectFirst("option");
			return option == null ? "" : option.hasAttr("value") ? option.attr("value") : option.text();
		default:
			return element.text();
		}
	}

	/**
	 * @return false when the element takes no such value
	 */
	private static boolean setValue(Element element, String value) {
		switch (element.tagName()) {
		case "input":
			if (isCheckable(element) || element.attr("type").matches("(?i)submit|button|image|reset|file"))
				return false;
			// The typed value is stored in the value attribute, whereas a browser changes the
			// field's current value and keeps the attribute as the page sent it.
			element.attr("value", value);
			return true;
		case "textarea":
			element.text(value);
			return true;
		case "select":
			Element chosen = null;
			for (Element option : element.select("option")) {
				if (chosen == null && (option.hasAttr("value") ? option.attr("value") : option.text()).equals(value))
					chosen = option;
			}
			if (chosen == null)
				return false;
			element.select("option").removeAttr("selected");
			chosen.attr("selected", "selected");
			return true;
		default:
			return false;
		}
	}

	/**
	 * @return why the values could not be set, null when they were
	 */
	private static String formValues(Element form, JsonNode values) {
		for (Iterator<Map.Entry<String, JsonNode>> it = values.fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> entry = it.next();
			String value = entry.getValue().isNull() ? "" : entry.getValue().asText();
			boolean set = false;
			for (Element field : form.select("[name]")) {
				if (!field.attr("name").equals(entry.getKey()))
					continue;
				if (isCheckable(field))
					check(field, field.attr("value").equals(value));
				else if (!setValue(field, value))
					continue;
				set = true;
			}
			if (!set)
				return "No field " + entry.getKey() + " in the form";
		}
		return null;
	}

	/**
	 * A click: a link is followed, a check box toggled, a radio button checked, a submit button
	 * submits its form; a form field or link gets the focus
	 * 
	 * @return why it could not be done, null when it was
	 */
	private static String click(SimulatedPhone phone, PhoneBrowser.Page page, Element element) {
		String tag = element.tagName();
		String type = element.attr("type").toLowerCase();
		if (tag.matches("input|select|textarea|button|a") || element.hasAttr("tabindex"))
			page.focus = element;
		if ("a".equals(tag) && element.hasAttr("href"))
			return follow(phone, page, element.attr("href"));
		if (isCheckable(element)) {
			check(element, "radio".equals(type) || !element.hasAttr("checked"));
			return null;
		}
		Element form = element.closest("form");
		if (form != null && (("input".equals(tag) && type.matches("submit|image"))
				|| ("button".equals(tag) && (type.isEmpty() || "submit".equals(type)))))
			return submit(phone, page, form);
		return null;
	}

	/**
	 * Submits a form: its action page is loaded (a form without action stays on its page)
	 */
	private static String submit(SimulatedPhone phone, PhoneBrowser.Page page, Element form) {
		// Only the action URL is followed. A browser would send the form's named field values with
		// the request, in the query for GET or the body for POST, and would reload the current URL
		// when the action is empty. Here no field data is sent and the form's method is ignored.
		String action = form.attr("action");
		return action.isEmpty() ? null : follow(phone, page, action);
	}

	private static String follow(SimulatedPhone phone, PhoneBrowser.Page page, String href) {
		if (!phone.getBrowser().follow(page, href))
			return "No page at " + href;
		if (phone.getBrowser().getFront() == page)
			phone.showPage(page);
		return null;
	}

	/**
	 * Scrolls the page down by one screen
	 * 
	 * @return the pixels it moved
	 */
	private static int scroll(SimulatedPhone phone, PhoneBrowser.Page page) {
		int moved = Math.max(0, Math.min(phone.getRows() * SimulatedPhone.LINE_HEIGHT,
				pageHeight(phone, page) - phone.getData().height - page.scrollY));
		page.scrollY += moved;
		if (moved > 0 && phone.getBrowser().getFront() == page)
			phone.showPage(page);
		return moved;
	}

	private static int pageHeight(SimulatedPhone phone, PhoneBrowser.Page page) {
		return Math.max(phone.getData().height,
				2 * SimulatedPhone.MARGIN + phone.pageLines(page).size() * SimulatedPhone.LINE_HEIGHT);
	}

	private static String extents(SimulatedPhone phone, PhoneBrowser.Page page) throws IOException {
		Map<String, Object> extents = new LinkedHashMap<String, Object>();
		extents.put("width", phone.getData().width);
		extents.put("height", pageHeight(phone, page));
		extents.put("viewportWidth", phone.getData().width);
		extents.put("viewportHeight", phone.getData().height);
		// The fixed 0 here and a width equal to the viewport mean the page never scrolls sideways,
		// though a page in a browser can be wider than its screen.
		extents.put("scrollX", 0);
		extents.put("scrollY", page.scrollY);
		return MAPPER.writeValueAsString(extents);
	}
}
