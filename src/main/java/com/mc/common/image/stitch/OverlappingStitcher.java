package com.mc.common.image.stitch;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Stitches images whose scrolling regions overlap: how far the content moved from one image to the
 * next is found by comparing the region of the one with the region of the other.
 * 
 * Pixels count as equal when their colour channels differ by at most TOLERANCE on average, so that
 * noise in the video images does not matter.
 */
public class OverlappingStitcher implements IStitcher {

	/** Largest mean difference of the colour channels (0 to 255) of rows that count as equal */
	public static final int TOLERANCE = 6;

	/** Rows compared at most for one candidate shift */
	private static final int SAMPLE_ROWS = 32;
	/** Columns compared at most in one row */
	private static final int SAMPLE_COLUMNS = 200;

	protected final List<BufferedImage> images;

	public OverlappingStitcher(List<BufferedImage> images) {
		this.images = new ArrayList<BufferedImage>(images);
	}

	@Override
	public Rectangle calcScrollingRegion() {
		BufferedImage first = images.get(0);
		int width = first.getWidth();
		int height = first.getHeight();
		int top = 0;
		while (top < height && rowSameInAll(top))
			top++;
		if (top == height)
			return new Rectangle(0, 0, width, height);
		int bottom = 0;
		while (bottom < height - top && rowSameInAll(height - 1 - bottom))
			bottom++;
		return new Rectangle(0, top, width, height - top - bottom);
	}

	private boolean rowSameInAll(int y) {
		BufferedImage first = images.get(0);
		for (BufferedImage image : images) {
			if (y >= image.getHeight() || difference(first, y, image, y, 0, first.getWidth()) > TOLERANCE)
				return false;
		}
		return true;
	}

	@Override
	public BufferedImage stitch(Rectangle scrollingRegion) {
		Rectangle region = scrollingRegion != null ? scrollingRegion : calcScrollingRegion();
		BufferedImage first = images.get(0);
		region = region.intersection(new Rectangle(0, 0, first.getWidth(), first.getHeight()));
		// rows of the result: image index and row in that image
		List<int[]> rows = new ArrayList<int[]>();
		for (int y = 0; y < region.y + region.height; y++)
			rows.add(new int[] { 0, y });
		for (int i = 1; i < images.size(); i++) {
			int shift = shiftOf(i, region);
			for (int y = region.y + region.height - shift; y < region.y + region.height; y++)
				rows.add(new int[] { i, y });
		}
		BufferedImage last = images.get(images.size() - 1);
		for (int y = region.y + region.height; y < Math.min(first.getHeight(), last.getHeight()); y++)
			rows.add(new int[] { images.size() - 1, y });

		BufferedImage result = new BufferedImage(first.getWidth(), rows.size(), BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = result.createGraphics();
		for (int y = 0; y < rows.size(); y++) {
			int[] row = rows.get(y);
			BufferedImage image = images.get(row[0]);
			graphics.drawImage(image, 0, y, image.getWidth(), y + 1, 0, row[1], image.getWidth(), row[1] + 1, null);
		}
		graphics.dispose();
		return result;
	}

	/**
	 * @return how many rows the content of the region moved up from image index-1 to image index: 0
	 *         if it didn't move, the region's height if no overlap is found
	 */
	protected int shiftOf(int index, Rectangle region) {
		BufferedImage previous = images.get(index - 1);
		BufferedImage next = images.get(index);
		int height = Math.min(region.height, Math.min(previous.getHeight(), next.getHeight()) - region.y);
		int minOverlap = Math.max(4, height / 10);
		int best = region.height;
		double bestDifference = TOLERANCE;
		for (int shift = 0; shift <= height - minOverlap; shift++) {
			int overlap = height - shift;
			int step = Math.max(1, overlap / SAMPLE_ROWS);
			double total = 0;
			int count = 0;
			for (int y = 0; y < overlap && total / Math.max(1, count) <= bestDifference; y += step, count++)
				total += difference(previous, region.y + shift + y, next, region.y + y, region.x, region.width);
			double mean = total / count;
			if (mean < bestDifference) {
				best = shift;
				bestDifference = mean;
				if (mean == 0)
					break;
			}
		}
		return best;
	}

	/**
	 * @return the mean difference of the colour channels of two rows, over the columns x to x+width
	 */
	protected static double difference(BufferedImage one, int y1, BufferedImage other, int y2, int x, int width) {
		int end = Math.min(x + width, Math.min(one.getWidth(), other.getWidth()));
		int step = Math.max(1, (end - x) / SAMPLE_COLUMNS);
		long total = 0;
		int count = 0;
		for (int column = x; column < end; column += step, count++) {
			int a = one.getRGB(column, y1);
			int b = other.getRGB(column, y2);
			total += Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff)) + Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff))
					+ Math.abs((a & 0xff) - (b & 0xff));
		}
		return count == 0 ? 0 : total / (3.0 * count);
	}
}
