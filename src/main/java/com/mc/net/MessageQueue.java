package com.mc.net;

import com.mc.common.Log;
import com.mc.net.callback.INetMessageEvent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A message listener that handles the messages on a thread of its own: the messages a session gives
 * it are queued and handed one by one, in arrival order, to queuedMessageEvent. When no message comes
 * for a second (and at least once a second while busy) pingEvent is called for housekeeping.
 */
public abstract class MessageQueue implements INetMessageEvent {

	private static final long PING_INTERVAL_MS = 1000L;

	/** Set by shutdown(): the queue stops and drops what is left */
	protected volatile boolean m_shutdown = false;

	private final LinkedBlockingQueue<NetMessage> m_queue = new LinkedBlockingQueue<>();
	private final Thread m_thread;

	/**
	 * @param threadName
	 *            the name of the queue's thread
	 */
	public MessageQueue(String threadName) {
		m_thread = new Thread(this::run, threadName);
		m_thread.setDaemon(true);
	}

	/**
	 * Starts handling the queued messages
	 */
	public void start() {
		m_thread.start();
	}

	/**
	 * Stops the queue's thread (without waiting for it)
	 */
	public void shutdown() {
		m_shutdown = true;
		m_thread.interrupt();
	}

	/**
	 * Queues the message
	 */
	@Override
	public void netMessageCompleteEvent(NetSession netSession, NetMessage newMessage) {
		if (!m_shutdown)
			m_queue.add(newMessage);
	}

	/**
	 * Handles one message, on the queue's thread
	 * 
	 * @param requeueOnFailure
	 *            whether the queue would hand the message again if it could not be handled; this queue
	 *            hands each message once and passes false
	 */
	public abstract void queuedMessageEvent(NetMessage newMessage, boolean requeueOnFailure);

	/**
	 * Called on the queue's thread about once a second for housekeeping
	 */
	protected void pingEvent() {
	}

	private void run() {
		long lastPing = System.currentTimeMillis();
		try {
			while (!m_shutdown) {
				NetMessage message = m_queue.poll(PING_INTERVAL_MS, TimeUnit.MILLISECONDS);
				if (message != null && !m_shutdown) {
					try {
						queuedMessageEvent(message, false);
					} catch (RuntimeException e) {
						Log.error("Failed to handle " + message, e);
					}
				}
				if (System.currentTimeMillis() - lastPing >= PING_INTERVAL_MS && !m_shutdown) {
					lastPing = System.currentTimeMillis();
					try {
						pingEvent();
					} catch (RuntimeException e) {
						Log.error(e);
					}
				}
			}
		} catch (InterruptedException e) {
			// shut down
		}
		m_queue.clear();
	}
}
