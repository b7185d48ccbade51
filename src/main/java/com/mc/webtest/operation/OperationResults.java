package com.mc.webtest.operation;

/**
 * What the web-test service answered to an operation.
 */
public class OperationResults {
	private final OperationStatusEnum status;
	private final String value;
	private final int nodeCount;
	private final String nodes;
	private final String message;

	/**
	 * @param value the value the action read (get value, scroll, extents), or null
	 * @param nodeCount how many nodes the selector and filters chose
	 * @param nodes the HTML of those nodes, or null
	 * @param message why the operation failed or is pending, or null
	 */
	public OperationResults(OperationStatusEnum status, String value, int nodeCount, String nodes, String message) {
		this.status = status;
		this.value = value;
		this.nodeCount = nodeCount;
		this.nodes = nodes;
		this.message = message;
	}

	public OperationStatusEnum getStatus() {
		return status;
	}

	public String getValue() {
		return value;
	}

	public int getNodeCount() {
		return nodeCount;
	}

	public String getNodes() {
		return nodes;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return status + " (count=" + nodeCount + ", value=" + value + (message == null ? "" : ", " + message) + ")";
	}
}
