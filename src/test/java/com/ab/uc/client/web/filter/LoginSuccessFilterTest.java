/*
 * Drives the login callback of the web app started with SSOHandlerImpl over real HTTP. The user
 * center signs a user in and sends the browser back with a one-time a_code, and the tests check
 * the redirect, the cookies and the ticket the app keeps. One app is started before all the tests
 * and shared by them.
 */
package com.ab.uc.client.web.filter;

import static com.ab.uc.client.web.TestApps.app;
import static com.ab.uc.client.web.TestApps.authCode;
import static com.ab.uc.client.web.TestApps.NO_COOKIES;
import static com.ab.uc.client.web.TestApps.cookies;
import static com.ab.uc.client.web.TestApps.get;
import static com.ab.uc.client.web.TestApps.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ab.app.customization.impl.SSOHandlerImpl;
import com.ab.uc.client.web.TestApps;
import com.ab.uc.client.web.service.UCClient;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * @ClassName: LoginSuccessFilterTest
 */
public class LoginSuccessFilterTest {

	private static String app;

	@BeforeClass
	public static void start() throws Exception {
		// TestApps.app starts the server on first use and hands back the same base URL after that,
		// so other test classes asking for this handler share it.
		app = app(SSOHandlerImpl.class.getName());
	}

	@Test
	public void authCodeBecomesTicketCookieSessionAndRedirect() throws Exception {
		// The target already has a query, so signIn returns it with &a_code=... appended;
		// following that URL hits the callback.
		HttpURLConnection callback = get(signIn("alice", app + "/index.html?x=1"), NO_COOKIES);
		assertEquals(302, callback.getResponseCode());
		// The a_code is stripped and x=1 kept, so index.html?x=1&a_code=abc redirects to
		// index.html?x=1.
		assertEquals(app + "/index.html?x=1", callback.getHeaderField("Location"));
		Map<String, String> cookies = cookies(callback);
		assertTrue(cookies.containsKey("JSESSIONID"));
		// The __ct__ cookie holds the client ticket, and the user center names alice as its owner.
		assertEquals("alice", UCClient.getInstance(TestApps.UC_URL).getUserInfo(cookies.get("__ct__")).getUserName());
	}

	@Test
	public void authCodeBeforeOtherParametersIsStrippedWithItsSeparator() throws Exception {
		// Here a_code comes first, so it and the & after it are both removed, leaving ?x=1 rather
		// than ?&x=1.
		HttpURLConnection callback = get(app + "/index.html?a_code=" + authCode("alice") + "&x=1", NO_COOKIES);
		assertEquals(app + "/index.html?x=1", callback.getHeaderField("Location"));
	}

	@Test
	public void withoutAUsableCodeThePageIsServedUnauthenticated() throws Exception {
		// The three cases are no code and two codes the user center never issued; each page is
		// served with 200 and no __ct__ cookie.
		for (String query : new String[] { "", "?a_code=-1", "?a_code=refused" }) {
			HttpURLConnection page = get(app + "/index.html" + query, NO_COOKIES);
			assertEquals(query, 200, page.getResponseCode());
			assertFalse(query, cookies(page).containsKey("__ct__"));
		}
	}

	@Test
	public void originalRedirectIsFollowedOnlyOnThisHost() throws Exception {
		// An original_redirect_url that points back at this app replaces the callback target.
		String local = "/index.html?original_redirect_url=" + URLEncoder.encode(app + "/page.html", "UTF-8");
		assertEquals(app + "/page.html", get(signIn("alice", app + local), NO_COOKIES).getHeaderField("Location"));

		// A foreign host is ignored, and the browser goes to the callback URL itself with the
		// a_code removed.
		String foreign = "/index.html?original_redirect_url=" + URLEncoder.encode("http://elsewhere.example/", "UTF-8");
		assertEquals(app + foreign, get(signIn("alice", app + foreign), NO_COOKIES).getHeaderField("Location"));
	}
}
