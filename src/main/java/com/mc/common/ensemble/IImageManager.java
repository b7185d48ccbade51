package com.mc.common.ensemble;

import com.mc.common.Log;
import com.mc.common.event.callback.IImageEvent;
import com.mc.common.util.image.InvalidSnapshotRetrievedException;
import com.mc.netobjects.FrameRequest;
import com.mc.netobjects.VideoFrame;
import com.mc.netobjects.VideoZoom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The screen images of a device: the frames its ensemble server pushes while the MONITOR lock is
 * held (the latest is the visible image, the recent ones are kept), and frames fetched by ID.
 */
public class IImageManager {

	private static final int KEPT_FRAMES = 64;
	private static final long VIDEO_WAIT_MS = 30000L;
	private static final int FRAME_TIMEOUT_SEC = 30;

	private final DeviceIF deviceIF;
	private final List<IImageEvent> listeners = new CopyOnWriteArrayList<IImageEvent>();
	private final Map<Integer, ImageWrapper> frames = new LinkedHashMap<Integer, ImageWrapper>() {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, ImageWrapper> eldest) {
			return size() > KEPT_FRAMES;
		}
	};
	private ImageWrapper visible;

	IImageManager(DeviceIF deviceIF) {
		this.deviceIF = deviceIF;
	}

	/**
	 * @return the latest screen image, null if none has come
	 */
	public synchronized ImageWrapper getVisibleImage() {
		return visible;
	}

	/**
	 * Waits until there is a screen image (at most 30 seconds), asking the server for the current
	 * one if none has come
	 */
	public void waitForVideo() throws InterruptedException {
		if (getVisibleImage() == null)
			fetchFrame(-1, 0);
		long end = System.currentTimeMillis() + VIDEO_WAIT_MS;
		synchronized (this) {
			long left;
			while (visible == null && (left = end - System.currentTimeMillis()) > 0)
				wait(left);
		}
	}

	/**
	 * @return the current screen image, full size, from the server
	 * @throws InvalidSnapshotRetrievedException
	 *             when the server sends none
	 */
	public ImageWrapper captureFullSizeSnapshot() {
		ImageWrapper image = fetchFrame(-1, 0);
		if (image == null)
			throw new InvalidSnapshotRetrievedException("No screen image received from " + deviceIF.getDisplayName());
		return image;
	}

	/**
	 * Sets the zoom of the device's video
	 * 
	 * @param zoom
	 *            in percent
	 */
	public void setZoom(int zoom) {
		VideoZoom message = new VideoZoom();
		message.setZoom(zoom);
		message.send(deviceIF);
	}

	void addListener(IImageEvent listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	void removeListener(IImageEvent listener) {
		listeners.remove(listener);
	}

	/**
	 * @param refresh
	 *            ask the server even when the frame is kept here
	 * @return the frame shown at frameID + step, null if the server has none
	 */
	ImageWrapper getFrame(int frameID, int step, boolean refresh) {
		if (!refresh) {
			synchronized (this) {
				ImageWrapper kept = frames.get(frameID + step);
				if (kept != null)
					return kept;
			}
		}
		return fetchFrame(frameID, step);
	}

	/**
	 * Asks the server for a frame; the current one (frameID -1) becomes the visible image while the
	 * MONITOR lock is held (the pushed frames keep it current only then)
	 * 
	 * @return the frame, null if the server has none or does not answer
	 */
	ImageWrapper fetchFrame(int frameID, int step) {
		FrameRequest request = new FrameRequest();
		request.setFrameID(frameID);
		request.setStep(step);
		VideoFrame frame = VideoFrame.factory(request.sendSync(deviceIF, FRAME_TIMEOUT_SEC));
		if (frame == null || frame.getImageData() == null) {
			Log.debug2("Ensemble", "No frame " + frameID + (step != 0 ? "+" + step : "") + " from " + deviceIF.getDisplayName());
			return null;
		}
		ImageWrapper image;
		synchronized (this) {
			image = frames.get(frame.getFrameID());
			if (image == null)
				image = new ImageWrapper(frame.getFrameID(), frame.getWidth(), frame.getHeight(), frame.getImageData());
			if (frameID < 0 && deviceIF.getIsLockedMonitor() && (visible == null || image.getFrameIndex() >= visible.getFrameIndex())) {
				visible = image;
				notifyAll();
			}
		}
		return image;
	}

	/**
	 * @return the index of the latest frame, asking the server when none has come; 0 if unknown
	 */
	int getVideoFrameID() {
		ImageWrapper image = getVisibleImage();
		if (image == null)
			image = fetchFrame(-1, 0);
		return image == null ? 0 : image.getFrameIndex();
	}

	/**
	 * Keeps a frame that arrived (on the connection's reader thread)
	 * 
	 * @param pushed
	 *            pushed with the video, not an answer: it becomes the visible image
	 */
	synchronized void frameReceived(VideoFrame frame, boolean pushed) {
		if (frame.getImageData() == null)
			return;
		ImageWrapper image = new ImageWrapper(frame.getFrameID(), frame.getWidth(), frame.getHeight(), frame.getImageData());
		frames.put(frame.getFrameID(), image);
		if (pushed) {
			visible = image;
			notifyAll();
		}
	}

	/**
	 * Gives a pushed frame to the image listeners
	 */
	void fireImage(int frameID) {
		ImageWrapper image;
		synchronized (this) {
			image = frames.get(frameID);
		}
		if (image == null)
			return;
		for (IImageEvent listener : listeners) {
			try {
				listener.eventImageData(image, true);
			} catch (RuntimeException e) {
				Log.error("Image listener failed", e);
			}
		}
	}

	/**
	 * Forgets the images (the video stopped) and tells the listeners
	 */
	void clear() {
		boolean hadImage;
		synchronized (this) {
			hadImage = visible != null;
			visible = null;
			frames.clear();
		}
		if (hadImage) {
			for (IImageEvent listener : listeners)
				listener.eventClearImage();
		}
	}
}
