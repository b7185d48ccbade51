/*
 * Drives DeviceIF and EnsembleManager against two in-process servers reached at 127.0.0.1. The
 * access server answers each login with OK and a new session ID, then sends an Ensemble pointing
 * at the ensemble server, Device 5 and InitialDataComplete. The ensemble server accepts logins for
 * device 5 with such a session ID and reports the device online. It also grants the lock to the
 * first session that asks, keeps watch texts and matches them against the fixed screen. Two users
 * log in before each test so that lock contention can be tried.
 */
package com.mc.common.ensemble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mc.net.NetMessage;
import com.mc.net.NetServer;
import com.mc.net.NetSession;
import com.mc.netobjects.DeviceStatus;
import com.mc.netobjects.EnsembleLogin;
import com.mc.netobjects.EnsembleLoginResponse;
import com.mc.netobjects.InitialDataComplete;
import com.mc.netobjects.LockDeviceRequest;
import com.mc.netobjects.LockDeviceResponse;
import com.mc.netobjects.LoginRequest;
import com.mc.netobjects.LoginResponse;
import com.mc.netobjects.ObjectData;
import com.mc.netobjects.SearchMatch;
import com.mc.netobjects.SearchUpload;
import com.mc.netobjects.UploadText;
import com.mc.netobjects.WatchEnable;
import com.mc.netobjects.WatchMatch;
import com.mc.netobjects.WatchSearch;
import com.mc.netobjects.WatchSearchResponse;
import com.mc.netobjects.WatchUpload;
import com.mc.netobjects.WatchUploadResponse;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Device;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A device connection over loopback: an access server that logs users in and sends the device and
 * its ensemble, and an ensemble server with one phone showing "Hello world".
 */
public class DeviceIFTest {

	/**
	 * The only screen the fake phone shows; a watch matches when its text occurs in it.
	 */
	private static final String SCREEN = "Hello world";

	private NetServer access;
	private NetServer ensemble;
	/**
	 * Counter behind the session IDs, so each login gets a different one.
	 */
	private final AtomicInteger sessions = new AtomicInteger();
	/**
	 * Maps each ensemble connection to the session ID it logged in with, which decides who holds
	 * the lock.
	 */
	private final Map<NetSession, String> ensembleSessions = new ConcurrentHashMap<>();
	/**
	 * Watch texts by upload ID, shared by every session.
	 */
	private final Map<Integer, String> watchTexts = new ConcurrentHashMap<>();
	/**
	 * Session ID of the lock holder, null while the device is free; nothing here clears it.
	 */
	private volatile String lockHolder;
	/**
	 * When set, every message but an ensemble login goes unanswered.
	 */
	private volatile boolean silent;
	/**
	 * Managers made by deviceIF, shut down after each test.
	 */
	private final List<EnsembleManager> managers = new CopyOnWriteArrayList<>();
	private DataAccess firstUser;
	private DataAccess secondUser;

	@Before
	public void start() throws Exception {
		// The ensemble server is made first, since accessMessage sends its port with every login.
		ensemble = new NetServer("ensemble", 0, false, session -> session.addMessageListener(this::ensembleMessage));
		access = new NetServer("access", 0, false, session -> session.addMessageListener(this::accessMessage));
		firstUser = login("first");
		secondUser = login("second");
	}

	@After
	public void stop() {
		// Managers first, then the users' DataAccess, then the servers.
		for (EnsembleManager manager : managers)
			manager.shutdown();
		firstUser.shutdown();
		secondUser.shutdown();
		access.shutdown();
		ensemble.shutdown();
	}

	@Test
	public void lockIsGrantedOnceAndRefusedToAnotherUser() {
		DeviceIF first = deviceIF(firstUser);
		DeviceIF second = deviceIF(secondUser);
		assertTrue(first.waitForDeviceStatus(10));
		assertTrue(first.getDeviceOnline());

		// The assertions show a test lock is asked for; the first user gets it because no one
		// holds the lock.
		LockDeviceResponse granted = first.lockDevice(false, false, true, false, 0, 0, 0, null, 0, false, null, 0, 10000);
		assertTrue(granted.getSuccess());
		assertTrue(first.getIsLockedTest());
		assertFalse(first.getIsLockedPrimary());

		// The second user's session differs from the holder's, so the fake refuses it while still
		// reporting the license and online state.
		LockDeviceResponse refused = second.lockDevice(false, false, true, false, 0, 0, 0, null, 0, false, null, 0, 10000);
		assertFalse(refused.getSuccess());
		assertTrue(refused.getLicenseStatus());
		assertTrue(refused.getDeviceUpdate().getIsOnline());
		assertFalse(second.getIsLockedAnyLock());
	}

	@Test
	public void watchSearchFindsTextOnScreenOnly() throws Exception {
		DeviceIF deviceIF = deviceIF(firstUser);
		// Watch messages go to the ensemble, so the connection is made first.
		deviceIF.connectToEnsemble(true);
		WatchUpload upload = new WatchUpload();
		text(upload, 1, "Hello");
		text(upload, 2, "Goodbye");
		// The reply lists one upload per text sent.
		assertEquals(2, WatchUploadResponse.factory(upload.sendSync(deviceIF, 10)).getSearchUpload().length);

		// Hello occurs in the screen text and Goodbye does not.
		WatchSearchResponse found = search(deviceIF, 1);
		assertTrue(found.getFoundMatch());
		assertTrue(found.getSearchMatch()[0].getIsMatched());
		assertFalse(search(deviceIF, 2).getFoundMatch());

		// The listener keeps only WatchMatch messages; the queue lets the test wait for the one
		// the server pushes after the watch is enabled.
		BlockingQueue<WatchWrapper> states = new ArrayBlockingQueue<>(4);
		deviceIF.addMessageListener((session, message) -> {
			WatchMatch match = WatchMatch.factory(message);
			if (match != null)
				states.add(WatchWrapper.factory(match));
		});
		WatchEnable enable = new WatchEnable();
		enable.setUploadID(1);
		enable.setIsEnabled(true);
		enable.sendSync(deviceIF, 10);
		WatchWrapper state = states.poll(10, TimeUnit.SECONDS);
		assertEquals(1, state.getWatchID());
		assertTrue(state.isMatched());
		// The fake reports the position as index times 10: Hello at index 0 gives x = 0.
		assertEquals(SCREEN.indexOf("Hello") * 10, state.getMatchLocation().x);
	}

	@Test
	public void unansweredRequestsGiveTheNotFoundPath() {
		DeviceIF deviceIF = deviceIF(firstUser);
		deviceIF.connectToEnsemble(true);
		// From here the server answers nothing, so sendSync returns after its wait and the factory
		// gives null.
		silent = true;
		WatchSearch search = new WatchSearch();
		search.setTimeout(500);
		search.growSearchUpload().setUploadID(1);
		assertNull(WatchSearchResponse.factory(search.sendSync(deviceIF, 1)));
		// An unanswered lock request gives null and leaves no lock taken.
		assertNull(deviceIF.lockDevice(false, false, true, false, 0, 0, 0, null, 0, false, null, 0, 1000));
		assertFalse(deviceIF.getIsLockedTest());
	}

	private DataAccess login(String user) throws Exception {
		// Each login gets its own DataAccess and so its own session ID.
		DataAccess dataAccess = new DataAccess("127.0.0.1", access.getPort(), null, null, null, false);
		LoginRequest request = new LoginRequest();
		request.setUsername(user);
		assertTrue(dataAccess.loadInitialData(request, true));
		return dataAccess;
	}

	private DeviceIF deviceIF(DataAccess dataAccess) {
		// Looks up device 5, sent by accessMessage, waiting for it to arrive.
		Device device = dataAccess.findObjectWait(Device.class, 5, 10);
		assertNotNull(device);
		// Each manager is recorded so that stop can shut it down.
		EnsembleManager manager = new EnsembleManager(dataAccess, true, null);
		managers.add(manager);
		return manager.getDeviceInterface(device);
	}

	private static void text(WatchUpload upload, int id, String text) {
		UploadText uploadText = upload.growUploadText();
		uploadText.setUploadID(id);
		uploadText.setTextToWatch(text);
	}

	private static WatchSearchResponse search(DeviceIF deviceIF, int id) {
		WatchSearch search = new WatchSearch();
		search.setTimeout(1000);
		search.growSearchUpload().setUploadID(id);
		return WatchSearchResponse.factory(search.sendSync(deviceIF, 10));
	}

	private void accessMessage(NetSession session, NetMessage message) {
		// Only login requests are handled; other messages get no reply.
		if (LoginRequest.factory(message) == null)
			return;
		LoginResponse response = new LoginResponse();
		response.setResult(LoginResponse.OK);
		response.setSessionID("session-" + sessions.incrementAndGet());
		response.reply(message);
		// Sent after the reply: the Ensemble with the ensemble server's address, the device linked
		// to it by EnsembleID 1, and the end of the initial data.
		object("Ensemble", "1", "Hostname", "127.0.0.1", "Port", ensemble.getPort()).send(session);
		object("Device", "5", "Name", "Phone", "JumperPosition", 1001, "EnsembleID", 1).send(session);
		new InitialDataComplete().send(session);
	}

	/**
	 * Fields come in name-value pairs, e.g. Name then Phone puts Phone under Name, so every name
	 * must be followed by its value.
	 */
	private static ObjectData object(String className, String id, Object... fields) {
		ObjectData data = new ObjectData();
		data.setClassName(className);
		data.setID(id);
		for (int i = 0; i < fields.length; i += 2)
			data.getFields().put((String) fields[i], fields[i + 1]);
		return data;
	}

	private void ensembleMessage(NetSession session, NetMessage message) {
		// Logins are handled even when silent, so connecting still works in the
		// unanswered-requests test.
		EnsembleLogin login = EnsembleLogin.factory(message);
		if (login != null) {
			ensembleSessions.put(session, login.getSessionID());
			EnsembleLoginResponse response = new EnsembleLoginResponse();
			// Succeeds only for device 5 with a session ID the access server made; the status sent
			// next marks the device online.
			response.setSuccess(login.getDeviceID() == 5 && login.getSessionID().startsWith("session-"));
			response.setServerProtocol(1);
			response.reply(message);
			DeviceStatus status = new DeviceStatus();
			status.setIsOnline(true);
			status.send(session);
			return;
		}
		if (silent)
			return;
		LockDeviceRequest lock = LockDeviceRequest.factory(message);
		if (lock != null) {
			String sessionID = ensembleSessions.get(session);
			// The lock is free when no one holds it or the asking session already does, so the
			// holder can lock again.
			boolean free = lockHolder == null || lockHolder.equals(sessionID);
			if (free)
				lockHolder = sessionID;
			LockDeviceResponse response = new LockDeviceResponse();
			response.setSuccess(free);
			response.setLicenseStatus(true);
			response.getDeviceUpdate().setIsOnline(true);
			response.reply(message);
			return;
		}
		WatchUpload upload = WatchUpload.factory(message);
		if (upload != null) {
			WatchUploadResponse response = new WatchUploadResponse();
			// Uploading an ID again replaces its text.
			for (UploadText text : upload.getUploadText()) {
				watchTexts.put(text.getUploadID(), text.getTextToWatch());
				response.growSearchUpload().setUploadID(text.getUploadID());
			}
			response.reply(message);
			return;
		}
		WatchSearch search = WatchSearch.factory(message);
		if (search != null) {
			WatchSearchResponse response = new WatchSearchResponse();
			response.setSuccess(true);
			for (SearchUpload searched : search.getSearchUpload()) {
				SearchMatch match = response.growSearchMatch();
				match.setUploadID(searched.getUploadID());
				// Matched when the text occurs anywhere on the screen, while an unknown ID never
				// matches; FoundMatch becomes true once any upload has matched.
				match.setIsMatched(onScreen(searched.getUploadID()) >= 0);
				response.setFoundMatch(response.getFoundMatch() || match.getIsMatched());
			}
			response.reply(message);
			return;
		}
		WatchEnable enable = WatchEnable.factory(message);
		if (enable != null) {
			// Acknowledges with an empty WatchEnable, then pushes a WatchMatch to the same session
			// without being asked.
			new WatchEnable().reply(message);
			WatchMatch match = new WatchMatch();
			match.setUploadID(enable.getUploadID());
			match.setMatched(onScreen(enable.getUploadID()) >= 0);
			// x is the index times 10, so an unmatched watch gives -10.
			match.setLastFoundX(onScreen(enable.getUploadID()) * 10);
			match.send(session);
		}
	}

	/** @return where the watch's text stands on the screen, -1 if it doesn't */
	private int onScreen(int uploadID) {
		// An unknown upload ID counts as not on screen.
		String text = watchTexts.get(uploadID);
		return text == null ? -1 : SCREEN.indexOf(text);
	}
}
