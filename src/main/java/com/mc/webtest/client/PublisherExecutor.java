package com.mc.webtest.client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs publishers, each in a thread of its own (daemon threads, kept a while for reuse).
 */
public class PublisherExecutor {
	private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "webtest_publisher");
		thread.setDaemon(true);
		return thread;
	});

	public void submit(IPublisher publisher) {
		executor.execute(publisher);
	}
}
