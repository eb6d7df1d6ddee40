/*
 * Signs erin in to the SSOHandlerImpl app and then requests /logout.html with her cookies. It
 * checks that the page is served, that the __ct__ cookie is cleared with path /, and that the user
 * center no longer accepts the ticket.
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
import static org.junit.Assert.fail;

import com.ab.app.customization.impl.SSOHandlerImpl;
import com.ab.uc.client.web.TestApps;
import com.ab.uc.client.web.service.UCClient;
import com.ab.uc.client.web.service.UCException;

import java.net.HttpURLConnection;
import java.util.Map;

import org.junit.Test;

/**
 * @ClassName: LogoutFilterTest
 */
public class LogoutFilterTest {

	@Test
	public void logoutForgetsTheTicketClearsTheCookieAndServesThePage() throws Exception {
		String app = app(SSOHandlerImpl.class.getName());
		// The cookies set by the callback, __ct__ and JSESSIONID, are the ones a browser would
		// send next.
		Map<String, String> cookies = cookies(get(signIn("erin", app + "/index.html"), NO_COOKIES));
		HttpURLConnection page = get(app + "/logout.html", cookies);
		assertEquals(200, page.getResponseCode());
		assertTrue(body(page).contains("logged out"));
		assertEquals("", cookies(page).get("__ct__"));
		// the login cookie's path, so that the clearing cookie replaces it on every path
		assertTrue(page.getHeaderField("Set-Cookie").startsWith("__ct__=; Path=/;"));
		try {
			// This is the ticket from before logout, so getUserInfo must throw UCException once
			// the user center has dropped it.
			UCClient.getInstance(TestApps.UC_URL).getUserInfo(cookies.get("__ct__"));
			fail("the user center still knows the ticket");
		} catch (UCException expected) {
		}
	}
}
