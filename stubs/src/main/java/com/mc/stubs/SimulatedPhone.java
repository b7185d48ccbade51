package com.mc.stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in: one simulated phone of the data folder. Its screen is lines of text drawn in
 * black on a white image of the phone's size, one monospaced line every LINE_HEIGHT pixels; typed keys
 * add to the last line, a page opened in its browser replaces the lines. Each change of the screen is
 * a frame (the frame ID counts hundredths of a second since the phone started); the recent ones are
 * kept. The phone also keeps its installed applications, its SIM switch, its hardware switches and
 * what the client told it (traces, dashboard steps, context messages) and the SMS it got.
 */
public class SimulatedPhone {

	public static final int LINE_HEIGHT = 20;
	public static final int MARGIN = 4;
	/** Positions of the SIM switch */
	public static final int SIM_POSITIONS = 16;
	private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 14);
	private static final int KEPT_FRAMES = 100;

	/** A screen as it was shown from its frame ID on */
	public static final class Frame {
		public final int id;
		public final BufferedImage image;
		public final byte[] png;

		Frame(int id, BufferedImage image) {
			this.id = id;
			this.image = image;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(image, "png", out);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			png = out.toByteArray();
		}
	}

	/** An installed application: the name shown and the name the system knows it by */
	public static final class App {
		public final String name;
		public final String id;
		public boolean running;

		App(String name, String id) {
			this.name = name;
			this.id = id;
		}
	}

	private final DataFolder.Phone data;
	private final PhoneBrowser browser;
	private final int charWidth;
	private final int ascent;
	private final long start = System.nanoTime();
	private final List<String> lines = new ArrayList<String>();
	private int top;
	private final LinkedList<Frame> frames = new LinkedList<Frame>();
	private Runnable screenListener;

	private final Map<String, App> apps = new LinkedHashMap<String, App>();
	private int simPosition;
	private final List<String> messages = new ArrayList<String>();
	private String traceFile;
	private boolean tracing;
	private long traceStart;

	public SimulatedPhone(DataFolder.Phone data, PhoneBrowser browser) {
		this.data = data;
		this.browser = browser;
		FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(FONT);
		charWidth = metrics.charWidth('m');
		ascent = metrics.getAscent();
		lines.add("");
		screenChanged();
	}

	public DataFolder.Phone getData() {
		return data;
	}

	public PhoneBrowser getBrowser() {
		return browser;
	}

	/**
	 * @param listener told (holding the phone's lock) after each change of the screen
	 */
	public synchronized void setScreenListener(Runnable listener) {
		screenListener = listener;
	}

	// ---- screen

	public int getColumns() {
		return Math.max(1, (data.width - 2 * MARGIN) / charWidth);
	}

	public int getRows() {
		return Math.max(1, (data.height - 2 * MARGIN) / LINE_HEIGHT);
	}

	/**
	 * Presses a key: a character types itself; Enter, Select and Ok start a new line; Back, Clear,
	 * Delete and Backspace delete the last character; Home clears the screen; Up and Down move the
	 * screen by a line; other keys (touches, Power, ...) leave the screen as it is.
	 */
	public synchronized void pressKey(String code) {
		if (code == null || code.isEmpty())
			return;
		if (code.length() == 1) {
			type(code);
			return;
		}
		switch (code.toLowerCase()) {
		case "space":
			type(" ");
			break;
		case "enter":
		case "select":
		case "ok":
			type("\n");
			break;
		case "back":
		case "clear":
		case "delete":
		case "del":
		case "backspace":
			delete(1);
			break;
		case "home":
			show(Collections.<String>emptyList());
			break;
		case "up":
			scrollTo(top - 1);
			break;
		case "down":
			scrollTo(top + 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Types text at the end of the screen ("\n" starts a new line), wrapping long lines
	 */
	public synchronized void type(String text) {
		for (char c : text.toCharArray()) {
			if (c == '\n') {
				lines.add("");
				continue;
			}
			String last = lines.get(lines.size() - 1);
			if (last.length() >= getColumns())
				lines.add(String.valueOf(c));
			else
				lines.set(lines.size() - 1, last + c);
		}
		top = Math.max(0, lines.size() - getRows());
		screenChanged();
	}

	/**
	 * Deletes characters from the end of the screen
	 */
	public synchronized void delete(int count) {
		for (int i = 0; i < count; i++) {
			String last = lines.get(lines.size() - 1);
			if (!last.isEmpty())
				lines.set(lines.size() - 1, last.substring(0, last.length() - 1));
			else if (lines.size() > 1)
				lines.remove(lines.size() - 1);
		}
		top = Math.min(top, Math.max(0, lines.size() - getRows()));
		screenChanged();
	}

	/**
	 * Shows these lines from the top
	 */
	public synchronized void show(List<String> newLines) {
		lines.clear();
		lines.addAll(newLines);
		if (lines.isEmpty())
			lines.add("");
		top = 0;
		screenChanged();
	}

	/**
	 * Moves the screen so that this line is at the top (within the lines there are)
	 * 
	 * @return true if the screen moved
	 */
	public synchronized boolean scrollTo(int line) {
		int newTop = Math.max(0, Math.min(line, lines.size() - getRows()));
		if (newTop == top)
			return false;
		top = newTop;
		screenChanged();
		return true;
	}

	/**
	 * Opens a URL in the browser and shows the page
	 * 
	 * @return false when the browser has no such page
	 */
	public synchronized boolean openUrl(String url) {
		PhoneBrowser.Page page = browser.open(url);
		if (page != null)
			showPage(page);
		return page != null;
	}

	/**
	 * Shows a page of the browser, scrolled as it is
	 */
	public synchronized void showPage(PhoneBrowser.Page page) {
		lines.clear();
		lines.addAll(pageLines(page));
		top = Math.max(0, Math.min(page.scrollY / LINE_HEIGHT, lines.size() - getRows()));
		screenChanged();
	}

	/**
	 * @return the lines a page takes on the screen: its title, then its text
	 */
	public List<String> pageLines(PhoneBrowser.Page page) {
		List<String> pageLines = new ArrayList<String>(wrap(page.getDocument().title()));
		pageLines.addAll(wrap(page.getDocument().body().text()));
		return pageLines;
	}

	/**
	 * @return the text in lines of the screen's width (words kept whole where they fit)
	 */
	public List<String> wrap(String text) {
		List<String> wrapped = new ArrayList<String>();
		int columns = getColumns();
		for (String line : text.split("\n", -1)) {
			while (line.length() > columns) {
				int cut = line.lastIndexOf(' ', columns);
				if (cut <= 0)
					cut = columns;
				wrapped.add(line.substring(0, cut));
				line = line.substring(cut).trim();
			}
			wrapped.add(line);
		}
		return wrapped;
	}

	/**
	 * @return the layout of the screen as an Android UI dump (as OnDeviceLayoutService reads it): the
	 *         screen a FrameLayout holding a TextView for each line shown that isn't empty, bounds in
	 *         screen pixels, of the package of the application running (android if none runs)
	 */
	public synchronized String layout() {
		String running = "android";
		for (App app : apps.values()) {
			if (app.running)
				running = app.id;
		}
		// Unlike an Android UI dump, the nodes lack attributes such as resource-id, checkable,
		// checked, scrollable and selected.
		String node = "<node index=\"%d\" text=\"%s\" class=\"%s\" package=\"" + escape(running)
				+ "\" content-desc=\"\" clickable=\"%b\" enabled=\"true\" focusable=\"%<b\" bounds=\"[%d,%d][%d,%d]\"";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<hierarchy rotation=\"0\" width=\"").append(data.width).append("\" height=\"").append(data.height).append("\">");
		xml.append(String.format(node, 0, "", "android.widget.FrameLayout", false, 0, 0, data.width, data.height)).append('>');
		List<String> visible = getVisibleLines();
		for (int row = 0; row < visible.size(); row++) {
			String line = visible.get(row);
			if (line.isEmpty())
				continue;
			int y = MARGIN + row * LINE_HEIGHT;
			// The index is the screen row, not the node's position among its siblings as in an
			// Android UI dump, so rows left out for being empty leave gaps in it.
			xml.append(String.format(node, row, escape(line), "android.widget.TextView", true, MARGIN, y,
					Math.min(data.width, MARGIN + line.length() * charWidth), y + LINE_HEIGHT)).append("/>");
		}
		return xml.append("</node></hierarchy>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * @return the lines shown on the screen
	 */
	public synchronized List<String> getVisibleLines() {
		return new ArrayList<String>(lines.subList(top, Math.min(lines.size(), top + getRows())));
	}

	/**
	 * @param region
	 *            empty (width or height 0 or less) for the whole screen
	 * @return the text shown in the region: the characters of each line whose middle is in it
	 */
	public synchronized String getText(Rectangle region) {
		StringBuilder text = new StringBuilder();
		List<String> visible = getVisibleLines();
		for (int row = 0; row < visible.size(); row++) {
			int[] span = span(visible.get(row), row, region);
			if (span == null)
				continue;
			if (text.length() > 0)
				text.append('\n');
			text.append(visible.get(row), span[0], span[1]);
		}
		return text.toString();
	}

	/**
	 * @return the middle of the first place where the text stands on one line of the region, null if
	 *         it doesn't
	 */
	public synchronized Point findText(String text, Rectangle region) {
		if (text == null || text.isEmpty())
			return null;
		List<String> visible = getVisibleLines();
		for (int row = 0; row < visible.size(); row++) {
			int[] span = span(visible.get(row), row, region);
			if (span == null)
				continue;
			int index = visible.get(row).substring(span[0], span[1]).indexOf(text);
			if (index >= 0)
				return new Point(MARGIN + (span[0] + index) * charWidth + text.length() * charWidth / 2,
						MARGIN + row * LINE_HEIGHT + LINE_HEIGHT / 2);
		}
		return null;
	}

	/**
	 * @return the characters [from, to) of the line in the region, null if the line isn't in it
	 */
	private int[] span(String line, int row, Rectangle region) {
		if (region == null || region.width <= 0 || region.height <= 0)
			return new int[] { 0, line.length() };
		int middle = MARGIN + row * LINE_HEIGHT + LINE_HEIGHT / 2;
		if (middle < region.y || middle >= region.y + region.height)
			return null;
		int from = 0;
		while (from < line.length() && MARGIN + from * charWidth + charWidth / 2 < region.x)
			from++;
		int to = from;
		while (to < line.length() && MARGIN + to * charWidth + charWidth / 2 < region.x + region.width)
			to++;
		return new int[] { from, to };
	}

	/**
	 * Looks for a picture on the screen
	 * 
	 * @param rgb
	 *            the picture's pixels, three bytes (red, green, blue) each, row after row
	 * @param area
	 *            where to look, empty for the whole screen
	 * @param fixed
	 *            the picture must stand at the area's top left corner
	 * @param pixelThreshold
	 *            the share of the pixels that must match, in percent
	 * @param colorThreshold
	 *            how alike two pixels must be to match, in percent
	 * @return the middle of the first place where the picture stands, null if it doesn't
	 */
	public synchronized Point findImage(byte[] rgb, int width, int height, Rectangle area, boolean fixed, int pixelThreshold,
			int colorThreshold) {
		if (width <= 0 || height <= 0 || rgb == null || rgb.length < width * height * 3)
			return null;
		BufferedImage screen = current().image;
		Rectangle bounds = new Rectangle(0, 0, screen.getWidth(), screen.getHeight());
		if (area != null && area.width > 0 && area.height > 0)
			bounds = bounds.intersection(area);
		int tolerance = (100 - Math.max(0, Math.min(100, colorThreshold))) * 255 / 100;
		int allowed = width * height - (int) Math.ceil(width * height * (pixelThreshold <= 0 ? 100 : Math.min(100, pixelThreshold)) / 100.0);
		int lastX = fixed ? bounds.x : bounds.x + bounds.width - width;
		int lastY = fixed ? bounds.y : bounds.y + bounds.height - height;
		if (bounds.x + width > screen.getWidth() || bounds.y + height > screen.getHeight())
			return null;
		for (int y = bounds.y; y <= lastY; y++) {
			for (int x = bounds.x; x <= lastX; x++) {
				if (matches(screen, x, y, rgb, width, height, tolerance, allowed))
					return new Point(x + width / 2, y + height / 2);
			}
		}
		return null;
	}

	private static boolean matches(BufferedImage screen, int left, int top, byte[] rgb, int width, int height, int tolerance,
			int allowed) {
		int misses = 0;
		int i = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++, i += 3) {
				int pixel = screen.getRGB(left + x, top + y);
				if (Math.abs(((pixel >> 16) & 0xff) - (rgb[i] & 0xff)) > tolerance
						|| Math.abs(((pixel >> 8) & 0xff) - (rgb[i + 1] & 0xff)) > tolerance
						|| Math.abs((pixel & 0xff) - (rgb[i + 2] & 0xff)) > tolerance) {
					if (++misses > allowed)
						return false;
				}
			}
		}
		return true;
	}

	// ---- frames

	/**
	 * @return the time of the phone's video now, in hundredths of a second
	 */
	public int now() {
		return (int) ((System.nanoTime() - start) / 10000000L);
	}

	public synchronized Frame current() {
		return frames.getLast();
	}

	/**
	 * @return the screen shown at that time, null if it is older than the frames kept
	 */
	public synchronized Frame frameAt(int frameID) {
		for (Iterator<Frame> it = frames.descendingIterator(); it.hasNext();) {
			Frame frame = it.next();
			if (frame.id <= frameID)
				return frame;
		}
		return null;
	}

	/**
	 * @return the frames shown from one frame ID to another: the one shown at the first and those
	 *         after it up to the second, among the frames kept
	 */
	public synchronized List<Frame> framesBetween(int from, int to) {
		List<Frame> shown = new ArrayList<Frame>();
		for (Frame frame : frames) {
			if (frame.id <= to && (frame.id > from || frame == frameAt(from)))
				shown.add(frame);
		}
		return shown;
	}

	private void screenChanged() {
		BufferedImage image = new BufferedImage(data.width, data.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, data.width, data.height);
		graphics.setColor(Color.BLACK);
		graphics.setFont(FONT);
		List<String> visible = getVisibleLines();
		for (int row = 0; row < visible.size(); row++)
			graphics.drawString(visible.get(row), MARGIN, MARGIN + row * LINE_HEIGHT + ascent);
		graphics.dispose();
		int id = frames.isEmpty() ? now() : Math.max(now(), frames.getLast().id + 1);
		frames.add(new Frame(id, image));
		if (frames.size() > KEPT_FRAMES)
			frames.removeFirst();
		if (screenListener != null)
			screenListener.run();
	}

	// ---- applications

	/**
	 * Installs an application (again, if it is there)
	 */
	public synchronized void install(String name, String id) {
		apps.put(id, new App(name, id));
	}

	/**
	 * @return false if it isn't installed
	 */
	public synchronized boolean uninstall(String id) {
		return apps.remove(id) != null;
	}

	public synchronized void uninstallAll() {
		apps.clear();
	}

	public synchronized List<App> getApps() {
		return new ArrayList<App>(apps.values());
	}

	/**
	 * Starts or stops an application
	 * 
	 * @return false if it isn't installed
	 */
	public synchronized boolean setRunning(String id, boolean running) {
		App app = apps.get(id);
		if (app == null)
			return false;
		app.running = running;
		return true;
	}

	// ---- SIM, reset, what the client told the phone

	/**
	 * @return the position of the SIM card connected, 0 for none
	 */
	public synchronized int getSimPosition() {
		return simPosition;
	}

	/**
	 * @param position
	 *            0 to release the SIM card
	 * @return false if the switch has no such position
	 */
	public synchronized boolean connectSim(int position) {
		if (position < 0 || position > SIM_POSITIONS)
			return false;
		simPosition = position;
		return true;
	}

	/**
	 * Restarts the phone: applications stopped, browser closed, screen cleared
	 */
	public synchronized void reset() {
		for (App app : apps.values())
			app.running = false;
		browser.close();
		show(Collections.<String>emptyList());
	}

	/**
	 * A text message arrives: it is kept and shown on a line of its own
	 */
	public synchronized void receiveSms(String from, String text) {
		String sms = "SMS from " + from + ": " + text;
		keep(sms);
		type((lines.get(lines.size() - 1).isEmpty() ? "" : "\n") + sms);
	}

	/**
	 * Keeps a message the client sent (context message, dashboard step, ...)
	 */
	public synchronized void keep(String message) {
		messages.add(message);
	}

	/**
	 * @return the messages kept, oldest first
	 */
	public synchronized List<String> getMessages() {
		return new ArrayList<String>(messages);
	}

	/**
	 * Starts a network trace into that file
	 */
	public synchronized void startTrace(String fileName) {
		traceFile = fileName;
		tracing = true;
		traceStart = System.currentTimeMillis();
		keep("trace started: " + fileName);
	}

	/**
	 * Stops the trace
	 * 
	 * @return how long it ran, in milliseconds; -1 if none was running
	 */
	public synchronized long stopTrace() {
		if (!tracing)
			return -1;
		tracing = false;
		keep("trace stopped: " + traceFile);
		return System.currentTimeMillis() - traceStart;
	}

	/**
	 * @return the file of the last trace started, null if none was
	 */
	public synchronized String getTraceFile() {
		return traceFile;
	}
}
