package com.mc.common.device_bridge;

/**
 * A failure of an application job on the server or the device.
 */
public class BridgeException extends Exception {

	private static final long serialVersionUID = 1L;

	private final BridgeErrorMessage errorMessage;

	public BridgeException(BridgeErrorMessage errorMessage) {
		super(errorMessage.toString());
		this.errorMessage = errorMessage;
	}

	public BridgeErrorMessage getErrorMessage() {
		return errorMessage;
	}
}
