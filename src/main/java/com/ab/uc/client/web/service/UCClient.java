/*
 * Wraps the user-center REST endpoints for refreshing a client ticket, SSO client authentication,
 * user lookup and logout as a single shared client. Each call turns its DTO into JSON with Gson,
 * sends it through the inherited HTTP methods and maps the reply back to a DTO. HTTP error
 * statuses go through exceptionHandler, which always raises a UCException, and I/O failures become
 * a ConnectionException.
 */
package com.ab.uc.client.web.service;

import com.ab.uc.client.web.dto.ClientAuthDto;
import com.ab.uc.client.web.dto.ClientTicket;
import com.ab.uc.client.web.dto.RefreshClientTicketDto;
import com.ab.uc.client.web.dto.UserBaseInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class UCClient extends BasicClient {
	/**
	 * Shared instance created on the first getInstance call and never replaced afterwards.
	 */
	private static UCClient ucClient = null;

	private UCClient(String serverUrl) {
		super(serverUrl);
	}

	public static UCClient getInstance(String serverUrl) {
		if (ucClient == null) {
			if (serverUrl.endsWith("/")) {
				serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
			}
			ucClient = new UCClient(serverUrl);
		}
		return ucClient;
	}

	public ClientTicket refreshClientTicket(RefreshClientTicketDto refreshClientTicketDto) throws UCException,
			ConnectionException {
		GsonBuilder gsonBuilder = new GsonBuilder();
		// A fresh Gson is built on each call with both Date adapters registered; clientAuthForSSO
		// repeats the same setup.
		gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer()).setDateFormat(DateFormat.LONG);
		gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer()).setDateFormat(DateFormat.LONG);
		Gson gson = gsonBuilder.create();
		try {
			HttpResponse response = post("/v2/refresh_client_ticket", gson.toJson(refreshClientTicketDto));
			return gson.fromJson(response.getBody(), ClientTicket.class);
		} catch (ClientException e) {
			exceptionHandler(gson, e);
			// exceptionHandler always throws, so this return is never reached and only satisfies
			// the compiler.
			return null;
		} catch (IOException e) {
			throw new ConnectionException("Failed to connect user center:" + e.getMessage(), e);
		}
	}
	public ClientTicket clientAuthForSSO(ClientAuthDto clientAuthDto) throws UCException,
    ConnectionException {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer()).setDateFormat(DateFormat.LONG);
		gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer()).setDateFormat(DateFormat.LONG);
		Gson gson = gsonBuilder.create();
		try {
			HttpResponse response = post("/v2/client_auth_sso", gson.toJson(clientAuthDto));
			return gson.fromJson(response.getBody(), ClientTicket.class);
		} catch (ClientException e) {
			exceptionHandler(gson, e);
			return null;
		} catch (IOException e) {
			throw new ConnectionException("Failed to connect user center:" + e.getMessage(), e);
		}
    }
	public UserBaseInfo getUserInfo(String clientTicket) throws UCException, ConnectionException {
		Gson gson = new Gson();
		try {

			// The ticket is appended to the path as given, without URL encoding.
			HttpResponse response = get("/v2/getUserBaseInfo/" + clientTicket);
			return gson.fromJson(response.getBody(), UserBaseInfo.class);
		} catch (ClientException e) {
			exceptionHandler(gson, e);
			return null;
		} catch (IOException e) {
			throw new ConnectionException("Failed to connect user center:" + e.getMessage(), e);
		}
	}

	/**
	 * Only success or failure matters here; the response body is discarded.
	 */
	public void logout(String clientTicket) throws UCException, ConnectionException {
		Gson gson = new Gson();
		try {
			get("/v2/logout/" + clientTicket);
		} catch (ClientException e) {
			exceptionHandler(gson, e);
		} catch (IOException e) {
			throw new ConnectionException("Failed to connect user center:" + e.getMessage(), e);
		}
	}

	// Always throws: maps an HTTP error response to a UCException
	private void exceptionHandler(Gson gson, ClientException e) throws UCException {
		// 404 and 401 are mapped by status alone and their bodies are not read. Other statuses
		// with a non-empty body are parsed as ErrorResponse JSON for code and description. An
		// empty, null or non-JSON body falls back to the exception's message.
		if (e.getResponseStatus() == 404) {
			throw new UCException("system error", e);
		} else if (e.getResponseStatus() == 401) {
			throw new UCException(String.valueOf(e.getResponseStatus()), "Auth failed");
		} else if (e.getBody() != null && !e.getBody().equals("")) {
			String body = e.getBody();
			ErrorResponse response;
			try {
				response = gson.fromJson(body, ErrorResponse.class);
			} catch (JsonSyntaxException jsonException) {
				// The ClientException stays attached as the cause, so its status and body remain
				// reachable from the UCException.
				throw new UCException(e.getMessage(), e);
			}
			throw new UCException(response.getCode(), response.getDescription());
		} else {
			throw new UCException(e.getMessage(), e);
		}
	}
}
