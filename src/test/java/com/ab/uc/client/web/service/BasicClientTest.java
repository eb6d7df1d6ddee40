/*
 * Tests BasicClient against local com.sun.net.httpserver servers on free ports. One server echoes
 * each request back and another answers without a body, while the third test reads a request body
 * from the classpath and needs no server. Each server is stopped in finally, so a failed assertion
 * still frees its port.
 */
package com.ab.uc.client.web.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Scanner;

import org.junit.Test;

/**
 * @ClassName: BasicClientTest
 */
public class BasicClientTest {

	@Test
	public void putAndDeleteSendTheirMethodHeadersAndBody() throws Exception {
		HttpServer echo = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Echoes the method, the URI, the X-Trace header and the body as one line, so a single
		// string shows what the client sent.
		echo.createContext("/", ex -> {
			Scanner body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
			byte[] answer = (ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Trace")
					+ " " + (body.hasNext() ? body.next() : "")).getBytes("UTF-8");
			ex.getResponseHeaders().set("Echo", "yes");
			// The length counts bytes, not characters, and é takes two bytes.
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		echo.start();
		try {
			BasicClient client = new BasicClient("http://localhost:" + echo.getAddress().getPort()) {
			};
			HttpResponse put = client.put("/items/1", Collections.singletonMap("X-Trace", "t1"), "{\"name\":\"\u00e9\"}");
			assertEquals("PUT /items/1 t1 {\"name\":\"\u00e9\"}", put.getBody());
			// Response headers arrive as a list for each name, and Echo shows that they reach
			// HttpResponse.
			assertEquals("yes", put.getHeaders().get("Echo").get(0));
			// DELETE sends no body, so the echo ends with a space followed by an empty body.
			assertEquals("DELETE /items/1 t2 ", client.delete("/items/1", Collections.singletonMap("X-Trace", "t2")).getBody());
		} finally {
			echo.stop(0);
		}
	}

	@Test
	public void answerWithoutABodyIsAClientException() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			// A length of -1 means the 204 answer has no body at all.
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		server.start();
		try {
			new BasicClient("http://localhost:" + server.getAddress().getPort()) {
			}.get("/");
			fail();
		} catch (ClientException e) {
			// Only a 200 counts as success, so the 204 comes back as a ClientException that
			// carries that status.
			assertEquals(204, e.getResponseStatus());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void requestBodyFromFileJoinsTheLinesOfAClasspathResource() throws Exception {
		BasicClient client = new BasicClient("http://localhost") {
		};
		// The resource's lines are joined, so the expected string has no line breaks.
		assertEquals("{\"user\":\"alice\",\"roles\":[\"admin\"]}", client.getRequestBodyFromFile("request-body.json"));
	}
}
