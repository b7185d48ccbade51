package com.mc.api.device;

import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.common.ensemble.DeviceIF;
import com.mc.device.commands.DeviceCommandList;
import com.mc.device.commands.service.LFrame;
import com.mc.device.commands.service.OnDeviceLayoutService;
import com.mc.device.commands.service.OnDeviceLists;
import com.mc.device.commands.service.OnDeviceScroll;

import java.awt.Dimension;
import java.util.Vector;

public class ObjectLevelApi {
	
	/**
	 * Returns an ObjectTree representing the *visible* screen on the device. Objects that lie
	 * fully off the screen are dropped.
	 * 
	 * The recursive structure is in a tree format that represents the *visible* screen, with a root node and many children.
	 * The screen can be several hundreds of objects long if the screen has many text boxes with 
	 * very long rows of text in them, or has a "feed". 
	 * 
	 * For a recursive way to search for text, take a look how findObjectsByText() works. 
	 * 
	 * @return an ObjectTree representing the current screen on the device, or EMPTY_SCREEN if the layout is empty
	 * @throws ObjectException in cases of errors
	 */
	public ObjectTree getCurrentScreen() throws ObjectException {
		// Filled in by the call below. It is then used to drop off-screen frames, and every node
		// keeps it for later clicks and text entry.
		Dimension screenSize = new Dimension();
		StringBuilder errorMessageOut = new StringBuilder(500);
		// A null result means the fetch failed, with the reason in errorMessageOut. An empty
		// vector is not a failure; it means no layout.
		Vector<LFrame> screenLayout = OnDeviceLayoutService.getCurrentScreenFromDevice(deviceIF, /*modified*/screenSize, errorMessageOut);
		if (screenLayout == null) {
			throw new ObjectException(deviceIF, errorMessageOut.toString());
		}
		// The same shared EMPTY_SCREEN instance is returned each time. It has no children and
		// empty text.
		if (screenLayout.size() <= 0)
			return EMPTY_SCREEN;
		ObjectTree objectTree = null;
		// Only the first element becomes the root, with no parent and child number 0. Any further
		// elements are not converted.
		objectTree = convertLFramesToObjectTree(deviceIF, screenLayout.elementAt(0), null, 0, screenSize);
		return objectTree;
	}
	
	/**
	 * Does a depth first search on the entire tree starting with the current screen (the root). 
	 * It searches for Objects whose text or description contains the parameter "text" (case-insensitive)
	 * and returns all such objects.
	 * 
	 * @param text     can be multiple words, and appears somehow in the text of one (or more) objects.
	 * @return         the matching objects; empty if none match.
	 * @throws ObjectException if there was an error fetching the current screen.
	 */
	public ObjectTree[] findObjectsByText(String text) throws ObjectException {
		ObjectTree currentScreen = getCurrentScreen();
		Vector<ObjectTree> objectsWithText = new Vector <ObjectTree>(10);
		// false selects a case-insensitive substring match. An empty text matches every node.
		searchForTextRecurse(false, text, currentScreen, objectsWithText);
		return objectsWithText.toArray(new ObjectTree[0]);
	}

	/**
	 * Does a depth first search on the entire tree starting with the current screen (the root). 
	 * It searches for Objects whose text or description matches the regex "text" (case-insensitive)
	 * and returns all such objects.
	 * 
	 * @param text     the regex to match against the text of the objects.
	 * @return         the matching objects; empty if none match.
	 * @throws ObjectException if there was an error fetching the current screen.
	 */
	public ObjectTree[] findObjectsByRegex(String text) throws ObjectException {
		ObjectTree currentScreen = getCurrentScreen();
		Vector<ObjectTree> objectsWithText = new Vector <ObjectTree>(10);
		searchForTextRecurse(true, text, currentScreen, objectsWithText);
		return objectsWithText.toArray(new ObjectTree[0]);
	}

	/**
	 * Does a depth first search on the entire tree starting with the current screen (the root). 
	 * It searches for Objects whose class name contains the parameter "className" and returns all such objects.
	 * 
	 * @param className  part of the class name, e.g. "android.widget.LinearLayout".
	 * @return           the matching objects; empty if none match.
	 * @throws ObjectException if there was an error fetching the current screen.
	 */
	public ObjectTree[] findObjectsByClassName(String className) throws ObjectException {
		ObjectTree currentScreen = getCurrentScreen();
		Vector<ObjectTree> objectsWithClass = new Vector <ObjectTree>(10);
		searchForClassRecurse(className, currentScreen, objectsWithClass);
		return objectsWithClass.toArray(new ObjectTree[0]);
	}
	
	/**
	 * Do a scroll, animating on the screen.
	 * 
	 * @param swipeSize      How long the swipe should be
	 * @param swipeDirection which way the swipe is done
	 * @throws ObjectException if there was an error scrolling objects.
	 */
	public void doSwipe(SwipeSize swipeSize, SwipeDirection swipeDirection) throws ObjectException {
		StringBuilder errorMessageOut = new StringBuilder(1000);
		// A false return throws with the reason the scroll service wrote into errorMessageOut.
		if (false == OnDeviceScroll.doScroll(deviceIF, swipeDirection.direction, swipeSize.size, errorMessageOut)) {
			throw new ObjectException(deviceIF, errorMessageOut.toString());
		}
	}

	
	/**
	 * Fling from startX, startY to endX, endY.
	 * @throws ObjectException if the swipe failed.
	 */
	public void doCoordinateSwipe(int startX, int startY, int endX, int endY) throws ObjectException {
		StringBuilder errorMessageOut = new StringBuilder(1000);

		if (false == DeviceCommandList.getDeviceCommandList(deviceIF).swipeOnDeviceScreen(startX, startY, endX, endY, errorMessageOut)) {
			throw new ObjectException(deviceIF, errorMessageOut.toString());
		}		
	}
	
	/**
	 * Returns the items of the list on the screen, up to maxItems, each as its own ObjectTree.
	 * 
	 * Note: Use objectTree ot = item.getChild(n) to get the nth child of an item.
	 * Note: Use ot.getText() to get the text. 
	 */
	public ObjectTree[] getObjectsInList(int maxItems) throws DeviceExecutionException {
		// A null parent passes no parent class name to the list collector.
		return getObjectsInListSpecifyParent(maxItems, null);
	}
	/**
	 * Allows the user to specify a specific parent which contains the list to return.
	 * 
	 * @return the items of the list, each as its own ObjectTree.
	 */
	public ObjectTree[] getObjectsInListSpecifyParent(int maxItems, ObjectTree parent) throws DeviceExecutionException {
		StringBuilder errorMessageOut = new StringBuilder(1000);
		Dimension screenSize = new Dimension();
		String parentClassName = null;
		if (parent != null) {
			parentClassName = parent.getClassName();
		}
		// screenSize is filled in here, but the items below are converted without it. Because of
		// that, items outside the visible screen are kept.
		LFrame[] lFrames = OnDeviceLists.collectAllItemsInList(deviceIF, maxItems, /*modified*/screenSize, parentClassName, errorMessageOut);
		if (lFrames == null) {
			throw new ObjectException(deviceIF, errorMessageOut.toString());
		}		
		
		ObjectTree[] objectFrames = new ObjectTree[lFrames.length];
		for (int i = 0; i < lFrames.length; ++i) {
			// Each item becomes its own root, with no parent and child number 0.
			objectFrames[i] = convertLFramesToObjectTree(deviceIF, lFrames[i], null, 0, /*ignored*/null);
		}
		
		return objectFrames;
	}
	
	/**
	 * Call this to inject javascript into all the webviews on the screen and wait for its execution.
	 * 
	 * @param javascript the javascript to run
	 * @throws ObjectException if the injection failed
	 */
	public void injectJavaScriptToAllWebviews(String javascript) throws ObjectException {
		StringBuilder errorMessageOut = new StringBuilder(5000);
		if (false == DeviceCommandList.getDeviceCommandList(deviceIF).injectJavascriptWait(javascript, errorMessageOut))
			throw new ObjectException(deviceIF, errorMessageOut.toString());
	}
	
	/**
	 * Experimental APIs are provided for testing new features for upcoming public APIs, or as a "Work in Progress" 
	 * until they become public APIs. Use with care. 
	 */
	public final ObjectLevelApiExperimental experimental;
	
	// ---------------- Non-public functions --------------------------------------------- 
	// ---------------% Constructors --------------------------------------------- 
	/**
	 * Constructor is not a public interface.
	 * @throws ObjectException if device is null
	 */
	protected ObjectLevelApi(DeviceIF device) throws ObjectException {
		if (device == null) {
			throw new ObjectException(deviceIF, "Device not available!");
		}
		// This is assigned before experimental is built, because ObjectLevelApiExperimental reads
		// api.deviceIF on every call.
		deviceIF = device;
		experimental = new ObjectLevelApiExperimental(this);
	}
	
	// ---------------% Run-time members --------------------------------------------- 

	protected DeviceIF deviceIF;
	
	// ---------------% Run-time functions --------------------------------------------- 
	/**
	 * Recursively converts an LFrame and its descendants into an ObjectTree.
	 * When screenSize is given, frames fully off the screen (and their subtrees) are dropped.
	 */
	private ObjectTree convertLFramesToObjectTree(DeviceIF deviceIF, LFrame lFrame, ObjectTree parent, int childNum, Dimension screenSize) {
		// A null frame yields null, and the caller skips it, so it never appears as a child.
		if (lFrame == null) {
			return null;
		}

		// A null screenSize turns off visibility filtering. When a frame is off screen, its whole
		// subtree is dropped, even children that would be on screen.
		if (screenSize != null)
		{
			if (OnDeviceLayoutService.isFrameOnScreen(lFrame, screenSize) == false) {
				return null;
			}
		}
		
		// The node is built before its children so each child can hold it as parent.
		ObjectTree rv = new ObjectTree(lFrame, deviceIF, parent, screenSize, childNum);
		Vector<ObjectTree> children = new Vector<ObjectTree>(lFrame.children.size());
		for (int i = 0; i < lFrame.children.size(); i++) {
			// i is the position among the LFrame's children, counted before filtering. Example: if
			// child 0 is off screen, child 1 becomes getChild(0) but keeps index 1.
			ObjectTree child = convertLFramesToObjectTree(deviceIF, lFrame.children.elementAt(i), rv, i, screenSize);
			if (child != null) {
				children.add(child);
			}
		}
		// children is always set to an array, which is empty when nothing survived filtering.
		rv.setChildren(children.toArray(new ObjectTree[0]));
		return rv;
	}

	
	/**
	 * Regex mode prefixes "(?iu)" for case-insensitive, Unicode-aware matching. String.matches
	 * needs the whole text or description to match, not just a part, and a bad pattern throws
	 * PatternSyntaxException. Plain mode lower-cases both sides and uses contains. A node is added
	 * at most once, and parents come before their children.
	 */
	protected static void searchForTextRecurse(boolean isRegex, String text, ObjectTree currentScreen, Vector<ObjectTree> matches) {
		if (   (   isRegex && (currentScreen != null) && currentScreen.getText().matches("(?iu)" + text)  ) 
			|| (   !isRegex && currentScreen.getText().toLowerCase().contains(text.toLowerCase())                    )
			|| (   isRegex && (currentScreen != null) && currentScreen.getDescription().matches("(?iu)" + text)  ) 
			|| (   !isRegex && currentScreen.getDescription().toLowerCase().contains(text.toLowerCase())                    )
			) {
			matches.add(currentScreen);
		}
		for (int i = 0; i < currentScreen.getChildrenCount(); ++i) {
			searchForTextRecurse(isRegex, text, currentScreen.getChild(i), matches);
		}
	}

	/**
	 * The match is case-sensitive and substring-based, so "Button" also matches
	 * "android.widget.ImageButton". An empty className matches every node.
	 */
	protected static void searchForClassRecurse(String className, ObjectTree currentScreen, Vector<ObjectTree> matches) {
		if (currentScreen.getClassName().contains(className)) {
			matches.add(currentScreen);
		}
		for (int i = 0; i < currentScreen.getChildrenCount(); ++i) {
			searchForClassRecurse(className, currentScreen.getChild(i), matches);
		}
	}
	
	
	/**
	 * This one instance is shared by every caller that gets an empty screen.
	 */
	public static final ObjectTree EMPTY_SCREEN = new ObjectTree();
}
