// Stand-in for the GENBAND SOPI SOAP services (address book, global address book, click to call, presence authorization) and the WAM IMRN service: answers from the entries it holds and is sent.
package stubserver.sopi;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import stubserver.StubHttpServer;

/**
 * The users it knows are in DIR/users.properties as "name=password". The global address book is
 * DIR/gab.txt, one entry a line of "field=value" pairs joined by ';' (fields as in
 * AddressBookEntryDO: name, firstName, lastName, businessPhoneNumber, mobile, ...). Each user's
 * personal address book starts empty and holds the entries added, modified and removed by that
 * user; click-to-call requests and presence authorization lists are kept per user as sent, and each
 * click-to-call request is printed as "click to call USER FROM>TO".
 * WAM: POST /rest/version/1/user/NAME/imrn with a JSON imrnRequest hands out the next free number
 * of DIR/imrns.txt (one a line) for that source and destination, the same one while it is held.
 * Every request needs the user's Basic credentials.
 * Run: java -cp target/classes stubserver.sopi.SopiServer DIR [port]; the first line printed is
 * "listening <port>".
 */
public class SopiServer {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String[] ENTRY_FIELDS = { "name", "buddy", "businessPhoneNumber", "emailAddress", "fax", "firstName",
            "homePhoneNumber", "lastName", "mobile", "pager", "photoURL", "primaryContact" };

    private final Properties users = new Properties();
    private final List<Map<String, String>> gab = new ArrayList<Map<String, String>>();
    private final Map<String, List<Map<String, String>>> addressBooks = new HashMap<String, List<Map<String, String>>>();
    private final Map<String, List<String>> calls = new HashMap<String, List<String>>();
    private final Map<String, Map<String, List<String>>> presenceLists = new HashMap<String, Map<String, List<String>>>();
    private final List<String> imrns = new ArrayList<String>();
    private final Map<String, String> imrnByCall = new HashMap<String, String>();

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args[0]);
        SopiServer sopi = new SopiServer();
        try (InputStream in = Files.newInputStream(dir.resolve("users.properties"))) {
            sopi.users.load(in);
        }
        if (Files.exists(dir.resolve("gab.txt")))
            for (String line : Files.readAllLines(dir.resolve("gab.txt"), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty())
                    continue;
                Map<String, String> entry = new LinkedHashMap<String, String>();
                for (String pair : line.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        entry.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
                sopi.gab.add(entry);
            }
        if (Files.exists(dir.resolve("imrns.txt")))
            for (String line : Files.readAllLines(dir.resolve("imrns.txt"), StandardCharsets.UTF_8))
                if (!line.trim().isEmpty())
                    sopi.imrns.add(line.trim());
        StubHttpServer.listening(StubHttpServer.start(StubHttpServer.port(args, 1), Map.of("/", sopi::handle, "/rest/", sopi::handleWam)));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String user = authorizedUser(exchange.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                StubHttpServer.send(exchange, 401, "text/plain", "unauthorized");
                return;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            Element bodyElement = child(doc.getDocumentElement(), "Body");
            Element call = bodyElement == null ? null : firstElement(bodyElement);
            if (call == null) {
                fault(exchange, "Client", "no request in the SOAP body");
                return;
            }
            answer(exchange, user, call);
        } catch (Exception e) {
            fault(exchange, "Client", String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private synchronized void handleWam(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String user = authorizedUser(exchange.getRequestHeaders().getFirst("Authorization"));
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (user == null) {
                StubHttpServer.send(exchange, 403, "application/json", "{\"imrnResponse\":{\"statusCode\":27}}");
                return;
            }
            if (path.length != 7 || !path[5].equals(user) || !path[6].equals("imrn")) {
                StubHttpServer.send(exchange, 404, "application/json", "{}");
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                StubHttpServer.send(exchange, 405, "application/json", "{}");
                return;
            }
            String source = jsonString(body, "sourceAddress");
            String destination = jsonString(body, "destinationAddress");
            if (source == null || destination == null) {
                StubHttpServer.send(exchange, 400, "application/json", "{\"imrnResponse\":{\"statusCode\":5}}");
                return;
            }
            String call = source + ">" + destination;
            String imrn = imrnByCall.get(call);
            if (imrn == null) {
                for (String free : imrns)
                    if (!imrnByCall.containsValue(free)) {
                        imrn = free;
                        break;
                    }
                if (imrn == null) {
                    StubHttpServer.send(exchange, 503, "application/json", "{\"imrnResponse\":{\"statusCode\":9}}");
                    return;
                }
                imrnByCall.put(call, imrn);
            }
            StubHttpServer.send(exchange, 200, "application/json", "{\"imrnResponse\":{\"statusCode\":0,\"imrn\":\"" + imrn + "\"}}");
        } finally {
            exchange.close();
        }
    }

    /** The string value of "key" in a flat JSON text, or null. */
    private static String jsonString(String json, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    private void answer(HttpExchange exchange, String user, Element call) throws IOException {
        String method = call.getLocalName();
        String ns = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
        List<Map<String, String>> book = addressBooks.computeIfAbsent(user, u -> new ArrayList<Map<String, String>>());
        switch (method) {
            case "getAddressBook":
                respond(exchange, ns, method, entries(book));
                return;
            case "addAddressBookEntry": {
                Map<String, String> entry = fields(child(call, "AddressBookEntryDO"));
                if (find(book, entry.get("name")) != null) {
                    fault(exchange, "Server", "an entry named " + entry.get("name") + " already exists");
                    return;
                }
                book.add(entry);
                respond(exchange, ns, method, null);
                return;
            }
            case "modifyAddressBookEntry": {
                Map<String, String> key = fields(child(call, "AddrBookEntryNaturalKeyDO"));
                Map<String, String> old = find(book, key.get("name"));
                if (old == null) {
                    fault(exchange, "Server", "no entry named " + key.get("name"));
                    return;
                }
                book.set(book.indexOf(old), fields(child(call, "AddressBookEntryDO")));
                respond(exchange, ns, method, null);
                return;
            }
            case "removeAddressBookEntry": {
                Map<String, String> key = fields(child(call, "AddrBookEntryNaturalKeyDO"));
                if (!book.remove(find(book, key.get("name")))) {
                    fault(exchange, "Server", "no entry named " + key.get("name"));
                    return;
                }
                respond(exchange, ns, method, null);
                return;
            }
            case "searchGABByNameRange":
            case "searchGABByPhoneNumberRange":
            case "searchGABByUserNameRange": {
                String criteria = fields(child(call, "SearchCriteriaDO")).getOrDefault("searchCriteria", "").toLowerCase();
                Map<String, String> range = fields(child(call, "StartStopDO"));
                int start = Integer.parseInt(range.getOrDefault("start", "0"));
                int stop = Integer.parseInt(range.getOrDefault("stop", String.valueOf(Integer.MAX_VALUE)));
                List<Map<String, String>> found = new ArrayList<Map<String, String>>();
                for (Map<String, String> entry : gab)
                    if (matches(method, entry, criteria))
                        found.add(entry);
                respond(exchange, ns, method, entries(found.subList(Math.min(start, found.size()), Math.min(stop, found.size()))));
                return;
            }
            case "subscriberClickToCall": {
                Map<String, String> input = fields(child(call, "ClickToCallInputDO"));
                if (input.getOrDefault("ctcToParty", "").isEmpty()) {
                    fault(exchange, "Server", "no party to call");
                    return;
                }
                calls.computeIfAbsent(user, u -> new ArrayList<String>()).add(input.get("ctcFromParty") + ">" + input.get("ctcToParty"));
                System.out.println("click to call " + user + " " + input.get("ctcFromParty") + ">" + input.get("ctcToParty"));
                System.out.flush();
                respond(exchange, ns, method, null);
                return;
            }
            case "addAuthorizedUser":
            case "addBannedUser":
            case "addPoliteBlockedUser": {
                String other = fields(child(call, "PresenceAuthorizationUserDO")).get("name");
                Map<String, List<String>> lists = presenceLists.computeIfAbsent(user, u -> new HashMap<String, List<String>>());
                for (List<String> list : lists.values())
                    list.remove(other);
                lists.computeIfAbsent(method, m -> new ArrayList<String>()).add(other);
                respond(exchange, ns, method, null);
                return;
            }
            default:
                fault(exchange, "Client", "unknown operation " + method);
        }
    }

    private static boolean matches(String method, Map<String, String> entry, String criteria) {
        if (method.equals("searchGABByPhoneNumberRange")) {
            for (String field : new String[] { "businessPhoneNumber", "homePhoneNumber", "mobile", "fax", "pager" })
                if (entry.getOrDefault(field, "").toLowerCase().startsWith(criteria))
                    return true;
            return false;
        }
        if (method.equals("searchGABByUserNameRange"))
            return entry.getOrDefault("name", "").toLowerCase().startsWith(criteria);
        return entry.getOrDefault("firstName", "").toLowerCase().startsWith(criteria)
                || entry.getOrDefault("lastName", "").toLowerCase().startsWith(criteria);
    }

    private static Map<String, String> find(List<Map<String, String>> book, String name) {
        for (Map<String, String> entry : book)
            if (entry.get("name") != null && entry.get("name").equals(name))
                return entry;
        return null;
    }

    /** The text of each child element, by local name. */
    private static Map<String, String> fields(Element element) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (element == null)
            return fields;
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && !"true".equals(((Element) n).getAttributeNS(XSI, "nil")))
                fields.put(n.getLocalName(), n.getTextContent());
        return fields;
    }

    private static String entries(List<Map<String, String>> entries) {
        StringBuilder xml = new StringBuilder("<return xsi:type=\"soapenc:Array\" soapenc:arrayType=\"ns:AddressBookEntryDO[" + entries.size() + "]\">");
        for (Map<String, String> entry : entries) {
            xml.append("<item xsi:type=\"ns:AddressBookEntryDO\">");
            for (String field : ENTRY_FIELDS) {
                String value = entry.get(field);
                if (field.equals("buddy"))
                    value = String.valueOf(Boolean.parseBoolean(value));
                xml.append('<').append(field);
                if (value == null)
                    xml.append(" xsi:nil=\"true\"/>");
                else
                    xml.append('>').append(StubHttpServer.escape(value)).append("</").append(field).append('>');
            }
            xml.append("</item>");
        }
        return xml.append("</return>").toString();
    }

    private static void respond(HttpExchange exchange, String ns, String method, String content) throws IOException {
        StubHttpServer.send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENV
                + "\" xmlns:soapenc=\"" + ENC + "\" xmlns:xsi=\"" + XSI + "\" xmlns:ns=\"" + StubHttpServer.escape(ns) + "\"><soapenv:Body><ns:" + method
                + "Response>" + (content == null ? "" : content) + "</ns:" + method + "Response></soapenv:Body></soapenv:Envelope>");
    }

    private static void fault(HttpExchange exchange, String code, String text) throws IOException {
        StubHttpServer.send(exchange, 500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENV
                + "\"><soapenv:Body><soapenv:Fault><faultcode>soapenv:" + code + "</faultcode><faultstring>" + StubHttpServer.escape(text)
                + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>");
    }

    private String authorizedUser(String header) {
        String[] credentials = StubHttpServer.basicCredentials(header);
        return credentials != null && credentials[1].equals(users.getProperty(credentials[0])) ? credentials[0] : null;
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && localName.equals(n.getLocalName()))
                return (Element) n;
        return null;
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }
}
