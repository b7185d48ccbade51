package com.mc.webtest.client.operation;

import com.mc.webtest.client.ClientConfig;
import com.mc.webtest.operation.Operation;
import com.mc.webtest.operation.OperationStatusEnum;

import java.util.List;

/**
 * Sends several operations, in rounds, and publishes the first that succeeds, then stops; when none
 * succeeds it publishes nothing.
 */
public class AnyOperationPublisher extends OperationPublisher {

	public AnyOperationPublisher(Integer mcd, ClientConfig clientConfig, List<Operation> operations, IOperationSubscriber subscriber) {
		super(mcd, clientConfig, operations, subscriber);
	}

	@Override
	protected void done(Operation operation) {
		if (operation.getStatus() == OperationStatusEnum.SUCCESS) {
			stop();
			super.done(operation);
		}
	}
}
