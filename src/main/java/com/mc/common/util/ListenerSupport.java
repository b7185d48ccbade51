package com.mc.common.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mc.common.Log;

/**
 * Keeps the listeners of one kind and notifies them. Listeners can be added and removed while they are
 * notified; one that throws doesn't keep the others from being notified.
 * 
 * @param <T> the type of the listeners
 */
public class ListenerSupport<T> {

	/**
	 * One notification, applied to each listener in turn
	 */
	public interface FireOp<T> {
		void fire(T listener);
	}

	private final String name;
	private final List<T> listeners = new CopyOnWriteArrayList<T>();

	/**
	 * @param name what the listeners are, for the log
	 */
	public ListenerSupport(String name) {
		this.name = name;
	}

	public void addListener(T listener) {
		if (listener != null)
			listeners.add(listener);
	}

	public void removeListener(T listener) {
		listeners.remove(listener);
	}

	public void fire(FireOp<T> op) {
		for (T listener : listeners) {
			try {
				op.fire(listener);
			} catch (RuntimeException e) {
				Log.error("Error notifying " + name, e);
			}
		}
	}
}
