package com.mc.net;

import com.mc.common.Log;
import com.mc.net.callback.INetErrorEvent;
import com.mc.net.callback.INetMessageEvent;
import com.mc.net.callback.INetStatusEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One framed connection with its listeners and the requests waiting for their answers.
 * 
 * Each connection has a reader thread, which releases the waiting request an answer belongs to (by
 * its correlation ID), and a writer thread (NetWrite). Every message that arrives, answers
 * included, then goes to the direct listeners on the session's dispatcher thread, in arrival order.
 * Queued listeners get the messages on a thread of their own.
 */
public abstract class NetSession {

	/** Time a request waits for its answer unless told otherwise; the setting net.syncTimeout overrides it */
	public static final int DEFAULT_SYNC_TIMEOUT_SEC = 60;
	/** The reason given to the error listeners when the connection fails */
	public static final String ERROR_CONNECTION_LOST = "CONNECTION_LOST";

	private static final long WAIT_SLICE_MS = 200L;
	private static final long DRAIN_TIMEOUT_MS = 2000L;

	private final String m_name;
	private final AtomicInteger m_correlationID = new AtomicInteger();
	private final List<INetMessageEvent> m_listeners = new CopyOnWriteArrayList<>();
	private final Map<INetMessageEvent, MessageQueue> m_queuedListeners = new ConcurrentHashMap<>();
	private final List<INetErrorEvent> m_errorListeners = new CopyOnWriteArrayList<>();
	private final Map<Integer, CompletableFuture<NetMessage>> m_waiters = new ConcurrentHashMap<>();
	private final LinkedBlockingQueue<Runnable> m_dispatchQueue = new LinkedBlockingQueue<>();
	private Thread m_dispatcher;
	private volatile Link m_link;
	private volatile boolean m_shutdown;

	protected NetSession(String name) {
		m_name = name;
	}

	public String getName() {
		return m_name;
	}

	public boolean isConnected() {
		Link link = m_link;
		return link != null && !link.m_closed.get();
	}

	/**
	 * @return a new correlation ID for a message sent on this session (1, 2, ...)
	 */
	public int nextCorrelationID() {
		return m_correlationID.updateAndGet(id -> id == Integer.MAX_VALUE ? 1 : id + 1);
	}

	public void addMessageListener(INetMessageEvent listener) {
		if (!m_listeners.contains(listener))
			m_listeners.add(listener);
	}

	public void removeMessageListener(INetMessageEvent listener) {
		m_listeners.remove(listener);
	}

	/**
	 * Adds a listener that gets the messages on a thread of its own, so that it may block or wait for
	 * answers itself
	 */
	public void addQueuedMessageListener(final INetMessageEvent listener) {
		MessageQueue queue = new MessageQueue(m_name + " queued listener") {
			@Override
			public void queuedMessageEvent(NetMessage message, boolean requeueOnFailure) {
				listener.netMessageCompleteEvent(message.getSession(), message);
			}
		};
		if (m_queuedListeners.putIfAbsent(listener, queue) == null) {
			queue.start();
			m_listeners.add(queue);
		}
	}

	public void removeQueuedMessageListener(INetMessageEvent listener) {
		MessageQueue queue = m_queuedListeners.remove(listener);
		if (queue != null) {
			m_listeners.remove(queue);
			queue.shutdown();
		}
	}

	public void addErrorListener(INetErrorEvent listener) {
		if (!m_errorListeners.contains(listener))
			m_errorListeners.add(listener);
	}

	/**
	 * @return the bytes given to the connection and not yet written
	 */
	public int getOutboundQueueSize() {
		Link link = m_link;
		return link == null ? 0 : link.m_writer.getPendingBytes();
	}

	/**
	 * @return the writer of the current connection, null if there never was one
	 */
	public NetWrite getNetWrite() {
		Link link = m_link;
		return link == null ? null : link.m_writer;
	}

	/**
	 * Sends a message without waiting. When the session is not connected the message is dropped (and
	 * logged).
	 */
	public void sendMessage(NetMessage message) {
		write(message);
	}

	/**
	 * Sends a request and waits for the message that answers it (the one whose responseTo is the
	 * request's correlation ID)
	 * 
	 * @param status
	 *            follows the wait, may be null
	 * @return the answer, or null on time-out, on connection loss or when the status callback gives up
	 */
	public NetMessage sendMessageSync(NetMessage message, int timeoutSec, String statusText, INetStatusEvent status) {
		int id = message.getCorrelationID();
		CompletableFuture<NetMessage> waiter = new CompletableFuture<>();
		m_waiters.put(id, waiter);
		NetMessage answer = null;
		try {
			if (status != null) {
				status.netStatusStartEvent(statusText);
				status.netStatusCorrelateEvent(id);
			}
			if (!write(message))
				return null;
			long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSec);
			while (true) {
				long left = end - System.nanoTime();
				if (left <= 0) {
					Log.debug1(m_name, "No answer to " + message + " within " + timeoutSec + " s");
					break;
				}
				try {
					// null when the connection is lost
					answer = waiter.get(Math.min(left, TimeUnit.MILLISECONDS.toNanos(WAIT_SLICE_MS)), TimeUnit.NANOSECONDS);
					break;
				} catch (TimeoutException e) {
					if (status != null && !status.netStatusCancelCheck())
						break;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			Log.error(e);
		} finally {
			m_waiters.remove(id);
			if (status != null)
				status.netStatusEndEvent(statusText, answer);
		}
		return answer;
	}

	/**
	 * Closes the connection on purpose, after writing what was sent before: no error events. Requests
	 * still waiting return null.
	 */
	public void plannedDisconnect() {
		Link link = m_link;
		if (link != null) {
			link.m_writer.drain(DRAIN_TIMEOUT_MS);
			close(link, null);
		}
	}

	/**
	 * Closes the connection on purpose and stops the session's threads
	 */
	public void shutdown() {
		m_shutdown = true;
		plannedDisconnect();
		for (INetMessageEvent listener : m_queuedListeners.keySet())
			removeQueuedMessageListener(listener);
		synchronized (this) {
			if (m_dispatcher != null)
				m_dispatcher.interrupt();
		}
	}

	/**
	 * Makes the socket the session's connection (closing the one before, if any) and starts reading
	 * from it
	 * 
	 * @throws IOException
	 *             when the socket can't be used or the session is shut down
	 */
	protected void attach(Socket socket) throws IOException {
		Link link;
		synchronized (this) {
			if (m_shutdown) {
				socket.close();
				throw new IOException(m_name + " is shut down");
			}
			try {
				link = new Link(socket);
			} catch (IOException e) {
				socket.close();
				throw e;
			}
			Link old = m_link;
			if (old != null)
				close(old, null);
			m_link = link;
			if (m_dispatcher == null) {
				m_dispatcher = new Thread(this::dispatch, m_name + " dispatcher");
				m_dispatcher.setDaemon(true);
				m_dispatcher.start();
			}
		}
		link.startReading();
	}

	/**
	 * Called on the reader thread for each message, before the request it answers is released and
	 * before the listeners get it
	 */
	protected void onMessageReceived(NetMessage message) {
	}

	/**
	 * Called on the dispatcher thread when the connection fails (not when it is closed on purpose),
	 * after the messages that arrived before and before the error listeners
	 */
	protected void onConnectionLost(String reason) {
	}

	private boolean write(NetMessage message) {
		Link link = m_link;
		if (link == null || link.m_closed.get()) {
			Log.error(NetSession.class, m_name + " is not connected: " + message + " not sent");
			return false;
		}
		byte[] frame = message.toFrame();
		if (frame.length - 4 > NetMessage.MAX_FRAME) {
			Log.error(NetSession.class, message + " is too large to send (" + frame.length + " bytes)");
			return false;
		}
		return link.m_writer.write(frame);
	}

	private void received(NetMessage message) {
		try {
			onMessageReceived(message);
		} catch (RuntimeException e) {
			Log.error("Failed to handle " + message, e);
		}
		if (message.getResponseTo() != 0 && message.isComplete()) {
			CompletableFuture<NetMessage> waiter = m_waiters.remove(message.getResponseTo());
			if (waiter != null)
				waiter.complete(message);
		}
		m_dispatchQueue.add(() -> deliver(message));
	}

	private void deliver(NetMessage message) {
		for (INetMessageEvent listener : m_listeners) {
			try {
				if (message.isComplete())
					listener.netMessageCompleteEvent(this, message);
				else
					listener.netMessagePartialEvent(this, message);
			} catch (RuntimeException e) {
				Log.error("Listener failed on " + message, e);
			}
		}
	}

	private void dispatch() {
		try {
			while (!m_shutdown) {
				Runnable task = m_dispatchQueue.take();
				try {
					task.run();
				} catch (RuntimeException e) {
					Log.error(e);
				}
			}
		} catch (InterruptedException e) {
			// shut down
		}
	}

	/**
	 * Closes the connection and releases the waiting requests
	 * 
	 * @param reason
	 *            why the connection failed; null when it is closed on purpose
	 */
	private void close(Link link, String reason) {
		if (!link.m_closed.compareAndSet(false, true))
			return;
		link.m_writer.stop();
		try {
			link.m_socket.close();
		} catch (IOException e) {
			// closing anyway
		}
		for (Integer id : m_waiters.keySet()) {
			CompletableFuture<NetMessage> waiter = m_waiters.remove(id);
			if (waiter != null)
				waiter.complete(null);
		}
		if (reason != null && !m_shutdown) {
			Log.info(NetSession.class, m_name + ": connection lost: " + reason);
			m_dispatchQueue.add(() -> {
				onConnectionLost(reason);
				for (INetErrorEvent listener : m_errorListeners)
					listener.netErrorEvent(this, ERROR_CONNECTION_LOST, reason);
			});
		}
	}

	/** One connection of the session */
	private final class Link {
		final Socket m_socket;
		final DataInputStream m_in;
		final NetWrite m_writer;
		final AtomicBoolean m_closed = new AtomicBoolean();

		Link(Socket socket) throws IOException {
			m_socket = socket;
			socket.setTcpNoDelay(true);
			socket.setKeepAlive(true);
			m_in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			m_writer = new NetWrite(m_name, new BufferedOutputStream(socket.getOutputStream()),
					e -> close(this, e.toString()));
		}

		void startReading() {
			Thread reader = new Thread(this::read, m_name + " reader");
			reader.setDaemon(true);
			reader.start();
		}

		private void read() {
			String reason;
			try {
				while (true)
					received(NetMessage.read(m_in, NetSession.this));
			} catch (EOFException e) {
				reason = "connection closed by the other side";
			} catch (IOException e) {
				reason = e.toString();
			}
			close(this, reason);
		}
	}
}
