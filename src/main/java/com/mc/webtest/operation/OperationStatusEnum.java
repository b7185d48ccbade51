package com.mc.webtest.operation;

/**
 * Where an operation stands.
 */
public enum OperationStatusEnum {
	/** not done yet: nothing selected, or the wait's state not reached; tried again until the time-out */
	PENDING,
	/** done */
	SUCCESS,
	/** cannot be done (a bad selector, an action the node does not take); not tried again */
	FAILURE,
	/** still pending when its time ran out */
	TIMEOUT
}
