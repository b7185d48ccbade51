/*
 * Turns a frame in a tree of LFrames into a comma-separated string that starts with a version
 * number, and turns such strings back into a frame. Encoding always writes version three: the
 * class name plus the frame's 1-based rank among frames of that class in a breadth-first walk from
 * the root. Decoding reads the version and picks one of three lookups: a list position (one), a
 * path of class=rank steps from the root (two), or the breadth-first rank (three). Unknown
 * versions and any thrown parse or index error are logged and give null.
 */
package com.mc.device.commands.service;

import com.mc.common.Log;

import java.util.Vector;

/**
 * Converts LFrames to and from their versioned string form ("version,...").
 */
public class OnDeviceLFrameStringConverter {
	public static String convertToString(LFrame lframe) {
		return toStringVersionThree(lframe);
	}

	public static LFrame convertToLFrame(String lframe, Vector<LFrame> frames,
			boolean isBrowserAddressBarInXML) {
		if (lframe == null || lframe.isEmpty() || frames == null)
			return null;
		
		// strings[0] holds the version; a string with too few fields throws an
		// ArrayIndexOutOfBoundsException, which the catch below turns into a null result.
		String [] strings = lframe.split(",");
		try {
			int versionNumber = Integer.parseInt(strings[0]);
			switch (versionNumber) {
			case 1:
				return toFrameVersionOne(strings[1], strings[2], frames);
			case 2:
				return toFrameVersionTwo(strings[1], frames);
			case 3:
				return toFrameVersionThree(strings[1], strings[2], frames, isBrowserAddressBarInXML);
			default:
				Log.error("Horrible error! Couldn't find version for lframe string " + lframe);
				break;
			}
		} catch (Throwable e) {
            // A non-Exception throwable such as an Error is logged by message and text, with its
            // stack trace printed, and null is still returned.
            if (e instanceof Exception) {
                Log.error((Exception) e);
            } else {
                Log.error(e.getMessage());
                Log.error(e.toString());
                e.printStackTrace();
            }
		}
		
		return null;
	}

	/**
	 * Searches the whole tree that holds the first list frame, not only the list; "3,X,2" gives
	 * the second X in breadth-first order.
	 */
	private static LFrame toFrameVersionThree(String className, String index, Vector<LFrame> frames, boolean isBrowserAddressInXML) {
		int finalIndex = Integer.parseInt(index);
		int currentIndex = 0;
		if (frames.size() <= 0)
			return null;
		
		LFrame highestParent = findHighestParent(frames.firstElement());
		Vector<LFrame> flattenedFrames = flattenBreadthFirst(highestParent);
		boolean browserEditWindow = false;
		LFrame browserFrame = null;
		for (LFrame f : flattenedFrames) {
			if (f.isBrowserEditWindow())
			{
				browserEditWindow = true;
				browserFrame = f;
			}
			if (f.className.contentEquals(className))
			{
				currentIndex++;
				if (currentIndex == finalIndex)
					return f;	
			}
		}
		
		// With no exact match, EditText ranks under a Chrome root move by one and the search runs
		// again: rank 3 becomes 2 when no browser edit window exists and the address bar is in the
		// XML, and rank 2 becomes 3 when one exists but the bar is not in the XML.
		if (className.contains(".EditText")
				&& highestParent.isChrome() && finalIndex > 1 && browserFrame == null && isBrowserAddressInXML)
			finalIndex--;
		else if (className.contains(".EditText") && highestParent.isChrome() && (browserFrame != null) && !isBrowserAddressInXML)
			finalIndex++;
		
		currentIndex = 0;
		for (LFrame f : flattenedFrames) {
			if (f.className.contentEquals(className))
			{
				currentIndex++;
				if (currentIndex == finalIndex)
					return f;
			}
		}
		
		return null;
	}

	/**
	 * Here the index is a zero-based position in the given list, and the frame counts only if its
	 * class name matches exactly.
	 */
	private static LFrame toFrameVersionOne(String className, String index, Vector<LFrame> frames) {
		//get frame in frames whose index matches index
		//if that object's classname == className, return it.
		//else return null
		int i = Integer.parseInt(index);
		
		if (frames.size() <= i)
			return null;

		LFrame rv = frames.get(i);
		if (className.equals(rv.className))
			return rv;
		else {
			return null;
		}

		
	}

	/**
	 * The first step must match the first list frame's class, and its rank is ignored; each later
	 * step takes the rank-th child of that class, so "A=1;B=2" gives A's second B child.
	 */
	private static LFrame toFrameVersionTwo(String semiColonSeparatedPath, Vector<LFrame> frames) {
		if (frames.size() <= 0) return null;
		LFrame currentFrame = frames.elementAt(0);
		String [] path = semiColonSeparatedPath.split(";");
		if (path.length < 1) return null;
		String firstElement = path[0];
		String [] parts = firstElement.split("=");
		String className = parts[0];
		int index = Integer.parseInt(parts[1]);
		
		if (!currentFrame.className.contentEquals(className)) return null;
		for (int i = 1; i < path.length; ++i) {
			
			parts = path[i].split("=");
			className = parts[0];
			index = Integer.parseInt(parts[1]);
			currentFrame = getLFrameFromClassNameAndIndex(currentFrame, className, index);
			if (currentFrame == null) return null;
		}
		
		return currentFrame;
	}

	private static String toStringVersionOne(LFrame lframe) {
		return "1," + lframe.className + "," + lframe.index;
	}

	/**
	 * Prepends one class=rank step per level while climbing to the root, which is always written
	 * with rank 1.
	 */
	private static String toStringVersionTwo(LFrame lframe) {
		String rv = "";

		while (lframe.parent != null) {
			int index = findIndexOfClassTypeAmongSiblings(lframe.parent, lframe);
			rv = ";" + lframe.className + "=" + index + rv;
			lframe = lframe.parent;
		}
		rv = "2," + lframe.className + "=" + 1 + rv;
		return rv;
	}
	
	
	/**
	 * If the breadth-first order is A, X, B, X and lframe is the last X, the loop stops at rank 2
	 * and returns "3,X,2".
	 */
	private static String toStringVersionThree(LFrame lframe) {
		int index = 0;
		LFrame highestParent = findHighestParent(lframe);
		Vector<LFrame> frames = flattenBreadthFirst(highestParent);
		for (LFrame f : frames) {
			if (!f.className.contentEquals(lframe.className))
				continue;
			index++;
			if (f == lframe)
				break;
		}
		return "3," + lframe.className + "," + index;
	}

	
	private static LFrame findHighestParent(LFrame child) {
		while (child.parent != null)
			child = child.parent;
		return child;
	}
	
	/**
	 * Appending while indexing through the same vector makes it act as a queue, so each depth
	 * level follows the one above it.
	 */
	private static Vector<LFrame> flattenBreadthFirst(LFrame firstFrame) {
		Vector<LFrame> rv = new Vector<LFrame>(500);
		rv.add(firstFrame);
		for (int index  = 0; index < rv.size(); ++index) {
			LFrame indexObject = rv.elementAt(index);
			for (LFrame f : indexObject.children) {
				rv.add(f);
			}
		}
			
		return rv;
	}
	
	/**
	 * Counts matching siblings up to and including the child, giving a 1-based rank; a child
	 * absent from the parent's list throws.
	 */
	private static int findIndexOfClassTypeAmongSiblings(LFrame parent, LFrame indexChild) {
		int index = 0;
		for (LFrame child : parent.children) {
			if (child.className.contentEquals(indexChild.className))
				index++;
			if (child == indexChild) {
				return index;
			}
		}
		Log.error("Must pass in child in OnDeviceLFrameStringConverter.java");
		throw new IndexOutOfBoundsException("Must pass child in OnDeviceLFrameStringCOnverter.java");
	}

	/**
	 * Gives null when fewer than index children match; an index of zero or less never matches.
	 */
	private static LFrame getLFrameFromClassNameAndIndex(LFrame parent,
			String className, int index) {
		int currentIndex = 0;
		for (LFrame child : parent.children) {
			if (child.className.contentEquals(className)) {
				++currentIndex;
				if (currentIndex == index)
					return child;
			}
		}
		
		return null;
	}
}
