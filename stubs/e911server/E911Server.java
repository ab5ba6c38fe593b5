// Stand-in for the carrier portal's emergency (E911) address service: answers a user's registered address from what it holds, and stores an address that is sent to it.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The users it knows are in DIR/users.properties as "name=password"; the registered address of a
 * user is DIR/name.properties with the keys streetNumber, streetName, suiteApartment, city,
 * province and postalCode. GET on any path, with the user's Basic credentials, answers the address
 * as XML with a hashCode that changes with it; POST of such an XML document replaces the address.
 * Run: java E911Server.java DIR [port]; the first line printed is "listening <port>".
 */
public class E911Server {

    private static final String[] FIELDS = { "streetNumber", "streetName", "suiteApartment", "city", "province", "postalCode" };

    private final Path dir;

    private E911Server(Path dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        E911Server e911 = new E911Server(Paths.get(args[0]));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), args.length > 1 ? Integer.parseInt(args[1]) : 0), 0);
        server.createContext("/", e911::handle);
        server.start();
        System.out.println("listening " + server.getAddress().getPort());
        System.out.flush();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String user = authorizedUser(exchange.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                send(exchange, 401, null);
                return;
            }
            Path file = dir.resolve(user + ".properties");
            if (exchange.getRequestMethod().equals("POST")) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setExpandEntityReferences(false);
                Document doc = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body));
                Properties address = new Properties();
                for (String field : FIELDS)
                    if (doc.getElementsByTagName(field).getLength() > 0)
                        address.setProperty(field, doc.getElementsByTagName(field).item(0).getTextContent());
                try (OutputStream out = Files.newOutputStream(file)) {
                    address.store(out, null);
                }
                send(exchange, 200, null);
                return;
            }
            if (!Files.exists(file)) {
                send(exchange, 404, null);
                return;
            }
            Properties address = new Properties();
            try (InputStream in = Files.newInputStream(file)) {
                address.load(in);
            }
            Map<String, String> fields = new LinkedHashMap<String, String>();
            for (String field : FIELDS)
                fields.put(field, address.getProperty(field, ""));
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><e911Address>");
            for (Map.Entry<String, String> field : fields.entrySet())
                xml.append('<').append(field.getKey()).append('>').append(escape(field.getValue())).append("</").append(field.getKey()).append('>');
            xml.append("<hashCode>").append(Integer.toHexString(fields.toString().hashCode())).append("</hashCode></e911Address>");
            send(exchange, 200, xml.toString());
        } catch (Exception e) {
            send(exchange, 400, null);
        } finally {
            exchange.close();
        }
    }

    /** The user whose Basic credentials match DIR/users.properties, or null. */
    private String authorizedUser(String header) throws IOException {
        if (header == null || !header.startsWith("Basic "))
            return null;
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        if (colon < 0)
            return null;
        Properties users = new Properties();
        try (InputStream in = Files.newInputStream(dir.resolve("users.properties"))) {
            users.load(in);
        }
        String user = pair.substring(0, colon);
        return pair.substring(colon + 1).equals(users.getProperty(user)) ? user : null;
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (body != null)
            exchange.getResponseHeaders().add("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }
}
