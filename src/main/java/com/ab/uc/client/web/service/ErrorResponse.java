package com.ab.uc.client.web.service;

/**
 * @ClassName: ErrorResponse
 * @Description: The error body the user center answers with
 */
public class ErrorResponse {

	private String code;
	private String description;

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
