/*
 * Guards requests that need a login by checking the client ticket named in a cookie. For each
 * request, the handler's needCheck decides whether to check at all. If it does, the ticket is
 * looked up in the session under the cookie value and rejected when absent or expired. A ticket
 * close to expiry is refreshed through UCClient. A checked request is finished by a handler
 * callback, either onTokenCheckFailed or validateClientSession, which receives the chain and
 * decides whether the request goes on.
 */
package com.ab.uc.client.web.filter;

import com.ab.uc.client.web.dto.ClientTicket;
import com.ab.uc.client.web.dto.RefreshClientTicketDto;
import com.ab.uc.client.web.service.ConnectionException;
import com.ab.uc.client.web.service.UCClient;
import com.ab.uc.client.web.service.UCException;

import java.io.IOException;
import java.util.Date;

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
 * @ClassName: SSOFilter
 * @Description: Requests that do not have login state will be interpreted to the login interface
 */
public class SSOFilter implements Filter {
	
	private static final Logger log = Logger.getLogger(SSOFilter.class);
	
	/**
	 * 5*60*1000 = 300000 ms, or five minutes: a ticket with less time than this left is refreshed.
	 */
	private static final int CLIENT_TICKET_REFRESH_INTERVAL = 5*60*1000;//运行时默认5分钟刷新下sessionTicket
	
	private String SSOServerUrl;
	private String clientNo;
	private String clientKey;
	private SSOHandler ssoHandler;

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		
		HttpServletRequest request = (HttpServletRequest) req;
		String clientTicket = getClientTicket(request);
		
		// LoginSuccessFilter runs before this filter and ends the request when the auth code
		// exchange succeeds. A request still carrying an auth code is checked like any other.
		if(ssoHandler.needCheck(req,res)) {
			ClientTicket ct = null;
			// A null getSession means the ticket lives in the container HttpSession; otherwise it
			// lives in the handler's ClientSession. This matches where LoginSuccessFilter stored
			// it.
			if(clientTicket!=null && ssoHandler.getSession(req)==null) {
				ct = (ClientTicket) request.getSession().getAttribute(clientTicket);
			} else if(clientTicket!=null) {
				ct = (ClientTicket) ssoHandler.getSession(req).getAttribute(request,clientTicket);
			}
			// A cookie whose ticket is missing from the session is treated like no cookie at all:
			// both cases clear the cookie and report NO_TOKEN.
			if(clientTicket==null || ct==null) {
				clearClientTicket((HttpServletResponse)res);
				ssoHandler.onTokenCheckFailed(req,res,chain,Constants.TOKEN_CHECK_FAILED_CODE.NO_TOKEN);
				return;
			} else {
				Date expireTime = ct.getExpireTime();
				Date now = new Date();
				
				if(now.getTime() > expireTime.getTime()) {
					//already invalid
					clearClientTicket((HttpServletResponse)res);
					ssoHandler.onTokenCheckFailed(req,res,chain,Constants.TOKEN_CHECK_FAILED_CODE.INVALIDATED);
					return;
				}
				
				// Example: with the ticket expiring 4 minutes from now, now + 5 minutes passes the
				// expiry time and a refresh runs. With 10 minutes left, nothing happens.
				if(now.getTime() + CLIENT_TICKET_REFRESH_INTERVAL > expireTime.getTime()) {// will invalidate
					//reconnect to the sso server to refresh ticket
					RefreshClientTicketDto dto = new RefreshClientTicketDto();
					dto.setClientNo(clientNo);
					dto.setClientKey(clientKey);
					dto.setTicket(ct.getTicket());
					try {
						ct = UCClient.getInstance(SSOServerUrl).refreshClientTicket(dto);
						// A null result from the refresh is reported as INVALIDATED, and the
						// cookie is cleared.
						if(ct==null) {
							clearClientTicket((HttpServletResponse)res);
							ssoHandler.onTokenCheckFailed(req,res,chain,Constants.TOKEN_CHECK_FAILED_CODE.INVALIDATED);
							return;
						}
						//get session
						if(ssoHandler.getSession(req)==null) {
							// The refreshed ticket replaces the old entry under the original
							// cookie value, so later requests with the same cookie find it. The
							// cookie itself is not rewritten.
							request.getSession().setAttribute(clientTicket, ct);
						} else {
							ssoHandler.getSession(req).setAttribute(request,clientTicket, ct);
						}
					} catch (UCException e) {
						// A server error and an unreachable server both report UNCONNECTED. Unlike
						// the other failures, the cookie is kept.
						log.error("can't refresh the client ticket", e);
						ssoHandler.onTokenCheckFailed(req,res,chain,Constants.TOKEN_CHECK_FAILED_CODE.UNCONNECTED);
						return;
					} catch (ConnectionException e) {
						log.error("can't refresh the client ticket", e);
						ssoHandler.onTokenCheckFailed(req,res,chain,Constants.TOKEN_CHECK_FAILED_CODE.UNCONNECTED);
						return;
					}
				}
			}

			// A valid ticket does not continue the chain here; the request goes further only if
			// validateClientSession passes it on.
			ssoHandler.validateClientSession(req, res, chain);
			return ;
		} else {
			// Requests the handler does not ask to check pass straight through.
			chain.doFilter(req, res);
		}
		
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
		SSOServerUrl = config.getServletContext().getInitParameter(Constants.SSO_SERVER_URL);
		clientKey = config.getServletContext().getInitParameter(Constants.CLIENT_KEY);
	}

	public void destroy() {
		
	}
	
	/**
	 * get Client ticket
	 * @param request
	 */
	private String getClientTicket(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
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
		// A null value with max-age 0 and path "/" replaces the cookie that LoginSuccessFilter
		// set, so the browser deletes it.
		Cookie cookie = new Cookie(Constants.CLIENT_TICKET_COOKIE_KEY, null);
		cookie.setPath("/");
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}
}
