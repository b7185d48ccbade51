package com.mc.common.util.concurrency;

/**
 * Reports a task made of a number of parts, run one after the other, to one listener: each part reports
 * its own progress from 0 to 100 and its completion; the listener sees the progress of the whole, and
 * its completion once every part has completed.
 */
public class FractionedProgressListener implements ProgressListener {

	private final ProgressListener listener;
	private final int parts;
	private int completedParts;

	public FractionedProgressListener(ProgressListener listener, int parts) {
		this.listener = listener;
		this.parts = Math.max(1, parts);
	}

	@Override
	public synchronized void notifyProgress(int percent) {
		int part = Math.max(0, Math.min(100, percent));
		listener.notifyProgress((completedParts * 100 + part) / parts);
	}

	@Override
	public synchronized void notifyCompleted() {
		if (completedParts >= parts)
			return;
		completedParts++;
		if (completedParts == parts)
			listener.notifyCompleted();
		else
			listener.notifyProgress(completedParts * 100 / parts);
	}

	@Override
	public void notifyError(String message) {
		listener.notifyError(message);
	}

	@Override
	public void notifyCanceled() {
		listener.notifyCanceled();
	}
}
