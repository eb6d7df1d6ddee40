package com.ab.uc.client.web.service;

/**
 * @ClassName: UCException
 * @Description: The user center refused a call
 */
public class UCException extends Exception {
	private static final long serialVersionUID = 1L;

	public UCException(String message, Throwable cause) {
		super(message, cause);
	}

	public UCException(String code, String description) {
		super(code + ": " + description);
	}
}
