/*
 * Checks the SSO filter's ticket check through CheckingHandler and OwnSessionHandler. A failed
 * check shows as a 401 with the reason in X-Token-Check, as CheckingHandler writes it, and a
 * passed one serves the page. With the OwnSessionHandler app, the tests plant ClientTicket objects
 * in its shared STORE under a ticket name, which sets up expiry cases without waiting.
 */
package com.ab.uc.client.web.filter;

import static com.ab.uc.client.web.TestApps.app;
import static com.ab.uc.client.web.TestApps.body;
import static com.ab.uc.client.web.TestApps.NO_COOKIES;
import static com.ab.uc.client.web.TestApps.cookies;
import static com.ab.uc.client.web.TestApps.get;
import static com.ab.uc.client.web.TestApps.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ab.uc.client.web.CheckingHandler;
import com.ab.uc.client.web.OwnSessionHandler;
import com.ab.uc.client.web.dto.ClientTicket;
import com.ab.uc.client.web.service.DateDeserializer;
import com.google.gson.GsonBuilder;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * @ClassName: SSOFilterTest
 */
public class SSOFilterTest {

	private static String app;
	private static String ownSessionApp;

	@BeforeClass
	public static void start() throws Exception {
		app = app(CheckingHandler.class.getName());
		// These are two separate servers, one for each handler, both from TestApps' per-handler
		// cache.
		ownSessionApp = app(OwnSessionHandler.class.getName());
	}

	@Test
	public void loggedInRequestPassesTheCheck() throws Exception {
		// Logs carol in through the callback and keeps the cookies it sets for the next request.
		Map<String, String> cookies = cookies(get(signIn("carol", app + "/index.html"), NO_COOKIES));
		HttpURLConnection page = get(app + "/index.html", cookies);
		assertEquals(200, page.getResponseCode());
		assertTrue(body(page).contains("index page"));
	}

	@Test
	public void missingOrUnknownTicketOrRefusedAuthCodeIsNoTokenAndClearsTheCookie() throws Exception {
		// The same three cases run against both session kinds: no cookie, a cookie naming no known
		// ticket, and an a_code the user center never issued.
		for (String base : new String[] { app, ownSessionApp }) {
			assertFailed(get(base + "/index.html", NO_COOKIES), "NO_TOKEN");
			assertFailed(get(base + "/index.html", Collections.singletonMap("__ct__", "unknown")), "NO_TOKEN");
			assertFailed(get(base + "/index.html?a_code=refused", NO_COOKIES), "NO_TOKEN");
		}
	}

	@Test
	public void expiredTicketIsInvalidated() throws Exception {
		// The ClientTicket is stored under the cookie value and expired one second ago, so the
		// check reports INVALIDATED.
		OwnSessionHandler.STORE.put("old", ticket("old", System.currentTimeMillis() - 1000));
		assertFailed(get(ownSessionApp + "/index.html", Collections.singletonMap("__ct__", "old")), "INVALIDATED");
	}

	@Test
	public void ticketWithUnderFiveMinutesLeftIsRefreshedAtTheUserCenter() throws Exception {
		// This is a real ticket for dave, so the user center is able to refresh it.
		String t = cookies(get(signIn("dave", ownSessionApp + "/index.html"), NO_COOKIES)).get("__ct__");
		// Overwrites the stored ticket with one that has one minute left, which is under the
		// five-minute mark the test name sets.
		OwnSessionHandler.STORE.put(t, ticket(t, System.currentTimeMillis() + 60000));
		assertEquals(200, get(ownSessionApp + "/index.html", Collections.singletonMap("__ct__", t)).getResponseCode());
		Date refreshed = ((ClientTicket) OwnSessionHandler.STORE.get(t)).getExpireTime();
		// The user center TestApps starts grants 7200 s, so the new expiry lies far past now plus
		// five minutes.
		assertTrue(refreshed.getTime() > System.currentTimeMillis() + 5 * 60 * 1000);
	}

	@Test
	public void refreshTheUserCenterRefusesIsUnconnected() throws Exception {
		// The user center never issued this ticket, which is one minute from expiry, so a refresh
		// is attempted and the user center answers it with 400.
		OwnSessionHandler.STORE.put("forgotten", ticket("forgotten", System.currentTimeMillis() + 60000));
		HttpURLConnection page = get(ownSessionApp + "/index.html", Collections.singletonMap("__ct__", "forgotten"));
		// Only the reason is checked here: a refused refresh is reported as UNCONNECTED, not
		// INVALIDATED.
		assertEquals("UNCONNECTED", page.getHeaderField("X-Token-Check"));
	}

	/**
	 * Every failure also sends a __ct__ cookie with an empty value, which TestApps.cookies reads
	 * as "".
	 */
	private static void assertFailed(HttpURLConnection page, String reason) throws Exception {
		assertEquals(401, page.getResponseCode());
		assertEquals(reason, page.getHeaderField("X-Token-Check"));
		assertEquals("", cookies(page).get("__ct__"));
	}

	private static ClientTicket ticket(String ticket, long expireTime) {
		// ClientTicket has no setters, so gson fills its private fields from JSON, and
		// DateDeserializer reads expireTime as epoch milliseconds.
		return new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create()
				.fromJson("{\"ticket\":\"" + ticket + "\",\"expireTime\":" + expireTime + "}", ClientTicket.class);
	}
}
