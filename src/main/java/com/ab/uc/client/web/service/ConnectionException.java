package com.ab.uc.client.web.service;

/**
 * @ClassName: ConnectionException
 * @Description: The user center could not be reached
 */
public class ConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
