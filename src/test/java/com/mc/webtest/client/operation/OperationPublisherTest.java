/*
 * Starts a local HttpServer on a free port that records each request under /da/rest and answers
 * from a queue of prepared JSON replies. When the queue is empty it falls back to a PENDING reply.
 * OperationPublisher is pointed at this server with session 7 and a subscriber that collects
 * published operations and turns errors into test failures. The test checks the number of requests
 * sent, the JSON body of the operation, and the status and results written back into the
 * Operation.
 */
package com.mc.webtest.client.operation;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mc.webtest.action.value.GetValueAction;
import com.mc.webtest.client.ClientConfig;
import com.mc.webtest.client.IPublisher;
import com.mc.webtest.operation.Operation;
import com.mc.webtest.operation.OperationFactory;
import com.mc.webtest.operation.OperationStatusEnum;
import com.mc.webtest.query.filter.NodeFilter;
import com.mc.webtest.query.filter.attr.AttributeFilter;
import com.mc.webtest.query.filter.index.IndexFilter;
import com.mc.webtest.query.selector.form.FormSelector;
import com.sun.net.httpserver.HttpServer;

public class OperationPublisherTest {
	/**
	 * Requests are added from the server's handler thread, hence the concurrent list. Each entry
	 * is the method, path and body joined by spaces.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * Replies are taken in order, one per request.
	 */
	private final Queue<String> replies = new ConcurrentLinkedQueue<String>();
	private final List<Operation> published = new ArrayList<Operation>();
	private HttpServer server;
	private ClientConfig clientConfig;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/da/rest", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Once the queue is empty, every request gets PENDING with count 0; the second case in
			// the test depends on this.
			String reply = replies.isEmpty() ? "{\"status\":\"PENDING\",\"count\":0}" : replies.remove();
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			// The length is the byte count, not the character count, so the whole UTF-8 body is
			// sent.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// The base URL ends in /da/rest, matching the context created above.
		clientConfig = new ClientConfig("http://127.0.0.1:" + server.getAddress().getPort() + "/da/rest");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void pendingOperationIsSentAgainUntilDoneOrTimedOut() throws Exception {
		// The first request gets PENDING and the second SUCCESS, so the publisher has to send
		// again after PENDING and two requests are expected.
		replies.add("{\"status\":\"PENDING\",\"count\":0}");
		replies.add("{\"status\":\"SUCCESS\",\"count\":1,\"value\":\"42\",\"nodes\":\"<input name=\\\"q\\\">\"}");
		// As the expected body below shows, the null filter is left out of the JSON and the empty
		// attribute value is sent as null.
		List<NodeFilter> filters = Arrays.<NodeFilter>asList(new AttributeFilter("type", ""), null, new IndexFilter(0));
		Operation operation = OperationFactory.newInstance(new FormSelector("id", "search"), filters, new GetValueAction(), 5000);
		// run() is called directly, and the assertions that follow rely on it having finished.
		publisher(operation).run();

		assertEquals(2, requests.size());
		String expected = "{\"id\":" + operation.getId() + ",\"selector\":{\"type\":\"form\",\"selector\":{\"type\":\"id\",\"value\":\"search\"}},"
				+ "\"filters\":[{\"type\":\"attribute\",\"name\":\"type\",\"value\":null},{\"type\":\"index\",\"index\":0}],"
				+ "\"action\":{\"type\":\"getValue\"}}";
		ObjectMapper mapper = new ObjectMapper();
		// Bodies are compared as JSON trees, so key order and spacing do not matter. The body is
		// taken from the first brace of the recorded line.
		assertEquals(mapper.readTree(expected), mapper.readTree(requests.get(1).substring(requests.get(1).indexOf('{'))));
		// The path carries the session id 7 given to the publisher.
		assertEquals("POST /da/rest/session/7/operation", requests.get(1).substring(0, requests.get(1).indexOf(" {")));
		// The subscriber saw exactly one publish, of this same operation, not one for each PENDING
		// reply.
		assertEquals(Arrays.asList(operation), published);
		assertEquals(OperationStatusEnum.SUCCESS, operation.getStatus());
		assertEquals("42", operation.getResults().getValue());
		assertEquals(1, operation.getResults().getNodeCount());
		assertEquals("<input name=\"q\">", operation.getResults().getNodes());

		// The timeout is 0 and the reply is the default PENDING: the request count goes from 2 to
		// 3, so one request was sent before the status became TIMEOUT.
		Operation waited = OperationFactory.newInstance(new FormSelector("name", "login"), (NodeFilter) null, new GetValueAction(), 0);
		publisher(waited).run();
		assertEquals(3, requests.size());
		assertEquals(OperationStatusEnum.TIMEOUT, waited.getStatus());
	}

	private OperationPublisher publisher(Operation operation) {
		// Every publisher made here uses session 7 and the shared clientConfig, and reports into
		// the same published list.
		return new OperationPublisher(7, clientConfig, operation, new IOperationSubscriber() {
			@Override
			public void onStart(IPublisher publisher) {
			}

			@Override
			public void onPublish(IPublisher publisher, Operation publishedOperation) {
				published.add(publishedOperation);
			}

			@Override
			public void onError(IPublisher publisher, Exception exception) {
				// Any error reported to the subscriber fails the test instead of being ignored.
				throw new AssertionError(exception);
			}

			@Override
			public boolean onCheckStop(IPublisher publisher) {
				// The subscriber never asks the publisher to stop early.
				return false;
			}

			@Override
			public void onStop(IPublisher publisher) {
			}
		});
	}
}
