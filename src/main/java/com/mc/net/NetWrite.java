package com.mc.net;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * The writer of one connection: frames given to it are written in order on its own thread, so that
 * senders never block on the socket.
 */
public final class NetWrite {

	private final OutputStream m_out;
	private final Consumer<IOException> m_onFailure;
	private final LinkedBlockingQueue<byte[]> m_queue = new LinkedBlockingQueue<>();
	private final AtomicInteger m_pendingBytes = new AtomicInteger();
	private final Thread m_thread;
	private volatile boolean m_stopped;

	/**
	 * @param onFailure
	 *            told when a write fails; the writer then stops
	 */
	NetWrite(String name, OutputStream out, Consumer<IOException> onFailure) {
		m_out = out;
		m_onFailure = onFailure;
		m_thread = new Thread(this::run, name + " writer");
		m_thread.setDaemon(true);
		m_thread.start();
	}

	/**
	 * @return true while frames wait to be written or one is being written
	 */
	public boolean pendingMessage() {
		return !m_stopped && m_pendingBytes.get() > 0;
	}

	/**
	 * @return the bytes waiting to be written
	 */
	int getPendingBytes() {
		return m_pendingBytes.get();
	}

	/**
	 * @return false when the writer has stopped
	 */
	boolean write(byte[] frame) {
		if (m_stopped)
			return false;
		m_pendingBytes.addAndGet(frame.length);
		m_queue.add(frame);
		return true;
	}

	/**
	 * Waits until all frames given so far are written, at most the given time
	 */
	void drain(long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (pendingMessage() && !m_stopped && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Stops writing; frames not yet written are dropped
	 */
	void stop() {
		m_stopped = true;
		m_thread.interrupt();
	}

	private void run() {
		try {
			while (!m_stopped) {
				byte[] frame = m_queue.take();
				m_out.write(frame);
				if (m_queue.isEmpty())
					m_out.flush();
				m_pendingBytes.addAndGet(-frame.length);
			}
		} catch (InterruptedException e) {
			// stopped
		} catch (IOException e) {
			if (!m_stopped)
				m_onFailure.accept(e);
		} finally {
			m_stopped = true;
			m_queue.clear();
			m_pendingBytes.set(0);
		}
	}
}
