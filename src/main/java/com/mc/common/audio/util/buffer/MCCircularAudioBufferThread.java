package com.mc.common.audio.util.buffer;

import java.util.ArrayDeque;

/**
 * A thread that hands audio buffers, queued from the network threads, one by one to
 * handleAudioData(), so that slow handling never holds up the network.
 * 
 * The queue is circular: when it holds CAPACITY buffers, queueing one more drops the oldest. The
 * thread starts with the first buffer queued and runs as a daemon.
 */
public abstract class MCCircularAudioBufferThread extends Thread {

	/** How many buffers wait at most */
	public static final int CAPACITY = 64;

	private final ArrayDeque<byte[]> queue = new ArrayDeque<byte[]>(CAPACITY);

	public MCCircularAudioBufferThread(String name) {
		super(name);
		setDaemon(true);
	}

	/**
	 * Handles one buffer, on this thread
	 */
	public abstract void handleAudioData(byte[] audioData);

	/**
	 * Queues a buffer for handleAudioData()
	 */
	public void handleQueueAudioBuffer(byte[] audioData) {
		synchronized (queue) {
			if (queue.size() == CAPACITY)
				queue.removeFirst();
			queue.addLast(audioData);
			queue.notifyAll();
		}
		synchronized (this) {
			if (getState() == State.NEW)
				start();
		}
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			byte[] audioData;
			synchronized (queue) {
				while (queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				audioData = queue.removeFirst();
			}
			handleAudioData(audioData);
		}
	}
}
