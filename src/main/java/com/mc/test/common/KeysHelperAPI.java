package com.mc.test.common;

import java.util.concurrent.ConcurrentHashMap;

/** Static access to the keys helper of each device. */
public class KeysHelperAPI {

	/** Keys helper class for all API calls. Each code block may apply different settings
	 *  to this helper which may then only be applied when needed. */
	private static ConcurrentHashMap<Integer, KeysHelper> s_keysHelpers = new ConcurrentHashMap<Integer, KeysHelper>();

	/** Do not create. */
	private KeysHelperAPI() { }

	/** Returns the keys helper for the ID, creating it if necessary. */
	public static KeysHelper getKeysHelper(final int mcdID) {
		// Never returns null. An unknown ID registers a new default helper.
		return createKeysHelper(mcdID);
	}

	/**
	 * Removes the keys helper for the ID so that it can be freed by the GC.
	 *
	 * @param mcdID
	 */
	public static void removeKeysHelper(final int mcdID) {
		// Removing an unknown ID does nothing. The next access creates a default helper again.
		s_keysHelpers.remove( mcdID );
	}

	/**
	 * Set the path where the keymap and audio sample files are located.
	 *
	 * @param mcdID MCD ID which is unique across all lock requests and
	 *        represents a particular device this lock will be performed on.
	 * @param resourcePath
	 *            the path of the system resources.
	 */
	public static void setResourcePath(final int mcdID, final String resourcePath) {
		final KeysHelper keysHelper = createKeysHelper( mcdID );
		if(null != keysHelper) {
			keysHelper.setResourcePath( resourcePath );
		}
	}

	/**
	 * Set the amount of time that a key will be held.
	 *
	 * @param mcdID MCD ID which is unique across all lock requests and
	 *        represents a particular device this lock will be performed on.
	 * @param holdTime hold time in millis.
	 */
	public static void setHoldTime(final int mcdID, final int holdTime) {
		final KeysHelper keysHelper = createKeysHelper( mcdID );
		if( null != keysHelper ) {
			keysHelper.setHoldTime(holdTime);
		}
	}

	/**
	 * Sets the time to delay between key presses during a key operation.
	 *
	 * @param mcdID MCD ID which is unique across all lock requests and
	 *        represents a particular device this lock will be performed on.
	 * @param delayTime delay time
	 */
	public static void setDelayTime(final int mcdID, final int delayTime) {
		final KeysHelper keysHelper = createKeysHelper( mcdID );
		if( null != keysHelper) {
			keysHelper.setDelayTime(delayTime);
		}
	}

	/**
	 * Creates a keys helper if necessary.  This handles all the management
	 * of tracking keys helpers for an ID so no need to check for existence.
	 * @param id The unique keys helper's id.
	 * @return The keys helper.  This will always return a keys helper.
	 */
	private static KeysHelper createKeysHelper(final int id) {
		// Lookup and insert are two separate map calls. They are not one atomic operation.
		KeysHelper keysHelper = s_keysHelpers.get( id );
		if (keysHelper == null) {
			keysHelper = new KeysHelper();
			s_keysHelpers.put(id, keysHelper);
		}
		return keysHelper;
	}
	/**
	 * Sets the touch x offset.
	 * @param mcdID MCD ID which is unique across all lock requests and
	 *        represents a particular device this lock will be performed on.
	 * @param xOffset x offset
	 * @param direction offset direction
	 */
	public static void setXOffset(final int mcdID, final int xOffset, final int direction ) {
		final KeysHelper keysHelper = createKeysHelper( mcdID );
		// Stored on the helper for later touch operations. The meaning of direction is left to the
		// parent helper.
		keysHelper.setTouchXOffset(xOffset, direction);
	}

	/**
	 * Sets the touch y offset.
	 * @param mcdID MCD ID which is unique across all lock requests and
	 *        represents a particular device this lock will be performed on.
	 * @param yOffset y offset
	 * @param direction offset direction
	 */
	public static void setYOffset(final int mcdID, final int yOffset, final int direction ) {
		final KeysHelper keysHelper = createKeysHelper( mcdID );
		keysHelper.setTouchYOffset(yOffset, direction);
	}
}
