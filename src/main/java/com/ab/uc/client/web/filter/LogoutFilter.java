/*
 * Ends an SSO login for each request that reaches this filter. doFilter reads the client ticket
 * from its cookie, asks the SSO server through UCClient to log it out, and then expires the
 * cookie. init reads the server URL and handler class from context parameters. Even when the
 * logout call fails, the request continues down the chain, so this filter only clears state and
 * never ends the request itself.
 */
package com.ab.uc.client.web.filter;

import com.ab.uc.client.web.service.ConnectionException;
import com.ab.uc.client.web.service.UCClient;
import com.ab.uc.client.web.service.UCException;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class LogoutFilter implements Filter{

	private static final Logger log = Logger.getLogger(LogoutFilter.class);

	private String clientNo;
	private String clientKey;
	private String SSOServerUrl;
	private SSOHandler ssoHandler;

	public void destroy() {

	}

	/**
	 * log out the client ticket at the sso server and clear its cookie
	 */
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		try {
			// clear login state
			String clientTicket = getClientTicket((HttpServletRequest) req);
			// Without a ticket cookie there is nothing to log out, and neither the server nor the
			// cookie is touched.
			if(clientTicket!=null) {
				UCClient.getInstance(SSOServerUrl).logout(clientTicket);
				// The cookie is expired only after the server call returns; if logout throws, the
				// cookie stays in place.
				clearClientTicket((HttpServletResponse) res);
			}
		} catch (UCException | ConnectionException e) {
			// UCException and ConnectionException are only printed; the request still continues
			// below.
			e.printStackTrace();
		}
		// go on...
		chain.doFilter(req, res);
	}

	public void init(FilterConfig config) throws ServletException {
		String ssoHandlerClass = config.getServletContext().getInitParameter(Constants.SSO_HANDLER_KEY);
		if(ssoHandlerClass == null) {
			log.error("sso handler class is null");
			throw new ServletException("The '"+(Constants.SSO_HANDLER_KEY)+"' parameter must be specified in web.xml");
		} else {
			try {
				ssoHandler = (SSOHandler) Class.forName(ssoHandlerClass).newInstance();
			} catch (InstantiationException e) {
				log.error("Can not init the ssohandler for class:"+ssoHandlerClass,e);
			} catch (IllegalAccessException e) {
				log.error("Can not init the ssohandler for class:"+ssoHandlerClass,e);
			} catch (ClassNotFoundException e) {
				log.error("Can not init the ssohandler for class:"+ssoHandlerClass,e);
			}
		}
		clientNo = config.getServletContext().getInitParameter(Constants.CLIENT_NO);
		clientKey = config.getServletContext().getInitParameter(Constants.CLIENT_KEY);
		SSOServerUrl = config.getServletContext().getInitParameter(Constants.SSO_SERVER_URL);
	}
	
	/**
	 * get Client ticket
	 * @param request
	 */
	private String getClientTicket(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			// The first cookie carrying the ticket name wins. getCookies gives null when the
			// request has no cookies, hence the check above.
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(Constants.CLIENT_TICKET_COOKIE_KEY)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}
	
	/**
	 * clear clientTicket write in cookie
	 * @param response
	 */
	private void clearClientTicket(HttpServletResponse response) {
		Cookie cookie = new Cookie(Constants.CLIENT_TICKET_COOKIE_KEY, null);
		// The path of the login cookie, which this one must match to replace it.
		cookie.setPath("/");
		// A max-age of 0 tells the browser to delete the cookie at once.
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}
}
