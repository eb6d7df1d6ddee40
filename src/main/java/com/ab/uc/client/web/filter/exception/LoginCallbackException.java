package com.ab.uc.client.web.filter.exception;

/**
 * @ClassName: LoginCallbackException
 * @Description: Thrown by an SSOHandler from onLoginSuccess to refuse a login
 */
public class LoginCallbackException extends Exception {
	private static final long serialVersionUID = 1L;
}
