package com.mc.common.device_bridge.ensemble_bridge;

/**
 * The operations on the device bridge itself, sent as the first parameter of an InstrumentOp
 * command.
 */
public enum InstrumentOpCode {
	/** Restarts the bridge's object service on the device */
	RestartEnsembleBridge(1);

	/** The operation's number in messages */
	public final int code;

	private InstrumentOpCode(int code) {
		this.code = code;
	}
}
