package com.ab.uc.client.web;

import com.ab.uc.client.web.dto.ClientTicket;
import com.ab.uc.client.web.dto.UserBaseInfo;
import com.ab.uc.client.web.filter.ClientSession;
import com.ab.uc.client.web.filter.Constants;
import com.ab.uc.client.web.filter.SSOHandler;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @ClassName: CheckingHandler
 * @Description: A library user's SSOHandler that checks every request but the bridge: a failed check answers 401
 * with the reason in the X-Token-Check header, a passed one goes on down the chain
 */
public class CheckingHandler implements SSOHandler {

	public boolean needCheck(ServletRequest req, ServletResponse response) {
		// the bridge is where a phone app's user logs in, so it is let through unchecked
		return !"/bridge".equals(((HttpServletRequest) req).getServletPath());
	}

	public void onTokenCheckFailed(ServletRequest req, ServletResponse resp, FilterChain chain,
			Constants.TOKEN_CHECK_FAILED_CODE result) {
		((HttpServletResponse) resp).setHeader("X-Token-Check", result.name());
		((HttpServletResponse) resp).setStatus(401);
	}

	public void onLoginSuccess(ServletRequest req, ServletResponse resp, ClientTicket ct, UserBaseInfo user) {
	}

	public ClientSession getSession(ServletRequest req) {
		return null;
	}

	public void validateClientSession(ServletRequest req, ServletResponse resp, FilterChain chain) {
		try {
			chain.doFilter(req, resp);
		} catch (IOException | ServletException e) {
			throw new IllegalStateException(e);
		}
	}
}
