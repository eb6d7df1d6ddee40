/*
 * Sends JSON HTTP requests to one fixed server and returns the body of a 200 response. The public
 * get, post, put and delete overloads all pass into one private execute method. execute appends
 * the given path to the base URL, sends the request and reads the reply as UTF-8 text. Any status
 * other than 200, including other 2xx codes, comes back as a ClientException carrying the status
 * and error body, while network failures surface as IOException.
 */
package com.ab.uc.client.web.service;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class BasicClient {
	private static String CHARSET = "UTF-8";
	/**
	 * Base URL given at construction; execute concatenates request paths onto it directly, so the
	 * two must join without a doubled or missing slash.
	 */
	private String serverUrl;

	public BasicClient(String serverUrl) {
		this.serverUrl = serverUrl;
	}
	protected static final Logger log = Logger.getLogger(BasicClient.class);

	private HttpResponse execute(String url, Map<String, String> headers, String httpMethod, String body)
			throws ClientException, IOException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(serverUrl + url).openConnection();
			connection.setRequestMethod(httpMethod);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.addRequestProperty(header.getKey(), header.getValue());
				}
			}
			// Added after the caller's headers; addRequestProperty appends rather than replaces,
			// so a caller-supplied Content-Type is sent alongside this one.
			connection.addRequestProperty("Connection", "close");
			connection.addRequestProperty("Content-Type", "application/json");
			// Both limits are in milliseconds, so connecting and each read may wait up to one
			// minute.
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);

			// GET and DELETE pass a null body, so no output stream is opened for them.
			if (body != null) {
				if (log.isDebugEnabled()) {
					log.debug("request body:" + body);
				}
				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				out.write(body.getBytes(Charset.forName(CHARSET)));
				out.flush();
				out.close();
			}

			int responseCode = connection.getResponseCode();
			if (log.isDebugEnabled()) {
				log.debug("response code:" + responseCode);
			}
			// non-200 responses carry their payload on the error stream
			InputStream in = null;
			if (responseCode == 200) {
				in = connection.getInputStream();
			} else {
				in = connection.getErrorStream();
			}
			// A response without a body, such as 204, has no error stream.
			if (in == null) {
				throw new ClientException(responseCode, "");
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, CHARSET));
			String line = null;
			String content = "";
			// readLine strips line terminators, so a multi-line response is joined with no
			// separators; for example the lines a and b become ab.
			while ((line = reader.readLine()) != null) {
				content += line;
			}

			if (content != null) {
				if (log.isDebugEnabled()) {
					log.debug("response content:" + content);
				}
			}
			if (responseCode != 200) {
				throw new ClientException(responseCode, content);
			} else {
				HttpResponse response = new HttpResponse();
				response.setBody(content);
				response.setHeaders(connection.getHeaderFields());
				return response;
			}

		} finally {
			// Runs on success and on every thrown exception, so the connection is released
			// whatever the outcome.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Reads a classpath resource into one string with line breaks removed, using the platform
	 * default charset rather than UTF-8. A missing resource yields a null stream, and building the
	 * reader then fails with a NullPointerException.
	 */
	public String getRequestBodyFromFile(String fileName) throws IOException {
		InputStream in = this.getClass().getClassLoader().getResourceAsStream(fileName);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line = null;
		String content = "";
		while ((line = reader.readLine()) != null) {
			content += line;
		}
		reader.close();
		return content;
	}

	/**
	 * The shorter overloads pass null headers, so only the fixed Connection and Content-Type
	 * headers are sent.
	 */
	public HttpResponse post(String url, String body) throws ClientException, IOException {
		return post(url, null, body);
	}

	public HttpResponse put(String url, String body) throws ClientException, IOException {
		return put(url, null, body);
	}

	public HttpResponse delete(String url) throws ClientException, IOException {
		return delete(url, null);
	}

	public HttpResponse get(String url) throws ClientException, IOException {
		return get(url, null);
	}

	public HttpResponse post(String url, Map<String, String> headers, String body) throws ClientException, IOException {
		return execute(url, headers, "POST", body);
	}

	public HttpResponse put(String url, Map<String, String> headers, String body) throws ClientException, IOException {
		return execute(url, headers, "PUT", body);
	}

	public HttpResponse delete(String url, Map<String, String> headers) throws ClientException, IOException {
		return execute(url, headers, "DELETE", null);
	}

	public HttpResponse get(String url, Map<String, String> headers) throws ClientException, IOException {
		return execute(url, headers, "GET", null);
	}

}
