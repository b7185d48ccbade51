package com.mc.webtest.client.operation;

import com.mc.webtest.client.IPublisher;
import com.mc.webtest.operation.Operation;

/**
 * Hears what an operation publisher does. The calls come from the publisher's thread.
 */
public interface IOperationSubscriber {

	/** The publisher begins. */
	void onStart(IPublisher publisher);

	/** An operation is done; its status and results are set. */
	void onPublish(IPublisher publisher, Operation operation);

	/** A call on the service failed; the publisher ends. */
	void onError(IPublisher publisher, Exception exception);

	/** Asked before each call: true makes the publisher stop. */
	boolean onCheckStop(IPublisher publisher);

	/** The publisher ends, whatever the reason. */
	void onStop(IPublisher publisher);
}
