/*
 * Calls UCClient directly against the user center TestApps starts, as client web-client with key
 * web-secret. A ticket is issued from an auth code, then read, refreshed and logged out. Error
 * answers and an unreachable server are checked for their exception types and messages.
 */
package com.ab.uc.client.web.service;

import static com.ab.uc.client.web.TestApps.authCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ab.uc.client.web.TestApps;
import com.ab.uc.client.web.dto.ClientAuthDto;
import com.ab.uc.client.web.dto.ClientTicket;
import com.ab.uc.client.web.dto.RefreshClientTicketDto;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Test;

/**
 * @ClassName: UCClientTest
 */
public class UCClientTest {

	/**
	 * This is getInstance with the same URL the web apps use.
	 */
	private final UCClient uc = UCClient.getInstance(TestApps.UC_URL);

	@Test
	public void publicCallsFollowATicketThroughItsLife() throws Exception {
		// authCode signs henry in and takes the one-time code from the redirect; the user center
		// accepts each code only once.
		ClientTicket ct = uc.clientAuthForSSO(auth(authCode("henry"), "web-secret"));
		assertTrue(ct.getExpireTime().after(new Date()));
		assertEquals("henry", uc.getUserInfo(ct.getTicket()).getUserName());

		RefreshClientTicketDto refresh = new RefreshClientTicketDto();
		refresh.setClientNo("web-client");
		refresh.setClientKey("web-secret");
		refresh.setTicket(ct.getTicket());
		// A refresh keeps the ticket string and only moves its expiry.
		assertEquals(ct.getTicket(), uc.refreshClientTicket(refresh).getTicket());

		uc.logout(ct.getTicket());
		// After logout the user center no longer knows the ticket, so the message joins its
		// INVALID_TICKET code and description.
		assertRefused("INVALID_TICKET: unknown or expired ticket", ct.getTicket());
	}

	@Test
	public void errorAnswersBecomeUCExceptions() throws Exception {
		try {
			// A wrong key is answered with 401, and the message expected here is not the code and
			// description the user center sends with it.
			uc.clientAuthForSSO(auth(authCode("ivy"), "wrong"));
			fail();
		} catch (UCException e) {
			assertEquals("401: Auth failed", e.getMessage());
		}
		try {
			uc.clientAuthForSSO(auth("used-or-unknown", "web-secret"));
			fail();
		} catch (UCException e) {
			assertEquals("INVALID_AUTH_CODE: unknown or used auth code", e.getMessage());
		}
		// The slashes keep the path from matching the user-info call, so the user center answers
		// 404, and the message expected is "system error".
		assertRefused("system error", "not/a/ticket");
	}

	@Test(expected = ConnectionException.class)
	public void unreachableUserCenterIsAConnectionException() throws Exception {
		// Nothing listens on this port, so the call cannot connect.
		int port = TestApps.freePort();
		Field instance = UCClient.class.getDeclaredField("ucClient");
		instance.setAccessible(true);
		Object shared = instance.get(null);
		// Clears the static ucClient field for this call and restores it in finally, so the other
		// tests still see the earlier value.
		instance.set(null, null);
		try {
			UCClient.getInstance("http://localhost:" + port + "/").logout("any");
		} finally {
			instance.set(null, shared);
		}
	}

	private void assertRefused(String message, String ticket) throws Exception {
		try {
			uc.getUserInfo(ticket);
			fail();
		} catch (UCException e) {
			assertEquals(message, e.getMessage());
		}
	}

	private static ClientAuthDto auth(String authCode, String password) {
		ClientAuthDto auth = new ClientAuthDto();
		auth.setAuthCode(authCode);
		auth.setClientNo("web-client");
		auth.setPassword(password);
		return auth;
	}
}
