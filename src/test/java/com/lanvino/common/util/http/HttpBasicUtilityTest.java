package com.lanvino.common.util.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP digest authentication (RFC 2617) against a server on 127.0.0.1 that answers a request without
 * valid credentials with 401 and its challenge, and one whose digest response matches with 200 "ok".
 */
@RunWith(RobolectricTestRunner.class)
public class HttpBasicUtilityTest {
	private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^\\s,]*))");

	private HttpServer mServer;

	@After
	public void stopServer() {
		if (mServer != null)
			mServer.stop(0);
	}

	@Test
	public void digestChallengesAreAnsweredForEachRequestTarget() throws Exception {
		String opaque = ", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"";
		String[][] cases = {
				// more than four parameters, and a base64 nonce that ends in "="
				{ "Digest realm=\"provisioning\", nonce=\"MTcwMDAwMDAwMA==\", algorithm=MD5, domain=\"/\", qop=\"auth\"", "/config" },
				// a quoted qop list
				{ "Digest realm=\"provisioning\", qop=\"auth,auth-int\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\"" + opaque, "/config" },
				// realm and nonce only: no qop, no opaque
				{ "Digest realm=\"provisioning\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\"", "/config" },
				// a query string, then no path at all: the uri is the request-target
				{ "Digest realm=\"provisioning\", qop=\"auth\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\"" + opaque, "/config?user=alice" },
				{ "Digest realm=\"provisioning\", qop=\"auth\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\"" + opaque, "" } };
		for (String[] challengeAndTarget : cases) {
			String url = startServer(challengeAndTarget[0]) + challengeAndTarget[1];
			assertEquals(url + " " + challengeAndTarget[0], "ok", get(url));
			mServer.stop(0);
		}
	}

	private static String get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection = HttpBasicUtility.handleHttpAuthentication(connection, "alice", "secret", "GET", 5000, null, true, false, null);
		return HttpBasicUtility.handleHttpResponse(connection);
	}

	/** Starts the server with the challenge it gives and returns its address, http://127.0.0.1:port. */
	private String startServer(final String challenge) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		mServer.createContext("/", exchange -> {
			if (authorized(exchange, challenge)) {
				byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.getResponseHeaders().set("WWW-Authenticate", challenge);
				exchange.sendResponseHeaders(401, -1);
			}
			exchange.close();
		});
		mServer.start();
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** Whether the request's Authorization is alice's digest response to the challenge for this request. */
	private static boolean authorized(HttpExchange exchange, String challenge) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("Digest "))
			return false;
		Map<String, String> offered = params(challenge);
		Map<String, String> answer = params(authorization);
		String requestTarget = exchange.getRequestURI().toString();
		String qop = answer.get("qop");
		if (!requestTarget.equals(answer.get("uri")) || !offered.get("nonce").equals(answer.get("nonce"))
				|| !Objects.equals(offered.get("opaque"), answer.get("opaque"))
				|| (offered.get("qop") == null ? qop != null : qop == null || !("," + offered.get("qop") + ",").contains("," + qop + ",")))
			return false;
		String ha1 = md5("alice:" + offered.get("realm") + ":secret");
		String ha2 = md5(exchange.getRequestMethod() + ":" + requestTarget);
		String expected = qop == null ? md5(ha1 + ":" + answer.get("nonce") + ":" + ha2)
				: md5(ha1 + ":" + answer.get("nonce") + ":" + answer.get("nc") + ":" + answer.get("cnonce") + ":" + qop + ":" + ha2);
		return expected.equals(answer.get("response"));
	}

	private static Map<String, String> params(String header) {
		Map<String, String> params = new HashMap<String, String>();
		Matcher param = PARAM.matcher(header);
		while (param.find())
			params.put(param.group(1), param.group(2) != null ? param.group(2) : param.group(3));
		return params;
	}

	private static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
