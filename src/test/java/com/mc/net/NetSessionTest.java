/*
 * Runs a NetServer and a NetClient over loopback for each test and checks the message layer. A
 * NetObject subclass turns its fields into a NetMessage and decodes them back, and replies reach
 * the request they answer even when sent out of order. sendSync returns null when it times out,
 * and client listeners see pushed messages and answers in arrival order. The server passes every
 * received message to serverHandler, which each test replaces before it sends anything.
 */
package com.mc.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NetSessionTest {

	/** A message class as the message classes are written */
	public static class Note extends NetObject {
		private String Text;
		private int Number;
		private byte[] Data = new byte[0];
		private Date When;
		private Note[] Notes = new Note[0];

		public Note() {
		}

		public Note(NetSession session) {
			super(session);
		}

		/**
		 * Returns null for a null message or for one of another type, as messageBodyRoundTrips
		 * checks.
		 */
		static Note factory(NetMessage message) {
			return decode(message, Note.class);
		}

		/**
		 * Appends one new nested note to Notes and returns it, so the caller can fill it in place,
		 * as sent.growNotes().Text does.
		 */
		Note growNotes() {
			Note note = new Note();
			Notes = append(Notes, note);
			return note;
		}
	}

	/** A message type the server does not answer */
	public static class Unanswered extends NetObject {
		static Unanswered factory(NetMessage message) {
			return decode(message, Unanswered.class);
		}
	}

	private NetServer server;
	private NetClient client;
	/**
	 * It is volatile because tests assign it on their own thread while the server's listener reads
	 * it when messages arrive.
	 */
	private volatile Consumer<NetMessage> serverHandler = message -> {
	};

	@Before
	public void connect() throws Exception {
		// Port 0 lets the system choose a free port, read back with getPort(); each new session
		// gets a listener that forwards to whatever serverHandler is current.
		server = new NetServer("test server", 0, false, session -> session.addMessageListener(
				(netSession, message) -> serverHandler.accept(message)));
		client = new NetClient("test client", "127.0.0.1", server.getPort(), false);
		client.connect();
	}

	@After
	public void shutdown() {
		client.shutdown();
		server.shutdown();
	}

	private static Note note(String text, int number) {
		Note note = new Note();
		note.Text = text;
		note.Number = number;
		return note;
	}

	@Test
	public void messageBodyRoundTrips() throws Exception {
		// Capacity 1, because exactly one message is expected.
		BlockingQueue<NetMessage> received = new ArrayBlockingQueue<>(1);
		serverHandler = received::add;
		// The accented text checks that non-ASCII characters survive encoding.
		Note sent = note("héllo", 42);
		// (byte) 255 is -1 as a signed byte, so both ends of the byte range are covered.
		sent.Data = new byte[] { 1, 2, (byte) 255 };
		sent.When = new Date(1234567890123L);
		sent.growNotes().Text = "inner";
		sent.send(client);

		NetMessage message = received.poll(2, TimeUnit.SECONDS);
		// Decoding as the wrong type must give null rather than a partly filled object.
		assertNull(Unanswered.factory(message));
		assertNull(Note.factory(null));
		Note note = Note.factory(message);
		assertEquals("Note", message.getMessageType());
		// The received message keeps the sender's correlation ID, the same kind of ID the next
		// test depends on to pair each answer with its request.
		assertEquals(sent.getMessage().getCorrelationID(), message.getCorrelationID());
		assertEquals("héllo", note.Text);
		assertEquals(42, note.Number);
		assertArrayEquals(new byte[] { 1, 2, (byte) 255 }, note.Data);
		assertEquals(1234567890123L, note.When.getTime());
		assertEquals(1, note.Notes.length);
		assertEquals("inner", note.Notes[0].Text);
	}

	@Test
	public void answersGoToTheirOwnRequests() throws Exception {
		List<NetMessage> requests = new ArrayList<>();
		// Both requests are held until the second arrives and are then answered second first, so a
		// client that matched answers by arrival order would swap them.
		serverHandler = request -> {
			requests.add(request);
			if (requests.size() == 2) {
				// answer in the other order
				for (int i = 1; i >= 0; i--)
					note("answer to " + Note.factory(requests.get(i)).Text, 0).reply(requests.get(i));
			}
		};
		// Each sendSync blocks for up to 5 seconds, so the two run on pool threads to be
		// outstanding at once; sent in turn, the first would wait for an answer that the server
		// only sends after the second request.
		CompletableFuture<NetMessage> first = CompletableFuture.supplyAsync(() -> note("a", 0).sendSync(client, 5));
		CompletableFuture<NetMessage> second = CompletableFuture.supplyAsync(() -> note("b", 0).sendSync(client, 5));

		assertEquals("answer to a", Note.factory(first.get(5, TimeUnit.SECONDS)).Text);
		assertEquals("answer to b", Note.factory(second.get(5, TimeUnit.SECONDS)).Text);
	}

	@Test
	public void requestWithoutAnswerReturnsNullAfterTimeOut() {
		long start = System.currentTimeMillis();
		// The second argument counts seconds, so 1 must wait at least 1000 ms; the 3000 ms upper
		// bound allows for scheduling delay.
		assertNull(new Unanswered().sendSync(client, 1));
		long waited = System.currentTimeMillis() - start;
		assertTrue("waited " + waited + " ms", waited >= 1000 && waited < 3000);
	}

	@Test
	public void listenersGetMessagesInArrivalOrderAnswersIncluded() throws Exception {
		// Fifty pushes numbered 0 to 49 go out on the request's session before the answer numbered
		// 50.
		serverHandler = request -> {
			for (int i = 0; i < 50; i++)
				note("push", i).send(request.getSession());
			note("answer", 50).reply(request);
		};
		List<Integer> numbers = new CopyOnWriteArrayList<>();
		// The listener also receives the answer, which is why 51 numbers are expected; a
		// CopyOnWriteArrayList is used because the listener adds on a delivery thread while the
		// test thread reads.
		client.addMessageListener((session, message) -> numbers.add(Note.factory(message).Number));

		NetMessage answer = note("request", 0).sendSync(client, 5);
		assertNotNull(answer);
		assertEquals(50, Note.factory(answer).Number);
		// The listener may lag behind the return of sendSync, so the test waits up to 2 seconds
		// for all 51 numbers.
		long end = System.currentTimeMillis() + 2000;
		while (numbers.size() < 51 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		// Position i must hold number i: the pushes in the order sent, and the answer last.
		for (int i = 0; i <= 50; i++)
			assertEquals(i, (int) numbers.get(i));
	}
}
