package com.ab.uc.client.web;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * @ClassName: TestApps
 * @Description: Runs the web app as web.xml joins it in an embedded Jetty, one server for each
 * SSO_HANDLER, against the user center's stand-in from stubs/, and speaks HTTP without following
 * redirects
 */
public final class TestApps {

	public static final String UC_URL = startUserCenter();
	public static final Map<String, String> NO_COOKIES = Collections.emptyMap();
	private static final Map<String, String> apps = new HashMap<String, String>();

	private static String startUserCenter() {
		try {
			int port = freePort();
			final Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"stubs/UserCenterStub.java", String.valueOf(port)).inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
			for (int i = 0; i < 600; i++) {
				try (Socket socket = new Socket("localhost", port)) {
					return "http://localhost:" + port;
				} catch (IOException e) {
					Thread.sleep(100);
				}
			}
			throw new IllegalStateException("the user center stand-in did not start");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A local port that nothing listens on.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * The base URL of the web app with this SSO_HANDLER, started on first use.
	 */
	public static synchronized String app(final String ssoHandler) throws Exception {
		if (!apps.containsKey(ssoHandler)) {
			Server server = new Server(0);
			server.setHandler(new WebAppContext("src/main/webapp", "/") {
				// set once web.xml is read, so that these two of its parameters give way
				protected void startWebapp() throws Exception {
					setInitParameter("SSO_HANDLER", ssoHandler);
					setInitParameter("SSO_SERVER_URL", UC_URL);
					super.startWebapp();
				}
			});
			server.start();
			apps.put(ssoHandler, "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
		}
		return apps.get(ssoHandler);
	}

	/**
	 * GET with these cookies, redirects not followed.
	 */
	public static HttpURLConnection get(String url, Map<String, String> cookies) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		StringBuilder header = new StringBuilder();
		for (Map.Entry<String, String> cookie : cookies.entrySet()) {
			header.append(cookie.getKey()).append('=').append(cookie.getValue()).append("; ");
		}
		connection.setRequestProperty("Cookie", header.toString());
		connection.getResponseCode();
		return connection;
	}

	/**
	 * The cookies a response sets, by name; a cleared one maps to "".
	 */
	public static Map<String, String> cookies(HttpURLConnection connection) {
		Map<String, String> cookies = new HashMap<String, String>();
		List<String> headers = connection.getHeaderFields().get("Set-Cookie");
		for (String header : headers == null ? Collections.<String>emptyList() : headers) {
			String pair = header.split(";")[0];
			cookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		return cookies;
	}

	/**
	 * Signs the user in at the user center and returns where it sends the browser: the target with
	 * a one-time a_code.
	 */
	public static String signIn(String user, String target) throws IOException {
		return get(UC_URL + "/login?user=" + user + "&redirect=" + URLEncoder.encode(target, "UTF-8"),
				NO_COOKIES).getHeaderField("Location");
	}

	/**
	 * A one-time auth code for the user, as the user center hands it to a phone app or another client.
	 */
	public static String authCode(String user) throws IOException {
		return signIn(user, "app://home").split("a_code=")[1];
	}

	/**
	 * The body of a successful response.
	 */
	public static String body(HttpURLConnection connection) throws IOException {
		try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
			return scanner.useDelimiter("\\A").next();
		}
	}
}
