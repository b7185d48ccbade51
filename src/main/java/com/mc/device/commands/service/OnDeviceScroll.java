/*
 * Turns a scroll direction and size into one swipe on the device screen and returns whether the
 * device command succeeded. doScroll reads the current screen's frames only when none are given
 * and no usable screen size is known, then passes the frames to vertical or horizontal logic. A
 * vertical swipe is kept inside the first frame whose className contains ListView, or, for SMALL,
 * inside the box chosen by findSmallScrollSizeVertical; it is then shifted around browser bars and
 * lengthened for Chrome. A horizontal swipe runs along the middle row of the screen.
 */
package com.mc.device.commands.service;

import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.device.commands.DeviceCommandList;

import java.awt.Dimension;
import java.util.Vector;

public class OnDeviceScroll {
	// These string are used in the GUI for combo boxes and such.  They should not
	// be changed unless you also change the GUI to say the same thing.
	public static final String COMBO_OPTION_NO_SCROLL = "Swipe Disabled";
	public static final String COMBO_OPTION_SCROLL_DOWN = "Swipe Down";
	public static final String COMBO_OPTION_SCROLL_UP = "Swipe Up";
	public static final String COMBO_OPTION_SCROLL_LEFT = "Swipe Left";
	public static final String COMBO_OPTION_SCROLL_RIGHT = "Swipe Right";
	public static final String COMBO_OPTION_BIG_SCROLL = "Big Swipe";
	public static final String COMBO_OPTION_SMALL_SCROLL = "Small Swipe";
	public static final String COMBO_OPTION_MEDIUM_PIX_SCROLL = "Medium (400 px)";
	public static final String COMBO_OPTION_SMALL_PIX_SCROLL = "Small (200 px)";
	public static final String COMBO_OPTION_BIG_PIX_SCROLL = "Big (600 px)";
	public static final String COMBO_OPTION_V_BIG_PIX_SCROLL = "Large (800 px)";
	
	/**
	 * Lower bound on vertical swipe length, applied after halving, so a tiny or negative computed
	 * distance still gives a 30 px swipe.
	 */
	private static final int MINIMUM_VERTICAL_SCROLL = 30;

	private static final int OVERLAP_FOR_LARGE_VERTICAL_SCROLL = 15; // a large vertical scroll stops this many px short of the scroll box height

	/**
	 * Inset used when a swipe end is clamped to the scroll box, so the point falls inside the box
	 * rather than on its edge.
	 */
	private static final int ENOUGH_PIXELS_TO_BE_INSIDE_BOX = 5;

	public enum ScrollDirection {
		NONE(0, COMBO_OPTION_NO_SCROLL),
		DOWN(1, COMBO_OPTION_SCROLL_DOWN),
		UP(2, COMBO_OPTION_SCROLL_UP),
		LEFT(3, COMBO_OPTION_SCROLL_LEFT),
		RIGHT(4, COMBO_OPTION_SCROLL_RIGHT);

		public final int intVal;
		public final String text;

		ScrollDirection(int value, String humanReadableText) {
			this.intVal = value;
			this.text = humanReadableText;
		}

		@Override
		public String toString() {
			return text;
		}

		/**
		 * Any value outside 1..4, including 0, maps to NONE.
		 */
		public static ScrollDirection fromInt(int value) {
			switch (value) {
			case 1: return DOWN;
			case 2: return UP;
			case 3: return LEFT;
			case 4: return RIGHT;
			default: return NONE;
			}
		}
	}

	public enum ScrollSize {
		SMALL(0, COMBO_OPTION_SMALL_SCROLL),
		LARGE(1, COMBO_OPTION_BIG_SCROLL),
		SMALL_PIX(2, COMBO_OPTION_SMALL_PIX_SCROLL),
		MEDIUM_PIX(3, COMBO_OPTION_MEDIUM_PIX_SCROLL),
		LARGE_PIX(4, COMBO_OPTION_BIG_PIX_SCROLL),
		X_LARGE_PIX(5, COMBO_OPTION_V_BIG_PIX_SCROLL);

		public final int intVal;
		public final String text;

		ScrollSize(int value, String humanReadableText) {
			this.intVal = value;
			this.text = humanReadableText;
		}

		@Override
		public String toString() {
			return text;
		}

		/**
		 * Any value outside 1..5, including 0, maps to SMALL.
		 */
		public static ScrollSize fromInt(int value) {
			switch (value) {
			case 1: return LARGE;
			case 2: return SMALL_PIX;
			case 3: return MEDIUM_PIX;
			case 4: return LARGE_PIX;
			case 5: return X_LARGE_PIX;
			default: return SMALL;
			}
		}

		/**
		 * Maps stored ints onto the pixel sizes the GUI shows: 0 and 2 give SMALL_PIX, 1 and 4
		 * give LARGE_PIX, 3 gives MEDIUM_PIX and 5 gives X_LARGE_PIX; any other value still gives
		 * SMALL.
		 */
		public static ScrollSize fromIntDisplayCompatible(int value) {
			switch (value) {
			case 0: case 2: return SMALL_PIX;
			case 1: case 4: return LARGE_PIX;
			case 3: return MEDIUM_PIX;
			case 5: return X_LARGE_PIX;
			default: return SMALL;
			}
		}

		/**
		 * Offers only the four fixed pixel sizes; SMALL and LARGE take their distance from the
		 * screen layout instead.
		 */
		public static ScrollSize[] getDisplaySizes() {
			ScrollSize[] scrollSizes = { SMALL_PIX, MEDIUM_PIX, LARGE_PIX, X_LARGE_PIX };
			return scrollSizes;
		}
	}

	/**
	 * Vertical extent, in device pixels, that a swipe should stay within;
	 * findSmallScrollSizeVertical fills it for the caller.
	 */
	private static class Box {
		public int top;
		public int bottom;
	}

	public static boolean doScroll(DeviceIF device, ScrollDirection direction, ScrollSize size,
			StringBuilder errorMessageOut) {
		return doScroll(device, direction, size, errorMessageOut, false, null, null);
	}

	public static boolean doScroll(DeviceIF device, ScrollDirection direction, ScrollSize size,
			StringBuilder errorMessageOut, Vector<LFrame> currentFrames)
	{
		return doScroll(device, direction, size, errorMessageOut, false, currentFrames, null);
	}

	public static boolean doScroll(DeviceIF device, ScrollDirection direction, ScrollSize size,
			StringBuilder errorMessageOut, Vector<LFrame> currentFrames, Dimension screenSize)
	{
		return doScroll(device, direction, size, errorMessageOut, false, currentFrames, screenSize);
	}

	/**
	 * halfScroll halves a vertical distance and is refused for LEFT and RIGHT. After the first
	 * check screenSize is never null, so the fetch depends only on whether frames were given and
	 * whether the size has a positive width and height.
	 */
	public static boolean doScroll(DeviceIF device, ScrollDirection direction, ScrollSize size,
			StringBuilder errorMessageOut, boolean halfScroll, Vector<LFrame> currentFrames, Dimension screenSize)
	{
		if (screenSize == null) {
			screenSize = new Dimension();
		}

		if (currentFrames == null && (screenSize == null || screenSize.height <= 0 || screenSize.width <= 0)) {
			currentFrames = OnDeviceLayoutService.getCurrentScreenFromDevice(device, screenSize, errorMessageOut);
		}

		// Null here means the screen could not be read, so the caller gets false before any swipe
		// is sent.
		if (currentFrames == null) {
			return false;
		}

		if (halfScroll && (direction == ScrollDirection.LEFT || direction == ScrollDirection.RIGHT)) {
			errorMessageOut.append("Direction not implement for half scrolls in OnDeviceScroll.java");
			return false;
		}

		switch (direction) {
			case DOWN:
				return scrollVertical(device, size, screenSize, errorMessageOut, direction, currentFrames, halfScroll);
			case UP:
				return scrollVertical(device, size, screenSize, errorMessageOut, direction, currentFrames, halfScroll);
			case LEFT:
				return scrollHorizontal(device, size, screenSize, errorMessageOut, direction, currentFrames);
			case RIGHT:
				return scrollHorizontal(device, size, screenSize, errorMessageOut, direction, currentFrames);
			case NONE:
				return true;
			default:
				errorMessageOut.append("Unknown case in OnDeviceScroll.java");
				return false;
		}
	}

	/**
	 * Works out a box, a distance, and start and end y values, then adjusts them for direction and
	 * browser bars. Example: LARGE with a ListView frame at deviceY 100, height 900, on a 1200 px
	 * screen gives top 100, bottom 1000, distance 1000-15-100=885, margin 157, and start 157, end
	 * 1042; end is clamped to 995, so DOWN swipes from 157 to 995.
	 */
	private static boolean scrollVertical(DeviceIF device, ScrollSize size, Dimension screenSize,
			StringBuilder errorMessageOut, ScrollDirection direction, Vector<LFrame> frames, boolean halfScroll)
	{
		boolean isChrome = false;

		Box shouldScrollInsideThis = new Box();

		int browserWindowHeight = 0;
		int browserWindowY = 0;
		int deviceHeight = screenSize.height;
		int deviceWidth = screenSize.width;

		// Prefer the scaled device size of the frames over the given screen size
		if (frames != null && !frames.isEmpty()) {
			deviceHeight = frames.get(0).getScaledDeviceHeight();
			deviceWidth = frames.get(0).getScaledDeviceWidth();
		}
		// default for scrolling inside the whole screen
		int top = 0;
		int bottom = deviceHeight;

		for (LFrame frame : frames) {
			if (frame.isChrome()) {
				isChrome = true;
			}
			// When several frames match, the last one in the vector supplies the bar height and y.
			if (frame.isBrowserEditWindow() || frame.isNavigationBar()) {
				browserWindowHeight = frame.getHeight();
				browserWindowY = frame.deviceY;
			}
		}

		int numberOfPixelsToScroll;
		if (size == ScrollSize.SMALL) {
			numberOfPixelsToScroll = findSmallScrollSizeVertical(screenSize, frames, direction, shouldScrollInsideThis);

			// use box found for this size to inset where the scroll occurs
			top = shouldScrollInsideThis.top;
			bottom = shouldScrollInsideThis.bottom;
		} else {
			// going to scroll within the bounds of the top list that could be scrolled
			LFrame topFrame = findTopScrollingFrame(frames);
			if (topFrame != null) {
				top = topFrame.deviceY;
				bottom = topFrame.deviceY + topFrame.deviceH;
			}
			numberOfPixelsToScroll = bottom - OVERLAP_FOR_LARGE_VERTICAL_SCROLL - top;
		}

		// Pixel sizes replace the distance with a fixed amount, but they keep the top and bottom
		// taken from the top ListView frame, which still bound the swipe.
		if (size != ScrollSize.SMALL && size != ScrollSize.LARGE) {
			switch (size) {
				case SMALL:
				case SMALL_PIX:
					numberOfPixelsToScroll = 200;
					break;
				case MEDIUM_PIX:
					numberOfPixelsToScroll = 400;
					break;
				case LARGE:
				case LARGE_PIX:
					numberOfPixelsToScroll = 600;
					break;
				case X_LARGE_PIX:
					numberOfPixelsToScroll = 800;
					break;
				default:
					numberOfPixelsToScroll = 200;
					break;
			}
		}

		// Halving comes before the minimum, so SMALL_PIX gives 100 and a 40 px distance gives 20,
		// which is then raised to 30.
		if (halfScroll) {
			numberOfPixelsToScroll = numberOfPixelsToScroll / 2;
		}

		if (numberOfPixelsToScroll < MINIMUM_VERTICAL_SCROLL) {
			numberOfPixelsToScroll = MINIMUM_VERTICAL_SCROLL;
		}

		// Centres the swipe on the whole device height, then pulls either end back inside the box
		// if it falls outside.
		int margin = (deviceHeight - numberOfPixelsToScroll) / 2;
		int startY = margin;
		int endY = margin + numberOfPixelsToScroll;
		int x = deviceWidth / 2;

		if (startY < top) {
			startY = top + ENOUGH_PIXELS_TO_BE_INSIDE_BOX;
		}
		if (endY > bottom) {
			endY = bottom - ENOUGH_PIXELS_TO_BE_INSIDE_BOX;
		}

		// Expected length for each size; it is used only to lengthen short swipes in Chrome. LARGE
		// counts as 600 here even when its computed distance is different.
		int scrollDiff = 100;

		switch (size) {
			case SMALL:
			case SMALL_PIX:
				scrollDiff = 200;
				break;
			case MEDIUM_PIX:
				scrollDiff = 400;
				break;
			case LARGE:
			case LARGE_PIX:
				scrollDiff = 600;
				break;
			case X_LARGE_PIX:
				scrollDiff = 800;
				break;
			default:
				scrollDiff = 200;
				break;
		}

		// For UP the swipe runs from the larger y to the smaller.
		if (direction == ScrollDirection.UP) {
			// scroll in correct direction:
			if (startY < endY) {
				int t = startY;
				startY = endY;
				endY = t;
			}

			double height = deviceHeight;
			// In Chrome, a swipe shorter than scrollDiff has its start moved 200 px lower, which
			// makes it longer.
			if (startY - endY < scrollDiff && isChrome) {
				startY = startY + 200;
			}
			// keep the swipe start away from the bottom edge of the screen
			if (height - startY < 100) {
				// Both ends shift by 300, so the length stays the same: on a 1200 px screen a
				// start of 1150 becomes 850.
				startY -= 300;
				endY -= 300;
			}
			// This moves the start to 300 px above the bottom and the end up 300, so the length
			// can change.
			if (startY > height) {
				startY = (int) height - 300;
				endY = endY - 300;
			}
		}

		// For DOWN the swipe runs from the smaller y to the larger.
		if (direction == ScrollDirection.DOWN) {
			// scroll in correct direction:
			if (startY > endY) {
				int t = startY;
				startY = endY;
				endY = t;
			}

			if (startY < 0) {
				startY = 0;
			}

			// 100 is minimum pixels to avoid the top bar
			if (startY < (100 + browserWindowHeight + browserWindowY)) {
				if (browserWindowY > 0) { // browser bar is not at the top -> start below it, keep the length of the scroll the same
					startY = browserWindowHeight + browserWindowY + 80;
					endY = endY + browserWindowHeight + browserWindowY + 80;
				} else if (browserWindowHeight == 0) { // we're not in a browser screen, just choose a point
					// Only the start moves here, so the length of the swipe changes.
					startY = deviceHeight / 2;
				} else {
					// The bar is at the top: the start goes 120 px below the bar's height and the
					// end shifts by the same amount; a 60 px bar gives a start of 180.
					startY = browserWindowHeight + 100 + 20;
					endY = endY + browserWindowHeight + 100 + 20;
				}
			}

			// In Chrome, a short downward swipe is lengthened by scrollDiff at its end.
			if ((endY - startY < scrollDiff) && isChrome) {
				endY = endY + scrollDiff;
			}
		}

		// x stays at the horizontal centre; the boolean from this command is what the method
		// returns.
		boolean swiped = DeviceCommandList.getDeviceCommandList(device).swipeOnDeviceScreen(x, startY, x, endY,
			errorMessageOut);

		// give the browser time to settle after the swipe
		if(isChrome) {
			try {
				// An interrupted sleep is ignored and does not change the result.
				Thread.sleep(500);
			} catch (Exception e) {
				// OK
			}
		}

		return swiped;
	}

	/**
	 * SMALL uses a quarter of the width, LARGE and unknown sizes use the width less 10, and pixel
	 * sizes use fixed amounts. Example: a 1080 px width with SMALL gives 270, margin 405, and a
	 * swipe from 405 to 675 for RIGHT, or from 675 to 405 for LEFT.
	 */
	private static boolean scrollHorizontal(DeviceIF device, ScrollSize size, Dimension screenSize,
			StringBuilder errorMessageOut, ScrollDirection direction, Vector<LFrame> frames)
	{
		int deviceHeight = screenSize.height;
		int deviceWidth = screenSize.width;

		// Prefer the scaled device size of the frames over the given screen size
		if (frames != null && !frames.isEmpty()) {
			deviceHeight = frames.get(0).getScaledDeviceHeight();
			deviceWidth = frames.get(0).getScaledDeviceWidth();
		}

		int pixelsToScroll;
		switch (size) {
			case SMALL:
				pixelsToScroll = deviceWidth / 4;
				break;
			case SMALL_PIX:
				pixelsToScroll = 200;
				break;
			case MEDIUM_PIX:
				pixelsToScroll = 400;
				break;
			case LARGE:
				pixelsToScroll = deviceWidth - 10;
				break;
			case LARGE_PIX:
				pixelsToScroll = 600;
				break;
			case X_LARGE_PIX:
				pixelsToScroll = 800;
				break;
			default:
				pixelsToScroll = deviceWidth - 10;
				break;
		}

		int margin = (deviceWidth - pixelsToScroll) / 2;
		int scrollStartX = margin;
		int scrollEndX;
		// SMALL and LARGE take the end by mirroring the margin from the right edge, which keeps
		// the swipe symmetric about the centre; the fixed sizes add the distance to the start.
		if (size == ScrollSize.SMALL || size == ScrollSize.LARGE) {
			scrollEndX = deviceWidth - margin;
		} else {
			scrollEndX = scrollStartX + pixelsToScroll;
		}

		// The swipe runs along the middle row of the screen.
		int y = deviceHeight / 2;

		if (direction == ScrollDirection.LEFT) {
			int t = scrollStartX;
			scrollStartX = scrollEndX;
			scrollEndX = t;
		}

		return DeviceCommandList.getDeviceCommandList(device).swipeOnDeviceScreen(scrollStartX, y, scrollEndX, y,
				errorMessageOut);
	}

	/**
	 * Candidates must be interactable, have a ListView parent, be on screen, and not lie past the
	 * box edge by more than MIN_SCROLL. Example for DOWN with top 100: items at y 110, 300 and 500
	 * skip 110 because 110 < 125, choose 300, and return 200.
	 */
	private static int findSmallScrollSizeVertical(Dimension screenSize, Vector<LFrame> frames,
			ScrollDirection direction, Box boundsOfScrollBox)
	{
		// Chooses the interactable list item nearest to the scroll edge (lowest for up,
		// highest for down) among frames whose parent className contains ListView, and
		// returns the distance to scroll so that item reaches the edge of the scroll box.

		// Items closer than this to the edge of the scroll box are skipped.
		final int MIN_SCROLL = 25;

		LFrame chosenOne = null;
		LFrame scrollingFrame = null;
		int top = 0;
		int bottom = screenSize.height;
		// Falls back to the first frame's scaled height when the screen size is unknown.
		if (bottom <= 0 && frames != null && !frames.isEmpty()) {
			bottom = frames.get(0).getScaledDeviceHeight();
		}

		if (null != (scrollingFrame = findTopScrollingFrame(frames))) {
			top = scrollingFrame.deviceY;
			bottom = scrollingFrame.deviceY + scrollingFrame.deviceH;
		} else {
			// scroll in the bottom half of the screen
			top = bottom / 2;
		}

		// The box is written before the search, so the caller gets its bounds even when no item is
		// chosen.
		boundsOfScrollBox.top = top;
		boundsOfScrollBox.bottom = bottom;

		for (LFrame frame : frames) {
			if (frame.interactable && frame.parent != null && frame.parent.className.contains("ListView")
				&& OnDeviceLayoutService.isFrameOnScreen(frame, screenSize)
				&& !(direction == ScrollDirection.UP && frame.deviceY + frame.deviceH > bottom + MIN_SCROLL)
				&& !(direction == ScrollDirection.DOWN && frame.deviceY < top + MIN_SCROLL))
			{
				if (chosenOne == null) {
					chosenOne = frame;
				} else {
					if (direction == ScrollDirection.UP && chosenOne.deviceY + chosenOne.deviceH < frame.deviceY
						+ frame.deviceH)
					{
						chosenOne = frame;
					} else if (direction == ScrollDirection.DOWN && chosenOne.deviceY > frame.deviceY) {
						chosenOne = frame;
					}
				}
			}
		}

		// With no candidate it returns an eighth of the screen height, for example 200 for 1600
		// px; a height of 0 gives 0, which the caller raises to its minimum.
		if (chosenOne == null) {
			return screenSize.height / 8;
		}

		int pixelsToMove = 0;
		if (direction == ScrollDirection.UP) {
			pixelsToMove = bottom - chosenOne.deviceY;
		}
		if (direction == ScrollDirection.DOWN) {
			pixelsToMove = chosenOne.deviceY - top;
		}

		Log.debug2("OnDeviceScroll", "Chose frame to use in " + pixelsToMove + " pixel scroll: "
			+ OnDeviceLFrameStringConverter.convertToString(chosenOne));

		return pixelsToMove;
	}

	/**
	 * Returns the first frame in vector order whose own className contains ListView, not the one
	 * with the smallest y, or null when none matches.
	 */
	private static LFrame findTopScrollingFrame(Vector<LFrame> frames) {
		for(LFrame frame : frames) {
			if(frame.className.contains("ListView")) {
				Log.debug2("","Found frame top "+frame.className + " "+frame.deviceY);
				return frame;
			}
		}
		Log.debug2("","FOUND NO TOP FRAME, USING 0");
		return null;
	}	
}
