package com.mc.webtest.client.operation;

import com.mc.webtest.client.ClientConfig;
import com.mc.webtest.operation.Operation;

import java.util.List;

/**
 * Sends several operations, in rounds, and publishes each as it is done, until all are done.
 */
public class AllOperationPublisher extends OperationPublisher {

	public AllOperationPublisher(Integer mcd, ClientConfig clientConfig, List<Operation> operations, IOperationSubscriber subscriber) {
		super(mcd, clientConfig, operations, subscriber);
	}
}
