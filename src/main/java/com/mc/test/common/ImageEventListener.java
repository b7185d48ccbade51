package com.mc.test.common;

import com.mc.common.ensemble.ImageWrapper;
import com.mc.common.event.callback.IImageEvent;

import java.awt.image.BufferedImage;

/**
 * Forwards low level image events to an IImageListener as pixel arrays.
 */
public class ImageEventListener implements IImageEvent {

	/**
	 * The listener is fixed at construction. When it is null, every event is ignored.
	 */
	IImageListener m_imageListener = null;

	/**
	 * @param imageListener
	 */
	ImageEventListener(IImageListener imageListener) {
		m_imageListener = imageListener;
	}

	/** Image changed event callback from the low level library. */
	@Override
	public void eventImageData(ImageWrapper image, boolean newData) {
		// TODO Do not like excessive garbage collection here. We should pool
		// these.
		if (m_imageListener != null && image != null) {
			// A new row-major [y][x] pixel array is built for every event. The listener may keep
			// it, because it is not reused.
			final BufferedImage bufferedImage = image.getBufferedImage();
			int[][] imageData = new int[bufferedImage.getHeight()][bufferedImage
					.getWidth()];

			for (int y = 0; y < bufferedImage.getHeight(); y++) {
				for (int x = 0; x < bufferedImage.getWidth(); x++) {
					imageData[y][x] = bufferedImage.getRGB(x, y);
				}
			}
			// The frame index is passed through, so the listener can match data to a frame.
			int id = image.getFrameIndex();

			m_imageListener.imageDataReceived(imageData, id);
			image = null;
			imageData = null;
		}
	}

	@Override
	public void eventClearImage() {
		// Do nothing
	}

	@Override
	public boolean isVirtualImageListener() {
		return true;
	}
}
