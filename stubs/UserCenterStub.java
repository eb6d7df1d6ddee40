/*
 * Stand-in for the user center, the SSO server that the web app reaches at SSO_SERVER_URL. The real
 * sign-in service can't be had here, so this plain stand-in lets the filters and the bridge run: it
 * keeps auth codes and tickets in memory and computes every answer from the requests.
 *
 * Start, without a build: java stubs/UserCenterStub.java [port] [ticketLifetimeSeconds] [clientNo:clientKey ...]
 * Defaults: port 8090, tickets live 7200 s, clients web-client:web-secret (web.xml) and phone-app:phone-secret.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserCenterStub {

	private static final Pattern USER_INFO = Pattern.compile("/v2/getUserBaseInfo/([^/]+)");
	private static final Pattern LOGOUT = Pattern.compile("/v2/logout/([^/]+)");

	private final long lifetimeMillis;
	private final Map<String, String> clients = new HashMap<>();
	private final Map<String, String> authCodes = new HashMap<>();
	private final Map<String, String> ticketUsers = new HashMap<>();
	private final Map<String, Long> ticketExpiry = new HashMap<>();

	private UserCenterStub(long lifetimeSeconds, List<String> clientPairs) {
		this.lifetimeMillis = lifetimeSeconds * 1000;
		for (String pair : clientPairs) {
			int colon = pair.indexOf(':');
			clients.put(pair.substring(0, colon), pair.substring(colon + 1));
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		long lifetime = args.length > 1 ? Long.parseLong(args[1]) : 7200;
		List<String> clientPairs = args.length > 2 ? Arrays.asList(args).subList(2, args.length)
				: Arrays.asList("web-client:web-secret", "phone-app:phone-secret");
		UserCenterStub stub = new UserCenterStub(lifetime, clientPairs);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", stub::handle);
		server.start();
		System.out.println("user center stand-in listening on http://localhost:" + port);
	}

	private void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		Matcher userInfo = USER_INFO.matcher(path);
		Matcher logout = LOGOUT.matcher(path);
		if ("GET".equals(method) && "/login".equals(path)) {
			login(ex);
		} else if ("POST".equals(method) && "/v2/client_auth_sso".equals(path)) {
			Map<String, String> body = readJson(ex);
			if (!validClient(body.get("clientNo"), body.get("password"))) {
				error(ex, 401, "AUTH_FAILED", "unknown client or wrong key");
			} else {
				String user = authCodes.remove(body.get("authCode"));
				if (user == null) {
					error(ex, 400, "INVALID_AUTH_CODE", "unknown or used auth code");
				} else {
					String ticket = UUID.randomUUID().toString().replace("-", "");
					ticketUsers.put(ticket, user);
					sendTicket(ex, ticket);
				}
			}
		} else if ("POST".equals(method) && "/v2/refresh_client_ticket".equals(path)) {
			Map<String, String> body = readJson(ex);
			if (!validClient(body.get("clientNo"), body.get("clientKey"))) {
				error(ex, 401, "AUTH_FAILED", "unknown client or wrong key");
			} else if (liveUser(body.get("ticket")) == null) {
				error(ex, 400, "INVALID_TICKET", "unknown or expired ticket");
			} else {
				sendTicket(ex, body.get("ticket"));
			}
		} else if ("GET".equals(method) && userInfo.matches()) {
			String user = liveUser(userInfo.group(1));
			if (user == null) {
				error(ex, 400, "INVALID_TICKET", "unknown or expired ticket");
			} else {
				send(ex, 200, "{\"userName\":\"" + escape(user) + "\"}");
			}
		} else if ("GET".equals(method) && logout.matches()) {
			ticketExpiry.remove(logout.group(1));
			if (ticketUsers.remove(logout.group(1)) == null) {
				error(ex, 400, "INVALID_TICKET", "unknown ticket");
			} else {
				send(ex, 200, "{}");
			}
		} else {
			error(ex, 404, "NOT_FOUND", "no such call: " + method + " " + path);
		}
	}

	/**
	 * The browser's sign-in: a one-time auth code for the user, sent back to the redirect URL.
	 */
	private void login(HttpExchange ex) throws IOException {
		Map<String, String> query = new HashMap<>();
		String rawQuery = ex.getRequestURI().getRawQuery();
		for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String user = query.get("user");
		String redirect = query.get("redirect");
		if (user == null || redirect == null) {
			error(ex, 400, "BAD_REQUEST", "user and redirect are required");
			return;
		}
		String code = UUID.randomUUID().toString().replace("-", "");
		authCodes.put(code, user);
		ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "a_code=" + code);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private boolean validClient(String clientNo, String clientKey) {
		return clientNo != null && clientKey != null && clientKey.equals(clients.get(clientNo));
	}

	/**
	 * The user of a ticket that is known and not expired, else null.
	 */
	private String liveUser(String ticket) {
		// every ticket handed out has an expiry, so none means unknown
		Long expiry = ticketExpiry.get(ticket);
		return expiry == null || expiry < System.currentTimeMillis() ? null : ticketUsers.get(ticket);
	}

	private void sendTicket(HttpExchange ex, String ticket) throws IOException {
		long expireTime = System.currentTimeMillis() + lifetimeMillis;
		ticketExpiry.put(ticket, expireTime);
		send(ex, 200, "{\"ticket\":\"" + ticket + "\",\"expireTime\":" + expireTime + "}");
	}

	private void error(HttpExchange ex, int status, String code, String description) throws IOException {
		send(ex, status, "{\"code\":\"" + code + "\",\"description\":\"" + escape(description) + "\"}");
	}

	private void send(HttpExchange ex, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Reads a flat JSON object of string fields, as gson writes the DTOs.
	 */
	private static Map<String, String> readJson(HttpExchange ex) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) > 0;) {
				buffer.write(chunk, 0, n);
			}
		}
		Map<String, String> fields = new HashMap<>();
		Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
				.matcher(buffer.toString("UTF-8"));
		while (m.find()) {
			fields.put(m.group(1), unescape(m.group(2)));
		}
		return fields;
	}

	private static String unescape(String s) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\') {
				out.append(c);
			} else if (s.charAt(++i) == 'u') {
				out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
				i += 4;
			} else {
				char e = s.charAt(i);
				out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
			}
		}
		return out.toString();
	}

	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
