package com.mc.common;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

/**
 * Converts device screen images
 */
public class ImageUtil {

	/**
	 * @return a copy of the image (null for null or a non-image)
	 */
	public static BufferedImage cloneBufferedImage(Object image) {
		if (!(image instanceof BufferedImage))
			return null;
		BufferedImage source = (BufferedImage) image;
		BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(source, 0, 0, null);
		return copy;
	}

	/**
	 * @param pixels RGB values by row, then column
	 */
	public static BufferedImage getBufferedImage(int[][] pixels) {
		int height = pixels.length;
		int width = height == 0 ? 0 : pixels[0].length;
		BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, pixels[y][x]);
		return image;
	}

	/**
	 * @param raw the pixels as six hexadecimal RGB digits each, row after row
	 * @return RGB values by row, then column
	 */
	public static int[][] rawStringToImage(String raw, int width, int height) {
		int[][] pixels = new int[height][width];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int start = (y * width + x) * 6;
				if (start + 6 <= raw.length())
					pixels[y][x] = Integer.parseInt(raw.substring(start, start + 6), 16);
			}
		return pixels;
	}

	/**
	 * @return the raw pixels of the image: three bytes (red, green, blue) a pixel, row after row
	 */
	public static byte[] imageToBytes(RenderedImage image) {
		BufferedImage buffered = image instanceof BufferedImage ? (BufferedImage) image : null;
		if (buffered == null) {
			buffered = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			buffered.createGraphics().drawRenderedImage(image, null);
		}
		int width = buffered.getWidth();
		int height = buffered.getHeight();
		byte[] bytes = new byte[width * height * 3];
		int i = 0;
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int rgb = buffered.getRGB(x, y);
				bytes[i++] = (byte) (rgb >> 16);
				bytes[i++] = (byte) (rgb >> 8);
				bytes[i++] = (byte) rgb;
			}
		return bytes;
	}
}
