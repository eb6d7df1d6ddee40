package com.ab.app.customization.impl;

import com.ab.uc.client.web.dto.ClientTicket;
import com.ab.uc.client.web.dto.UserBaseInfo;
import com.ab.uc.client.web.filter.ClientSession;
import com.ab.uc.client.web.filter.Constants;
import com.ab.uc.client.web.filter.SSOHandler;
import com.ab.uc.client.web.filter.exception.LoginCallbackException;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * @ClassName: SSOHandlerImpl
 */
public class SSOHandlerImpl implements SSOHandler {
	
	/**
	 * @Title: needCheck
	 * @Description: Customize your business logic to determine whether the Request or Response needs to verify its login status
	 * @return return true need to check token , otherwise false
	 */
	public boolean needCheck(ServletRequest req, ServletResponse resp) {
		// Returning false makes SSOFilter pass every request straight down the chain, so
		// onTokenCheckFailed and validateClientSession are never reached from there.
		return false;
	}
	
	/**
	 * @Title: onTokenCheckFailed
	 * @Description: Execute the code when the client has no token or the token fails verification and is not in the same session.
	 */
	public void onTokenCheckFailed(ServletRequest req, ServletResponse resp, FilterChain chain,
			Constants.TOKEN_CHECK_FAILED_CODE result) {
	}
	
	/**
	 * @Title: onLoginSuccess
	 * @Description: execute the code after successful login , customize your business logic and pass values to your program.
	 * @throws LoginCallbackException 
	 */
	public void onLoginSuccess(ServletRequest req, ServletResponse resp, ClientTicket ct,UserBaseInfo user) throws LoginCallbackException {
	}
	
	/**
	 * @Title: getSession
	 * @return return you session object if you want to store clientTicket to your own session , otherwise return null
	 */
	public ClientSession getSession(ServletRequest req) {
		// Returning null makes the filters keep the ClientTicket in the container's HttpSession,
		// keyed by the ticket string.
		return null;
	}

	/**
	* @Title: validateClientSession
	* @Description: Customize your session to ensure that it is in the same session
	*/
	public void validateClientSession(ServletRequest req, ServletResponse resp, FilterChain chain) {
	}

}
