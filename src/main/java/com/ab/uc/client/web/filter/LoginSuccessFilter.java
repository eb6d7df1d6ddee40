/*
 * Trades an SSO auth code from the request for a client ticket and completes the login. init loads
 * the handler class and client settings from context parameters. doFilter exchanges the code for a
 * ticket and user info through UCClient, lets the handler react, then sets the ticket cookie,
 * stores the ticket in a session and redirects. The ticket is stored under its own ticket string,
 * the same key SSOFilter later reads back with the cookie value. Requests without a usable code,
 * or whose exchange fails with one of the caught errors, pass down the chain unchanged.
 */
package com.ab.uc.client.web.filter;

import com.ab.uc.client.web.dto.ClientAuthDto;
import com.ab.uc.client.web.dto.ClientTicket;
import com.ab.uc.client.web.dto.UserBaseInfo;
import com.ab.uc.client.web.filter.exception.LoginCallbackException;
import com.ab.uc.client.web.service.ConnectionException;
import com.ab.uc.client.web.service.UCClient;
import com.ab.uc.client.web.service.UCException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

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

/**
 * @ClassName: LoginSuccessFilter
 * @Description: The access login interface expires after successful login, switches to the original request after successful login, and stores user information
 */
public class LoginSuccessFilter implements Filter{

	private static final Logger log = Logger.getLogger(LoginSuccessFilter.class);
	
	/**
	 * Set by init from servlet-context init parameters; a missing parameter leaves the field null.
	 */
	private String clientNo;
	private String clientKey;
	private String SSOServerUrl;
	private SSOHandler ssoHandler;

	public void destroy() {
		
	}

	/**
	 * check the auth code, create the session
	 */
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		// Only a code that is present and is not the failure marker "-1" starts a login. A missing
		// or "-1" code goes straight to chain.doFilter.
		if(req.getParameter(Constants.AUTH_CODE_KEY) != null &&
				!req.getParameter(Constants.AUTH_CODE_KEY).equals(Constants.FAILED_AUTH_CODE)) {
			ClientAuthDto authDto = new ClientAuthDto();
			authDto.setAuthCode(req.getParameter(Constants.AUTH_CODE_KEY));
			authDto.setClientNo(clientNo);
			authDto.setPassword(clientKey);
			
			try {
				ClientTicket ct = UCClient.getInstance(SSOServerUrl).clientAuthForSSO(authDto);

				// get the user info
				UserBaseInfo user = UCClient.getInstance(SSOServerUrl).getUserInfo(ct.getTicket());
				// The handler runs before the cookie and session are written. A
				// LoginCallbackException thrown here therefore leaves no login state behind, and
				// the request falls through to the chain.
				ssoHandler.onLoginSuccess(req,res,ct,user);
				Cookie ctCookie = new Cookie(Constants.CLIENT_TICKET_COOKIE_KEY, ct.getTicket());
				// Path "/" makes the cookie visible on every path of the host. LogoutFilter and
				// SSOFilter clear it with the same path so that the browser replaces it.
				ctCookie.setPath("/");
				((HttpServletResponse)res).addCookie(ctCookie);
				HttpServletRequest request = (HttpServletRequest)req;
				// A null from getSession selects the container HttpSession; otherwise the
				// handler's own ClientSession holds the ticket. SSOFilter makes the same choice
				// when reading.
				if(ssoHandler.getSession(req)==null) {
					request.getSession().setAttribute(ct.getTicket(), ct);
				} else {
					ssoHandler.getSession(req).setAttribute(request,ct.getTicket(), ct);
				}
				String redirectUrl = req.getParameter(Constants.ORIGINAL_REDIRECT_URL);
				// Only a target pointing back into this application is followed; any other target
				// falls back to redirecting to the current URL.
				if(redirectUrl!=null && isLocalRedirect(redirectUrl, request)) {
					((HttpServletResponse)res).sendRedirect(redirectUrl);
				} else {
					String authCode = req.getParameter(Constants.AUTH_CODE_KEY);
					String queryString = request.getQueryString();
					String currentUrl = request.getRequestURL().toString();
					if(queryString!=null && !"".equals(queryString)) {
						currentUrl = currentUrl + "?" + queryString;
					}
					// Strips the auth code so the redirected request is not taken as a new login,
					// e.g. "/app?x=1&a_code=abc" and "/app?a_code=abc&x=1" become "/app?x=1".
					currentUrl = currentUrl.replace("?"+Constants.AUTH_CODE_KEY+"="+authCode+"&", "?")
					.replace("?"+Constants.AUTH_CODE_KEY+"="+authCode, "")
					.replace("&"+Constants.AUTH_CODE_KEY+"="+authCode, "");
					((HttpServletResponse)res).sendRedirect(currentUrl);
				}
				// The response is already a redirect, so the chain must not run for this request.
				return;
			} catch (UCException e) {
				// All three failures are logged and swallowed, and control reaches chain.doFilter
				// as if no code had been sent.
				log.error("Authcode auth failed", e);
			} catch (ConnectionException e) {
				log.error("uc is not reachable", e);
			} catch (LoginCallbackException e) {
				log.error("uc LoginCallbackException", e);
			}
		}
		chain.doFilter(req, res);
	}

	public void init(FilterConfig config) throws ServletException {
		// The class name is read from the servlet context, not from this filter's own parameters,
		// so all three filters share one setting.
		String ssoHandlerClass = config.getServletContext().getInitParameter(Constants.SSO_HANDLER_KEY);
		if(ssoHandlerClass == null) {
			log.error("sso handler class is null");
			throw new ServletException("The '"+(Constants.SSO_HANDLER_KEY)+"' parameter must be specified in web.xml");
		} else {
			try {
				// Reflection needs a public no-argument constructor. Any failure becomes a
				// ServletException, so the filter is not put into service.
				ssoHandler = (SSOHandler) Class.forName(ssoHandlerClass).newInstance();
			} catch (InstantiationException e) {
				log.error("Can not init the ssohandler for class:"+ssoHandlerClass,e);
				throw new ServletException("Can not init the ssohandler for class:"+ssoHandlerClass, e);
			} catch (IllegalAccessException e) {
				log.error("Can not init the ssohandler for class:"+ssoHandlerClass,e);
				throw new ServletException("Can not init the ssohandler for class:"+ssoHandlerClass, e);
			} catch (ClassNotFoundException e) {
				log.error("Can not init the ssohandler for class:"+ssoHandlerClass,e);
				throw new ServletException("Can not init the ssohandler for class:"+ssoHandlerClass, e);
			}
		}
		clientNo = config.getServletContext().getInitParameter(Constants.CLIENT_NO);
		clientKey = config.getServletContext().getInitParameter(Constants.CLIENT_KEY);
		SSOServerUrl = config.getServletContext().getInitParameter(Constants.SSO_SERVER_URL);
	}

	/**
	 * whether the url points to this application (relative path or same host)
	 */
	private boolean isLocalRedirect(String url, HttpServletRequest request) {
		// A relative URL counts as local only if it has no authority, so "/home" gives true but
		// "//host/x" gives false. An absolute URL must use http or https and carry the same host
		// as the current request, compared ignoring case; ports are not compared. A URL that fails
		// to parse gives false.
		try {
			URI target = new URI(url);
			if (!target.isAbsolute()) {
				return target.getRawAuthority() == null;
			}
			String scheme = target.getScheme();
			if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
				return false;
			}
			URI current = new URI(request.getRequestURL().toString());
			return target.getHost() != null && target.getHost().equalsIgnoreCase(current.getHost());
		} catch (URISyntaxException e) {
			return false;
		}
	}
}
