// Stand-in: a small IMAP4rev1 server on 127.0.0.1 for the IMAP sync of IM messages (mailboxes in memory).
package stubserver.imap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * One user (mailbox name and password) with hierarchical folders, "." as delimiter. It serves the
 * commands an IMAP client needs to create and subscribe folders, append messages, open a folder,
 * fetch messages by sequence number or UID (flags, envelope, body structure, header and body
 * sections, partial fetches), store flags and expunge. Messages are parsed with javax.mail to
 * answer ENVELOPE and BODYSTRUCTURE.
 */
public class ImapStubServer {

	private static final char DELIMITER = '.';

	private final String mUser;
	private final String mPassword;
	private final Map<String, Mailbox> mMailboxes = new LinkedHashMap<String, Mailbox>();
	private final Set<String> mSubscribed = new LinkedHashSet<String>();
	private final ServerSocket mServerSocket;
	private long mNextValidity = 1000;

	static class Message {
		long uid;
		byte[] raw;
		Date internalDate;
		Set<String> flags = new LinkedHashSet<String>();
	}

	class Mailbox {
		final long uidValidity = mNextValidity++;
		long nextUid = 1;
		final List<Message> messages = new ArrayList<Message>();
	}

	/**
	 * Listens on 127.0.0.1 at the given port (0 picks a free one) for the given user.
	 */
	public ImapStubServer(int port, String user, String password) throws IOException {
		mUser = user;
		mPassword = password;
		mMailboxes.put("INBOX", new Mailbox());
		mServerSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!mServerSocket.isClosed()) {
					try {
						final Socket socket = mServerSocket.accept();
						Thread session = new Thread(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						}, "imap-stub-session");
						session.setDaemon(true);
						session.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "imap-stub-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return mServerSocket.getLocalPort();
	}

	public void stop() throws IOException {
		mServerSocket.close();
	}

	/** Folder names, for looking at what a client left. */
	public synchronized Set<String> getFolderNames() {
		return new LinkedHashSet<String>(mMailboxes.keySet());
	}

	/** The raw messages of a folder, without those flagged deleted and expunged. */
	public synchronized List<byte[]> getMessages(String folder) {
		List<byte[]> list = new ArrayList<byte[]>();
		Mailbox box = mMailboxes.get(folder);
		if (box != null) {
			for (Message m : box.messages) {
				list.add(m.raw);
			}
		}
		return list;
	}

	/** Puts a message into a folder as another client of the same mailbox would. */
	public synchronized void deliver(String folder, byte[] raw) {
		Mailbox box = mMailboxes.get(folder);
		if (box == null) {
			box = new Mailbox();
			mMailboxes.put(folder, box);
		}
		Message m = new Message();
		m.uid = box.nextUid++;
		m.raw = raw;
		m.internalDate = new Date();
		box.messages.add(m);
	}

	// ------------------------------------------------------------------ one connection

	private static class Conn {
		InputStream in;
		OutputStream out;
		boolean authenticated;
		String selected;
		boolean readOnly;
	}

	private void serve(Socket socket) {
		Conn c = new Conn();
		try {
			c.in = socket.getInputStream();
			c.out = socket.getOutputStream();
			send(c, "* OK [CAPABILITY IMAP4rev1] stand-in IMAP ready");
			while (true) {
				List<Object> args = readCommand(c);
				if (args == null || args.size() < 2) {
					if (args == null) {
						break;
					}
					send(c, "* BAD empty command");
					continue;
				}
				String tag = str(args.get(0));
				String cmd = str(args.get(1)).toUpperCase(Locale.US);
				List<Object> rest = args.subList(2, args.size());
				boolean uid = false;
				if (cmd.equals("UID") && !rest.isEmpty()) {
					uid = true;
					cmd = str(rest.get(0)).toUpperCase(Locale.US);
					rest = rest.subList(1, rest.size());
				}
				try {
					if (!handle(c, tag, cmd, rest, uid)) {
						break;
					}
				} catch (RuntimeException e) {
					send(c, tag + " BAD " + e.getMessage());
				}
			}
		} catch (IOException e) {
			// connection gone
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	private boolean handle(Conn c, String tag, String cmd, List<Object> a, boolean uid) throws IOException {
		if (cmd.equals("CAPABILITY")) {
			send(c, "* CAPABILITY IMAP4rev1");
			send(c, tag + " OK CAPABILITY completed");
		} else if (cmd.equals("NOOP")) {
			sendExists(c);
			send(c, tag + " OK NOOP completed");
		} else if (cmd.equals("LOGOUT")) {
			send(c, "* BYE logging out");
			send(c, tag + " OK LOGOUT completed");
			return false;
		} else if (cmd.equals("LOGIN")) {
			if (a.size() == 2 && mUser.equals(str(a.get(0))) && mPassword.equals(str(a.get(1)))) {
				c.authenticated = true;
				send(c, tag + " OK [CAPABILITY IMAP4rev1] LOGIN completed");
			} else {
				send(c, tag + " NO [AUTHENTICATIONFAILED] invalid credentials");
			}
		} else if (!c.authenticated) {
			send(c, tag + " NO not authenticated");
		} else if (cmd.equals("LIST") || cmd.equals("LSUB")) {
			list(c, tag, cmd, str(a.get(0)), str(a.get(1)));
		} else if (cmd.equals("CREATE")) {
			String name = normalize(str(a.get(0)));
			synchronized (this) {
				if (mMailboxes.containsKey(name)) {
					send(c, tag + " NO [ALREADYEXISTS] mailbox exists");
					return true;
				}
				mMailboxes.put(name, new Mailbox());
			}
			send(c, tag + " OK CREATE completed");
		} else if (cmd.equals("DELETE")) {
			synchronized (this) {
				mMailboxes.remove(normalize(str(a.get(0))));
				mSubscribed.remove(normalize(str(a.get(0))));
			}
			send(c, tag + " OK DELETE completed");
		} else if (cmd.equals("SUBSCRIBE") || cmd.equals("UNSUBSCRIBE")) {
			synchronized (this) {
				if (cmd.equals("SUBSCRIBE")) {
					mSubscribed.add(normalize(str(a.get(0))));
				} else {
					mSubscribed.remove(normalize(str(a.get(0))));
				}
			}
			send(c, tag + " OK " + cmd + " completed");
		} else if (cmd.equals("SELECT") || cmd.equals("EXAMINE")) {
			String name = normalize(str(a.get(0)));
			Mailbox box;
			synchronized (this) {
				box = mMailboxes.get(name);
			}
			if (box == null) {
				c.selected = null;
				send(c, tag + " NO [NONEXISTENT] no such mailbox");
				return true;
			}
			c.selected = name;
			c.readOnly = cmd.equals("EXAMINE");
			synchronized (this) {
				send(c, "* FLAGS (\\Answered \\Flagged \\Deleted \\Seen \\Draft)");
				send(c, "* OK [PERMANENTFLAGS (\\Answered \\Flagged \\Deleted \\Seen \\Draft)] flags");
				send(c, "* " + box.messages.size() + " EXISTS");
				send(c, "* 0 RECENT");
				send(c, "* OK [UIDVALIDITY " + box.uidValidity + "] UIDs valid");
				send(c, "* OK [UIDNEXT " + box.nextUid + "] next UID");
			}
			send(c, tag + " OK [" + (c.readOnly ? "READ-ONLY" : "READ-WRITE") + "] " + cmd + " completed");
		} else if (cmd.equals("STATUS")) {
			String name = normalize(str(a.get(0)));
			synchronized (this) {
				Mailbox box = mMailboxes.get(name);
				if (box == null) {
					send(c, tag + " NO no such mailbox");
					return true;
				}
				send(c, "* STATUS " + quote(name) + " (MESSAGES " + box.messages.size() + " RECENT 0 UIDNEXT " + box.nextUid
						+ " UIDVALIDITY " + box.uidValidity + " UNSEEN " + unseen(box) + ")");
			}
			send(c, tag + " OK STATUS completed");
		} else if (cmd.equals("APPEND")) {
			append(c, tag, a);
		} else if (cmd.equals("CLOSE")) {
			if (c.selected != null && !c.readOnly) {
				expunge(c, false);
			}
			c.selected = null;
			send(c, tag + " OK CLOSE completed");
		} else if (c.selected == null) {
			send(c, tag + " NO no mailbox selected");
		} else if (cmd.equals("FETCH")) {
			fetch(c, tag, str(a.get(0)), a.get(1), uid);
		} else if (cmd.equals("STORE")) {
			store(c, tag, str(a.get(0)), str(a.get(1)), a.get(2), uid);
		} else if (cmd.equals("EXPUNGE")) {
			expunge(c, true);
			send(c, tag + " OK EXPUNGE completed");
		} else if (cmd.equals("SEARCH")) {
			StringBuilder sb = new StringBuilder("* SEARCH");
			synchronized (this) {
				List<Message> msgs = mMailboxes.get(c.selected).messages;
				for (int i = 0; i < msgs.size(); i++) {
					sb.append(' ').append(uid ? msgs.get(i).uid : i + 1);
				}
			}
			send(c, sb.toString());
			send(c, tag + " OK SEARCH completed");
		} else {
			send(c, tag + " BAD unknown command " + cmd);
		}
		return true;
	}

	private static int unseen(Mailbox box) {
		int n = 0;
		for (Message m : box.messages) {
			if (!m.flags.contains("\\Seen")) {
				n++;
			}
		}
		return n;
	}

	/** A trailing delimiter (a folder meant to hold folders) names the same mailbox. */
	private static String normalize(String name) {
		if (name.length() > 1 && name.charAt(name.length() - 1) == DELIMITER) {
			name = name.substring(0, name.length() - 1);
		}
		return name.equalsIgnoreCase("INBOX") ? "INBOX" : name;
	}

	private void list(Conn c, String tag, String cmd, String ref, String pattern) throws IOException {
		if (pattern.isEmpty()) {
			send(c, "* " + cmd + " (\\Noselect) \"" + DELIMITER + "\" \"\"");
			send(c, tag + " OK " + cmd + " completed");
			return;
		}
		String full = ref + pattern;
		StringBuilder regex = new StringBuilder();
		for (char ch : full.toCharArray()) {
			if (ch == '*') {
				regex.append(".*");
			} else if (ch == '%') {
				regex.append("[^").append(Pattern.quote(String.valueOf(DELIMITER))).append("]*");
			} else {
				regex.append(Pattern.quote(String.valueOf(ch)));
			}
		}
		Pattern p = Pattern.compile(regex.toString());
		List<String> lines = new ArrayList<String>();
		synchronized (this) {
			for (String name : mMailboxes.keySet()) {
				if (cmd.equals("LSUB") && !mSubscribed.contains(name)) {
					continue;
				}
				if (p.matcher(name).matches()) {
					boolean children = false;
					for (String other : mMailboxes.keySet()) {
						if (other.startsWith(name + DELIMITER)) {
							children = true;
						}
					}
					lines.add("* " + cmd + " (" + (children ? "\\HasChildren" : "\\HasNoChildren") + ") \"" + DELIMITER + "\" " + quote(name));
				}
			}
		}
		for (String line : lines) {
			send(c, line);
		}
		send(c, tag + " OK " + cmd + " completed");
	}

	private void append(Conn c, String tag, List<Object> a) throws IOException {
		String name = normalize(str(a.get(0)));
		Set<String> flags = new LinkedHashSet<String>();
		Date date = new Date();
		byte[] raw = null;
		for (int i = 1; i < a.size(); i++) {
			Object o = a.get(i);
			if (o instanceof List) {
				for (Object f : (List<?>) o) {
					flags.add(str(f));
				}
			} else if (o instanceof byte[]) {
				raw = (byte[]) o;
			} else {
				try {
					date = dateFormat().parse(str(o));
				} catch (Exception e) {
					// the arrival time stays
				}
			}
		}
		long uid;
		long validity;
		synchronized (this) {
			Mailbox box = mMailboxes.get(name);
			if (box == null || raw == null) {
				send(c, tag + " NO [TRYCREATE] no such mailbox");
				return;
			}
			Message m = new Message();
			m.uid = box.nextUid++;
			m.raw = raw;
			m.internalDate = date;
			m.flags.addAll(flags);
			box.messages.add(m);
			uid = m.uid;
			validity = box.uidValidity;
		}
		send(c, tag + " OK [APPENDUID " + validity + " " + uid + "] APPEND completed");
	}

	private void sendExists(Conn c) throws IOException {
		if (c.selected != null) {
			int n;
			synchronized (this) {
				Mailbox box = mMailboxes.get(c.selected);
				n = box == null ? 0 : box.messages.size();
			}
			send(c, "* " + n + " EXISTS");
		}
	}

	/** Sequence numbers (1-based) that a set names, by position or by UID. */
	private List<Integer> resolve(List<Message> msgs, String set, boolean uid) {
		List<Integer> result = new ArrayList<Integer>();
		long max = uid ? (msgs.isEmpty() ? 0 : msgs.get(msgs.size() - 1).uid) : msgs.size();
		for (String part : set.split(",")) {
			String[] range = part.split(":");
			long lo = range[0].equals("*") ? max : Long.parseLong(range[0]);
			long hi = range.length > 1 ? (range[1].equals("*") ? max : Long.parseLong(range[1])) : lo;
			if (lo > hi) {
				long t = lo;
				lo = hi;
				hi = t;
			}
			for (int i = 0; i < msgs.size(); i++) {
				long key = uid ? msgs.get(i).uid : i + 1;
				if (key >= lo && key <= hi && !result.contains(i + 1)) {
					result.add(i + 1);
				}
			}
			// "n:*" with n above the last UID still names the last message
			if (uid && range.length > 1 && range[1].equals("*") && !msgs.isEmpty() && result.isEmpty()) {
				result.add(msgs.size());
			}
		}
		return result;
	}

	private void fetch(Conn c, String tag, String set, Object itemsArg, boolean uid) throws IOException {
		List<Object> items = new ArrayList<Object>();
		if (itemsArg instanceof List) {
			items.addAll((List<?>) itemsArg);
		} else {
			String single = str(itemsArg).toUpperCase(Locale.US);
			if (single.equals("ALL")) {
				items.add("FLAGS"); items.add("INTERNALDATE"); items.add("RFC822.SIZE"); items.add("ENVELOPE");
			} else if (single.equals("FAST")) {
				items.add("FLAGS"); items.add("INTERNALDATE"); items.add("RFC822.SIZE");
			} else if (single.equals("FULL")) {
				items.add("FLAGS"); items.add("INTERNALDATE"); items.add("RFC822.SIZE"); items.add("ENVELOPE"); items.add("BODY");
			} else {
				items.add(itemsArg);
			}
		}
		if (uid && !containsItem(items, "UID")) {
			items.add(0, "UID");
		}
		synchronized (this) {
			List<Message> msgs = mMailboxes.get(c.selected).messages;
			for (int seq : resolve(msgs, set, uid)) {
				Message m = msgs.get(seq - 1);
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				write(line, "* " + seq + " FETCH (");
				boolean first = true;
				for (Object item : items) {
					if (!first) {
						write(line, " ");
					}
					first = false;
					fetchItem(c, line, m, item);
				}
				write(line, ")\r\n");
				c.out.write(line.toByteArray());
			}
			c.out.flush();
		}
		send(c, tag + " OK FETCH completed");
	}

	private static boolean containsItem(List<Object> items, String name) {
		for (Object o : items) {
			if (o instanceof String && ((String) o).equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private void fetchItem(Conn c, ByteArrayOutputStream line, Message m, Object itemObj) throws IOException {
		String item = str(itemObj);
		String upper = item.toUpperCase(Locale.US);
		MimeMessage parsed = parse(m.raw);
		if (upper.equals("UID")) {
			write(line, "UID " + m.uid);
		} else if (upper.equals("FLAGS")) {
			write(line, "FLAGS (" + String.join(" ", m.flags) + ")");
		} else if (upper.equals("INTERNALDATE")) {
			write(line, "INTERNALDATE \"" + dateFormat().format(m.internalDate) + "\"");
		} else if (upper.equals("RFC822.SIZE")) {
			write(line, "RFC822.SIZE " + m.raw.length);
		} else if (upper.equals("ENVELOPE")) {
			write(line, "ENVELOPE " + envelope(parsed));
		} else if (upper.equals("BODYSTRUCTURE") || upper.equals("BODY")) {
			write(line, upper + " " + bodyStructure(parsed, m.raw));
		} else if (upper.equals("RFC822") || upper.equals("RFC822.HEADER") || upper.equals("RFC822.TEXT")) {
			byte[] data = upper.equals("RFC822") ? m.raw : upper.equals("RFC822.HEADER") ? header(m.raw) : text(m.raw);
			if (!upper.equals("RFC822.HEADER") && !c.readOnly) {
				m.flags.add("\\Seen");
			}
			write(line, upper + " {" + data.length + "}\r\n");
			line.write(data);
		} else if (upper.startsWith("BODY[") || upper.startsWith("BODY.PEEK[")) {
			boolean peek = upper.startsWith("BODY.PEEK[");
			int open = item.indexOf('['), close = item.lastIndexOf(']');
			String section = item.substring(open + 1, close);
			String partial = item.substring(close + 1);
			byte[] data = section(m.raw, section);
			String origin = "";
			if (partial.startsWith("<")) {
				String[] p = partial.substring(1, partial.length() - 1).split("\\.");
				int start = Math.min(Integer.parseInt(p[0]), data.length);
				int len = p.length > 1 ? Integer.parseInt(p[1]) : data.length - start;
				int end = Math.min(data.length, start + len);
				byte[] cut = new byte[end - start];
				System.arraycopy(data, start, cut, 0, cut.length);
				data = cut;
				origin = "<" + start + ">";
			}
			if (!peek && !c.readOnly) {
				m.flags.add("\\Seen");
			}
			write(line, "BODY[" + section + "]" + origin + " {" + data.length + "}\r\n");
			line.write(data);
		} else {
			throw new IllegalArgumentException("unknown fetch item " + item);
		}
	}

	private void store(Conn c, String tag, String set, String mode, Object flagsArg, boolean uid) throws IOException {
		List<String> flags = new ArrayList<String>();
		if (flagsArg instanceof List) {
			for (Object f : (List<?>) flagsArg) {
				flags.add(str(f));
			}
		} else {
			flags.add(str(flagsArg));
		}
		String upper = mode.toUpperCase(Locale.US);
		boolean silent = upper.endsWith(".SILENT");
		synchronized (this) {
			List<Message> msgs = mMailboxes.get(c.selected).messages;
			for (int seq : resolve(msgs, set, uid)) {
				Message m = msgs.get(seq - 1);
				if (upper.startsWith("+")) {
					m.flags.addAll(flags);
				} else if (upper.startsWith("-")) {
					m.flags.removeAll(flags);
				} else {
					m.flags.clear();
					m.flags.addAll(flags);
				}
				if (!silent) {
					send(c, "* " + seq + " FETCH (" + (uid ? "UID " + m.uid + " " : "") + "FLAGS (" + String.join(" ", m.flags) + "))");
				}
			}
		}
		send(c, tag + " OK STORE completed");
	}

	private void expunge(Conn c, boolean report) throws IOException {
		synchronized (this) {
			List<Message> msgs = mMailboxes.get(c.selected).messages;
			for (int i = msgs.size() - 1; i >= 0; i--) {
				if (msgs.get(i).flags.contains("\\Deleted")) {
					msgs.remove(i);
					if (report) {
						send(c, "* " + (i + 1) + " EXPUNGE");
					}
				}
			}
		}
	}

	// ------------------------------------------------------------------ message parts

	private static MimeMessage parse(byte[] raw) {
		try {
			return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw));
		} catch (Exception e) {
			throw new IllegalArgumentException("unparsable message");
		}
	}

	private static int headerEnd(byte[] raw) {
		for (int i = 0; i + 3 < raw.length; i++) {
			if (raw[i] == '\r' && raw[i + 1] == '\n' && raw[i + 2] == '\r' && raw[i + 3] == '\n') {
				return i + 4;
			}
		}
		for (int i = 0; i + 1 < raw.length; i++) {
			if (raw[i] == '\n' && raw[i + 1] == '\n') {
				return i + 2;
			}
		}
		return raw.length;
	}

	private static byte[] header(byte[] raw) {
		byte[] h = new byte[headerEnd(raw)];
		System.arraycopy(raw, 0, h, 0, h.length);
		return h;
	}

	private static byte[] text(byte[] raw) {
		int start = headerEnd(raw);
		byte[] t = new byte[raw.length - start];
		System.arraycopy(raw, start, t, 0, t.length);
		return t;
	}

	/** "", "HEADER", "TEXT", "1" (a single-part body), "HEADER.FIELDS (A B)", "HEADER.FIELDS.NOT (A B)". */
	private static byte[] section(byte[] raw, String section) {
		String upper = section.toUpperCase(Locale.US);
		if (upper.isEmpty()) {
			return raw;
		}
		if (upper.equals("HEADER") || upper.equals("1.MIME")) {
			return header(raw);
		}
		if (upper.equals("TEXT") || upper.equals("1")) {
			return text(raw);
		}
		if (upper.startsWith("HEADER.FIELDS")) {
			boolean not = upper.startsWith("HEADER.FIELDS.NOT");
			String names = upper.substring(upper.indexOf('(') + 1, upper.lastIndexOf(')'));
			Set<String> wanted = new LinkedHashSet<String>();
			for (String n : names.trim().split("\\s+")) {
				wanted.add(n);
			}
			String headers = new String(header(raw), StandardCharsets.ISO_8859_1);
			StringBuilder out = new StringBuilder();
			boolean keep = false;
			for (String l : headers.split("\r?\n")) {
				if (l.isEmpty()) {
					continue;
				}
				if (l.charAt(0) != ' ' && l.charAt(0) != '\t') {
					int colon = l.indexOf(':');
					String name = colon > 0 ? l.substring(0, colon).trim().toUpperCase(Locale.US) : "";
					keep = wanted.contains(name) != not;
				}
				if (keep) {
					out.append(l).append("\r\n");
				}
			}
			out.append("\r\n");
			return out.toString().getBytes(StandardCharsets.ISO_8859_1);
		}
		throw new IllegalArgumentException("unsupported section " + section);
	}

	private static String envelope(MimeMessage m) {
		try {
			StringBuilder sb = new StringBuilder("(");
			sb.append(nstring(m.getHeader("Date", null))).append(' ');
			sb.append(nstring(m.getHeader("Subject", null))).append(' ');
			String from = addresses(m.getFrom());
			sb.append(from).append(' ');
			sb.append(m.getHeader("Sender") != null ? addresses(new Address[] { m.getSender() }) : from).append(' ');
			sb.append(m.getHeader("Reply-To") != null ? addresses(m.getReplyTo()) : from).append(' ');
			sb.append(addresses(m.getRecipients(javax.mail.Message.RecipientType.TO))).append(' ');
			sb.append(addresses(m.getRecipients(javax.mail.Message.RecipientType.CC))).append(' ');
			sb.append(addresses(m.getRecipients(javax.mail.Message.RecipientType.BCC))).append(' ');
			sb.append(nstring(m.getHeader("In-Reply-To", null))).append(' ');
			sb.append(nstring(m.getHeader("Message-ID", null)));
			return sb.append(')').toString();
		} catch (Exception e) {
			throw new IllegalArgumentException("bad headers");
		}
	}

	private static String addresses(Address[] list) {
		if (list == null || list.length == 0) {
			return "NIL";
		}
		StringBuilder sb = new StringBuilder("(");
		for (Address a : list) {
			if (!(a instanceof InternetAddress)) {
				continue;
			}
			InternetAddress ia = (InternetAddress) a;
			String address = ia.getAddress() == null ? "" : ia.getAddress();
			int at = address.indexOf('@');
			String mailbox = at >= 0 ? address.substring(0, at) : address;
			String host = at >= 0 ? address.substring(at + 1) : null;
			sb.append('(').append(nstring(ia.getPersonal())).append(" NIL ").append(nstring(mailbox)).append(' ').append(nstring(host)).append(')');
		}
		return sb.append(')').toString();
	}

	private static String bodyStructure(MimeMessage m, byte[] raw) {
		try {
			String type = m.getContentType() == null ? "text/plain" : m.getContentType();
			javax.mail.internet.ContentType ct = new javax.mail.internet.ContentType(type);
			StringBuilder params = new StringBuilder();
			javax.mail.internet.ParameterList pl = ct.getParameterList();
			if (pl != null) {
				java.util.Enumeration<String> names = pl.getNames();
				while (names.hasMoreElements()) {
					String n = names.nextElement();
					params.append(params.length() == 0 ? "" : " ").append(quote(n.toUpperCase(Locale.US))).append(' ').append(quote(pl.get(n)));
				}
			}
			byte[] body = text(raw);
			int lines = 0;
			for (byte b : body) {
				if (b == '\n') {
					lines++;
				}
			}
			String encoding = m.getEncoding() == null ? "7BIT" : m.getEncoding().toUpperCase(Locale.US);
			return "(" + quote(ct.getPrimaryType().toUpperCase(Locale.US)) + " " + quote(ct.getSubType().toUpperCase(Locale.US)) + " "
					+ (params.length() == 0 ? "NIL" : "(" + params + ")") + " NIL NIL " + quote(encoding) + " " + body.length
					+ (ct.getPrimaryType().equalsIgnoreCase("text") ? " " + lines : "") + ")";
		} catch (Exception e) {
			throw new IllegalArgumentException("bad content type");
		}
	}

	// ------------------------------------------------------------------ protocol text

	private static SimpleDateFormat dateFormat() {
		return new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.US);
	}

	private static String nstring(String s) {
		return s == null ? "NIL" : quote(s);
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", " ") + "\"";
	}

	private static String str(Object o) {
		if (o instanceof byte[]) {
			return new String((byte[]) o, StandardCharsets.UTF_8);
		}
		return String.valueOf(o);
	}

	private static void write(ByteArrayOutputStream out, String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(Conn c, String line) throws IOException {
		synchronized (c) {
			c.out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
			c.out.flush();
		}
	}

	private static int read(Conn c) throws IOException {
		return c.in.read();
	}

	/**
	 * Reads one command: atoms, quoted strings, literals ({n}, answered with a continuation) and
	 * parenthesized lists. Fetch items such as BODY.PEEK[HEADER.FIELDS (A B)]&lt;0.10&gt; stay one
	 * atom. Returns null at the end of the stream.
	 */
	private List<Object> readCommand(Conn c) throws IOException {
		List<List<Object>> stack = new ArrayList<List<Object>>();
		List<Object> top = new ArrayList<Object>();
		stack.add(top);
		StringBuilder atom = null;
		int bracket = 0;
		while (true) {
			int ch = read(c);
			if (ch < 0) {
				return null;
			}
			if (atom != null) {
				if (ch == '[') {
					bracket++;
				} else if (ch == ']') {
					bracket--;
				}
				if (bracket > 0 || (ch != ' ' && ch != '\r' && ch != '\n' && ch != ')' && ch != '(')) {
					atom.append((char) ch);
					continue;
				}
				String s = atom.toString();
				atom = null;
				if (s.startsWith("{") && s.endsWith("}")) {
					// literal: the CRLF follows
					int n = Integer.parseInt(s.substring(1, s.length() - 1).replace("+", ""));
					if (ch == '\r') {
						read(c);
					}
					if (!s.contains("+")) {
						send(c, "+ ready for literal");
					}
					byte[] data = new byte[n];
					int got = 0;
					while (got < n) {
						int r = c.in.read(data, got, n - got);
						if (r < 0) {
							return null;
						}
						got += r;
					}
					stack.get(stack.size() - 1).add(data);
					continue;
				}
				stack.get(stack.size() - 1).add(s);
			}
			if (ch == '\n') {
				return top;
			} else if (ch == '\r' || ch == ' ') {
				continue;
			} else if (ch == '(') {
				List<Object> inner = new ArrayList<Object>();
				stack.get(stack.size() - 1).add(inner);
				stack.add(inner);
			} else if (ch == ')') {
				if (stack.size() > 1) {
					stack.remove(stack.size() - 1);
				}
			} else if (ch == '"') {
				StringBuilder q = new StringBuilder();
				while (true) {
					int d = read(c);
					if (d < 0) {
						return null;
					}
					if (d == '\\') {
						q.append((char) read(c));
					} else if (d == '"') {
						break;
					} else {
						q.append((char) d);
					}
				}
				stack.get(stack.size() - 1).add(q.toString());
			} else {
				atom = new StringBuilder();
				atom.append((char) ch);
				bracket = ch == '[' ? 1 : 0;
			}
		}
	}
}
