package com.mc.net.callback;

import com.mc.net.NetSession;

/**
 * Told when a session's connection fails. Not called when the connection is closed on purpose
 * (plannedDisconnect, shutdown).
 */
public interface INetErrorEvent {

	/**
	 * @param reason
	 *            the kind of failure, e.g. NetSession.ERROR_CONNECTION_LOST
	 * @param message
	 *            what happened, for the user
	 * @return true if the listener dealt with the failure
	 */
	boolean netErrorEvent(NetSession netSession, String reason, String message);
}
