/*
 * Tests the /bridge servlet, which turns a phone app's ticket into a web login. The test exchanges
 * an auth code as client phone-app for a ticket, then calls the bridge with that ticket, the
 * client's number and key, and an optional redirect. It checks the redirect target and the cookies
 * set, and with OwnSessionHandler it checks that the next checked request passes.
 */
package com.ab.uc.client.web.servlet;

import static com.ab.uc.client.web.TestApps.app;
import static com.ab.uc.client.web.TestApps.authCode;
import static com.ab.uc.client.web.TestApps.NO_COOKIES;
import static com.ab.uc.client.web.TestApps.cookies;
import static com.ab.uc.client.web.TestApps.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ab.app.customization.impl.SSOHandlerImpl;
import com.ab.uc.client.web.OwnSessionHandler;
import com.ab.uc.client.web.TestApps;
import com.ab.uc.client.web.dto.ClientAuthDto;
import com.ab.uc.client.web.service.UCClient;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * @ClassName: BridgeAppToWebServletTest
 */
public class BridgeAppToWebServletTest {

	@Test
	public void appTicketBecomesAWebLogin() throws Exception {
		String app = app(SSOHandlerImpl.class.getName());
		String ticket = phoneAppTicket("frank");
		// %2Findex.html is the URL-encoded path /index.html, and bridge puts it into the query
		// unchanged.
		HttpURLConnection answer = get(bridge(app, ticket, "%2Findex.html"), NO_COOKIES);
		assertEquals(302, answer.getResponseCode());
		assertEquals(app + "/index.html", answer.getHeaderField("Location"));
		// The web login reuses the phone app's ticket in __ct__ rather than getting a new one.
		assertEquals(ticket, cookies(answer).get("__ct__"));
		assertTrue(cookies(answer).containsKey("JSESSIONID"));
	}

	@Test
	public void missingRedirectOrOneToAnotherHostGoesToTheContextRoot() throws Exception {
		String app = app(SSOHandlerImpl.class.getName());
		// A redirect to another host is replaced by the context root, and so is a missing one.
		HttpURLConnection answer = get(bridge(app, phoneAppTicket("frank"), "http%3A%2F%2Felsewhere.example%2F"), NO_COOKIES);
		assertEquals(app + "/", answer.getHeaderField("Location"));
		// Each call takes a new ticket, because the user center accepts each auth code only once.
		answer = get(bridge(app, phoneAppTicket("frank"), null), NO_COOKIES);
		assertEquals(app + "/", answer.getHeaderField("Location"));
	}

	@Test
	public void withTheHandlersOwnSessionTheNextCheckPasses() throws Exception {
		String app = app(OwnSessionHandler.class.getName());
		String ticket = phoneAppTicket("grace");
		get(bridge(app, ticket, "%2Findex.html"), NO_COOKIES);
		// The bridge is expected to have stored the ticket where this handler's session finds it,
		// so the check on the next request passes; CheckingHandler's needCheck leaves /bridge
		// itself unchecked.
		assertEquals(200, get(app + "/index.html", Collections.singletonMap("__ct__", ticket)).getResponseCode());
	}

	private static String phoneAppTicket(String user) throws Exception {
		ClientAuthDto auth = new ClientAuthDto();
		auth.setAuthCode(authCode(user));
		auth.setClientNo("phone-app");
		auth.setPassword("phone-secret");
		return UCClient.getInstance(TestApps.UC_URL).clientAuthForSSO(auth).getTicket();
	}

	private static String bridge(String app, String ticket, String redirectUrl) {
		// clientNo and clientKey match the phone-app client the user center starts with, and
		// redirectUrl must already be URL-encoded.
		return app + "/bridge?ticket=" + ticket + "&clientNo=phone-app&clientKey=phone-secret"
				+ (redirectUrl == null ? "" : "&redirectUrl=" + redirectUrl);
	}
}
