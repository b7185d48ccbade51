package com.mc.device.commands.service;

import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;

import java.awt.Dimension;
import java.util.Vector;

public class OnDeviceLists {
	// Attempts to determine the individual frames that make up a List view on the
	// specified device.  The correct frame is found by looking for frames that
	// have a parent frame with the className set the the listClassName below.
	// This will fail for any lists that are not created with the normal API
	// for the device.

	public static LFrame[] collectAllItemsInList(DeviceIF device, int maxItems, Dimension screenSizeOut,
			String listClassName, StringBuilder errorMessageOut) {
		// maxItems is also the initial capacity, so a negative value throws here, before the try
		// block, and is not reported through errorMessageOut.
		Vector<LFrame> list = new Vector<>(maxItems);
		Vector<LFrame> currentScreen = new Vector<>(1000);
		Dimension screenSize = new Dimension();

		try {
			scrollToTop(device);
			collectAllItemsOnCurrentScreen(device, currentScreen, screenSize, list, maxItems, listClassName);

			// Scroll so one item off the top until the list doesn't move
			while (list.size() < maxItems) {
				// Up to five small scrolls are tried per pass, stopping at the first that changes
				// the list. Each call swipes and replaces currentScreen, so the loop ends when
				// five scrolls in a row leave the list text unchanged or when maxItems is reached.
				if (scrollOneItem(device, screenSize, currentScreen, listClassName) == CompareResult.DIFFERENT
						|| scrollOneItem(device, screenSize, currentScreen, listClassName) == CompareResult.DIFFERENT
						|| scrollOneItem(device, screenSize, currentScreen, listClassName) == CompareResult.DIFFERENT
						|| scrollOneItem(device, screenSize, currentScreen, listClassName) == CompareResult.DIFFERENT
						|| scrollOneItem(device, screenSize, currentScreen, listClassName) == CompareResult.DIFFERENT)
				{
					// Only the last list frame on screen is taken, so each small scroll is
					// expected to expose exactly one new item at the bottom.
					addBottomItem(currentScreen, screenSize, list, listClassName);
					continue;
				}
				break;
			}
		} catch (Exception e) {
			// Any failure discards the items collected so far. The caller gets null, and the
			// builder gets the message, or the exception text when there is no message.
			if (errorMessageOut != null) {
				if (e.getMessage() != null) {
					errorMessageOut.append(e.getMessage());
				} else {
					errorMessageOut.append(e.toString());
				}
			}
			Log.error(e);
			return null;
		}

		// screenSizeOut is only filled on success.
		if (screenSizeOut != null) {
			screenSizeOut.setSize(screenSize);
		}
		return list.toArray(new LFrame[0]);
	}

	private static void scrollToTop(DeviceIF device) throws Exception {
		StringBuilder errorMessageOut = new StringBuilder(1000);

		if (!OnDeviceScroll.doScroll(device, OnDeviceScroll.ScrollDirection.UP, OnDeviceScroll.ScrollSize.LARGE,
				errorMessageOut)) {
			throw new Exception(errorMessageOut.toString());
		}
	}

	private static void collectAllItemsOnCurrentScreen(DeviceIF device, Vector<LFrame> currentScreen,
			Dimension screenSize, Vector<LFrame> list, int maxItems, String listClassName)
			throws Exception
	{
		StringBuilder errorMessageOut = new StringBuilder(1000);

		if (null == OnDeviceLayoutService.getCurrentScreenFromDevice(device, screenSize, currentScreen, null,
				errorMessageOut, null))
		{
			throw new Exception(errorMessageOut.toString());
		}
		extractListFromFrames(currentScreen, list, screenSize, listClassName);
		// One screen can show more list items than were asked for, so the surplus is dropped from
		// the end.
		while (list.size() > maxItems) {
			list.remove(list.size() - 1);
		}
	}

	private static CompareResult scrollOneItem(DeviceIF device, Dimension screenSize, Vector<LFrame> currentScreen,
			String listClassName) throws Exception 
	{
		StringBuilder errorMessageOut = new StringBuilder(1000);
		if (!OnDeviceScroll.doScroll(device, OnDeviceScroll.ScrollDirection.DOWN, OnDeviceScroll.ScrollSize.SMALL,
				errorMessageOut, true, currentScreen, screenSize))
		{
			throw new Exception(errorMessageOut.toString());
		}

		// Gives the device 500 ms to finish the swipe before the screen is read.
		Thread.sleep(500);
		Vector<LFrame> newScreen = OnDeviceLayoutService.getCurrentScreenFromDevice(device, screenSize, errorMessageOut);
		if (newScreen == null) {
			throw new Exception(errorMessageOut.toString());
		}

		Vector<LFrame> currentList = new Vector<>(100);
		Vector<LFrame> newList = new Vector<>(100);
		// The old screen must be extracted before currentScreen is overwritten below. The vector
		// is updated in place so the caller sees the new screen.
		extractListFromFrames(currentScreen, currentList, screenSize, listClassName);
		extractListFromFrames(newScreen, newList, screenSize, listClassName);

		currentScreen.clear();
		currentScreen.addAll(newScreen);

		return listsAreDifferent(newList, currentList);
	}

	private static void addBottomItem(Vector<LFrame> currentScreen, Dimension screenSize, Vector<LFrame> list,
			String listClassName)
			throws Exception
	{
		Vector<LFrame> currentScreenList = new Vector<>(100);
		extractListFromFrames(currentScreen, currentScreenList, screenSize, listClassName);
		if (currentScreenList.size() <= 0) {
			throw new Exception("Couldn't find a list for extraction.");
		}

		list.add(currentScreenList.get(currentScreenList.size() - 1));
	}

	private static void extractListFromFrames(Vector<LFrame> currentScreen, Vector<LFrame> list, Dimension screenSize,
			String listClassName) {
		// The className for the parent frame of the list elements depends on the specific
		// toolkit being tested.  If className is not null then the class name of the list
		// is used to determine which frames make up the list.  Otherwise a default used
		// for the class name of the frames in the list.

		if (listClassName == null) {
			listClassName = "ListView";
		}

		for (LFrame frame : currentScreen) {
			// This is a substring match on the parent's class name. Frames without a parent are
			// never taken as list items.
			if (frame.parent != null && frame.parent.className.contains(listClassName)) {
				list.add(frame);
			}
		}
	}

	private enum CompareResult {
		DIFFERENT,
		SAME
	}

	/**
	 * Compares the bottom-most items of both lists by text, aligned at the end. With 6 new and 5
	 * old items, the last 5 of each are compared. If either list is empty, nothing is compared and
	 * SAME is returned.
	 */
	private static CompareResult listsAreDifferent(Vector<LFrame> list1, Vector<LFrame> list2) {
		list1 = reverseList(list1);
		list2 = reverseList(list2);

		int start = Math.min(list1.size(), list2.size()) - 1;
		for (int i = start; i >= 0; i--) {
			String str1 = getAllTextFromFrame(list1.get(i));
			String str2 = getAllTextFromFrame(list2.get(i));
			if (!str1.contentEquals(str2)) {
				return CompareResult.DIFFERENT;
			}
		}

		return CompareResult.SAME;
	}

	/**
	 * Joins the frame's matching text with that of all its descendants, depth first. A null frame
	 * gives an empty string.
	 */
	private static String getAllTextFromFrame(LFrame lFrame) {
		if (lFrame == null) {
			return "";
		}

		StringBuilder text = new StringBuilder(1000);
		text.append(lFrame.getTextForFrameMatching());

		for (LFrame child : lFrame.children) {
			text.append(getAllTextFromFrame(child));
		}

		return text.toString();
	}

	/**
	 * Returns a new vector and leaves the input as it is.
	 */
	private static <A> Vector<A> reverseList(Vector<A> v) {
		Vector<A> reversed = new Vector<>(v.size());

		for (int i = v.size() - 1; i >= 0; i--) {
			reversed.add(v.elementAt(i));
		}

		return reversed;
	}
}
