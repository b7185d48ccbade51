package com.mc.obmodel;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * An object that owns a collection: the objects whose field named after its class
 * (ScriptID, TestResultID, ...) holds its ID. The server sends the collection on request.
 */
public abstract class DataCollection extends DataObject {

	private volatile boolean m_loaded;
	private final Set<DataObject> m_members = new CopyOnWriteArraySet<>();

	DataCollection() {
	}

	protected DataCollection(DataAccess dataAccess, boolean isNewClientObject) {
		super(dataAccess, isNewClientObject);
		m_loaded = isNewClientObject;
	}

	/**
	 * Asks the server for the object and its collection and waits for them
	 * 
	 * @return true if the server has the object
	 */
	public boolean loadCollection() {
		return load(false);
	}

	/**
	 * Like loadCollection, for an object that may not exist: no error when it doesn't
	 */
	public boolean loadCollectionIfExists() {
		return load(true);
	}

	private boolean load(boolean ifExists) {
		DataAccess dataAccess = getDataAccess();
		String key = key();
		if (dataAccess == null || key == null)
			return false;
		boolean found = dataAccess.requestCollection(getClass(), key, ifExists);
		if (found)
			m_loaded = true;
		return found;
	}

	/**
	 * @return true once the collection was loaded (or the object was made here)
	 */
	public boolean getIsLoaded() {
		return m_loaded;
	}

	void setLoaded() {
		m_loaded = true;
	}

	/**
	 * Removes the collection's own rows (the objects of the classes named after it that refer to it:
	 * TestResultStep, TestResultProof, ... for a TestResult) and the objects tracked with trackObject
	 * from the cache, so that the next load reads them from the server again
	 */
	public void forceCollectionRemoval() {
		m_loaded = false;
		DataAccess dataAccess = getDataAccess();
		if (dataAccess != null) {
			dataAccess.untrackOwned(this);
			for (DataObject member : m_members)
				dataAccess.unTrackObject(member);
		}
		m_members.clear();
	}

	/**
	 * Keeps the object in the cache as part of this collection
	 */
	public void trackObject(DataObject object) {
		if (object == null)
			return;
		m_members.add(object);
		DataAccess dataAccess = getDataAccess();
		if (dataAccess != null)
			dataAccess.track(object);
	}
}
