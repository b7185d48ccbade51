/*
 * Fans each progress, completion, error and cancel notice out to every added listener in the order
 * they were added, so one task can report to several followers through one ProgressListener.
 */
package com.mc.common.util.concurrency;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the progress of a task on to all listeners added
 */
public class ProgressBroadcaster implements ProgressListener {

	/**
	 * Copy-on-write lets listeners be added during a notice, while a loop already running sees the
	 * list as it was when it began.
	 */
	private final List<ProgressListener> listeners = new CopyOnWriteArrayList<ProgressListener>();

	public void addListener(ProgressListener listener) {
		listeners.add(listener);
	}

	@Override
	public void notifyProgress(int percent) {
		for (ProgressListener listener : listeners)
			listener.notifyProgress(percent);
	}

	@Override
	public void notifyCompleted() {
		for (ProgressListener listener : listeners)
			listener.notifyCompleted();
	}

	@Override
	public void notifyError(String message) {
		for (ProgressListener listener : listeners)
			listener.notifyError(message);
	}

	@Override
	public void notifyCanceled() {
		for (ProgressListener listener : listeners)
			listener.notifyCanceled();
	}
}
