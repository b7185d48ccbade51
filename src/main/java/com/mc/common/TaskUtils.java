/*
 * Runs tasks on one shared cached pool; idle threads are reused.
 */
package com.mc.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs short tasks in the background
 */
public class TaskUtils {

	/**
	 * Daemon threads, so pending tasks never keep the JVM running.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "TaskUtils");
		thread.setDaemon(true);
		return thread;
	});

	public static void submitTask(Runnable task) {
		// The returned Future is dropped, so a task's exception stays inside it.
		EXECUTOR.submit(task);
	}
}
