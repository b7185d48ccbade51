package com.mc.common.ensemble;

import com.mc.common.Log;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A screen image of a device, with the index of its video frame. The image arrives encoded (PNG)
 * and is decoded when first asked for.
 */
public class ImageWrapper {

	private final int frameIndex;
	private final int width;
	private final int height;
	private byte[] imageData;
	private BufferedImage image;

	ImageWrapper(int frameIndex, int width, int height, byte[] imageData) {
		this.frameIndex = frameIndex;
		this.width = width;
		this.height = height;
		this.imageData = imageData;
	}

	/**
	 * @return the image (shared: don't change it), null if it can't be decoded
	 */
	public synchronized BufferedImage getBufferedImage() {
		if (image == null && imageData != null) {
			try {
				image = ImageIO.read(new ByteArrayInputStream(imageData));
			} catch (IOException e) {
				Log.error("Cannot decode the image of frame " + frameIndex, e);
			}
			if (image != null)
				imageData = null;
		}
		return image;
	}

	/**
	 * @return a copy of the image, null if it can't be decoded
	 */
	public BufferedImage getBufferedImageCopy() {
		BufferedImage source = getBufferedImage();
		if (source == null)
			return null;
		return new BufferedImage(source.getColorModel(), source.copyData(null), source.isAlphaPremultiplied(), null);
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public int getWidth() {
		if (width > 0)
			return width;
		BufferedImage decoded = getBufferedImage();
		return decoded == null ? 0 : decoded.getWidth();
	}

	public int getHeight() {
		if (height > 0)
			return height;
		BufferedImage decoded = getBufferedImage();
		return decoded == null ? 0 : decoded.getHeight();
	}
}
