package com.mc.test.common;

import java.util.concurrent.ConcurrentHashMap;

/**
 * An entry point for clients wanting to access features related to an image.
 * These include methods for setting image thresholds to the region which a
 * particular device is concerned with.
 */
public class ImageHelperAPI {
	/**
	 * Image helper class for all API calls. Each code block may apply different
	 * settings to this helper which may then only be applied when needed.
	 */
	private static ConcurrentHashMap<Integer, ImageHelper> s_imageHelpers = new ConcurrentHashMap<Integer, ImageHelper>();

	/** Do not create. */
	private ImageHelperAPI() {
		// no-op
	}

	/** Returns the image helper for the ID, creating it if necessary. */
	public static ImageHelper getImageHelper(final int mcdID) {
		// Never returns null. Asking for an unknown ID registers a new default helper for it.
		return createImageHelper(mcdID);
	}

	/**
	 * Removes the image helper for the ID so that it can be freed by the GC.
	 * 
	 * @param mcdID
	 *            Image helper (is "removed") from memory.
	 */
	public static void removeImageHelper(final int mcdID) {
		// Removing an unknown ID does nothing. A later call for the same ID creates a fresh helper
		// with default settings.
		s_imageHelpers.remove(mcdID);
	}

	/**
	 * Set the system resource path where the OCR database is located.
	 * 
	 * @param mcdID
	 *            MCD ID which is unique across all lock requests and represents
	 *            a particular device this lock will be performed on.
	 * @param resourcePath
	 *            Path of the system resources.
	 */
	public static void setResourcePath(final int mcdID, final String resourcePath) {
		final ImageHelper imageHelper = createImageHelper(mcdID);
		if (null != imageHelper) {
			imageHelper.setResourcePath(resourcePath);
		}
	}

	/**
	 * Sets the convenience region bounding parameters.
	 * 
	 * @param mcdID
	 *            MCD ID which is unique across all lock requests and represents
	 *            a particular device this lock will be performed on.
	 * @param X
	 *            X position
	 * @param Y
	 *            Y position
	 * @param width
	 *            The width
	 * @param height
	 *            The height
	 */
	public static void setRegion(final int mcdID, final int X, final int Y,
			final int width, final int height) {
		// Stores the region on the shared helper for this ID. It applies to later image operations
		// on that device.
		final ImageHelper imageHelper = createImageHelper(mcdID);
		if (null != imageHelper) {
			imageHelper.setRegion(X, Y, width, height);
		}
	}

	/**
	 * Set whether this device is fixed in position or if the phone can be
	 * flipped (in which case it is not fixed).
	 * 
	 * @param mcdID
	 * @param isFixed
	 */
	public static void setIsFixed(final int mcdID, final boolean isFixed) {
		final ImageHelper imageHelper = createImageHelper(mcdID);
		if (null != imageHelper) {
			imageHelper.setFixed(isFixed);
		}
	}

	/**
	 * Creates an image helper if necessary. This handles all the management of
	 * tracking image helpers for an ID so no need to check for existence.
	 * 
	 * @param id
	 *            The unique image helper's id.
	 * @return The image helper. This will always return an image helper.
	 */
	private static ImageHelper createImageHelper(final int id) {
		// Lookup and insert are two separate map calls. They are not one atomic operation.
		ImageHelper imageHelper = s_imageHelpers.get(id);
		if (imageHelper == null) {
			imageHelper = new ImageHelper();
			s_imageHelpers.put(id, imageHelper);
		}
		return imageHelper;
	}

	/** Sets the pixel, area and color thresholds used when waiting for images. */
	public static void setWaitImageThresholds(final int mcdID,
			final int pixelThreshold, final int areaThreshold,
			final int colorThreshold) {
		// All three thresholds are set together on the same helper for this ID.
		final ImageHelper imageHelper = createImageHelper(mcdID);
		if (null != imageHelper) {
			imageHelper.setPixelThreshold(pixelThreshold);
			imageHelper.setAreaThreshold(areaThreshold);
			imageHelper.setColorThreshold(colorThreshold);

		}
	}

}
