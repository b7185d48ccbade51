package com.mc.common.image.stitch;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Joins screen images, taken while the content of a region of the screen was scrolled, into one
 * image of the whole content
 */
public interface IStitcher {

	/**
	 * @return the region of the screen whose content changes from image to image (the rows above and
	 *         below it stay the same)
	 */
	Rectangle calcScrollingRegion();

	/**
	 * @param scrollingRegion the region in which the content scrolls; null for calcScrollingRegion()
	 * @return the first image with the scrolled content of all images in place of the region
	 */
	BufferedImage stitch(Rectangle scrollingRegion);
}
