/*
 * Tests DataAccess against a small NetServer whose serve() handles LoginRequest, LoadCollection
 * and Transaction messages. A login succeeds only with password pw and a user other than old. On
 * success the server pushes ObjectData for a customer, a user and a project, then
 * InitialDataComplete, and DataAccess builds its object cache from these with references resolved.
 * The tests check login outcomes, cache lookups and removal, and the transaction cycle: commit
 * sends one Transaction, the test answers with a TransactionResult that carries server IDs or an
 * error, and waitAvailable() reports the outcome.
 */
package com.mc.obmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mc.common.LicenseCheckException;
import com.mc.common.NetException;
import com.mc.net.NetMessage;
import com.mc.net.NetServer;
import com.mc.net.NetSession;
import com.mc.netobjects.InitialDataComplete;
import com.mc.netobjects.LoadCollection;
import com.mc.netobjects.LoadCollectionResponse;
import com.mc.netobjects.LoginRequest;
import com.mc.netobjects.LoginResponse;
import com.mc.netobjects.ObjectData;
import com.mc.netobjects.Transaction;
import com.mc.netobjects.TransactionResult;

public class DataAccessTest {

	private NetServer server;
	/**
	 * Transaction messages wait here unanswered, so each test can inspect what commit() sent and
	 * write the reply itself.
	 */
	private final BlockingQueue<NetMessage> transactions = new LinkedBlockingQueue<>();
	private DataAccess dataAccess;

	@Before
	public void startServer() throws Exception {
		// Port 0 gives a free port, which login() passes to DataAccess.
		server = new NetServer("access", 0, false, session -> session.addMessageListener((s, m) -> serve(s, m)));
	}

	@After
	public void stop() {
		// dataAccess is still null if a test failed before logging in.
		if (dataAccess != null)
			dataAccess.shutdown();
		server.shutdown();
	}

	/** A small access server: user "ann" with password "pw", user "old" whose trial has ended */
	private void serve(NetSession session, NetMessage message) {
		LoginRequest login = LoginRequest.factory(message);
		if (login != null) {
			LoginResponse response = new LoginResponse();
			// The trial check comes before the password check, so user old is refused whatever the
			// password.
			if ("old".equals(login.getUsername()))
				response.setResult(LoginResponse.TRIAL_EXPIRED);
			else if (!"pw".equals(login.getPassword()))
				response.setResult(LoginResponse.BAD_CREDENTIALS);
			else {
				response.setResult(LoginResponse.OK);
				response.setMuserID(7);
				response.setCustomerID(3);
				response.setSessionID("token");
			}
			response.reply(message);
			// On success the three objects follow the reply, and InitialDataComplete is sent last,
			// after all of them.
			if (LoginResponse.OK.equals(response.getResult())) {
				// Objects refer to each other by ID; for example, the user's CustomerID 3 matches
				// the customer's ID "3", and the cache turns that into a link to the same object.
				object("Customer", "3", "CustomerType", 202).send(session);
				object("Muser", "7", "CustomerID", 3, "FirstName", "Ann").send(session);
				object("Project", "11", "Name", "Demo", "CustomerID", 3).send(session);
				new InitialDataComplete().send(session);
			}
		}
		LoadCollection load = LoadCollection.factory(message);
		if (load != null) {
			// Only TestResult r1 exists; for it, the step and a test-case object that points to r1
			// are pushed ahead of the response.
			boolean found = "TestResult".equals(load.getClassName()) && "r1".equals(load.getID());
			if (found) {
				object("TestResult", "r1", "ProjectID", 11, "TestResultStepID", "s1").send(session);
				object("TestResultStep", "s1", "TestResultID", "r1", "StepOrder", 0).send(session);
				object("TestcycleDeviceTestcase", "5", "TestResultID", "r1").send(session);
			}
			// The response is always sent, with found set to false for any other class or ID.
			LoadCollectionResponse response = new LoadCollectionResponse();
			response.setFound(found);
			response.reply(message);
		}
		if (Transaction.factory(message) != null)
			transactions.add(message);
	}

	/**
	 * values alternate field name and field value, so its length must be even; IDs are strings
	 * even for classes looked up by number.
	 */
	private static ObjectData object(String className, String id, Object... values) {
		ObjectData data = new ObjectData();
		data.setClassName(className);
		data.setID(id);
		for (int i = 0; i < values.length; i += 2)
			data.getFields().put((String) values[i], values[i + 1]);
		return data;
	}

	private boolean login(String user, String password) {
		return login(user, password, server.getPort());
	}

	private boolean login(String user, String password, int port) {
		// Each call replaces dataAccess with a new instance connected to the given port.
		dataAccess = new DataAccess("127.0.0.1", port, null, null, null, false);
		LoginRequest request = new LoginRequest();
		request.setUsername(user);
		request.setPassword(password);
		// Returns false for bad credentials; loginVerdicts shows that an expired trial and an
		// unreachable server throw instead.
		return dataAccess.loadInitialData(request, true);
	}

	@Test
	public void loginVerdicts() throws Exception {
		assertFalse(login("ann", "wrong"));
		// After a failed login the connection is no longer alive.
		assertFalse(dataAccess.isAlive());
		try {
			login("old", "pw");
			fail("a refused trial must throw");
		} catch (LicenseCheckException e) {
			// expected
		}
		int closedPort;
		// Opening and closing a socket on port 0 gives a port with nothing listening on it for the
		// moment, so the connection attempt fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		try {
			login("ann", "pw", closedPort);
			fail("no server must throw");
		} catch (NetException e) {
			// expected
		}
		assertTrue(login("ann", "pw"));
		assertTrue(dataAccess.isAlive());
		assertEquals("token", dataAccess.getDataNetwork().getSessionID());
	}

	@Test
	public void pushedObjectsFillTheCache() {
		assertTrue(login("ann", "pw"));
		Muser muser = dataAccess.getMuser();
		assertEquals("Ann", muser.getFirstName());
		// The reference resolves to the single cached Customer, not to a copy.
		assertSame(dataAccess.getCustomer(), muser.getCustomer());
		Project project = dataAccess.findObject(Project.class, 11);
		assertEquals("Demo", project.getName());
		assertSame(dataAccess.getCustomer(), project.getCustomer());
		assertEquals(1, dataAccess.getTrackingObjects(Project.class).length);

		// loadCollection asks the server for TestResult r1; its related objects are pushed ahead
		// of the response.
		assertTrue(dataAccess.loadCollection(TestResult.class, "r1"));
		TestResult result = dataAccess.findObject(TestResult.class, "r1");
		assertEquals(1, result.getTestResultSteps().size());
		// The result's TestResultStepID and the step's TestResultID both resolve, linking the
		// result and the step in both directions.
		assertSame(result.getTestResultSteps().get(0), result.getTestResultStep());
		assertSame(result, result.getTestResultStep().getTestResult());
		// An unknown ID gives false rather than an exception.
		assertFalse(dataAccess.loadCollectionIfExists(TestResult.class, "r2"));

		dataAccess.unTrackObject(project);
		assertNull(dataAccess.findObject(Project.class, 11));
		// Removing the collection drops the step from the cache and clears the link to it, while
		// TestcycleDeviceTestcase 5, loaded with the same collection, stays.
		result.forceCollectionRemoval();
		assertNull(dataAccess.findObject(TestResultStep.class, "s1"));
		assertNull(result.getTestResultStep());
		assertNotNull(dataAccess.findObject(TestcycleDeviceTestcase.class, 5));
	}

	@Test
	public void commitSendsOneTransactionAndTakesTheServersIDs() throws Exception {
		assertTrue(login("ann", "pw"));
		Project existing = dataAccess.findObject(Project.class, 11);
		dataAccess.beginTransaction("create project");
		// A newly created object holds a negative temporary ID until the server assigns one.
		Project created = new Project(dataAccess, true);
		created.setName("New");
		ProjectSubscriptionPermission permission = created.newProjectSubscriptionPermission();
		existing.setName("Renamed");
		// All changes made since beginTransaction go out as one transaction, and hasReadyXacts
		// stays true until it is answered.
		assertEquals(1, dataAccess.commit().length);
		assertTrue(dataAccess.hasReadyXacts());

		NetMessage message = transactions.poll(10, TimeUnit.SECONDS);
		Transaction transaction = Transaction.factory(message);
		ObjectData[] sent = transaction.getObjectData();
		// The order is the new project, then its permission, then the changed existing project;
		// the permission refers to the new project by its temporary ID.
		assertEquals(3, sent.length);
		int tempID = created.getID();
		assertTrue(tempID < 0);
		assertEquals(String.valueOf(tempID), sent[0].getID());
		assertEquals(tempID, ((Number) sent[1].getFields().get("ProjectID")).intValue());
		assertEquals("11", sent[2].getID());
		// Only the one changed field of the existing project, its Name, is sent.
		assertEquals(1, sent[2].getFields().size());

		TransactionResult result = new TransactionResult();
		result.setXactID(transaction.getXactID());
		result.setSuccess(true);
		// The answer gives the new project ID 100, and the permission ID 101 with ProjectID 100,
		// and sends back the existing project's data as it was sent.
		result.setObjectData(new ObjectData[] { object("Project", "100", "Name", "New"),
				object("ProjectSubscriptionPermission", "101", "ProjectID", 100), sent[2] });
		result.reply(message);
		// Waits up to 10 seconds for the result to be applied, which the assertions below depend
		// on.
		created.waitAvailable(10);

		assertEquals(100, created.getID());
		// The created object itself is filed under its new ID rather than being replaced.
		assertSame(created, dataAccess.findObject(Project.class, 100));
		assertEquals(101, permission.getInt("ID"));
		assertEquals(100, permission.getInt("ProjectID"));
		assertEquals("Renamed", existing.getName());
		assertFalse(dataAccess.hasReadyXacts());
		// No second transaction follows.
		assertNull(transactions.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void rollbackAndRefusalUndoTheChanges() throws Exception {
		assertTrue(login("ann", "pw"));
		Project existing = dataAccess.findObject(Project.class, 11);
		dataAccess.beginTransaction("discarded");
		Project created = new Project(dataAccess, true);
		existing.setName("Discarded");
		// Rollback drops the created object and restores the old name before anything is sent, so
		// the next commit has nothing to send.
		dataAccess.rollback();
		assertNull(dataAccess.findObject(Project.class, created.getID()));
		assertEquals("Demo", existing.getName());
		assertEquals(0, dataAccess.commit().length);

		dataAccess.beginTransaction("refused");
		existing.setName("Refused");
		dataAccess.commit();
		NetMessage message = transactions.poll(10, TimeUnit.SECONDS);
		assertNotNull(message);
		TransactionResult result = new TransactionResult();
		result.setXactID(Transaction.factory(message).getXactID());
		// A result that carries an error and has no success flag refuses the change.
		result.setError("not allowed");
		result.reply(message);
		try {
			// For a refused transaction waitAvailable throws NetException, and the local change is
			// undone.
			existing.waitAvailable(10);
			fail("a refused change must not become available");
		} catch (NetException e) {
			// expected
		}
		assertEquals("Demo", existing.getName());
		assertFalse(dataAccess.hasReadyXacts());
	}
}
