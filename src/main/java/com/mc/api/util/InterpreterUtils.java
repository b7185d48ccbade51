/*
 * Loads resources stored beside a given object's package and maps script elements and branch
 * objects to the helper that runs their wait or find step. getStream turns the object's package
 * name into a resource path and opens it through a class loader. getDataNode reads that stream as
 * UTF-8 text and parses it as XML. findHelper picks a helper by checking the concrete type of an
 * element or branch object, and preProcessUploadState reports whether a helper is one of the
 * wait-style helper types. Every method is static and no state is kept between calls.
 */
package com.mc.api.util;

import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.common.util.StringUtil;
import com.mc.script.commands.branch.BranchObject;
import com.mc.script.commands.branch.BranchWaitAudio;
import com.mc.script.commands.branch.BranchWaitEvent;
import com.mc.script.commands.branch.BranchWaitImage;
import com.mc.script.commands.branch.BranchWaitState;
import com.mc.script.commands.branch.BranchWaitText;
import com.mc.script.commands.branch.BranchWaitWeb;
import com.mc.script.commands.element.AdvancedFindAndTouch;
import com.mc.script.commands.element.ElementHelper;
import com.mc.script.commands.element.ElementInstance;
import com.mc.script.commands.element.FindAndTouch;
import com.mc.script.commands.element.FindStateAndTouch;
import com.mc.script.commands.element.FindTextAndTouch;
import com.mc.script.commands.element.HelperDoNothing;
import com.mc.script.commands.element.HelperWaitAgent;
import com.mc.script.commands.element.HelperWaitAudio;
import com.mc.script.commands.element.HelperWaitImage;
import com.mc.script.commands.element.HelperWaitObjectBase;
import com.mc.script.commands.element.HelperWaitState;
import com.mc.script.commands.element.HelperWaitText;
import com.mc.script.commands.element.HelperWaitWeb;
import com.mc.script.commands.element.HelperWebWait;
import com.mc.script.commands.element.NavTo;
import com.mc.script.commands.element.PlayAudio;
import com.mc.script.commands.element.SendKeys;
import com.mc.script.commands.element.SimpleWaitEvent;
import com.mc.script.commands.element.WaitAudio;
import com.mc.script.commands.element.WaitImage;
import com.mc.script.commands.element.WaitObject;
import com.mc.script.commands.element.WaitState;
import com.mc.script.commands.element.WaitText;
import com.mc.script.commands.element.WaitTextObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.lf5.util.StreamUtils;

public class InterpreterUtils {

	/**
	 * Logs failures; behaves like the three-argument overload with quiet set to false.
	 */
	public static InputStream getStream(Object this_, String rifil) {
		return getStream(this_, rifil, false);
	}

	public static InputStream getStream(Object this_, String rifil, boolean quiet) {
		InputStream nProperties = null;

		// For an object in package a.b and rifil "x.xml", the path becomes "a/b/x.xml". this_ must
		// not be null, because getClass is called on it.
		String pkgn = this_.getClass().getPackage().getName();
		String n = pkgn.replace(".", "/") + "/" + rifil;

		if (n != null) {
			// Uses the thread's context class loader, or the system class loader when the thread
			// has none.
			ClassLoader cl = Thread.currentThread().getContextClassLoader();

			URL url;
			if (cl != null) {
				url = cl.getResource(n);
			} else {
				url = ClassLoader.getSystemResource(n);
			}
			if (url != null) {
				try {
					nProperties = url.openStream();
				} catch (IOException bIoex) {
					try {
						URLConnection connection = url.openConnection();
						connection.setUseCaches(false);
						nProperties = connection.getInputStream();
					} catch (IOException ex) {

						if (!quiet)
							Log.error(bIoex);
					}
				}
			}
		}

		// A resource that is missing and one that could not be opened both reach this point with a
		// null stream, and both are logged unless quiet is set.
		if (nProperties == null) {
			if (!quiet) {
				Log.error("Resource " + n + " not found");
			}
		}
		// The caller receives the open stream and is responsible for closing it; the result is
		// null when the resource was not found or could not be opened.
		return nProperties;
	}

	public static DataNode getDataNode(Object this_, String rifil) {
		return getDataNode(this_, rifil, false);
	}

	/**
	 * Returns the parsed node, or null when the resource is missing, empty or whitespace-only,
	 * unreadable, or not valid XML.
	 */
	public static DataNode getDataNode(Object this_, String rifil, boolean quiet) {
		InputStream res = getStream(this_, rifil, quiet);
		DataNode ct = null;
		if (res != null) {
			try {
				String s = new String(StreamUtils.getBytes(res), "UTF-8");

				// Blank content is logged even when quiet is set; the message names the resource
				// and, when available, the class of this_.
				if (!StringUtil.isBlank(s)) {
					ct = DataNode.fromXML(s);
				} else {
					Log.error(InterpreterUtils.class, "Empty xml file detected at " + rifil
							+ ((this_ == null || this_.getClass() == null) ? "" : " in " + this_.getClass().getName()));
				}
			} catch (ParserException e) {
				// The quiet flag suppresses logging of both parse errors and read errors.
				if (!quiet)
					Log.error(e);
			} catch (IOException e) {
				if (!quiet)
					Log.error(e);
			}
		}
		return ct;
	}

	/**
	 * Returns the helper for a script element, or null when the element matches none of the tested
	 * types or the matched type yields no helper. The types are tested from top to bottom, so a
	 * class that is an instance of several listed types is handled by the first one that matches.
	 */
	public static ElementHelper findHelper(ElementInstance element) {

		ElementHelper ehwio = null;
		if (element instanceof WaitImage) {
			WaitImage wio = (WaitImage) element;

			ehwio = wio.getHelperWaitImage();
		} else if (element instanceof SendKeys) {
			SendKeys skwio = (SendKeys) element;

			// A SendKeys element supplies its image helper only when it is set to use image
			// waiting; otherwise the result stays null.
			if (skwio.getUseWaitImage()) {
				ehwio = skwio.getHelperWaitImage();
			}
		} else if (element instanceof FindAndTouch) {
			FindAndTouch wio = (FindAndTouch) element;

			ehwio = wio.getHelperWaitImage();
		} else if (element instanceof FindTextAndTouch) {
			FindTextAndTouch wio = (FindTextAndTouch) element;

			ehwio = wio.getHelperWaitText();
		} else if (element instanceof FindStateAndTouch) {
			FindStateAndTouch wio = (FindStateAndTouch) element;

			ehwio = wio.getHelperWaitState();
		} else if (element instanceof SimpleWaitEvent) {
			SimpleWaitEvent we = (SimpleWaitEvent) element;

			ehwio = handleSimpleWaitEvent(we);
		} else if (element instanceof WaitText) {
			WaitText wio = (WaitText) element;

			ehwio = wio.getHelperWaitText();
		} else if (element instanceof WaitAudio) {
			WaitAudio wio = (WaitAudio) element;

			ehwio = wio.getHelperWaitAudio();
		} else if (element instanceof PlayAudio) {
			PlayAudio wio = (PlayAudio) element;

			ehwio = wio.getHelperPlayAudio();
		} else if (element instanceof WaitState) {
			WaitState wio = (WaitState) element;

			ehwio = wio.getHelperWaitState();
		} else if (element instanceof NavTo) {
			NavTo wio = (NavTo) element;

			// The wait type selects the helper: 0 gives image, 1 gives text, 3 gives state and 4
			// gives object base. Type 2 and any other value leave the result null.
			int type = wio.getWaitType();

			if (type == 0) {
				ehwio = wio.getHelperWaitImage();
			} else if (type == 1) {
				ehwio = wio.getHelperWaitText();
			} else if (type == 2) {
				// No helper for this wait type
			} else if (type == 3) {
				ehwio = wio.getHelperWaitState();
			} else if (type == 4) {
				ehwio = wio.getAlwaysHelperWaitObjectBase();
			}
		} else if (element instanceof AdvancedFindAndTouch) {
			AdvancedFindAndTouch wio = (AdvancedFindAndTouch) element;

			// The active find helper is held as a simple class name and compared with each helper
			// class in turn. HelperDoNothing yields null, and a name that matches no helper
			// throws.
			String name = wio.getActiveFindHelper();

			if (isActiveHelper(name, HelperWaitImage.class)) {
				ehwio = wio.getAlwaysHelperWaitImage();
			} else if (isActiveHelper(name, HelperWaitText.class)) {
				ehwio = wio.getAlwaysHelperWaitText();
			} else if (isActiveHelper(name, HelperWaitState.class)) {
				ehwio = wio.getAlwaysHelperWaitState();
			} else if (isActiveHelper(name, HelperDoNothing.class)) {
				ehwio = null;
			} else {
				throw new RuntimeException("Programming error: unknown find helper " + name);
			}
		} else if (element instanceof WaitObject) {
			WaitObject wio = (WaitObject) element;

			ehwio = wio.getAlwaysHelperWaitObject();
		} else if (element instanceof WaitTextObject) {
			WaitTextObject wio = (WaitTextObject) element;

			ehwio = wio.getAlwaysHelperWaitTextObject();
		}

		return ehwio;
	}

	/**
	 * Maps the simple class name of the event's active helper to the matching getter. An unknown
	 * name throws a RuntimeException, and a null name throws NullPointerException from the equals
	 * call.
	 */
	protected static ElementHelper handleSimpleWaitEvent(SimpleWaitEvent we) {
		ElementHelper ehwio;
		String name = we.getActiveHelperClassName();

		if (name.equals(HelperWaitImage.class.getSimpleName())){
			ehwio = we.getHelperWaitImage();
		} else if (name.equals(HelperWaitText.class.getSimpleName())) {
			ehwio = we.getHelperWaitText();
		} else if (name.equals(HelperWaitState.class.getSimpleName())) {
			ehwio = we.getHelperWaitState();
		} else if (name.equals(HelperWaitAudio.class.getSimpleName())) {
			ehwio = we.getHelperWaitAudio();
		} else if (name.equals(HelperWebWait.class.getSimpleName())) {
			ehwio = we.getHelperWebWait();
		} else if (name.equals(HelperWaitObjectBase.class.getSimpleName())) {
			ehwio = we.getHelperWaitObjectBase();
		} else {
			throw new RuntimeException("Programming error: unknown find helper for SimpleWaitEvent " + we);
		}

		return ehwio;
	}

	/**
	 * Uses the same kind of type dispatch for branch objects. BranchWaitEvent supplies its own
	 * active helper, and types that match nothing give null.
	 */
	public static ElementHelper findHelper(BranchObject bo) {

		ElementHelper ehwio = null;
		if (bo instanceof BranchWaitImage) {
			BranchWaitImage wio = (BranchWaitImage) bo;

			ehwio = wio.getHelperWaitImage();
		} else if (bo instanceof BranchWaitText) {
			BranchWaitText wio = (BranchWaitText) bo;

			ehwio = wio.getHelperWaitText();
		} else if (bo instanceof BranchWaitAudio) {
			BranchWaitAudio wio = (BranchWaitAudio) bo;

			ehwio = wio.getHelperWaitAudio();
		} else if (bo instanceof BranchWaitState) {
			BranchWaitState wio = (BranchWaitState) bo;

			ehwio = wio.getHelperWaitState();
		} else if (bo instanceof BranchWaitWeb) {
			BranchWaitWeb wio = (BranchWaitWeb) bo;

			ehwio = wio.getHelperWaitWeb();
		} else if (bo instanceof BranchWaitEvent) {
			BranchWaitEvent wio = (BranchWaitEvent) bo;

			ehwio = wio.getActiveHelper();
		}

		return ehwio;
	}

	/**
	 * Returns true only for a non-null helper that is an instance of one of the seven listed
	 * types, subclasses included; any other helper, or null, gives false.
	 */
	public static boolean preProcessUploadState(ElementHelper eh) {

		if (eh == null) {
			return false;
		}

		if ((eh instanceof HelperWaitImage) || (eh instanceof HelperWaitAudio) || (eh instanceof HelperWaitState)
				|| (eh instanceof HelperWaitAgent) || (eh instanceof HelperWaitText) || (eh instanceof HelperWaitWeb)
				|| (eh instanceof HelperWaitObjectBase)) {
			return true;
		}

		return false;
	}
	
	/**
	 * Matching is by simple name only, so classes with the same simple name in different packages
	 * are treated alike; a null name gives false.
	 */
	private static boolean isActiveHelper(String name, Class<?> clazz) {
		return clazz.getSimpleName().equals(name);
	}
	
}
