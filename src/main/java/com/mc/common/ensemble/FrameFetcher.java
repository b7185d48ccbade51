package com.mc.common.ensemble;

import com.mc.common.Log;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.common.video.DownloadFrameProvider;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Vector;

/**
 * Fetches a stretch of a device's video, frame by frame, from its ensemble server.
 */
public class FrameFetcher {

	/**
	 * Which frames to fetch: from start to end, one every interval frame indexes
	 */
	public static class FrameFetchRequest {
		private final int start;
		private final int end;
		private final int interval;
		private final boolean inclusive;

		/**
		 * @param inclusive
		 *            the end frame is fetched too
		 */
		public FrameFetchRequest(int start, int end, int interval, boolean inclusive) {
			this.start = start;
			this.end = end;
			this.interval = Math.max(1, interval);
			this.inclusive = inclusive;
		}
	}

	private final DeviceIF deviceIF;

	public FrameFetcher(DeviceIF deviceIF) {
		this.deviceIF = deviceIF;
	}

	/**
	 * Fetches the frames and adds them to the provider, by the frame index they stand for
	 * 
	 * @param listener
	 *            told the progress, may be null
	 */
	public void requestFrames(FrameFetchRequest request, DownloadFrameProvider provider, ProgressListener listener) {
		int index = request.start;
		for (FrameData frame : fetch(request, listener)) {
			BufferedImage image = frame == null ? null : frame.getImage().getBufferedImage();
			if (image != null) {
				try {
					provider.addFrame(index, image);
				} catch (IOException e) {
					Log.error("Cannot keep frame " + index + " of " + deviceIF.getDisplayName(), e);
				}
			}
			index += request.interval;
		}
	}

	/**
	 * @param frameRate
	 *            the frames per second wanted (frame indexes count hundredths of a second)
	 * @return the frames found, in order
	 */
	public Vector<FrameData> retrieveVideoFrames(int startFrameIndex, int endFrameIndex, int frameRate, boolean inclusive,
			ProgressListener listener) {
		FrameFetchRequest request = new FrameFetchRequest(startFrameIndex, endFrameIndex, 100 / Math.max(1, frameRate), inclusive);
		Vector<FrameData> frames = new Vector<FrameData>();
		for (FrameData frame : fetch(request, listener)) {
			if (frame != null)
				frames.add(frame);
		}
		return frames;
	}

	/**
	 * @return one entry per frame index of the request, null where the server had no frame
	 */
	private Vector<FrameData> fetch(FrameFetchRequest request, ProgressListener listener) {
		Vector<FrameData> frames = new Vector<FrameData>();
		int span = Math.max(1, request.end - request.start);
		for (int index = request.start; request.inclusive ? index <= request.end : index < request.end; index += request.interval) {
			FrameData frame = index == request.start ? deviceIF.getFirstFrame(index, true)
					: deviceIF.getNextFrame(index - request.interval, request.interval, true);
			frames.add(frame);
			if (listener != null)
				listener.notifyProgress(Math.min(100, (index - request.start) * 100 / span));
		}
		if (listener != null)
			listener.notifyCompleted();
		return frames;
	}
}
