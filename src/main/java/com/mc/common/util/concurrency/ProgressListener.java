package com.mc.common.util.concurrency;

/**
 * Follows the progress of a task
 */
public interface ProgressListener {

	/**
	 * @param percent how much of the task is done, 0 to 100
	 */
	void notifyProgress(int percent);

	void notifyCompleted();

	void notifyError(String message);

	void notifyCanceled();
}
