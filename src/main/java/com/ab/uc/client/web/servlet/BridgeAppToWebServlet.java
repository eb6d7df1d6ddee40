/*
 * Completes a login handed over from an app by exchanging the incoming ticket for a fresh client
 * ticket, loading the user and setting up the web session before redirecting. init builds the
 * configured SSOHandler once and reads the server URL. doGet then runs the refresh, the user
 * lookup, the handler callback, the cookie, session storage and the redirect in that order.
 * Redirect targets are limited to relative paths or http and https URLs on the request's own host.
 */
package com.ab.uc.client.web.servlet;

import com.ab.uc.client.web.dto.ClientTicket;
import com.ab.uc.client.web.dto.RefreshClientTicketDto;
import com.ab.uc.client.web.dto.UserBaseInfo;
import com.ab.uc.client.web.filter.Constants;
import com.ab.uc.client.web.filter.LoginSuccessFilter;
import com.ab.uc.client.web.filter.SSOHandler;
import com.ab.uc.client.web.filter.exception.LoginCallbackException;
import com.ab.uc.client.web.service.ConnectionException;
import com.ab.uc.client.web.service.UCClient;
import com.ab.uc.client.web.service.UCException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class BridgeAppToWebServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Logs under the LoginSuccessFilter category, so output from this servlet appears there.
	 */
	private static final Logger log = Logger.getLogger(LoginSuccessFilter.class);
	private String clientNo;
	private String clientKey;
	private String SSOServerUrl;
	private SSOHandler ssoHandler;

	public BridgeAppToWebServlet() {

	}

	public void init(ServletConfig config) throws ServletException {
		// A missing parameter, or a class that cannot be loaded or instantiated through its
		// no-argument constructor, fails init with a ServletException, so the servlet is not put
		// into service.
		String ssoHandlerClass = config.getServletContext().getInitParameter(Constants.SSO_HANDLER_KEY);
		if (ssoHandlerClass == null) {
			log.error("sso handler class is null");
			throw new ServletException("The '" + Constants.SSO_HANDLER_KEY + "' parameter must be specified in web.xml");
		} else {
			try {
				ssoHandler = (SSOHandler) Class.forName(ssoHandlerClass).newInstance();
			} catch (InstantiationException e) {
				log.error("Can not init the ssohandler for class:" + ssoHandlerClass, e);
				throw new ServletException("Can not init the ssohandler for class:" + ssoHandlerClass, e);
			} catch (IllegalAccessException e) {
				log.error("Can not init the ssohandler for class:" + ssoHandlerClass, e);
				throw new ServletException("Can not init the ssohandler for class:" + ssoHandlerClass, e);
			} catch (ClassNotFoundException e) {
				log.error("Can not init the ssohandler for class:" + ssoHandlerClass, e);
				throw new ServletException("Can not init the ssohandler for class:" + ssoHandlerClass, e);
			}
		}

		clientNo = config.getServletContext().getInitParameter(Constants.CLIENT_NO);
		clientKey = config.getServletContext().getInitParameter(Constants.CLIENT_KEY);
		SSOServerUrl = config.getServletContext().getInitParameter(Constants.SSO_SERVER_URL);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// These clientKey and clientNo locals shadow the fields read in init, so the refresh uses
		// the values sent in the request.
		String clientTicket = request.getParameter("ticket");
		String clientKey = request.getParameter("clientKey");
		String clientNo = request.getParameter("clientNo");
		String redirectUrl = request.getParameter("redirectUrl");
		// Without a ticket parameter nothing is written to the response.
		if (clientTicket != null) {
			try {
				RefreshClientTicketDto refreshClientTicketDto = new RefreshClientTicketDto();
				refreshClientTicketDto.setClientKey(clientKey);
				refreshClientTicketDto.setClientNo(clientNo);
				refreshClientTicketDto.setTicket(clientTicket);
				ClientTicket ct = UCClient.getInstance(SSOServerUrl).refreshClientTicket(refreshClientTicketDto);
				UserBaseInfo user = UCClient.getInstance(SSOServerUrl).getUserInfo(ct.getTicket());
				// The handler runs before the cookie and session are set, so a
				// LoginCallbackException leaves neither in place and sends no redirect.
				ssoHandler.onLoginSuccess(request, response, ct, user);
				Cookie ctCookie = new Cookie(Constants.CLIENT_TICKET_COOKIE_KEY, ct.getTicket());
				// Path / makes the cookie visible to every path on the host, not only this
				// context.
				ctCookie.setPath("/");
				response.addCookie(ctCookie);
				// The ticket object is stored under its own ticket string as the session key, in the
				// handler's own session where it has one.
				if (ssoHandler.getSession(request) == null) {
					request.getSession().setAttribute(ct.getTicket(), ct);
				} else {
					ssoHandler.getSession(request).setAttribute(request, ct.getTicket(), ct);
				}

				// Without a redirectUrl the user goes to the context root.
				redirectUrl = redirectUrl == null ? request.getContextPath() + "/" : URLDecoder.decode(redirectUrl, "UTF-8");
				if (isLocalRedirect(request, redirectUrl)) {
					response.sendRedirect(redirectUrl);
				} else {
					log.error("redirect target rejected: " + redirectUrl);
					response.sendRedirect(request.getContextPath() + "/");
				}
			} catch (UCException e) {
				// On UCException or ConnectionException the error is only logged, and no redirect
				// or body is sent.
				log.error("Authcode auth failed", e);
			} catch (ConnectionException e) {
				log.error("uc is not reachable", e);
			} catch (LoginCallbackException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Relative targets pass only with no authority, so /app/home passes while //other.host/x
	 * fails. Absolute targets need an http or https scheme and a host equal, ignoring case, to the
	 * request's server name. The port is not compared, and javascript:x fails on its scheme. An
	 * unparsable target returns false.
	 */
	private static boolean isLocalRedirect(HttpServletRequest request, String url) {
		try {
			URI uri = new URI(url);
			if (uri.getScheme() == null) {
				return uri.getRawAuthority() == null && !url.startsWith("//");
			}
			String scheme = uri.getScheme().toLowerCase();
			return ("http".equals(scheme) || "https".equals(scheme)) && uri.getHost() != null
					&& uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}
}
