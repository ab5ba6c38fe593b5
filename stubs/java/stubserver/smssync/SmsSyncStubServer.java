// Stand-in: the SMS sync web service (threads of a subscriber's SMS) on 127.0.0.1, data in memory.
package stubserver.smssync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import stubserver.StubHttpServer;

/**
 * Keeps the SMS of one subscriber, grouped in one thread per other party, and answers the two
 * calls of the sync client with Basic authentication:
 * <ul>
 * <li>POST {base-without-"v1"}v2/sms/threads?maxMessagesPerThread=&amp;count=&amp;offset= with the
 * newest message id the client holds per thread: every thread (newest first, paged by offset and
 * count) with its messages after that id, at most maxMessagesPerThread, oldest first;</li>
 * <li>GET {base}/sms/threads/{threadId}?count=&amp;offset=&amp;newestMessageId=: the messages of a
 * thread up to and including that id, newest first, paged.</li>
 * </ul>
 * The base URL to configure in the client is {@link #getBaseUrl()}.
 */
public class SmsSyncStubServer {
	private static final String NS = "urn:com:rogers:rci:cloe:sms:model:schema:v2";

	private final String mUser;
	private final String mPassword;
	private final String mOwnNumber;
	private final HttpServer mServer;
	private final Map<String, Conversation> mThreads = new LinkedHashMap<String, Conversation>();
	private int mNextThread = 1;
	private int mNextMessage = 1;

	static class Message {
		String id;
		String from;
		String to;
		Date date;
		boolean received;
		String body;
	}

	static class Conversation {
		String id;
		String otherParty;
		final List<Message> messages = new ArrayList<Message>();
	}

	public SmsSyncStubServer(int port, String user, String password, String ownNumber) throws IOException {
		mUser = user;
		mPassword = password;
		mOwnNumber = ownNumber;
		mServer = StubHttpServer.start(port, this::serve);
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/v1";
	}

	public void stop() {
		mServer.stop(0);
	}

	/**
	 * An SMS between the subscriber and another number, as the network hands it over; returns its
	 * message id.
	 */
	public synchronized String record(String otherNumber, boolean received, String body, Date date) {
		Conversation thread = null;
		for (Conversation t : mThreads.values()) {
			if (t.otherParty.equals(otherNumber)) {
				thread = t;
			}
		}
		if (thread == null) {
			thread = new Conversation();
			thread.id = "T" + mNextThread++;
			thread.otherParty = otherNumber;
			mThreads.put(thread.id, thread);
		}
		Message m = new Message();
		m.id = "VAS-SMS-" + mNextMessage++;
		m.from = received ? otherNumber : mOwnNumber;
		m.to = received ? mOwnNumber : otherNumber;
		m.date = date;
		m.received = received;
		m.body = body;
		thread.messages.add(m);
		return m.id;
	}

	private void serve(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String expected = "Basic " + Base64.getEncoder().encodeToString((mUser + ":" + mPassword).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(auth)) {
			StubHttpServer.send(exchange, 401, StubHttpServer.XML, "");
			return;
		}
		URI uri = exchange.getRequestURI();
		Map<String, String> query = query(uri.getRawQuery());
		String path = uri.getPath();
		try {
			if (exchange.getRequestMethod().equals("POST") && path.endsWith("/v2/sms/threads")) {
				Map<String, String> known = knownIds(exchange.getRequestBody());
				StubHttpServer.send(exchange, 200, StubHttpServer.XML, threads(known, num(query, "maxMessagesPerThread", 20), num(query, "count", 1000000),
						num(query, "offset", 0)));
			} else if (exchange.getRequestMethod().equals("GET") && path.contains("/sms/threads/")) {
				String threadId = path.substring(path.lastIndexOf('/') + 1);
				String body = olderOrEqual(threadId, query.get("newestMessageId"), num(query, "count", 20), num(query, "offset", 0));
				if (body == null) {
					StubHttpServer.send(exchange, 404, StubHttpServer.XML, "");
				} else {
					StubHttpServer.send(exchange, 200, StubHttpServer.XML, body);
				}
			} else {
				StubHttpServer.send(exchange, 404, StubHttpServer.XML, "");
			}
		} catch (Exception e) {
			StubHttpServer.send(exchange, 400, StubHttpServer.XML, "");
		}
	}

	/** ThreadId to MessageId of the posted ThreadedMessageIds. */
	private static Map<String, String> knownIds(InputStream body) throws Exception {
		Map<String, String> known = new HashMap<String, String>();
		byte[] data = body.readAllBytes();
		if (data.length == 0) {
			return known;
		}
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(data));
		NodeList pairs = doc.getElementsByTagName("ThreadedMessageId");
		for (int i = 0; i < pairs.getLength(); i++) {
			Element e = (Element) pairs.item(i);
			String thread = text(e, "ThreadId");
			String message = text(e, "MessageId");
			if (thread != null) {
				known.put(thread, message);
			}
		}
		return known;
	}

	private static String text(Element parent, String name) {
		NodeList l = parent.getElementsByTagName(name);
		return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
	}

	private synchronized String threads(Map<String, String> known, int perThread, int count, int offset) {
		List<Conversation> ordered = new ArrayList<Conversation>(mThreads.values());
		Collections.sort(ordered, new Comparator<Conversation>() {
			@Override
			public int compare(Conversation a, Conversation b) {
				return newest(b).compareTo(newest(a));
			}
		});
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<ns2:SMSThreads xmlns:ns2=\"").append(NS).append("\" status=\"completed\">");
		for (int i = offset; i < ordered.size() && i < offset + count; i++) {
			Conversation t = ordered.get(i);
			List<Message> messages = t.messages;
			String knownId = known.get(t.id);
			if (knownId != null) {
				for (int k = 0; k < messages.size(); k++) {
					if (messages.get(k).id.equals(knownId)) {
						messages = messages.subList(k + 1, messages.size());
						break;
					}
				}
			}
			if (messages.size() > perThread) {
				messages = messages.subList(messages.size() - perThread, messages.size());
			}
			sb.append("<SMSThread threadId=\"").append(t.id).append("\">");
			for (Message m : messages) {
				message(sb, m);
			}
			sb.append("</SMSThread>");
		}
		sb.append("<numberOfThreadsInAccount>").append(mThreads.size()).append("</numberOfThreadsInAccount>");
		sb.append("<messageLifeInDays>30</messageLifeInDays>");
		return sb.append("</ns2:SMSThreads>").toString();
	}

	private synchronized String olderOrEqual(String threadId, String newestId, int count, int offset) {
		Conversation t = mThreads.get(threadId);
		if (t == null) {
			return null;
		}
		int end = t.messages.size() - 1;
		for (int k = 0; k < t.messages.size(); k++) {
			if (t.messages.get(k).id.equals(newestId)) {
				end = k;
			}
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SMSThread>");
		for (int k = end - offset, n = 0; k >= 0 && n < count; k--, n++) {
			message(sb, t.messages.get(k));
		}
		return sb.append("</SMSThread>").toString();
	}

	private static Date newest(Conversation t) {
		return t.messages.isEmpty() ? new Date(0) : t.messages.get(t.messages.size() - 1).date;
	}

	private static void message(StringBuilder sb, Message m) {
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		sb.append("<SMSMessage messageId=\"").append(m.id).append("\">");
		sb.append("<from><contact>").append(StubHttpServer.escape(m.from)).append("</contact></from>");
		sb.append("<to><contact>").append(StubHttpServer.escape(m.to)).append("</contact></to>");
		sb.append("<date>").append(iso.format(m.date)).append("</date>");
		sb.append("<direction>").append(m.received ? "Received" : "Sent").append("</direction>");
		sb.append("<subject></subject>");
		sb.append("<bodySummary>").append(StubHttpServer.escape(m.body)).append("</bodySummary>");
		sb.append("<bodySize>").append(m.body.length()).append("</bodySize>");
		sb.append("</SMSMessage>");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String part : raw.split("&")) {
				int eq = part.indexOf('=');
				if (eq > 0) {
					q.put(part.substring(0, eq), java.net.URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static int num(Map<String, String> q, String name, int fallback) {
		try {
			return Integer.parseInt(q.get(name));
		} catch (Exception e) {
			return fallback;
		}
	}
}
