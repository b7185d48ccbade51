/*
 * Drives a list of operations through the web-test service from one thread. run loops over the
 * operations still pending, sends each through send, and takes it out once the reply is no longer
 * PENDING or its time-out has run out; it then records the results on the Operation and hands it
 * to done. Subclasses override done to filter or stop. The subscriber gets onStart, then onPublish
 * for each finished operation, onError if a RuntimeException escapes, and onStop once run has got
 * past onStart. Stopping happens only at checkpoints: the stop flag or onCheckStop is checked
 * before each send and before each sleep.
 */
package com.mc.webtest.client.operation;

import com.fasterxml.jackson.databind.JsonNode;
import com.mc.webtest.client.ClientConfig;
import com.mc.webtest.client.ClientException;
import com.mc.webtest.client.IPublisher;
import com.mc.webtest.operation.Operation;
import com.mc.webtest.operation.OperationResults;
import com.mc.webtest.operation.OperationStatusEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Sends operations to the web-test session of a device and publishes each one once it is done. A
 * pending operation is sent again every RETRY_INTERVAL ms until the service reports it done or failed
 * or its time-out has passed (status TIMEOUT). See ClientConfig for the calls.
 */
public class OperationPublisher implements IPublisher {
	/** Time between two rounds of sending the pending operations, in ms. */
	public static final long RETRY_INTERVAL = 500;

	private final Integer mcd;
	private final ClientConfig clientConfig;
	private final List<Operation> operations;
	private final IOperationSubscriber subscriber;
	/**
	 * Volatile because stop may be called from another thread than the one in run, which must see
	 * the write at its next check.
	 */
	private volatile boolean stopped;

	public OperationPublisher(Integer mcd, ClientConfig clientConfig, Operation operation, IOperationSubscriber subscriber) {
		this(mcd, clientConfig, Collections.singletonList(operation), subscriber);
	}

	protected OperationPublisher(Integer mcd, ClientConfig clientConfig, List<Operation> operations, IOperationSubscriber subscriber) {
		this.mcd = mcd;
		this.clientConfig = clientConfig;
		// A copy, so later changes to the caller's list do not change what run sends.
		this.operations = new ArrayList<Operation>(operations);
		this.subscriber = subscriber;
	}

	@Override
	public void stop() {
		stopped = true;
	}

	@Override
	public void run() {
		subscriber.onStart(this);
		try {
			// Taken once for the whole run, so each time-out counts from the start of run and not
			// from the operation's own first send.
			long start = System.currentTimeMillis();
			List<Operation> pending = new ArrayList<Operation>(operations);
			while (!pending.isEmpty() && !isStopping()) {
				for (Iterator<Operation> it = pending.iterator(); it.hasNext() && !isStopping();) {
					Operation operation = it.next();
					OperationResults results = send(operation);
					if (results.getStatus() == OperationStatusEnum.PENDING) {
						// For example, with a time-out of 3000 an operation still PENDING 3200 ms
						// after start becomes TIMEOUT, keeping the last reply's value, count,
						// nodes and message.
						if (System.currentTimeMillis() - start < operation.getTimeout()) {
							continue;
						}
						results = new OperationResults(OperationStatusEnum.TIMEOUT, results.getValue(),
								results.getNodeCount(), results.getNodes(), results.getMessage());
					}
					// Removing through the iterator keeps the for loop valid. Results are set
					// before status, so a thread that reads the new status also reads the results.
					it.remove();
					operation.setResults(results);
					operation.setStatus(results.getStatus());
					done(operation);
				}
				// No sleep after the last operation is done or once stopping, so run ends at once.
				if (!pending.isEmpty() && !isStopping()) {
					Thread.sleep(RETRY_INTERVAL);
				}
			}
		}
		catch (InterruptedException e) {
			// The interrupt ends run without onError, and the flag is set again for the thread's
			// owner; onStop still follows.
			Thread.currentThread().interrupt();
		}
		catch (RuntimeException e) {
			// A ClientException from send lands here and ends the whole run, leaving the
			// operations not yet done PENDING.
			subscriber.onError(this, e);
		}
		finally {
			subscriber.onStop(this);
		}
	}

	/**
	 * Called for each operation once it is no longer pending: publishes it.
	 */
	protected void done(Operation operation) {
		subscriber.onPublish(this, operation);
	}

	private boolean isStopping() {
		// The subscriber is asked at every check, several times per round.
		return stopped || subscriber.onCheckStop(this);
	}

	private OperationResults send(Operation operation) throws ClientException {
		JsonNode reply = clientConfig.send("POST", "/session/" + mcd + "/operation", operation.toMap());
		if (reply == null || !reply.hasNonNull("status")) {
			throw new ClientException("Operation " + operation.getId() + ": the web-test service answered no status");
		}
		OperationStatusEnum status;
		try {
			// valueOf is case-sensitive, so a status must match a constant's name exactly.
			status = OperationStatusEnum.valueOf(reply.get("status").asText());
		}
		catch (IllegalArgumentException e) {
			throw new ClientException("Operation " + operation.getId() + ": unknown status " + reply.get("status"));
		}
		// A missing count gives 0; missing or null text fields give null.
		return new OperationResults(status, text(reply, "value"), reply.path("count").asInt(0), text(reply, "nodes"), text(reply, "message"));
	}

	private static String text(JsonNode reply, String field) {
		JsonNode node = reply.get(field);
		return (node == null || node.isNull()) ? null : node.asText();
	}
}
