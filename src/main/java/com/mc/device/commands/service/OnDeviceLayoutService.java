package com.mc.device.commands.service;

import com.mc.api.script.StopInformer;
import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.device.commands.DeviceCommandList;
import com.mc.obmodel.Device;
import com.mc.obmodel.DeviceType;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads the layout of the screen of a device from its agent and finds the frames (the objects on the
 * screen) in it.
 * <p>
 * The agent sends the layout as XML in the form of an Android UI dump: a root element (e.g.
 * <code>hierarchy</code>, optionally with the screen's <code>width</code> and <code>height</code>)
 * holding nested <code>node</code> elements, each with the attributes <code>bounds</code>
 * (<code>[left,top][right,bottom]</code>), <code>text</code>, <code>class</code>, <code>package</code>,
 * <code>content-desc</code>, <code>index</code>, the flags <code>checkable</code>, <code>checked</code>,
 * <code>clickable</code>, <code>enabled</code>, <code>focusable</code> and <code>visible-to-user</code>
 * (true if absent), and <code>address</code>, the agent's handle of the object (by default its place in
 * the dump). Without width and height the screen is as large as the first node.
 */
public class OnDeviceLayoutService {

	/** Seconds that the agent is given to answer a layout request */
	public static final long DEFAULT_COMMAND_TIMEOUT_SEC = 30;

	private static final long WAIT_INTERVAL_MS = 800;
	private static final Pattern BOUNDS = Pattern.compile("\\[(-?\\d+),(-?\\d+)\\]\\[(-?\\d+),(-?\\d+)\\]");

	/**
	 * Thrown when the layout of the screen could not be read from the device.
	 */
	public static class LFrameErrorException extends Exception {
		private static final long serialVersionUID = 1L;

		public LFrameErrorException(String message) {
			super(message);
		}
	}

	/**
	 * @return the frames of the device's current screen, or null on error (reported in errorMessageOut)
	 */
	public static Vector<LFrame> getCurrentScreenFromDevice(DeviceIF device, Dimension screenSizeOut,
			StringBuilder errorMessageOut) {
		return getCurrentScreenFromDevice(device, screenSizeOut, null, null, errorMessageOut, null);
	}

	/**
	 * @param layoutXMLOut receives the layout XML, if not null
	 */
	public static Vector<LFrame> getCurrentScreenFromDevice(DeviceIF device, Dimension screenSizeOut,
			StringBuilder layoutXMLOut, StringBuilder errorMessageOut, StopInformer si) {
		return getCurrentScreenFromDevice(device, screenSizeOut, null, layoutXMLOut, errorMessageOut, si);
	}

	/**
	 * Requests the layout of the current screen from the device's agent.
	 * 
	 * @param screenSizeOut receives the size of the screen
	 * @param framesOut receives the frames, if not null
	 * @param layoutXMLOut receives the layout XML, if not null
	 * @return the frames (framesOut if given) in document order, the root first; null on error, which
	 *         is reported in errorMessageOut
	 */
	public static Vector<LFrame> getCurrentScreenFromDevice(DeviceIF device, Dimension screenSizeOut,
			Vector<LFrame> framesOut, StringBuilder layoutXMLOut, StringBuilder errorMessageOut, StopInformer si) {
		StringBuilder xml = new StringBuilder();
		if (!DeviceCommandList.getDeviceCommandList(device).requestCurrentLayout(errorMessageOut, xml, si,
				DEFAULT_COMMAND_TIMEOUT_SEC))
			return null;
		if (layoutXMLOut != null)
			layoutXMLOut.append(xml);
		Vector<LFrame> frames = parseXML(device, xml.toString(), screenSizeOut);
		if (frames == null) {
			errorMessageOut.append("Unable to read the layout of the screen of device ").append(device);
			return null;
		}
		if (framesOut == null)
			return frames;
		framesOut.clear();
		framesOut.addAll(frames);
		return framesOut;
	}

	/**
	 * @return the frame that the frame ID names if it is on the current screen, else null
	 * @throws LFrameErrorException if the screen could not be read
	 */
	public static LFrame getLFrameIfOnCurrentScreen(DeviceIF device, String frameID, Dimension screenSizeOut,
			StringBuilder errorMessageOut, boolean isBrowserAddressBarInXML, StopInformer si) throws LFrameErrorException {
		return getLFrameIfOnCurrentScreen(device, frameID, screenSizeOut, null, null, errorMessageOut,
				isBrowserAddressBarInXML, si);
	}

	/**
	 * @param frameID a frame in the form of {@link OnDeviceLFrameStringConverter}
	 * @return the frame that the frame ID names if it is on the current screen, else null
	 * @throws LFrameErrorException if the screen could not be read
	 */
	public static LFrame getLFrameIfOnCurrentScreen(DeviceIF device, String frameID, Dimension screenSizeOut,
			Vector<LFrame> framesOut, StringBuilder layoutXMLOut, StringBuilder errorMessageOut,
			boolean isBrowserAddressBarInXML, StopInformer si) throws LFrameErrorException {
		Vector<LFrame> frames = getCurrentScreenFromDevice(device, screenSizeOut, framesOut, layoutXMLOut,
				errorMessageOut, si);
		if (frames == null)
			throw new LFrameErrorException(errorMessageOut.toString());
		LFrame frame = OnDeviceLFrameStringConverter.convertToLFrame(frameID, frames, isBrowserAddressBarInXML);
		return frame != null && isFrameOnScreen(frame, screenSizeOut) ? frame : null;
	}

	/**
	 * Waits for the frame to be on the screen, scrolling in the direction given between looks.
	 * 
	 * @param layoutXMLOut receives the last layout read
	 * @return the frame, or null if it was not found before the time-out or a stop
	 * @throws LFrameErrorException if the screen could not be read
	 */
	public static LFrame getLFrameIfOnCurrentScreen(DeviceIF device, String frameID, Dimension screenSizeOut,
			Vector<LFrame> framesOut, StringBuilder layoutXMLOut, StringBuilder errorMessageOut, long timeoutSec,
			boolean isBrowserAddressBarInXML, StopInformer si, OnDeviceScroll.ScrollDirection direction,
			OnDeviceScroll.ScrollSize scrollSize) throws LFrameErrorException {
		long end = System.currentTimeMillis() + timeoutSec * 1000;
		if (framesOut == null)
			framesOut = new Vector<LFrame>();
		while (true) {
			StringBuilder layout = new StringBuilder();
			LFrame frame;
			try {
				frame = getLFrameIfOnCurrentScreen(device, frameID, screenSizeOut, framesOut, layout, errorMessageOut,
						isBrowserAddressBarInXML, si);
			} finally {
				if (layoutXMLOut != null) {
					layoutXMLOut.setLength(0);
					layoutXMLOut.append(layout);
				}
			}
			if (frame != null)
				return frame;
			if (si != null && si.isStopping()) {
				errorMessageOut.append("Stopped while waiting for the object");
				return null;
			}
			if (System.currentTimeMillis() >= end) {
				errorMessageOut.append("Object not found on the screen before the time-out");
				return null;
			}
			if (!OnDeviceScroll.doScroll(device, direction, scrollSize, errorMessageOut, framesOut, screenSizeOut))
				return null;
			try {
				Thread.sleep(WAIT_INTERVAL_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				errorMessageOut.append("Interrupted while waiting for the object");
				return null;
			}
		}
	}

	/**
	 * @return whether the text the frame is matched by equals the text, case and surrounding blanks
	 *         ignored
	 * @param useDescription match a web element by its description
	 */
	public static boolean frameMatchesText(LFrame frame, String text, boolean useDescription) {
		return text != null && frame.getTextForFrameMatching(useDescription).trim().equalsIgnoreCase(text.trim());
	}

	/**
	 * @param index which of the matching frames, counted from 1 in document order
	 * @return the frame, or null if there are fewer matching frames
	 */
	public static LFrame getFrameThatMatchesText(Vector<LFrame> frames, String text, int index, boolean useDescription) {
		int count = 0;
		for (LFrame frame : frames) {
			if (frameMatchesText(frame, text, useDescription) && ++count >= Math.max(index, 1))
				return frame;
		}
		return null;
	}

	/**
	 * @return the frames by their short class names
	 */
	public static HashMap<String, ArrayList<LFrame>> getObjectFrameMap(Vector<LFrame> frames) {
		HashMap<String, ArrayList<LFrame>> map = new HashMap<String, ArrayList<LFrame>>();
		for (LFrame frame : frames) {
			ArrayList<LFrame> sameClass = map.get(frame.shortClassName);
			if (sameClass == null)
				map.put(frame.shortClassName, sameClass = new ArrayList<LFrame>());
			sameClass.add(frame);
		}
		return map;
	}

	/**
	 * @return whether the layout shows the address bar of the browser
	 */
	public static boolean isBrowserAddressbar(DeviceIF device, String xml) {
		Vector<LFrame> frames = xml == null || xml.isEmpty() ? null : parseXML(device, xml, new Dimension());
		if (frames != null) {
			for (LFrame frame : frames) {
				if (frame.isBrowserEditWindow())
					return true;
			}
		}
		return false;
	}

	/**
	 * @return whether some of the frame is on the screen; true if the screen size is not known
	 */
	public static boolean isFrameOnScreen(LFrame frame, Dimension screenSize) {
		return isFrameOnScreenWithMargin(frame, screenSize, 0, 0);
	}

	/**
	 * @return whether some of the frame is on the screen less the margins (in pixels, on both sides);
	 *         true if the screen size is not known
	 */
	public static boolean isFrameOnScreenWithMargin(LFrame frame, Dimension screenSize, int xMargin, int yMargin) {
		if (screenSize == null || screenSize.width <= 0 || screenSize.height <= 0)
			return true;
		Rectangle visible = new Rectangle(xMargin, yMargin, screenSize.width - 2 * xMargin, screenSize.height - 2
				* yMargin);
		return frame.getRect().intersects(visible);
	}

	/**
	 * @return the frame that the frame ID names if it is on the screen less the vertical margin, else null
	 */
	public static LFrame screenContainsFrameWithMargin(Vector<LFrame> frames, Dimension screenSize, String frameID,
			int yMargin, boolean isBrowserAddressBarInXML) {
		LFrame frame = OnDeviceLFrameStringConverter.convertToLFrame(frameID, frames, isBrowserAddressBarInXML);
		return frame != null && isFrameOnScreenWithMargin(frame, screenSize, 0, yMargin) ? frame : null;
	}

	/**
	 * Reads a layout (see the class comment).
	 * 
	 * @param device the device, whose screen image size scales the frames for display, if known
	 * @param screenSizeOut receives the size of the screen
	 * @return the frames in document order, the root first; null if the XML cannot be read
	 */
	public static Vector<LFrame> parseXML(DeviceIF device, String xml, Dimension screenSizeOut) {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			Log.error("Unreadable screen layout: " + e);
			return null;
		}
		int width = parseInt(root.getAttribute("width"), 0);
		int height = parseInt(root.getAttribute("height"), 0);
		Node first = root.getTagName().equals("node") ? root : root.getElementsByTagName("node").item(0);
		if ((width <= 0 || height <= 0) && first != null) {
			Rectangle bounds = parseBounds((Element) first);
			width = bounds.x + bounds.width;
			height = bounds.y + bounds.height;
		}
		double[] scale = getScale(device, width, height);
		Vector<LFrame> frames = new Vector<LFrame>();
		LFrame rootFrame = null;
		if (root.getTagName().equals("node")) {
			rootFrame = createFrame(root, null, 0, scale);
			frames.add(rootFrame);
		}
		addFrames(root, rootFrame, frames, scale);
		if (screenSizeOut != null)
			screenSizeOut.setSize(width, height);
		return frames;
	}

	private static void addFrames(Element element, LFrame parent, Vector<LFrame> frames, double[] scale) {
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!(child instanceof Element))
				continue;
			Element node = (Element) child;
			LFrame frame = parent;
			if (node.getTagName().equals("node")) {
				frame = createFrame(node, parent, frames.size(), scale);
				frames.add(frame);
				if (parent != null)
					parent.children.add(frame);
			}
			addFrames(node, frame, frames, scale);
		}
	}

	private static LFrame createFrame(Element node, LFrame parent, int position, double[] scale) {
		Rectangle bounds = parseBounds(node);
		String visible = node.hasAttribute("visible-to-user") ? node.getAttribute("visible-to-user") : node
				.getAttribute("visible");
		return new LFrame(bounds.x, bounds.y, bounds.height, bounds.width, node.getAttribute("text"), node.getAttribute("class"),
				node.getAttribute("content-desc"), visible.isEmpty() || Boolean.parseBoolean(visible),
				flag(node, "enabled"), flag(node, "focusable"), flag(node, "clickable"), flag(node, "checkable"),
				flag(node, "checked"), parseInt(node.getAttribute("index"), position),
				parseInt(node.getAttribute("address"), position), parent, node.getAttribute("package"), scale[0], scale[1]);
	}

	/**
	 * @return the rectangle of the bounds attribute, empty if there is none
	 */
	private static Rectangle parseBounds(Element node) {
		Matcher bounds = BOUNDS.matcher(node.getAttribute("bounds"));
		if (!bounds.find())
			return new Rectangle();
		int left = Integer.parseInt(bounds.group(1));
		int top = Integer.parseInt(bounds.group(2));
		return new Rectangle(left, top, Integer.parseInt(bounds.group(3)) - left, Integer.parseInt(bounds.group(4)) - top);
	}

	private static boolean flag(Element node, String name) {
		return Boolean.parseBoolean(node.getAttribute(name));
	}

	private static int parseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * @return the factors from layout coordinates to the pixels of the device's screen image
	 */
	private static double[] getScale(DeviceIF deviceIF, int width, int height) {
		Device device = deviceIF != null ? deviceIF.getDevice() : null;
		DeviceType type = device != null ? device.getDeviceType() : null;
		if (type == null || type.getImageWidth() <= 0 || type.getImageHeight() <= 0 || width <= 0 || height <= 0)
			return new double[] { 1.0, 1.0 };
		return new double[] { (double) type.getImageWidth() / width, (double) type.getImageHeight() / height };
	}
}
