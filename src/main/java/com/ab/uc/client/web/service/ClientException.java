package com.ab.uc.client.web.service;

/**
 * @ClassName: ClientException
 * @Description: A response whose status is not 200, with its status and body
 */
public class ClientException extends Exception {
	private static final long serialVersionUID = 1L;

	private int responseStatus;
	private String body;

	public ClientException(int status, String body) {
		super("HTTP status " + status);
		this.responseStatus = status;
		this.body = body;
	}

	public int getResponseStatus() {
		return responseStatus;
	}

	public String getBody() {
		return body;
	}
}
