package com.mc.webtest.client;

/**
 * A job that runs calls on the web-test service in a PublisherExecutor and publishes what comes back
 * to its subscriber, until it is done or stopped.
 */
public interface IPublisher extends Runnable {

	/**
	 * Asks the publisher to stop; it stops after the call it is in.
	 */
	void stop();
}
