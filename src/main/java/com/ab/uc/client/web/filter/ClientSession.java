package com.ab.uc.client.web.filter;

import javax.servlet.http.HttpServletRequest;

/**
 * @ClassName: ClientSession
 * @Description: The session to be processed by the ClientTicket
 */
public interface ClientSession {
	/**
	 * @Title: setAttribute
	 */
	public void setAttribute(HttpServletRequest request, String key, Object value);
	
	/**
	 * @Title: getAttribute
	 */
	public Object getAttribute(HttpServletRequest request, String key);
	
	/**
	 * @Title: getId
	 */
	public String getId(HttpServletRequest request);
	
	/**
	 * @Title: invalidate
	 */
	public void invalidate(HttpServletRequest request);
}
