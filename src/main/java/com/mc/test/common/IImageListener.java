package com.mc.test.common;

/**
 * Callbacks from an image event.
 * 
 */
public interface IImageListener {
	/**
	 * Listener for data change events.
	 * 
	 * @param image
	 *            Image that changed.
	 * @param id
	 *            Frame index of the image.
	 */
	public void imageDataReceived(int[][] image, int id);

}
