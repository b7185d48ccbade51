package com.mc.obmodel;

import com.mc.common.LicenseCheckException;
import com.mc.common.Log;
import com.mc.common.NetException;
import com.mc.net.NetMessage;
import com.mc.net.callback.INetErrorEvent;
import com.mc.net.callback.INetProxyEvent;
import com.mc.netobjects.InitialDataComplete;
import com.mc.netobjects.LoadCollection;
import com.mc.netobjects.LoadCollectionResponse;
import com.mc.netobjects.LoginRequest;
import com.mc.netobjects.LoginResponse;
import com.mc.netobjects.ObjectData;
import com.mc.netobjects.TestScriptLoginConflict;
import com.mc.netobjects.Transaction;
import com.mc.netobjects.TransactionResult;
import com.mc.obmodel.callback.INetUIEvent;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The client's access to the access server: the login, and a cache of the objects of the object
 * model that the server sends, with transactions that send local changes back.
 * 
 * <p>
 * <b>Login.</b> loadInitialData connects, sends the LoginRequest and reads the LoginResponse verdict.
 * On OK the server pushes the user's objects (Muser, Customer, usage, package and trial records,
 * Projects, TestSchedules, ...) and then InitialDataComplete. A refused password returns false; a
 * refusal on licence grounds (no valid package, trial expired, licence failure, old client version)
 * throws LicenseCheckException; no connection or no answer throws NetException.
 * 
 * <p>
 * <b>Objects.</b> Every object travels as ObjectData{ClassName, ID, Fields, Deleted}: ClassName is
 * the simple name of the class in this package (Device, Project, TestResult, ...), ID the object's
 * ID as text, Fields its values by name. A field is named after its getter (getName: "Name",
 * getIsDeleted: "IsDeleted"); a relation is a field holding the other object's ID, named after the
 * getter with "ID" (getDeviceType: "DeviceTypeID"; a few use "WID" or "SID" as their getters
 * say); a collection is the objects whose field named after the owner's class ("ScriptID",
 * "TestResultID", ...) holds the owner's ID. Dates are epoch milliseconds, bytes base64. A pushed
 * ObjectData creates or updates the cached object (Deleted removes it); it is applied on the
 * connection's reader thread, before the answer that follows it is released, so the objects a
 * request causes to be sent are there when the request returns. LoadCollection{ClassName, ID,
 * IfExists} asks for an object and its collection; the answer LoadCollectionResponse{Found} follows
 * the pushes.
 * 
 * <p>
 * <b>Transactions.</b> Between beginTransaction and commit (per thread), new objects, changed fields
 * and deletions are recorded; commit sends them as one Transaction{XactID, Name, ObjectData[]}
 * without waiting, and a changed object carries only its changed fields. A new object whose ID is a
 * number gets a temporary negative ID; the server gives all new objects their IDs, replaces the
 * temporary IDs in fields ending in "ID", and answers TransactionResult{XactID, Success, Error,
 * ObjectData[]} whose ObjectData[i] is its copy of the transaction's ObjectData[i] (with those IDs).
 * The client then takes those IDs and values; on failure it undoes the changes. rollback undoes the
 * changes of the open transaction. Changes made outside a transaction stay local.
 */
public class DataAccess {

	private static final int LOGIN_TIMEOUT_SEC = 60;
	private static final int LOAD_TIMEOUT_SEC = 60;
	private static final long TRANSACTION_TIMEOUT_MS = 120000L;
	/** Temporary IDs count down from here, clear of the small negative values fields use */
	private static final int FIRST_TEMP_ID = -1000000;

	/** The transaction open on a thread, with its nesting depth */
	private static final class Open {
		final DataTransaction m_transaction;
		int m_depth = 1;

		Open(DataTransaction transaction) {
			m_transaction = transaction;
		}
	}

	private final DataNetwork m_network;
	private final INetUIEvent m_uiCallback;
	/** class, then key, then object; also the monitor waited on for objects to arrive */
	private final Map<Class<?>, Map<String, DataObject>> m_cache = new HashMap<>();
	private final Map<String, Class<? extends DataObject>> m_classes = new ConcurrentHashMap<>();
	private final ThreadLocal<Open> m_open = new ThreadLocal<>();
	private final Map<Integer, DataTransaction> m_sent = new ConcurrentHashMap<>();
	private final AtomicInteger m_tempID = new AtomicInteger(FIRST_TEMP_ID);
	private final AtomicInteger m_xactID = new AtomicInteger();
	private final Object m_loginLock = new Object();
	private boolean m_initialDataComplete;
	private volatile boolean m_loggedIn;
	private volatile boolean m_shutdown;
	private volatile int m_muserID;
	private volatile int m_customerID;
	private volatile String m_deviceSessionName;

	/**
	 * @param uiCallback
	 *            told about the login and the session, may be null
	 * @param proxyCallback
	 *            told about proxy failures, may be null
	 * @param errorCallback
	 *            told when the connection fails, may be null
	 */
	public DataAccess(String host, int port, INetUIEvent uiCallback, INetProxyEvent proxyCallback,
			INetErrorEvent errorCallback, boolean useSSL) {
		m_uiCallback = uiCallback;
		m_network = new DataNetwork(this, host, port, useSSL);
		m_network.setProxyCallback(proxyCallback);
		if (errorCallback != null)
			m_network.addErrorListener(errorCallback);
	}

	public DataNetwork getDataNetwork() {
		return m_network;
	}

	/**
	 * Connects and logs in
	 * 
	 * @param waitForData
	 *            wait until the server has sent the user's data
	 * @return true when logged in; false when the server refused the user name or password, an
	 *         existing session or the address
	 * @throws NetException
	 *             when the server can't be reached or doesn't answer
	 * @throws LicenseCheckException
	 *             when the server refuses the login on licence grounds
	 */
	public boolean loadInitialData(LoginRequest loginRequest, boolean waitForData) throws NetException, LicenseCheckException {
		String username = loginRequest.getUsername();
		m_network.setLogin(username, null);
		try {
			m_network.connect();
		} catch (NetException e) {
			if (m_uiCallback != null)
				m_uiCallback.accessNetworkException(m_network, e);
			throw e;
		}
		synchronized (m_loginLock) {
			m_initialDataComplete = false;
		}
		LoginResponse response = LoginResponse.factory(loginRequest.sendSync(m_network, LOGIN_TIMEOUT_SEC));
		if (response == null) {
			boolean lost = !m_network.isConnected();
			m_network.shutdown();
			if (m_uiCallback != null) {
				if (lost)
					m_uiCallback.accessConnFailedDuringInit();
				else
					m_uiCallback.accessLoginTimeout(m_network, false);
			}
			throw new NetException(lost ? "Connection to the access server lost during login"
					: "The access server did not answer the login of " + username);
		}
		String result = String.valueOf(response.getResult());
		if (!LoginResponse.OK.equals(result)) {
			m_network.shutdown();
			return refused(response, result, loginRequest);
		}
		m_muserID = response.getMuserID();
		m_customerID = response.getCustomerID();
		m_network.setLogin(username, response.getSessionID());
		m_loggedIn = true;
		if (m_uiCallback != null)
			m_uiCallback.accessAuthSuccess();
		if (waitForData && !waitForInitialData()) {
			shutdown();
			throw new NetException("The access server did not send the data of " + username);
		}
		return true;
	}

	/**
	 * Tells the callback about a refused login
	 * 
	 * @return false for a refusal that is not about licences
	 * @throws LicenseCheckException
	 *             for a refusal on licence grounds
	 */
	private boolean refused(LoginResponse response, String result, LoginRequest request) {
		String username = request.getUsername();
		INetUIEvent callback = m_uiCallback;
		Log.error(DataAccess.class, "Login of " + username + " refused: " + result);
		switch (result) {
		case LoginResponse.BAD_CREDENTIALS:
			if (callback != null)
				callback.accessAuthFailed(m_network, false);
			return false;
		case LoginResponse.ALREADY_LOGGED_IN:
			if (callback != null)
				callback.accessLoginAlreadyLoggedIn(m_network, username, response.getHost(), false);
			return false;
		case LoginResponse.IP_BLOCKED:
			if (callback != null)
				callback.accessIpBlocked(response.getHost());
			return false;
		case LoginResponse.OLD_VERSION:
			if (callback != null)
				callback.accessOldVersion();
			throw new LicenseCheckException("The access server does not accept client version " + request.getClientVersion());
		case LoginResponse.NO_VALID_PACKAGE:
			if (callback != null)
				callback.accessNoValidPackage(username, request.getPassword());
			throw new LicenseCheckException("User " + username + " has no valid package");
		case LoginResponse.TRIAL_EXPIRED:
			if (callback != null)
				callback.accessTrialExpired(username, request.getPassword());
			throw new LicenseCheckException("The trial of user " + username + " has expired");
		case LoginResponse.LICENSE_FAILURE:
			if (callback != null)
				callback.accessLicenseFailure(response.getLicenseRC());
			throw new LicenseCheckException("No licence for user " + username + " (code " + response.getLicenseRC() + ")");
		default:
			throw new NetException("Unknown login verdict " + result);
		}
	}

	private boolean waitForInitialData() {
		long end = System.currentTimeMillis() + LOGIN_TIMEOUT_SEC * 1000L;
		synchronized (m_loginLock) {
			try {
				while (!m_initialDataComplete && m_network.isConnected()) {
					long left = end - System.currentTimeMillis();
					if (left <= 0)
						break;
					m_loginLock.wait(Math.min(left, 500L));
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return m_initialDataComplete;
		}
	}

	/**
	 * @return true while logged in and connected
	 */
	public boolean isAlive() {
		return !m_shutdown && m_loggedIn && m_network.isConnected();
	}

	/**
	 * Closes the session; transactions still unanswered fail
	 */
	public void shutdown() {
		m_shutdown = true;
		failSent("the connection was shut down");
		m_network.shutdown();
	}

	/**
	 * Waits (at most the time given) for the server to answer the transactions sent, then shuts down
	 */
	public void shutdownJoin(long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		for (DataTransaction transaction : new ArrayList<>(m_sent.values())) {
			long left = end - System.currentTimeMillis();
			try {
				if (left <= 0 || !transaction.waitForCompletion(left))
					break;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		shutdown();
	}

	/**
	 * @param sessionName
	 *            the name the device servers show for this client's sessions
	 */
	public void setDeviceSessionName(String sessionName) {
		m_deviceSessionName = sessionName;
	}

	public String getDeviceSessionName() {
		return m_deviceSessionName;
	}

	/**
	 * @return the user logged in, null before the login
	 */
	public Muser getMuser() {
		return m_muserID == 0 ? null : find(Muser.class, Integer.toString(m_muserID));
	}

	/**
	 * @return the customer of the user logged in
	 */
	public Customer getCustomer() {
		Customer customer = m_customerID == 0 ? null : find(Customer.class, Integer.toString(m_customerID));
		if (customer == null) {
			Muser muser = getMuser();
			customer = muser == null ? null : muser.getCustomer();
		}
		return customer;
	}

	/**
	 * @return the full name of the user logged in, or the user name
	 */
	public String getUserDisplayName() {
		Muser muser = getMuser();
		if (muser != null) {
			String name = ((muser.getFirstName() == null ? "" : muser.getFirstName()) + " "
					+ (muser.getLastName() == null ? "" : muser.getLastName())).trim();
			if (!name.isEmpty())
				return name;
		}
		return m_network.getUsername();
	}

	// ---- the cache

	/**
	 * @return the cached object, null if there is none
	 */
	public <T> T findObject(Class<T> type, long id) {
		return find(type, Long.toString(id));
	}

	/**
	 * @return the cached object, null if there is none
	 */
	public <T> T findObject(Class<T> type, String id) {
		return find(type, id);
	}

	/**
	 * Waits for an object the server is sending
	 * 
	 * @return the object, null if it did not come in time
	 */
	public <T> T findObjectWait(Class<T> type, int id, int seconds) {
		String key = Integer.toString(id);
		long end = System.currentTimeMillis() + seconds * 1000L;
		synchronized (m_cache) {
			T found;
			try {
				while ((found = find(type, key)) == null) {
					long left = end - System.currentTimeMillis();
					if (left <= 0)
						break;
					m_cache.wait(left);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				found = find(type, key);
			}
			return found;
		}
	}

	/**
	 * @return the cached objects of the class
	 */
	@SuppressWarnings("unchecked")
	public <T> T[] getTrackingObjects(Class<T> type) {
		List<T> objects = tracked(type);
		return objects.toArray((T[]) Array.newInstance(type, objects.size()));
	}

	/**
	 * Asks the server for an object and its collection, and waits for them
	 * 
	 * @return true if the server has the object
	 */
	public boolean loadCollection(Class<?> type, long id) {
		return requestCollection(type, Long.toString(id), false);
	}

	/**
	 * Asks the server for an object and its collection, and waits for them
	 * 
	 * @return true if the server has the object
	 */
	public boolean loadCollection(Class<?> type, String id) {
		return requestCollection(type, id, false);
	}

	/**
	 * Like loadCollection, for an object that may not exist: no error when it doesn't
	 */
	public boolean loadCollectionIfExists(Class<?> type, String id) {
		return requestCollection(type, id, true);
	}

	/**
	 * Removes the object from the cache
	 */
	public void unTrackObject(DataObject object) {
		String key = object.key();
		if (key == null)
			return;
		synchronized (m_cache) {
			Map<String, DataObject> objects = m_cache.get(object.getClass());
			if (objects != null && objects.get(key) == object)
				objects.remove(key);
		}
	}

	<T> T find(Class<T> type, String key) {
		if (key == null)
			return null;
		synchronized (m_cache) {
			Map<String, DataObject> objects = m_cache.get(type);
			Object object = objects == null ? null : objects.get(key);
			return type.isInstance(object) ? type.cast(object) : null;
		}
	}

	<T> List<T> tracked(Class<T> type) {
		List<T> result = new ArrayList<>();
		synchronized (m_cache) {
			Map<String, DataObject> objects = m_cache.get(type);
			if (objects != null) {
				for (DataObject object : objects.values())
					result.add(type.cast(object));
			}
		}
		return result;
	}

	/** Puts the object in the cache under its ID (if it has one) */
	void track(DataObject object) {
		String key = object.key();
		if (key == null)
			return;
		synchronized (m_cache) {
			m_cache.computeIfAbsent(object.getClass(), c -> new LinkedHashMap<>()).put(key, object);
			m_cache.notifyAll();
		}
	}

	/**
	 * Removes the owner's own rows from the cache: the objects of the classes named after it
	 * (TestResultStep, TestResultProof, ... for TestResult) that refer to it
	 */
	void untrackOwned(DataObject owner) {
		String key = owner.key();
		String field = owner.ownerField();
		String prefix = owner.getClass().getSimpleName();
		if (key == null)
			return;
		synchronized (m_cache) {
			for (Map.Entry<Class<?>, Map<String, DataObject>> objects : m_cache.entrySet()) {
				if (objects.getKey().getSimpleName().startsWith(prefix))
					objects.getValue().values().removeIf(object -> key.equals(DataObject.keyOf(object.get(field))));
			}
		}
	}

	boolean requestCollection(Class<?> type, String key, boolean ifExists) {
		LoadCollection request = new LoadCollection();
		request.setClassName(type.getSimpleName());
		request.setID(key);
		request.setIfExists(ifExists);
		LoadCollectionResponse response = LoadCollectionResponse.factory(request.sendSync(m_network, LOAD_TIMEOUT_SEC));
		if (response == null) {
			String message = "No answer to the load of " + type.getSimpleName() + " " + key;
			Log.error(DataAccess.class, message);
			if (m_uiCallback != null)
				m_uiCallback.serverTimeoutEvent(message);
			return false;
		}
		if (!response.getFound()) {
			if (!ifExists)
				Log.error(DataAccess.class, type.getSimpleName() + " " + key + " not found on the server");
			return false;
		}
		Object object = find(type, key);
		if (object instanceof DataCollection)
			((DataCollection) object).setLoaded();
		return true;
	}

	// ---- what the server sends (on the reader thread)

	void received(NetMessage message) {
		ObjectData data = ObjectData.factory(message);
		if (data != null) {
			apply(data);
			return;
		}
		TransactionResult result = TransactionResult.factory(message);
		if (result != null) {
			answered(result);
			return;
		}
		if (InitialDataComplete.factory(message) != null) {
			synchronized (m_loginLock) {
				m_initialDataComplete = true;
				m_loginLock.notifyAll();
			}
			return;
		}
		TestScriptLoginConflict conflict = TestScriptLoginConflict.factory(message);
		if (conflict != null && m_uiCallback != null)
			m_uiCallback.accessLoginConflict(m_network, conflict.getHostname());
	}

	/** Takes one pushed object into the cache */
	private void apply(ObjectData data) {
		Class<? extends DataObject> type = modelClass(data.getClassName());
		String key = data.getID();
		if (type == null || key == null) {
			Log.error(DataAccess.class, "Object data of unknown class " + data.getClassName() + " ignored");
			return;
		}
		DataObject object;
		boolean added = false;
		synchronized (m_cache) {
			Map<String, DataObject> objects = m_cache.computeIfAbsent(type, c -> new LinkedHashMap<>());
			object = objects.get(key);
			if (data.getDeleted()) {
				if (object != null)
					objects.remove(key);
			} else {
				if (object == null) {
					object = instantiate(type);
					objects.put(key, object);
					added = true;
				}
				object.merge(data.getFields());
				object.put(DataObject.ID, idValue(object, key));
			}
			m_cache.notifyAll();
		}
		if (object == null)
			return;
		if (data.getDeleted())
			object.fireDeleted();
		else if (!added)
			object.fireChanged();
	}

	private Class<? extends DataObject> modelClass(String name) {
		if (name == null || name.indexOf('.') >= 0)
			return null;
		Class<? extends DataObject> type = m_classes.get(name);
		if (type == null) {
			try {
				Class<?> found = Class.forName(DataAccess.class.getPackage().getName() + "." + name);
				if (!DataObject.class.isAssignableFrom(found) || Modifier.isAbstract(found.getModifiers()))
					return null;
				type = found.asSubclass(DataObject.class);
				m_classes.put(name, type);
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
		return type;
	}

	private DataObject instantiate(Class<? extends DataObject> type) {
		try {
			Constructor<? extends DataObject> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			DataObject object = constructor.newInstance();
			object.attach(this);
			return object;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot make a " + type.getSimpleName(), e);
		}
	}

	/** Makes a new object, created by the current transaction */
	<T extends DataObject> T newObject(Class<T> type) {
		T object = type.cast(instantiate(type));
		created(object, true);
		return object;
	}

	private static Object idValue(DataObject object, String key) {
		if (object.hasStringID())
			return key;
		try {
			return Integer.valueOf(key);
		} catch (NumberFormatException e) {
			return Long.valueOf(key);
		}
	}

	void connectionLost(String reason) {
		failSent("connection lost: " + reason);
		synchronized (m_loginLock) {
			m_loginLock.notifyAll();
		}
		if (m_uiCallback != null && !m_shutdown) {
			if (m_loggedIn)
				m_uiCallback.accessNetworkShutdown(m_network);
			else
				m_uiCallback.accessConnFailedDuringInit();
		}
	}

	// ---- transactions

	/**
	 * Opens a transaction on this thread (or nests in the one open)
	 */
	public void beginTransaction(String name) {
		Open open = m_open.get();
		if (open != null)
			open.m_depth++;
		else
			m_open.set(new Open(new DataTransaction(name)));
	}

	/**
	 * Sends the changes of the transaction open on this thread, without waiting for the answer (an
	 * inner nested commit sends nothing)
	 * 
	 * @return the transaction sent; none when nothing changed
	 * @throws NetException
	 *             when not connected (the changes are undone)
	 */
	public DataTransaction[] commit() {
		Open open = m_open.get();
		if (open == null || --open.m_depth > 0)
			return new DataTransaction[0];
		m_open.remove();
		DataTransaction transaction = open.m_transaction;
		Transaction message;
		try {
			message = toMessage(transaction);
		} catch (RuntimeException e) {
			undo(transaction);
			throw e;
		}
		if (message.getObjectData().length == 0)
			return new DataTransaction[0];
		if (!m_network.isConnected()) {
			undo(transaction);
			throw new NetException("Not connected to the access server: " + transaction + " not sent");
		}
		int xactID = m_xactID.incrementAndGet();
		message.setXactID(xactID);
		transaction.sent(xactID);
		for (DataObject object : transaction.getSentObjects())
			object.setPending(transaction);
		m_sent.put(xactID, transaction);
		message.send(m_network);
		return new DataTransaction[] { transaction };
	}

	/**
	 * Undoes the changes of the transaction open on this thread and closes it
	 */
	public void rollback() {
		Open open = m_open.get();
		m_open.remove();
		if (open != null)
			undo(open.m_transaction);
	}

	/**
	 * @return true while a transaction sent waits for its answer
	 */
	public boolean hasReadyXacts() {
		long now = System.currentTimeMillis();
		for (Iterator<DataTransaction> it = m_sent.values().iterator(); it.hasNext();) {
			DataTransaction transaction = it.next();
			if (now - transaction.getSentAt() > TRANSACTION_TIMEOUT_MS) {
				it.remove();
				transaction.complete("no answer from the access server");
				Log.error(DataAccess.class, "No answer to " + transaction);
				if (m_uiCallback != null)
					m_uiCallback.accessTransactionTimeout(m_network);
			}
		}
		return !m_sent.isEmpty();
	}

	private DataTransaction current() {
		Open open = m_open.get();
		return open == null ? null : open.m_transaction;
	}

	/** A new object was made here (or a placeholder for one the server has) */
	void created(DataObject object, boolean isNew) {
		if (!isNew)
			return;
		if (!object.hasStringID())
			object.put(DataObject.ID, m_tempID.decrementAndGet());
		DataTransaction transaction = current();
		if (transaction != null)
			transaction.change(object).created = true;
		track(object);
	}

	/** A field was set: recorded when a transaction is open; an ID change moves the object in the cache */
	void changed(DataObject object, String name, Object value) {
		if (DataObject.ID.equals(name)) {
			String oldKey = object.key();
			object.put(name, value);
			synchronized (m_cache) {
				Map<String, DataObject> objects = m_cache.get(object.getClass());
				boolean tracked = oldKey == null || (objects != null && objects.get(oldKey) == object);
				if (oldKey != null && tracked)
					objects.remove(oldKey);
				if (tracked)
					track(object);
			}
			return;
		}
		DataTransaction transaction = current();
		boolean hadValue = object.has(name);
		Object old = object.put(name, value);
		if (transaction != null) {
			DataTransaction.Change change = transaction.change(object);
			if (!change.before.containsKey(name))
				change.before.put(name, hadValue ? old : null);
		}
	}

	void deleted(DataObject object) {
		DataTransaction transaction = current();
		if (transaction != null)
			transaction.change(object).deleted = true;
		unTrackObject(object);
	}

	/** Newer objects first, so that restoring a deleted object comes after the objects made with it */
	private void undo(DataTransaction transaction) {
		List<Map.Entry<DataObject, DataTransaction.Change>> changes = new ArrayList<>(transaction.getChanges().entrySet());
		for (ListIterator<Map.Entry<DataObject, DataTransaction.Change>> it = changes.listIterator(changes.size()); it.hasPrevious();) {
			Map.Entry<DataObject, DataTransaction.Change> entry = it.previous();
			DataObject object = entry.getKey();
			DataTransaction.Change change = entry.getValue();
			if (change.created) {
				unTrackObject(object);
				continue;
			}
			for (Map.Entry<String, Object> before : change.before.entrySet())
				object.put(before.getKey(), before.getValue());
			if (change.deleted)
				track(object);
		}
	}

	private static Transaction toMessage(DataTransaction transaction) {
		Transaction message = new Transaction();
		message.setName(transaction.getName());
		List<DataObject> sent = new ArrayList<>();
		for (Map.Entry<DataObject, DataTransaction.Change> entry : transaction.getChanges().entrySet()) {
			DataObject object = entry.getKey();
			DataTransaction.Change change = entry.getValue();
			if (change.created && change.deleted)
				continue;
			String key = object.key();
			if (key == null)
				throw new IllegalStateException("New " + object.getClass().getSimpleName() + " has no ID");
			ObjectData data = message.growObjectData();
			data.setClassName(object.getClass().getSimpleName());
			data.setID(key);
			data.setDeleted(change.deleted);
			if (change.created) {
				data.getFields().putAll(object.copyFields());
			} else if (!change.deleted) {
				for (String name : change.before.keySet())
					data.getFields().put(name, object.get(name));
			}
			sent.add(object);
		}
		transaction.setSentObjects(sent);
		return message;
	}

	/** The server answered a transaction: take the IDs and values it gave, or undo the changes */
	private void answered(TransactionResult result) {
		DataTransaction transaction = m_sent.remove(result.getXactID());
		if (transaction == null)
			return;
		List<DataObject> objects = transaction.getSentObjects();
		if (!result.getSuccess()) {
			// the objects keep the refused transaction, so that waitAvailable reports the refusal
			undo(transaction);
			String error = result.getError() == null ? "refused by the access server" : result.getError();
			transaction.complete(error);
			Log.error(DataAccess.class, transaction + " failed: " + error);
			if (m_uiCallback != null)
				m_uiCallback.accessTransactionFailure(m_network, error);
			return;
		}
		ObjectData[] copies = result.getObjectData();
		for (int i = 0; i < objects.size() && i < copies.length; i++) {
			DataObject object = objects.get(i);
			if (copies[i].getDeleted())
				continue;
			Map<String, Object> values = new HashMap<>(copies[i].getFields());
			values.remove(DataObject.ID);
			object.merge(values);
			String key = copies[i].getID();
			if (key != null && !key.equals(object.key()))
				changed(object, DataObject.ID, idValue(object, key));
		}
		clearPending(transaction);
		transaction.complete(null);
	}

	private static void clearPending(DataTransaction transaction) {
		for (DataObject object : transaction.getSentObjects()) {
			if (object.getPending() == transaction)
				object.setPending(null);
		}
	}

	private void failSent(String reason) {
		for (Iterator<DataTransaction> it = m_sent.values().iterator(); it.hasNext();) {
			DataTransaction transaction = it.next();
			it.remove();
			transaction.complete(reason);
		}
	}
}
