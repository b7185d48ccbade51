/*
 * Runs web-test operations for one device slot (mcd) through REST publishers. Each perform method
 * first injects the start script, if there is one. It then builds a publisher whose subscriber
 * records results and counts down a latch, and hands it to submitPublisher. That call blocks until
 * the latch is released or the timeout passes, then stops the publisher. Results are read only
 * after it returns. The latest publisher is kept so stop and cleanup can halt it before ending or
 * deleting the remote session.
 */
package com.mc.api.webtest;

import com.mc.api.script.StopInformer;
import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.webtest.client.ClientConfig;
import com.mc.webtest.client.IPublisher;
import com.mc.webtest.client.PublisherExecutor;
import com.mc.webtest.client.operation.AllOperationPublisher;
import com.mc.webtest.client.operation.AnyOperationPublisher;
import com.mc.webtest.client.operation.IOperationSubscriber;
import com.mc.webtest.client.operation.OperationPublisher;
import com.mc.webtest.client.session.SessionAPIClient;
import com.mc.webtest.operation.Operation;
import com.mc.webtest.operation.OperationResults;
import com.mc.webtest.operation.OperationStatusEnum;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class OperationFacade {
	private final PublisherExecutor	publisherExecutor	= new PublisherExecutor();
	private final Integer			mcd;
	/**
	 * Null when built from an mcd alone, in which case no script is injected.
	 */
	private JavascriptInjector		javascriptInjector;
	private final ClientConfig		clientConfig;

	/**
	 * Volatile so stop or cleanup on another thread sees the publisher set by submitPublisher.
	 */
	private volatile IPublisher		publisher;

	public OperationFacade(DeviceIF deviceIF, ClientConfig clientConfig) {
		this(deviceIF.getDevice().getJumperPosition(), clientConfig);
		// Set after this(...) delegation, which is why the field cannot be final.
		this.javascriptInjector = new JavascriptInjectorFactory(deviceIF).newInstance();
	}

	public OperationFacade(int mcd, ClientConfig clientConfig) {
		this.clientConfig = clientConfig;
		this.mcd = mcd;
		this.javascriptInjector = null;
	}

	public boolean performOperation(final Operation operation) {
		return performOperation(operation, null);
	}

	public boolean performOperation(final Operation operation, final StopInformer stopInformer) {
		// Count of one: released by the first onPublish or onStop.
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		final AtomicBoolean success = new AtomicBoolean(false);

		injectJavascript();
		final OperationPublisher publisher = new OperationPublisher(mcd, clientConfig, operation, new IOperationSubscriber() {
			@Override
			public void onStop(IPublisher publisher) {
				countDownLatch.countDown();
			}

			@Override
			public void onStart(IPublisher publisher) {
				// NO-OP
			}

			@Override
			public void onPublish(IPublisher publisher, Operation publishedOperation) {
				OperationResults operationResults = publishedOperation.getResults();
				// Success requires non-null results with status SUCCESS. Null results count as
				// failure.
				success.set((operationResults == null) ? false : operationResults.getStatus() == OperationStatusEnum.SUCCESS);
				// Results are copied to the caller's operation even when null, but the status
				// changes only when results exist.
				operation.setResults(operationResults);
				if (operationResults != null) {
					operation.setStatus(operationResults.getStatus());
				}
				// Stopping before the count-down keeps the publisher from delivering more after
				// the waiting thread resumes.
				publisher.stop();
				countDownLatch.countDown();
			}

			@Override
			public void onError(IPublisher publisher, Exception exception) {
				// Does not count down here. The waiting thread resumes through onStop or when the
				// wait times out.
				publisher.stop();
			}

			@Override
			public boolean onCheckStop(IPublisher publisher) {
				// With no stopInformer, the publisher is never asked to stop early.
				return (stopInformer == null) ? false : stopInformer.isStopping();
			}
		});

		// Uses the operation's own timeout. A value of 0 or less means no wait at all, so success
		// stays false unless a result already arrived.
		submitPublisher(publisher, new Long(operation.getTimeout()), countDownLatch);

		return success.get();
	}

	public boolean performAnyOperations(List<Operation> operations, long timeout) {
		return performAnyOperations(operations, timeout, null);
	}

	public boolean performAnyOperations(final List<Operation> operations, long timeout, final StopInformer stopInformer) {
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		final AtomicBoolean success = new AtomicBoolean(false);

		injectJavascript();

		// The first published operation decides the outcome for the whole list.
		final AnyOperationPublisher publisher = new AnyOperationPublisher(mcd, clientConfig, operations, new IOperationSubscriber() {
			@Override
			public void onStop(IPublisher publisher) {
				countDownLatch.countDown();
			}

			@Override
			public void onStart(IPublisher publisher) {
				// NO-OP
			}

			@Override
			public void onPublish(IPublisher publisher, Operation publishedOperation) {
				OperationResults operationResults = publishedOperation.getResults();
				success.set((operationResults == null) ? false : operationResults.getStatus() == OperationStatusEnum.SUCCESS);
				publisher.stop();

				// Example: for A, B and C with B published, B gets the results and status, while A
				// and C are marked TIMEOUT. The match relies on Operation.equals.
				for (Operation operation : operations) {
					if (operation.equals(publishedOperation)) {
						operation.setResults(operationResults);
						if (operationResults != null) {
							operation.setStatus(operationResults.getStatus());
						}
					}
					else {
						operation.setStatus(OperationStatusEnum.TIMEOUT);
					}
				}
				countDownLatch.countDown();
			}

			@Override
			public void onError(IPublisher publisher, Exception exception) {
				// NO-OP
			}

			@Override
			public boolean onCheckStop(IPublisher publisher) {
				return (stopInformer == null) ? false : stopInformer.isStopping();
			}
		});

		submitPublisher(publisher, timeout, countDownLatch);

		return success.get();
	}

	public boolean performAllOperations(final List<Operation> operations, long timeout) {
		return performAllOperations(operations, timeout, null);
	}

	public boolean performAllOperations(List<Operation> operations, long timeout, final StopInformer stopInformer) {
		// One count per operation. onStop also counts down once, so 3 operations with 2 published
		// plus a stop still leave 0. An empty list gives a zero latch, no wait, and a true result.
		final CountDownLatch countDownLatch = new CountDownLatch(operations.size());
		// Keyed by operation ID, so a second publish with the same ID replaces the first.
		final HashMap<Long, Operation> publishedOperations = new HashMap<Long, Operation>(operations.size());

		injectJavascript();
		final AllOperationPublisher publisher = new AllOperationPublisher(mcd, clientConfig, operations, new IOperationSubscriber() {
			@Override
			public void onStop(IPublisher publisher) {
				countDownLatch.countDown();
			}

			@Override
			public void onStart(IPublisher publisher) {
				// NO-OP
			}

			@Override
			public void onPublish(IPublisher publisher, Operation publishedOperation) {
				Log.info("Operation Published:" + publishedOperation.toString());
				publishedOperations.put(publishedOperation.getId(), publishedOperation);
				countDownLatch.countDown();
			}

			@Override
			public void onError(IPublisher publisher, Exception exception) {
				// NO-OP
			}

			@Override
			public boolean onCheckStop(IPublisher publisher) {
				return (stopInformer == null) ? false : stopInformer.isStopping();
			}
		});

		submitPublisher(publisher, timeout, countDownLatch);

		boolean success = true;

		Log.info("Operation Count: " + Integer.toString(operations.size()));
		Log.info("Published Count: " + Integer.toString(publishedOperations.size()));

		// A published operation copies its status and results. A missing one becomes TIMEOUT. Any
		// status other than SUCCESS makes the overall result false.
		for (Operation operation : operations) {
			Operation publishedOperation = publishedOperations.get(operation.getId());
			Log.info("Published: " + publishedOperation);

			if (publishedOperation != null) {
				operation.setStatus(publishedOperation.getStatus());
				operation.setResults(publishedOperation.getResults());
			}
			else {
				operation.setStatus(OperationStatusEnum.TIMEOUT);
			}

			if (operation.getStatus() != OperationStatusEnum.SUCCESS) {
				success = false;
			}
		}

		return success;
	}

	/**
	 * Halts the current publisher first, then ends the remote session. cleanup deletes the session
	 * instead.
	 */
	public void stop() {
		stopPublisher();
		new SessionAPIClient(clientConfig).stopSession(mcd);
	}

	public void start() {
		new SessionAPIClient(clientConfig).startSession(mcd);
	}

	public void cleanup() {
		stopPublisher();
		new SessionAPIClient(clientConfig).deleteSession(mcd);
	}

	/**
	 * The publisher is recorded after submission so stop and cleanup can reach it. Example: a
	 * timeout of 10000 waits up to 13000 ms. An interrupt ends the wait early and is swallowed.
	 */
	private void submitPublisher(final IPublisher publisher, final Long timeout, final CountDownLatch countDownLatch) {
		publisherExecutor.submit(publisher);
		this.publisher = publisher;

		if(timeout > 0) {
			try {
				countDownLatch.await(timeout + 3000, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException ie) {
				// NO-OP
			}
		}

		// Always stops the publisher after the wait, even if a subscriber already stopped it. The
		// field is not cleared here.
		publisher.stop();
	}

	private void stopPublisher() {
		if (publisher != null) {
			publisher.stop();
			publisher = null;
		}
	}

	private void injectJavascript() {
		if (javascriptInjector != null) {
			javascriptInjector.inject();
		}
	}
}
