package com.mc.obmodel;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The changes made between DataAccess.beginTransaction and commit: objects created, fields changed,
 * objects deleted. Once committed it waits for the server's answer.
 */
public class DataTransaction {

	/** How one object changed */
	static final class Change {
		boolean created;
		boolean deleted;
		/** the values the changed fields had before (null: none) */
		final Map<String, Object> before = new HashMap<>();
	}

	private final String m_name;
	private final LinkedHashMap<DataObject, Change> m_changes = new LinkedHashMap<>();
	private List<DataObject> m_sentObjects = Collections.emptyList();
	private int m_xactID;
	private long m_sentAt;
	private boolean m_done;
	private String m_error;

	DataTransaction(String name) {
		m_name = name;
	}

	String getName() {
		return m_name;
	}

	Map<DataObject, Change> getChanges() {
		return m_changes;
	}

	Change change(DataObject object) {
		return m_changes.computeIfAbsent(object, o -> new Change());
	}

	/** The objects sent, in the order of the message */
	List<DataObject> getSentObjects() {
		return m_sentObjects;
	}

	void setSentObjects(List<DataObject> objects) {
		m_sentObjects = objects;
	}

	void sent(int xactID) {
		m_xactID = xactID;
		m_sentAt = System.currentTimeMillis();
	}

	int getXactID() {
		return m_xactID;
	}

	long getSentAt() {
		return m_sentAt;
	}

	synchronized void complete(String error) {
		if (m_done)
			return;
		m_done = true;
		m_error = error;
		notifyAll();
	}

	synchronized boolean isDone() {
		return m_done;
	}

	/**
	 * Waits for the server's answer
	 * 
	 * @return true if the server applied the changes, false if it refused them or did not answer in
	 *         time
	 */
	public synchronized boolean waitForCompletion(long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!m_done) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return false;
			wait(left);
		}
		return m_error == null;
	}

	/**
	 * @return why the server refused the changes, null if it has not (yet)
	 */
	public synchronized String getError() {
		return m_error;
	}

	@Override
	public String toString() {
		return "transaction " + m_xactID + " '" + m_name + "'";
	}
}
