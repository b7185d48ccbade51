package com.mc.common.video;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.imageio.ImageIO;

/**
 * Holds the video frames downloaded for a movie, by frame index, as JPEG images of one size: the
 * size of the first frame added (later frames of another size are scaled to it).
 */
public class DownloadFrameProvider {

	private final ConcurrentSkipListMap<Integer, byte[]> frames = new ConcurrentSkipListMap<Integer, byte[]>();
	private volatile int width;
	private volatile int height;

	/**
	 * Adds a downloaded frame (replacing one of the same index)
	 * 
	 * @throws IOException if the image can't be encoded
	 */
	public void addFrame(int frameIndex, BufferedImage image) throws IOException {
		synchronized (this) {
			if (width == 0) {
				width = image.getWidth();
				height = image.getHeight();
			}
		}
		BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = frame.createGraphics();
		graphics.drawImage(image, 0, 0, width, height, null);
		graphics.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		if (!ImageIO.write(frame, "jpg", jpeg))
			throw new IOException("No JPEG encoder");
		frames.put(frameIndex, jpeg.toByteArray());
	}

	/**
	 * @return the indexes of the frames held from start to end (both included), in order
	 */
	public List<Integer> getFrameIndexes(int start, int end) {
		return new ArrayList<Integer>(frames.subMap(start, true, end, true).keySet());
	}

	/**
	 * @return the frame as a JPEG image, or null if it isn't held
	 */
	public byte[] getFrameJpeg(int frameIndex) {
		return frames.get(frameIndex);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
