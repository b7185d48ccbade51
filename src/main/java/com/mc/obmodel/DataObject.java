package com.mc.obmodel;

import com.mc.common.NetException;
import com.mc.obmodel.callback.IDataInterest;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

/**
 * One object of the object model, as the client holds it in the DataAccess cache.
 * 
 * The values are kept in a map from field name to value, the same map the server sends in ObjectData
 * (see DataAccess). Subclasses read and write them through the typed helpers; a relation is a field
 * holding the ID of the other object (the field is named after it: DeviceTypeID, ScriptID, ...) and
 * is resolved through the cache. A change made inside a transaction is recorded for the commit.
 */
public abstract class DataObject {

	static final String ID = "ID";

	private DataAccess m_dataAccess;
	private final Map<String, Object> m_fields = new HashMap<>();
	private final CopyOnWriteArraySet<IDataInterest> m_listeners = new CopyOnWriteArraySet<>();
	/** the commit that carries this object's last changes, until the server answers it */
	private volatile DataTransaction m_pending;

	/** Used for objects the server sends */
	DataObject() {
	}

	/**
	 * @param isNewClientObject
	 *            true for an object made here: it is created on the server by the current transaction
	 */
	protected DataObject(DataAccess dataAccess, boolean isNewClientObject) {
		m_dataAccess = dataAccess;
		if (dataAccess != null)
			dataAccess.created(this, isNewClientObject);
	}

	public DataAccess getDataAccess() {
		return m_dataAccess;
	}

	void attach(DataAccess dataAccess) {
		m_dataAccess = dataAccess;
	}

	/**
	 * @return true for a class whose ID is a string (chosen by the client for new objects)
	 */
	boolean hasStringID() {
		return false;
	}

	/**
	 * @return the ID as the cache and the messages name it, null while the object has none
	 */
	final String key() {
		return keyOf(get(ID));
	}

	static String keyOf(Object id) {
		if (id instanceof Number)
			return Long.toString(((Number) id).longValue());
		return id == null ? null : id.toString();
	}

	/**
	 * @return the ID value as it goes in a relation field
	 */
	final Object idValue() {
		return hasStringID() ? getString(ID) : (Object) getInt(ID);
	}

	// ---- values

	final Object get(String name) {
		synchronized (m_fields) {
			return m_fields.get(name);
		}
	}

	final Map<String, Object> copyFields() {
		synchronized (m_fields) {
			return new HashMap<>(m_fields);
		}
	}

	/** Takes the values the server sent */
	final void merge(Map<String, Object> values) {
		synchronized (m_fields) {
			m_fields.putAll(values);
		}
	}

	/** Sets a value without recording it */
	final Object put(String name, Object value) {
		synchronized (m_fields) {
			return value == null ? m_fields.remove(name) : m_fields.put(name, value);
		}
	}

	final boolean has(String name) {
		synchronized (m_fields) {
			return m_fields.containsKey(name);
		}
	}

	protected final int getInt(String name) {
		Object value = get(name);
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof String && !((String) value).isEmpty())
			return Integer.parseInt((String) value);
		if (value instanceof Boolean)
			return (Boolean) value ? 1 : 0;
		return 0;
	}

	protected final long getLong(String name) {
		Object value = get(name);
		if (value instanceof Number)
			return ((Number) value).longValue();
		if (value instanceof String && !((String) value).isEmpty())
			return Long.parseLong((String) value);
		return 0;
	}

	protected final boolean getBoolean(String name) {
		Object value = get(name);
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Number)
			return ((Number) value).intValue() != 0;
		return value != null && Boolean.parseBoolean(value.toString());
	}

	protected final String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	/** Dates travel as milliseconds since 1970 */
	protected final Date getDate(String name) {
		Object value = get(name);
		if (value instanceof Date)
			return (Date) value;
		return value == null ? null : new Date(getLong(name));
	}

	/** Bytes travel as base64 text */
	protected final byte[] getBytes(String name) {
		Object value = get(name);
		if (value instanceof byte[])
			return (byte[]) value;
		return value == null ? null : Base64.getMimeDecoder().decode(value.toString());
	}

	/**
	 * Changes a value, recording the change in the current transaction of the thread (if any)
	 */
	protected final void set(String name, Object value) {
		if (value instanceof Date)
			value = ((Date) value).getTime();
		DataAccess dataAccess = m_dataAccess;
		if (dataAccess != null)
			dataAccess.changed(this, name, value);
		else
			put(name, value);
	}

	/** Sets a date field to now */
	protected final void setNow(String name) {
		set(name, System.currentTimeMillis());
	}

	// ---- relations

	/**
	 * @return the object whose ID the field holds, from the cache; null if it is not there
	 */
	protected final <T extends DataObject> T getRef(Class<T> type, String field) {
		String key = keyOf(get(field));
		if (m_dataAccess == null || key == null || "0".equals(key))
			return null;
		return m_dataAccess.find(type, key);
	}

	/** Makes the field refer to the object (or to none) */
	protected final void setRef(String field, DataObject object) {
		set(field, object == null ? null : object.idValue());
	}

	/**
	 * @return the cached objects whose field refers to this object
	 */
	protected final <T extends DataObject> List<T> getChildList(Class<T> type, String field) {
		List<T> children = new ArrayList<>();
		String key = key();
		if (m_dataAccess != null && key != null) {
			for (T object : m_dataAccess.tracked(type)) {
				if (key.equals(keyOf(object.get(field))))
					children.add(object);
			}
		}
		return children;
	}

	@SuppressWarnings("unchecked")
	protected final <T extends DataObject> T[] getChildren(Class<T> type, String field) {
		List<T> children = getChildList(type, field);
		return children.toArray((T[]) Array.newInstance(type, children.size()));
	}

	/**
	 * @return a new object (created by the current transaction) that belongs to this one
	 */
	protected final <T extends DataObject> T newChild(Class<T> type) {
		T child = m_dataAccess.newObject(type);
		child.setRef(ownerField(), this);
		return child;
	}

	/**
	 * @return the name of the fields that refer to an object of this class
	 */
	final String ownerField() {
		return getClass().getSimpleName() + ID;
	}

	// ---- life cycle

	/**
	 * Deletes the object: it leaves the cache, and the current transaction deletes it on the server
	 */
	public void delete() {
		if (m_dataAccess != null)
			m_dataAccess.deleted(this);
		fireDeleted();
	}

	/**
	 * Waits until the server has answered the commit that carries this object's changes
	 * 
	 * @throws NetException
	 *             when the server refused that commit or did not answer in time
	 */
	public void waitAvailable(int seconds) throws InterruptedException {
		DataTransaction pending = m_pending;
		if (pending == null)
			return;
		if (!pending.waitForCompletion(TimeUnit.SECONDS.toMillis(seconds))) {
			String error = pending.getError();
			throw new NetException(getClass().getSimpleName() + " " + key() + " is not available: "
					+ (error != null ? error : "no answer from the server within " + seconds + " s"));
		}
	}

	void setPending(DataTransaction transaction) {
		m_pending = transaction;
	}

	DataTransaction getPending() {
		return m_pending;
	}

	/**
	 * Removes the object from the cache
	 * 
	 * @param recurse
	 *            also its own rows (objects of the classes named after it that refer to it)
	 */
	public void untrackReferences(boolean recurse) {
		if (m_dataAccess == null)
			return;
		if (recurse)
			m_dataAccess.untrackOwned(this);
		m_dataAccess.unTrackObject(this);
	}

	// ---- listeners

	public void addListener(IDataInterest listener) {
		m_listeners.add(listener);
	}

	public void removeListener(IDataInterest listener) {
		m_listeners.remove(listener);
	}

	/** The object took new values from the server */
	void fireChanged() {
		for (IDataInterest listener : m_listeners)
			listener.eventObjectDataChange(this, this);
	}

	void fireDeleted() {
		for (IDataInterest listener : m_listeners)
			listener.eventObjectDeleted(this);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + key() + "]";
	}
}
