package com.ab.uc.client.web.service;

import java.util.List;
import java.util.Map;

/**
 * @ClassName: HttpResponse
 * @Description: The body and headers of a successful response
 */
public class HttpResponse {

	private String body;
	private Map<String, List<String>> headers;

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
	}
}
