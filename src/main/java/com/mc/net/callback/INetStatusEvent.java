package com.mc.net.callback;

import com.mc.net.NetMessage;

/**
 * Follows a request that waits for its answer (NetObject.sendSync with a status callback).
 */
public interface INetStatusEvent {

	/**
	 * The request is about to be sent
	 */
	void netStatusStartEvent(String displayMsg);

	/**
	 * Part of the answer arrived
	 */
	void netStatusEvent(String displayMsg, int totalSize, int bytesLoaded);

	/**
	 * The wait is over
	 * 
	 * @param message
	 *            the answer, or null on time-out, cancel or connection loss
	 */
	void netStatusEndEvent(String displayMsg, NetMessage message);

	/**
	 * Asked a few times a second while waiting
	 * 
	 * @return true to keep waiting, false to give up (the request then returns null)
	 */
	boolean netStatusCancelCheck();

	/**
	 * Gives the correlation ID of the request, before it is sent, so that it can be named later (for
	 * instance to cancel it on the server)
	 */
	void netStatusCorrelateEvent(int localCorrelationID);
}
