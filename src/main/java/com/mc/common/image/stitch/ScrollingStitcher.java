package com.mc.common.image.stitch;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Stitches images taken after each scroll of a page, where the scroll that led to the last image
 * may be known: the last scroll stops short when the end of the page is reached.
 */
public class ScrollingStitcher extends OverlappingStitcher {

	private final int lastScroll;

	/**
	 * @param images the images, in the order taken
	 * @param lastScroll how many pixels the content moved between the last two images; 0 or null if
	 *        not known, so that it is found by comparing the images
	 */
	public ScrollingStitcher(List<BufferedImage> images, Integer lastScroll) {
		super(images);
		this.lastScroll = lastScroll == null ? 0 : lastScroll;
	}

	@Override
	protected int shiftOf(int index, Rectangle region) {
		if (index == images.size() - 1 && lastScroll > 0 && lastScroll < region.height)
			return lastScroll;
		return super.shiftOf(index, region);
	}
}
