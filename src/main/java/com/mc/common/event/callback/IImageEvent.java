package com.mc.common.event.callback;

import com.mc.common.ensemble.ImageWrapper;

/**
 * Receives the screen images of a device while its video is shown.
 */
public interface IImageEvent {

	/**
	 * @param newData
	 *            true for an image not handed out before
	 */
	void eventImageData(ImageWrapper image, boolean newData);

	/**
	 * The device shows no image any more (video stopped)
	 */
	void eventClearImage();

	/**
	 * @return true for a listener that only follows the images, without showing them to the user
	 */
	boolean isVirtualImageListener();
}
