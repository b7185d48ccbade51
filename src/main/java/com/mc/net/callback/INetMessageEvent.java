package com.mc.net.callback;

import com.mc.net.NetMessage;
import com.mc.net.NetSession;

/**
 * Receives the messages that arrive on a session.
 * 
 * Direct listeners are called on the session's dispatcher thread in arrival order and must return
 * quickly; queued listeners are called on a thread of their own.
 */
public interface INetMessageEvent {

	/**
	 * A whole message arrived (a push, or an answer to a request, which also goes to the waiting sender)
	 */
	void netMessageCompleteEvent(NetSession netSession, NetMessage newMessage);

	/**
	 * One part of a message sent in parts arrived; the whole message follows as a complete event
	 */
	default void netMessagePartialEvent(NetSession netSession, NetMessage newMessage) {
	}
}
