package com.ab.uc.client.web.filter;

import com.ab.uc.client.web.dto.ClientTicket;
import com.ab.uc.client.web.dto.UserBaseInfo;
import com.ab.uc.client.web.filter.exception.LoginCallbackException;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * @ClassName: SSOHandler
 * @Description: The actual business class that needs to be implemented by the developer
 */
public interface SSOHandler {
	
	/**
	 * @Title: needCheck
	 * @Description: Customize your business logic to determine whether the Request or Response needs to verify its login status
	 * @return return true need to check token , otherwise false
	 */
	boolean needCheck(ServletRequest req, ServletResponse response);
	
	/**
	 * @Title: onTokenCheckFailed
	 * @Description: Execute the code when the client has no token or the token fails verification and is not in the same session.
	 */
	void onTokenCheckFailed(ServletRequest req, ServletResponse resp, FilterChain chain,
			Constants.TOKEN_CHECK_FAILED_CODE result);
	/**
	 * @Title: onLoginSuccess
	 * @Description: execute the code after successful login , customize your business logic and pass values to your program.
	 * @throws LoginCallbackException 
	 */
	void onLoginSuccess(ServletRequest req, ServletResponse resp, ClientTicket ct,UserBaseInfo user) throws LoginCallbackException;
	
	/**
	 * @Title: getSession
	 * @return return you session object if you want to store clientTicket to your own session , otherwise return null
	 */
	ClientSession getSession(ServletRequest req);

	/**
	* @Title: validateClientSession
	* @Description: Customize your session to ensure that it is in the same session
	*/
	void validateClientSession(ServletRequest req, ServletResponse resp, FilterChain chain);

}
