// Stand-in for a BroadWorks XSI-Actions server: a small HTTP server on 127.0.0.1 that answers from the users, directory entries, call logs and service documents it holds and is sent.
package stubserver.xsi;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import stubserver.StubHttpServer;

/**
 * The users it knows are in DIR/users.properties as "userId=password"; the enterprise directory is
 * DIR/directory.txt, one entry a line: userId;firstName;lastName;groupId;number;extension. Service
 * documents, BroadWorks Anywhere locations and call logs start empty and hold what clients send;
 * call forwarding always, busy and no answer, Do Not Disturb, remote office and simultaneous ring
 * read as off until sent.
 * Requests need HTTP Basic credentials of the user named in the path.
 * Run: java -cp target/classes stubserver.xsi.XsiServer DIR [port]; the first line printed is
 * "listening <port>".
 */
public class XsiServer {

    public static void main(String[] args) throws Exception {
        XsiServer xsi = new XsiServer(StubHttpServer.port(args, 1));
        java.util.Properties users = new java.util.Properties();
        try (InputStream in = Files.newInputStream(Paths.get(args[0], "users.properties"))) {
            users.load(in);
        }
        for (String user : users.stringPropertyNames())
            xsi.addUser(user, users.getProperty(user));
        if (Files.exists(Paths.get(args[0], "directory.txt")))
            for (String line : Files.readAllLines(Paths.get(args[0], "directory.txt"), StandardCharsets.UTF_8)) {
                String[] f = line.split(";", -1);
                if (f.length == 6)
                    xsi.addDirectoryEntry(f[0], f[1], f[2], f[3], f[4], f[5]);
            }
        xsi.start();
        StubHttpServer.listening(xsi.server.getLocalPort());
    }

    private static final String NS = "http://schema.broadsoft.com/xsi";
    private static final String BASE = "/com.broadsoft.xsi-actions/v2.0/user/";
    /** services a user has from the start, switched off until a client sets them, each with what it holds besides active then */
    private static final Map<String, String> OFF_UNTIL_SET = Map.of("CallForwardingAlways", "", "CallForwardingBusy", "",
            "CallForwardingNoAnswer", "<numberOfRings>0</numberOfRings>", "DoNotDisturb", "", "RemoteOffice", "",
            "SimultaneousRingPersonal", "<incomingCalls>Do not Ring if on a Call</incomingCalls>");

    private static class User {
        final String password;
        /** service name -> document last PUT for it */
        final Map<String, String> services = new HashMap<String, String>();
        /** BroadWorks Anywhere locations by phone number */
        final Map<String, String[]> anywhereLocations = new LinkedHashMap<String, String[]>();
        boolean alertAllLocations;
        /** call logs: placed, received, missed; each entry {phoneNumber, name, time} */
        final Map<String, List<String[]>> callLogs = new LinkedHashMap<String, List<String[]>>();

        User(String password) {
            this.password = password;
            callLogs.put("placed", new ArrayList<String[]>());
            callLogs.put("received", new ArrayList<String[]>());
            callLogs.put("missed", new ArrayList<String[]>());
        }
    }

    /** One HTTP request as read from the socket, and the response headers to send back. */
    private static class HttpExchange {
        String method;
        URI uri;
        final Map<String, String> requestHeaders = new HashMap<String, String>();
        byte[] body = new byte[0];
        final List<String> responseHeaders = new ArrayList<String>();
        OutputStream out;
    }

    private final ServerSocket server;
    private final Map<String, User> users = new HashMap<String, User>();
    /** enterprise directory entries {userId, firstName, lastName, groupId, number, extension} */
    private final List<String[]> directory = new ArrayList<String[]>();

    public XsiServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public void start() {
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.start();
    }

    /** Reads one request (request line, headers, Content-Length body), answers it and closes. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            HttpExchange exchange = new HttpExchange();
            String[] requestLine = readLine(in).split(" ");
            exchange.method = requestLine[0];
            exchange.uri = new URI(requestLine[1]);
            String line;
            while (!(line = readLine(in)).isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0)
                    exchange.requestHeaders.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            String length = exchange.requestHeaders.get("content-length");
            if (length != null) {
                exchange.body = new byte[Integer.parseInt(length)];
                int read = 0;
                while (read < exchange.body.length) {
                    int n = in.read(exchange.body, read, exchange.body.length - read);
                    if (n < 0)
                        break;
                    read += n;
                }
            }
            exchange.out = s.getOutputStream();
            handle(exchange);
        } catch (Exception e) {
            // the connection is dropped
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n')
            if (c != '\r')
                line.write(c);
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    public synchronized void addUser(String userId, String password) {
        users.put(userId, new User(password));
    }

    public synchronized void addDirectoryEntry(String userId, String firstName, String lastName, String groupId, String number, String extension) {
        directory.add(new String[] { userId, firstName, lastName, groupId, number, extension });
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.uri.getPath();
            if (!path.startsWith(BASE)) {
                send(exchange, 404, null);
                return;
            }
            String[] parts = path.substring(BASE.length()).split("/");
            byte[] body = exchange.body;
            synchronized (this) {
                User user = users.get(parts[0]);
                if (user == null || !authorized(exchange, parts[0], user)) {
                    exchange.responseHeaders.add("WWW-Authenticate: Basic realm=\"BroadWorks\"");
                    send(exchange, 401, null);
                    return;
                }
                String method = exchange.method;
                if (parts.length >= 3 && parts[1].equals("directories"))
                    directories(exchange, user, method, parts[2]);
                else if (parts.length >= 3 && parts[1].equals("services"))
                    services(exchange, user, method, parts, body);
                else if (parts.length >= 3 && parts[1].equals("calls") && parts[2].equals("new") && method.equals("POST"))
                    newCall(exchange, user, exchange.uri.getRawQuery());
                else
                    send(exchange, 404, null);
            }
        } catch (Exception e) {
            send(exchange, 400, null);
        }
    }

    private boolean authorized(HttpExchange exchange, String userId, User user) {
        String[] credentials = StubHttpServer.basicCredentials(exchange.requestHeaders.get("authorization"));
        return credentials != null && credentials[0].equals(userId) && credentials[1].equals(user.password);
    }

    private void directories(HttpExchange exchange, User user, String method, String name) throws IOException {
        if (name.equals("Enterprise") && method.equals("GET")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Enterprise xmlns=\"" + NS + "\">");
            element(xml, "startIndex", directory.isEmpty() ? "0" : "1");
            element(xml, "numberOfRecords", String.valueOf(directory.size()));
            element(xml, "totalAvailableRecords", String.valueOf(directory.size()));
            xml.append("<enterpriseDirectory>");
            for (String[] entry : directory) {
                xml.append("<directoryDetails>");
                element(xml, "userId", entry[0]);
                element(xml, "firstName", entry[1]);
                element(xml, "lastName", entry[2]);
                element(xml, "groupId", entry[3]);
                element(xml, "number", entry[4]);
                element(xml, "extension", entry[5]);
                xml.append("</directoryDetails>");
            }
            xml.append("</enterpriseDirectory></Enterprise>");
            send(exchange, 200, xml.toString());
        } else if (name.equals("CallLogs") && method.equals("GET")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CallLogs xmlns=\"" + NS + "\">");
            int id = 0;
            for (Map.Entry<String, List<String[]>> type : user.callLogs.entrySet()) {
                xml.append('<').append(type.getKey()).append('>');
                for (String[] entry : type.getValue()) {
                    xml.append("<callLogsEntry>");
                    element(xml, "countryCode", "1");
                    element(xml, "phoneNumber", entry[0]);
                    element(xml, "name", entry[1]);
                    element(xml, "time", entry[2]);
                    element(xml, "callLogId", ++id + ":0");
                    xml.append("</callLogsEntry>");
                }
                xml.append("</").append(type.getKey()).append('>');
            }
            xml.append("</CallLogs>");
            send(exchange, 200, xml.toString());
        } else if (name.equals("CallLogs") && method.equals("DELETE")) {
            for (List<String[]> entries : user.callLogs.values())
                entries.clear();
            send(exchange, 200, null);
        } else {
            send(exchange, 404, null);
        }
    }

    private void services(HttpExchange exchange, User user, String method, String[] parts, byte[] body) throws Exception {
        String service = parts[2];
        if (service.equals("BroadWorksAnywhere")) {
            if (parts.length == 3 && method.equals("GET")) {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><BroadWorksAnywhere xmlns=\"" + NS + "\">");
                element(xml, "alertAllLocationsForClickToDialCalls", String.valueOf(user.alertAllLocations));
                xml.append("<locations>");
                for (String[] location : user.anywhereLocations.values()) {
                    xml.append("<location>");
                    element(xml, "locationUri", BASE + parts[0] + "/services/BroadWorksAnywhere/Location/" + location[0]);
                    element(xml, "phoneNumber", location[0]);
                    element(xml, "description", location[1]);
                    element(xml, "active", location[2]);
                    xml.append("</location>");
                }
                xml.append("</locations></BroadWorksAnywhere>");
                send(exchange, 200, xml.toString());
            } else if (parts.length == 3 && method.equals("PUT")) {
                user.alertAllLocations = Boolean.parseBoolean(text(parse(body), "alertAllLocationsForClickToDialCalls"));
                send(exchange, 200, null);
            } else if (parts.length == 4 && parts[3].equals("Location") && method.equals("POST")) {
                Document doc = parse(body);
                String number = text(doc, "phoneNumber");
                if (number == null || user.anywhereLocations.containsKey(number)) {
                    send(exchange, 409, null);
                    return;
                }
                user.anywhereLocations.put(number, new String[] { number, text(doc, "description"), String.valueOf(Boolean.parseBoolean(text(doc, "active"))) });
                send(exchange, 201, null);
            } else if (parts.length == 5 && parts[3].equals("Location") && method.equals("DELETE")) {
                send(exchange, user.anywhereLocations.remove(URLDecoder.decode(parts[4], "UTF-8")) != null ? 200 : 404, null);
            } else {
                send(exchange, 404, null);
            }
        } else if (parts.length == 3 && method.equals("PUT")) {
            parse(body);
            user.services.put(service, new String(body, StandardCharsets.UTF_8));
            send(exchange, 200, null);
        } else if (parts.length == 3 && method.equals("GET")) {
            String document = user.services.get(service);
            if (document == null && OFF_UNTIL_SET.containsKey(service))
                document = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + service + " xmlns=\"" + NS + "\"><active>false</active>"
                        + OFF_UNTIL_SET.get(service) + "</" + service + ">";
            send(exchange, document == null ? 404 : 200, document);
        } else {
            send(exchange, 404, null);
        }
    }

    private void newCall(HttpExchange exchange, User user, String query) throws IOException {
        String address = null;
        if (query != null)
            for (String param : query.split("&"))
                if (param.startsWith("address="))
                    address = URLDecoder.decode(param.substring(8), "UTF-8");
        if (address == null || address.isEmpty()) {
            send(exchange, 400, null);
            return;
        }
        user.callLogs.get("placed").add(new String[] { address, "", String.valueOf(System.currentTimeMillis()) });
        send(exchange, 201, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CallStartInfo xmlns=\"" + NS + "\"><callId>callhalf-"
                + user.callLogs.get("placed").size() + "</callId></CallStartInfo>");
    }

    private static Document parse(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
    }

    private static String text(Document doc, String name) {
        NodeList nodes = doc.getElementsByTagNameNS("*", name);
        if (nodes.getLength() == 0)
            return null;
        Node node = nodes.item(0);
        return node.getTextContent();
    }

    private static void element(StringBuilder xml, String name, String value) {
        xml.append('<').append(name).append('>');
        if (value != null)
            xml.append(StubHttpServer.escape(value));
        xml.append("</").append(name).append('>');
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        for (String header : exchange.responseHeaders)
            head.append(header).append("\r\n");
        if (body != null)
            head.append("Content-Type: application/xml; charset=UTF-8\r\n");
        head.append("Content-Length: ").append(bytes.length).append("\r\nConnection: close\r\n\r\n");
        exchange.out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        exchange.out.write(bytes);
        exchange.out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            case 409: return "Conflict";
            default: return "Status";
        }
    }
}
