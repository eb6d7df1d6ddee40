package com.ab.uc.client.web;

import com.ab.uc.client.web.filter.ClientSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * @ClassName: OwnSessionHandler
 * @Description: A CheckingHandler that keeps client tickets in its own session, one store for all
 * requests, which the tests can read and fill
 */
public class OwnSessionHandler extends CheckingHandler {

	public static final Map<String, Object> STORE = new ConcurrentHashMap<String, Object>();

	private static final ClientSession SESSION = new ClientSession() {
		public void setAttribute(HttpServletRequest request, String key, Object value) {
			STORE.put(key, value);
		}

		public Object getAttribute(HttpServletRequest request, String key) {
			return STORE.get(key);
		}

		public String getId(HttpServletRequest request) {
			return "own";
		}

		public void invalidate(HttpServletRequest request) {
			STORE.clear();
		}
	};

	public ClientSession getSession(ServletRequest req) {
		return SESSION;
	}
}
